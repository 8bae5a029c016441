package ru.alranix.light.shared

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Each accessor below only reads or writes .value. Composables that read these states recompose
 * after every write.
 */
private fun readTopic(topic: MutableState<String>): String {
    return topic.value
}

private fun writeTopic(topic: MutableState<String>, s: String) {
    topic.value = s
}

private fun readContactMethod(contactMethod: MutableState<String>): String {
    return contactMethod.value
}

private fun writeContactMethod(contactMethod: MutableState<String>, s: String) {
    contactMethod.value = s
}

private fun readContactPhone(contactPhone: MutableState<String>): String {
    return contactPhone.value
}

private fun writeContactPhone(contactPhone: MutableState<String>, s: String) {
    contactPhone.value = s
}

private fun readContactEmail(contactEmail: MutableState<String>): String {
    return contactEmail.value
}

private fun writeContactEmail(contactEmail: MutableState<String>, s: String) {
    contactEmail.value = s
}

private fun readBody(body: MutableState<String>): String {
    return body.value
}

private fun writeBody(body: MutableState<String>, s: String) {
    body.value = s
}

private fun readRows(rows: MutableState<List<SupportMessage>>): List<SupportMessage> {
    return rows.value
}

private fun writeRows(
    rows: MutableState<List<SupportMessage>>,
    list: List<SupportMessage>
) {
    rows.value = list
}

private fun readSelected(selected: MutableState<SupportMessage?>): SupportMessage? {
    return selected.value
}

internal fun writeSelected(
    selected: MutableState<SupportMessage?>,
    message: SupportMessage?
) {
    selected.value = message
}

private fun readSending(sending: MutableState<Boolean>): Boolean {
    return sending.value
}

private fun writeSending(sending: MutableState<Boolean>, z: Boolean) {
    sending.value = z
}

private fun readLoading(loading: MutableState<Boolean>): Boolean {
    return loading.value
}

private fun writeLoading(loading: MutableState<Boolean>, z: Boolean) {
    loading.value = z
}

private fun readError(error: MutableState<String?>): String? {
    return error.value
}

private fun writeError(error: MutableState<String?>, s: String?) {
    error.value = s
}

private fun readNotice(notice: MutableState<String?>): String? {
    return notice.value
}

private fun writeNotice(notice: MutableState<String?>, s: String?) {
    notice.value = s
}

private fun readRequestKey(requestKey: MutableState<String>): String {
    return requestKey.value
}

private fun writeRequestKey(requestKey: MutableState<String>, s: String) {
    requestKey.value = s
}

// Fetches the support messages and stores either the rows or the failure message.
private fun reloadSupport(
    api: AppServices,
    loading: MutableState<Boolean>,
    rows: MutableState<List<SupportMessage>>,
    error: MutableState<String?>
) {
    // Loading is set before the request starts, so it is already true even if the callback runs at
    // once. reloadResult clears it.
    writeLoading(loading, true)
    api.loadSupport { result ->
        reloadResult(loading, rows, error, result)
    }
}

private fun reloadResult(
    loading: MutableState<Boolean>,
    rows: MutableState<List<SupportMessage>>,
    error: MutableState<String?>,
    result: Result<List<SupportMessage>>
) {
    // Cleared first, on success and failure alike, so loading never stays true after a reply.
    writeLoading(loading, false)
    if (result.isSuccess) {
        // The cast yields a non-null list only because isSuccess was checked. On failure, rows
        // keep their previous content.
        val list = result.getOrNull() as List<SupportMessage>
        writeRows(rows, list)
    }
    // A failure whose exception has no message stores null, which looks the same as no error.
    val it = result.exceptionOrNull()
    if (it != null) {
        writeError(error, it.message)
    }
}

// Back link, disabled while a message is being sent.
@Composable
private fun LazyItemScope.supportBackItem(onBack: () -> Unit, sending: MutableState<Boolean>) {
    // The last argument enables the link and is the inverse of sending.
    BackLink("Ещё", onBack, !readSending(sending))
}
