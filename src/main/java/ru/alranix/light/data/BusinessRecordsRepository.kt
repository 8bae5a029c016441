/*
 * Stores clients and suppliers and keeps a history log for each work order in SQL tables. Order
 * edits, status changes and finance allocation events each become one history row: a title, an
 * "old → new" or descriptive detail, and an optional amount in minor units. Every one of these
 * rows is written through add. History rows that carry a source key are unique on that key, so
 * replaying the same event writes at most one row. migrate creates the tables, then backfills
 * history from stored work orders and allocations using those keys.
 */
package ru.alranix.light.data

import ru.alranix.light.shared.Counterparty
import ru.alranix.light.shared.CounterpartyType
import ru.alranix.light.shared.OrderHistoryEntry
import ru.alranix.light.shared.WorkOrder
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.WorkOrderItemDraft
import ru.alranix.light.shared.WorkOrderOperationDraft
import ru.alranix.light.shared.financeDateLabel
import ru.alranix.light.shared.formatFinanceAmount
import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues

/**
 * Column that add fills when a source is given; migrate declares it UNIQUE, which is what makes
 * replayed events collapse into one row.
 */
private const val HISTORY_SOURCE_KEY = "source_key"

class BusinessRecordsRepository(
    private val db: SqlDatabase,
) {
    /**
     * Both tables are merged into one list and sorted by lowercased name; ids can repeat across
     * the two tables, so the type tag is what tells the entries apart.
     */
    fun counterparties(): List<Counterparty> = buildList {
        db.rawQuery("SELECT id,name FROM clients", null).use { while (it.moveToNext()) add(Counterparty(it.getLong(0), it.getString(1), CounterpartyType.Client)) }
        db.rawQuery("SELECT id,name FROM suppliers", null).use { while (it.moveToNext()) add(Counterparty(it.getLong(0), it.getString(1), CounterpartyType.Supplier)) }
    }.sortedBy { it.name.lowercase() }

    fun saveCounterparty(id: Long?, type: CounterpartyType, rawName: String, timestamp: String) {
        val name = rawName.trim()
        // Validation runs on the trimmed name, so "   " is rejected, while a 200-character name
        // padded with spaces is accepted.
        require(name.isNotBlank() && name.length <= 200) { "Укажите название от 1 до 200 символов" }
        val table = if (type == CounterpartyType.Client) "clients" else "suppliers"
        val values = SqlValues().apply {
            put("name", name)
            put("updated_at_utc", timestamp)
            // The creation time is set only on insert, so editing a counterparty keeps its
            // original creation time.
            if (id == null) put("created_at_utc", timestamp)
        }
        val changed = if (id == null) {
            // insertOrThrow throws on failure, so reaching the 1 means exactly one row was
            // written.
            db.insertOrThrow(table, null, values); 1
        } else {
            // update returns the number of rows changed; an id missing from that table gives 0 and
            // fails the check below.
            db.update(table, values, "id=?", arrayOf(id.toString()))
        }
        if (changed != 1) error("Контрагент не найден")
    }

    /**
     * Sorted newest first, with id descending so that among rows sharing a timestamp the
     * later-inserted row comes first.
     */
    fun history(orderId: Long): List<OrderHistoryEntry> = db.rawQuery(
        "SELECT id,occurred_at_utc,title,detail,amount_minor FROM work_order_history WHERE work_order_id=? ORDER BY occurred_at_utc DESC,id DESC",
        arrayOf(orderId.toString()),
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                val stored = cursor.getString(1)
                add(
                    OrderHistoryEntry(
                        id = cursor.getLong(0),
                        date = runCatching { instantLocalLabel(stored) }.getOrDefault(stored),
                        title = cursor.getString(2),
                        detail = cursor.getString(3),
                        amountMinor = cursor.takeIf { !it.isNull(4) }?.getLong(4),
                    ),
                )
            }
        }
    }

    /**
     * With CONFLICT_IGNORE, a duplicate source key makes insertWithOnConflict return -1 instead of
     * throwing; rows without a source leave source_key NULL, which a SQLite UNIQUE column never
     * treats as a duplicate.
     */
    fun add(orderId: Long, timestamp: String, title: String, detail: String = "", amount: Long? = null, source: String? = null) {
        val inserted = db.insertWithOnConflict(
            "work_order_history",
            null,
            SqlValues().apply {
                put("work_order_id", orderId); put("occurred_at_utc", timestamp); put("title", title)
                put("detail", detail); if (amount != null) put("amount_minor", amount)
                if (source != null) put(HISTORY_SOURCE_KEY, source)
            },
            SqlDatabase.CONFLICT_IGNORE,
        )
        // An ignored insert is fine only when a row with the same source key already exists
        check(inserted != -1L || source != null && db.rawQuery("SELECT 1 FROM work_order_history WHERE source_key=?", arrayOf(source)).use { it.moveToFirst() }) {
            "Не удалось сохранить историю наряда"
        }
    }

    fun statusChanged(orderId: Long, before: String, after: String, timestamp: String) {
        // The comparison ignores case and surrounding spaces, so "Готов" → " готов " writes no
        // entry.
        if (before.trim().lowercase() == after.trim().lowercase()) return
        // The branches are checked in order, so moving from fitting straight to a completed status
        // is logged as completion, not as a return from fitting.
        val title = when {
            completedFinanceStatus(after) -> "Наряд завершён"
            completedFinanceStatus(before) -> "Возврат из завершённых в работу"
            after.trim().lowercase() in setOf("примерка", "на примерке") -> "Передан на примерку"
            before.trim().lowercase() in setOf("примерка", "на примерке") -> "Возврат с примерки в работу"
            else -> "Изменение статуса"
        }
        add(orderId, timestamp, title, "$before → $after")
    }

    private fun change(before: WorkOrder, at: String, title: String, old: String, updated: String) {
        // The raw strings are compared, and a blank side is shown as "Не указано", e.g. "" →
        // "10:00" becomes "Не указано → 10:00".
        if (old != updated) add(before.id, at, title, "${old.ifBlank { "Не указано" }} → ${updated.ifBlank { "Не указано" }}")
    }

    fun orderChanged(before: WorkOrder, after: WorkOrderDraft, timestamp: String) {
        // Date and time are joined with " в " after blank parts are dropped; the stored order is
        // used as-is while the draft values are trimmed first.
        change(
            before, timestamp, "Изменён срок сдачи",
            listOf(before.dueDate, before.dueTime).filter(String::isNotBlank).joinToString(" в "),
            listOf(after.dueDate.trim(), after.dueTime.trim()).filter(String::isNotBlank).joinToString(" в "),
        )
        // An unplanned fitting becomes blank, so turning fitting off logs "… → Не указано".
        change(
            before, timestamp, "Изменена примерка",
            if (before.fittingPlanned) "${before.fittingDate} ${before.fittingTime}".trim() else "",
            if (after.fittingPlanned) "${after.fittingDate.trim()} ${after.fittingTime.trim()}".trim() else "",
        )
        // Stored items are mapped to the draft shape so that both lists can be compared with !=;
        // any difference in order, quantity or price logs the full before and after lists.
        val oldItems = before.items.map { WorkOrderItemDraft(it.priceItemId, it.name, it.quantity, it.unitPriceMinor) }
        if (oldItems != after.items) add(
            before.id,
            timestamp,
            "Изменены услуги",
            "${itemsText(oldItems)} → ${itemsText(after.items)}",
        )
        val oldOps = before.operations.map {
            WorkOrderOperationDraft(it.operationId, it.name, it.technicianId, it.quantity, it.unitPriceMinor)
        }
        if (oldOps != after.operations) add(
            before.id,
            timestamp,
            "Изменены операции",
            "${operationsText(oldOps)} → ${operationsText(after.operations)}",
        )
        // The total is the sum of quantity × unit price over items only, e.g. 2 × 1500 + 1 × 500 =
        // 3500; operations do not count toward it, and the new total is stored as the row's
        // amount.
        val oldTotal = before.items.sumOf { it.quantity * it.unitPriceMinor }
        val newTotal = after.items.sumOf { it.quantity * it.unitPriceMinor }
        if (oldTotal != newTotal) add(
            before.id,
            timestamp,
            "Изменена стоимость",
            "${formatFinanceAmount(oldTotal)} → ${formatFinanceAmount(newTotal)}",
            newTotal,
        )
        change(before, timestamp, "Изменён пациент", before.patientName, after.patientName.trim())
        // Status is handled last, through statusChanged and its title rules.
        statusChanged(before.id, before.status, after.status, timestamp)
    }

    private fun itemsText(items: List<WorkOrderItemDraft>) = items.joinToString("; ") {
        "${it.name}: ${it.quantity} × ${formatFinanceAmount(it.unitPriceMinor)}"
    }

    /**
     * Each operation with a technician costs one query; a missing technician row falls back to
     * "Техник №id", and no technician leaves that part out. An empty list gives "Нет операций".
     */
    private fun operationsText(items: List<WorkOrderOperationDraft>) = items.joinToString("; ") { item ->
        val technician = item.technicianId?.let { id ->
            db.rawQuery("SELECT full_name FROM technicians WHERE id=?", arrayOf(id.toString())).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else "Техник №$id"
            }
        }
        listOf(item.name, "${item.quantity} × ${formatFinanceAmount(item.unitPriceMinor)}", technician.orEmpty())
            .filter(String::isNotBlank).joinToString(" · ")
    }.ifBlank { "Нет операций" }

    fun allocationEvent(allocationId: Long, timestamp: String?, released: Boolean) {
        val tableExists = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name='work_order_history'",
            null,
        ).use { it.moveToFirst() }
        // Callers are not stopped by a database that lacks the history table; the event is
        // silently skipped.
        if (!tableExists) return
        db.rawQuery(
            """
            SELECT COALESCE(a.work_order_id,s.work_order_id),a.amount_minor,a.label,f.business_date,
            f.occurred_at_utc,COALESCE(t.full_name,''),f.technician_id,a.released_at_utc
            FROM finance_allocations a JOIN finance_transactions f ON f.id=a.transaction_id
            LEFT JOIN salary_accruals s ON s.id=a.accrual_id LEFT JOIN technicians t ON t.id=f.technician_id WHERE a.id=?
            """.trimIndent(),
            arrayOf(allocationId.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) return
            // The order id comes from the allocation, or else from its salary accrual; unknown
            // allocations, or ones with neither, returned above. A payment counts as salary when
            // its transaction has a technician.
            val salary = !cursor.isNull(6)
            val title = when {
                released && salary -> "Отмена зачёта выплаты зарплаты"
                released -> "Отмена зачёта оплаты"
                salary -> "Выплата зарплаты по наряду"
                else -> "Оплата наряда"
            }
            // Parts are joined with " · " after blanks are dropped; the technician name appears
            // only for salary payments.
            val detail = listOf(
                if (salary) cursor.getString(5) else "",
                cursor.getString(2),
                "Дата платежа: ${financeDateLabel(cursor.getString(3))}",
            ).filter(String::isNotBlank).joinToString(" · ")
            // An explicit timestamp wins; otherwise a release uses its release time and a payment
            // uses its transaction time.
            val time = timestamp ?: if (released) cursor.getString(7) else cursor.getString(4)
            // A release negates the amount, so a 1000 payment shows as −1000. The key
            // "allocation:7:false" or "allocation:7:true" allows one payment row and one release
            // row per allocation.
            add(
                cursor.getLong(0), time, title, detail,
                if (released) -cursor.getLong(1) else cursor.getLong(1),
                "allocation:$allocationId:$released",
            )
        }
    }

    companion object {
        fun migrate(db: SqlDatabase) {
            db.execSQL("CREATE TABLE suppliers(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)")
            db.execSQL(
                """
                CREATE TABLE work_order_history(id INTEGER PRIMARY KEY AUTOINCREMENT,
                work_order_id INTEGER NOT NULL REFERENCES work_orders(id) ON DELETE CASCADE,
                occurred_at_utc TEXT NOT NULL,title TEXT NOT NULL,detail TEXT NOT NULL DEFAULT '',amount_minor INTEGER,source_key TEXT UNIQUE)
                """.trimIndent(),
            )
            // Matches history lookups, which filter by work_order_id.
            db.execSQL("CREATE INDEX work_order_history_order_idx ON work_order_history(work_order_id,id)")
            // Backfill goes through add, so the source keys keep it from duplicating rows.
            val repository = BusinessRecordsRepository(db)
            db.rawQuery("SELECT id,created_at_utc,completed_at_utc,status FROM work_orders", null).use { cursor ->
                while (cursor.moveToNext()) {
                    repository.add(
                        cursor.getLong(0), cursor.getString(1), "Создание наряда",
                        "Из сохранённых данных", source = "created:${cursor.getLong(0)}",
                    )
                    // A completion entry is written only when the status counts as completed and a
                    // completion time is stored.
                    if (completedFinanceStatus(cursor.getString(3)) && !cursor.getString(2).isNullOrBlank()) repository.add(
                        cursor.getLong(0), cursor.getString(2), "Наряд завершён",
                        "Из сохранённых данных", source = "legacy-completed:${cursor.getLong(0)}",
                    )
                }
            }
            // Every allocation logs its payment, and released ones also log the reversal; a null
            // timestamp makes the event times come from the stored rows.
            db.rawQuery("SELECT id,released_at_utc FROM finance_allocations", null).use { cursor ->
                while (cursor.moveToNext()) {
                    repository.allocationEvent(cursor.getLong(0), null, false)
                    if (cursor.getString(1).isNotBlank()) repository.allocationEvent(cursor.getLong(0), null, true)
                }
            }
        }
    }
}
