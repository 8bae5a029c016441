/*
 * Builds and evolves the SQLite schema for the application's clients, doctors, work orders, price
 * lists, technicians, operations, payroll and finance data. create lays down the full schema of
 * VERSION for a new database, while upgrade brings an older one forward by running numbered steps
 * in ascending order, each gated on the stored oldVersion. Several private helpers are shared by
 * both paths, so a table they build has the same shape whichever path created it. Repository
 * migrate calls add the remaining tables, and create runs them in the same order as the matching
 * upgrade steps.
 */
package ru.alranix.light.db

import ru.alranix.light.data.BusinessRecordsRepository
import ru.alranix.light.data.FinanceRepository
import ru.alranix.light.data.InvoiceRepository
import ru.alranix.light.data.OrderExtrasRepository
import ru.alranix.light.data.StockRepository
import ru.alranix.light.data.WorkOrderDraftRepository
import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues

/**
 * Holds no state; every method works only through the SqlDatabase it is given.
 */
object LightSchema {
    /**
     * Must equal the highest step handled in upgrade (33); raising it needs a new upgrade step and
     * the same change reflected in create.
     */
    const val VERSION = 33

    /**
     * Builds a fresh schema directly at VERSION, so none of the ALTER steps in upgrade are needed
     * here; each table already carries every column those steps add.
     */
    fun create(db: SqlDatabase) {
        // Shared SQL type for the mandatory created/updated timestamp columns, so all of them stay
        // text and non-null.
        val timestamp = "TEXT NOT NULL"
        db.execSQL(
            """
            CREATE TABLE app_meta (
                key TEXT PRIMARY KEY NOT NULL,
                value TEXT NOT NULL
            )
            """.trimIndent(),
        )
        // company_profile's CHECK(id = 1) lets the table hold at most one row.
        createCompanyProfileTable(db)
        db.execSQL(
            """
            CREATE TABLE clients (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                legal_name TEXT NOT NULL DEFAULT '',
                inn TEXT NOT NULL DEFAULT '',
                phone TEXT NOT NULL DEFAULT '',
                email TEXT NOT NULL DEFAULT '',
                address TEXT NOT NULL DEFAULT '',
                tags TEXT NOT NULL DEFAULT '',
                notes TEXT NOT NULL DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1,
                is_favorite INTEGER NOT NULL DEFAULT 0,
                created_at_utc $timestamp,
                updated_at_utc $timestamp
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE contacts (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_id INTEGER NOT NULL REFERENCES clients(id) ON DELETE CASCADE,
                full_name TEXT NOT NULL,
                phone TEXT NOT NULL DEFAULT '',
                email TEXT NOT NULL DEFAULT '',
                position TEXT NOT NULL DEFAULT '',
                notes TEXT NOT NULL DEFAULT '',
                created_at_utc $timestamp,
                updated_at_utc $timestamp
            )
            """.trimIndent(),
        )
        // Creates doctors and doctor_clinics; the indexes on doctor_clinics below depend on this
        // call having run first.
        createDoctorTables(db)
        // number is UNIQUE, so two orders cannot share a number; a client referenced by an order
        // is declared RESTRICT, while a removed contact only nulls contact_id. due_at_utc is the
        // only nullable timestamp, and completed_at_utc defaults to the empty string instead.
        db.execSQL(
            """
            CREATE TABLE work_orders (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                number TEXT NOT NULL UNIQUE,
                client_id INTEGER NOT NULL REFERENCES clients(id) ON DELETE RESTRICT,
                contact_id INTEGER REFERENCES contacts(id) ON DELETE SET NULL,
                doctor_id INTEGER REFERENCES doctors(id) ON DELETE RESTRICT,
                patient_name TEXT NOT NULL DEFAULT '',
                status TEXT NOT NULL DEFAULT 'new',
                due_at_utc TEXT,
                shade TEXT NOT NULL DEFAULT '',
                shade_note TEXT NOT NULL DEFAULT '',
                has_patient_photo INTEGER NOT NULL DEFAULT 0,
                teeth TEXT NOT NULL DEFAULT '',
                tooth_mode TEXT NOT NULL DEFAULT 'single',
                total_amount_minor INTEGER NOT NULL DEFAULT 0,
                notes TEXT NOT NULL DEFAULT '',
                completed_at_utc TEXT NOT NULL DEFAULT '',
                created_at_utc $timestamp,
                updated_at_utc $timestamp
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE price_lists (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                is_active INTEGER NOT NULL DEFAULT 1,
                created_at_utc $timestamp,
                updated_at_utc $timestamp
            )
            """.trimIndent(),
        )
        // work_order_items is created before price_items even though it references
        // price_items(id); the helper is shared with the version 3 upgrade step.
        createWorkOrderItemsTable(db)
        db.execSQL(
            """
            CREATE TABLE price_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                price_list_id INTEGER NOT NULL REFERENCES price_lists(id) ON DELETE CASCADE,
                name TEXT NOT NULL,
                category TEXT NOT NULL DEFAULT '',
                price_minor INTEGER NOT NULL DEFAULT 0,
                is_active INTEGER NOT NULL DEFAULT 1,
                tags TEXT NOT NULL DEFAULT '',
                created_at_utc $timestamp,
                updated_at_utc $timestamp
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE technicians (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                full_name TEXT NOT NULL,
            phone TEXT NOT NULL DEFAULT '',
            email TEXT NOT NULL DEFAULT '',
            role TEXT NOT NULL DEFAULT '',
            hired_at TEXT NOT NULL DEFAULT '',
            dismissed_at TEXT NOT NULL DEFAULT '',
            is_active INTEGER NOT NULL DEFAULT 1,
                created_at_utc $timestamp,
                updated_at_utc $timestamp
            )
            """.trimIndent(),
        )
        // Also creates operation_sections and includes section_id, so a new database never needs
        // migrateOperationSections.
        createOperationsTables(db)
        createTechnicianOperationPricesTable(db)
        createPriceItemLinksTable(db)
        createWorkOrderOperationsTable(db)
        db.execSQL(
            """
            CREATE TABLE salary_accruals (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                technician_id INTEGER NOT NULL REFERENCES technicians(id) ON DELETE RESTRICT,
                work_order_id INTEGER REFERENCES work_orders(id) ON DELETE SET NULL,
                amount_minor INTEGER NOT NULL,
                accrued_at_utc $timestamp,
                notes TEXT NOT NULL DEFAULT '',
                created_at_utc $timestamp
            )
            """.trimIndent(),
        )
        // The CHECK limits type to exactly 'income' or 'expense'; any other value fails the
        // insert.
        db.execSQL(
            """
            CREATE TABLE finance_transactions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                type TEXT NOT NULL CHECK(type IN ('income', 'expense')),
                category TEXT NOT NULL DEFAULT '',
                amount_minor INTEGER NOT NULL,
                client_id INTEGER REFERENCES clients(id) ON DELETE SET NULL,
                work_order_id INTEGER REFERENCES work_orders(id) ON DELETE SET NULL,
                occurred_at_utc $timestamp,
                notes TEXT NOT NULL DEFAULT '',
                created_at_utc $timestamp
            )
            """.trimIndent(),
        )
        // price_item_id is nullable, so a client price may be either tied to a catalogue item or
        // carry only its own name and price.
        db.execSQL(
            """
            CREATE TABLE client_prices (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_id INTEGER NOT NULL REFERENCES clients(id) ON DELETE CASCADE,
                price_item_id INTEGER REFERENCES price_items(id) ON DELETE CASCADE,
                name TEXT NOT NULL,
                price_minor INTEGER NOT NULL,
                is_active INTEGER NOT NULL DEFAULT 1,
                created_at_utc $timestamp,
                updated_at_utc $timestamp
            )
            """.trimIndent(),
        )
        // entity_type and entity_id point at a row in any table without a foreign key, so the
        // database does not cascade deletes of the owning row to its attachments.
        db.execSQL(
            """
            CREATE TABLE attachments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                entity_type TEXT NOT NULL,
                entity_id INTEGER NOT NULL,
                display_name TEXT NOT NULL,
                mime_type TEXT NOT NULL,
                local_path TEXT NOT NULL,
                size_bytes INTEGER NOT NULL,
                created_at_utc $timestamp
            )
            """.trimIndent(),
        )
        // All index statements run after every table they name has been created above.
        db.execSQL("CREATE INDEX contacts_client_id_idx ON contacts(client_id)")
        db.execSQL("CREATE INDEX doctor_clinics_client_id_idx ON doctor_clinics(client_id)")
        db.execSQL("CREATE INDEX doctor_clinics_doctor_id_idx ON doctor_clinics(doctor_id)")
        db.execSQL("CREATE INDEX work_orders_doctor_id_idx ON work_orders(doctor_id)")
        db.execSQL("CREATE INDEX work_orders_client_id_idx ON work_orders(client_id)")
        db.execSQL("CREATE INDEX work_orders_status_idx ON work_orders(status)")
        db.execSQL("CREATE INDEX work_order_items_work_order_id_idx ON work_order_items(work_order_id)")
        db.execSQL("CREATE INDEX work_order_operations_work_order_id_idx ON work_order_operations(work_order_id)")
        db.execSQL("CREATE INDEX price_items_price_list_id_idx ON price_items(price_list_id)")
        db.execSQL("CREATE INDEX salary_accruals_technician_id_idx ON salary_accruals(technician_id)")
        db.execSQL("CREATE INDEX finance_transactions_occurred_at_idx ON finance_transactions(occurred_at_utc)")
        db.execSQL("CREATE INDEX finance_transactions_client_id_idx ON finance_transactions(client_id)")
        db.execSQL("CREATE INDEX client_prices_client_id_idx ON client_prices(client_id)")
        // The WHERE clause makes this a partial index: each client may have at most one price per
        // catalogue item, while rows with a null price_item_id are not constrained. For example,
        // two rows (client 4, item 9) fail, but two rows (client 4, null) are accepted.
        db.execSQL(
            "CREATE UNIQUE INDEX client_prices_client_service_idx " +
                "ON client_prices(client_id, price_item_id) WHERE price_item_id IS NOT NULL",
        )
        // Repository migrations run in the same order as upgrade steps 19 to 31, so later ones can
        // rely on tables made by earlier ones.
        FinanceRepository.migrate(db)
        FinanceRepository.migrateExpenseCategories(db)
        BusinessRecordsRepository.migrate(db)
        InvoiceRepository.migrate(db)
        OrderExtrasRepository.migrate(db)
        WorkOrderDraftRepository.migrate(db)
        FinanceRepository.migrateExpenseCounterparties(db)
        OrderExtrasRepository.migrateFiles(db)
        StockRepository.migrate(db)
        StockRepository.migrateDocuments(db)
    }

