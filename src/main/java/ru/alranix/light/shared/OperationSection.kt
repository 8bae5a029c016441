/*
 * Pairs a section id with its name; equality compares both fields.
 */
package ru.alranix.light.shared

data class OperationSection(val id: Long, val name: String)
