/*
 * Checks a remote update endpoint, downloads a newer APK of the running app into the cache,
 * verifies it and hands it to the system package installer, publishing each step through one
 * shared `AppUpdateState` flow. `check`, `download` and `prepareInstallation` each claim the same
 * `busy` flag and run on one background executor, so at most one of these jobs runs at a time. A
 * later call is either ignored or only reopens the dialog. A downloaded file is accepted only
 * after `verifyApk` matches its size, SHA-256, package data and signer against the published
 * release and the installed app. Per-account "later" choices live in `UpdatePreferences` and
 * decide whether the dialog or banner reappears.
 */
package ru.alranix.light.updates

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.flow.MutableStateFlow
import ru.alranix.light.shared.AppRelease
import ru.alranix.light.shared.AppUpdateState
import ru.alranix.light.shared.UpdateOrigin
import ru.alranix.light.shared.UpdatePhase
import ru.alranix.light.shared.UpdateServices

/**
 * The connection factory and clock are constructor parameters, so they can be swapped without
 * touching the flow logic; production code goes through `get`, which uses the defaults.
 */
internal class AppUpdater(
    context: Context,
    private val openConnection: (String) -> HttpsURLConnection = { value ->
        URL(value).openConnection() as HttpsURLConnection
    },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Keeps only the application context, so the updater, which lives as long as the process
    // through the companion instance, holds no activity.
    private val context = context.applicationContext as Application
    // Single source of truth for the UI; every job replaces or copies this value, often from the
    // worker thread.
    val state = MutableStateFlow(AppUpdateState())
    private val executor = Executors.newSingleThreadExecutor()
    // Shared by check, download and install preparation; whoever wins `compareAndSet(false, true)`
    // owns the executor until its `finally` clears it.
    private val busy = AtomicBoolean(false)
    // Reset at the start of each download and read by the copy loop, so a `cancel` only affects
    // the download in progress.
    private val cancelled = AtomicBoolean(false)
    private val directory = File(context.cacheDir, "app-updates").apply { mkdirs() }
    private val preferences = UpdatePreferences(context)
    // Account key for the stored "later" choices; "device" is used when no account id is given.
    @Volatile private var account = "device"
    private val pendingLogin = AtomicBoolean(false)
    private val runtime = context.getSharedPreferences("update_runtime", Context.MODE_PRIVATE)
    // The live HTTPS connection, kept so that `cancel` from another thread can disconnect it and
    // break a blocking read.
    @Volatile private var connection: HttpsURLConnection? = null

    // Example: with installed version code 12, `update-12.apk` and `update-7.apk` are deleted and
    // `update-13.apk` is kept; names that do not match the pattern are left alone.
    init {
        // Remove downloaded packages whose version is already installed.
        directory.listFiles()
            ?.filter { file ->
                Regex("update-[0-9]+\\.apk").matches(file.name) &&
                    file.name.removePrefix("update-").removeSuffix(".apk").toLongOrNull()
                        ?.let { it <= version } == true
            }
            ?.forEach { it.delete() }
    }

    // Read fresh from the package manager on every access, with signing data, so comparisons
    // always use the currently installed build.
    private val installed: PackageInfo
        get() = packageInfo(context.packageName)

    private val version: Long
        get() = code(installed)

    // One cache file per version code, so a finished download for the same release is found again
    // by `check` and marked READY without a new download.
    private fun file(release: AppRelease): File =
        File(directory, "update-${release.versionCode}.apk")

    fun services(
        install: () -> Unit,
    ): UpdateServices = UpdateServices(
        state = state,
        check = { check(true) },
        download = { download(install) },
        cancel = ::cancel,
        install = install,
        dismiss = ::dismiss,
        later = ::later,
        showBanner = ::showBanner,
    )

    // Hides only the dialog; the release, phase and banner flag stay, so it can be reopened later.
    fun dismiss() {
        state.value = state.value.copy(visible = false)
    }

    // Reopens a known release from the banner and turns an earlier ERROR into AVAILABLE, so the
    // user can retry. With no release known yet, it starts a manual check instead.
    fun showBanner() {
        if (state.value.release != null) {
            state.value = state.value.copy(
                visible = true,
                phase = if (state.value.phase == UpdatePhase.ERROR) {
                    UpdatePhase.AVAILABLE
                } else {
                    state.value.phase
                },
                origin = UpdateOrigin.BANNER,
            )
        } else {
            check(true)
        }
    }

    // Stores a "not now" choice for this account and version. A choice made from the banner also
    // clears the banner flag, while one made from a manual check is not stored at all. If storing
    // fails, the dialog stays open with an error message.
    fun later() {
        val current = state.value
        val release = current.release ?: run {
            dismiss()
            return
        }
        runCatching {
            if (current.origin != UpdateOrigin.MANUAL) {
                preferences.later(
                    account,
                    release.versionCode,
                    banner = current.origin == UpdateOrigin.BANNER,
                )
            }
        }.onSuccess {
            state.value = current.copy(
                visible = false,
                bannerVisible = current.bannerVisible &&
                    current.origin != UpdateOrigin.BANNER,
            )
        }.onFailure { error ->
            state.value = current.copy(
                message = error.message ?: "Не удалось сохранить выбор обновления",
            )
        }
    }

    // Switching accounts hides both dialog and banner, because the stored "later" choices belong
    // to the previous account; then a silent check runs for the new one.
    fun afterLogin(accountId: String? = null) {
        val next = accountId ?: "device"
        if (account != next) {
            account = next
            state.value = state.value.copy(visible = false, bannerVisible = false)
            // A running check, download or install preparation keeps busy set, so check(false)
            // below returns at once. The flag makes that job rerun the check for the new account.
            if (busy.get()) pendingLogin.set(true)
        }
        check(false)
    }

    // Runs the version check on the executor. A manual call shows the dialog at once, while a
    // login call stays hidden unless the stored choices allow it.
    fun check(manual: Boolean) {
        // A download is already verified and ready, so a manual check just shows it without
        // touching the network.
        if (manual && state.value.phase == UpdatePhase.READY) {
            state.value = state.value.copy(
                visible = true,
                origin = UpdateOrigin.MANUAL,
            )
            return
        }
        // Another job holds the executor; a manual request only brings the current dialog forward
        // instead of queueing a second job.
        if (!busy.compareAndSet(false, true)) {
            if (manual) {
                state.value = state.value.copy(
                    visible = true,
                    origin = UpdateOrigin.MANUAL,
                )
            }
            return
        }
        // Captured so that a result for an account that was switched during the request is not
        // published as the current account's state.
        val accountAtStart = account
        val origin = if (manual) UpdateOrigin.MANUAL else UpdateOrigin.LOGIN
        // Kept for the error path, which can still offer a previously known newer release after a
        // failed check.
        val previous = state.value
        state.value = previous.copy(
            visible = manual,
            phase = UpdatePhase.CHECKING,
            message = "",
            origin = origin,
        )
        executor.execute {
            try {
                runtime.edit().putLong("last_attempt", clock()).apply()
                val http = open("https://updates.example/api/v1/updates/android/latest")
                try {
                    if (http.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        state.value = AppUpdateState(
                            visible = manual || state.value.visible,
                            phase = UpdatePhase.UNAVAILABLE,
                            message = "Обновления пока не опубликованы",
                        )
                    } else if (http.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalArgumentException("Сервер обновлений временно недоступен")
                    } else {
                        // Reads at most one byte past the limit so that oversized responses are detected.
                        val body = http.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(4096)
                            // Example with the 32768-byte limit: a body of exactly 32768 bytes
                            // asks for one more byte, gets -1 and passes; a longer body reaches
                            // 32769 bytes, leaves the loop and fails the `require` below.
                            while (output.size() <= 32768) {
                                val read = input.read(
                                    buffer,
                                    0,
                                    minOf(buffer.size, 32768 + 1 - output.size()),
                                )
                                if (read < 0) break
                                output.write(buffer, 0, read)
                            }
                            output.toByteArray()
                        }
                        require(body.size <= 32768) {
                            "Слишком большой ответ сервера"
                        }
                        val release = UpdateValidation.parse(
                            body.toString(Charsets.UTF_8),
                            Build.VERSION.SDK_INT,
                        )
                        // Only a strictly higher version code counts as an update; an equal or
                        // lower one yields CURRENT.
                        if (release.versionCode > version) {
                            // Below API 28 there is no signing history, so the release certificate
                            // must equal the installed signer set exactly. On 28 and above the
                            // lineage check in `verifyApk` covers rotation instead.
                            val compatible = Build.VERSION.SDK_INT >= 28 ||
                                certificates(installed) == setOf(release.certificateSha256)
                            require(compatible) {
                                "Подпись обновления несовместима с установленным приложением"
                            }
                            // A cached file that no longer verifies is treated as absent, and the
                            // release is offered as AVAILABLE for a fresh download.
                            val ready = file(release).isFile &&
                                runCatching { verifyApk(file(release), release) }.isSuccess
                            val banner = preferences.bannerVersion(accountAtStart) <
                                release.versionCode
                            // A login check stays silent once this account has deferred this
                            // version code or a higher one; a manual check or an already open
                            // dialog always shows the result.
                            val shouldShow = manual || state.value.visible ||
                                preferences.loginVersion(accountAtStart) < release.versionCode
                            if (accountAtStart == account) {
                                state.value = AppUpdateState(
                                    visible = shouldShow,
                                    phase = if (ready) UpdatePhase.READY else UpdatePhase.AVAILABLE,
                                    release = release,
                                    origin = state.value.origin,
                                    bannerVisible = banner,
                                )
                            }
                        } else {
                            state.value = AppUpdateState(
                                visible = manual || state.value.visible,
                                phase = UpdatePhase.CURRENT,
                                message = ("Установлена последняя версия приложения " +
                                    (installed.versionName ?: "")).trim(),
                            )
                        }
                    }
                    // Only reached when no exception was thrown, so `last_success` is written only
                    // for checks that completed.
                    runtime.edit().putLong("last_success", clock()).apply()
                } finally {
                    // The connection is released and unregistered whatever happened, so a later
                    // `cancel` cannot disconnect a stale connection.
                    http.disconnect()
                    connection = null
                }
            } catch (error: Exception) {
                // A failed check keeps a release found earlier only if it is still newer than the
                // installed version.
                val known = previous.release?.takeIf { it.versionCode > version }
                state.value = AppUpdateState(
                    visible = manual || state.value.visible,
                    phase = UpdatePhase.ERROR,
                    release = known,
                    message = error.message(),
                    origin = state.value.origin,
                    bannerVisible = known != null &&
                        preferences.bannerVersion(account) < known.versionCode,
                )
            } finally {
                busy.set(false)
                // A login that arrived while this job ran is served now, after `busy` is free, so
                // that this nested check can claim it.
                if (pendingLogin.getAndSet(false)) check(false)
            }
        }
    }

    // Streams the current release to its cache file on the executor and then runs the full
    // verification. If given, `onReady` is posted to the main thread only when the file ends up
    // READY.
    fun download(onReady: (() -> Unit)? = null) {
        val release = state.value.release ?: return
        if (!busy.compareAndSet(false, true)) return
        cancelled.set(false)
        val origin = state.value.origin
        val banner = state.value.bannerVisible
        state.value = AppUpdateState(
            visible = true,
            phase = UpdatePhase.DOWNLOADING,
            release = release,
            origin = origin,
            bannerVisible = banner,
        )
        executor.execute {
            val target = file(release)
            var ready = false
            try {
                val http = open(release.url)
                try {
                    require(http.responseCode == HttpURLConnection.HTTP_OK) {
                        "Не удалось скачать APK"
                    }
                    val declaredSize = http.contentLengthLong
                    // -1 means the server sent no length, which is allowed; any declared length
                    // must match the release size exactly.
                    require(declaredSize == -1L || declaredSize == release.size) {
                        "Размер APK не совпадает"
                    }
                    http.inputStream.use { input ->
                        UpdateValidation.copyVerified(
                            input = input,
                            target = target,
                            release = release,
                            cancelled = cancelled::get,
                        ) { progress ->
                            state.value = state.value.copy(progress = progress)
                        }
                    }
                    verifyApk(target, release)
                    // A cancel that arrives after the last byte still discards the file, so a
                    // cancelled download never becomes READY.
                    if (cancelled.get()) throw IOException("Скачивание отменено")
                    state.value = AppUpdateState(
                        visible = state.value.visible,
                        phase = UpdatePhase.READY,
                        release = release,
                        progress = 100,
                        origin = origin,
                        bannerVisible = preferences.bannerVersion(account) < release.versionCode,
                    )
                    ready = true
                } finally {
                    http.disconnect()
                    connection = null
                }
            } catch (error: Exception) {
                // Any failure, including cancellation, removes the partial or rejected file, so
                // `file(release)` never holds unverified data for later checks.
                target.delete()
                // A cancel takes the user back to AVAILABLE with a message rather than ERROR, and
                // keeps the banner flag captured at the start.
                state.value = if (cancelled.get()) {
                    AppUpdateState(
                        visible = true,
                        phase = UpdatePhase.AVAILABLE,
                        release = release,
                        message = "Скачивание отменено",
                        origin = origin,
                        bannerVisible = banner,
                    )
                } else {
                    AppUpdateState(
                        visible = true,
                        phase = UpdatePhase.ERROR,
                        release = release,
                        message = error.message(),
                        origin = origin,
                        bannerVisible = preferences.bannerVersion(account) < release.versionCode,
                    )
                }
            } finally {
                busy.set(false)
                // `busy` is cleared before posting, so an install started from `onReady` can claim
                // the flag in `prepareInstallation`.
                if (ready && onReady != null) Handler(Looper.getMainLooper()).post { onReady() }
                if (pendingLogin.getAndSet(false)) check(false)
            }
        }
    }

    // The flag is set before disconnecting, so the read error caused by the disconnect is already
    // seen as a cancellation when the catch block runs.
    fun cancel() {
        cancelled.set(true)
        connection?.disconnect()
    }

    // Verifies the cached APK again on the executor right before installation, because the file
    // may have changed since download. On failure the file is deleted and the state is reset to an
    // ERROR without a release, so a new check is needed.
    fun prepareInstallation(done: (Result<File>) -> Unit) {
        if (!busy.compareAndSet(false, true)) return
        executor.execute {
            val result = installationFile()
            if (result.isFailure) {
                state.value.release?.let { file(it).delete() }
                state.value = AppUpdateState(
                    visible = true,
                    phase = UpdatePhase.ERROR,
                    message = requireNotNull(result.exceptionOrNull()).message(),
                )
            }
            busy.set(false)
            // Called on the executor thread, after `busy` is released; callers that touch UI must
            // switch threads themselves.
            done(result)
            if (pendingLogin.getAndSet(false)) check(false)
        }
    }

    // Fails when nothing is READY or when the file no longer verifies; the exception message
    // becomes the dialog text.
    private fun installationFile(): Result<File> = runCatching {
        val release = state.value.release
            ?: throw IllegalStateException("Сначала скачайте обновление")
        require(state.value.phase == UpdatePhase.READY) { "Сначала скачайте обновление" }
        val target = file(release)
        verifyApk(target, release)
        target
    }

    /**
     * The install prompt: Android's package installer is opened on the verified APK and asks the
     * user itself; a failed check or a missing installer is shown in the dialog.
     */
    fun install(activity: Activity) = prepareInstallation { result ->
        Handler(Looper.getMainLooper()).post {
            result.mapCatching { file ->
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }.onFailure(::installationError)
        }
    }

    // Keeps the current phase and release and only shows the message, so the user can retry the
    // install.
    fun installationError(error: Throwable) {
        state.value = state.value.copy(
            visible = true,
            message = error.message(),
        )
    }

    // Only the fixed metadata endpoint or a URL accepted by `UpdateValidation.safeUrl` is opened;
    // anything else fails the `require`.
    private fun open(url: String): HttpsURLConnection {
        require(url == "https://updates.example/api/v1/updates/android/latest" || UpdateValidation.safeUrl(url))
        return openConnection(url).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed, so the bytes always come from the validated URL; a
            // redirect shows up as a non-200 code and fails.
            instanceFollowRedirects = false
            // Asks for an uncompressed body, so the bytes read and the Content-Length can be
            // compared directly with the release size.
            setRequestProperty("Accept-Encoding", "identity")
            // Registered before any request is made, so `cancel` can already interrupt the
            // connect.
            this@AppUpdater.connection = this
        }
    }

    // Checks run from cheapest to most specific: length, whole-file SHA-256, then the package data
    // parsed by Android, then signers. The first failure throws with its own message.
    internal fun verifyApk(target: File, release: AppRelease) {
        require(target.isFile && target.length() == release.size) { "APK скачан не полностью" }
        val digest = MessageDigest.getInstance("SHA-256")
        target.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest becomes 64 characters to
        // compare with `release.sha256`.
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        require(sha == release.sha256) { "Проверка целостности APK не пройдена" }
        val archive = archiveInfo(target) ?: throw IllegalStateException("Android не распознал APK")
        // The archive must be this app, exactly the announced version and name, newer than what is
        // installed, and built for the announced minimum SDK.
        require(
            archive.packageName == context.packageName &&
                code(archive) == release.versionCode &&
                code(archive) > version &&
                archive.versionName == release.versionName &&
                archive.applicationInfo?.minSdkVersion == release.minSdk,
        ) { "Неподходящая версия APK" }
        val signatures = certificates(archive)
        require(
            signatures == setOf(release.certificateSha256) && descendsFromInstalled(archive),
        ) { "Неверная подпись APK" }
    }

    // True when the archive has exactly the installed signers. On API 28+ it is also true when
    // every installed signer appears in the archive's signing history, which covers key rotation.
    private fun descendsFromInstalled(archive: PackageInfo): Boolean {
        val installedSigners = certificates(installed)
        if (certificates(archive) == installedSigners) return true
        if (Build.VERSION.SDK_INT < 28) return false
        val lineage = archive.signingInfo?.signingCertificateHistory
            ?.map { digestHex(it.toByteArray()) }
            ?.toSet().orEmpty()
        return installedSigners.isNotEmpty() && lineage.containsAll(installedSigners)
    }

    private fun packageInfo(name: String): PackageInfo =
        context.packageManager.getPackageInfo(name, signingFlags())

    private fun archiveInfo(file: File): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags())

    // API 28 added `signingInfo` with history; older releases only have the deprecated
    // `signatures` array, and `certificates` reads whichever field these flags fill.
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    // Returns the hex digests of the signer certificates and throws when there are none, so two
    // empty sets can never compare as equal signers.
    private fun certificates(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val raw = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return raw.orEmpty().map { digestHex(it.toByteArray()) }.toSet().also {
            require(it.isNotEmpty()) { "Не удалось проверить подпись APK" }
        }
    }

    // On API 28+ the long version code, which includes the major part, is used, so comparisons
    // match the values the installer uses.
    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    // Network failures get one generic connection message. Other errors, which are mostly
    // `require` failures, show their own text.
    private fun Throwable.message(): String = when (this) {
        is IOException -> "Не удалось связаться с сервером обновлений. Проверьте интернет и повторите попытку."
        else -> message ?: "Не удалось обновить приложение"
    }

    companion object {
        @Volatile private var instance: AppUpdater? = null

        /**
         * Double-checked locking on the companion, so concurrent first calls still create only one
         * updater, and thus one executor and one state flow.
         */
        fun get(context: Context): AppUpdater = instance ?: synchronized(this) {
            instance ?: AppUpdater(context.applicationContext).also { instance = it }
        }
    }
}
