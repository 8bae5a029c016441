/*
 * Keeps a stock ledger for materials in SQL tables. Stock is never stored; it is the sum of signed
 * rows in stock_movements. Work orders drive automatic consumption: syncOrderConsumption compares
 * the quantities that service and operation norms require with what automatic movements have
 * already taken, writes consume or return movements for the difference, and mirrors the result as
 * automatic items of one writeoff document per order; returnOrderConsumption reverses that. Manual
 * purchase and writeoff documents can be edited while they are not posted. Posting turns their
 * items into movements, linked both ways by document_id and movement_id, and unposting deletes
 * those movements. The consume moment and deficit mode are kept in app_meta and read again on
 * every call, and the companion migrations must have built the tables before any method runs.
 */
package ru.alranix.light.data

import kotlin.math.abs
import ru.alranix.light.shared.StockConsumeMoment
import ru.alranix.light.shared.StockDeficitMode
import ru.alranix.light.shared.StockDocument
import ru.alranix.light.shared.StockDocumentItem
import ru.alranix.light.shared.StockDocumentStatus
import ru.alranix.light.shared.StockDocumentType
import ru.alranix.light.shared.StockMaterial
import ru.alranix.light.shared.StockMovement
import ru.alranix.light.shared.StockMovementType
import ru.alranix.light.shared.StockNorm
import ru.alranix.light.shared.StockOrderConsumption
import ru.alranix.light.shared.StockReportRow
import ru.alranix.light.shared.StockSection
import ru.alranix.light.shared.StockSettings
import ru.alranix.light.shared.StockShortage
import ru.alranix.light.shared.StockUnit
import ru.alranix.light.shared.formatStockQuantity
import ru.alranix.light.shared.isOrderDone
import ru.alranix.light.sql.SqlCursor
import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues

/**
 * Holds no state of its own beyond the database handle, so two instances over one database see the
 * same data; every result is read fresh from the tables.
 */
