package ru.alranix.light.network

private const val SERVER_BASE_URL = "https://license-server.example/api/v1"

/**
 * Definitive only when both the status and the detail match, so a 409 with an unlisted detail, or
 * a listed detail with a 5xx status, does not count as a rejection.
 */
fun definitiveLicenseRejection(status: Int, detail: String): Boolean =
    status in setOf(401, 403, 409) && detail in setOf(
        "account_unavailable", "device_unavailable", "session_inactive",
        "write_device_limit_reached", "license_not_active",
    )

/**
 * Branch order matters: a 404 wins over any detail, while a 401 is checked last, so a known detail
 * sent with 401 still gets its own message.
 */
fun installationRecoveryMessage(status: Int, detail: String): String = when {
    status == 404 -> "Восстановление после переустановки ещё не включено на сервере. Требуется обновление сервера."
    detail == "recovery_code_invalid" -> "Неверный код. Проверьте шесть цифр из письма."
    detail == "recovery_code_expired" -> "Код истёк или исчерпаны пять попыток. Запросите новый код."
    // Any 429 stops here, so the detail branches below it never apply to a 429 response.
    status == 429 || detail == "recovery_code_rate_limited" -> "Код можно отправлять не чаще раза в минуту и пяти раз в час. Повторите позже."
    detail == "email_delivery_unavailable" -> "Не удалось отправить код на почту. Повторите позже."
    detail == "reset_limit_60_days" -> "Восстановление после переустановки уже выполнялось за последние 60 дней. Обратитесь к администратору."
    detail == "recovery_source_ambiguous" -> "Найдено несколько старых установок. Для выбора нужной обратитесь к администратору."
    detail == "recovery_source_unavailable" -> "Не найдена старая установка с действующим разрешением на этом телефоне. Обратитесь к администратору."
    detail == "recovery_device_unavailable" -> "Устройство заблокировано или включён административный режим «Только чтение». Восстановление не снимает эти ограничения. Обратитесь к администратору."
    detail == "recovery_device_mismatch" -> "Старая и новая установки не прошли проверку соответствия. Обратитесь к администратору."
    detail == "recovery_already_writes" -> "У этой установки уже есть право записи. Повторите вход для проверки разрешения."
    detail in setOf("invalid_device_signature", "invalid_or_expired_challenge") -> "Не удалось подтвердить ключ этой установки. Повторите отправку кода."
    status == 401 -> "Сессия завершена. Войдите по email и паролю."
    else -> "Не удалось восстановить право записи. Повторите позже или обратитесь к администратору."
}

/**
 * The 404 and 429 checks here take priority over shared details, because the fallback only sees
 * codes no branch in this function matched.
 */
fun licenseReleaseMessage(status: Int, detail: String): String = when {
    status == 404 -> "Перенос лицензии ещё не включён на сервере. Требуется обновление сервера."
    detail == "release_code_invalid" -> "Неверный код. Проверьте шесть цифр из письма."
    detail == "release_code_expired" -> "Код истёк или исчерпаны пять попыток. Запросите новый код."
    status == 429 || detail == "release_code_rate_limited" -> "Код можно отправлять раз в минуту, не более пяти раз в час. Повторите позже."
    detail == "free_transfer_limit_30_days" -> "Обычный перенос уже выполнялся за последние 30 дней. Повторите позже или обратитесь к администратору."
    detail == "transfer_cooldown_24_hours" -> "После предыдущего переноса ещё не прошло 24 часа. Повторите позже."
    detail in setOf("release_device_unavailable", "release_slot_unavailable") -> "У текущей установки нет действующего места для переноса или её разрешение изменилось. Обратитесь к администратору."
    // Remaining codes are shared with the reinstall recovery flow
    else -> installationRecoveryMessage(status, detail)
}

/**
 * Only the detail is used. Unknown details, including an empty one, get the generic message.
 */
fun licenseRejectionMessage(detail: String): String = when (detail) {
    "invalid_access_token",
    "session_inactive" -> "Сессия завершена. Войдите по email и паролю, затем повторите проверку разрешения."
    "account_unavailable" -> "Аккаунт недоступен. Обратитесь к администратору."
    "license_not_active" -> "Нет действующей лицензии для создания и изменения документов. Обратитесь к администратору для проверки лицензии."
    "device_key_changed",
    "device_key_already_registered" -> "Не удалось подтвердить регистрацию устройства. После переустановки может потребоваться повторная привязка через администратора."
    "device_unavailable" -> "Это устройство заблокировано или его разрешение отозвано. Обратитесь к администратору."
    "write_device_limit_reached" -> "Сервер не разрешил запись: достигнут лимит устройств или включён режим «Только чтение». После переустановки старая установка может занимать место в лицензии — восстановите доступ кнопкой ниже. Если приложение не переустанавливали или установлена административная блокировка, обратитесь к администратору."
    else -> "Сервер не выдал разрешение на создание и изменение документов. Повторите вход; если ошибка сохраняется, обратитесь к администратору."
}

/**
 * Null, empty and whitespace-only input all become "unknown"; other input is trimmed, so "  x1 "
 * gives "x1".
 */
internal fun (String?).orUnknown(): String = this?.trim()?.ifEmpty { null } ?: "unknown"
