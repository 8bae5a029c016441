package ru.alranix.light.backup

/** Автокопия раз в день в заданное время или при первом успешном входе за день. */
enum class AutoBackupMode { DAILY, LOGIN }
