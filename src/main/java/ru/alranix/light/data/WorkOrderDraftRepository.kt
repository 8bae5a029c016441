/*
 * Keeps unsaved work-order drafts in three database tables. The draft fields go as one JSON
 * payload row per draft key, and attached files go into a file table with their bytes split across
 * a chunk table. Keys are "new", "new:" plus hex digits and hyphens, or "edit:<id>" for an
 * existing order. Discard, list, save and readByKey each check that a key fits its order id before
 * reading or writing. migrate must have created the tables first; save then writes payload and
 * files, readByKey rebuilds both, and list returns payloads only.
 */
package ru.alranix.light.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.alranix.light.shared.OrderFileDraft
import ru.alranix.light.shared.SavedWorkOrderDraft
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.WorkOrderItemDraft
import ru.alranix.light.shared.WorkOrderOperationDraft
import ru.alranix.light.shared.hasContent
import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues
import ru.alranix.light.sql.transaction

class WorkOrderDraftRepository(private val db: SqlDatabase) {
    /**
     * A draft for order 42 gets key "edit:42"; with no order id the default key is the single slot
     * "new".
     */
    private fun key(orderId: Long?) = orderId?.let { "edit:$it" } ?: "new"
    private fun validateKey(draftKey: String, orderId: Long?) {
        // Without an order id the key may be "new" or "new:" followed by 1 to 80 lowercase hex
        // digits or hyphens, so several new-order drafts can coexist; with an id only the exact
        // "edit:<id>" form passes.
        val valid = if (orderId == null) draftKey == "new" || Regex("new:[a-f0-9-]{1,80}").matches(draftKey)
            else draftKey == key(orderId)
        require(valid) { "Некорректный ключ черновика" }
    }

    /** Удаляет черновик с ключом [draftKey] */
    fun discard(orderId: Long?, draftKey: String = key(orderId)) {
        validateKey(draftKey, orderId)
        // Only the draft row is deleted here; the file and chunk tables declare ON DELETE CASCADE
        // back to it in migrate.
        db.delete("work_order_drafts", "draft_key=?", arrayOf(draftKey))
    }

    /**
     * Rows come newest first by the saved_at text, and each draft gets an empty file list, so
     * attachments are only available through readByKey.
     */
    fun list(): List<SavedWorkOrderDraft> = db.rawQuery("SELECT order_id,client_id,payload,saved_at,draft_key FROM work_order_drafts ORDER BY saved_at DESC", null).use { c ->
        buildList {
            while (c.moveToNext()) {
                val id = if (c.isNull(0)) null else c.getLong(0)
                // A stored row whose key does not match its order_id makes the whole listing
                // throw.
                validateKey(c.getString(4), id)
                add(SavedWorkOrderDraft(id, if (c.isNull(1)) null else c.getLong(1), decode(Json.parseToJsonElement(c.getString(2)).asObject(), emptyList()), c.getString(3), c.getString(4)))
            }
        }
    }

