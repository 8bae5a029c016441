package ru.alranix.light.shared

/**
 * Tabs of the technician detail view; label is the shown caption.
 */
private enum class TechnicianDetailTab(val label: String) {
    Main("Основное"),
    Operations("Операции")
}
