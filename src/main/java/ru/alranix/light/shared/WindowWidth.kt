package ru.alranix.light.shared

/** Width-only adaptive bucket. */
enum class WindowWidth {
    /**
     * Declared Narrow, Medium, Wide, so ordinal comparisons follow that order.
     */
    Narrow,
    Medium,
    Wide,
}
