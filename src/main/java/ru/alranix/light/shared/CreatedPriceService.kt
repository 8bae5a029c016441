/*
 * Returns the first priceServices(isActive) entry whose id is not in previousIds and whose name
 * and priceMinor match the trimmed name and the given priceMinor, or null.
 */
package ru.alranix.light.shared

fun ClientStore.findCreatedPriceService(
    previousIds: Set<Long>,
    name: String,
    priceMinor: Long,
    isActive: Boolean,
): PriceService? =
    priceServices(isActive).firstOrNull { service ->
        service.id !in previousIds &&
            service.name == name.trim() &&
            service.priceMinor == priceMinor
    }
