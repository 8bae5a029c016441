package ru.alranix.light.shared

/** Резервная копия в списке для восстановления: [id] — имя файла копии, [title] — подпись. */
data class CloudBackup(val id: String, val title: String)