    /**
     * Each block applies to every database older than its version, so a database at version 1
     * passes through all of them in order. Blocks written as an equality or a range exist because
     * a helper called by an earlier block already creates that column, and repeating the ALTER
     * would fail on a duplicate column.
     */
    fun upgrade(db: SqlDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE finance_transactions ADD COLUMN client_id INTEGER REFERENCES clients(id) ON DELETE SET NULL")
            db.execSQL("CREATE INDEX finance_transactions_client_id_idx ON finance_transactions(client_id)")
            // This is the early shape of client_prices; price_item_id and is_active are added by
            // the version 6 block further down, which this database also passes through.
            db.execSQL(
                """
                CREATE TABLE client_prices (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    client_id INTEGER NOT NULL REFERENCES clients(id) ON DELETE CASCADE,
                    name TEXT NOT NULL,
                    price_minor INTEGER NOT NULL,
                    created_at_utc TEXT NOT NULL,
                    updated_at_utc TEXT NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX client_prices_client_id_idx ON client_prices(client_id)")
        }
        if (oldVersion < 3) {
            // The helper already includes price_item_id, so databases below 3 get it here.
            createWorkOrderItemsTable(db)
            db.execSQL("CREATE INDEX work_order_items_work_order_id_idx ON work_order_items(work_order_id)")
        }
        // Only a database at exactly 3 has work_order_items without price_item_id; below 3 the
        // helper above added it, and at 4 or later it is already present.
        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE work_order_items ADD COLUMN price_item_id INTEGER REFERENCES price_items(id) ON DELETE SET NULL")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE price_items ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1")
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE client_prices ADD COLUMN price_item_id INTEGER REFERENCES price_items(id) ON DELETE CASCADE")
            db.execSQL("ALTER TABLE client_prices ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1")
            db.execSQL(
                "CREATE UNIQUE INDEX client_prices_client_service_idx " +
                    "ON client_prices(client_id, price_item_id) WHERE price_item_id IS NOT NULL",
            )
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE technicians ADD COLUMN hired_at TEXT NOT NULL DEFAULT ''")
            // The helper creates operations with default_technician_id, max_quantity and
            // section_id already in place, which is why the later blocks for those columns skip
            // databases below 7.
            createOperationsTables(db)
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE technicians ADD COLUMN dismissed_at TEXT NOT NULL DEFAULT ''")
        }
        // Only databases at 7 or 8 have an operations table lacking this column.
        if (oldVersion in 7..8) {
            db.execSQL("ALTER TABLE operations ADD COLUMN default_technician_id INTEGER REFERENCES technicians(id) ON DELETE SET NULL")
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE work_orders ADD COLUMN shade TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE work_orders ADD COLUMN teeth TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE work_orders ADD COLUMN tooth_mode TEXT NOT NULL DEFAULT 'single'")
            // The helper already includes quantity and unit_price_minor, so the version 10..13
            // block below covers only tables created before that.
            createWorkOrderOperationsTable(db)
            db.execSQL("CREATE INDEX work_order_operations_work_order_id_idx ON work_order_operations(work_order_id)")
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE work_orders ADD COLUMN shade_note TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE work_orders ADD COLUMN has_patient_photo INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE clients ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1")
        }
        if (oldVersion < 13) {
            db.execSQL("ALTER TABLE clients ADD COLUMN is_favorite INTEGER NOT NULL DEFAULT 0")
        }
        // For 10..13 the table exists without these columns; below 10 it was just created with
        // them, and from 14 on they already exist.
        if (oldVersion in 10..13) {
            db.execSQL("ALTER TABLE work_order_operations ADD COLUMN quantity INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE work_order_operations ADD COLUMN unit_price_minor INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE work_orders ADD COLUMN completed_at_utc TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 16) {
            createCompanyProfileTable(db)
        }
        // Range 7..16: below 7 the operations table was created above with max_quantity.
        if (oldVersion in 7..16) {
            db.execSQL("ALTER TABLE operations ADD COLUMN max_quantity INTEGER")
        }
        // Must run after the work_orders and contacts tables exist, since it adds
        // work_orders.doctor_id and reads contacts to fill it.
        if (oldVersion < 18) {
            migrateDoctors(db)
        }
        if (oldVersion < 19) {
            FinanceRepository.migrate(db)
        }
        if (oldVersion < 20) {
            FinanceRepository.migrateExpenseCategories(db)
        }
        if (oldVersion < 21) {
            BusinessRecordsRepository.migrate(db)
        }
        if (oldVersion < 22) {
            InvoiceRepository.migrate(db)
        }
        if (oldVersion < 23) {
            OrderExtrasRepository.migrate(db)
        }
        // From here on, each step also checks newVersion, so an upgrade to an intermediate target
        // stops before steps above that target.
        if (oldVersion < 24 && newVersion >= 24) {
            WorkOrderDraftRepository.migrate(db)
        }
        if (oldVersion < 25 && newVersion >= 25) {
            FinanceRepository.migrateExpenseCounterparties(db)
        }
        if (oldVersion < 26 && newVersion >= 26) {
            OrderExtrasRepository.migrateFiles(db)
        }
        if (oldVersion < 27 && newVersion >= 27) {
            // Below 7 the operations helper has just created operation_price_items with position,
            // so only older link tables need the column and the renumbering.
            if (oldVersion >= 7) {
                db.execSQL("ALTER TABLE operation_price_items ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
                // Number existing links per price item in operation id order.
                db.execSQL(
                    """
                    UPDATE operation_price_items SET position = (
                        SELECT COUNT(*) FROM operation_price_items prior
                        WHERE prior.price_item_id = operation_price_items.price_item_id
                          AND prior.operation_id < operation_price_items.operation_id
                    )
                    """.trimIndent(),
                )
            }
            createPriceItemLinksTable(db)
        }
        if (oldVersion < 28 && newVersion >= 28) {
            createTechnicianOperationPricesTable(db)
        }
        if (oldVersion < 29 && newVersion >= 29) {
            StockRepository.migrate(db)
        }
        // Runs only for a database at exactly 29; databases below 29 take StockRepository.migrate
        // in the step above instead.
        if (oldVersion == 29 && newVersion >= 30) {
            StockRepository.migrateSections(db)
        }
        if (oldVersion < 31 && newVersion >= 31) {
            StockRepository.migrateDocuments(db)
        }
        if (oldVersion < 32 && newVersion >= 32) {
            StockRepository.migrateArticle(db)
        }
        if (oldVersion < 33 && newVersion >= 33) {
            // Also reached by databases that went through the version 7 block, whose operations
            // table already has section_id, so the helper checks before altering.
            migrateOperationSections(db)
        }
    }

    private fun migrateOperationSections(db: SqlDatabase) {
        createOperationSectionsTable(db)
        val hasSectionColumn = db.rawQuery("PRAGMA table_info(operations)", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(1))
            }.contains("section_id")
        }
        if (!hasSectionColumn) {
            db.execSQL("ALTER TABLE operations ADD COLUMN section_id INTEGER REFERENCES operation_sections(id) ON DELETE SET NULL")
        }
    }

    /**
     * IF NOT EXISTS lets both create and migrateDoctors call this without failing on existing
     * tables. doctor_clinics links clinics (clients) to doctors many-to-many; the composite key
     * stores each pair at most once.
     */
    private fun createDoctorTables(db: SqlDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS doctors (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                full_name TEXT NOT NULL,
                phone TEXT NOT NULL DEFAULT '',
                email TEXT NOT NULL DEFAULT '',
                position TEXT NOT NULL DEFAULT '',
                notes TEXT NOT NULL DEFAULT '',
                created_at_utc TEXT NOT NULL,
                updated_at_utc TEXT NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS doctor_clinics (
                client_id INTEGER NOT NULL REFERENCES clients(id) ON DELETE CASCADE,
                doctor_id INTEGER NOT NULL REFERENCES doctors(id) ON DELETE RESTRICT,
                PRIMARY KEY(client_id, doctor_id)
            )
            """.trimIndent(),
        )
    }

