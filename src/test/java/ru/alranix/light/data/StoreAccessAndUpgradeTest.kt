/*
 * Exercises SqlClientStore through StoreFixture in two ways. The first test sets the fixture's
 * blocked message after one client exists. It then checks that each write entry point fails with
 * that exact message and that no list, profile or client changes. The second test builds an SQLite
 * file by hand with user_version 6 and then opens it through the fixture's SQLiteOpenHelper, so
 * LightSchema.upgrade runs. It then checks that the old client, contact, order and item are still
 * readable and that technicians, operations and salary accrual work on the upgraded file.
 */
package ru.alranix.light.data

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.alranix.light.shared.ClientDraft
import ru.alranix.light.shared.CompanyProfile
import ru.alranix.light.shared.CounterpartyType
import ru.alranix.light.shared.OperationDraft
import ru.alranix.light.shared.TechnicianDraft
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.WorkOrderOperationDraft
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class StoreAccessAndUpgradeTest {
    @Test
    fun everyWriteIsRefusedWithTheMessageWhileBlocked() {
        val f = StoreFixture()
        val store = f.store
        // Created while blocked is still null, so it is the one client the final list must hold
        // and a real id for delete, recordPayment and the order writes.
        val client = f.client("Улыбка")
        // writeBlockedMessage in the fixture's StorePlatform returns this field on every call, so
        // every write from here on should be refused with exactly this text.
        f.blocked = "Срок офлайн-работы закончился."
        val order = WorkOrderDraft(null, "", "В работе", "", "Коронка", 1, 100, null).copy(dueDate = "01.02.2030")
        // Each entry takes the result callback and starts one write, so a single loop can check
        // clients, price sections, technicians, operations, orders, payments, the company profile,
        // counterparties and order drafts alike.
        val writes: List<((Result<Unit>) -> Unit) -> Unit> = listOf(
            { store.create(ClientDraft("Другая", "", "", "", "", "", true, false), it) },
            { store.delete(client, it) },
            { store.createPriceSection("Керамика", it) },
            { store.createTechnician(TechnicianDraft("Сидоров", "", "", ""), it) },
            { store.createOperation(OperationDraft("Отливка", 0, emptyList(), emptyList(), null), it) },
            { store.createWorkOrder(client, order, it) },
            { store.recordPayment(client, 100, it) },
            { store.saveCompanyProfile(CompanyProfile(laboratoryName = "Лаборатория"), it) },
            { store.saveCounterparty(null, CounterpartyType.Supplier, "Поставщик", it) },
            { store.saveWorkOrderDraft(null, client, order, it) },
        )
        // failure idles the main looper until the callback arrives and returns the error message.
        // A write that succeeded would give null and fail this assertEquals.
        writes.forEach { assertEquals("Срок офлайн-работы закончился.", f.failure(it)) }
        // delete(client) was refused as well, so Улыбка is still there and Другая was never added.
        assertEquals(listOf("Улыбка"), store.list().map { it.name })
        // All four sizes are 0: no section, technician, operation or order reached the database,
        // including the order from createWorkOrder.
        assertEquals(listOf(0, 0, 0, 0), listOf(store.priceSections(), store.technicians(), store.operations(), store.allWorkOrders()).map { it.size })
        // Equal to a default CompanyProfile, so the laboratory name from saveCompanyProfile was
        // not stored.
        assertEquals(CompanyProfile(), store.companyProfile())
        f.close()
    }

    /** A database of version 6, before operations and doctors, reaches the current schema with its data. */
    @Test
    fun databaseOfVersionSixIsUpgraded() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db").apply { parentFile?.mkdirs() }, null).use { db ->
            listOf(
                "CREATE TABLE app_meta(key TEXT PRIMARY KEY NOT NULL,value TEXT NOT NULL)",
                "CREATE TABLE clients(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,legal_name TEXT NOT NULL DEFAULT ''," +
                    "inn TEXT NOT NULL DEFAULT '',phone TEXT NOT NULL DEFAULT '',email TEXT NOT NULL DEFAULT '',notes TEXT NOT NULL DEFAULT ''," +
                    "created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)",
                "CREATE TABLE contacts(id INTEGER PRIMARY KEY AUTOINCREMENT,client_id INTEGER NOT NULL,full_name TEXT NOT NULL,phone TEXT NOT NULL DEFAULT ''," +
                    "email TEXT NOT NULL DEFAULT '',position TEXT NOT NULL DEFAULT '',notes TEXT NOT NULL DEFAULT '',created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)",
                "CREATE TABLE work_orders(id INTEGER PRIMARY KEY AUTOINCREMENT,number TEXT NOT NULL UNIQUE,client_id INTEGER NOT NULL,contact_id INTEGER," +
                    "patient_name TEXT NOT NULL DEFAULT '',status TEXT NOT NULL DEFAULT 'new',due_at_utc TEXT,total_amount_minor INTEGER NOT NULL DEFAULT 0," +
                    "notes TEXT NOT NULL DEFAULT '',created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)",
                "CREATE TABLE price_lists(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)",
                "CREATE TABLE price_items(id INTEGER PRIMARY KEY AUTOINCREMENT,price_list_id INTEGER NOT NULL,name TEXT NOT NULL,price_minor INTEGER NOT NULL DEFAULT 0," +
                    "is_active INTEGER NOT NULL DEFAULT 1,created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)",
                "CREATE TABLE technicians(id INTEGER PRIMARY KEY AUTOINCREMENT,full_name TEXT NOT NULL,phone TEXT NOT NULL DEFAULT '',role TEXT NOT NULL DEFAULT ''," +
                    "is_active INTEGER NOT NULL DEFAULT 1,created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)",
                "CREATE TABLE salary_accruals(id INTEGER PRIMARY KEY AUTOINCREMENT,technician_id INTEGER NOT NULL,work_order_id INTEGER,amount_minor INTEGER NOT NULL," +
                    "accrued_at_utc TEXT NOT NULL,notes TEXT NOT NULL DEFAULT '',created_at_utc TEXT NOT NULL)",
                "CREATE TABLE finance_transactions(id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,category TEXT NOT NULL DEFAULT ''," +
                    "amount_minor INTEGER NOT NULL,client_id INTEGER,work_order_id INTEGER,occurred_at_utc TEXT NOT NULL,notes TEXT NOT NULL DEFAULT '',created_at_utc TEXT NOT NULL)",
                "CREATE TABLE client_prices(id INTEGER PRIMARY KEY AUTOINCREMENT,client_id INTEGER NOT NULL,price_item_id INTEGER,name TEXT NOT NULL," +
                    "price_minor INTEGER NOT NULL,is_active INTEGER NOT NULL DEFAULT 1,created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)",
                "CREATE TABLE work_order_items(id INTEGER PRIMARY KEY AUTOINCREMENT,work_order_id INTEGER NOT NULL,price_item_id INTEGER,name TEXT NOT NULL," +
                    "quantity INTEGER NOT NULL DEFAULT 1,unit_price_minor INTEGER NOT NULL DEFAULT 0,created_at_utc TEXT NOT NULL,updated_at_utc TEXT NOT NULL)",
                "INSERT INTO clients(name,created_at_utc,updated_at_utc) VALUES('Улыбка','2020-01-01T00:00:00Z','2020-01-01T00:00:00Z')",
                "INSERT INTO contacts(client_id,full_name,phone,created_at_utc,updated_at_utc) VALUES(1,'Иванова','+7 900','2020-01-01T00:00:00Z','2020-01-01T00:00:00Z')",
                "INSERT INTO work_orders(number,client_id,contact_id,status,due_at_utc,total_amount_minor,created_at_utc,updated_at_utc) " +
                    "VALUES('7',1,1,'В работе','01.02.2020',1500,'2020-01-01T00:00:00Z','2020-01-01T00:00:00Z')",
                "INSERT INTO work_order_items(work_order_id,name,quantity,unit_price_minor,created_at_utc,updated_at_utc) VALUES(1,'Коронка',1,1500,'2020-01-01T00:00:00Z','2020-01-01T00:00:00Z')",
                "PRAGMA user_version=6",
            ).forEach(db::execSQL)
        }
        // The store's database is lazy, so the upgrade runs on the first store call below, not
        // here.
        val f = StoreFixture("old.db")
        val store = f.store
        // The first store access triggers the upgrade. The single old contacts row must come back
        // as the client's one doctor, and single() fails if the upgrade dropped or duplicated it.
        val doctor = store.contacts(1).single()
        assertEquals("Иванова", doctor.fullName)
        // Order number "7", its link to the migrated doctor and the item's unit price of 1500 must
        // all survive the upgrade.
        assertEquals(listOf("7", doctor.id, 1500L), store.workOrder(1).let { listOf(it.number, it.contactId, it.items.single().unitPriceMinor) })
        // Exactly one history entry exists for the pre-existing order after the upgrade.
        assertEquals(listOf("Создание наряда"), store.orderHistory(1).map { it.title })

        f.await { store.createTechnician(TechnicianDraft("Сидоров", "", "", "01.01.2021"), it) }
        val technician = store.technicians().single().id
        f.await { store.createOperation(OperationDraft("Отливка", 200, emptyList(), listOf(technician), technician), it) }
        val operation = store.operations().single()
        assertEquals(technician, operation.defaultTechnicianId)
        val order = store.workOrder(1)
        // The draft marks the order Завершён and adds the operation with quantity 3 at 200 for the
        // technician.
        val draft = WorkOrderDraft(order.contactId, "", "Завершён", order.dueDate, "", "", false, "", "single", "", emptyList(),
            listOf(WorkOrderOperationDraft(operation.id, operation.name, technician, 3, 200)))
        f.await { store.updateWorkOrder(1, 1, draft, it) }
        // Completing the order through the update accrues 3 × 200 = 600 to the technician.
        assertEquals(600L, store.financeSnapshot().salaryBalance(technician))
        f.close()
    }
}