class StockRepository(private val db: SqlDatabase) {
    companion object {
        /**
         * Creates the base schema. Every statement uses IF NOT EXISTS, so running it again on an
         * existing database changes nothing.
         */
        fun migrate(db: SqlDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS stock_sections (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    created_at_utc TEXT NOT NULL,
    updated_at_utc TEXT NOT NULL
)""",
            )
            // A unit is limited to the three codes that StockUnit maps; a null min_stock means no
            // minimum is set, and deleting a section only nulls section_id.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS materials (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    article TEXT NOT NULL DEFAULT '',
    unit TEXT NOT NULL CHECK(unit IN ('pcs','g','ml')),
    min_stock REAL,
    is_active INTEGER NOT NULL DEFAULT 1,
    section_id INTEGER REFERENCES stock_sections(id) ON DELETE SET NULL,
    created_at_utc TEXT NOT NULL,
    updated_at_utc TEXT NOT NULL
)""",
            )
            // Quantities here are signed: purchases and returns are positive, consumption is
            // negative and adjustments can be either, so stock() and selectMaterials get the
            // current balance from a plain SUM.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS stock_movements (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    material_id INTEGER NOT NULL REFERENCES materials(id) ON DELETE CASCADE,
    type TEXT NOT NULL CHECK(type IN ('purchase','consume','return','adjust')),
    quantity REAL NOT NULL,
    price_minor INTEGER,
    supplier_id INTEGER REFERENCES suppliers(id) ON DELETE SET NULL,
    work_order_id INTEGER REFERENCES work_orders(id) ON DELETE SET NULL,
    comment TEXT NOT NULL DEFAULT '',
    auto INTEGER NOT NULL DEFAULT 0,
    created_at_utc TEXT NOT NULL
)""",
            )
            // The material index serves the per-material SUM and history queries; the order index
            // serves autoConsumed and orderMovements.
            db.execSQL("CREATE INDEX IF NOT EXISTS stock_movements_material_idx ON stock_movements(material_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS stock_movements_order_idx ON stock_movements(work_order_id)")
            // The composite primary key allows one norm per service and material pair, and setNorm
            // relies on this when it inserts with CONFLICT_REPLACE.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS price_item_materials (
    price_item_id INTEGER NOT NULL REFERENCES price_items(id) ON DELETE CASCADE,
    material_id INTEGER NOT NULL REFERENCES materials(id) ON DELETE CASCADE,
    quantity REAL NOT NULL CHECK(quantity > 0),
    PRIMARY KEY (price_item_id, material_id)
)""",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS price_item_materials_material_idx ON price_item_materials(material_id)")
            // Operation norms mirror the service norms table and are read by the same norms and
            // setNorm helpers with a different table and key column.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS operation_materials (
    operation_id INTEGER NOT NULL REFERENCES operations(id) ON DELETE CASCADE,
    material_id INTEGER NOT NULL REFERENCES materials(id) ON DELETE CASCADE,
    quantity REAL NOT NULL CHECK(quantity > 0),
    PRIMARY KEY (operation_id, material_id)
)""",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS operation_materials_material_idx ON operation_materials(material_id)")
            // A null work_order_id marks a shortage not tied to an order; the CHECK requires a
            // positive quantity, so consume only inserts a row when the shortage exceeds EPSILON.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS stock_shortages (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    material_id INTEGER NOT NULL REFERENCES materials(id) ON DELETE CASCADE,
    work_order_id INTEGER REFERENCES work_orders(id) ON DELETE CASCADE,
    quantity REAL NOT NULL CHECK(quantity > 0),
    created_at_utc TEXT NOT NULL
)""",
            )
        }

        fun migrateSections(db: SqlDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS stock_sections (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    created_at_utc TEXT NOT NULL,
    updated_at_utc TEXT NOT NULL
)""",
            )
            db.execSQL("ALTER TABLE materials ADD COLUMN section_id INTEGER REFERENCES stock_sections(id) ON DELETE SET NULL")
        }

        /**
         * Adds stock documents. An order's writeoff document carries work_order_id and cascades
         * away with the order, while a manual document keeps it null.
         */
        fun migrateDocuments(db: SqlDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS stock_documents (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    type TEXT NOT NULL CHECK(type IN ('purchase','writeoff')),
    status TEXT NOT NULL DEFAULT 'new' CHECK(status IN ('new','ordered','posted')),
    supplier_id INTEGER REFERENCES suppliers(id) ON DELETE SET NULL,
    doc_number TEXT NOT NULL DEFAULT '',
    doc_date TEXT NOT NULL DEFAULT '',
    work_order_id INTEGER REFERENCES work_orders(id) ON DELETE CASCADE,
    comment TEXT NOT NULL DEFAULT '',
    created_at_utc TEXT NOT NULL,
    updated_at_utc TEXT NOT NULL
)""",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS stock_documents_status_idx ON stock_documents(status)")
            db.execSQL("CREATE INDEX IF NOT EXISTS stock_documents_order_idx ON stock_documents(work_order_id)")
            // movement_id links a posted item to the movement it produced and becomes null if that
            // movement is deleted.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS stock_document_items (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    document_id INTEGER NOT NULL REFERENCES stock_documents(id) ON DELETE CASCADE,
    material_id INTEGER NOT NULL REFERENCES materials(id) ON DELETE CASCADE,
    quantity REAL NOT NULL CHECK(quantity > 0),
    price_minor INTEGER,
    auto INTEGER NOT NULL DEFAULT 0,
    movement_id INTEGER REFERENCES stock_movements(id) ON DELETE SET NULL
)""",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS stock_document_items_document_idx ON stock_document_items(document_id)")
            // ADD COLUMN in SQLite fails on re-add, so guard by PRAGMA.
            val hasDocumentId = db.rawQuery("PRAGMA table_info(stock_movements)", null).use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.contains("document_id")
            }
            // table_info returns one row per column with the name in column 1; the sequence stops
            // when the cursor runs out, so the ALTER runs only when no row is named document_id.
            if (!hasDocumentId) {
                db.execSQL("ALTER TABLE stock_movements ADD COLUMN document_id INTEGER REFERENCES stock_documents(id) ON DELETE SET NULL")
            }
            // This index backs the unposting step, which deletes movements by document_id.
            db.execSQL("CREATE INDEX IF NOT EXISTS stock_movements_document_idx ON stock_movements(document_id)")
        }

        /**
         * The empty-string default lets existing rows meet NOT NULL once the column is added.
         */
        fun migrateArticle(db: SqlDatabase) {
            // ADD COLUMN in SQLite fails on re-add, so guard by PRAGMA.
            val hasArticle = db.rawQuery("PRAGMA table_info(materials)", null).use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.contains("article")
            }
            if (!hasArticle) db.execSQL("ALTER TABLE materials ADD COLUMN article TEXT NOT NULL DEFAULT ''")
        }

        /**
         * These keys in app_meta hold the settings that settings() and saveSettings read and
         * write.
         */
        const val CONSUME_MOMENT_KEY = "stock_consume_moment"
        const val DEFICIT_MODE_KEY = "stock_deficit_mode"
        const val USE_SECTIONS_KEY = "stock_use_sections"

        /**
         * This is the tolerance for double comparisons; for example, adjust treats a difference of
         * 1e-10 as no change and writes nothing.
         */
        private const val EPSILON = 1e-9
    }

    /**
     * Missing keys are passed to of() as an empty string. useSections is true unless the stored
     * value is exactly "0", so a fresh database has sections enabled.
     */
    fun settings(): StockSettings = StockSettings(
        consumeMoment = StockConsumeMoment.of(metaValue(CONSUME_MOMENT_KEY).orEmpty()),
        deficitMode = StockDeficitMode.of(metaValue(DEFICIT_MODE_KEY).orEmpty()),
        useSections = metaValue(USE_SECTIONS_KEY) != "0",
    )

    /**
     * Writes all three keys as upserts. consume and consumedState call settings() on every use, so
     * a change applies to the next operation.
     */
    fun saveSettings(settings: StockSettings) {
        putMetaValue(CONSUME_MOMENT_KEY, settings.consumeMoment.db)
        putMetaValue(DEFICIT_MODE_KEY, settings.deficitMode.db)
        putMetaValue(USE_SECTIONS_KEY, if (settings.useSections) "1" else "0")
    }

    /**
     * Archived materials are filtered out unless requested. Rows are sorted active first, then by
     * section name (materials without a section sort under an empty name, ahead of the named
     * ones), then by name, ignoring case.
     */
    fun materials(includeArchived: Boolean = false): List<StockMaterial> =
        db.rawQuery(
            selectMaterials + " " + (if (includeArchived) "" else "WHERE m.is_active = 1") +
                " ORDER BY m.is_active DESC, COALESCE(sec.name, '') COLLATE NOCASE, m.name COLLATE NOCASE",
            null,
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(materialFrom(cursor)) } }

    /**
     * Looks up one material with its computed stock, archived or not, and returns null when the id
     * does not exist.
     */
    fun material(id: Long): StockMaterial? =
        db.rawQuery("$selectMaterials WHERE m.id = ?", arrayOf(id.toString())).use { cursor ->
            if (cursor.moveToFirst()) materialFrom(cursor) else null
        }

    /**
     * Sums every movement type for the material; COALESCE turns "no movements" into 0.0 rather
     * than null.
     */
    fun stock(materialId: Long): Double =
        db.rawQuery("SELECT COALESCE(SUM(quantity), 0) FROM stock_movements WHERE material_id = ?", arrayOf(materialId.toString())).use { cursor ->
            cursor.moveToFirst()
            cursor.getDouble(0)
        }

    /**
     * Returns the material's history newest first by id. Supplier names and order numbers become
     * empty strings when the links are null.
     */
    fun movements(materialId: Long): List<StockMovement> =
        db.rawQuery(
            """SELECT s.id, s.material_id, s.type, s.quantity, s.price_minor,
                  COALESCE(p.name, ''), s.work_order_id, COALESCE(w.number, ''), s.comment, s.auto, s.created_at_utc, s.document_id
           FROM stock_movements s
           LEFT JOIN suppliers p ON p.id = s.supplier_id
           LEFT JOIN work_orders w ON w.id = s.work_order_id
           WHERE s.material_id = ? ORDER BY s.id DESC""",
            arrayOf(materialId.toString()),
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(movementFrom(cursor)) }
        }

    /**
     * Returns the order's manual and automatic movements together, newest first.
     */
    fun orderMovements(orderId: Long): List<StockMovement> =
        db.rawQuery(
            """SELECT s.id, s.material_id, s.type, s.quantity, s.price_minor,
                  COALESCE(p.name, ''), s.work_order_id, COALESCE(w.number, ''), s.comment, s.auto, s.created_at_utc, s.document_id
           FROM stock_movements s
           LEFT JOIN suppliers p ON p.id = s.supplier_id
           LEFT JOIN work_orders w ON w.id = s.work_order_id
           WHERE s.work_order_id = ? ORDER BY s.id DESC""",
            arrayOf(orderId.toString()),
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(movementFrom(cursor)) }
        }

    /**
     * Inserts when id is null and updates otherwise. The name and article are trimmed, and a blank
     * name or negative minimum is rejected before anything is written.
     */
    fun saveMaterial(
        id: Long?,
        name: String,
        article: String,
        unit: StockUnit,
        minStock: Double?,
        sectionId: Long?,
        timestamp: String,
    ): Long {
        require(name.trim().isNotBlank()) { "Укажите название материала" }
        require(minStock == null || minStock >= 0.0) { "Минимальный остаток не может быть отрицательным" }
        val values = SqlValues().apply {
            put("name", name.trim())
            put("article", article.trim())
            put("unit", unit.db)
            if (minStock != null) put("min_stock", minStock) else putNull("min_stock")
            if (sectionId != null) put("section_id", sectionId) else putNull("section_id")
            put("updated_at_utc", timestamp)
        }
        // created_at_utc is set only on insert, so an update keeps the original creation time.
        return if (id == null) {
            values.put("created_at_utc", timestamp)
            db.insertOrThrow("materials", null, values).also { check(it > 0L) }
        } else {
            // Exactly one row must change; any other count means the id does not exist, and the
            // call throws instead of silently doing nothing.
            val updated = db.update("materials", values, "id = ?", arrayOf(id.toString()))
            if (updated != 1) error("Материал не найден")
            id
        }
    }

    /**
     * Sections are sorted by name, ignoring case, and carry only id and name.
     */
    fun sections(): List<StockSection> =
        db.rawQuery("SELECT id, name FROM stock_sections ORDER BY name COLLATE NOCASE", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(StockSection(cursor.getLong(0), cursor.getString(1))) }
        }

    /**
     * Follows the same insert-or-update pattern as saveMaterial; an update touches only name and
     * updated_at_utc.
     */
    fun saveSection(id: Long?, name: String, timestamp: String): Long {
        require(name.trim().isNotBlank()) { "Укажите название раздела" }
        if (id == null) {
            val values = SqlValues().apply {
                put("name", name.trim())
                put("created_at_utc", timestamp)
                put("updated_at_utc", timestamp)
            }
            return db.insertOrThrow("stock_sections", null, values).also { check(it > 0L) }
        }
        val values = SqlValues().apply {
            put("name", name.trim())
            put("updated_at_utc", timestamp)
        }
        if (db.update("stock_sections", values, "id = ?", arrayOf(id.toString())) != 1) error("Раздел не найден")
        return id
    }

    fun deleteSection(id: Long) {
        // Detach the section's materials before deleting it.
        db.execSQL("UPDATE materials SET section_id = NULL WHERE section_id = ?", arrayOf<Any?>(id))
        // The delete must remove exactly one row, otherwise the call throws.
        if (db.delete("stock_sections", "id = ?", arrayOf(id.toString())) != 1) error("Раздел не найден")
    }

    /**
     * Archiving only flips is_active, so the material's movements and stock stay as they are.
     */
    fun setMaterialActive(id: Long, active: Boolean, timestamp: String) {
        val values = SqlValues().apply {
            put("is_active", if (active) 1 else 0)
            put("updated_at_utc", timestamp)
        }
        if (db.update("materials", values, "id = ?", arrayOf(id.toString())) != 1) error("Материал не найден")
    }

    /**
     * Service norms are keyed by price item id in price_item_materials.
     */
    fun serviceNorms(serviceId: Long): List<StockNorm> =
        norms("price_item_materials", "price_item_id", serviceId)

    fun operationNorms(operationId: Long): List<StockNorm> =
        norms("operation_materials", "operation_id", operationId)

    /**
     * A null quantity removes the norm and a positive one creates or replaces it; zero or negative
     * is rejected in setNorm.
     */
    fun setServiceNorm(serviceId: Long, materialId: Long, quantity: Double?) =
        setNorm("price_item_materials", "price_item_id", serviceId, materialId, quantity)

    fun setOperationNorm(operationId: Long, materialId: Long, quantity: Double?) =
        setNorm("operation_materials", "operation_id", operationId, materialId, quantity)

    /**
     * Records a positive purchase movement with no order or document, then uses the quantity to
     * settle open shortages of that material.
     */
    fun purchase(
        materialId: Long,
        quantity: Double,
        priceMinor: Long?,
        supplierId: Long?,
        comment: String,
        timestamp: String,
    ) {
        require(quantity > 0) { "Количество должно быть больше нуля" }
        require(priceMinor == null || priceMinor >= 0) { "Цена не может быть отрицательной" }
        insertMovement(materialId, StockMovementType.Purchase, quantity, priceMinor, supplierId, null, comment, false, timestamp)
        // Settles all shortages of the material, order-bound or not, oldest first; for example,
        // buying 5 against shortages of 3 and 4 clears the first and leaves 2 on the second.
        reduceShortages(materialId, quantity)
    }

    /**
     * Writes the difference from the current stock, so the ledger records how far the count was
     * corrected; for example, stock 7 with a target of 10 writes +3.
     */
    fun adjust(materialId: Long, targetStock: Double, comment: String, timestamp: String) {
        val delta = targetStock - stock(materialId)
        if (abs(delta) < EPSILON) return
        insertMovement(materialId, StockMovementType.Adjust, delta, null, null, null, comment, false, timestamp)
    }

    /**
     * Without an order this is a plain consume under the current deficit mode and belongs to no
     * document.
     */
    fun consumeManual(materialId: Long, quantity: Double, orderId: Long?, comment: String, timestamp: String) {
        require(quantity > 0) { "Количество должно быть больше нуля" }
        if (orderId == null) {
            consume(materialId, quantity, null, comment, false, timestamp)
            return
        }
        // Manual consumption for an order is recorded as a manual item of the order's writeoff document.
        val documentId = ensureOrderDocument(orderId, timestamp)
        // The movement is tagged with the document id, so deleteMovement refuses it and it can
        // only be removed through deleteDocumentItem.
        val movementId = consume(materialId, quantity, orderId, comment, false, timestamp, documentId)
        // In ToPurchaseList mode consume returns -1 when nothing was on hand; the item is then
        // stored with no movement link but with the full requested quantity.
        insertItem(documentId, materialId, quantity, null, false, movementId.takeIf { it > 0L })
    }

    /**
     * Deletes a free-standing movement. The stock changes at once, because stock is only the sum
     * of movements.
     */
    fun deleteMovement(id: Long) {
        val linked = db.rawQuery("SELECT document_id FROM stock_movements WHERE id = ?", arrayOf(id.toString())).use { cursor ->
            if (!cursor.moveToFirst()) error("Движение не найдено")
            // A non-null document_id marks a movement owned by a document.
            !cursor.isNull(0)
        }
        // Movements owned by a stock document are changed through the document.
        require(!linked) { "Движение принадлежит документу склада: измените или проведите документ" }
        if (db.delete("stock_movements", "id = ?", arrayOf(id.toString())) != 1) error("Движение не найдено")
    }

    /** Norm consumption required by an order's services and operations, by material. */
    fun requiredConsumption(orderId: Long): Map<Long, Double> {
        // The linked map keeps insertion order, with service materials first and operation
        // materials after them.
        val required = linkedMapOf<Long, Double>()
        // Each norm is multiplied by the line quantity; for example, a norm of 2 on a service
        // ordered 3 times gives 6 for that material.
        db.rawQuery(
            """SELECT n.material_id, SUM(n.quantity * i.quantity)
               FROM work_order_items i JOIN price_item_materials n ON n.price_item_id = i.price_item_id
               WHERE i.work_order_id = ? GROUP BY n.material_id""",
            arrayOf(orderId.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) addRequired(required, cursor.getLong(0), cursor.getDouble(1))
        }
        // Operation norms add to the same map, so a material used by both a service and an
        // operation gets the sum; for example, 6 plus 1×2 gives 8.
        db.rawQuery(
            """SELECT n.material_id, SUM(n.quantity * o.quantity)
               FROM work_order_operations o JOIN operation_materials n ON n.operation_id = o.operation_id
               WHERE o.work_order_id = ? GROUP BY n.material_id""",
            arrayOf(orderId.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) addRequired(required, cursor.getLong(0), cursor.getDouble(1))
        }
        return required
    }

    /** Whether an order in the given status should have its materials consumed, per the consume-moment setting. */
    fun consumedState(status: String): Boolean = when (settings().consumeMoment) {
        // OnCreate consumes in every status.
        StockConsumeMoment.OnCreate -> true
        // OnStart consumes in any status except "new", compared after trimming and lowercasing, so
        // " New " still counts as new.
        StockConsumeMoment.OnStart -> status.trim().lowercase() != "new"
        // OnClose consumes only in statuses that isOrderDone accepts.
        StockConsumeMoment.OnClose -> isOrderDone(status)
    }

    /**
     * Reconciles the order's automatic movements with its norm consumption:
     * consumes the missing amount and returns the excess.
     */
    fun syncOrderConsumption(orderId: Long, timestamp: String) {
        // Throws when the order does not exist, before any data changes.
        val status = db.rawQuery("SELECT status FROM work_orders WHERE id = ?", arrayOf(orderId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) error("Заказ-наряд не найден")
            cursor.getString(0)
        }
        // The order's shortages are worked out again below, so earlier ones are not counted twice.
        db.delete("stock_shortages", "work_order_id = ?", arrayOf(orderId.toString()))
        // When the order should not consume yet, required is empty, so every earlier automatic
        // consumption is returned below.
        val shouldConsume = consumedState(status)
        val required = if (shouldConsume) requiredConsumption(orderId) else emptyMap()
        val existing = autoConsumed(orderId)
        // Taking the union of both key sets makes materials whose norms were removed come back
        // with want 0, so their consumption is returned.
        val materialIds = required.keys + existing.keys
        if (materialIds.isEmpty()) return
        // Automatic movements are mirrored as automatic items of the order's writeoff document.
        val documentId = ensureOrderDocument(orderId, timestamp)
        // For example, want 5 and have 3 consumes 2 more; want 0 and have 4 writes a return of 4;
        // a difference within EPSILON writes nothing.
        for (materialId in materialIds) {
            val want = required[materialId] ?: 0.0
            val have = existing[materialId] ?: 0.0
            val diff = want - have
            when {
                // consume follows the deficit mode. ToPurchaseList may take less than diff and
                // record the rest as a shortage of this order, and Block throws when stock is
                // short.
                diff > EPSILON -> consume(materialId, diff, orderId, "", true, timestamp, documentId)
                diff < -EPSILON -> insertMovement(materialId, StockMovementType.Return, -diff, null, null, orderId, "", true, timestamp, documentId)
            }
        }
        // Reads the net consumption again after the writes, so the document items show what was
        // actually taken rather than what was asked for.
        mirrorOrderDocumentItems(documentId, autoConsumed(orderId))
    }

    /**
     * Returns the order's automatic consumption to stock and deletes its shortages
     * and the automatic items of its writeoff document. Manual movements stay.
     */
    fun returnOrderConsumption(orderId: Long, timestamp: String) {
        // This is the net automatic consumption per material; manual movements for the order are
        // not included and stay in place.
        val consumed = autoConsumed(orderId)
        // The document is created only when there is something to return.
        var documentId: Long? = if (consumed.isNotEmpty()) {
            ensureOrderDocument(orderId, timestamp)
        } else {
            orderDocumentId(orderId)
        }
        // Only positive net amounts are returned; each return is automatic and linked to the order
        // and its document.
        for ((materialId, amount) in consumed) {
            if (amount > EPSILON) insertMovement(materialId, StockMovementType.Return, amount, null, null, orderId, "", true, timestamp, documentId)
        }
        // With the automatic consumption gone, none of the order's shortages apply any more.
        db.delete("stock_shortages", "work_order_id = ?", arrayOf(orderId.toString()))
        // Automatic items go with the automatic movements; an emptied document is removed.
        if (documentId != null) {
            db.delete("stock_document_items", "document_id = ? AND auto = 1", arrayOf(documentId.toString()))
            deleteOrderDocumentIfEmpty(documentId)
        }
    }

    /** Writeoff document of the order, created on first use and posted right away. */
    private fun ensureOrderDocument(orderId: Long, timestamp: String): Long {
        // Reuses the order's existing writeoff document, so each order has at most one.
        orderDocumentId(orderId)?.let { return it }
        // The document is created as posted, which keeps editableDocument and setDocumentStatus
        // from changing it by hand.
        val values = SqlValues().apply {
            put("type", StockDocumentType.Writeoff.db)
            put("status", StockDocumentStatus.Posted.db)
            putNull("supplier_id")
            put("doc_number", "")
            put("doc_date", "")
            put("work_order_id", orderId)
            put("comment", "")
            put("created_at_utc", timestamp)
            put("updated_at_utc", timestamp)
        }
        return db.insertOrThrow("stock_documents", null, values).also { check(it > 0L) }
    }

    /**
     * Looks up the order's writeoff document; if more than one row matched, only the first would
     * be used.
     */
    private fun orderDocumentId(orderId: Long): Long? =
        db.rawQuery(
            "SELECT id FROM stock_documents WHERE work_order_id = ? AND type = '${StockDocumentType.Writeoff.db}'",
            arrayOf(orderId.toString()),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

    /** Replaces the automatic items of the order document with the post-sync split. */
    private fun mirrorOrderDocumentItems(documentId: Long, consumed: Map<Long, Double>) {
        // Delete-then-insert rebuilds the automatic items from scratch, while manual items (auto =
        // 0) stay.
        db.delete("stock_document_items", "document_id = ? AND auto = 1", arrayOf(documentId.toString()))
        for ((materialId, quantity) in consumed) {
            // Zero or negative net amounts get no item, because the items table requires a
            // positive quantity.
            if (quantity > EPSILON) insertItem(documentId, materialId, quantity, null, true, null)
        }
        // Drop the document if no items remain.
        deleteOrderDocumentIfEmpty(documentId)
    }

    /**
     * Deletes the document only when it has no items left, manual or automatic.
     */
    private fun deleteOrderDocumentIfEmpty(documentId: Long) {
        val items = db.rawQuery("SELECT COUNT(*) FROM stock_document_items WHERE document_id = ?", arrayOf(documentId.toString())).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(0)
        }
        if (items <= 0L) db.delete("stock_documents", "id = ?", arrayOf(documentId.toString()))
    }

    /**
     * Inserts one document item and returns its row id; null price and movement are stored as SQL
     * NULL.
     */
    private fun insertItem(
        documentId: Long,
        materialId: Long,
        quantity: Double,
        priceMinor: Long?,
        auto: Boolean,
        movementId: Long?,
    ): Long {
        val values = SqlValues().apply {
            put("document_id", documentId)
            put("material_id", materialId)
            put("quantity", quantity)
            if (priceMinor != null) put("price_minor", priceMinor) else putNull("price_minor")
            put("auto", if (auto) 1 else 0)
            if (movementId != null) put("movement_id", movementId) else putNull("movement_id")
        }
        return db.insertOrThrow("stock_document_items", null, values).also { check(it > 0L) }
    }

    /**
     * Lists open shortages sorted by material name and then by id, so each material's oldest
     * shortage comes first; the order number is empty for shortages without an order.
     */
    fun shortages(): List<StockShortage> =
        db.rawQuery(
            """SELECT s.id, s.material_id, m.name, m.unit, s.quantity, s.work_order_id, COALESCE(w.number, '')
           FROM stock_shortages s
           JOIN materials m ON m.id = s.material_id
           LEFT JOIN work_orders w ON w.id = s.work_order_id
           ORDER BY m.name COLLATE NOCASE, s.id""",
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        StockShortage(
                            id = cursor.getLong(0),
                            materialId = cursor.getLong(1),
                            materialName = cursor.getString(2),
                            unit = StockUnit.of(cursor.getString(3)),
                            quantity = cursor.getDouble(4),
                            workOrderId = if (cursor.isNull(5)) null else cursor.getLong(5),
                            workOrderNumber = cursor.getString(6),
                        ),
                    )
                }
            }
        }

    /**
     * Deletes one shortage by hand and throws if the id is absent.
     */
    fun deleteShortage(id: Long) {
        if (db.delete("stock_shortages", "id = ?", arrayOf(id.toString())) != 1) error("Запись не найдена")
    }

    /**
     * Loads the headers first and then the items of each document with a separate query; a null
     * status returns all documents.
     */
    fun documents(status: StockDocumentStatus? = null): List<StockDocument> {
        val headers = db.rawQuery(
            """SELECT d.id, d.type, d.status, d.supplier_id, COALESCE(p.name, ''), d.doc_number, d.doc_date,
                      d.work_order_id, COALESCE(w.number, ''), d.comment, d.created_at_utc
               FROM stock_documents d
               LEFT JOIN suppliers p ON p.id = d.supplier_id
               LEFT JOIN work_orders w ON w.id = d.work_order_id
               ${if (status != null) "WHERE d.status = '${status.db}'" else ""} ORDER BY d.id DESC""",
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        StockDocument(
                            id = cursor.getLong(0),
                            type = StockDocumentType.of(cursor.getString(1)),
                            status = StockDocumentStatus.of(cursor.getString(2)),
                            supplierId = if (cursor.isNull(3)) null else cursor.getLong(3),
                            supplierName = cursor.getString(4),
                            docNumber = cursor.getString(5),
                            docDate = cursor.getString(6),
                            workOrderId = if (cursor.isNull(7)) null else cursor.getLong(7),
                            workOrderNumber = cursor.getString(8),
                            comment = cursor.getString(9),
                            items = emptyList(),
                            createdAtUtc = cursor.getString(10),
                        ),
                    )
                }
            }
        }
        // Headers are built with empty items and then copied with their real items.
        return headers.map { it.copy(items = documentItems(it.id)) }
    }

    /**
     * Loads every document with its items and keeps the one whose id matches, or returns null.
     */
    fun document(id: Long): StockDocument? = documents().firstOrNull { it.id == id }

    /**
     * Items come in insertion order, with the material's name and unit joined in.
     */
    private fun documentItems(documentId: Long): List<StockDocumentItem> =
        db.rawQuery(
            """SELECT i.id, i.material_id, m.name, m.unit, i.quantity, i.price_minor, i.auto, i.movement_id
           FROM stock_document_items i JOIN materials m ON m.id = i.material_id
           WHERE i.document_id = ? ORDER BY i.id""",
            arrayOf(documentId.toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        StockDocumentItem(
                            id = cursor.getLong(0),
                            materialId = cursor.getLong(1),
                            materialName = cursor.getString(2),
                            unit = StockUnit.of(cursor.getString(3)),
                            quantity = cursor.getDouble(4),
                            priceMinor = if (cursor.isNull(5)) null else cursor.getLong(5),
                            auto = cursor.getInt(6) == 1,
                            movementId = if (cursor.isNull(7)) null else cursor.getLong(7),
                        ),
                    )
                }
            }
        }

    /**
     * Returns the document only when it is manual and not posted; otherwise it throws
     * IllegalArgumentException, which the save, item and delete paths use as their guard.
     */
    private fun editableDocument(id: Long): StockDocument {
        val doc = document(id) ?: throw IllegalArgumentException("Документ не найден")
        require(!doc.isOrderDocument) { "Документ списания наряда ведётся автоматически" }
        require(!doc.isPosted) { "Проведённый документ нельзя править: сначала верните его в новые" }
        return doc
    }

    /**
     * Creates or updates a manual document header. Type, status and work order are written only on
     * insert, so an existing document keeps its type.
     */
    fun saveDocument(
        id: Long?,
        type: StockDocumentType,
        supplierId: Long?,
        docNumber: String,
        docDate: String,
        comment: String,
        timestamp: String,
    ): Long {
        // Checks that the document can be edited before anything is built or written.
        id?.let { editableDocument(it) }
        val values = SqlValues().apply {
            if (supplierId != null) put("supplier_id", supplierId) else putNull("supplier_id")
            put("doc_number", docNumber.trim())
            put("doc_date", docDate.trim())
            put("comment", comment.trim())
            put("updated_at_utc", timestamp)
        }
        return if (id == null) {
            values.put("type", type.db)
            values.put("status", StockDocumentStatus.New.db)
            values.putNull("work_order_id")
            values.put("created_at_utc", timestamp)
            db.insertOrThrow("stock_documents", null, values).also { check(it > 0L) }
        } else {
            if (db.update("stock_documents", values, "id = ?", arrayOf(id.toString())) != 1) error("Документ не найден")
            id
        }
    }

    /**
     * Adds or changes a manual item of an editable document and returns the item id.
     */
    fun saveDocumentItem(
        documentId: Long,
        itemId: Long?,
        materialId: Long,
        quantity: Double,
        priceMinor: Long?,
        timestamp: String,
    ): Long {
        editableDocument(documentId)
        require(quantity > 0) { "Количество должно быть больше нуля" }
        require(priceMinor == null || priceMinor >= 0) { "Цена не может быть отрицательной" }
        // A new item returns here, before the document's updated_at_utc is set.
        if (itemId == null) return insertItem(documentId, materialId, quantity, priceMinor, false, null)
        val values = SqlValues().apply {
            put("material_id", materialId)
            put("quantity", quantity)
            if (priceMinor != null) put("price_minor", priceMinor) else putNull("price_minor")
        }
        // The filter also requires this document and auto = 0, so automatic items or items of
        // other documents count as not found.
        if (db.update("stock_document_items", values, "id = ? AND document_id = ? AND auto = 0", arrayOf(itemId.toString(), documentId.toString())) != 1) {
            error("Позиция не найдена")
        }
        db.update("stock_documents", SqlValues().apply { put("updated_at_utc", timestamp) }, "id = ?", arrayOf(documentId.toString()))
        return itemId
    }

    /**
     * Deletes a manual item. On the order's posted writeoff document the item's
     * movement is deleted as well, returning the material to stock.
     */
    fun deleteDocumentItem(documentId: Long, itemId: Long, timestamp: String) {
        val doc = document(documentId) ?: throw IllegalArgumentException("Документ не найден")
        val item = doc.items.firstOrNull { it.id == itemId } ?: throw IllegalArgumentException("Позиция не найдена")
        require(!item.auto) { "Строка автосписания правится составом услуг наряда" }
        // A posted document reaches this branch only if it is an order document; deleting the
        // linked movement puts the material back into stock.
        if (doc.isPosted) {
            require(doc.isOrderDocument) { "Проведённый документ нельзя править: сначала верните его в новые" }
            item.movementId?.let { db.delete("stock_movements", "id = ?", arrayOf(it.toString())) }
        } else {
            // An unposted document must pass the usual edit checks.
            editableDocument(documentId)
        }
        if (db.delete("stock_document_items", "id = ?", arrayOf(itemId.toString())) != 1) error("Позиция не найдена")
        db.update("stock_documents", SqlValues().apply { put("updated_at_utc", timestamp) }, "id = ?", arrayOf(documentId.toString()))
        // An order document left without items is removed.
        if (doc.isOrderDocument) deleteOrderDocumentIfEmpty(documentId)
    }

    /**
     * Changes the status of a manual document. Posting creates movements for its
     * items (purchases also reduce shortages, writeoffs follow the deficit mode);
     * leaving `posted` deletes those movements.
     */
    fun setDocumentStatus(id: Long, status: StockDocumentStatus, timestamp: String) {
        val doc = document(id) ?: throw IllegalArgumentException("Документ не найден")
        require(!doc.isOrderDocument) { "Документ списания наряда ведётся автоматически" }
        // Only purchase documents may take the ordered status.
        require(status != StockDocumentStatus.Ordered || doc.type == StockDocumentType.Purchase) {
            "Статус «Заказан» есть только у приходов"
        }
        // Setting the current status again writes nothing, including updated_at_utc.
        if (status == doc.status) return
        if (status == StockDocumentStatus.Posted) {
            // Posting needs at least one item, and every item becomes one movement tagged with the
            // document id.
            require(doc.items.isNotEmpty()) { "Добавьте хотя бы одну позицию" }
            for (item in doc.items) {
                val movementId = when (doc.type) {
                    StockDocumentType.Purchase -> {
                        val created = insertMovement(
                            item.materialId, StockMovementType.Purchase, item.quantity, item.priceMinor,
                            doc.supplierId, null, doc.comment, false, timestamp, doc.id,
                        )
                        // A posted purchase settles shortages the same way as a direct purchase.
                        reduceShortages(item.materialId, item.quantity)
                        created
                    }
                    // A writeoff goes through consume, so Block can throw partway through the
                    // items and ToPurchaseList can take less than the item quantity and record the
                    // rest as a shortage not tied to an order.
                    StockDocumentType.Writeoff ->
                        consume(item.materialId, item.quantity, null, doc.comment, false, timestamp, doc.id)
                }
                // When consume returned -1 because nothing was on hand, the item stays without
                // movement_id.
                if (movementId > 0) {
                    db.update(
                        "stock_document_items",
                        SqlValues().apply { put("movement_id", movementId) },
                        "id = ?",
                        arrayOf(item.id.toString()),
                    )
                }
            }
        } else if (doc.isPosted) {
            // Unposting deletes the document's movements and unlinks its items.
            db.delete("stock_movements", "document_id = ?", arrayOf(doc.id.toString()))
            // Clears the item links so that a later posting fills them again from fresh movements.
            db.update("stock_document_items", SqlValues().apply { putNull("movement_id") }, "document_id = ?", arrayOf(doc.id.toString()))
            if (doc.type == StockDocumentType.Writeoff) {
                // Shortages not tied to an order are reduced by the unposted writeoff quantities.
                for (item in doc.items) reduceUnownedShortages(item.materialId, item.quantity)
            }
        }
        // The status is written last, after all movement changes.
        val updated = db.update(
            "stock_documents",
            SqlValues().apply {
                put("status", status.db)
                put("updated_at_utc", timestamp)
            },
            "id = ?",
            arrayOf(id.toString()),
        )
        if (updated != 1) error("Документ не найден")
    }

    /**
     * Only documents that pass editableDocument can be deleted; their items go with them through
     * the foreign-key cascade.
     */
    fun deleteDocument(id: Long) {
        editableDocument(id)
        if (db.delete("stock_documents", "id = ?", arrayOf(id.toString())) != 1) error("Документ не найден")
    }

    /**
     * For each material, used is the negated sum of consume and return movements in the half-open
     * period from fromUtc up to but not including toUtc; for example, -10 consumed and +3 returned
     * gives 7.
     */
    fun report(fromUtc: String, toUtc: String): List<StockReportRow> =
        db.rawQuery(
            """SELECT m.id, m.name, m.unit,
                  -COALESCE((SELECT SUM(s.quantity) FROM stock_movements s
                             WHERE s.material_id = m.id AND s.type IN ('consume','return')
                               AND s.created_at_utc >= ? AND s.created_at_utc < ?), 0),
                  (SELECT SUM(s.quantity) FROM stock_movements s
                             WHERE s.material_id = m.id AND s.type = 'purchase' AND s.price_minor IS NOT NULL
                               AND s.created_at_utc >= ? AND s.created_at_utc < ?),
                  (SELECT SUM(s.quantity * s.price_minor) FROM stock_movements s
                             WHERE s.material_id = m.id AND s.type = 'purchase' AND s.price_minor IS NOT NULL
                               AND s.created_at_utc >= ? AND s.created_at_utc < ?)
           FROM materials m
           ORDER BY m.name COLLATE NOCASE""",
            arrayOf(fromUtc, toUtc, fromUtc, toUtc, fromUtc, toUtc),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val used = cursor.getDouble(3)
                    // Materials with no net consumption in the period are skipped, even when they
                    // had purchases.
                    if (abs(used) < EPSILON) continue
                    val purchased = if (cursor.isNull(4)) null else cursor.getDouble(4)
                    val purchasedSum = if (cursor.isNull(5)) null else cursor.getDouble(5)
                    // The average price is truncated to a whole minor unit; for example, 4 at 250
                    // and 6 at 300 gives 2800/10 = 280, and using 7 gives a total of 1960.
                    val average = if (purchased != null && purchased > EPSILON && purchasedSum != null) {
                        (purchasedSum / purchased).toLong()
                    } else {
                        null
                    }
                    add(
                        StockReportRow(
                            materialId = cursor.getLong(0),
                            materialName = cursor.getString(1),
                            unit = StockUnit.of(cursor.getString(2)),
                            quantity = used,
                            averagePriceMinor = average,
                            totalMinor = average?.let { kotlin.math.round(it * used).toLong() },
                        ),
                    )
                }
            }
        }

    /** Consumption by order and material for the period, valued at the period's average purchase price. */
    fun orderConsumptionReport(fromUtc: String, toUtc: String): List<StockOrderConsumption> =
        db.rawQuery(
            """SELECT w.id, w.number, m.id, m.name, m.unit, -SUM(s.quantity)
           FROM stock_movements s
           JOIN work_orders w ON w.id = s.work_order_id
           JOIN materials m ON m.id = s.material_id
           WHERE s.type IN ('consume','return') AND s.created_at_utc >= ? AND s.created_at_utc < ?
           GROUP BY w.id, w.number, m.id, m.name, m.unit
           ORDER BY w.id DESC, m.name COLLATE NOCASE""",
            arrayOf(fromUtc, toUtc),
        ).use { cursor ->
            val averages = report(fromUtc, toUtc).associate { it.materialId to it.averagePriceMinor }
            // The averages come from report() over the same period; a material whose overall net
            // consumption is zero is missing from it, so its rows get a null total.
            buildList {
                while (cursor.moveToNext()) {
                    val quantity = cursor.getDouble(5)
                    // Pairs of an order and a material whose consumption and returns cancel out
                    // are left out.
                    if (abs(quantity) < EPSILON) continue
                    val materialId = cursor.getLong(2)
                    add(
                        StockOrderConsumption(
                            workOrderId = cursor.getLong(0),
                            workOrderNumber = cursor.getString(1),
                            materialId = materialId,
                            materialName = cursor.getString(3),
                            unit = StockUnit.of(cursor.getString(4)),
                            quantity = quantity,
                            totalMinor = averages[materialId]?.let { kotlin.math.round(it * quantity).toLong() },
                        ),
                    )
                }
            }
        }

    /**
     * Adds to an existing entry, so the service and operation queries add up for the same
     * material.
     */
    private fun addRequired(required: MutableMap<Long, Double>, materialId: Long, quantity: Double) {
        required[materialId] = (required[materialId] ?: 0.0) + quantity
    }

    /**
     * Returns each material's net automatic consumption for the order; for example, -5 consumed
     * and +2 returned gives 3. Manual movements (auto = 0) are never counted.
     */
    private fun autoConsumed(orderId: Long): Map<Long, Double> {
        val result = linkedMapOf<Long, Double>()
        db.rawQuery(
            """SELECT material_id, -SUM(quantity) FROM stock_movements
               WHERE work_order_id = ? AND auto = 1 AND type IN ('consume','return')
               GROUP BY material_id""",
            arrayOf(orderId.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) result[cursor.getLong(0)] = cursor.getDouble(1)
        }
        return result
    }

    /** Insert a consume movement, applying the deficit mode; returns -1 when nothing could be taken from stock. */
    private fun consume(
        materialId: Long,
        quantity: Double,
        orderId: Long?,
        comment: String,
        auto: Boolean,
        timestamp: String,
        documentId: Long? = null,
    ): Long = when (settings().deficitMode) {
        // AllowNegative always writes the full amount, so stock may drop below zero.
        StockDeficitMode.AllowNegative ->
            insertMovement(materialId, StockMovementType.Consume, -quantity, null, null, orderId, comment, auto, timestamp, documentId)
        // Block compares against current stock with EPSILON slack; for example, stock 2 with a
        // request of 3 throws, and nothing is written.
        StockDeficitMode.Block -> {
            val current = stock(materialId)
            if (current < quantity - EPSILON) {
                // The error message uses the material's name, or a number-sign form of the id if
                // the material row is missing.
                val name = db.rawQuery("SELECT name FROM materials WHERE id = ?", arrayOf(materialId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else "№$materialId"
                }
                throw IllegalArgumentException(
                    "Не хватает материала «$name»: на складе ${formatStockQuantity(current)}, требуется ${formatStockQuantity(quantity)}",
                )
            }
            insertMovement(materialId, StockMovementType.Consume, -quantity, null, null, orderId, comment, auto, timestamp, documentId)
        }
        // ToPurchaseList treats negative stock as zero on hand; for example, stock 2 and a request
        // of 5 consumes 2 and records a shortage of 3, and stock 0 records all 5 and returns -1.
        StockDeficitMode.ToPurchaseList -> {
            val available = stock(materialId).coerceAtLeast(0.0)
            val taken = minOf(available, quantity)
            val movementId = if (taken > EPSILON) {
                insertMovement(materialId, StockMovementType.Consume, -taken, null, null, orderId, comment, auto, timestamp, documentId)
            } else {
                null
            }
            val shortage = quantity - taken
            if (shortage > EPSILON) {
                val values = SqlValues().apply {
                    put("material_id", materialId)
                    if (orderId != null) put("work_order_id", orderId) else putNull("work_order_id")
                    put("quantity", shortage)
                    put("created_at_utc", timestamp)
                }
                check(db.insertOrThrow("stock_shortages", null, values) > 0)
            }
            movementId ?: -1L
        }
    }

    /**
     * Settles any shortages of the material, whether tied to an order or not.
     */
    private fun reduceShortages(materialId: Long, purchased: Double) = reduceShortages(materialId, purchased, unownedOnly = false)

    /** Reduces only shortages not tied to an order. */
    private fun reduceUnownedShortages(materialId: Long, quantity: Double) = reduceShortages(materialId, quantity, unownedOnly = true)

    /**
     * Works through shortages oldest first and stops when the amount runs out: a row that fits is
     * deleted and a larger row is reduced by what is left.
     */
    private fun reduceShortages(materialId: Long, purchased: Double, unownedOnly: Boolean) {
        var remaining = purchased
        val rows = db.rawQuery(
            "SELECT id, quantity FROM stock_shortages WHERE material_id = ?" + (if (unownedOnly) " AND work_order_id IS NULL" else "") + " ORDER BY id",
            arrayOf(materialId.toString()),
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getLong(0) to cursor.getDouble(1)) }
        }
        for ((id, quantity) in rows) {
            // Once the amount is used up, later rows stay untouched.
            if (remaining <= EPSILON) break
            // The EPSILON slack deletes a row that differs from the remaining amount only by
            // rounding, so no near-zero row is left behind.
            if (quantity <= remaining + EPSILON) {
                db.delete("stock_shortages", "id = ?", arrayOf(id.toString()))
                remaining -= quantity
            } else {
                // Writes the reduced quantity, which is always above EPSILON here because the row
                // was larger than the remaining amount.
                db.update("stock_shortages", SqlValues().apply { put("quantity", quantity - remaining) }, "id = ?", arrayOf(id.toString()))
                remaining = 0.0
            }
        }
    }

    /**
     * The table and column names are put into the SQL text and come only from the fixed literals
     * passed by the public norm methods.
     */
    private fun norms(table: String, column: String, ownerId: Long): List<StockNorm> =
        db.rawQuery(
            """SELECT n.material_id, m.name, m.unit, n.quantity
           FROM $table n JOIN materials m ON m.id = n.material_id
           WHERE n.$column = ? ORDER BY m.name COLLATE NOCASE""",
            arrayOf(ownerId.toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        StockNorm(
                            materialId = cursor.getLong(0),
                            materialName = cursor.getString(1),
                            unit = StockUnit.of(cursor.getString(2)),
                            quantity = cursor.getDouble(3),
                        ),
                    )
                }
            }
        }

    /**
     * Upserts through CONFLICT_REPLACE on the table's composite primary key, so saving the same
     * pair again overwrites the quantity.
     */
    private fun setNorm(table: String, column: String, ownerId: Long, materialId: Long, quantity: Double?) {
        require(quantity == null || quantity > 0) { "Норма должна быть больше нуля" }
        if (quantity == null) {
            db.delete(table, "$column = ? AND material_id = ?", arrayOf(ownerId.toString(), materialId.toString()))
        } else {
            db.insertWithOnConflict(
                table,
                null,
                SqlValues().apply {
                    put(column, ownerId)
                    put("material_id", materialId)
                    put("quantity", quantity)
                },
                SqlDatabase.CONFLICT_REPLACE,
            )
        }
    }

    /**
     * The quantity is stored exactly as given with its sign, and the comment is trimmed. The new
     * row id is returned, and callers store it as an item's movement_id.
     */
    private fun insertMovement(
        materialId: Long,
        type: StockMovementType,
        quantity: Double,
        priceMinor: Long?,
        supplierId: Long?,
        orderId: Long?,
        comment: String,
        auto: Boolean,
        timestamp: String,
        documentId: Long? = null,
    ): Long {
        val values = SqlValues().apply {
            put("material_id", materialId)
            put("type", type.db)
            put("quantity", quantity)
            if (priceMinor != null) put("price_minor", priceMinor) else putNull("price_minor")
            if (supplierId != null) put("supplier_id", supplierId) else putNull("supplier_id")
            if (orderId != null) put("work_order_id", orderId) else putNull("work_order_id")
            put("comment", comment.trim())
            put("auto", if (auto) 1 else 0)
            put("created_at_utc", timestamp)
            if (documentId != null) put("document_id", documentId) else putNull("document_id")
        }
        return db.insertOrThrow("stock_movements", null, values).also { check(it > 0) }
    }

    /**
     * The column positions follow the SELECT list in selectMaterials, so changing one means
     * changing the other.
     */
    private fun materialFrom(cursor: SqlCursor): StockMaterial = StockMaterial(
        id = cursor.getLong(0),
        name = cursor.getString(1),
        unit = StockUnit.of(cursor.getString(2)),
        minStock = if (cursor.isNull(3)) null else cursor.getDouble(3),
        isActive = cursor.getInt(4) == 1,
        stock = cursor.getDouble(5),
        sectionId = if (!cursor.isNull(6)) cursor.getLong(6) else null,
        sectionName = cursor.getString(7),
        article = cursor.getString(8),
    )

    /**
     * The column positions match the SELECT lists in movements and orderMovements, including
     * document_id as the last column.
     */
    private fun movementFrom(cursor: SqlCursor): StockMovement = StockMovement(
        id = cursor.getLong(0),
        materialId = cursor.getLong(1),
        type = StockMovementType.of(cursor.getString(2)),
        quantity = cursor.getDouble(3),
        priceMinor = if (cursor.isNull(4)) null else cursor.getLong(4),
        supplierName = cursor.getString(5),
        workOrderId = if (cursor.isNull(6)) null else cursor.getLong(6),
        workOrderNumber = cursor.getString(7),
        comment = cursor.getString(8),
        auto = cursor.getInt(9) == 1,
        createdAtUtc = cursor.getString(10),
        documentId = if (cursor.isNull(11)) null else cursor.getLong(11),
    )

    /**
     * Computes each material's stock with a subquery per row; a material without a section gets an
     * empty section name.
     */
    private val selectMaterials = """SELECT m.id, m.name, m.unit, m.min_stock, m.is_active,
       COALESCE((SELECT SUM(s.quantity) FROM stock_movements s WHERE s.material_id = m.id), 0),
       m.section_id, COALESCE(sec.name, ''), m.article
FROM materials m LEFT JOIN stock_sections sec ON sec.id = m.section_id"""

    /**
     * Returns null when the key is missing, and settings() turns that into an empty string or a
     * default.
     */
    private fun metaValue(key: String): String? =
        db.rawQuery("SELECT value FROM app_meta WHERE key = ?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * Writes with CONFLICT_REPLACE, so saving a key again overwrites the old value instead of
     * failing on a unique key.
     */
    private fun putMetaValue(key: String, value: String) {
        db.insertWithOnConflict(
            "app_meta",
            null,
            SqlValues().apply {
                put("key", key)
                put("value", value)
            },
            SqlDatabase.CONFLICT_REPLACE,
        )
    }
}
