/*
 * Declares the storage contract for a workshop-style business app: clients and their contacts, a
 * price list with sections and links, technicians, operations, work orders, payments, invoices,
 * finance records and a stock module. Reads return values directly, while most writes report their
 * outcome through a Result callback instead of a return value. The members from financeSnapshot
 * onward are grouped by area, and many of them have default bodies. By default, reads there return
 * empty lists, null or freshly built settings objects, and writes immediately pass a failed Result
 * holding an IllegalStateException. An implementation that lacks those features therefore only has
 * to override what it supports.
 */
package ru.alranix.light.shared

interface ClientStore {
    fun list(): List<Client>
    fun create(draft: ClientDraft, onResult: (Result<Unit>) -> Unit)
    fun update(id: Long, draft: ClientDraft, onResult: (Result<Unit>) -> Unit)
    fun delete(id: Long, onResult: (Result<Unit>) -> Unit)
    fun priceSections(): List<PriceSection>
    /**
     * The sectionId parameter has a null default, so callers can pass only activeOnly.
     */
    fun priceServices(activeOnly: Boolean, sectionId: Long? = null): List<PriceService>
    /**
     * id is nullable, so this one call covers services both with and without an existing id; the
     * result arrives only through onResult.
     */
    fun savePriceService(
        id: Long?,
        name: String,
        priceMinor: Long,
        isActive: Boolean,
        sectionId: Long? = null,
        onResult: (Result<Unit>) -> Unit,
    )
    /**
     * Unlike the other writes here, the callback carries a CopiedPriceService instead of Unit, so
     * the caller gets data back from the copy.
     */
    fun copyPriceService(id: Long, onResult: (Result<CopiedPriceService>) -> Unit)
    fun discardPriceServiceCopy(id: Long, onResult: (Result<Unit>) -> Unit)
    fun createPriceSection(name: String, onResult: (Result<Unit>) -> Unit)
    fun updatePriceSection(id: Long, name: String, onResult: (Result<Unit>) -> Unit)
    fun deletePriceSection(id: Long, onResult: (Result<Unit>) -> Unit)
    fun priceServiceOperations(serviceId: Long): List<Operation>
    fun linkedPriceServices(serviceId: Long): List<PriceService>
    /**
     * Returns plain ids rather than PriceService objects, unlike linkedPriceServices, which takes
     * the same serviceId.
     */
    fun linkedPriceServiceClosure(serviceId: Long): List<Long>
    fun setPriceServiceLink(serviceId: Long, linkedServiceId: Long, linked: Boolean, onResult: (Result<Unit>) -> Unit)
    /**
     * Takes a whole list of price item ids in one call with a single callback, rather than one
     * callback per id.
     */
    fun addAllClientPrices(clientId: Long, priceItemIds: List<Long>, onResult: (Result<Unit>) -> Unit)
    fun addOperationToPriceService(serviceId: Long, operationId: Long, onResult: (Result<Unit>) -> Unit)
    fun removeOperationFromPriceService(serviceId: Long, operationId: Long, onResult: (Result<Unit>) -> Unit)
    /**
     * up is a Boolean, so each call asks for a move of one step in a single direction.
     */
    fun movePriceServiceOperation(serviceId: Long, operationId: Long, up: Boolean, onResult: (Result<Unit>) -> Unit)
    fun deactivatePriceService(id: Long, onResult: (Result<Unit>) -> Unit)
    fun deletePriceService(id: Long, onResult: (Result<Unit>) -> Unit)
    fun contacts(clientId: Long): List<ClientContact>
    fun allContacts(): List<ClientContact>
    fun createContact(clientId: Long, draft: ClientContactDraft, onResult: (Result<Unit>) -> Unit)
    fun updateContact(contactId: Long, draft: ClientContactDraft, onResult: (Result<Unit>) -> Unit)
    fun attachDoctorToClinic(clientId: Long, doctorId: Long, onResult: (Result<Unit>) -> Unit)
    fun removeContactFromClinic(clientId: Long, contactId: Long, onResult: (Result<Unit>) -> Unit)
    fun deleteContact(contactId: Long, onResult: (Result<Unit>) -> Unit)
    fun technicians(): List<Technician>
    fun createTechnician(draft: TechnicianDraft, onResult: (Result<Unit>) -> Unit)
    fun updateTechnician(id: Long, draft: TechnicianDraft, onResult: (Result<Unit>) -> Unit)
    fun setTechnicianEmployment(id: Long, isWorking: Boolean, employmentDate: String, onResult: (Result<Unit>) -> Unit)
    /**
     * Returns a map from one Long to another rather than a list; the setter below takes a nullable
     * priceMinor.
     */
    fun technicianOperationPrices(technicianId: Long): Map<Long, Long>
    fun setTechnicianOperationPrice(
        technicianId: Long,
        operationId: Long,
        priceMinor: Long?,
        onResult: (Result<Unit>) -> Unit,
    )
    fun operations(): List<Operation>
    fun createOperation(draft: OperationDraft, onResult: (Result<Unit>) -> Unit)
    fun updateOperation(id: Long, draft: OperationDraft, onResult: (Result<Unit>) -> Unit)
    fun setOperationTechnician(operationId: Long, technicianId: Long, attached: Boolean, onResult: (Result<Unit>) -> Unit)
    /**
     * Batch counterpart of setOperationTechnician: one technician and many operation ids, with one
     * result.
     */
    fun addTechnicianToOperations(technicianId: Long, operationIds: List<Long>, onResult: (Result<Unit>) -> Unit)
    fun deleteOperation(id: Long, onResult: (Result<Unit>) -> Unit)
    fun workOrders(clientId: Long): List<ClientWorkOrder>
    fun allWorkOrders(): List<WorkOrderSummary>
    /**
     * Three number-related reads sit side by side: a String number, a Long counter and a String
     * prefix; saveWorkOrderNumberSettings writes the prefix and counter together.
     */
    fun nextWorkOrderNumber(): String
    fun workOrderLastNumber(): Long
    fun workOrderPrefix(): String
    fun saveWorkOrderNumberSettings(prefix: String, lastNumber: Long, onResult: (Result<Unit>) -> Unit)
    /**
     * Returns null when the store has no contact id to give for the client.
     */
    fun lastWorkOrderContactId(clientId: Long): Long?
    fun createWorkOrder(clientId: Long, draft: WorkOrderDraft, onResult: (Result<Unit>) -> Unit)
    fun workOrder(id: Long): WorkOrder
    /**
     * Takes clientId alongside the order id, so an update carries the client explicitly.
     */
    fun updateWorkOrder(id: Long, clientId: Long, draft: WorkOrderDraft, onResult: (Result<Unit>) -> Unit)
    fun setWorkOrderFitting(id: Long, fitting: Boolean, onResult: (Result<Unit>) -> Unit)
    fun completeWorkOrder(id: Long, onResult: (Result<Unit>) -> Unit)
    fun reopenWorkOrder(id: Long, onResult: (Result<Unit>) -> Unit)
    fun deleteWorkOrder(id: Long, onResult: (Result<Unit>) -> Unit)
    fun debtMinor(clientId: Long): Long
    fun payments(clientId: Long): List<ClientPayment>
    fun recordPayment(clientId: Long, amountMinor: Long, onResult: (Result<Unit>) -> Unit)
    fun individualPrices(clientId: Long): List<ClientPrice>
    fun saveIndividualPrice(clientId: Long, name: String, priceMinor: Long, onResult: (Result<Unit>) -> Unit)
    fun availableClientPrices(clientId: Long): List<ClientPrice>
    fun saveClientPrice(clientId: Long, priceItemId: Long, priceMinor: Long, isActive: Boolean, onResult: (Result<Unit>) -> Unit)
    fun deleteClientPrice(clientId: Long, priceItemId: Long, onResult: (Result<Unit>) -> Unit)
    fun companyProfile(): CompanyProfile
    fun saveCompanyProfile(profile: CompanyProfile, onResult: (Result<Unit>) -> Unit)

