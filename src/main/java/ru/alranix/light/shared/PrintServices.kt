package ru.alranix.light.shared

// ─── Печать: сервисы печати наряда, счёта и ведомости ───────────────────────
class PrintServices(
    // Имя файла и данные наряда.
    val workOrder: (fileName: String, data: WorkOrderPdfData) -> Unit,
    val invoice: (InvoiceData) -> Unit,
    val salaryReport: (SalaryReport) -> Unit,
)
