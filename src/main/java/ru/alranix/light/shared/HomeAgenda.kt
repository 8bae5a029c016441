package ru.alranix.light.shared

/**
 * Приборная панель — что требует внимания прямо сейчас.
 */
data class HomeAgenda(
    /** Заказы, срок которых — сегодня. */
    val dueToday: List<WorkOrderSummary>,
    /** Просрочено: срок уже прошёл. */
    val overdue: List<WorkOrderSummary>,
    /** Ближайшие примерки. */
    val fittingsSoon: List<WorkOrderSummary>,
    /** Сколько всего заказов в работе. */
    val inWork: Int,
    /** Ближайшие события. */
    val upcoming: List<UpcomingEvent>,
)
