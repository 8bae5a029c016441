package ru.alranix.light.shared

/**
 * Документ со строками. docNumber/docDate — номер и дата «от».
 * workOrderId != null — «документ заявки».
 */
data class StockDocument(
    val id: Long,
    val type: StockDocumentType,
    val status: StockDocumentStatus,
    val supplierId: Long?,
    val supplierName: String,
    val docNumber: String,
    val docDate: String,
    val workOrderId: Long?,
    val workOrderNumber: String,
    val comment: String,
    val items: List<StockDocumentItem>,
    val createdAtUtc: String,
) {
    val isOrderDocument: Boolean get() = workOrderId != null
    val isPosted: Boolean get() = status == StockDocumentStatus.Posted

    /** Сумма по строкам в копейках (qty × цена), null если ни у одной строки нет цены. */
    fun getTotalMinor(): Long? {
        var total = 0L
        var any = false
        for (it in items) {
            // Unpriced lines are skipped, so a partly priced document totals only its priced
            // lines.
            val price = it.priceMinor ?: continue
            any = true
            // Each line is rounded half to even before summing: price 1999 × 1.5 = 2998.5 gives
            // 2998.
            total += Math.rint(price * it.quantity).toLong()
        }
        return if (any) total else null
    }
}
