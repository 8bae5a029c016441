/*
 * Stock behaviour options; a no-argument instance takes the defaults declared below.
 */
package ru.alranix.light.shared

data class StockSettings(
    val consumeMoment: StockConsumeMoment = StockConsumeMoment.OnStart,
    val deficitMode: StockDeficitMode = StockDeficitMode.AllowNegative,
    val useSections: Boolean = true,
)
