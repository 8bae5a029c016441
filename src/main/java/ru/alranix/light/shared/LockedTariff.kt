package ru.alranix.light.shared

/** Зафиксированный тариф: название, цена, срок действия и условия продления. */
data class LockedTariff(
    val name: String,
    val price: String,
    val until: String,
    val renewFrom: String,
    val renewable: Boolean,
)
