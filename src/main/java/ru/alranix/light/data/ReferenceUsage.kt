package ru.alranix.light.data

import ru.alranix.light.sql.SqlCursor
import ru.alranix.light.sql.SqlDatabase

/**
 * Проверяет, где используется запись справочника.
 *
 * Каждый метод возвращает все найденные места использования в виде
 * «название (количество)»; пустой список означает, что запись не используется.
 */
object ReferenceUsage {
    /**
     * An empty result counts as 0, so a query that returns no row is treated as "not used".
     */
    private fun count(db: SqlDatabase, sql: String, id: Long): Int =
        db.rawQuery(sql, arrayOf(id.toString())).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    /**
     * Every query runs even after a hit, so the message lists all usages in argument order; zero
     * counts are dropped.
     */
    private fun usages(db: SqlDatabase, id: Long, vararg checks: Pair<String, String>): List<String> =
        checks.mapNotNull { (label, sql) ->
            val total = count(db, sql, id)
            // E.g. label "счета" with 3 matching rows gives "счета (3)".
            if (total > 0) "$label ($total)" else null
        }

    /** Клиника используется, если к ней относится хоть один документ, платёж или расчёт. */
    fun clinic(db: SqlDatabase, id: Long): List<String> = usages(
        db,
        id,
        "заказ-наряды" to "SELECT COUNT(*) FROM work_orders WHERE client_id = ?",
        "оплаты" to "SELECT COUNT(*) FROM finance_transactions WHERE client_id = ? AND type = 'income'",
        "расходы" to "SELECT COUNT(*) FROM finance_transactions WHERE client_id = ? AND type = 'expense'",
        "счета" to "SELECT COUNT(*) FROM invoices WHERE client_id = ?",
        "черновики заказ-нарядов" to "SELECT COUNT(*) FROM work_order_drafts WHERE client_id = ?"
    )

    /** Врач используется, пока у него есть заказ-наряды или привязки к клиникам. */
    fun doctor(db: SqlDatabase, id: Long): List<String> = usages(
        db,
        id,
        "заказ-наряды" to "SELECT COUNT(*) FROM work_orders WHERE doctor_id = ?",
        "привязки к клиникам" to "SELECT COUNT(*) FROM doctor_clinics WHERE doctor_id = ?"
    )

    /** Заказ-наряды врача в указанной клинике. */
    fun doctorInClinic(db: SqlDatabase, clientId: Long, doctorId: Long): List<String> {
        // Parameters bind in placeholder order: client first, then doctor.
        val count = db.rawQuery(
            "SELECT COUNT(*) FROM work_orders WHERE client_id = ? AND doctor_id = ?",
            arrayOf(clientId.toString(), doctorId.toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        // Zero gives an empty list, the same "unused" signal as the other methods.
        return if (count > 0) listOf("заказ-наряды ($count)") else emptyList()
    }

    /** Услуга прайса используется в заказ-нарядах, операциях и индивидуальных ценах клиник. */
    fun priceService(db: SqlDatabase, id: Long): List<String> = usages(
        db,
        id,
        "заказ-наряды" to
            "SELECT COUNT(DISTINCT work_order_id) FROM work_order_items WHERE price_item_id = ?",
        "операции" to
            "SELECT COUNT(*) FROM operation_price_items WHERE price_item_id = ?",
        "индивидуальные цены клиник" to
            "SELECT COUNT(*) FROM client_prices WHERE price_item_id = ?"
    )

    /** Поставщик используется, пока на него есть расходы, закупки или документы склада. */
    fun supplier(db: SqlDatabase, id: Long): List<String> = usages(
        db,
        id,
        "расходы" to "SELECT COUNT(*) FROM finance_transactions WHERE supplier_id = ?",
        "закупки склада" to
            "SELECT COUNT(*) FROM stock_movements WHERE supplier_id = ? AND type = 'purchase'",
        "документы склада" to "SELECT COUNT(*) FROM stock_documents WHERE supplier_id = ?"
    )

    /** Раздел используется, пока в нём есть хоть одна услуга. */
    fun priceSection(db: SqlDatabase, id: Long): List<String> = usages(
        db,
        id,
        "услуги" to "SELECT COUNT(*) FROM price_items WHERE price_list_id = ?"
    )

    /** Раздел операций используется, пока в нём есть операции. */
    fun operationSection(db: SqlDatabase, id: Long): List<String> = usages(
        db,
        id,
        "операции" to "SELECT COUNT(*) FROM operations WHERE section_id = ?"
    )

    /** Операция используется, пока она есть хотя бы в одном заказ-наряде. */
    fun operation(db: SqlDatabase, id: Long): List<String> = usages(
        db,
        id,
        "заказ-наряды" to
            "SELECT COUNT(DISTINCT work_order_id) FROM work_order_operations WHERE operation_id = ?"
    )

    /** Бросает IllegalStateException со списком мест использования, если он не пуст. */
    fun requireUnused(reason: String, found: List<String>, hint: String = "") {
        // An empty list returns without effect.
        if (found.isNotEmpty()) {
            // E.g. reason "R", found ["a (2)", "b (1)"], blank hint → "R: a (2), b (1)."; a
            // non-blank hint follows after a space.
            error("$reason: ${found.joinToString(", ")}.${if (hint.isBlank()) "" else " $hint"}")
        }
    }
}
