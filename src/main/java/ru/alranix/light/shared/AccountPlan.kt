/*
 * Holds a plan's name, end and days left; cached, locked and waiting flags default off.
 */
package ru.alranix.light.shared

data class AccountPlan(
    val name: String,
    val endsAt: String,
    val daysLeft: Long,
    val cached: Boolean = false,
    val locked: LockedTariff? = null,
    val waitingFirstOrder: Boolean = false,
)
