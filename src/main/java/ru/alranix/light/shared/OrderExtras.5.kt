package ru.alranix.light.shared

import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Result
import kotlin.Unit

private fun OrderNotificationSettingsScreenLambda1(settingsDelegate: MutableState<OrderNotificationSettings>): OrderNotificationSettings {
    return (settingsDelegate as State<OrderNotificationSettings>).value
}
private fun OrderNotificationSettingsScreenLambda2(settingsDelegate: MutableState<OrderNotificationSettings>, settings: OrderNotificationSettings) {
    val value = settings
    val state = settingsDelegate
    (state as MutableState<OrderNotificationSettings>).value = value
}
private fun OrderNotificationSettingsScreenLambda4(reminderTextDelegate: MutableState<String>): String {
    return (reminderTextDelegate as State<String>).value
}
private fun OrderNotificationSettingsScreenLambda5(reminderTextDelegate: MutableState<String>, s: String) {
    val value = s
    val state = reminderTextDelegate
    (state as MutableState<String>).value = value
}
private fun OrderNotificationSettingsScreenLambda7(messageDelegate: MutableState<String?>): String? {
    return (messageDelegate as State<String?>).value
}
private fun OrderNotificationSettingsScreenLambda8(messageDelegate: MutableState<String?>, s: String?) {
    val value = s
    val state = messageDelegate
    (state as MutableState<String?>).value = value
}
private fun OrderNotificationSettingsScreenLambda10(revisionDelegate: MutableIntState): Int {
    return (revisionDelegate as IntState).intValue
}
private fun OrderNotificationSettingsScreenLambda11(revisionDelegate: MutableIntState, i: Int) {
    val value = i
    val state = revisionDelegate
    state.intValue = value
}
/**
 * Applies the new settings to the screen before the store confirms, and does not roll them back if
 * the save fails.
 */
