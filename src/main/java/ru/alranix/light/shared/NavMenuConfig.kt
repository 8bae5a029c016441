package ru.alranix.light.shared

/**
 * Конфигурация меню: включённые кнопки по строкам ([rows]), выключенные кнопки ([disabled])
 * и число кнопок в строке ([columns]).
 *
 * Конструктор требует, чтобы [columns] было от [MIN_COLUMNS] до [MAX_COLUMNS] и чтобы
 * включённых кнопок было не меньше [MIN_ENABLED].
 */
data class NavMenuConfig(
    val rows: List<List<NavButton>>,
    val disabled: List<NavButton>,
    val columns: Int,
) {
    /**
     * Both checks run on every construction, including copy(), so an invalid layout throws
     * IllegalArgumentException and is never created.
     */
    init {
        require(columns in MIN_COLUMNS..MAX_COLUMNS) {
            "В строке меню от $MIN_COLUMNS до $MAX_COLUMNS кнопок"
        }
        // Only the total of enabled buttons is checked; row lengths are not compared with columns.
        require(enabled().size >= MIN_ENABLED) {
            "В меню не меньше $MIN_ENABLED включённых кнопок"
        }
    }

    /** Включённые кнопки в порядке строк. */
    fun enabled(): List<NavButton> = rows.flatten()

    /**
     * Кнопки нижней панели: первые `columns - 1` включённых кнопок (не меньше одной).
     */
    fun bar(): List<NavButton> = enabled().take((columns - 1).coerceAtLeast(1))

    /**
     * DEFAULT is built through the constructor, so it must satisfy these limits: 17 enabled
     * buttons, 5 columns.
     */
    companion object {
        /** Минимум и максимум кнопок в одной строке. */
        const val MIN_COLUMNS = 5
        // bar() takes columns - 1 buttons: 5 columns give 4, 7 give 6; with only MIN_ENABLED
        // enabled, a 7-column bar gets 4.
        const val MAX_COLUMNS = 7
        /** В меню всегда должно остаться не меньше стольки включённых кнопок. */
        const val MIN_ENABLED = 4
        /** Число кнопок в строке по умолчанию. */
        const val DEFAULT_COLUMNS = 5

        /** Все кнопки, которые можно включать в меню. */
        val POOL: List<NavButton> = listOf(
            NavButton.Home, NavButton.Orders, NavButton.Clients, NavButton.Finance,
            NavButton.Warehouse, NavButton.Directories, NavButton.Price, NavButton.Operations,
            NavButton.Technicians, NavButton.Doctors, NavButton.Counterparties,
            NavButton.Settings, NavButton.Account, NavButton.Backup,
            NavButton.Support, NavButton.About, NavButton.Tasks, NavButton.Management,
        )

        /** Раскладка меню по умолчанию. */
        val DEFAULT: NavMenuConfig = NavMenuConfig(
            rows = listOf(
                listOf(NavButton.Home, NavButton.Orders, NavButton.Clients, NavButton.Finance),
                listOf(NavButton.Warehouse, NavButton.Tasks, NavButton.Management, NavButton.Settings),
                listOf(NavButton.Directories, NavButton.Price, NavButton.Operations, NavButton.Technicians, NavButton.Doctors),
                listOf(NavButton.Backup, NavButton.Account, NavButton.Support, NavButton.About),
            ),
            disabled = listOf(NavButton.Counterparties),
            columns = DEFAULT_COLUMNS,
        )
    }
}
