/*
 * Sorts work orders by status into in-progress, fitting and completed counts, and selects
 * completed orders whose finance completion date falls within a given month.
 */
package ru.alranix.light.shared

fun isCompletedWorkOrderStatus(status: String): Boolean = isOrderDone(status)

/**
 * Surrounding spaces and letter case are ignored, so " Fitting " counts as fitting.
 */
fun isFittingWorkOrderStatus(status: String): Boolean =
    status.trim().lowercase() in setOf("примерка", "на примерке", "fitting")

fun orderStatusCounts(orders: List<WorkOrderSummary>): Map<String, Int> = mapOf(
    "В работе" to orders.count { !isCompletedWorkOrderStatus(it.status) && !isFittingWorkOrderStatus(it.status) },
    "Примерка" to orders.count { isFittingWorkOrderStatus(it.status) },
    "Выполнено" to orders.count { isCompletedWorkOrderStatus(it.status) },
)

/**
 * Orders with no finance entry pass an empty date to month.contains, which decides whether they
 * are kept.
 */
fun completedOrdersForPeriod(
    orders: List<WorkOrderSummary>,
    finance: Map<Long, FinanceOrder>,
    month: FinanceMonth,
): List<WorkOrderSummary> =
    orders.filter { isCompletedWorkOrderStatus(it.status) && month.contains(finance[it.id]?.completedDate.orEmpty()) }
