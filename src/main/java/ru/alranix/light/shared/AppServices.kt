/*
 * Collects the platform-dependent operations that the shared UI calls (export, support chat, order
 * files and photos, account and license flows, announcements, consents) into one immutable holder.
 * Most members are functions that take their inputs plus a completion callback receiving a Result,
 * so each platform can answer asynchronously. The UI reaches the holder through LocalAppServices.
 * The app root provides its own instance there, and otherwise the composition local falls back to
 * AppServices() built entirely from defaults. Because the local is static, providing a different
 * instance recomposes the whole subtree below it instead of only tracking individual reads.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Each default callback-style member calls done right away, before it returns, and passes a
 * failure wrapping IllegalStateException with a user-facing message. The one exception is
 * loadAnnouncements, which succeeds with an empty list so that a missing server simply shows no
 * items. The other kinds of defaults are no-ops (the enable and open actions, and
 * saveSecuritySettings, which discards its input), notificationsAvailable set to false, and
 * securitySettings building a fresh SecuritySettings() on each call. Members typed nullable
 * (previewOrderPhoto, accessStatus, updates, passwordChange, print, openPaymentSite) default to
 * null, which lets callers tell an absent feature apart from one that fails.
 */
class AppServices(
    val shareInvoice: (InvoiceData, (Result<Unit>) -> Unit) -> Unit = { _, done ->
        done(Result.failure(IllegalStateException("Экспорт недоступен")))
    },
    val loadPlan: ((Result<AccountPlan?>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Нет данных о тарифе")))
    },
    val loadSupport: ((Result<List<SupportMessage>>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val sendSupport: (String, String, String, (Result<Unit>) -> Unit) -> Unit = { _, _, _, done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val loadThread: (String, Int, (Result<SupportThread>) -> Unit) -> Unit = { _, _, done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val sendThread: (String, String, String, (Result<Unit>) -> Unit) -> Unit = { _, _, _, done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val attachSupport: (String, (Result<Unit>) -> Unit) -> Unit = { _, done ->
        done(Result.failure(IllegalStateException("Вложения недоступны")))
    },
    val saveSupport: (ChatAttachment, (Result<Unit>) -> Unit) -> Unit = { _, done ->
        done(Result.failure(IllegalStateException("Вложения недоступны")))
    },
    val enableNotifications: () -> Unit = {},
    val notificationsAvailable: Boolean = false,
    val pickOrderFiles: ((Result<List<OrderFileDraft>>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Выбор файлов недоступен")))
    },
    val openOrderFile: (String, String, ByteArray, (Result<Unit>) -> Unit) -> Unit = { _, _, _, done ->
        done(Result.failure(IllegalStateException("Просмотр недоступен")))
    },
    val enableOrderNotifications: () -> Unit = {},
    val openOrderNotificationPermissions: () -> Unit = {},
    val orderNotificationPermissionsLabel: String = "Разрешения Android для уведомлений",
    val orderNotificationPermissionsHint: String =
        "Откроет системные настройки: разрешите уведомления и точное время, иначе напоминания могут опаздывать.",
    val backup: BackupServices = BackupServices(),
    val securitySettings: () -> SecuritySettings = { SecuritySettings() },
    val saveSecuritySettings: (SecuritySettings) -> Unit = {},
    val decodeOrderPhoto: (ByteArray, Int, (Result<ImageBitmap>) -> Unit) -> Unit =
        { _, _, done -> done(Result.failure(IllegalStateException("Просмотр фото недоступен"))) },
    val previewOrderPhoto: ((String, Int, (Result<ImageBitmap>) -> Unit) -> Unit)? = null,
    val requestAccountDeletion: ((Result<String>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val confirmAccountDeletion: (String, String, (Result<Unit>) -> Unit) -> Unit = { _, _, done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val requestInstallationRecovery: ((Result<String>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Восстановление недоступно")))
    },
    val confirmInstallationRecovery: (String, String, (Result<Unit>) -> Unit) -> Unit =
        { _, _, done -> done(Result.failure(IllegalStateException("Восстановление недоступно"))) },
    // Выбор фото заказа, отдельно от pickOrderFiles.
    val pickOrderPhotos: ((Result<List<OrderFileDraft>>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Выбор фото недоступен")))
    },
    val takeOrderPhoto: ((Result<List<OrderFileDraft>>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Камера недоступна")))
    },
    val accessStatus: (() -> AccessStatus)? = null,
    val requestLocalDataWipe: ((Result<String>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Недоступно")))
    },
    val confirmLocalDataWipe: (String, String, (Result<Unit>) -> Unit) -> Unit = { _, _, done ->
        done(Result.failure(IllegalStateException("Недоступно")))
    },
    val verifyEmailCode: (String, String, String, (Result<Unit>) -> Unit) -> Unit = { _, _, _, done ->
        done(Result.failure(IllegalStateException("Подтверждение почты недоступно")))
    },
    val requestLicenseRelease: ((Result<String>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Перенос недоступен")))
    },
    val confirmLicenseRelease: (String, String, (Result<Unit>) -> Unit) -> Unit = { _, _, done ->
        done(Result.failure(IllegalStateException("Перенос недоступен")))
    },
    val updates: UpdateServices? = null,
    val appVersionName: String = "",
    val loadAnnouncements: ((Result<List<Announcement>>) -> Unit) -> Unit = { done ->
        done(Result.success(emptyList()))
    },
    val loadRoadmap: ((Result<Roadmap?>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val markAnnouncementRead: (String, (Result<Unit>) -> Unit) -> Unit = { _, done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val loadConsents: ((Result<MailingConsents?>) -> Unit) -> Unit = { done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val saveConsents: (MailingConsents, (Result<MailingConsents?>) -> Unit) -> Unit = { _, done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val redeemPromo: (String, String, (Result<String>) -> Unit) -> Unit = { _, _, done ->
        done(Result.failure(IllegalStateException("Сервер недоступен")))
    },
    val passwordChange: PasswordChangeServices? = null,
    val print: PrintServices? = null,
    val openPaymentSite: (() -> Unit)? = null,
)

/** Сервисы приложения; корень приложения подставляет свои, по умолчанию — AppServices() с отказами. */
val LocalAppServices = staticCompositionLocalOf { AppServices() }
