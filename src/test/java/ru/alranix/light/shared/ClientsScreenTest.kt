/*
 * Exercises the clients screen and the doctors directory against the scene's store, one flow per
 * test. The flows cover adding, searching, editing and deleting clients, attaching doctors, own
 * prices, payments and invoices. Data a flow depends on, such as clients, orders and payments, is
 * written straight to the store first, and each check reads the store back after the UI step.
 * Amounts are held in minor units, a hundred to the rouble, so 4000 entered shows as 4 000 ₽ and
 * is stored as 400 000.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import ru.alranix.light.data.Scene

class ClientsScreenTest : Scene(rounds = 1) {
    /**
     * Sharing an invoice reports success at once, so sending one finishes without a real share
     * target.
     */
    private fun show(content: @Composable () -> Unit = { ClientsScreen(store) }) = show(AppServices(shareInvoice = { _, done -> done(Result.success(Unit)) }), content = content)

    /**
     * Creates an order for the client at the given price and completes it, so it counts toward the
     * debt and can be invoiced. Returns the id of the first order the store lists for the client.
     */
    private fun completedOrder(client: Long, priceMinor: Long): Long {
        f.await { store.createWorkOrder(client, WorkOrderDraft(null, "Петров", "В работе", "", "Коронка", 1, priceMinor, null).copy(dueDate = "01.02.2030"), it) }
        val id = store.workOrders(client).first().id
        f.await { store.completeWorkOrder(id, it) }
        return id
    }

    @Test
    fun clientIsAddedFoundEditedAndDeletedOnceNothingRefersToIt() {
        f.client("Дента")
        show()
        click("Клиент")
        enter("Название", "Улыбка")
        click("Сохранить")
        waitFor { find("Улыбка") }
        enter("Поиск", "улыб")
        assertNull(find("Дента"))

        click("Улыбка")
        click("Изменить")
        enter("Телефон", "+7 900")
        click("Сохранить")
        waitFor { find("+7 900") }
        val id = store.list().single { it.name == "Улыбка" }.id
        assertEquals("+7 900", store.list().single { it.id == id }.phone)

        f.await { store.createWorkOrder(id, WorkOrderDraft(null, "", "В работе", "", "Коронка", 1, 100, null).copy(dueDate = "01.02.2030"), it) }
        click("Удалить клиента")
        click("Подтвердить")
        // The order written directly to the store makes the delete fail with a count of what still
        // refers to the client. Removing that order lets the second attempt go through.
        waitFor { find("Клиента нельзя удалить, у него есть: заказ-наряды (1).") }
        f.await { store.deleteWorkOrder(store.workOrders(id).single().id, it) }
        click("Удалить клиента")
        click("Подтвердить")
        // The search text «улыб» is still in place, so once Улыбка is deleted the list is empty
        // while Дента remains in the store.
        waitFor { find("Ничего не найдено") }
        assertEquals(listOf("Дента"), store.list().map { it.name })
    }

    @Test
    fun doctorFromTheDirectoryIsAttachedToTheClient() {
        val clinic = f.client("Улыбка")
        f.await { store.createContact(f.client("Дента"), ClientContactDraft("Иванова А. А.", "", "", "Ортопед", ""), it) }
        show()
        click("Улыбка")
        click("Врачи")
        click("Из справочника")
        click("Иванова А. А.")
        // The doctor was created under Дента, and the check is that picking it from the directory
        // also adds a contact to Улыбка.
        idleUntil { find("Иванова А. А.") != null && store.contacts(clinic).isNotEmpty() }
        assertEquals(listOf("Иванова А. А."), store.contacts(clinic).map { it.fullName })
    }

    @Test
    fun doctorCreatedInTheDirectoryWorksInTheChosenClinic() {
        val clinic = f.client("Улыбка")
        show { DoctorsDirectoryScreen(store, {}, mutableStateOf(false), mutableStateOf(null)) }
        click("Врач")
        enter("ФИО", "Петров П. П.")
        click("Клиника")
        click("Улыбка")
        click("Сохранить")
        idleUntil { find("Петров П. П.") != null && find("Поиск") != null }
        assertEquals(listOf("Петров П. П."), store.contacts(clinic).map { it.fullName })
    }

    @Test
    fun ownPriceIsSavedForTheChosenService() {
        val client = f.client("Улыбка")
        f.await { store.savePriceService(null, "Коронка", 500_000, true, onResult = it) }
        show()
        click("Улыбка")
        click("Свои цены")
        click("Добавить цену")
        enter("Цена", "4500")
        click("Услуга")
        click("Коронка")
        click("Сохранить")
        waitFor { find("4 500 ₽") }
        // 4500 typed in roubles becomes 450 000 minor units, stored against the service picked
        // from the list.
        assertEquals(listOf("Коронка" to 450_000L), store.individualPrices(client).map { it.name to it.priceMinor })
    }

    @Test
    fun paymentLowersTheDebtShownAndIsListed() {
        val client = f.client("Улыбка")
        completedOrder(client, 1_000_000)
        show()
        click("Улыбка")
        assertNotNull(find("10 000 ₽"))
        click("Внести оплату")
        enter("Сумма", "4000")
        click("Сохранить")
        waitFor { find("6 000 ₽") }
        // Worked through: the order is 1 000 000 and the payment 400 000, leaving 600 000, which
        // is the 6 000 ₽ on screen.
        assertEquals(600_000L, store.debtMinor(client))
        click("Оплаты")
        assertNotNull(find("4 000 ₽"))
    }

    @Test
    fun invoiceListsWhatEachOrderStillOwes() {
        val client = f.client("Улыбка")
        val first = completedOrder(client, 1_000_000)
        completedOrder(client, 300_000)
        val today = store.financeSnapshot().today
        f.await { store.saveFinanceTransaction(FinanceTransactionDraft(kind = FinanceKind.Income, date = today, amountMinor = 400_000, clientId = client, paymentOrderId = first), it) }
        show()
        click("Улыбка")
        click("Выставить счёт")
        enter("Номер счёта", "7")
        click("Выбрать все сданные")
        click("Отправить")
        idleUntil { find("Отправить счёт") == null }
        click("Счета")
        click("Счёт № 7")
        // The first order owed 1 000 000 and has 400 000 paid against it, so it shows 6 000 ₽. The
        // second shows its full 3 000 ₽, and the paid 4 000 ₽ appears nowhere.
        assertNotNull(find("6 000 ₽"))
        assertNotNull(find("3 000 ₽"))
        assertNull(find("4 000 ₽"))
    }

    @Test
    fun requiredInvoiceNumbersAreGivenPerClientWhenSent() {
        val client = f.client("Улыбка")
        completedOrder(client, 1_000_000)
        f.await { store.saveInvoiceSettings(InvoiceSettings(numberRequired = true, perClient = true), it) }
        show()
        click("Улыбка")
        click("Выставить счёт")
        see("Номер присвоится автоматически: ID клиента\\номер счёта")
        assertNull(find("Номер счёта"))
        click("Выбрать все сданные")
        click("Отправить")
        idleUntil { find("Отправить счёт") == null }
        click("Счета")
        // With per-client numbering the number is the client id, a backslash, then that client's
        // invoice count, here 1 for the first invoice.
        see("Счёт № $client\\1")
    }
}
