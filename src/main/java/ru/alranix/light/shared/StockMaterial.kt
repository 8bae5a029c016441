/*
 * Material stock snapshot with derived low-stock and deficit flags.
 */
package ru.alranix.light.shared

data class StockMaterial(
    val id: Long,
    val name: String,
    val article: String,
    val unit: StockUnit,
    val minStock: Double?,
    val stock: Double,
    val isActive: Boolean,
    val sectionId: Long?,
    val sectionName: String,
) {
    val isLow: Boolean get() = minStock != null && stock <= minStock
    /**
     * Counts zero, negative and tiny positive stock below the tolerance as a deficit.
     */
    val isDeficit: Boolean get() = stock <= STOCK_EPSILON
}