    /**
     * Turns each legacy contact into a doctor, merges contacts that look like the same person,
     * links the doctor to the contact's client, and repoints that contact's work orders to the
     * doctor.
     */
    private fun migrateDoctors(db: SqlDatabase) {
        createDoctorTables(db)
        db.execSQL("ALTER TABLE work_orders ADD COLUMN doctor_id INTEGER REFERENCES doctors(id) ON DELETE RESTRICT")

        // Maps an identity key to the doctor id already inserted for it, so merged contacts reuse
        // one row; it lives only for this call.
        val doctorIds = mutableMapOf<String, Long>()
        // Ordering by id means the earliest contact of each merged group supplies the doctor's
        // details.
        db.rawQuery("SELECT id, client_id, full_name, phone, email, position, notes, created_at_utc, updated_at_utc FROM contacts ORDER BY id", null).use { cursor ->
            while (cursor.moveToNext()) {
                val contactId = cursor.getLong(0)
                val clientId = cursor.getLong(1)
                val fullName = cursor.getString(2) ?: ""
                val phone = cursor.getString(3) ?: ""
                val email = cursor.getString(4) ?: ""
                // Contacts with the same name and phone digits (or e-mail) become one doctor.
                val identity = phone.filter(Char::isDigit).takeIf(String::isNotBlank)
                    ?.let { "${fullName.trim().lowercase()}|$it" }
                    ?: email.takeIf(String::isNotBlank)?.let { "${fullName.trim().lowercase()}|${it.trim().lowercase()}" }
                    ?: "legacy:$contactId"
                // getOrPut inserts only for an identity not seen yet; later contacts with the same
                // identity get the stored id and insert nothing.
                val doctorId = doctorIds.getOrPut(identity) {
                    db.insertOrThrow(
                        "doctors",
                        null,
                        SqlValues().apply {
                            put("full_name", fullName)
                            put("phone", phone)
                            put("email", email)
                            put("position", cursor.getString(5) ?: "")
                            put("notes", cursor.getString(6) ?: "")
                            // Null timestamps are stored as the empty string to satisfy the NOT
                            // NULL columns.
                            put("created_at_utc", cursor.getString(7) ?: "")
                            put("updated_at_utc", cursor.getString(8) ?: "")
                        },
                    )
                }
                // INSERT OR IGNORE absorbs the repeated pair produced when two merged contacts
                // belong to the same client.
                db.execSQL("INSERT OR IGNORE INTO doctor_clinics(client_id, doctor_id) VALUES(?, ?)", arrayOf<Any?>(clientId, doctorId))
                // Only work orders tied to this exact contact are updated; orders with a null
                // contact_id keep a null doctor_id.
                db.execSQL("UPDATE work_orders SET doctor_id = ? WHERE contact_id = ?", arrayOf<Any?>(doctorId, contactId))
            }
        }
        // These indexes are created here rather than in createDoctorTables because create builds
        // them separately after all its tables.
        db.execSQL("CREATE INDEX doctor_clinics_client_id_idx ON doctor_clinics(client_id)")
        db.execSQL("CREATE INDEX doctor_clinics_doctor_id_idx ON doctor_clinics(doctor_id)")
        db.execSQL("CREATE INDEX work_orders_doctor_id_idx ON work_orders(doctor_id)")
    }

