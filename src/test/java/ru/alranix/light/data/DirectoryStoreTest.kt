/*
 * Checks the directory part of the client store over the shared WithStore fixture: clients, clinic
 * doctors, technicians with employment and per-operation prices, operations with their sections,
 * services and technicians, and the company profile. Writes report through a callback, so each
 * goes through f.await, which yields the value, or through f.failure, which yields the error
 * message. Deleting a row that others depend on is refused with a message that counts the
 * dependants by kind. Some tests then remove those dependants to show that the deletion succeeds.
 */
package ru.alranix.light.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.alranix.light.shared.ClientContactDraft
import ru.alranix.light.shared.ClientDraft
import ru.alranix.light.shared.CompanyProfile
import ru.alranix.light.shared.OperationDraft
import ru.alranix.light.shared.TechnicianDraft
import ru.alranix.light.shared.WorkOrderDraft

class DirectoryStoreTest : WithStore() {
    @Test
    fun clientsAreCreatedUpdatedAndDeletedUnlessReferenced() {
        // f.client creates a client by name and returns its id.
        val id = f.client("Улыбка")
        // The name is stored trimmed, so " Улыбка+ " reads back as "Улыбка+".
        f.await { store.update(id, ClientDraft(" Улыбка+ ", "ООО Улыбка", "0123", "", "", "", isActive = true, isFavorite = true), it) }
        val client = store.list().single()
        assertEquals(listOf("Улыбка+", "ООО Улыбка", "0123", true), listOf(client.name, client.legalName, client.inn, client.isFavorite))
        // A blank name is refused with the message asking for the client's name.
        assertEquals("Укажите название клиента", f.failure { store.create(ClientDraft(" ", "", "", "", "", "", true, false), it) })

        // dueDate is set with copy, since it is not among the draft's positional arguments.
        f.await { store.createWorkOrder(id, WorkOrderDraft(null, "Петров", "В работе", "", "Коронка", 1, 100, null).copy(dueDate = "01.02.2030"), it) }
        // One order blocks deleting the client; once that order is deleted, the client can be
        // deleted.
        assertEquals("Клиента нельзя удалить, у него есть: заказ-наряды (1).", f.failure { store.delete(id, it) })
        val order = store.allWorkOrders().single().id
        f.await { store.deleteWorkOrder(order, it) }
        f.await { store.delete(id, it) }
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun doctorsAreAttachedToClinicsAndRemovedUnlessTheyHaveOrders() {
        val first = f.client("Первая")
        val second = f.client("Вторая")
        f.await { store.createContact(first, ClientContactDraft("Иванова А. А.", "+7 900", "", "Ортопед", ""), it) }
        val doctor = store.contacts(first).single().id
        // The same doctor row is attached to a second clinic, so contacts(second) lists its id.
        f.await { store.attachDoctorToClinic(second, doctor, it) }
        assertEquals(listOf(doctor), store.contacts(second).map { it.id })
        f.await { store.updateContact(doctor, ClientContactDraft("Иванова А. Б.", "", "", "", ""), it) }
        // allContacts still has a single row, so the update changed the shared doctor rather than
        // adding one.
        assertEquals("Иванова А. Б.", store.allContacts().single().fullName)

        f.await { store.createWorkOrder(second, WorkOrderDraft(doctor, "", "В работе", "", "Коронка", 1, 100, null).copy(dueDate = "01.02.2030"), it) }
        // The contact of the clinic's last order is the doctor.
        assertEquals(doctor, store.lastWorkOrderContactId(second))
        // The order with the second clinic blocks removal there; removal from the first clinic,
        // which has no order, goes through.
        assertEquals("Врача нельзя убрать из клиники, у него есть: заказ-наряды (1).", f.failure { store.removeContactFromClinic(second, doctor, it) })
        f.await { store.removeContactFromClinic(first, doctor, it) }
        assertTrue(store.contacts(first).isEmpty())
        // Deleting the doctor is blocked by the order and by the one remaining clinic link, and
        // each is counted.
        assertEquals("Врача нельзя удалить, у него есть: заказ-наряды (1), привязки к клиникам (1).", f.failure { store.deleteContact(doctor, it) })
    }

    @Test
    fun techniciansKeepEmploymentAndOperationPrices() {
        f.await { store.createTechnician(TechnicianDraft("Сидоров", "Керамист", "", "01.03.2024"), it) }
        val technician = store.technicians().single().id
        // Dismissal keeps hiredAt and sets dismissedAt.
        f.await { store.setTechnicianEmployment(technician, false, "15.04.2025", it) }
        store.technicians().single().let { assertEquals(listOf(false, "01.03.2024", "15.04.2025"), listOf(it.isWorking, it.hiredAt, it.dismissedAt)) }
        // Re-hiring replaces hiredAt with the new date and clears dismissedAt to "".
        f.await { store.setTechnicianEmployment(technician, true, "01.06.2025", it) }
        store.technicians().single().let { assertEquals(listOf(true, "01.06.2025", ""), listOf(it.isWorking, it.hiredAt, it.dismissedAt)) }

        f.await { store.createOperation(OperationDraft("Моделирование", 300, emptyList(), emptyList(), null), it) }
        val operation = store.operations().single().id
        f.await { store.setTechnicianOperationPrice(technician, operation, 450, it) }
        // The second price replaces the first, so the map holds only 500; setting null then
        // removes the entry.
        f.await { store.setTechnicianOperationPrice(technician, operation, 500, it) }
        assertEquals(mapOf(operation to 500L), store.technicianOperationPrices(technician))
        f.await { store.setTechnicianOperationPrice(technician, operation, null, it) }
        assertTrue(store.technicianOperationPrices(technician).isEmpty())
    }

    @Test
    fun operationsKeepTechniciansServicesAndSections() {
        f.await { store.createTechnician(TechnicianDraft("Сидоров", "", "", ""), it) }
        f.await { store.createTechnician(TechnicianDraft("Орлов", "", "", ""), it) }
        // The destructuring relies on technicians() putting Орлов first, though he was created
        // second.
        val (orlov, sidorov) = store.technicians().map { it.id }
        f.await { store.createPriceSection("Керамика", it) }
        f.await { store.savePriceService(null, "Коронка", 1500, true, null, it) }
        val service = store.priceServices(true).single().id
        f.await { store.createOperationSection("Литьё", it) }
        val section = store.operationSections().single().id
        // One operation linked to the service, with Сидоров as its only and default technician, a
        // maximum quantity of 3, and the section.
        f.await { store.createOperation(OperationDraft("Отливка", 200, listOf(service), listOf(sidorov), sidorov, 3, section), it) }
        val operation = store.operations().single()
        assertEquals(listOf(listOf(service), listOf(sidorov), sidorov, 3, section),
            listOf(operation.serviceIds, operation.technicianIds, operation.defaultTechnicianId, operation.maxQuantity, operation.sectionId))

        f.await { store.addTechnicianToOperations(orlov, listOf(operation.id), it) }
        // Unsetting Сидоров leaves only Орлов and clears the default, which was Сидоров.
        f.await { store.setOperationTechnician(operation.id, sidorov, false, it) }
        store.operations().single().let { assertEquals(listOf(orlov), it.technicianIds); assertEquals(null, it.defaultTechnicianId) }
        // Updating with an empty service list also removes the operation from the service's side
        // of the link.
        f.await { store.updateOperation(operation.id, OperationDraft("Отливка", 250, emptyList(), listOf(orlov), null, null, section), it) }
        assertTrue(store.priceServiceOperations(service).isEmpty())

        // A section that still holds an operation cannot be deleted until that operation is
        // deleted.
        assertEquals("Раздел нельзя удалить, в нём есть: операции (1).", f.failure { store.deleteOperationSection(section, it) })
        f.await { store.updateOperationSection(section, "Литьё и пайка", it) }
        assertEquals("Литьё и пайка", store.operationSections().single().name)
        f.await { store.deleteOperation(operation.id, it) }
        f.await { store.deleteOperationSection(section, it) }
        assertTrue(store.operations().isEmpty() && store.operationSections().isEmpty())
    }

    @Test
    fun companyProfileIsSavedAndReadBack() {
        // With nothing saved, the profile reads as a default CompanyProfile.
        assertEquals(CompanyProfile(), store.companyProfile())
        val profile = CompanyProfile(laboratoryName = "Лаборатория", inn = "7700000000", bik = "044525225", correspondentAccount = "301")
        f.await { store.saveCompanyProfile(profile, it) }
        // The second save stores the whole profile with the phone added, and the read equals it
        // field for field.
        f.await { store.saveCompanyProfile(profile.copy(phone = "+7 495"), it) }
        assertEquals(profile.copy(phone = "+7 495"), store.companyProfile())
    }
}
