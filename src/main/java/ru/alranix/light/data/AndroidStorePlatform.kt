package ru.alranix.light.data

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.alranix.light.FirstWorkOrderSync
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.notifications.OrderNotifications
import ru.alranix.light.security.LocalWriteAccess
import ru.alranix.light.security.ServerTrustedClock
import ru.alranix.light.sql.shared
import ru.alranix.light.sql.SqlDatabase

/**
 * Платформенная часть хранилища для Android: свой single-thread executor,
 * главный поток, база SQLite и файлы вложений. [writeAccess] спрашивается
 * при каждой проверке записи, [clock] даёт доверенное время.
 */
internal class AndroidStorePlatform(
    private val helper: LightDatabase,
    private val writeAccess: () -> LocalWriteAccess,
) : StorePlatform {

    private var wrapped: Pair<SQLiteDatabase, SqlDatabase>? = null

    // single-thread executor гарантирует упорядоченность фоновых операций.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Handler связан с main Looper — для постинга UI-callback'ов с executor-потока.
    private val mainHandler = Handler(Looper.getMainLooper())

    private val clock = ServerTrustedClock(helper.appContext)

    override val files: OrderFileStore = AndroidOrderFileStore.forDatabase(helper.appContext, helper.databaseName)

    /**
     * Если записываемую базу открыть не удалось, берётся база для чтения.
     * Обёртка создаётся заново, только когда helper вернул другой объект базы.
     */
    override val database: SqlDatabase
        get() {
            // The readable database is used only when opening the writable one throws.
            val raw = runCatching { helper.writableDatabase }.getOrElse { helper.readableDatabase }
            val cached = wrapped
            // Identity comparison: the same database object reuses its wrapper instead of wrapping
            // it again.
            if (cached != null && cached.first === raw) return cached.second
            return raw.shared().also { wrapped = raw to it }
        }

    /**
     * Every locked block waits on the same LocalDataLock.monitor, so they run one at a time; a
     * nested call on the same thread does not block.
     */
    override fun <T> locked(block: () -> T): T = synchronized(LocalDataLock.monitor) { block() }

    override fun background(work: () -> Unit) {
        // Tasks run one after another on one thread, in the order submitted.
        executor.execute { work() }
    }

    override fun onMain(work: () -> Unit) {
        // Always queued, even when called on the main thread, so work runs after the caller
        // returns.
        mainHandler.post { work() }
    }

    /**
     * Null when the clock cannot give a trusted time.
     */
    override fun trustedNowUtc(): String? = clock.nowUtcOrNull()

    /**
     * Null means writing is allowed.
     */
    override fun writeBlockedMessage(): String? =
        when (val access = writeAccess()) {
            is LocalWriteAccess.Blocked -> access.message
            LocalWriteAccess.Allowed -> null
        }

    override fun ordersChanged() {
        OrderNotifications.refresh(helper.appContext)
    }

    override fun firstWorkOrderSaved() {
        FirstWorkOrderSync.schedule(helper.appContext)
    }
}
