package ru.alranix.light.shared

/**
 * Private to this file; digits defaults to 10 unless given.
 */
private data class PhoneCountry(
    val title: String,
    val code: String,
    val digits: Int = 10,
)
