package ru.alranix.light.shared

import kotlin.math.abs

/** Whole quantities are shown without a fraction, others rounded to three decimals without trailing zeros. */
fun formatStockQuantity(value: Double): String {
    // Near-zero noise is snapped to 0.0 so it prints as "0".
    val safeValue = if (abs(value) < STOCK_EPSILON) 0.0 else value
    val rounded = safeValue.toLong()
    // The tolerance absorbs float error, so 2.0000000001 prints "2".
    return if (abs(safeValue - rounded) < STOCK_EPSILON) {
        rounded.toString()
    } else {
        (kotlin.math.round(safeValue * 1_000.0) / 1_000.0).toString().trimEnd('0').trimEnd('.').trimEnd(',')
    }
}

internal const val STOCK_EPSILON = 1e-9
