/*
 * Groups price lines under one section name; PriceListPdfData holds a list of these.
 */
package ru.alranix.light.shared

data class PriceListPdfSection(
    val name: String,
    val services: List<PriceListPdfLine>,
)
