package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

/** Колбэк выбора файлов: передаёт результат в обработчик карточки заказа. */
internal class OrderFilesReceiver(
    private val onAdded: (List<OrderFileDraft>) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : (Result<List<OrderFileDraft>>) -> Unit {
    /**
     * Forwards every result, success or failure, unchanged to orderFilesReceive with the captured
     * callback and state holders.
     */
    override fun invoke(result: Result<List<OrderFileDraft>>) = orderFilesReceive(onAdded, busy, message, result)
}