    // Финансы
    fun financeSnapshot(): FinanceSnapshot
    fun counterparties(): List<Counterparty>
    fun expenseCategories(): List<ExpenseCategory>
    fun saveCounterparty(id: Long?, type: CounterpartyType, name: String, onResult: (Result<Unit>) -> Unit)
    fun saveExpenseCategory(id: Long?, name: String, onResult: (Result<Unit>) -> Unit)
    fun saveFinanceTransaction(draft: FinanceTransactionDraft, onResult: (Result<Unit>) -> Unit)
    /**
     * By default returns null for any orderId, including the null default.
     */
    fun savedWorkOrderDraft(orderId: Long? = null): SavedWorkOrderDraft? = null
    /**
     * Scans workOrderDrafts and takes the first draft whose draftKey equals key, so with duplicate
     * keys the earlier entry wins. With the default empty workOrderDrafts, it always returns null.
     */
    fun savedWorkOrderDraftByKey(key: String): SavedWorkOrderDraft? = workOrderDrafts().firstOrNull { it.draftKey == key }
    fun workOrderDrafts(): List<SavedWorkOrderDraft> = emptyList()
    /**
     * By default reports success without keeping anything, so a later savedWorkOrderDraft or
     * workOrderDrafts still returns null or an empty list.
     */
    fun saveWorkOrderDraft(orderId: Long?, clientId: Long?, draft: WorkOrderDraft, done: (Result<Unit>) -> Unit) = done(Result.success(Unit))
    fun discardWorkOrderDraft(orderId: Long?, done: (Result<Unit>) -> Unit) = done(Result.success(Unit))
    /**
     * Turns a key into an order id before discarding. For "edit:42", removePrefix gives "42",
     * which parses to 42. For "17", nothing is removed and 17 is used. For a key such as "new"
     * that is not a number, toLongOrNull gives null, so discardWorkOrderDraft(null) runs.
     */
    fun discardWorkOrderDraftByKey(key: String, done: (Result<Unit>) -> Unit) = discardWorkOrderDraft(key.removePrefix("edit:").toLongOrNull(), done)
    fun orderNotificationSettings(): OrderNotificationSettings = OrderNotificationSettings()
    /**
     * updateOrderNotificationSettings below calls this with an empty callback, so under this
     * default the failure it reports is dropped and the caller sees nothing.
     */
    fun saveOrderNotificationSettings(settings: OrderNotificationSettings, done: (Result<Unit>) -> Unit) = done(Result.failure(IllegalStateException("Недоступно")))
    /**
     * Saves without a callback; with refreshPlannedAlerts the planned order alerts are rebuilt from
     * the saved settings.
     */
    fun updateOrderNotificationSettings(settings: OrderNotificationSettings, refreshPlannedAlerts: Boolean) = saveOrderNotificationSettings(settings) {}
    /**
     * File ids are Strings here, while addOrderFiles takes a Long order id; both fail by default.
     */
    fun readOrderFile(id: String, done: (Result<ByteArray>) -> Unit) = done(Result.failure(IllegalStateException("Недоступно")))
    fun addOrderFiles(id: Long, files: List<OrderFileDraft>, done: (Result<Unit>) -> Unit) = done(Result.failure(IllegalStateException("Недоступно")))
    /**
     * Has no default body, so every implementation must supply it, even though the members around
     * it are defaulted.
     */
    fun orderHistory(orderId: Long): List<OrderHistoryEntry>

