/*
 * Keeps invoices in the `invoices` table as JSON snapshots of InvoiceData, with the numbering
 * settings and counters stored in app_meta. `prepare` checks the chosen orders against the live
 * FinanceRepository snapshot, assigns a number and inserts an unsent row. `markSent` makes it
 * visible to `list`, `delete` and `pay`, which only read rows with sent=1. Paid state is never
 * stored: `saved` works out the remaining debt from live finance orders each time. `pay` records
 * one income transaction for the outstanding orders and then checks again that the debt is
 * cleared.
 */
package ru.alranix.light.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import ru.alranix.light.shared.CompanyProfile
import ru.alranix.light.shared.FinanceKind
import ru.alranix.light.shared.FinanceOrder
import ru.alranix.light.shared.FinanceTransactionDraft
import ru.alranix.light.shared.InvoiceData
import ru.alranix.light.shared.InvoiceSettings
import ru.alranix.light.shared.SavedInvoice
import ru.alranix.light.shared.WorkOrderPdfLine
import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues

class InvoiceRepository(private val db: SqlDatabase) {
    companion object {
        /**
         * Creates the table and its index idempotently. The (client_id,id) index matches the
         * filter and the `ORDER BY id DESC` in `list`.
         */
        fun migrate(db: SqlDatabase) {
            db.execSQL("""CREATE TABLE IF NOT EXISTS invoices (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_id INTEGER NOT NULL REFERENCES clients(id) ON DELETE RESTRICT,
                snapshot TEXT NOT NULL,
                sent INTEGER NOT NULL DEFAULT 0,
                created_at_utc TEXT NOT NULL
            )""")
            db.execSQL("CREATE INDEX IF NOT EXISTS invoices_client_idx ON invoices(client_id,id)")
        }
    }

