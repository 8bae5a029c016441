package ru.alranix.light.shared

/** Что делать, когда остатка материала на складе не хватает для списания. */
enum class StockDeficitMode(val db: String, val label: String) {
    /** Списываем в минус с предупреждением. */
    AllowNegative("allow_negative", "списывать в минус с предупреждением"),
    /** Списание сверх остатка запрещено. */
    Block("block", "запретить списание сверх остатка"),
    /** Списываем по остатку (что есть), недостачу — в «докупить». */
    ToPurchaseList("to_purchase_list", "списывать по остатку, недостачу — в «докупить»");

    companion object {
        /**
         * Matches db exactly and case-sensitively; any other stored value, empty included, falls
         * back to AllowNegative instead of throwing.
         */
        fun of(value: String): StockDeficitMode = entries.firstOrNull { it.db == value } ?: AllowNegative
    }
}
