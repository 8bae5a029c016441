/*
 * Stores the lab's clients, price services, doctors, technicians, operations, work orders,
 * payments, company details, drafts, invoices and stock in SQL tables behind the ClientStore
 * interface. Reads go through read, which runs a block on platform.database under platform.locked
 * and returns its value to the caller. Every change goes through write: it checks
 * writeBlockedMessage, runs the work inside one transaction stamped with one timestamp, runs an
 * optional after step, then posts the Result to the main thread. Order changes chain several
 * repositories built over the transaction's database: the order row, business records, finance
 * accruals, stock consumption and drafts.
 */
package ru.alranix.light.data

import java.time.OffsetDateTime
import ru.alranix.light.shared.Client
import ru.alranix.light.shared.ClientContact
import ru.alranix.light.shared.ClientContactDraft
import ru.alranix.light.shared.ClientDraft
import ru.alranix.light.shared.ClientPayment
import ru.alranix.light.shared.ClientPrice
import ru.alranix.light.shared.ClientStore
import ru.alranix.light.shared.ClientWorkOrder
import ru.alranix.light.shared.CompanyProfile
import ru.alranix.light.shared.CopiedPriceService
import ru.alranix.light.shared.Counterparty
import ru.alranix.light.shared.CounterpartyType
import ru.alranix.light.shared.ExpenseCategory
import ru.alranix.light.shared.FinanceKind
import ru.alranix.light.shared.FinanceSnapshot
import ru.alranix.light.shared.FinanceTransactionDraft
import ru.alranix.light.shared.InvoiceData
import ru.alranix.light.shared.InvoiceSettings
import ru.alranix.light.shared.Operation
import ru.alranix.light.shared.OperationDraft
import ru.alranix.light.shared.OperationSection
import ru.alranix.light.shared.OrderFileDraft
import ru.alranix.light.shared.OrderHistoryEntry
import ru.alranix.light.shared.OrderNotificationSettings
import ru.alranix.light.shared.PriceSection
import ru.alranix.light.shared.PriceService
import ru.alranix.light.shared.SavedInvoice
import ru.alranix.light.shared.SavedWorkOrderDraft
import ru.alranix.light.shared.StockDocument
import ru.alranix.light.shared.StockDocumentStatus
import ru.alranix.light.shared.StockDocumentType
import ru.alranix.light.shared.StockMaterial
import ru.alranix.light.shared.StockMovement
import ru.alranix.light.shared.StockNorm
import ru.alranix.light.shared.StockOrderConsumption
import ru.alranix.light.shared.StockReportRow
import ru.alranix.light.shared.StockSection
import ru.alranix.light.shared.StockSettings
import ru.alranix.light.shared.StockShortage
import ru.alranix.light.shared.StockUnit
import ru.alranix.light.shared.Technician
import ru.alranix.light.shared.TechnicianDraft
import ru.alranix.light.shared.WorkOrder
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.WorkOrderItem
import ru.alranix.light.shared.WorkOrderOperation
import ru.alranix.light.shared.WorkOrderOperationDraft
import ru.alranix.light.shared.WorkOrderItemDraft
import ru.alranix.light.shared.WorkOrderSummary
import ru.alranix.light.shared.isFittingWorkOrderStatus
import ru.alranix.light.sql.SqlCursor
import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues
import ru.alranix.light.sql.transaction

/**
 * Keys of app_meta rows. One holds the prefix put before each order number; the other holds the
 * last number handed out. freeNumber reads both, and saveWorkOrderNumberSettings and
 * createWorkOrder write them.
 */
private const val ORDER_PREFIX_KEY = "work_order_prefix"
private const val ORDER_LAST_NUMBER_KEY = "work_order_last_number"
/**
 * Statuses written by setWorkOrderFitting, completeWorkOrder and reopenWorkOrder. Whether a status
 * counts as finished is decided by completedFinanceStatus, not by comparing against these
 * constants.
 */
private const val STATUS_IN_WORK = "В работе"
private const val STATUS_FITTING = "Примерка"
private const val STATUS_DONE = "Завершён"
/**
 * History title that allWorkOrders compares against to decide whether the latest fitting event was
 * a return to work.
 */
private const val FITTING_RETURNED = "Возврат с примерки в работу"

/**
 * Хранилище над таблицами LightSchema. Чтение идёт сразу под общей блокировкой данных; запись —
 * в фоне одной транзакцией, результат приходит в главный поток. Пока [StorePlatform.writeBlockedMessage]
 * не null, любая запись отклоняется с этим сообщением.
 */
open class SqlClientStore(private val platform: StorePlatform) : ClientStore {
    /**
     * Each access builds a new repository over platform.database. These getters serve the read
     * paths and the after steps of writes. Write blocks build their own repositories over the
     * database they receive.
     */
    private val finance get() = FinanceRepository(platform.database)
    private val records get() = BusinessRecordsRepository(platform.database)
    private val invoicesRepo get() = InvoiceRepository(platform.database)
    /**
     * Unlike OrderExtrasRepository(this) in the notification-settings writes, this one also gets
     * platform.files. It can therefore reach stored order files, which moveChunksToFiles, read and
     * sweepOrphans work on.
     */
    private val extras get() = OrderExtrasRepository(platform.database, platform.files)
    private val drafts get() = WorkOrderDraftRepository(platform.database)
    private val stock get() = StockRepository(platform.database)

    /**
     * Runs once per store instance, on the background and under the data lock, but outside write.
     * So writeBlockedMessage does not stop it and no transaction wraps it. Any exception is
     * dropped by runCatching, so building the store never fails because of it.
     */
    init {
        // Files kept as chunks by versions 23–25 become readable once moved to the file store.
        platform.background { runCatching { platform.locked { extras.moveChunksToFiles() } } }
    }

    /**
     * The block runs on the calling thread and returns its value directly. It first waits for
     * platform.locked, so a read issued during a write's locked section waits until that section
     * ends.
     */
    private fun <T> read(block: SqlDatabase.() -> T): T = platform.locked { platform.database.block() }

