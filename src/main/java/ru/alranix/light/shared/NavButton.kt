/*
 * Defines the configurable menu items, each with a stable string key and a Russian label, and
 * works out each item's icon from AppIcons in a getter instead of storing it. The icon comes from
 * a when over this enum, with one branch per entry.
 */
package ru.alranix.light.shared

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Пункты настраиваемого меню.
 * [key] — стабильный идентификатор пункта.
 */
enum class NavButton(val key: String, val label: String) {
    Home("home", "Главная"),
    Orders("orders", "Наряды"),
    Clients("clients", "Клиенты"),
    Finance("finance", "Финансы"),
    Warehouse("warehouse", "Склад"),
    Directories("directories", "Справочники"),
    Price("price", "Прайс"),
    Operations("operations", "Операции"),
    Technicians("technicians", "Техники"),
    Doctors("doctors", "Врачи"),
    Counterparties("counterparties", "Контрагенты"),
    Settings("settings", "Настройки"),
    Account("account", "Аккаунт"),
    Backup("backup", "Резервная копия"),
    Support("support", "Техподдержка"),
    About("about", "О программе"),
    Tasks("tasks", "Задачи"),
    Management("management", "Управление");

    /** Иконка пункта. */
    val icon: ImageVector
        get() = when (this) {
            // The when has no else branch, so each new entry needs its own icon branch here or the
            // getter fails to compile.
            Home -> AppIcons.home
            Orders -> AppIcons.orders
            Clients -> AppIcons.clients
            Finance -> AppIcons.finance
            Warehouse -> AppIcons.warehouse
            Directories -> AppIcons.book
            Price -> AppIcons.tag
            Operations -> AppIcons.build
            // Technicians and Account both map to AppIcons.person, so the icon alone does not tell
            // these two items apart.
            Technicians -> AppIcons.person
            Doctors -> AppIcons.medical
            Counterparties -> AppIcons.store
            Settings -> AppIcons.settings
            Account -> AppIcons.person
            Backup -> AppIcons.cloud
            Support -> AppIcons.help
            About -> AppIcons.info
            Tasks -> AppIcons.tasks
            Management -> AppIcons.management
        }
}