    fun save(orderId: Long?, clientId: Long?, draft: WorkOrderDraft) = db.transaction {
        // A key carried by the draft wins over the derived one, so a "new:..." draft keeps its own
        // slot.
        val draftKey = draft.draftKey ?: key(orderId)
        validateKey(draftKey, orderId)
        // A draft with no content and no client counts as abandoned and is deleted instead of
        // stored.
        if (!draft.hasContent() && clientId == null) {
            discard(orderId, draftKey)
            return@transaction
        }
        val values = SqlValues()
        values.put("draft_key", draftKey)
        values.put("order_id", orderId)
        values.put("client_id", clientId)
        values.put("payload", encode(draft).toString())
        values.put("saved_at", nowUtcText())
        // Update first and insert only when no row matched, which gives an upsert on draft_key.
        if (db.update("work_order_drafts", values, "draft_key=?", arrayOf(draftKey)) == 0) {
            db.insertOrThrow("work_order_drafts", null, values)
        }
        val stored = db.rawQuery("SELECT file_id FROM work_order_draft_files WHERE draft_key=?", arrayOf(draftKey)).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }
        // Files are matched by id: stored ids missing from the draft are deleted, and only ids not
        // yet stored are written, so the bytes of an already stored id are never rewritten.
        val wanted = draft.files.map { it.id }.toSet()
        stored.minus(wanted).forEach { db.delete("work_order_draft_files", "draft_key=? AND file_id=?", arrayOf(draftKey, it)) }
        draft.files.filterNot { it.id in stored }.forEach { file ->
            require(file.bytes.size in 1..OrderExtrasRepository.MAX_FILE_BYTES) { "Файл черновика должен быть не больше 50 МБ" }
            db.insertOrThrow("work_order_draft_files", null, SqlValues().apply { put("draft_key", draftKey); put("file_id", file.id); put("name", file.name); put("mime", file.mime); put("size", file.bytes.size) })
            // содержимое пишется частями по 512 КиБ
            var offset = 0; var index = 0
            // Example: 1,200,000 bytes gives chunk 0 and chunk 1 of 524,288 bytes each, then chunk
            // 2 of 151,424 bytes; copyOfRange excludes next, so chunks never overlap.
            while (offset < file.bytes.size) {
                val next = minOf(offset + 524_288, file.bytes.size)
                db.insertOrThrow("work_order_draft_chunks", null, SqlValues().apply { put("draft_key", draftKey); put("file_id", file.id); put("chunk_index", index); put("content", file.bytes.copyOfRange(offset, next)) })
                offset = next
                index++
            }
        }
    }

    fun read(orderId: Long?): SavedWorkOrderDraft? = readByKey(key(orderId))
    fun readByKey(draftKey: String): SavedWorkOrderDraft? {
        // The order id comes from an "edit:" prefix; any other key, or a non-numeric suffix such
        // as "edit:abc", yields null, and validateKey then accepts only new-style keys.
        val orderId = draftKey.takeIf { it.startsWith("edit:") }?.removePrefix("edit:")?.toLongOrNull()
        validateKey(draftKey, orderId)
        return db.rawQuery("SELECT client_id,payload,saved_at FROM work_order_drafts WHERE draft_key=?", arrayOf(draftKey)).use { c ->
            if (!c.moveToFirst()) null else {
                val json = Json.parseToJsonElement(c.getString(1)).asObject()
                // Each file's bytes are rebuilt into an array of its recorded size by copying
                // chunks in chunk_index order. A size outside 1..MAX_FILE_BYTES, a chunk that
                // would overrun the array, or a total short of the size all throw instead of
                // returning a truncated attachment.
                val files = db.rawQuery("SELECT file_id,name,mime,size FROM work_order_draft_files WHERE draft_key=? ORDER BY rowid", arrayOf(draftKey)).use { f ->
                    buildList { while (f.moveToNext()) add(OrderFileDraft(f.getString(0), f.getString(1), f.getString(2), ByteArray(f.getInt(3).takeIf { it in 1..OrderExtrasRepository.MAX_FILE_BYTES } ?: throw IllegalArgumentException("Некорректный размер вложения черновика")).also { bytes -> var at = 0; db.rawQuery("SELECT content FROM work_order_draft_chunks WHERE draft_key=? AND file_id=? ORDER BY chunk_index", arrayOf(draftKey, f.getString(0))).use { chunks -> while (chunks.moveToNext()) { val chunk = chunks.getBlob(0); require(at + chunk.size <= bytes.size) { "Вложение черновика повреждено" }; chunk.copyInto(bytes, at); at += chunk.size } }; check(at == bytes.size) { "Вложение черновика повреждено" } })) }
                }
                // The order id comes from the key, not from the order_id column.
                SavedWorkOrderDraft(orderId, if (c.isNull(0)) null else c.getLong(0), decode(json, files), c.getString(2), draftKey)
            }
        }
    }

    /**
     * Writes a fixed version 1 and every draft field but the file bytes; removed file ids go as a
     * string array, and nullable ids as JSON null, which decode tests with isNullAt before reading
     * a long.
     */
    private fun encode(draft: WorkOrderDraft) = buildJsonObject {
        put("version", 1); put("contactId", draft.contactId); put("patient", draft.patientName); put("status", draft.status); put("dueDate", draft.dueDate); put("dueTime", draft.dueTime); put("fitting", draft.fittingPlanned); put("fittingDate", draft.fittingDate); put("fittingTime", draft.fittingTime)
        put("shade", draft.shade); put("shadeNote", draft.shadeNote); put("photo", draft.hasPatientPhoto); put("teeth", draft.teeth); put("toothMode", draft.toothMode); put("notes", draft.notes)
        putJsonArray("items") { draft.items.forEach { addJsonObject { put("priceId", it.priceItemId); put("name", it.name); put("quantity", it.quantity); put("price", it.unitPriceMinor) } } }
        putJsonArray("operations") { draft.operations.forEach { addJsonObject { put("operationId", it.operationId); put("name", it.name); put("technicianId", it.technicianId); put("quantity", it.quantity); put("price", it.unitPriceMinor) } } }
        putJsonArray("removed") { draft.removedFileIds.forEach { add(it) } }
    }
    private fun decode(json: JsonObject, files: List<OrderFileDraft>): WorkOrderDraft {
        // A payload with no version field is read as version 1; any other version is rejected
        // instead of guessed.
        require(json.optInt("version", 1) == 1) { "Обновите приложение для чтения черновика" }
        val removed = json.requireArray("removed")
        fun id(name: String) = if (json.isNullAt(name)) null else json.requireLong(name)
        // Arguments are positional, so their order must follow the WorkOrderDraft constructor,
        // with dueTime and the fitting fields coming after the operations list.
        return WorkOrderDraft(id("contactId"), json.requireString("patient"), json.requireString("status"), json.requireString("dueDate"), json.requireString("shade"),
            json.requireString("shadeNote"), json.requireBoolean("photo"), json.requireString("teeth"), json.requireString("toothMode"), json.requireString("notes"),
            json.requireArray("items").map { it.asObject().let { item -> WorkOrderItemDraft(if (item.isNullAt("priceId")) null else item.requireLong("priceId"), item.requireString("name"), item.requireInt("quantity"), item.requireLong("price")) } },
            json.requireArray("operations").map { it.asObject().let { operation -> WorkOrderOperationDraft(if (operation.isNullAt("operationId")) null else operation.requireLong("operationId"), operation.requireString("name"), if (operation.isNullAt("technicianId")) null else operation.requireLong("technicianId"), operation.requireInt("quantity"), operation.requireLong("price")) } },
            json.requireString("dueTime"), json.requireBoolean("fitting"), json.requireString("fittingDate"), json.requireString("fittingTime"),
            files, removed.mapTo(mutableSetOf()) { (it as JsonPrimitive).content })
    }
    companion object { fun migrate(db: SqlDatabase) {
        // A draft row is removed when its work order is deleted and keeps existing with a null
        // client when its client is deleted.
        db.execSQL("CREATE TABLE work_order_drafts(draft_key TEXT PRIMARY KEY NOT NULL,\n                order_id INTEGER REFERENCES work_orders(id) ON DELETE CASCADE,client_id INTEGER REFERENCES clients(id) ON DELETE SET NULL,\n                payload TEXT NOT NULL,saved_at TEXT NOT NULL)")
        db.execSQL("CREATE TABLE work_order_draft_files(draft_key TEXT NOT NULL REFERENCES work_order_drafts(draft_key) ON DELETE CASCADE,\n                file_id TEXT NOT NULL,name TEXT NOT NULL,mime TEXT NOT NULL,size INTEGER NOT NULL,PRIMARY KEY(draft_key,file_id))")
        // Chunks belong to a file row through the composite key (draft_key,file_id), and
        // chunk_index in the primary key keeps each piece's position unique.
        db.execSQL("CREATE TABLE work_order_draft_chunks(draft_key TEXT NOT NULL,file_id TEXT NOT NULL,chunk_index INTEGER NOT NULL,content BLOB NOT NULL,\n                PRIMARY KEY(draft_key,file_id,chunk_index),FOREIGN KEY(draft_key,file_id) REFERENCES work_order_draft_files(draft_key,file_id) ON DELETE CASCADE)")
    } }
}
