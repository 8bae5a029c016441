/*
 * Performs the same two writes as DoctorSelectionFirst: the doctor's id goes into the contact id
 * state, then chooseDoctorDelegate becomes false.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

internal class DoctorSelectionSecond(
    private val doctor: ClientContact,
    private val contactIdDelegate: MutableState<Long>,
    private val chooseDoctorDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = run {
        contactIdDelegate.value = doctor.id
        chooseDoctorDelegate.value = false
    }
}