    /** ISO instant in UTC; the device clock stands in while no trusted time is known. */
    private fun timestamp(): String = platform.trustedNowUtc()
        ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toString() }.getOrNull() } ?: nowUtcText()

    /**
     * Blocked check, then one locked transaction, then the after step, then the callback. The
     * transaction's work gets the single timestamp() text, so every row it touches shares one
     * updated_at_utc. If writeBlockedMessage returns a message, the result is an
     * IllegalStateException carrying it, no transaction is opened and after is skipped. onResult
     * is called on the main thread in every case, with either the value or the exception.
     */
    private fun <T> write(onResult: (Result<T>) -> Unit, after: (T) -> Unit = {}, work: SqlDatabase.(String) -> T) {
        platform.background {
            val result = runCatching {
                platform.writeBlockedMessage()?.let { throw IllegalStateException(it) }
                // timestamp() is evaluated once per write, inside the lock, and passed to work as
                // its String argument.
                platform.locked { platform.database.transaction { work(timestamp()) } }
            }
            // after runs only on success, under the lock but outside the transaction, so its
            // changes are not rolled back with the work. Its own failure is swallowed and does not
            // change the Result passed to onResult.
            result.onSuccess { value -> runCatching { platform.locked { after(value) } } }
            platform.onMain { onResult(result) }
        }
    }

    /**
     * Order status changes notify platform.ordersChanged after they commit.
     */
    private fun orderWrite(onResult: (Result<Unit>) -> Unit, work: SqlDatabase.(String) -> Unit) =
        write(onResult, { platform.ordersChanged() }, work)

    /**
     * Each argument is bound as its toString text, so a Long id 12 is passed as "12". The cursor
     * is closed by use even when map throws, and every row is collected in order.
     */
    private fun <T> SqlDatabase.rows(sql: String, vararg args: Any, map: (SqlCursor) -> T): List<T> =
        rawQuery(sql, args.map(Any::toString).toTypedArray()).use { c -> buildList { while (c.moveToNext()) add(map(c)) } }

    /**
     * True when the query yields at least one row; the selected columns are ignored.
     */
    private fun SqlDatabase.exists(sql: String, vararg args: Any) = rows(sql, *args) { true }.isNotEmpty()
    /**
     * A NULL column gives null here instead of the 0 that getLong would return.
     */
    private fun SqlCursor.longOrNull(i: Int) = if (isNull(i)) null else getLong(i)
    /**
     * Any nonzero integer reads as true; Booleans are written through SqlValues and read back this
     * way.
     */
    private fun SqlCursor.flag(i: Int) = getInt(i) != 0

    /**
     * Fails with IllegalStateException(missing) unless exactly one row changed. A missing id
     * therefore aborts the whole write transaction with that message.
     */
    private fun SqlDatabase.changeOne(table: String, id: Long, missing: String, values: SqlValues.() -> Unit) =
        check(update(table, SqlValues().apply(values), "id=?", arrayOf(id.toString())) == 1) { missing }

    /**
     * Same exactly-one rule as changeOne. Deleting an id that does not exist fails the write
     * instead of passing silently.
     */
    private fun SqlDatabase.deleteOne(table: String, id: Long, missing: String) =
        check(delete(table, "id=?", arrayOf(id.toString())) == 1) { missing }

    /**
     * Returns what insertOrThrow returns. Callers such as createContact, saveOperation and
     * copyPriceService use it as the new row id.
     */
    private fun SqlDatabase.insert(table: String, values: SqlValues.() -> Unit) = insertOrThrow(table, null, SqlValues().apply(values))

    /**
     * Unlike rows, arguments here may be null and are passed as they are. This lets putClientPrice
     * bind a null priceMinor so that COALESCE picks the catalog price.
     */
    private fun SqlDatabase.exec(sql: String, vararg args: Any?) = execSQL(sql, arrayOf(*args))

    /**
     * Null when the key has no row; when several rows match, the first is used.
     */
    private fun SqlDatabase.meta(key: String) = rows("SELECT value FROM app_meta WHERE key=?", key) { it.getString(0) }.firstOrNull()

    /**
     * INSERT OR REPLACE overwrites an existing value for the key.
     */
    private fun SqlDatabase.putMeta(key: String, value: String) =
        exec("INSERT OR REPLACE INTO app_meta(key,value) VALUES(?,?)", key, value)

    /**
     * Returns the trimmed name, or throws IllegalArgumentException(message) when nothing is left.
     * For example, "  Иванов " gives "Иванов", while "   " fails the write.
     */
    private fun requireName(name: String, message: String): String = name.trim().also { require(it.isNotBlank()) { message } }

    // Клиенты

    override fun list(): List<Client> = read {
        // Names are sorted case-insensitively, with id as the tiebreaker so clients with equal
        // names keep a stable order. Column indexes follow the SELECT list one to one.
        rows("SELECT id,name,legal_name,inn,phone,email,notes,is_active,is_favorite FROM clients ORDER BY name COLLATE NOCASE,id") {
            Client(it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6), it.flag(7), it.flag(8))
        }
    }

    /**
     * Shared by create and update. Only create adds created_at_utc, so an update leaves the
     * creation time as it was.
     */
    private fun SqlValues.client(draft: ClientDraft, ts: String) {
        put("name", requireName(draft.name, "Укажите название клиента")); put("legal_name", draft.legalName.trim())
        put("inn", draft.inn.trim()); put("phone", draft.phone.trim()); put("email", draft.email.trim())
        put("notes", draft.notes.trim()); put("is_active", draft.isActive); put("is_favorite", draft.isFavorite); put("updated_at_utc", ts)
    }

    /**
     * insert returns the new id, so the trailing Unit makes the block's result match Result<Unit>.
     */
    override fun create(draft: ClientDraft, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        insert("clients") { client(draft, ts); put("created_at_utc", ts) }; Unit
    }

    override fun update(id: Long, draft: ClientDraft, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        changeOne("clients", id, "Клиент не найден") { client(draft, ts) }
    }

    /**
     * The reference check runs before the delete, so the row is removed only after
     * ReferenceUsage.requireUnused returns for the clinic's uses.
     */
    private fun SqlDatabase.deleteClient(id: Long) {
        ReferenceUsage.requireUnused("Клиента нельзя удалить, у него есть", ReferenceUsage.clinic(this, id))
        deleteOne("clients", id, "Клиент не найден")
    }

    override fun delete(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { deleteClient(id) }

    /**
     * Only CounterpartyType.Client goes to the clients table; every other type is deleted from
     * suppliers, after its own reference check.
     */
    override fun deleteCounterparty(id: Long, type: CounterpartyType, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        if (type == CounterpartyType.Client) deleteClient(id) else {
            ReferenceUsage.requireUnused("Поставщика нельзя удалить, у него есть", ReferenceUsage.supplier(this, id))
            deleteOne("suppliers", id, "Поставщик не найден")
        }
    }

    // Разделы и услуги прайса

    override fun priceSections(): List<PriceSection> = read {
        // Sections are ordered case-insensitively by name, with id as the tiebreaker.
        rows("SELECT id,name FROM price_lists ORDER BY name COLLATE NOCASE,id") { PriceSection(it.getLong(0), it.getString(1)) }
    }

    override fun createPriceSection(name: String, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        insert("price_lists") { put("name", requireName(name, "Укажите название раздела")); put("created_at_utc", ts); put("updated_at_utc", ts) }; Unit
    }

    override fun updatePriceSection(id: Long, name: String, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        changeOne("price_lists", id, "Раздел не найден") { put("name", requireName(name, "Укажите название раздела")); put("updated_at_utc", ts) }
    }

    override fun deletePriceSection(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        ReferenceUsage.requireUnused("Раздел нельзя удалить, в нём есть", ReferenceUsage.priceSection(this, id))
        deleteOne("price_lists", id, "Раздел не найден")
    }

    /**
     * The last column is 1 when any work order line points at the service, and service() reads it
     * as a flag. Callers append their own JOIN, WHERE and ORDER BY after this text, so it must end
     * at the FROM/JOIN part.
     */
    private val selectServices = "SELECT p.id,p.price_list_id,l.name,p.name,p.price_minor,p.is_active," +
        "EXISTS(SELECT 1 FROM work_order_items i WHERE i.price_item_id=p.id) FROM price_items p JOIN price_lists l ON l.id=p.price_list_id"

    /**
     * Positional mapping: the order of the arguments must match the columns of selectServices.
     */
    private fun service(c: SqlCursor) =
        PriceService(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getLong(4), c.flag(5), c.flag(6))

    override fun priceServices(activeOnly: Boolean, sectionId: Long?): List<PriceService> = read {
        // Filters are added only when asked for. With activeOnly true and sectionId 7 the query
        // gets "WHERE p.is_active=1 AND p.price_list_id=?" with the argument "7". With neither,
        // there is no WHERE and no argument, so the placeholders always line up with
        // listOfNotNull(sectionId).
        val where = listOfNotNull("p.is_active=1".takeIf { activeOnly }, "p.price_list_id=?".takeIf { sectionId != null })
        rows("$selectServices ${if (where.isEmpty()) "" else where.joinToString(" AND ", "WHERE ")} ORDER BY p.name COLLATE NOCASE,p.id",
            *listOfNotNull(sectionId).toTypedArray(), map = ::service)
    }

    /**
     * The price check runs first, so a negative price fails before any row is touched. Name, price
     * and active flag are written on both paths.
     */
    override fun savePriceService(id: Long?, name: String, priceMinor: Long, isActive: Boolean, sectionId: Long?, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { ts ->
            require(priceMinor >= 0) { "Цена не может быть отрицательной" }
            val values = SqlValues().apply {
                put("name", requireName(name, "Укажите название услуги")); put("price_minor", priceMinor); put("is_active", isActive); put("updated_at_utc", ts)
            }
            // On update the section changes only when sectionId is given; a null keeps the service
            // where it is.
            if (id != null) {
                sectionId?.let { values.put("price_list_id", it) }
                check(update("price_items", values, "id=?", arrayOf(id.toString())) == 1) { "Услуга не найдена" }
            } else {
                // Without a chosen section the service goes to the first one, created when none exists.
                val section = sectionId ?: rows("SELECT id FROM price_lists ORDER BY id LIMIT 1") { it.getLong(0) }.firstOrNull()
                    ?: insert("price_lists") { put("name", "Услуги"); put("created_at_utc", ts); put("updated_at_utc", ts) }
                // A new service is stamped with created_at_utc only on this insert path.
                values.put("price_list_id", section); values.put("created_at_utc", ts)
                insertOrThrow("price_items", null, values)
            }
        }

    /**
     * The copy is inserted while the cursor over the source row is still open, and the map lambda
     * returns the new id. singleOrNull fails with "Услуга не найдена" when the id matches no row.
     * Category and tags are copied although savePriceService never writes them. The name gets the
     * suffix " (копия)", so "Коронка" becomes "Коронка (копия)".
     */
    override fun copyPriceService(id: Long, onResult: (Result<CopiedPriceService>) -> Unit) = write(onResult) { ts ->
        val copy = rows("SELECT price_list_id,name,category,price_minor,is_active,tags FROM price_items WHERE id=?", id) { c ->
            insert("price_items") {
                put("price_list_id", c.getLong(0)); put("name", "${c.getString(1)} (копия)"); put("category", c.getString(2))
                put("price_minor", c.getLong(3)); put("is_active", c.getInt(4)); put("tags", c.getString(5)); put("created_at_utc", ts); put("updated_at_utc", ts)
            }
        }.singleOrNull() ?: error("Услуга не найдена")
        // The copy keeps the operations in their order, the linked services and the material norms.
        exec("INSERT INTO operation_price_items(operation_id,price_item_id,position) SELECT operation_id,?,position FROM operation_price_items WHERE price_item_id=?", copy, id)
        exec("INSERT INTO price_item_links(price_item_id,linked_price_item_id) SELECT ?,linked_price_item_id FROM price_item_links WHERE price_item_id=?", copy, id)
        exec("INSERT INTO price_item_materials(price_item_id,material_id,quantity) SELECT ?,material_id,quantity FROM price_item_materials WHERE price_item_id=?", copy, id)
        // The copy's id is returned so the caller can open it, and discard it through
        // discardPriceServiceCopy.
        CopiedPriceService(copy)
    }

    /**
     * Unlike deletePriceService, this checks only work order lines, not ReferenceUsage, before
     * removing the row.
     */
    override fun discardPriceServiceCopy(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        require(!exists("SELECT 1 FROM work_order_items WHERE price_item_id=?", id)) { "Услуга уже есть в заказ-нарядах" }
        deleteOne("price_items", id, "Услуга не найдена")
    }

    /**
     * Deactivation keeps the row, so order lines and links that point at the service stay valid;
     * only is_active and the update time change.
     */
    override fun deactivatePriceService(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        changeOne("price_items", id, "Услуга не найдена") { put("is_active", false); put("updated_at_utc", ts) }
    }

    /**
     * The extra sentence points the user to deactivatePriceService when the service is still in
     * use.
     */
    override fun deletePriceService(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        ReferenceUsage.requireUnused("Услугу нельзя удалить, она есть в", ReferenceUsage.priceService(this, id), "Её можно отключить.")
        deleteOne("price_items", id, "Услуга не найдена")
    }

    /**
     * Loads every operation once and then picks the linked ids in their stored order. Ids whose
     * operation row is gone are dropped by mapNotNull instead of failing.
     */
    override fun priceServiceOperations(serviceId: Long): List<Operation> = read {
        val byId = operationsIn(this).associateBy { it.id }
        serviceOperationIds(serviceId).mapNotNull(byId::get)
    }

    /**
     * Links are ordered by position, with operation_id as the tiebreaker when positions are equal.
     */
    private fun SqlDatabase.serviceOperationIds(serviceId: Long) =
        rows("SELECT operation_id FROM operation_price_items WHERE price_item_id=? ORDER BY position,operation_id", serviceId) { it.getLong(0) }

    /**
     * The aggregate SELECT always yields one row, so the link is inserted even for a service with
     * no operations yet; its position is then 0. With positions 0, 1 and 2 present, the new link
     * gets 3. If the insert conflicts, OR IGNORE leaves the existing row and its position
     * untouched.
     */
    private fun SqlDatabase.linkOperation(serviceId: Long, operationId: Long) = exec(
        "INSERT OR IGNORE INTO operation_price_items(operation_id,price_item_id,position) " +
            "SELECT ?,?,COALESCE(MAX(position)+1,0) FROM operation_price_items WHERE price_item_id=?", operationId, serviceId, serviceId,
    )

    override fun addOperationToPriceService(serviceId: Long, operationId: Long, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { linkOperation(serviceId, operationId) }

    /**
     * No count check: removing a link that is not there succeeds. Positions of the remaining links
     * are left with a gap, which the ORDER BY in serviceOperationIds tolerates.
     */
    override fun removeOperationFromPriceService(serviceId: Long, operationId: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        delete("operation_price_items", "price_item_id=? AND operation_id=?", arrayOf(serviceId.toString(), operationId.toString())); Unit
    }

    /**
     * The two neighbours are swapped in memory, then every link is rewritten with positions
     * 0..n-1, which also closes gaps left by removals. For ids [4, 9, 2], moving 2 up gives [4, 2,
     * 9] at positions 0, 1 and 2. Moving the first up or the last down changes nothing.
     */
    override fun movePriceServiceOperation(serviceId: Long, operationId: Long, up: Boolean, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        val ids = serviceOperationIds(serviceId).toMutableList()
        val at = ids.indexOf(operationId).also { require(it >= 0) { "Операция не привязана к услуге" } }
        val other = if (up) at - 1 else at + 1
        if (other in ids.indices) {
            ids[at] = ids[other].also { ids[other] = ids[at] }
            ids.forEachIndexed { position, id ->
                exec("UPDATE operation_price_items SET position=? WHERE price_item_id=? AND operation_id=?", position, serviceId, id)
            }
        }
    }

    /**
     * Only direct links are listed; linkedPriceServiceClosure follows them further.
     */
    override fun linkedPriceServices(serviceId: Long): List<PriceService> = read {
        rows("$selectServices JOIN price_item_links k ON k.linked_price_item_id=p.id WHERE k.price_item_id=? ORDER BY p.name COLLATE NOCASE,p.id", serviceId, map = ::service)
    }

    /** Every service reached through links from [serviceId], nearest first, without the service itself. */
    override fun linkedPriceServiceClosure(serviceId: Long): List<Long> = read {
        // The start id is marked as seen from the beginning, so a link leading back to it, or any
        // cycle, stops there. linkedSetOf keeps insertion order, which is the breadth-first order
        // of discovery.
        val seen = linkedSetOf(serviceId)
        val queue = ArrayDeque(listOf(serviceId))
        while (queue.isNotEmpty()) {
            // seen::add is true only for ids not met before, so each service is queued once. With
            // links 1→2, 1→3, 2→3 and 2→4, the closure of 1 is [2, 3, 4].
            rows("SELECT linked_price_item_id FROM price_item_links WHERE price_item_id=? ORDER BY linked_price_item_id", queue.removeFirst()) { it.getLong(0) }
                .filter(seen::add).forEach(queue::addLast)
        }
        // The first element is serviceId itself, which the result leaves out.
        seen.drop(1)
    }

    /**
     * A direct self-link is refused; longer cycles pass here and are absorbed by the seen set of
     * the closure. Linking twice is ignored, and unlinking a missing pair succeeds without a
     * check.
     */
    override fun setPriceServiceLink(serviceId: Long, linkedServiceId: Long, linked: Boolean, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        require(serviceId != linkedServiceId) { "Услугу нельзя связать с самой собой" }
        if (linked) exec("INSERT OR IGNORE INTO price_item_links(price_item_id,linked_price_item_id) VALUES(?,?)", serviceId, linkedServiceId)
        else delete("price_item_links", "price_item_id=? AND linked_price_item_id=?", arrayOf(serviceId.toString(), linkedServiceId.toString()))
    }

    // Индивидуальные цены клиента

    override fun individualPrices(clientId: Long): List<ClientPrice> = read {
        // Lists only services that have a client_prices row for this client, joined to price_items
        // for the current service name.
        rows("SELECT cp.price_item_id,p.name,cp.price_minor,cp.is_active FROM client_prices cp JOIN price_items p ON p.id=cp.price_item_id " +
            "WHERE cp.client_id=? ORDER BY p.name COLLATE NOCASE,p.id", clientId) { ClientPrice(it.getLong(0), it.getString(1), it.getLong(2), it.flag(3)) }
    }

    /** Active services at the client's own price where one is set, otherwise at the catalog price. */
    override fun availableClientPrices(clientId: Long): List<ClientPrice> = read {
        // Only services active in the catalog are listed. The LEFT JOIN is limited to this client.
        // For a catalog price of 1000 with a client row of 800, the result is 800 with the
        // client's active flag. Without a client row, the result is 1000 with active 1.
        rows("SELECT p.id,p.name,COALESCE(cp.price_minor,p.price_minor),COALESCE(cp.is_active,1) FROM price_items p " +
            "LEFT JOIN client_prices cp ON cp.price_item_id=p.id AND cp.client_id=? WHERE p.is_active=1 ORDER BY p.name COLLATE NOCASE,p.id", clientId) {
            ClientPrice(it.getLong(0), it.getString(1), it.getLong(2), it.flag(3))
        }
    }

    /**
     * The row is built from price_items, so the name is copied from the service and a missing
     * service inserts nothing. A null priceMinor takes the catalog price. On a (client_id,
     * price_item_id) conflict, replace updates price, active flag and update time but not the
     * name; without replace, the existing row stays as it was.
     */
    private fun SqlDatabase.putClientPrice(clientId: Long, priceItemId: Long, priceMinor: Long?, isActive: Boolean, replace: Boolean, ts: String) {
        require(priceMinor == null || priceMinor >= 0) { "Цена не может быть отрицательной" }
        exec(
            "INSERT INTO client_prices(client_id,price_item_id,name,price_minor,is_active,created_at_utc,updated_at_utc) " +
                "SELECT ?,id,name,COALESCE(?,price_minor),?,?,? FROM price_items WHERE id=? " +
                "ON CONFLICT(client_id,price_item_id) WHERE price_item_id IS NOT NULL DO " +
                if (replace) "UPDATE SET price_minor=excluded.price_minor,is_active=excluded.is_active,updated_at_utc=excluded.updated_at_utc" else "NOTHING",
            clientId, priceMinor, if (isActive) 1 else 0, ts, ts, priceItemId,
        )
    }

    /**
     * The INSERT…SELECT would quietly insert nothing for an unknown service, so this explicit
     * check turns that case into an error.
     */
    override fun saveClientPrice(clientId: Long, priceItemId: Long, priceMinor: Long, isActive: Boolean, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { ts ->
            require(exists("SELECT 1 FROM price_items WHERE id=?", priceItemId)) { "Услуга не найдена" }
            putClientPrice(clientId, priceItemId, priceMinor, isActive, true, ts)
        }

    /** The price is set for the catalog service of that name. */
    override fun saveIndividualPrice(clientId: Long, name: String, priceMinor: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        val title = requireName(name, "Укажите услугу")
        // Names are compared trimmed and case-insensitively. Active services come first, then
        // lower ids, so the first active match wins. An inactive service of that name "Коронка"
        // with id 3 loses to an active "коронка " with id 9. If only inactive matches exist, the
        // first of them is used.
        val id = rows("SELECT id,name FROM price_items ORDER BY is_active DESC,id") { it.getLong(0) to it.getString(1) }
            .firstOrNull { it.second.trim().equals(title, ignoreCase = true) }?.first ?: error("Услуги «$title» нет в прайсе")
        putClientPrice(clientId, id, priceMinor, true, true, ts)
    }

    /**
     * Exactly one row must be removed; a client without that price fails with "Цена не найдена".
     */
    override fun deleteClientPrice(clientId: Long, priceItemId: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        check(delete("client_prices", "client_id=? AND price_item_id=?", arrayOf(clientId.toString(), priceItemId.toString())) == 1) { "Цена не найдена" }
    }

    /** Services the client has no own price for yet get one at the catalog price. */
    override fun addAllClientPrices(clientId: Long, priceItemIds: List<Long>, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        priceItemIds.forEach { putClientPrice(clientId, it, null, true, false, ts) }
    }

    // Врачи клиник

    private val selectDoctors = "SELECT d.id,d.full_name,d.phone,d.email,d.position,d.notes FROM doctors d"

    /**
     * Positional mapping over selectDoctors: id, full name, phone, email, position, notes.
     */
    private fun doctor(c: SqlCursor) = ClientContact(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5))

    /**
     * Doctors reach a clinic through doctor_clinics, so one doctor can appear under several
     * clinics.
     */
    override fun contacts(clientId: Long): List<ClientContact> = read {
        rows("$selectDoctors JOIN doctor_clinics dc ON dc.doctor_id=d.id WHERE dc.client_id=? ORDER BY d.full_name COLLATE NOCASE,d.id", clientId, map = ::doctor)
    }

    /**
     * Every doctor, whether or not any clinic links to them.
     */
    override fun allContacts(): List<ClientContact> = read { rows("$selectDoctors ORDER BY d.full_name COLLATE NOCASE,d.id", map = ::doctor) }

    /**
     * Shared by createContact and updateContact; only creation adds created_at_utc.
     */
    private fun SqlValues.doctor(draft: ClientContactDraft, ts: String) {
        put("full_name", requireName(draft.fullName, "Укажите ФИО врача")); put("phone", draft.phone.trim()); put("email", draft.email.trim())
        put("position", draft.position.trim()); put("notes", draft.notes.trim()); put("updated_at_utc", ts)
    }

    /**
     * The doctor row is inserted first and its returned id is then linked to the clinic, both in
     * the same transaction.
     */
    override fun createContact(clientId: Long, draft: ClientContactDraft, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        val id = insert("doctors") { doctor(draft, ts); put("created_at_utc", ts) }
        exec("INSERT INTO doctor_clinics(client_id,doctor_id) VALUES(?,?)", clientId, id)
    }

    override fun updateContact(contactId: Long, draft: ClientContactDraft, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        changeOne("doctors", contactId, "Врач не найден") { doctor(draft, ts) }
    }

    /**
     * A doctor already linked to the clinic is ignored rather than failing.
     */
    override fun attachDoctorToClinic(clientId: Long, doctorId: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        exec("INSERT OR IGNORE INTO doctor_clinics(client_id,doctor_id) VALUES(?,?)", clientId, doctorId)
    }

    /**
     * References are checked for this doctor in this clinic only. The doctor row itself stays;
     * only the one link row is removed, and a missing link fails the write.
     */
    override fun removeContactFromClinic(clientId: Long, contactId: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        ReferenceUsage.requireUnused("Врача нельзя убрать из клиники, у него есть", ReferenceUsage.doctorInClinic(this, clientId, contactId))
        check(delete("doctor_clinics", "client_id=? AND doctor_id=?", arrayOf(clientId.toString(), contactId.toString())) == 1) { "Врач не привязан к клинике" }
    }

    /**
     * Removes the doctor row itself, after ReferenceUsage.doctor finds no uses.
     */
    override fun deleteContact(contactId: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        ReferenceUsage.requireUnused("Врача нельзя удалить, у него есть", ReferenceUsage.doctor(this, contactId))
        deleteOne("doctors", contactId, "Врач не найден")
    }

    // Техники

    override fun technicians(): List<Technician> = read {
        // Working technicians come first, then names case-insensitively, then id.
        rows("SELECT id,full_name,role,phone,hired_at,is_active,dismissed_at FROM technicians ORDER BY is_active DESC,full_name COLLATE NOCASE,id") {
            Technician(it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.flag(5), it.getString(6))
        }
    }

    /**
     * Dates are kept as the trimmed text given; nothing here parses them. is_active and
     * dismissed_at are written only by setTechnicianEmployment.
     */
    private fun SqlValues.technician(draft: TechnicianDraft, ts: String) {
        put("full_name", requireName(draft.name, "Укажите имя техника")); put("role", draft.role.trim()); put("phone", draft.phone.trim())
        put("hired_at", draft.hiredAt.trim()); put("updated_at_utc", ts)
    }

    override fun createTechnician(draft: TechnicianDraft, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        insert("technicians") { technician(draft, ts); put("created_at_utc", ts) }; Unit
    }

    override fun updateTechnician(id: Long, draft: TechnicianDraft, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        changeOne("technicians", id, "Техник не найден") { technician(draft, ts) }
    }

    /** Hiring again starts a new employment from [employmentDate]; dismissal keeps the hire date. */
    override fun setTechnicianEmployment(id: Long, isWorking: Boolean, employmentDate: String, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        val date = requireName(employmentDate, "Укажите дату")
        // On rehiring, hired_at becomes the new date and dismissed_at is cleared to an empty
        // string. On dismissal only dismissed_at is set. For example, hired "01.02", dismissed
        // "10.05", rehired "01.09" leaves hired_at "01.09" and dismissed_at "".
        changeOne("technicians", id, "Техник не найден") {
            put("is_active", isWorking); put("updated_at_utc", ts)
            if (isWorking) { put("hired_at", date); put("dismissed_at", "") } else put("dismissed_at", date)
        }
    }

    /**
     * Maps operation id to this technician's own price in minor units; operations without one are
     * absent.
     */
    override fun technicianOperationPrices(technicianId: Long): Map<Long, Long> = read {
        rows("SELECT operation_id,price_minor FROM technician_operation_prices WHERE technician_id=?", technicianId) { it.getLong(0) to it.getLong(1) }.toMap()
    }

    /**
     * A null price removes the technician's own price for the operation; a value inserts it or
     * replaces the stored price and update time.
     */
    override fun setTechnicianOperationPrice(technicianId: Long, operationId: Long, priceMinor: Long?, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { ts ->
            if (priceMinor == null) {
                delete("technician_operation_prices", "technician_id=? AND operation_id=?", arrayOf(technicianId.toString(), operationId.toString()))
            } else {
                // The zero-or-more check applies only when a price is being set.
                require(priceMinor >= 0) { "Цена не может быть отрицательной" }
                exec("INSERT INTO technician_operation_prices(operation_id,technician_id,price_minor,created_at_utc,updated_at_utc) VALUES(?,?,?,?,?) " +
                    "ON CONFLICT(operation_id,technician_id) DO UPDATE SET price_minor=excluded.price_minor,updated_at_utc=excluded.updated_at_utc",
                    operationId, technicianId, priceMinor, ts, ts)
            }
        }

    // Операции и их разделы

    private fun operationsIn(db: SqlDatabase): List<Operation> = with(db) {
        // Links for all operations are loaded in two queries and grouped by operation id, so
        // building the list needs no query per operation. Services come ordered by price_item_id
        // and technicians by technician_id, not by link position.
        val services = rows("SELECT operation_id,price_item_id FROM operation_price_items ORDER BY price_item_id") { it.getLong(0) to it.getLong(1) }
            .groupBy({ it.first }, { it.second })
        val technicians = rows("SELECT operation_id,technician_id FROM operation_technicians ORDER BY technician_id") { it.getLong(0) to it.getLong(1) }
            .groupBy({ it.first }, { it.second })
        // Nullable columns go through longOrNull, so an absent default technician, limit or
        // section stays null; max_quantity is narrowed to Int.
        rows("SELECT id,name,price_minor,default_technician_id,max_quantity,section_id FROM operations ORDER BY name COLLATE NOCASE,id") {
            val id = it.getLong(0)
            Operation(id, it.getString(1), it.getLong(2), services[id].orEmpty(), technicians[id].orEmpty(), it.longOrNull(3),
                it.longOrNull(4)?.toInt(), it.longOrNull(5))
        }
    }

    override fun operations(): List<Operation> = read { operationsIn(this) }

    /**
     * Validation runs before any write: the price must not be negative and a limit, when given,
     * must be at least 1. Insert or update is chosen by whether id is null, and update needs
     * exactly one matching row.
     */
    private fun SqlDatabase.saveOperation(id: Long?, draft: OperationDraft, ts: String) {
        require(draft.priceMinor >= 0) { "Цена не может быть отрицательной" }
        require(draft.maxQuantity == null || draft.maxQuantity > 0) { "Максимальное количество должно быть больше нуля" }
        val values = SqlValues().apply {
            put("name", requireName(draft.name, "Укажите название операции")); put("price_minor", draft.priceMinor)
            put("default_technician_id", draft.defaultTechnicianId); put("max_quantity", draft.maxQuantity)
            put("section_id", draft.sectionId); put("updated_at_utc", ts)
        }
        // The insert path adds created_at_utc; the update path must change exactly one row.
        val operationId = if (id == null) insertOrThrow("operations", null, values.apply { put("created_at_utc", ts) })
        else id.also { check(update("operations", values, "id=?", arrayOf(it.toString())) == 1) { "Операция не найдена" } }
        // Services keep their place in each service's list; new ones go last.
        rows("SELECT price_item_id FROM operation_price_items WHERE operation_id=?", operationId) { it.getLong(0) }.filterNot(draft.serviceIds::contains)
            .forEach { delete("operation_price_items", "operation_id=? AND price_item_id=?", arrayOf(operationId.toString(), it.toString())) }
        // linkOperation ignores links that already exist, so kept services keep their position and
        // only new ones are appended.
        draft.serviceIds.forEach { linkOperation(it, operationId) }
        // Technician links are replaced wholesale. The default technician is always added, so with
        // technicianIds [2, 5] and default 7 the rows are 2, 5 and 7; with default 5 they are just
        // 2 and 5.
        delete("operation_technicians", "operation_id=?", arrayOf(operationId.toString()))
        (draft.technicianIds + listOfNotNull(draft.defaultTechnicianId)).distinct().forEach {
            exec("INSERT INTO operation_technicians(operation_id,technician_id) VALUES(?,?)", operationId, it)
        }
    }

    override fun createOperation(draft: OperationDraft, onResult: (Result<Unit>) -> Unit) = write(onResult) { saveOperation(null, draft, it) }

    override fun updateOperation(id: Long, draft: OperationDraft, onResult: (Result<Unit>) -> Unit) = write(onResult) { saveOperation(id, draft, it) }

    /**
     * Detaching also clears the operation's default technician when it was this one, so the
     * default never points at a technician outside the attached set.
     */
    override fun setOperationTechnician(operationId: Long, technicianId: Long, attached: Boolean, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        if (attached) exec("INSERT OR IGNORE INTO operation_technicians(operation_id,technician_id) VALUES(?,?)", operationId, technicianId)
        else {
            delete("operation_technicians", "operation_id=? AND technician_id=?", arrayOf(operationId.toString(), technicianId.toString()))
            exec("UPDATE operations SET default_technician_id=NULL WHERE id=? AND default_technician_id=?", operationId, technicianId)
        }
    }

    /**
     * Operations already linked to the technician are skipped by OR IGNORE; an empty list writes
     * nothing.
     */
    override fun addTechnicianToOperations(technicianId: Long, operationIds: List<Long>, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        operationIds.forEach { exec("INSERT OR IGNORE INTO operation_technicians(operation_id,technician_id) VALUES(?,?)", it, technicianId) }
    }

    /**
     * The reference check runs before the delete; a missing id fails through deleteOne.
     */
    override fun deleteOperation(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        ReferenceUsage.requireUnused("Операцию нельзя удалить, она есть в", ReferenceUsage.operation(this, id))
        deleteOne("operations", id, "Операция не найдена")
    }

    override fun operationSections(): List<OperationSection> = read {
        // Sections are ordered case-insensitively by name, with id as the tiebreaker.
        rows("SELECT id,name FROM operation_sections ORDER BY name COLLATE NOCASE,id") { OperationSection(it.getLong(0), it.getString(1)) }
    }

    override fun createOperationSection(name: String, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        insert("operation_sections") { put("name", requireName(name, "Укажите название раздела")); put("created_at_utc", ts); put("updated_at_utc", ts) }; Unit
    }

    override fun updateOperationSection(id: Long, name: String, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        changeOne("operation_sections", id, "Раздел не найден") { put("name", requireName(name, "Укажите название раздела")); put("updated_at_utc", ts) }
    }

    /**
     * The section row is deleted only after ReferenceUsage.operationSection reports no operations
     * in it.
     */
    override fun deleteOperationSection(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        ReferenceUsage.requireUnused("Раздел нельзя удалить, в нём есть", ReferenceUsage.operationSection(this, id))
        deleteOne("operation_sections", id, "Раздел не найден")
    }

    // Заказ-наряды

    override fun workOrders(clientId: Long): List<ClientWorkOrder> = read {
        // The client's orders, newest id first.
        rows("SELECT id,number,status,total_amount_minor FROM work_orders WHERE client_id=? ORDER BY id DESC", clientId) {
            ClientWorkOrder(it.getLong(0), it.getString(1), it.getString(2), it.getLong(3))
        }
    }

    /**
     * With a null orderId every order's lines are read, without a WHERE or an argument. Each line
     * is paired with its order id so allWorkOrders can group them. Lines come in id order.
     */
    private fun SqlDatabase.items(orderId: Long?) =
        rows("SELECT id,price_item_id,name,quantity,unit_price_minor,work_order_id FROM work_order_items${if (orderId == null) "" else " WHERE work_order_id=?"} ORDER BY id",
            *listOfNotNull(orderId).toTypedArray()) {
            // The work_order_id column is read last in the SELECT but placed first in the pair.
            it.getLong(5) to WorkOrderItem(it.getLong(0), it.longOrNull(1), it.getString(2), it.getInt(3), it.getLong(4))
        }

    override fun allWorkOrders(): List<WorkOrderSummary> = read {
        // All lines are read in one query and grouped by order id instead of being queried per
        // order.
        val items = items(null).groupBy({ it.first }, { it.second })
        // A fitting counts as returned once the order came back from it after it was last planned or sent.
        rows("SELECT w.id,w.number,w.client_id,c.name,w.patient_name,COALESCE(w.due_at_utc,''),w.status,w.total_amount_minor,w.shade,w.shade_note," +
            "w.has_patient_photo,w.teeth,w.tooth_mode,w.notes,w.completed_at_utc,w.due_time,w.fitting_planned,w.fitting_date,w.fitting_time," +
            "(SELECT COUNT(*) FROM order_files f WHERE f.order_id=w.id AND f.removed_from_device_at_utc='')," +
            "COALESCE((SELECT h.title=? FROM work_order_history h WHERE h.work_order_id=w.id AND h.title IN (?,?,?) " +
            "ORDER BY h.id DESC LIMIT 1),0) FROM work_orders w JOIN clients c ON c.id=w.client_id ORDER BY w.id DESC",
            FITTING_RETURNED, FITTING_RETURNED, "Изменена примерка", "Передан на примерку") {
            // The file count includes only files whose removed_from_device_at_utc is empty. The
            // first bound title is the one compared; the next three fill the IN list. For history
            // "Передан на примерку" (id 10) then "Возврат с примерки в работу" (id 12), the flag
            // is 1. A later "Изменена примерка" (id 15) makes it 0.
            val id = it.getLong(0)
            // The returned flag is dropped while the order's current status is still a fitting
            // status.
            WorkOrderSummary(id, it.getString(1), it.getLong(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6), it.getLong(7),
                it.getString(8), it.getString(9), it.flag(10), it.getString(11), it.getString(12), it.getString(13), it.getString(14),
                items[id].orEmpty(), it.getString(15), it.flag(16), it.getString(17), it.getString(18), it.getInt(19),
                it.flag(20) && !isFittingWorkOrderStatus(it.getString(6)))
        }
    }

    /**
     * Operations are read before the order row; an unknown id still fails through singleOrNull
     * with "Заказ-наряд не найден". Lines, operations and both file lists are loaded for the one
     * order.
     */
    private fun SqlDatabase.order(id: Long): WorkOrder {
        val operations = rows("SELECT id,operation_id,name,technician_id,quantity,unit_price_minor FROM work_order_operations WHERE work_order_id=? ORDER BY id", id) {
            WorkOrderOperation(it.getLong(0), it.longOrNull(1), it.getString(2), it.longOrNull(3), it.getInt(4), it.getLong(5))
        }
        // Built over the same database as the caller, so inside a write it sees that transaction's
        // changes.
        val extras = OrderExtrasRepository(this, platform.files)
        return rows("SELECT number,client_id,doctor_id,patient_name,status,COALESCE(due_at_utc,''),shade,shade_note,has_patient_photo,teeth,tooth_mode,notes," +
            "created_at_utc,completed_at_utc,due_time,fitting_planned,fitting_date,fitting_time FROM work_orders WHERE id=?", id) {
            WorkOrder(id, it.getString(0), it.getLong(1), it.longOrNull(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6),
                it.getString(7), it.flag(8), it.getString(9), it.getString(10), it.getString(11), it.getString(12), items(id).map { item -> item.second },
                operations, it.getString(13), it.getString(14), it.flag(15), it.getString(16), it.getString(17), extras.files(id), extras.filesAway(id))
        }.singleOrNull() ?: error("Заказ-наряд не найден")
    }

    override fun workOrder(id: Long): WorkOrder = read { order(id) }

    /**
     * The doctor of the client's newest order that has one; orders without a doctor are skipped,
     * and null means none exists.
     */
    override fun lastWorkOrderContactId(clientId: Long): Long? = read {
        rows("SELECT doctor_id FROM work_orders WHERE client_id=? AND doctor_id IS NOT NULL ORDER BY id DESC LIMIT 1", clientId) { it.getLong(0) }.firstOrNull()
    }

    /** The first number after the saved last number that no order holds yet. */
    private fun SqlDatabase.freeNumber(): Pair<Long, String> {
        // A missing prefix counts as an empty one.
        val prefix = meta(ORDER_PREFIX_KEY).orEmpty()
        // A missing or non-numeric saved number counts as 0, so numbering starts at 1.
        var next = (meta(ORDER_LAST_NUMBER_KEY)?.toLongOrNull() ?: 0L) + 1
        // Taken numbers are skipped. With prefix "ZN-" and last number 41, where ZN-42 and ZN-43
        // exist, the result is 44 to "ZN-44". Nothing is saved here; createWorkOrder stores the
        // number it uses.
        while (exists("SELECT 1 FROM work_orders WHERE number=?", "$prefix$next")) next++
        return next to "$prefix$next"
    }

    /**
     * A preview only: another order created before the save can take this number, and
     * createWorkOrder then picks the next free one.
     */
    override fun nextWorkOrderNumber(): String = read { freeNumber().second }
    override fun workOrderLastNumber(): Long = read { meta(ORDER_LAST_NUMBER_KEY)?.toLongOrNull() ?: 0L }
    override fun workOrderPrefix(): String = read { meta(ORDER_PREFIX_KEY).orEmpty() }

    /**
     * The prefix is trimmed. The last number may be set below existing numbers, since freeNumber
     * skips those already taken.
     */
    override fun saveWorkOrderNumberSettings(prefix: String, lastNumber: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        require(lastNumber >= 0) { "Номер не может быть отрицательным" }
        putMeta(ORDER_PREFIX_KEY, prefix.trim()); putMeta(ORDER_LAST_NUMBER_KEY, lastNumber.toString())
    }

    /** Writes the order's own columns, services and operations; the total is the sum of its services. */
    private fun SqlDatabase.writeOrder(id: Long?, clientId: Long, draft: WorkOrderDraft, completedAt: String, ts: String, number: String? = null): Long {
        // The schedule is validated before anything is written, so an invalid draft leaves the
        // order untouched.
        OrderExtrasRepository.validateSchedule(draft)
        // The total is the sum of quantity × unit price over the lines; for example, 2 × 1500 + 1
        // × 700 = 3700. Math.addExact throws ArithmeticException when the sum overflows, which
        // fails the write.
        val total = draft.items.fold(0L) { sum, item -> Math.addExact(sum, multiplyExact(item.quantity.toLong(), item.unitPriceMinor)) }
        val values = SqlValues().apply {
            // Only createWorkOrder passes a number; updates keep the number already stored.
            number?.let { put("number", it) }
            put("client_id", clientId); put("doctor_id", draft.contactId); put("patient_name", draft.patientName.trim()); put("status", draft.status.trim())
            put("due_at_utc", draft.dueDate.trim()); put("due_time", draft.dueTime.trim()); put("fitting_planned", draft.fittingPlanned)
            // The fitting date and time are cleared whenever no fitting is planned, whatever the
            // draft holds.
            put("fitting_date", if (draft.fittingPlanned) draft.fittingDate.trim() else ""); put("fitting_time", if (draft.fittingPlanned) draft.fittingTime.trim() else "")
            put("shade", draft.shade.trim()); put("shade_note", draft.shadeNote.trim()); put("has_patient_photo", draft.hasPatientPhoto)
            put("teeth", draft.teeth); put("tooth_mode", draft.toothMode); put("notes", draft.notes.trim()); put("total_amount_minor", total)
            put("completed_at_utc", completedAt); put("updated_at_utc", ts)
        }
        // The insert path adds created_at_utc; the update path must change exactly one row.
        val orderId = if (id == null) insertOrThrow("work_orders", null, values.apply { put("created_at_utc", ts) })
        else id.also { check(update("work_orders", values, "id=?", arrayOf(it.toString())) == 1) { "Заказ-наряд не найден" } }
        // Lines and operations are deleted and inserted again, so their ids change on every save.
        delete("work_order_items", "work_order_id=?", arrayOf(orderId.toString()))
        delete("work_order_operations", "work_order_id=?", arrayOf(orderId.toString()))
        draft.items.forEach { item ->
            insert("work_order_items") {
                // Each line and operation needs a non-blank name. A blank one fails the whole
                // write, including the order row already written in this transaction.
                put("work_order_id", orderId); put("price_item_id", item.priceItemId); put("name", requireName(item.name, "Укажите название услуги"))
                put("quantity", item.quantity); put("unit_price_minor", item.unitPriceMinor); put("created_at_utc", ts); put("updated_at_utc", ts)
            }
        }
        draft.operations.forEach { operation ->
            insert("work_order_operations") {
                put("work_order_id", orderId); put("operation_id", operation.operationId); put("name", requireName(operation.name, "Укажите название операции"))
                put("technician_id", operation.technicianId); put("quantity", operation.quantity); put("unit_price_minor", operation.unitPriceMinor)
                put("created_at_utc", ts); put("updated_at_utc", ts)
            }
        }
        // New files are added and the draft's removed ids are dropped from this order.
        OrderExtrasRepository(this, platform.files).applyFiles(orderId, draft.files, draft.removedFileIds, ts)
        return orderId
    }

    /**
     * After commit it calls ordersChanged and firstWorkOrderSaved on each successful create.
     */
    override fun createWorkOrder(clientId: Long, draft: WorkOrderDraft, onResult: (Result<Unit>) -> Unit) =
        write(onResult, { platform.ordersChanged(); platform.firstWorkOrderSaved() }) { ts ->
            val (last, number) = freeNumber()
            // An order created already finished gets its completion time and its accrual right
            // away.
            val done = completedFinanceStatus(draft.status)
            val id = writeOrder(null, clientId, draft, if (done) ts else "", ts, number)
            // The number actually used becomes the saved last number, so numbers skipped as taken
            // are not offered again.
            putMeta(ORDER_LAST_NUMBER_KEY, last.toString())
            // OR IGNORE keeps the value from the very first order; later creates leave it
            // unchanged.
            exec("INSERT OR IGNORE INTO app_meta(key,value) VALUES(?,?)", FIRST_WORK_ORDER_META_KEY, ts)
            // The source "created:<id>" is passed with the creation entry.
            BusinessRecordsRepository(this).add(id, ts, "Создание наряда", source = "created:$id")
            if (done) FinanceRepository(this).accrue(id, ts)
            // Stock consumption is synced after the lines are written, since the sync works from
            // what is stored.
            StockRepository(this).syncOrderConsumption(id, ts)
            // A draft without a key is stored under "new", so that is the one discarded.
            WorkOrderDraftRepository(this).discard(null, draft.draftKey ?: "new")
        }

    /**
     * The sweep of orphaned files runs after commit, outside the transaction.
     */
    override fun updateWorkOrder(id: Long, clientId: Long, draft: WorkOrderDraft, onResult: (Result<Unit>) -> Unit) =
        write(onResult, { extras.sweepOrphans(); platform.ordersChanged() }) { ts ->
            val before = order(id)
            // Completion before and after is judged by completedFinanceStatus on the stored and
            // the new status.
            val wasDone = completedFinanceStatus(before.status)
            val done = completedFinanceStatus(draft.status)
            // Salary and payments follow the order again when its completion or its lines change.
            val changed = before.clientId != clientId ||
                before.items.map { WorkOrderItemDraft(it.priceItemId, it.name, it.quantity, it.unitPriceMinor) } != draft.items ||
                before.operations.map { WorkOrderOperationDraft(it.operationId, it.name, it.technicianId, it.quantity, it.unitPriceMinor) } != draft.operations
            // Lines are compared with != in order, so reordering lines also counts as a change.
            val finance = FinanceRepository(this)
            // Reversal runs before the new lines are written. Accrual below then works from the
            // new lines. From done to not done, only reversal runs. From not done to done, only
            // accrual runs. Done to done with changed lines reverses and then accrues again. Done
            // to done with no change does neither.
            if (wasDone && (!done || changed)) finance.reverseOrder(id, ts)
            // History gets the order as it was before and the draft, so it has to run before
            // writeOrder overwrites the row.
            BusinessRecordsRepository(this).orderChanged(before, draft, ts)
            // Not done clears the completion time. Done and still done keeps the old time. Newly
            // done uses this write's timestamp.
            writeOrder(id, clientId, draft, if (!done) "" else if (wasDone) before.completedAtUtc else ts, ts)
            if (done && (!wasDone || changed)) finance.accrue(id, ts)
            StockRepository(this).syncOrderConsumption(id, ts)
            // The draft kept for editing this order is discarded once the order is saved.
            WorkOrderDraftRepository(this).discard(id)
        }

    /**
     * The old status is read first so history can record old → new. A null completedAt leaves
     * completed_at_utc untouched; an empty string clears it. Stock is resynced for the new status.
     */
    private fun SqlDatabase.setStatus(id: Long, status: String, ts: String, completedAt: String? = null) {
        val before = status(id)
        changeOne("work_orders", id, "Заказ-наряд не найден") { put("status", status); put("updated_at_utc", ts); completedAt?.let { put("completed_at_utc", it) } }
        BusinessRecordsRepository(this).statusChanged(id, before, status, ts)
        StockRepository(this).syncOrderConsumption(id, ts)
    }

    /**
     * Also serves as an existence check: an unknown id fails with "Заказ-наряд не найден".
     * deleteWorkOrder and addOrderFiles call it just for that.
     */
    private fun SqlDatabase.status(id: Long) = rows("SELECT status FROM work_orders WHERE id=?", id) { it.getString(0) }.singleOrNull() ?: error("Заказ-наряд не найден")

    /**
     * A finished order is refused. Otherwise the status becomes "Примерка" or "В работе", and the
     * completion time is left alone.
     */
    override fun setWorkOrderFitting(id: Long, fitting: Boolean, onResult: (Result<Unit>) -> Unit) = orderWrite(onResult) { ts ->
        require(!completedFinanceStatus(status(id))) { "Наряд уже завершён" }
        setStatus(id, if (fitting) STATUS_FITTING else STATUS_IN_WORK, ts)
    }

    /**
     * The status and completion time are set first, then the finance accrual runs in the same
     * transaction.
     */
    override fun completeWorkOrder(id: Long, onResult: (Result<Unit>) -> Unit) = orderWrite(onResult) { ts ->
        require(!completedFinanceStatus(status(id))) { "Наряд уже завершён" }
        setStatus(id, STATUS_DONE, ts, ts)
        FinanceRepository(this).accrue(id, ts)
    }

    /**
     * The reversal runs while the order is still complete, then the status returns to "В работе"
     * and the completion time is cleared.
     */
    override fun reopenWorkOrder(id: Long, onResult: (Result<Unit>) -> Unit) = orderWrite(onResult) { ts ->
        require(completedFinanceStatus(status(id))) { "Наряд не завершён" }
        FinanceRepository(this).reverseOrder(id, ts)
        setStatus(id, STATUS_IN_WORK, ts, "")
    }

    /**
     * Existence is checked first. Then finance is reversed and stock returned before the row is
     * deleted, while the order's data is still there.
     */
    override fun deleteWorkOrder(id: Long, onResult: (Result<Unit>) -> Unit) =
        write(onResult, { extras.sweepOrphans(); platform.ordersChanged() }) { ts ->
            status(id)
            FinanceRepository(this).reverseOrder(id, ts)
            StockRepository(this).returnOrderConsumption(id, ts)
            deleteOne("work_orders", id, "Заказ-наряд не найден")
        }

    // Оплаты клиента и финансы

    override fun debtMinor(clientId: Long): Long = read { finance.snapshot().clientBalance(clientId).debtMinor }

    /**
     * Only income transactions tied to the client, newest business date first and then newest id.
     */
    override fun payments(clientId: Long): List<ClientPayment> = read {
        rows("SELECT id,amount_minor,occurred_at_utc FROM finance_transactions WHERE client_id=? AND type='income' ORDER BY business_date DESC,id DESC", clientId) {
            ClientPayment(it.getLong(0), it.getLong(1), it.getString(2))
        }
    }

    /**
     * The payment date is derived from this write's timestamp by financeLocalDate, not chosen by
     * the caller.
     */
    override fun recordPayment(clientId: Long, amountMinor: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { ts ->
        FinanceRepository(this).save(FinanceTransactionDraft(kind = FinanceKind.Income, date = financeLocalDate(ts), amountMinor = amountMinor, clientId = clientId), ts)
    }

    override fun financeSnapshot(): FinanceSnapshot = read { finance.snapshot() }
    override fun counterparties(): List<Counterparty> = read { records.counterparties() }
    override fun expenseCategories(): List<ExpenseCategory> = read { finance.expenseCategories() }

    override fun saveCounterparty(id: Long?, type: CounterpartyType, name: String, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { BusinessRecordsRepository(this).saveCounterparty(id, type, name, it) }

    /**
     * The trailing Unit discards whatever saveExpenseCategory returns, to match Result<Unit>.
     */
    override fun saveExpenseCategory(id: Long?, name: String, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { FinanceRepository(this).saveExpenseCategory(id, name); Unit }

    override fun saveFinanceTransaction(draft: FinanceTransactionDraft, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { FinanceRepository(this).save(draft, it) }

    override fun deleteFinanceTransaction(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { FinanceRepository(this).delete(id, it) }

    override fun orderHistory(orderId: Long): List<OrderHistoryEntry> = read { records.history(orderId) }

    // Реквизиты лаборатории

    private val profileColumns = listOf("logo_base64", "laboratory_name", "slogan", "phone", "address", "email", "website", "legal_form", "legal_name",
        "person_name", "inn", "ogrnip", "kpp", "ogrn", "bank_account", "bank_name", "bik", "correspondent_account")

    /**
     * The profile is the single row with id 1. When it is missing, CompanyProfile() defaults are
     * returned instead of failing.
     */
    override fun companyProfile(): CompanyProfile = read {
        rows("SELECT ${profileColumns.joinToString(",")} FROM company_profile WHERE id=1") { c ->
            val v = List(profileColumns.size, c::getString)
            // Positional mapping: v[i] is column i of profileColumns, so both lists must keep the
            // same order as the constructor's parameters.
            CompanyProfile(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17])
        }.firstOrNull() ?: CompanyProfile()
    }

    /**
     * The values list must follow profileColumns' order. zip pairs them by position and stops at
     * the shorter list. CONFLICT_REPLACE on id 1 keeps at most one profile row.
     */
    override fun saveCompanyProfile(profile: CompanyProfile, onResult: (Result<Unit>) -> Unit) = write(onResult) {
        val values = with(profile) {
            listOf(logoBase64, laboratoryName, slogan, phone, address, email, website, legalForm, legalName, personName, inn, ogrnip, kpp, ogrn,
                bankAccount, bankName, bik, correspondentAccount)
        }
        insertWithOnConflict("company_profile", null, SqlValues().apply {
            put("id", 1L); profileColumns.zip(values).forEach { (column, value) -> put(column, value) }
        }, SqlDatabase.CONFLICT_REPLACE)
    }

    // Черновики, уведомления и файлы заказов

    override fun savedWorkOrderDraft(orderId: Long?): SavedWorkOrderDraft? = read { drafts.read(orderId) }
    override fun savedWorkOrderDraftByKey(key: String): SavedWorkOrderDraft? = read { drafts.readByKey(key) }
    override fun workOrderDrafts(): List<SavedWorkOrderDraft> = read { drafts.list() }

    override fun saveWorkOrderDraft(orderId: Long?, clientId: Long?, draft: WorkOrderDraft, done: (Result<Unit>) -> Unit) =
        write(done) { WorkOrderDraftRepository(this).save(orderId, clientId, draft) }

    override fun discardWorkOrderDraft(orderId: Long?, done: (Result<Unit>) -> Unit) = write(done) { WorkOrderDraftRepository(this).discard(orderId) }

    override fun discardWorkOrderDraftByKey(key: String, done: (Result<Unit>) -> Unit) = write(done) {
        // Only keys of the form "edit:<number>" give an order id: "edit:12" gives 12. "edit:abc"
        // and "new" give null. The key itself is always passed along.
        WorkOrderDraftRepository(this).discard(key.removePrefix("edit:").toLongOrNull()?.takeIf { key.startsWith("edit:") }, key)
    }

    override fun orderNotificationSettings(): OrderNotificationSettings = read { extras.settings() }

    /**
     * Built without platform.files, unlike the repositories used for order files.
     */
    override fun saveOrderNotificationSettings(settings: OrderNotificationSettings, done: (Result<Unit>) -> Unit) =
        write(done, { platform.ordersChanged() }) { OrderExtrasRepository(this).saveSettings(settings) }

    /**
     * No callback is given: the result is dropped, and ordersChanged runs only when
     * refreshPlannedAlerts is set.
     */
    override fun updateOrderNotificationSettings(settings: OrderNotificationSettings, refreshPlannedAlerts: Boolean) =
        write({}, { if (refreshPlannedAlerts) platform.ordersChanged() }) { OrderExtrasRepository(this).saveSettings(settings) }

    /**
     * Runs outside write, so it is not stopped by writeBlockedMessage and opens no transaction.
     * Like write, it works on the background and answers on the main thread.
     */
    override fun readOrderFile(id: String, done: (Result<ByteArray>) -> Unit) = platform.background {
        val result = runCatching { platform.locked { extras.read(id) } }
        platform.onMain { done(result) }
    }

    /**
     * Files are only added, with nothing removed, and ordersChanged is not called afterwards.
     */
    override fun addOrderFiles(id: Long, files: List<OrderFileDraft>, done: (Result<Unit>) -> Unit) = write(done) { ts ->
        status(id)
        OrderExtrasRepository(this, platform.files).applyFiles(id, files, emptySet(), ts)
    }

    // Счета

    override fun invoiceSettings(): InvoiceSettings = read { invoicesRepo.settings() }
    override fun saveInvoiceSettings(settings: InvoiceSettings, onResult: (Result<Unit>) -> Unit) = write(onResult) { InvoiceRepository(this).saveSettings(settings) }
    override fun invoices(clientId: Long): List<SavedInvoice> = read { invoicesRepo.list(clientId) }
    /**
     * The saved invoice produced inside the transaction is what reaches onResult.
     */
    override fun prepareInvoice(data: InvoiceData, onResult: (Result<SavedInvoice>) -> Unit) = write(onResult) { InvoiceRepository(this).prepare(data, it) }
    override fun markInvoiceSent(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { InvoiceRepository(this).markSent(id) }
    override fun payInvoice(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { InvoiceRepository(this).pay(id, it) }
    override fun deleteInvoice(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { InvoiceRepository(this).delete(id) }

    // Склад

    override fun stockMaterials(includeArchived: Boolean): List<StockMaterial> = read { stock.materials(includeArchived) }
    override fun stockMovements(materialId: Long): List<StockMovement> = read { stock.movements(materialId) }
    override fun stockOrderMovements(orderId: Long): List<StockMovement> = read { stock.orderMovements(orderId) }
    override fun stockShortages(): List<StockShortage> = read { stock.shortages() }
    override fun deleteStockShortage(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { StockRepository(this).deleteShortage(id) }
    override fun stockSettings(): StockSettings = read { stock.settings() }
    override fun saveStockSettings(settings: StockSettings, onResult: (Result<Unit>) -> Unit) = write(onResult) { StockRepository(this).saveSettings(settings) }

    /**
     * The material's id comes back through onResult.
     */
    override fun saveStockMaterial(id: Long?, name: String, article: String, unit: StockUnit, minStock: Double?, sectionId: Long?, onResult: (Result<Long>) -> Unit) =
        write(onResult) { StockRepository(this).saveMaterial(id, name, article, unit, minStock, sectionId, it) }

    override fun setStockMaterialActive(id: Long, active: Boolean, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).setMaterialActive(id, active, it) }

    override fun stockSections(): List<StockSection> = read { stock.sections() }
    /**
     * The section's id comes back through onResult.
     */
    override fun saveStockSection(id: Long?, name: String, onResult: (Result<Long>) -> Unit) = write(onResult) { StockRepository(this).saveSection(id, name, it) }
    override fun deleteStockSection(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { StockRepository(this).deleteSection(id) }

    override fun stockPurchase(materialId: Long, quantity: Double, priceMinor: Long?, supplierId: Long?, comment: String, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).purchase(materialId, quantity, priceMinor, supplierId, comment, it) }

    override fun stockAdjust(materialId: Long, targetStock: Double, comment: String, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).adjust(materialId, targetStock, comment, it) }

    override fun stockConsumeManual(materialId: Long, quantity: Double, orderId: Long?, comment: String, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).consumeManual(materialId, quantity, orderId, comment, it) }

    override fun deleteStockMovement(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { StockRepository(this).deleteMovement(id) }
    override fun serviceStockNorms(serviceId: Long): List<StockNorm> = read { stock.serviceNorms(serviceId) }
    override fun operationStockNorms(operationId: Long): List<StockNorm> = read { stock.operationNorms(operationId) }

    override fun setServiceStockNorm(serviceId: Long, materialId: Long, quantity: Double?, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).setServiceNorm(serviceId, materialId, quantity) }

    override fun setOperationStockNorm(operationId: Long, materialId: Long, quantity: Double?, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).setOperationNorm(operationId, materialId, quantity) }

    override fun stockReport(fromUtc: String, toUtc: String): List<StockReportRow> = read { stock.report(fromUtc, toUtc) }
    override fun stockOrderConsumptionReport(fromUtc: String, toUtc: String): List<StockOrderConsumption> = read { stock.orderConsumptionReport(fromUtc, toUtc) }
    override fun stockDocuments(status: StockDocumentStatus?): List<StockDocument> = read { stock.documents(status) }
    override fun stockDocument(id: Long): StockDocument? = read { stock.document(id) }

    override fun saveStockDocument(id: Long?, type: StockDocumentType, supplierId: Long?, docNumber: String, docDate: String, comment: String, onResult: (Result<Long>) -> Unit) =
        write(onResult) { StockRepository(this).saveDocument(id, type, supplierId, docNumber, docDate, comment, it) }

    /**
     * The trailing Unit discards saveDocumentItem's result so the callback gets Result<Unit>.
     */
    override fun saveStockDocumentItem(documentId: Long, itemId: Long?, materialId: Long, quantity: Double, priceMinor: Long?, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).saveDocumentItem(documentId, itemId, materialId, quantity, priceMinor, it); Unit }

    override fun deleteStockDocumentItem(documentId: Long, itemId: Long, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).deleteDocumentItem(documentId, itemId, it) }

    override fun setStockDocumentStatus(id: Long, status: StockDocumentStatus, onResult: (Result<Unit>) -> Unit) =
        write(onResult) { StockRepository(this).setDocumentStatus(id, status, it) }

    /**
     * Like every stock write here, it is refused while writeBlockedMessage returns a message.
     */
    override fun deleteStockDocument(id: Long, onResult: (Result<Unit>) -> Unit) = write(onResult) { StockRepository(this).deleteDocument(id) }
}
