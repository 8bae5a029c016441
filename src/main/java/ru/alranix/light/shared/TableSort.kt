/*
 * Records a sort choice: which column, named by a string, and whether the order is ascending.
 */
package ru.alranix.light.shared

data class TableSort(val column: String, val ascending: Boolean)
