/*
 * Describes one report line: its text, an optional amount string and a heading flag.
 */
package ru.alranix.light.shared

data class FinanceReportRow(val text: String, val amount: String? = "", val heading: Boolean = false)