    /**
     * The invoice group follows the same pattern: default settings and an empty invoice list, with
     * failing writes.
     */
    fun invoiceSettings(): InvoiceSettings = InvoiceSettings()
    fun saveInvoiceSettings(settings: InvoiceSettings, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun invoices(clientId: Long): List<SavedInvoice> = emptyList()
    /**
     * The callback carries the SavedInvoice produced from the given InvoiceData rather than Unit.
     */
    fun prepareInvoice(data: InvoiceData, onResult: (Result<SavedInvoice>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun markInvoiceSent(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun payInvoice(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun deleteInvoice(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    /**
     * Deletion needs the CounterpartyType as well as the id, matching saveCounterparty, which also
     * takes a type.
     */
    fun deleteCounterparty(id: Long, type: CounterpartyType, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun deleteFinanceTransaction(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))

    // Раздел «Склад»
    fun operationSections(): List<OperationSection> = emptyList()
    fun createOperationSection(name: String, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun updateOperationSection(id: Long, name: String, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun deleteOperationSection(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    /**
     * includeArchived defaults to false, so a call with no argument passes false.
     */
    fun stockMaterials(includeArchived: Boolean = false): List<StockMaterial> = emptyList()
    fun stockMovements(materialId: Long): List<StockMovement> = emptyList()
    fun stockOrderMovements(orderId: Long): List<StockMovement> = emptyList()
    fun stockShortages(): List<StockShortage> = emptyList()
    fun deleteStockShortage(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun stockSettings(): StockSettings = StockSettings()
    fun saveStockSettings(settings: StockSettings, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    /**
     * The callback carries a Long rather than Unit; minStock and sectionId may be null.
     */
    fun saveStockMaterial(id: Long?, name: String, article: String, unit: StockUnit, minStock: Double?, sectionId: Long?, onResult: (Result<Long>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun setStockMaterialActive(id: Long, active: Boolean, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun stockSections(): List<StockSection> = emptyList()
    fun saveStockSection(id: Long?, name: String, onResult: (Result<Long>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun deleteStockSection(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    /**
     * Quantities in stock calls are Doubles, so fractional amounts fit; the price and supplier may
     * be null.
     */
    fun stockPurchase(materialId: Long, quantity: Double, priceMinor: Long?, supplierId: Long?, comment: String, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    /**
     * Takes a targetStock value rather than a quantity to add or remove, unlike stockPurchase and
     * stockConsumeManual.
     */
    fun stockAdjust(materialId: Long, targetStock: Double, comment: String, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun stockConsumeManual(materialId: Long, quantity: Double, orderId: Long?, comment: String, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun deleteStockMovement(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun serviceStockNorms(serviceId: Long): List<StockNorm> = emptyList()
    fun operationStockNorms(operationId: Long): List<StockNorm> = emptyList()
    /**
     * quantity is nullable here, unlike stockPurchase, where the quantity is required.
     */
    fun setServiceStockNorm(serviceId: Long, materialId: Long, quantity: Double?, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun setOperationStockNorm(operationId: Long, materialId: Long, quantity: Double?, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    /**
     * The range bounds are passed as Strings named for UTC; the default returns an empty report.
     */
    fun stockReport(fromUtc: String, toUtc: String): List<StockReportRow> = emptyList()
    fun stockOrderConsumptionReport(fromUtc: String, toUtc: String): List<StockOrderConsumption> = emptyList()

    /**
     * status defaults to null, so a call with no argument passes null.
     */
    fun stockDocuments(status: StockDocumentStatus? = null): List<StockDocument> = emptyList()
    fun stockDocument(id: Long): StockDocument? = null
    /**
     * The callback yields a Long. Document items refer to a documentId, so that id is needed
     * before saveStockDocumentItem can be called. A null itemId in saveStockDocumentItem is
     * allowed alongside an existing one.
     */
    fun saveStockDocument(id: Long?, type: StockDocumentType, supplierId: Long?, docNumber: String, docDate: String, comment: String, onResult: (Result<Long>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun saveStockDocumentItem(documentId: Long, itemId: Long?, materialId: Long, quantity: Double, priceMinor: Long?, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun deleteStockDocumentItem(documentId: Long, itemId: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    /**
     * Status changes go through their own call rather than through saveStockDocument, which has no
     * status parameter.
     */
    fun setStockDocumentStatus(id: Long, status: StockDocumentStatus, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
    fun deleteStockDocument(id: Long, onResult: (Result<Unit>) -> Unit) = onResult(Result.failure(IllegalStateException("Недоступно")))
}
