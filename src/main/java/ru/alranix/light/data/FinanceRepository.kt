/*
 * Keeps the money ledger for work orders. finance_transactions holds client payments, expenses and
 * technician salary payments, salary_accruals holds per-operation accruals, and
 * finance_allocations holds rows that tie a payment to an order or an accrual. allocate matches a
 * payment to debts oldest-first, and whatever is left stays an advance. useAdvances re-runs that
 * matching whenever debt appears or allocations are freed. An allocation is retired by stamping
 * released_at_utc, and only rows with an empty stamp count as active. Most reads go through
 * snapshot, and the companion holds the schema migrations.
 */
package ru.alranix.light.data

import ru.alranix.light.shared.ExpenseCategory
import ru.alranix.light.shared.FinanceAllocation
import ru.alranix.light.shared.FinanceKind
import ru.alranix.light.shared.FinanceOrder
import ru.alranix.light.shared.FinanceSnapshot
import ru.alranix.light.shared.FinanceTransaction
import ru.alranix.light.shared.FinanceTransactionDraft
import ru.alranix.light.shared.SalaryEntry
import ru.alranix.light.shared.financeDateInput
import ru.alranix.light.sql.SqlCursor
import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues

/**
 * Prefers the device-local date of an ISO instant. Text that does not parse as one has its first
 * ten characters handed to financeDateInput, and a null answer becomes an empty date.
 */
fun financeLocalDate(timestamp: String): String =
    runCatching { instantLocalDateText(timestamp) }
        .getOrElse { financeDateInput(timestamp.take(10)) ?: "" }

/**
 * Trimming and lowercasing let the four spellings of the Russian word for completed match, written
 * with е or ё and in short or full form.
 */
fun completedFinanceStatus(status: String): Boolean =
    status.trim().lowercase() in setOf("завершен", "завершён", "завершенный", "завершённый")

