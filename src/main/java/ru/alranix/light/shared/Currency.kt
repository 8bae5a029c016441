package ru.alranix.light.shared

/**
 * Private to this file. Only shows title, code and symbol together.
 */
private data class Currency(
    val title: String,
    val code: String,
    val symbol: String,
)
