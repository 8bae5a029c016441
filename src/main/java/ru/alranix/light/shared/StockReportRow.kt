/*
 * A report row pairing a material's quantity with an optional average price and total.
 */
package ru.alranix.light.shared

data class StockReportRow(
    val materialId: Long,
    val materialName: String,
    val unit: StockUnit,
    val quantity: Double,
    val averagePriceMinor: Long?,
    val totalMinor: Long?,
)
