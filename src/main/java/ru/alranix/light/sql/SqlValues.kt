/*
 * Collects column values for inserts and updates in a LinkedHashMap, so keys and entries() keep
 * first-insertion order, which SqlText relies on to pair columns with placeholders. The put
 * overloads only ever store String, Long, Double, ByteArray or null.
 */
package ru.alranix.light.sql

class SqlValues {
    private val values = linkedMapOf<String, Any?>()

    /**
     * Putting an existing key again overwrites its value but keeps the key's original position.
     */
    fun put(key: String, value: String?) {
        values[key] = value
    }

    fun put(key: String, value: Long?) {
        values[key] = value
    }

    fun put(key: String, value: Int?) {
        // Int is widened to Long, so toContentValues needs no Int branch.
        values[key] = value?.toLong()
    }

    // Booleans are stored as 1/0.
    fun put(key: String, value: Boolean?) {
        values[key] = value?.let { if (it) 1L else 0L }
    }

    fun put(key: String, value: Double?) {
        values[key] = value
    }

    fun put(key: String, value: ByteArray?) {
        values[key] = value
    }

    fun putNull(key: String) {
        values[key] = null
    }

    val keys: Set<String> get() = values.keys

    fun get(key: String): Any? = values[key]

    fun containsKey(key: String): Boolean = values.containsKey(key)

    val isEmpty: Boolean get() = values.isEmpty()

    fun entries(): List<Pair<String, Any?>> =
        values.entries.map { it.key to it.value }
}
