/*
 * Lists the app's top-level sections with Russian labels, and an exhaustive when gives each one
 * its AppIcons vector.
 */
package ru.alranix.light.shared

import androidx.compose.ui.graphics.vector.ImageVector

enum class Section(val label: String) {
    Home("Главная"),
    Orders("Наряды"),
    Clients("Клиенты"),
    Finance("Финансы"),
    More("Ещё");

    val vector: ImageVector
        get() = when (this) {
            Home -> AppIcons.home
            Orders -> AppIcons.orders
            Clients -> AppIcons.clients
            Finance -> AppIcons.finance
            More -> AppIcons.more
        }
}
