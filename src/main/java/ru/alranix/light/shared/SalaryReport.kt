/*
 * Pairs a salary report's title and export file name with its finance rows.
 */
package ru.alranix.light.shared

data class SalaryReport(
    val title: String,
    val fileName: String,
    val rows: List<FinanceReportRow>
)
