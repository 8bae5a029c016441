package ru.alranix.light.network

import java.util.Locale

/** Переводит серверную причину отказа промокода в русский текст; для неизвестной причины — null. */
fun promoRejection(detail: String): String? = when (detail) {
    "verified_account_required" -> "Подтвердите email аккаунта, затем повторите."
    "promo_limit_reached" -> "Этот промокод уже использован."
    "too_many_promo_attempts" -> "Слишком много неверных промокодов. Попробуйте через час."
    "promo_unavailable" -> "Промокод не найден или больше не действует. Проверьте, как он написан."
    "active_license_required" -> "Промокод продлевает действующую лицензию, а её сейчас нет."
    "promo_payment_required" -> "Это промокод на скидку. Введите его при оплате на сайте shop.example/pay/ — скидка учтётся в сумме."
    else -> null
}

/** Цена в копейках → «1 234,50 ₽»; копейки показываем только когда есть ненулевые. */
fun rubles(minor: Long): String {
    // 123450 → "1 234" with a non-breaking space for grouping.
    val whole = java.lang.String.format(Locale.ROOT, "%,d", minor / 100).replace(',', '\u00A0')
    // 123450 % 100 = 50 → ",50"; 123400 → "".
    val kopecks = if (minor % 100 == 0L) "" else java.lang.String.format(",%02d", minor % 100)
    // The non-breaking space keeps ₽ on the number's line.
    return "$whole$kopecks\u00A0₽"
}