private fun OrderNotificationSettingsScreenSave(store: ClientStore, settingsDelegate: MutableState<OrderNotificationSettings>, revisionDelegate: MutableIntState, messageDelegate: MutableState<String?>, next: OrderNotificationSettings) {
    OrderNotificationSettingsScreenLambda2(settingsDelegate, next)
    // The revision is bumped before the save starts, so the captured version identifies this save.
    // Two quick toggles give versions 1 and 2, and only the callback carrying 2 may touch the
    // message.
    OrderNotificationSettingsScreenLambda11(revisionDelegate, OrderNotificationSettingsScreenLambda10(revisionDelegate) + 1)
    val version = OrderNotificationSettingsScreenLambda10(revisionDelegate)
    store.saveOrderNotificationSettings(next) { result ->
        OrderNotificationSettingsScreenSaveLambda12(version, revisionDelegate, messageDelegate, result)
    }
}
// Only the result of the latest save updates the message; older saves are ignored.
fun OrderNotificationSettingsScreenSaveLambda12(version: Int, revisionDelegate: MutableIntState, messageDelegate: MutableState<String?>, result: Result<*>): Unit {
    if (version == OrderNotificationSettingsScreenLambda10(revisionDelegate)) {
        val e = result.exceptionOrNull()
        // A successful result clears the message to null. A failure shows the exception's message,
        // which can itself be null.
        OrderNotificationSettingsScreenLambda8(messageDelegate, e?.message)
    }
    return Unit
}
private fun OrderNotificationSettingsScreenLambda13(services: AppServices, settingsDelegate: MutableState<OrderNotificationSettings>, store: ClientStore, revisionDelegate: MutableIntState, messageDelegate: MutableState<String?>, it: Boolean): Unit {
    // The toggled flag becomes the first constructor argument of the copy, and every other setting
    // is kept.
    OrderNotificationSettingsScreenSave(store, settingsDelegate, revisionDelegate, messageDelegate, OrderNotificationSettingsScreenLambda1(settingsDelegate).copy(it))
    // Enabling is requested only when switching on. Switching off only saves the setting.
    if (it) {
        services.enableOrderNotifications.invoke()
    }
    return Unit
}
fun SharedOrderFilesDialog(store: ClientStore, count: Int, onSelect: (Long) -> Unit, onCancel: () -> Unit, busy: Boolean, composer: Composer, changed: Int, defaults: Int) {
    val composer1 = composer.startRestartGroup(1394738388)
    sourceInformation(composer1, "C(SharedOrderFilesDialog)N(store,count,onSelect,onCancel,busy)270@19431L88,271@19538L31,272@19622L23,281@20429L67,272@19655L45,272@19709L682,272@19574L923:OrderExtras.kt#8xiif3")
    var dirty = changed
    // Each parameter has a slot in changed and dirty: 6 for store, 48 for count, 384 for onSelect,
    // 3072 for onCancel and 24576 for busy. In each slot the lower bit means unchanged and the
    // upper bit means changed.
    if ((changed and 6) == 0) {
        dirty = dirty or (if (if ((changed and 8) == 0) composer1.changed(store) else composer1.changedInstance(store)) 4 else 2)
    }
    if ((changed and 48) == 0) {
        dirty = dirty or (if (composer1.changed(count)) 32 else 16)
    }
    if ((changed and 384) == 0) {
        dirty = dirty or (if (composer1.changedInstance(onSelect)) 256 else 128)
    }
    if ((changed and 3072) == 0) {
        dirty = dirty or (if (composer1.changedInstance(onCancel)) 2048 else 1024)
    }
    var busyValue = busy
    // Bit 4 of the defaults mask means that busy was not passed and defaults to false.
    val busyDefault = defaults and 16
    if (busyDefault != 0) {
        // A defaulted busy has both of its bits set and is never compared.
        dirty = dirty or 24576
    } else if ((changed and 24576) == 0) {
        dirty = dirty or (if (composer1.changed(busyValue)) 16384 else 8192)
    }
    // 9362 is the unchanged bit of all five slots. The body is skipped only when every argument is
    // unchanged and bit 0 does not force execution.
    if (composer1.shouldExecute((dirty and 9363) != 9362, dirty and 1)) {
        if (busyDefault != 0) {
            busyValue = false
        }
        if (isTraceInProgress()) {
            traceEventStart(1394738388, dirty, -1, "ru.alranix.light.shared.SharedOrderFilesDialog (OrderExtras.kt:269)")
        }
        sourceInformationMarkerStart(composer1, 313799276, "CC(remember):OrderExtras.kt#9igjgp")
        // The list is re-read when store or count changes, so count acts only as a refresh key
        // here.
        val ordersInvalid = ((dirty and 14) == 4 || (dirty and 8) != 0 && composer1.changed(store)) or ((dirty and 112) == 32)
        val cache = composer1
        var cachedOrders = cache.rememberedValue()
        if (ordersInvalid || cachedOrders == Composer.Companion.Empty) {
            val allOrders = store.allWorkOrders()
            val attachable = mutableListOf<WorkOrderSummary>()
            for (order in allOrders) {
                // Only orders whose status allows attaching are kept, so the list can be empty.
                if (isOrderAttachable(order.status)) {
                    attachable.add(order)
                }
            }
            val value = attachable
            cache.updateRememberedValue(value)
            cachedOrders = value
        }
        val orders = cachedOrders as List<WorkOrderSummary>
        sourceInformationMarkerEnd(composer1)
        sourceInformationMarkerStart(composer1, 313802643, "CC(remember):OrderExtras.kt#9igjgp")
        var cachedSearch = composer1.rememberedValue()
        // The search text has no keys, so it starts empty and survives changes to store, count and
        // busy.
        if (cachedSearch == Composer.Companion.Empty) {
            val value = mutableStateOf("")
            composer1.updateRememberedValue(value)
            cachedSearch = value
        }
        val searchDelegate = cachedSearch as MutableState<String>
        sourceInformationMarkerEnd(composer1)
        sourceInformationMarkerStart(composer1, 313805323, "CC(remember):OrderExtras.kt#9igjgp")
        // The dismiss lambda captures busy and onCancel, so it is rebuilt when either changes.
        // Otherwise a stale busy flag would decide whether dismissing is allowed.
        val dismissInvalid = ((57344 and dirty) == 16384) or ((dirty and 7168) == 2048)
        val dismissCache = composer1
        var cachedDismiss = dismissCache.rememberedValue()
        if (dismissInvalid || cachedDismiss == Composer.Companion.Empty) {
            val isBusy = busyValue
            // Dismissal is ignored while busy.
            val value: () -> Unit = {
                if (!isBusy) {
                    onCancel.invoke()
                }
                Unit
            }
            dismissCache.updateRememberedValue(value)
            cachedDismiss = value
        }
        val guardedCancel = cachedDismiss as () -> Unit
        sourceInformationMarkerEnd(composer1)
        val staticContent = `ComposableSingletons$OrderExtrasKt`.`lambda$1001713864`
        val isBusy = busyValue
        AppSheet(guardedCancel, staticContent, null, rememberComposableLambda(1340001414, true,
                { nextComposer: Composer, nextChanged: Int ->
                    SharedOrderFilesDialogLambda5(isBusy, onCancel, nextComposer, nextChanged)
                }
                , composer1, 54), rememberComposableLambda(1509145189, true, { nextComposer: Composer, nextChanged: Int ->
            SharedOrderFilesDialogLambda6(count, nextComposer, nextChanged)
        }
                , composer1, 54), rememberComposableLambda(1678288964, true,
                { nextComposer: Composer, nextChanged: Int ->
                    SharedOrderFilesDialogLambda7(orders, isBusy, onSelect, searchDelegate, nextComposer, nextChanged)
                }
                , composer1, 54), false, null, composer1, 1797168, 132)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer1.skipToGroupEnd()
    }
    val scope = composer1.endRestartGroup()
    if (scope != null) {
        val busyFinal = busyValue
        // The restart passes the original changed and defaults, so a defaulted busy resolves to
        // false again.
        scope.updateScope { nextComposer: Composer, nextChanged: Int ->
            SharedOrderFilesDialogLambda8(store, count, onSelect, onCancel, busyFinal, changed, defaults, nextComposer, nextChanged)
        }
    }
}
private fun SharedOrderFilesDialogLambda2(searchDelegate: MutableState<String>): String {
    return (searchDelegate as State<String>).value
}
private fun SharedOrderFilesDialogLambda3(searchDelegate: MutableState<String>, s: String) {
    val value = s
    val state = searchDelegate
    (state as MutableState<String>).value = value
}
fun SharedOrderFilesDialogLambda6(count: Int, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C272@19657L41:OrderExtras.kt#8xiif3")
    val composer1 = composer
    val flags = changed
    // The title is skipped only when count is unchanged (slot value 2) and bit 0 is clear.
    if (composer1.shouldExecute((flags and 3) != 2, flags and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1509145189, flags, -1, "ru.alranix.light.shared.SharedOrderFilesDialog.<anonymous> (OrderExtras.kt:272)")
        }
        // The count is inserted into the title exactly as given, including zero.
        TextKt.Text_Nvy7gAk("Прикрепить ${count} файлов к наряду", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer1, 0, 0, 262142)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer1.skipToGroupEnd()
    }
}
