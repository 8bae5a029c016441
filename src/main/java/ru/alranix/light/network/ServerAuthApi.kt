package ru.alranix.light.network

private const val AUTH_SERVER_BASE_URL = "https://${SERVER_HOST}/api/v1"

/**
 * Maps a server detail code to a user message. An unknown code falls back on the status: 500 and
 * above means the server is unavailable, and anything lower asks the user to check the input. For
 * example, ("foo", 503) gives the server message, and ("foo", 400) gives the input message.
 */
internal fun messageForServerError(detail: String, statusCode: Int): String = when (detail) {
    "invalid_credentials" -> "Неверный email или пароль."
    "authentication_unavailable" -> "Сервер авторизации временно недоступен. Повторите попытку позже."
    "too_many_login_attempts" -> "Слишком много попыток входа. Повторите через 15 минут."
    "account_unavailable" -> "Учётная запись недоступна. Обратитесь в поддержку."
    "email_not_verified" -> "Подтвердите email кодом из письма, затем войдите."
    "email_code_rate_limited" -> "Отправлено слишком много кодов. Повторите запрос через час."
    "email_code_cooldown" -> "Код можно отправлять не чаще раза в минуту. Повторите позже."
    "password_change_required" -> "Требуется сменить пароль."
    "password_change_same_password" -> "Новый пароль должен отличаться от прежнего."
    "password_change_not_required" -> "Пароль уже изменён. Войдите с новым паролем."
    "password_change_code_invalid" -> "Неверный код. Проверьте шесть цифр из письма."
    "password_change_code_expired" -> "Код истёк или исчерпаны пять попыток. Запросите новый код."
    "invalid_refresh_token" -> "Сессия завершена. Войдите в приложение снова."
    "invalid_email" -> "Укажите корректный email."
    "email_domain_not_allowed" -> "Используйте email на домене .ru, .рф, .рус, .su, .moscow или .москва."
    "email_already_registered" -> "Пользователь с таким email уже зарегистрирован. Войдите или восстановите пароль."
    "email_delivery_unavailable" -> "Не удалось отправить письмо. Повторите попытку позже."
    "email_verification_code_invalid_or_expired" -> "Код неверный, истёк или исчерпаны пять попыток. Запросите новый код."
    "password_reset_link_invalid" -> "Ссылка восстановления недействительна или её срок истёк."
    "email_verification_link_invalid" -> "Ссылка подтверждения недействительна или её срок истёк."
    "registration_conflict" -> "Не удалось завершить регистрацию. Повторите попытку позже."
    else -> if (statusCode >= 500) {
        "Сервер временно недоступен. Повторите попытку позже."
    } else {
        "Не удалось выполнить запрос. Проверьте введённые данные."
    }
}

/** Признак отсутствия сохранённой сессии. */
const val NO_SAVED_SESSION: String = "no_saved_session"
