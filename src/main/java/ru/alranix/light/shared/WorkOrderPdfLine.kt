/*
 * Holds one work order line: a name, an Int quantity and a Long unit price.
 */
package ru.alranix.light.shared

data class WorkOrderPdfLine(
    val name: String,
    val quantity: Int,
    val unitPriceMinor: Long,
)
