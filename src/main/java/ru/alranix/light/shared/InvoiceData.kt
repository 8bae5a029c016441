package ru.alranix.light.shared

/** Данные для печати счёта. */
data class InvoiceData(
    val company: CompanyProfile,
    val clientName: String,
    val date: String,
    val orders: List<FinanceOrder>,
    /** Позиции печати по orderId; по умолчанию пусто. */
    val servicesByOrder: Map<Long, List<WorkOrderPdfLine>> = emptyMap(),
    /** Номер счёта; по умолчанию пусто. */
    val number: String = "",
)
