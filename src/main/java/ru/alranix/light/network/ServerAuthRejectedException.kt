package ru.alranix.light.network

import org.json.JSONObject

/** Отказ сервера авторизации с кодом ошибки [detail]. */
open class ServerAuthRejectedException(
    val status: Int,
    val detail: String,
    message: String,
    val body: JSONObject? = null,
) : IllegalStateException(message) {

    /**
     * Derives the message from detail and status, and leaves body null.
     */
    constructor(status: Int, detail: String) :
        this(status, detail, messageForServerError(detail, status))

    /** Ответ 401 завершает сессию. */
    val endsSession: Boolean get() = status == 401
}
