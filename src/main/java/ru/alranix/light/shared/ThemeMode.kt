/*
 * Lists the theme choices, each with a stored key and Russian display text.
 */
package ru.alranix.light.shared

enum class ThemeMode(val key: String, val title: String, val description: String) {
    System("system", "Как в системе", "Светлая или тёмная — как настроено в телефоне"),
    Light("light", "Светлая", "Всегда светлая"),
    Dark("dark", "Тёмная", "Всегда тёмная");

    companion object {
        /**
         * Maps a stored key back to a mode. Null or unknown keys fall back to System.
         */
        fun from(key: String?): ThemeMode =
            entries.firstOrNull { it.key == key } ?: System
    }
}
