package ru.alranix.light.data

/** Одна блокировка на локальное хранилище. */
object LocalDataLock {
    /**
     * The shared monitor for synchronized blocks around local storage access, so all such code
     * must lock this same object.
     */
    val monitor: Any = Any()
}
