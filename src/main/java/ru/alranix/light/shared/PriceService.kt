/*
 * One service entry whose section id and section name may both be null.
 */
package ru.alranix.light.shared

data class PriceService(val id: Long, val sectionId: Long?, val sectionName: String?, val name: String, val priceMinor: Long, val isActive: Boolean, val usedInOrders: Boolean)
