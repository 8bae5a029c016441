package ru.alranix.light.shared

/**
 * Being private, these tabs can be referenced only within this file.
 */
private enum class ServiceEditorTab(val label: String) { Service("Услуга"), Operations("Операции") }