    /**
     * Called by create and by the version 16 upgrade step; it uses plain CREATE TABLE, so calling
     * it when the table exists would fail.
     */
    private fun createCompanyProfileTable(db: SqlDatabase) {
        db.execSQL(
            """
            CREATE TABLE company_profile (
                id INTEGER PRIMARY KEY CHECK(id = 1),
                logo_base64 TEXT NOT NULL DEFAULT '',
                laboratory_name TEXT NOT NULL DEFAULT '',
                slogan TEXT NOT NULL DEFAULT '',
                phone TEXT NOT NULL DEFAULT '',
                address TEXT NOT NULL DEFAULT '',
                email TEXT NOT NULL DEFAULT '',
                website TEXT NOT NULL DEFAULT '',
                legal_form TEXT NOT NULL DEFAULT '',
                legal_name TEXT NOT NULL DEFAULT '',
                person_name TEXT NOT NULL DEFAULT '',
                inn TEXT NOT NULL DEFAULT '',
                ogrnip TEXT NOT NULL DEFAULT '',
                kpp TEXT NOT NULL DEFAULT '',
                ogrn TEXT NOT NULL DEFAULT '',
                bank_account TEXT NOT NULL DEFAULT '',
                bank_name TEXT NOT NULL DEFAULT '',
                bik TEXT NOT NULL DEFAULT '',
                correspondent_account TEXT NOT NULL DEFAULT ''
            )
            """.trimIndent(),
        )
    }

