package ru.alranix.light.network

const val SERVER_HOST = "service-host.example"
const val LEGACY_SERVER_HOST = "legacy-host.example"
/**
 * Holds both the current and the legacy host.
 */
val SERVER_LINK_HOSTS = setOf(SERVER_HOST, LEGACY_SERVER_HOST)

/** The paths of the links in the server's letters (`https://<host><path>?token=…`), opened in MainActivity. */
const val EMAIL_VERIFICATION_LINK_PATH = "/auth/verify-email"
const val PASSWORD_RESET_LINK_PATH = "/auth/reset-password"

const val API_BASE_URL: String = "https://$SERVER_HOST/api/v1"

/** Сайт оплаты. */
const val PAY_SITE_URL: String = "https://$SERVER_HOST/pay/"
