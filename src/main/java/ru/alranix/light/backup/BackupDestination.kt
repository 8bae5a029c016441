package ru.alranix.light.backup

/** Куда сохраняется копия; [title] продолжает фразу «копия …». Имя хранится в настройках и в базе. */
enum class BackupDestination(val title: String) {
    PHONE("на телефоне"),
    YANDEX("на Яндекс Диске"),
    BOTH("на телефоне и Яндекс Диске");

    /** Отдельные места, куда попадает копия: для BOTH это телефон и Яндекс Диск. */
    fun places(): Set<BackupDestination> = if (this == BOTH) setOf(PHONE, YANDEX) else setOf(this)
}
