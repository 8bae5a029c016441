package ru.alranix.light.network

const val SERVER_HOST = "service-host.example"
const val LEGACY_SERVER_HOST = "legacy-host.example"
/**
 * Holds both the current and the legacy host.
 */
val SERVER_LINK_HOSTS = setOf(SERVER_HOST, LEGACY_SERVER_HOST)

const val API_BASE_URL: String = "https://$SERVER_HOST/api/v1"

/** Сайт оплаты. */
const val PAY_SITE_URL: String = "https://$SERVER_HOST/pay/"
