package ru.alranix.light.network

/** Сервер отклонил проверку устройства; хранит HTTP-статус и причину. */
internal class LicenseRejected(val status: Int, val detail: String) :
    IllegalStateException("Сервер отклонил проверку устройства ($status: $detail)")
