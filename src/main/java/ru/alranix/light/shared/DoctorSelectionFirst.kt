/*
 * Click action for one doctor entry: it stores the doctor's id in the contact id state, then sets
 * chooseDoctorDelegate to false.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

internal class DoctorSelectionFirst(
    private val doctor: ClientContact,
    private val contactIdDelegate: MutableState<Long>,
    private val chooseDoctorDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = run {
        contactIdDelegate.value = doctor.id
        chooseDoctorDelegate.value = false
    }
}