    /**
     * Returns null when the key has no row.
     */
    private fun meta(key: String) =
        db.rawQuery("SELECT value FROM app_meta WHERE key=?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * CONFLICT_REPLACE turns this into an upsert, so writing an existing key overwrites its value.
     */
    private fun putMeta(key: String, value: String) = db.insertWithOnConflict(
        "app_meta", null, SqlValues().apply {
            put("key", key)
            put("value", value)
        }, SqlDatabase.CONFLICT_REPLACE
    )

    /**
     * A missing key reads as false, because only the exact string "1" enables a flag.
     */
    fun settings() = InvoiceSettings(
        numberRequired = meta("invoice_number_required") == "1",
        perClient = meta("invoice_number_per_client") == "1"
    )

    fun saveSettings(value: InvoiceSettings) {
        putMeta("invoice_number_required", if (value.numberRequired) "1" else "0")
        putMeta("invoice_number_per_client", if (value.perClient) "1" else "0")
    }

    /**
     * Returns only sent invoices for the client, newest first. Prepared rows that were never
     * marked sent stay hidden.
     */
    fun list(clientId: Long): List<SavedInvoice> = db.rawQuery(
        "SELECT id,client_id,snapshot FROM invoices WHERE client_id=? AND sent=1 ORDER BY id DESC",
        arrayOf(clientId.toString())
    ).use { rows -> buildList { while (rows.moveToNext()) add(saved(rows.getLong(0), rows.getLong(1), decode(rows.getString(2)))) } }

    /**
     * Remaining debt is summed from the live orders, falling back to the snapshot's value for an
     * order no longer present. For example, live remainders of 300 and 0 give remaining 300 and
     * paid=false.
     */
    private fun saved(id: Long, clientId: Long, data: InvoiceData) = run {
        val orders = FinanceRepository(db).snapshot().orders.associateBy { it.id }
        val remaining = data.orders.sumOf { (orders[it.id]?.remainingMinor ?: it.remainingMinor).toLong() }
        SavedInvoice(id, clientId, data, remaining == 0L, remaining)
    }

    /**
     * Every selected order must belong to the first order's client, still have debt and compare
     * equal to its live counterpart. This rejects invoices built from stale data.
     */
    fun prepare(data: InvoiceData, timestamp: String): SavedInvoice {
        require(data.orders.isNotEmpty()) { "Выберите наряды" }
        val clientId = data.orders.first().clientId
        require(data.orders.map { it.id }.distinct().size == data.orders.size) { "Наряд выбран дважды" }
        val current = FinanceRepository(db).snapshot().orders.associateBy { it.id }
        require(data.orders.all {
            // A missing order throws here from inside `all`, with its own message, before the
            // `require` message can apply.
            val order = current[it.id] ?: error("Наряд удалён")
            order.clientId == clientId && order.remainingMinor > 0 && order == it
        }) { "Состояние нарядов изменилось. Откройте счёт заново." }
        val settings = settings()
        val number = if (settings.numberRequired) {
            val key = if (settings.perClient) "invoice_counter_client_$clientId" else "invoice_counter_global"
            // An absent or non-numeric counter starts from 0. For example, per-client numbering
            // for client 7 with a stored "4" gives next=5 and the number "7\5".
            val next = (meta(key)?.toLongOrNull() ?: 0L).also { check(it < Long.MAX_VALUE) { "Счётчик счетов переполнен" } } + 1
            // The counter is written before the length check and the insert, so it stays advanced
            // even if either of those fails.
            putMeta(key, next.toString())
            if (settings.perClient) "$clientId\\$next" else next.toString()
        } else data.number.trim()
        // Applies to both generated and manually entered numbers; a manual number is trimmed
        // first.
        require(number.length <= 60) { "Номер счёта слишком длинный" }
        val prepared = data.copy(number = number)
        // `insertOrThrow` returns the new row id. The `sent` column keeps its default of 0 until
        // `markSent` is called.
        return saved(
            db.insertOrThrow("invoices", null, SqlValues().apply {
                put("client_id", clientId)
                put("snapshot", encode(prepared))
                put("created_at_utc", timestamp)
            }), clientId, prepared
        )
    }

    /**
     * Throws unless exactly one row was updated, so an unknown id is reported.
     */
    fun markSent(id: Long) {
        check(db.update("invoices", SqlValues().apply { put("sent", 1) }, "id=?", arrayOf(id.toString())) == 1) {
            "Счёт не найден"
        }
    }

    /**
     * Only sent invoices can be deleted, and only while their orders still carry debt.
     */
    fun delete(id: Long) {
        val invoice = db.rawQuery("SELECT client_id,snapshot FROM invoices WHERE id=? AND sent=1", arrayOf(id.toString())).use {
            if (!it.moveToFirst()) error("Счёт не найден")
            saved(id, it.getLong(0), decode(it.getString(1)))
        }
        require(!invoice.paid) { "Оплаченный счёт нельзя удалить" }
        check(db.delete("invoices", "id=?", arrayOf(id.toString())) == 1) { "Счёт не найден" }
    }

    /**
     * Re-validates each order against live data. Totals must be unchanged and remaining debt must
     * not have grown since the invoice was issued. Orders already at zero are dropped, so
     * remainders of 500 and 0 yield one order and an amount of 500.
     */
    fun pay(id: Long, timestamp: String) {
        val invoice = db.rawQuery("SELECT client_id,snapshot FROM invoices WHERE id=? AND sent=1", arrayOf(id.toString())).use {
            if (!it.moveToFirst()) error("Счёт не найден")
            saved(id, it.getLong(0), decode(it.getString(1)))
        }
        require(!invoice.paid) { "Счёт уже оплачен" }
        val finance = FinanceRepository(db)
        val current = finance.snapshot().orders.associateBy { it.id }
        val outstanding = invoice.data.orders.map { saved ->
            val order = current[saved.id] ?: error("Наряд из счёта удалён")
            require(order.clientId == invoice.clientId && order.totalMinor == saved.totalMinor) { "Стоимость наряда изменилась. Выставьте новый счёт." }
            require(order.remainingMinor <= saved.remainingMinor) { "Долг наряда изменился. Выставьте новый счёт." }
            order
        }.filter { it.remainingMinor > 0 }
        val amount = outstanding.sumOf { it.remainingMinor }
        require(amount > 0) { "Счёт уже оплачен" }
        // A single income transaction linked to the ids of all outstanding orders. The description
        // is built from the invoice label.
        finance.save(
            FinanceTransactionDraft(
                null, FinanceKind.Income, financeLocalDate(timestamp), amount, "",
                "Оплата ${invoice.label.lowercase()}", invoice.clientId, null, outstanding.map { it.id }.toSet()
            ), timestamp
        )
        // Recomputes from live data after saving and fails if any debt is left.
        check(saved(id, invoice.clientId, invoice.data).paid) { "Не удалось полностью оплатить наряды" }
    }

    /**
     * Writes each order's total and paid amounts but not its remainder. Key names here must match
     * those read back in `decode`.
     */
    private fun encode(data: InvoiceData): String = buildJsonObject {
        put("number", data.number); put("date", data.date); put("client", data.clientName)
        putJsonObject("company") {
            data.company.run {
                put("logo", logoBase64); put("name", laboratoryName); put("slogan", slogan)
                put("phone", phone); put("address", address); put("email", email); put("website", website)
            }
        }
        putJsonArray("orders") { data.orders.forEach { order -> addJsonObject {
            put("id", order.id); put("number", order.number); put("clientId", order.clientId)
            put("clientName", order.clientName); put("patient", order.patientName)
            put("created", order.createdDate); put("completedDate", order.completedDate)
            put("completed", order.completed)
            put("total", order.totalMinor); put("paid", order.paidMinor)
            // An order with no entry in `servicesByOrder` gets an empty services array.
            putJsonArray("services") { data.servicesByOrder[order.id].orEmpty().forEach {
                addJsonObject { put("name", it.name); put("quantity", it.quantity); put("price", it.unitPriceMinor) }
            } }
        } } }
    }.toString()

    /**
     * Mirrors `encode`; every field is required. `LinkedHashMap` keeps the service lists in the
     * same order as the orders.
     */
    private fun decode(raw: String): InvoiceData {
        val root = Json.parseToJsonElement(raw).asObject()
        val company = root.requireObject("company")
        val orders = root.requireArray("orders")
        val linesByOrder = LinkedHashMap<Long, List<WorkOrderPdfLine>>()
        val parsed = orders.map {
            val order = it.asObject()
            val lines = order.requireArray("services")
            // Keyed by order id, so a repeated id would overwrite earlier lines. `prepare` rejects
            // duplicates before anything is stored.
            linesByOrder[order.requireLong("id")] = lines.map { line ->
                val item = line.asObject(); WorkOrderPdfLine(item.requireString("name"), item.requireInt("quantity"), item.requireLong("price"))
            }
            FinanceOrder(
                order.requireLong("id"), order.requireString("number"), order.requireLong("clientId"),
                order.requireString("clientName"), order.requireString("patient"), order.requireString("created"),
                order.requireString("completedDate"), order.requireBoolean("completed"), order.requireLong("total"), order.requireLong("paid")
            )
        }
        // The invoice number is the last constructor argument, after the orders and their service
        // lines.
        return InvoiceData(
            CompanyProfile(
                company.requireString("logo"), company.requireString("name"), company.requireString("slogan"),
                company.requireString("phone"), company.requireString("address"), company.requireString("email"), company.requireString("website")
            ), root.requireString("client"), root.requireString("date"), parsed, linesByOrder, root.requireString("number")
        )
    }
}