class FinanceRepository(private val db: SqlDatabase) {
    // Database migrations for the finance tables.
    companion object {
        fun migrateExpenseCounterparties(db: SqlDatabase) {
            val hasColumn = db.rawQuery("PRAGMA table_info(finance_transactions)", null).use { cursor ->
                var found = false
                while (cursor.moveToNext()) found = found || cursor.getString(1) == "supplier_id"
                found
            }
            if (!hasColumn) db.execSQL(
                "ALTER TABLE finance_transactions ADD COLUMN supplier_id INTEGER " +
                    "REFERENCES suppliers(id) ON DELETE RESTRICT",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS finance_supplier_idx ON finance_transactions(supplier_id)")
        }

        /**
         * Must run once, because the CREATE TABLE, ALTER TABLE and CREATE INDEX statements here
         * have no IF NOT EXISTS. After six default categories are seeded, every non-salary expense
         * (technician_id IS NULL) is linked to a category whose name matches its cleaned-up old
         * text case-insensitively. A category is created when none matches, and a blank old text
         * becomes Прочее (Other).
         */
        fun migrateExpenseCategories(db: SqlDatabase) {
            db.execSQL("CREATE TABLE expense_categories(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL," +
                "normalized_name TEXT NOT NULL UNIQUE)")
            db.execSQL("ALTER TABLE finance_transactions ADD COLUMN expense_category_id INTEGER REFERENCES expense_categories(id) ON DELETE RESTRICT")
            db.execSQL("CREATE INDEX finance_expense_category_idx ON finance_transactions(expense_category_id)")
            val repository = FinanceRepository(db)
            listOf(
                "Материалы", "Аренда", "Оборудование",
                "Коммунальные услуги", "Транспорт", "Прочее",
            ).forEach(repository::ensureExpenseCategory)
            repository.rows("SELECT id,category FROM finance_transactions WHERE type='expense' AND technician_id IS NULL") {
                it.getLong(0) to it.getString(1)
            }.forEach { (id, oldName) ->
                val name = repository.categoryName(oldName).ifBlank { "Прочее" }
                // The matched category's stored spelling is written back into the transaction, so
                // "аренда" on an old row becomes "Аренда". A new category is inserted directly,
                // without the 1 to 100 character rule that saveExpenseCategory applies.
                val category = repository.expenseCategories().firstOrNull {
                    it.name.lowercase(java.util.Locale.ROOT) == name.lowercase(java.util.Locale.ROOT)
                } ?: repository.insert("expense_categories") {
                    put("name", name); put("normalized_name", name.lowercase(java.util.Locale.ROOT))
                }.let { ExpenseCategory(it, name) }
                db.update("finance_transactions", SqlValues().apply {
                    put("expense_category_id", category.id); put("category", category.name)
                }, "id=?", arrayOf(id.toString()))
            }
        }

        /**
         * Must run once, as the ALTER TABLE and CREATE statements fail if repeated. The partial
         * unique index allows at most one reversal row per accrual. Existing data is then
         * backfilled: business_date from occurred_at_utc, and the descriptive fields of each
         * accrual from its order's operations.
         */
        fun migrate(db: SqlDatabase) {
            db.execSQL("ALTER TABLE finance_transactions ADD COLUMN business_date TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE finance_transactions ADD COLUMN technician_id INTEGER REFERENCES technicians(id) ON DELETE RESTRICT")
            db.execSQL("ALTER TABLE salary_accruals ADD COLUMN business_date TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE salary_accruals ADD COLUMN order_number TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE salary_accruals ADD COLUMN client_name TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE salary_accruals ADD COLUMN operation_name TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE salary_accruals ADD COLUMN quantity INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE salary_accruals ADD COLUMN unit_price_minor INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE salary_accruals ADD COLUMN reversal_of INTEGER REFERENCES salary_accruals(id) ON DELETE RESTRICT")
            db.execSQL("CREATE UNIQUE INDEX salary_reversal_idx ON salary_accruals(reversal_of) WHERE reversal_of IS NOT NULL")
            db.execSQL("""CREATE TABLE finance_allocations (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                transaction_id INTEGER NOT NULL REFERENCES finance_transactions(id) ON DELETE RESTRICT,
                work_order_id INTEGER REFERENCES work_orders(id) ON DELETE SET NULL,
                accrual_id INTEGER REFERENCES salary_accruals(id) ON DELETE RESTRICT,
                label TEXT NOT NULL, amount_minor INTEGER NOT NULL CHECK(amount_minor>0),
                released_at_utc TEXT NOT NULL DEFAULT '')""")
            db.execSQL("CREATE INDEX finance_allocation_transaction_idx ON finance_allocations(transaction_id)")
            db.execSQL("CREATE INDEX finance_allocation_order_idx ON finance_allocations(work_order_id)")
            db.execSQL("CREATE INDEX finance_allocation_accrual_idx ON finance_allocations(accrual_id)")
            db.execSQL("CREATE INDEX finance_date_idx ON finance_transactions(business_date)")
            val repository = FinanceRepository(db)
            repository.rows("SELECT id,occurred_at_utc FROM finance_transactions") { it.getLong(0) to it.getString(1) }
                .forEach { (id, text) -> db.update("finance_transactions", SqlValues().apply {
                    put("business_date", financeLocalDate(text)) }, "id=?", arrayOf(id.toString())) }
            // Holds the operation ids already given to an accrual. Two accruals with the same
            // order, technician and amount therefore take different operations instead of both
            // copying the first.
            val usedOperations = linkedSetOf<Long>()
            repository.rows("SELECT s.id,s.work_order_id,s.technician_id,s.amount_minor,s.accrued_at_utc," +
                "COALESCE(w.number,''),COALESCE(c.name,'') FROM salary_accruals s " +
                "LEFT JOIN work_orders w ON w.id=s.work_order_id " +
                "LEFT JOIN clients c ON c.id=w.client_id ORDER BY s.id") {
                    Triple(
                        it.getLong(0), if (it.isNull(1)) null else it.getLong(1), it.getLong(2),
                    ) to Triple(it.getLong(3), it.getString(4), it.getString(5) to it.getString(6))
                }.forEach { accrualRow ->
                    val (accrualId, orderId, technicianId) = accrualRow.first
                    val amount = accrualRow.second.first
                    val accruedAt = accrualRow.second.second
                    val (orderNumber, clientName) = accrualRow.second.third
                    // An operation matches when its quantity times unit price equals the accrual
                    // amount. With operations 2 × 500 and 1 × 1000, a 1000 accrual takes the lower
                    // unused id. A null order id is bound as the text "null" and matches no row.
                    val operation = repository.rows(
                        "SELECT id,name,quantity,unit_price_minor FROM work_order_operations " +
                            "WHERE work_order_id=? AND technician_id=? AND quantity*unit_price_minor=CAST(? AS INTEGER) ORDER BY id",
                        arrayOf(orderId.toString(), technicianId.toString(), amount.toString()),
                    ) { listOf(it.getLong(0).toString(), it.getString(1), it.getInt(2).toString(), it.getLong(3).toString()) }
                        .firstOrNull { it[0].toLong() !in usedOperations }
                    operation?.let { usedOperations += it[0].toLong() }
                    db.update("salary_accruals", SqlValues().apply {
                        put("business_date", financeLocalDate(accruedAt)); put("order_number", orderNumber);
                        // Without a matching operation, the accrual is labelled as predating the
                        // update and stored as quantity 1 at a unit price equal to its amount, so
                        // quantity × price still equals the amount.
                        put("client_name", clientName); put("operation_name", operation?.get(1) ?: "Начисление до обновления")
                        put("quantity", operation?.get(2)?.toInt() ?: 1)
                        put("unit_price_minor", operation?.get(3)?.toLong() ?: amount)
                    }, "id=?", arrayOf(accrualId.toString()))
                }
            // Matches every paying client's income against open orders, which fills the new
            // allocations table from existing payments.
            repository.rows("SELECT DISTINCT client_id FROM finance_transactions WHERE type='income' AND client_id IS NOT NULL") { it.getLong(0) }
                .forEach { repository.useAdvances(it, false) }
        }
    }

    // This is checked once per repository instance. An instance created before
    // migrateExpenseCounterparties keeps treating supplier_id as absent, and its queries and
    // writes then leave the column out.
    private val hasSupplier by lazy {
        db.rawQuery("PRAGMA table_info(finance_transactions)", null).use { cursor ->
            var found = false; while (cursor.moveToNext()) if (cursor.getString(1) == "supplier_id") found = true; found
        }
    }
    private fun <T> rows(sql: String, args: Array<String>? = null, read: (SqlCursor) -> T) =
        db.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(read(c)) } }
    private fun SqlCursor.optional(index: Int) = if (isNull(index)) null else getLong(index)
    // All arguments are bound as text. The first column of the first row is returned, or 0 when no
    // row comes back, so a missing record reads as zero.
    private fun scalar(sql: String, vararg args: Any) =
        rows(sql, args.map(Any::toString).toTypedArray()) { it.getLong(0) }.firstOrNull() ?: 0L

    private fun insert(table: String, fields: SqlValues.() -> Unit) =
        db.insertOrThrow(table, null, SqlValues().apply(fields))

    fun expenseCategories() = rows("SELECT id,name FROM expense_categories") {
        ExpenseCategory(it.getLong(0), it.getString(1))
    }.sortedBy { it.name.lowercase(java.util.Locale.ROOT) }

    // Trims the name and collapses runs of whitespace, no-break space and narrow no-break space
    // into one space. A name typed with a no-break space between words therefore equals the same
    // name typed with an ordinary space.
    private fun categoryName(raw: String) = raw.trim().replace(Regex("[\\s\\u00a0\\u202f]+"), " ")

    // Names are unique by their ROOT-lowercased form. The uniqueness check accepts a match with
    // the record being saved, so changing only the letter case passes. A rename also rewrites the
    // category text on its non-salary expenses, and an update that hits no row throws
    // IllegalStateException.
    fun saveExpenseCategory(id: Long?, rawName: String): ExpenseCategory {
        val name = categoryName(rawName)
        require(name.isNotBlank() && name.length <= 100) {
            "Укажите название статьи от 1 до 100 символов"
        }
        val key = name.lowercase(java.util.Locale.ROOT)
        val existing = rows(
            "SELECT id FROM expense_categories WHERE normalized_name=?",
            arrayOf(key),
        ) { it.getLong(0) }.firstOrNull()
        require(existing == null || existing == id) { "Статья с таким названием уже существует" }
        val values = SqlValues().apply {
            put("name", name); put("normalized_name", key)
        }
        val saved = if (id == null) db.insertOrThrow("expense_categories", null, values)
        else {
            check(db.update("expense_categories", values, "id=?", arrayOf(id.toString())) == 1) {
                "Статья не найдена"
            }
            db.update("finance_transactions", SqlValues().apply { put("category", name) },
                "expense_category_id=? AND type='expense' AND technician_id IS NULL", arrayOf(id.toString()))
            id
        }
        return ExpenseCategory(saved, name)
    }

    // Returns the stored category for the normalized key, keeping its stored spelling, and creates
    // one through saveExpenseCategory only when none exists. "аренда" therefore resolves to an
    // existing "Аренда".
    private fun ensureExpenseCategory(rawName: String): ExpenseCategory {
        val name = categoryName(rawName)
        val key = name.lowercase(java.util.Locale.ROOT)
        return rows("SELECT id,name FROM expense_categories WHERE normalized_name=?",
            arrayOf(key)) { ExpenseCategory(it.getLong(0), it.getString(1)) }.firstOrNull()
            ?: saveExpenseCategory(null, name)
    }

    // Only unreleased allocations are grouped per transaction. Each one points at its accrual id
    // or, for client payments, at its work order id.
    fun snapshot(today: String = todayText()): FinanceSnapshot {
        val allocations = mutableMapOf<Long, MutableList<FinanceAllocation>>()
        rows("SELECT transaction_id, COALESCE(accrual_id, work_order_id), label, amount_minor FROM finance_allocations WHERE released_at_utc = ''") {
            it.getLong(0) to FinanceAllocation(it.getLong(1), it.getString(2), it.getLong(3))
        }.forEach { (id, allocation) -> allocations.getOrPut(id) { mutableListOf() }.add(allocation) }
        val supplierJoin = if (hasSupplier) "LEFT JOIN suppliers s ON s.id=f.supplier_id" else ""
        // The counterparty name is the technician's, then the client's, then the supplier's when
        // that column exists, otherwise empty.
        val supplierName = if (hasSupplier) "COALESCE(t.full_name, c.name, s.name, '')" else "COALESCE(t.full_name, c.name, '')"
        val supplierId = if (hasSupplier) "f.supplier_id" else "NULL"
        val transactions = rows(
            "SELECT f.id, f.type, f.business_date, f.amount_minor, f.category, f.notes,\n" +
                "            f.client_id, f.technician_id, ${supplierName}, ${supplierId}\n" +
                "            FROM finance_transactions f LEFT JOIN clients c ON c.id=f.client_id LEFT JOIN technicians t ON t.id=f.technician_id\n" +
                "            $supplierJoin\n            ORDER BY f.business_date DESC, f.id DESC",
        ) { FinanceTransaction(it.getLong(0), when {
                // A non-null technician_id marks a salary payment, because save stores salaries
                // with type 'expense'. Other rows are income or expense according to type.
                it.optional(7) != null -> FinanceKind.Salary
                it.getString(1)=="income" -> FinanceKind.Income
                else -> FinanceKind.Expense
            }, it.getString(2), it.getLong(3),
                it.getString(4), it.getString(5), it.optional(6), it.optional(7),
                it.getString(8), allocations[it.getLong(0)] ?: emptyList(), it.optional(9),
            ) }
        // An order's completion date falls back to updated_at_utc when completed_at_utc is empty,
        // and its paid amount is the sum of its active allocations.
        val orders = rows(
            "SELECT w.id,w.number,w.client_id,c.name,w.patient_name,w.created_at_utc,\n" +
                "            COALESCE(NULLIF(w.completed_at_utc,''),w.updated_at_utc),w.status,w.total_amount_minor,\n" +
                "            COALESCE((SELECT SUM(a.amount_minor) FROM finance_allocations a WHERE a.work_order_id=w.id AND a.released_at_utc=''),0)\n" +
                "            FROM work_orders w JOIN clients c ON c.id=w.client_id ORDER BY w.id DESC",
        ) { FinanceOrder(it.getLong(0), it.getString(1), it.getLong(2), it.getString(3),
                it.getString(4), financeLocalDate(it.getString(5)), financeLocalDate(it.getString(6)),
                completedFinanceStatus(it.getString(7)), it.getLong(8), it.getLong(9)) }
        // For each accrual the query also reports whether a reversal row points at it, whether it
        // is itself a reversal, and its active allocation sum.
        val salary = rows(
            "SELECT s.id,s.technician_id,s.business_date,s.work_order_id,s.order_number,s.client_name,s.operation_name,\n" +
                "            s.quantity,s.unit_price_minor,s.amount_minor,\n" +
                "            EXISTS(SELECT 1 FROM salary_accruals r WHERE r.reversal_of=s.id),s.reversal_of,\n" +
                "            COALESCE((SELECT SUM(a.amount_minor) FROM finance_allocations a WHERE a.accrual_id=s.id AND a.released_at_utc=''),0)\n" +
                "            FROM salary_accruals s ORDER BY s.business_date DESC,s.id DESC",
        ) { SalaryEntry(it.getLong(0), it.getLong(1), it.getString(2), it.optional(3),
            it.getString(4), it.getString(5), it.getString(6), it.getInt(7), it.getLong(8), it.getLong(9),
            it.getInt(10)!=0, !it.isNull(11), it.getLong(12)) }
        return FinanceSnapshot(today, orders, transactions, salary)
    }

    // Checks everything against one snapshot taken before any write. It then releases the old
    // allocations of an edited record, writes the row and allocates it. Income goes to the chosen
    // order or targets, and any rest stays an advance. A salary payment that accruals up to its
    // date cannot fully cover throws after the row is written.
    fun save(draft: FinanceTransactionDraft, timestamp: String) {
        val date = requireNotNull(financeDateInput(draft.date)) { "Укажите корректную дату, не позднее сегодняшней" }
        require(date <= financeLocalDate(timestamp)) { "Укажите корректную дату, не позднее сегодняшней" }
        // Accepts amounts from 1 up to, but excluding, 10^14 minor units.
        require(draft.amountMinor in 1..<100_000_000_000_000L) { "Укажите положительную сумму" }
        val before = snapshot()
        val previous = draft.id?.let { id -> before.transactions.firstOrNull { it.id == id } ?: error("Запись не найдена") }
        // Paying one specific order is allowed only for a new income from that order's client, and
        // for no more than its remaining debt.
        draft.paymentOrderId?.let { orderId ->
            require(draft.id == null && draft.kind == FinanceKind.Income) { "Недопустимый вид оплаты наряда" }
            val order = before.orders.firstOrNull { it.id == orderId } ?: error("Наряд больше не существует")
            require(order.clientId == draft.clientId) { "Наряд принадлежит другому клиенту" }
            require(draft.amountMinor <= order.remainingMinor) { "Сумма превышает остаток долга по наряду" }
        }
        require(previous == null || previous.kind == draft.kind) { "Нельзя изменить вид операции" }
        // An edited expense may change its counterparty; income and salary records keep their
        // client and technician.
        require(previous == null || draft.kind == FinanceKind.Expense ||
            previous.clientId == draft.clientId && previous.technicianId == draft.technicianId) {
            "Нельзя перенести запись другому получателю"
        }
        when (draft.kind) {
            FinanceKind.Income -> require(draft.clientId != null &&
                scalar("SELECT COUNT(*) FROM clients WHERE id=?", draft.clientId!!) == 1L) { "Выберите клиента" }
            FinanceKind.Expense -> {
                require(draft.category.isNotBlank()) { "Укажите статью затрат" }
                require(draft.clientId == null || draft.supplierId == null) { "Выберите одного контрагента" }
                draft.clientId?.let { require(scalar("SELECT COUNT(*) FROM clients WHERE id=?", it) == 1L) { "Контрагент не найден" } }
                draft.supplierId?.let { require(scalar("SELECT COUNT(*) FROM suppliers WHERE id=?", it) == 1L) { "Контрагент не найден" } }
            }
            FinanceKind.Salary -> {
                val technicianId = checkNotNull(draft.technicianId) { "Выберите техника" }
                require(scalar("SELECT COUNT(*) FROM technicians WHERE id=?", technicianId) == 1L) { "Техник не найден" }
                // The edited payment's old amount is added back, because the snapshot balance
                // already counts it as paid.
                val availableBalance = before.salaryBalance(technicianId) + (previous?.amountMinor ?: 0L)
                require(draft.amountMinor <= availableBalance) { "Сумма превышает остаток к выплате" }
                // This is a second, date-bounded test. With 5000 accrued by the payment date and
                // 3000 paid by other salary payments by then, at most 2000 may be paid.
                val accrued = before.salary.filter { it.technicianId == technicianId && it.date <= date }
                    .sumOf(SalaryEntry::amountMinor)
                val paid = before.transactions.filter {
                    it.kind == FinanceKind.Salary && it.technicianId == technicianId &&
                        it.date <= date && it.id != draft.id
                }.sumOf(FinanceTransaction::amountMinor)
                require(draft.amountMinor <= accrued - paid) { "На выбранную дату недостаточно начислений" }
            }
        }
        // Releasing first frees this record's old allocations, so allocate below starts from the
        // full new amount.
        draft.id?.let { release("transaction_id=?", arrayOf(it.toString()), timestamp) }
        val ensuredCategory = if (draft.kind == FinanceKind.Expense) {
            ensureExpenseCategory(draft.category)
        } else null
        val values = SqlValues().apply {
            put("type", if (draft.kind==FinanceKind.Income) "income" else "expense")
            put("category", when (draft.kind) {
                FinanceKind.Income -> "Оплата клиента"
                FinanceKind.Salary -> "Зарплата"
                else -> ensuredCategory!!.name
            })
            if (ensuredCategory != null) put("expense_category_id", ensuredCategory.id) else putNull("expense_category_id")
            put("amount_minor", draft.amountMinor); put("business_date", date)
            // occurred_at_utc is the start of the business date in the device zone, not the moment
            // of entry.
            put("occurred_at_utc", localDateStartUtcText(date)); put("notes", draft.notes.trim())
            if (draft.kind == FinanceKind.Income || draft.kind == FinanceKind.Expense && draft.clientId != null) put("client_id", draft.clientId) else putNull("client_id")
            if (draft.kind == FinanceKind.Expense && draft.supplierId != null) put("supplier_id", draft.supplierId)
            else if (hasSupplier) putNull("supplier_id")
            if (draft.kind == FinanceKind.Salary) put("technician_id", draft.technicianId) else putNull("technician_id")
            if (draft.id == null) put("created_at_utc", timestamp)
        }
        val id = draft.id?.also {
            check(db.update("finance_transactions", values, "id=?", arrayOf(it.toString())) == 1)
        } ?: db.insertOrThrow("finance_transactions", null, values)
        when (draft.kind) {
            // A null targetIds lets allocate spread the income over all completed orders of the
            // client. The unallocated rest is ignored here and remains an advance.
            FinanceKind.Income -> allocate(id, draft.clientId!!, false,
                draft.paymentOrderId?.let { setOf(it) } ?: draft.targetIds, null, timestamp)
            FinanceKind.Salary -> require(allocate(id, draft.technicianId!!, true,
                draft.targetIds, date, timestamp)==0L) { "Выбранных начислений недостаточно для этой выплаты" }
            FinanceKind.Expense -> Unit
        }
    }

    // Lists the active allocations that delete would release; an unknown id throws
    // IllegalStateException.
    fun deletionImpact(id: Long): List<FinanceAllocation> =
        snapshot().transactions.firstOrNull { it.id == id }?.allocations ?: error("Запись не найдена")

    fun delete(id: Long, timestamp: String) {
        val transaction = snapshot().transactions.firstOrNull { it.id == id } ?: error("Запись не найдена")
        release("transaction_id=?", arrayOf(id.toString()), timestamp)
        // Every allocation row of the transaction, released or not, is removed after release has
        // reported the active ones. transaction_id is a RESTRICT foreign key, which would block
        // the transaction delete below while such rows remain and foreign keys are enforced.
        db.delete("finance_allocations", "transaction_id=?", arrayOf(id.toString()))
        check(db.delete("finance_transactions", "id=?", arrayOf(id.toString())) == 1) { "Запись не найдена" }
        // Freed debts may now be covered by the party's other payments, so advances are matched
        // again for the client or technician.
        when (transaction.kind) {
            FinanceKind.Income -> transaction.clientId?.let { useAdvances(it, false, timestamp) }
            FinanceKind.Salary -> transaction.technicianId?.let { useAdvances(it, true, timestamp) }
            FinanceKind.Expense -> Unit
        }
    }

    private fun release(where: String, args: Array<String>, timestamp: String) {
        // The ids are read before the update, because afterwards the rows no longer have an empty
        // released_at_utc and could not be found. The where text is spliced into both statements,
        // with args bound in each.
        val released = rows("SELECT id FROM finance_allocations WHERE released_at_utc='' AND ($where)", args) { it.getLong(0) }
        db.update("finance_allocations", SqlValues().apply { put("released_at_utc", timestamp) }, "released_at_utc='' AND ($where)", args)
        released.forEach { BusinessRecordsRepository(db).allocationEvent(it, timestamp, true) }
    }

    // Returns the part of the transaction not yet allocated: its amount minus its active
    // allocations, reduced by each new allocation. Accruals are taken by date then id, and orders
    // by id, counting only completed or explicitly targeted ones. With 1500 left and debts of 1000
    // and 800, allocations of 1000 and 500 are written and 0 is returned. A remainder that is not
    // positive at the start is returned at once.
    private fun allocate(transactionId: Long, partyId: Long, salary: Boolean, targets: Set<Long>? = null,
        throughDate: String? = null, eventTime: String? = null): Long {
        var remaining = scalar("SELECT amount_minor FROM finance_transactions WHERE id=?", transactionId) -
            scalar("SELECT COALESCE(SUM(amount_minor),0) FROM finance_allocations WHERE transaction_id=? AND released_at_utc=''", transactionId)
        if (remaining <= 0) return remaining
        val snapshot = snapshot()
        val debts = if (salary) snapshot.salary.filter { it.technicianId == partyId && it.remainingMinor > 0 && (throughDate == null || it.date <= throughDate) }
            .sortedWith(compareBy({ it.date }, { it.id })).map { Triple(it.id, "Наряд № ${it.orderNumber} · ${it.operation}", it.remainingMinor) }
        else snapshot.orders.filter { it.clientId == partyId && (it.completed || targets?.contains(it.id)==true) && it.remainingMinor > 0 }
            .sortedBy { it.id }.map { Triple(it.id, "Наряд № ${it.number}", it.remainingMinor) }
        // Every target must still be an open debt, otherwise nothing is written and the caller is
        // told to refresh. An empty target set passes this test and then matches nothing.
        targets?.all { target -> debts.any { it.first == target } }?.let { requireAll ->
            require(requireAll) { "Выбранные наряды или начисления уже оплачены. Обновите список." }
        }
        debts.forEach { (id, label, debt) ->
            if (remaining<=0) return@forEach
            if (targets!=null && id !in targets) return@forEach
            val amount = minOf(remaining, debt)
            val allocation = insert("finance_allocations") { put("transaction_id", transactionId); put(if (salary) "accrual_id" else "work_order_id", id); put("label", label); put("amount_minor", amount) }
            // Each new allocation is reported to BusinessRecordsRepository.allocationEvent with
            // false as the last argument, while release passes true.
            BusinessRecordsRepository(db).allocationEvent(allocation, eventTime, false)
            remaining -= amount
        }
        return remaining
    }

    // Replays every payment of the party, oldest business date first, through allocate without
    // targets, so leftover advances cover any open debt. For clients only income rows count; for
    // technicians every row with that technician_id counts.
    fun useAdvances(partyId: Long, salary: Boolean, timestamp: String? = null) {
        val where = if (salary) "technician_id=?" else "client_id=? AND type='income'"
        rows("SELECT id FROM finance_transactions WHERE $where ORDER BY business_date,id", arrayOf(partyId.toString())) { it.getLong(0) }
            .forEach { allocate(it, partyId, salary, null, null, timestamp) }
    }

    // The COUNT ignores reversal rows and accruals that already have a reversal. An order is
    // therefore accrued at most once while a live accrual exists, and can be accrued again after
    // reverseOrder. single() throws when the order is missing.
    fun accrue(orderId: Long, timestamp: String) {
        val status = rows("SELECT status FROM work_orders WHERE id=?", arrayOf(orderId.toString())) { it.getString(0) }.single()
        require(completedFinanceStatus(status)) { "Зарплата начисляется только после завершения всего наряда" }
        if (scalar("SELECT COUNT(*) FROM salary_accruals s WHERE s.work_order_id=? AND s.reversal_of IS NULL AND NOT EXISTS(SELECT 1 FROM salary_accruals r WHERE r.reversal_of=s.id)", orderId)>0) return
        val order = rows("SELECT w.number,c.name FROM work_orders w JOIN clients c ON c.id=w.client_id WHERE w.id=?", arrayOf(orderId.toString())) { it.getString(0) to it.getString(1) }.single()
        val technicians = linkedSetOf<Long>()
        rows("SELECT technician_id,name,quantity,unit_price_minor FROM work_order_operations WHERE work_order_id=? AND technician_id IS NOT NULL ORDER BY id", arrayOf(orderId.toString())) {
            val technicianId = it.getLong(0); val quantity = it.getInt(2); val price = it.getLong(3)
            // Each operation with a technician yields one accrual of quantity × unit price,
            // overflow-checked by multiplyExact: 3 × 1500 gives 4500.
            insert("salary_accruals") { put("technician_id", technicianId); put("work_order_id", orderId); put("order_number", order.first); put("client_name", order.second); put("operation_name", it.getString(1)); put("quantity", quantity); put("unit_price_minor", price); put("amount_minor", multiplyExact(quantity.toLong(), price)); put("accrued_at_utc", timestamp); put("created_at_utc", timestamp); put("business_date", financeLocalDate(timestamp)); put("notes", "Завершение наряда") }
            technicians += technicianId
        }
        // Technicians' earlier payments are matched to the new accruals first, then the client's
        // advances to open completed orders.
        technicians.forEach { useAdvances(it, true, timestamp) }
        val clientId = scalar("SELECT client_id FROM work_orders WHERE id=?", orderId)
        useAdvances(clientId, false, timestamp)
    }

    // Cancels the order's live accruals by inserting a negative mirror row with reversal_of set.
    // The unique index limits this to one reversal per accrual. It then releases payments
    // allocated to those accruals and to the order itself, and matches the freed payments again
    // for each affected technician and for the client.
    fun reverseOrder(orderId: Long, timestamp: String) {
        val accruals = snapshot().salary.filter { it.workOrderId == orderId && !it.reversed && !it.correction }
        accruals.forEach { entry ->
            insert("salary_accruals") { put("technician_id", entry.technicianId); put("work_order_id", orderId); put("order_number", entry.orderNumber); put("client_name", entry.clientName); put("operation_name", entry.operation); put("quantity", entry.quantity); put("unit_price_minor", entry.unitPriceMinor); put("amount_minor", -entry.amountMinor); put("accrued_at_utc", timestamp); put("created_at_utc", timestamp); put("business_date", financeLocalDate(timestamp)); put("reversal_of", entry.id); put("notes", "Возврат наряда в работу или удаление") }
            release("accrual_id=?", arrayOf(entry.id.toString()), timestamp)
        }
        release("work_order_id=?", arrayOf(orderId.toString()), timestamp)
        accruals.map(SalaryEntry::technicianId).distinct().forEach { technicianId ->
            useAdvances(technicianId, true, timestamp)
        }
        useAdvances(scalar("SELECT client_id FROM work_orders WHERE id=?", orderId), false, timestamp)
    }
}