    /**
     * The CHECK constraints reject a quantity of 0 or less and a negative unit price; removing the
     * referenced price item keeps the line and only nulls price_item_id.
     */
    private fun createWorkOrderItemsTable(db: SqlDatabase) {
        db.execSQL(
            """
            CREATE TABLE work_order_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                work_order_id INTEGER NOT NULL REFERENCES work_orders(id) ON DELETE CASCADE,
                price_item_id INTEGER REFERENCES price_items(id) ON DELETE SET NULL,
                name TEXT NOT NULL,
                quantity INTEGER NOT NULL DEFAULT 1 CHECK(quantity > 0),
                unit_price_minor INTEGER NOT NULL DEFAULT 0 CHECK(unit_price_minor >= 0),
                created_at_utc TEXT NOT NULL,
                updated_at_utc TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Removing an operation or technician keeps the order line with its own name and price,
     * nulling only the reference.
     */
    private fun createWorkOrderOperationsTable(db: SqlDatabase) {
        db.execSQL(
            """
            CREATE TABLE work_order_operations (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                work_order_id INTEGER NOT NULL REFERENCES work_orders(id) ON DELETE CASCADE,
                operation_id INTEGER REFERENCES operations(id) ON DELETE SET NULL,
                name TEXT NOT NULL,
                technician_id INTEGER REFERENCES technicians(id) ON DELETE SET NULL,
                quantity INTEGER NOT NULL DEFAULT 1 CHECK(quantity > 0),
                unit_price_minor INTEGER NOT NULL DEFAULT 0 CHECK(unit_price_minor >= 0),
                created_at_utc TEXT NOT NULL,
                updated_at_utc TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * IF NOT EXISTS because both createOperationsTables and migrateOperationSections call it, and
     * the second may run on a database where the first already did.
     */
    private fun createOperationSectionsTable(db: SqlDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS operation_sections (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                created_at_utc TEXT NOT NULL,
                updated_at_utc TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    private fun createOperationsTables(db: SqlDatabase) {
        // Made first so operations can declare section_id against it, which keeps databases
        // created by the version 7 upgrade on the current shape.
        createOperationSectionsTable(db)
        db.execSQL(
            """
            CREATE TABLE operations (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                price_minor INTEGER NOT NULL DEFAULT 0,
                max_quantity INTEGER,
                default_technician_id INTEGER REFERENCES technicians(id) ON DELETE SET NULL,
                section_id INTEGER REFERENCES operation_sections(id) ON DELETE SET NULL,
                created_at_utc TEXT NOT NULL,
                updated_at_utc TEXT NOT NULL
            )
            """.trimIndent(),
        )
        // The composite key stores each operation/price item pair once; position orders the
        // operations linked to one price item, as numbered by the version 27 step.
        db.execSQL(
            """
            CREATE TABLE operation_price_items (
                operation_id INTEGER NOT NULL REFERENCES operations(id) ON DELETE CASCADE,
                price_item_id INTEGER NOT NULL REFERENCES price_items(id) ON DELETE CASCADE,
                position INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (operation_id, price_item_id)
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE operation_technicians (
                operation_id INTEGER NOT NULL REFERENCES operations(id) ON DELETE CASCADE,
                technician_id INTEGER NOT NULL REFERENCES technicians(id) ON DELETE RESTRICT,
                PRIMARY KEY (operation_id, technician_id)
            )
            """.trimIndent(),
        )
        // Lookups by operation_id are served by the primary keys, whose leading column it is;
        // these indexes cover lookups by the second column.
        db.execSQL("CREATE INDEX operation_price_items_price_item_id_idx ON operation_price_items(price_item_id)")
        db.execSQL("CREATE INDEX operation_technicians_technician_id_idx ON operation_technicians(technician_id)")
    }

    /**
     * Used by both create and the version 28 step; IF NOT EXISTS on the table and its index makes
     * a repeat call harmless. The composite key allows at most one price per technician per
     * operation.
     */
    private fun createTechnicianOperationPricesTable(db: SqlDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS technician_operation_prices (
                operation_id INTEGER NOT NULL REFERENCES operations(id) ON DELETE CASCADE,
                technician_id INTEGER NOT NULL REFERENCES technicians(id) ON DELETE CASCADE,
                price_minor INTEGER NOT NULL CHECK(price_minor >= 0),
                created_at_utc TEXT NOT NULL,
                updated_at_utc TEXT NOT NULL,
                PRIMARY KEY (operation_id, technician_id)
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS technician_operation_prices_technician_id_idx ON technician_operation_prices(technician_id)")
    }

    /**
     * Links one price item to another; the key stores each ordered pair once, so (a, b) and (b, a)
     * are separate rows, and removing either item removes the link.
     */
    private fun createPriceItemLinksTable(db: SqlDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS price_item_links (
                price_item_id INTEGER NOT NULL REFERENCES price_items(id) ON DELETE CASCADE,
                linked_price_item_id INTEGER NOT NULL REFERENCES price_items(id) ON DELETE CASCADE,
                PRIMARY KEY (price_item_id, linked_price_item_id)
            )
            """.trimIndent(),
        )
    }
}
