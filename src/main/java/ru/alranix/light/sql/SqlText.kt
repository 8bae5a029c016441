/*
 * Builds SQL statements with ? placeholders from SqlValues and returns the text paired with the
 * argument array for execSQL(sql, args). Column names and argument order both come from one
 * entries() list, so each placeholder lines up with its value.
 */
package ru.alranix.light.sql

internal object SqlText {
    fun insert(
        table: String,
        values: SqlValues,
        conflict: Int
    ): Pair<String, Array<Any?>> {
        require(!values.isEmpty) { "Пустая вставка в $table" }
        val entries = values.entries()
        val keys = entries.joinToString(",") { it.first }
        val marks = entries.joinToString(",") { "?" }
        // For a=1 and b=null on table t with CONFLICT_IGNORE, this gives "INSERT OR IGNORE INTO
        // t(a,b) VALUES (?,?)" with the args [1, null].
        return "INSERT${SqlDatabase.conflictClause(conflict)} INTO $table($keys) VALUES ($marks)" to
            entries.map { it.second }.toTypedArray()
    }

    fun update(
        table: String,
        values: SqlValues,
        whereClause: String?,
        whereArgs: Array<String>?
    ): Pair<String, Array<Any?>> {
        require(!values.isEmpty) { "Пустое обновление $table" }
        val entries = values.entries()
        val set = entries.joinToString(",") { "${it.first}=?" }
        val where = if (whereClause.isNullOrBlank()) "" else " WHERE $whereClause"
        // SET values come first and where arguments follow, which matches the placeholder order:
        // "SET a=? WHERE id=?" gets the args [aValue, idArg].
        val args = entries.map { it.second } + (whereArgs ?: emptyArray()).toList()
        return "UPDATE $table SET $set$where" to args.toTypedArray()
    }

    fun delete(
        table: String,
        whereClause: String?,
        whereArgs: Array<String>?
    ): Pair<String, Array<Any?>> {
        // A null or blank clause drops WHERE entirely, so the statement deletes every row of the
        // table.
        val where = if (whereClause.isNullOrBlank()) "" else " WHERE $whereClause"
        return "DELETE FROM $table$where" to (whereArgs ?: emptyArray()).toList().toTypedArray()
    }
}
