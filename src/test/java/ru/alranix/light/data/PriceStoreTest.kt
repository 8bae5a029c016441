/*
 * Checks the price catalogue part of the store over the WithStore fixture. It covers sections,
 * services and the ordered operations of each service, links between services and their closure,
 * copies of a service, deletion rules, and per-client prices that take the place of catalogue
 * prices. Writes go through f.await or f.failure, as in the other store tests. Several
 * destructurings rely on the store's listing order, which here follows the alphabetical order of
 * the names, not creation order.
 */
package ru.alranix.light.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.alranix.light.shared.ClientPrice
import ru.alranix.light.shared.OperationDraft
import ru.alranix.light.shared.WorkOrderDraft

class PriceStoreTest : WithStore() {
    @Test
    fun sectionsAndServicesAreCopiedLinkedAndDeletedUnlessUsed() {
        f.await { store.createPriceSection("Керамика", it) }
        f.await { store.createPriceSection("Протезы", it) }
        val (ceramics, prostheses) = store.priceSections().map { it.id }
        f.await { store.savePriceService(null, "Коронка", 1500, true, ceramics, it) }
        f.await { store.savePriceService(null, "Винир", 2000, true, ceramics, it) }
        f.await { store.savePriceService(null, "Бюгель", 9000, true, prostheses, it) }
        // Listed as Бюгель, Винир, Коронка, alphabetically, although they were created in another
        // order.
        val (bugel, veneer, crown) = store.priceServices(false).map { it.id }
        // Only active services of the ceramics section are listed.
        assertEquals(listOf("Винир", "Коронка"), store.priceServices(true, ceramics).map { it.name })
        f.await { store.createOperation(OperationDraft("Моделирование", 300, listOf(crown), emptyList(), null), it) }
        f.await { store.createOperation(OperationDraft("Глазурь", 100, listOf(crown), emptyList(), null), it) }
        val (glaze, modelling) = store.operations().map { it.id }
        // The move places glaze ahead of modelling in crown's operation order.
        f.await { store.movePriceServiceOperation(crown, glaze, true, it) }
        assertEquals(listOf(glaze, modelling), store.priceServiceOperations(crown).map { it.id })

        f.await { store.setPriceServiceLink(crown, veneer, true, it) }
        f.await { store.setPriceServiceLink(veneer, bugel, true, it) }
        // linkedPriceServices gives direct links only, so bugel, linked through veneer, is absent.
        assertEquals(listOf(veneer), store.linkedPriceServices(crown).map { it.id })
        // The closure follows links onward: crown to veneer, then veneer to bugel.
        assertEquals(listOf(veneer, bugel), store.linkedPriceServiceClosure(crown))

        // The copy is named with the " (копия)" suffix and keeps both the operation order and the
        // links.
        val copy = f.await { store.copyPriceService(crown, it) }.id
        assertEquals("Коронка (копия)", store.priceServices(false).single { it.id == copy }.name)
        assertEquals(listOf(glaze, modelling), store.priceServiceOperations(copy).map { it.id })
        assertEquals(listOf(veneer, bugel), store.linkedPriceServiceClosure(copy))
        // Discarding the copy leaves the three original services.
        f.await { store.discardPriceServiceCopy(copy, it) }
        assertEquals(3, store.priceServices(false).size)

        // Two services in ceramics block deleting the section.
        assertEquals("Раздел нельзя удалить, в нём есть: услуги (2).", f.failure { store.deletePriceSection(ceramics, it) })
        // A service used by two operations cannot be deleted; the message suggests turning it off
        // instead.
        assertEquals("Услугу нельзя удалить, она есть в: операции (2). Её можно отключить.", f.failure { store.deletePriceService(crown, it) })
        f.await { store.deactivatePriceService(crown, it) }
        // After deactivation, crown drops out of the active list.
        assertEquals(listOf("Винир"), store.priceServices(true, ceramics).map { it.name })
        f.await { store.removeOperationFromPriceService(crown, glaze, it) }
        f.await { store.removeOperationFromPriceService(crown, modelling, it) }
        f.await { store.deletePriceService(crown, it) }
        // Once crown has no operations it can be deleted, and its links are gone with it.
        assertTrue(store.linkedPriceServices(crown).isEmpty())

        val client = f.client("Улыбка")
        f.await { store.createWorkOrder(client, WorkOrderDraft(null, "", "В работе", "", "Бюгель", 1, 9000, bugel).copy(dueDate = "01.02.2030"), it) }
        // An order that names bugel marks that service usedInOrders.
        assertTrue(store.priceServices(true, prostheses).single().usedInOrders)
    }

    @Test
    fun clientPricesOverrideTheCatalog() {
        f.await { store.savePriceService(null, "Коронка", 1500, true, null, it) }
        f.await { store.savePriceService(null, "Винир", 2000, true, null, it) }
        val (veneer, crown) = store.priceServices(true).map { it.id }
        val client = f.client("Улыбка")
        f.await { store.saveClientPrice(client, crown, 1200, true, it) }
        // The lowercase "винир" matches the service "Винир", so the service name is matched
        // regardless of case.
        f.await { store.saveIndividualPrice(client, "винир", 1800, it) }
        // Both client prices are listed by service name, with their amounts and enabled flags.
        assertEquals(listOf(ClientPrice(veneer, "Винир", 1800, true), ClientPrice(crown, "Коронка", 1200, true)), store.individualPrices(client))
        // Saving with false keeps the row but marks it as not enabled.
        f.await { store.saveClientPrice(client, veneer, 1800, false, it) }
        assertEquals(listOf(ClientPrice(veneer, "Винир", 1800, false), ClientPrice(crown, "Коронка", 1200, true)), store.availableClientPrices(client))

        f.await { store.deleteClientPrice(client, crown, it) }
        f.await { store.deleteClientPrice(client, veneer, it) }
        // With the client prices deleted, the catalogue prices 2000 and 1500 are offered.
        assertEquals(listOf(2000L, 1500L), store.availableClientPrices(client).map { it.priceMinor })
        // addAllClientPrices copies the catalogue prices into client prices.
        f.await { store.addAllClientPrices(client, listOf(veneer, crown), it) }
        assertEquals(listOf(2000L, 1500L), store.individualPrices(client).map { it.priceMinor })
        // A name that is not in the catalogue is refused with a message naming it.
        assertEquals("Услуги «Мост» нет в прайсе", f.failure { store.saveIndividualPrice(client, "Мост", 100, it) })
    }
}
