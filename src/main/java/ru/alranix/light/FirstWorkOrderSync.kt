/*
 * Reports the creation time of an account's first work order to the server until the server
 * accepts it. schedule checks on a single-thread executor whether the active account's database
 * holds an unacknowledged value, and if so it queues a persisted JobScheduler job that needs any
 * network. run reads that value through pending and sends it through AccountServicesApi. On
 * success it records the value through acknowledge. Database access holds LocalDataLock.monitor,
 * and the account is checked again after each wait. done receives true when a database step or the
 * report fails, and false when there is nothing to do or the work was stopped.
 */
package ru.alranix.light

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.Executors
import ru.alranix.light.data.LocalDataLock
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.network.AccountServicesApi
import ru.alranix.light.network.ServerAuthApi

object FirstWorkOrderSync {
    const val FIRST = "first_work_order_created_at"
    const val ACK = "first_work_order_reported_at"
    private const val JOB_ID = 80226
    /**
     * One thread runs schedule, run and the report callback's database work in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun schedule(context: Context) {
        val app = context.applicationContext
        executor.execute {
            val auth = ServerAuthApi(app)
            val accountId = auth.activeAccountId() ?: return@execute
            if (AccountDeletion.isDeleted(app, accountId)) return@execute
            val file = app.getDatabasePath(LightDatabase.accountDatabaseName(accountId))
            if (!file.exists()) return@execute
            val pending = runCatching {
                synchronized(LocalDataLock.monitor) {
                    LightDatabase(app, file.name).use { pending(it.writableDatabase) != null }
                }
            }.getOrDefault(true)
            // Another account may have become active while the database was read.
            if (!pending || auth.activeAccountId() != accountId) {
                return@execute
            }
            val scheduler = app.getSystemService(JobScheduler::class.java) ?: return@execute
            // A job that is already queued is kept, because scheduling the same ID again would
            // replace it and reset its backoff.
            if (scheduler.getPendingJob(JOB_ID) != null) return@execute
            val component = ComponentName(app, FirstWorkOrderJob::class.java)
            scheduler.schedule(JobInfo.Builder(JOB_ID, component)
                .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(15 * 60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
        }
    }

    // Returns the first work-order timestamp not yet reported to the server, or null.
    internal fun pending(database: SQLiteDatabase): String? {
        val recorded = database.rawQuery(
            "SELECT value FROM app_meta WHERE key=?", arrayOf(FIRST)
        ).use { if (it.moveToFirst()) it.getString(0) else null }
        // A stored FIRST value wins over the live minimum, so deleting the earliest order later
        // does not change what is reported.
        val firstUtc = recorded
            ?: database.rawQuery("SELECT MIN(created_at_utc) FROM work_orders", null)
                .use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null } ?: return null
        if (recorded == null) {
            // OR IGNORE keeps any row that already exists.
            database.execSQL("INSERT OR IGNORE INTO app_meta(key,value) VALUES(?,?)", arrayOf(FIRST, firstUtc))
        }
        val acknowledged = database.rawQuery(
            "SELECT value FROM app_meta WHERE key=?", arrayOf(ACK)
        ).use { if (it.moveToFirst()) it.getString(0) else null }
        // With FIRST = T and ACK = T the result is null. With ACK absent or different, the result
        // is T.
        return firstUtc.takeIf { it != acknowledged }
    }

    internal fun acknowledge(database: SQLiteDatabase, createdAt: String) {
        database.execSQL("INSERT OR REPLACE INTO app_meta(key,value) VALUES(?,?)", arrayOf(ACK, createdAt))
    }

    internal fun run(context: Context, stopped: () -> Boolean, done: (Boolean) -> Unit) {
        val app = context.applicationContext
        val auth = ServerAuthApi(app)
        executor.execute {
            val accountId = auth.activeAccountId()
            if (accountId == null || AccountDeletion.isDeleted(app, accountId) || stopped()) {
                done(false); return@execute
            }
            val file = app.getDatabasePath(LightDatabase.accountDatabaseName(accountId))
            if (!file.exists()) { done(false); return@execute }
            val createdAt = runCatching {
                synchronized(LocalDataLock.monitor) {
                    LightDatabase(app, file.name).use { pending(it.readableDatabase) }
                }
            }.getOrElse { done(true); return@execute } ?: run { done(false); return@execute }
            if (stopped()) { done(false); return@execute }
            AccountServicesApi(app, auth).reportFirstWorkOrder(createdAt) { result ->
                executor.execute {
                    if (stopped() || auth.activeAccountId() != accountId || AccountDeletion.isDeleted(app, accountId)) {
                        done(false)
                        return@execute
                    }
                    // mapCatching turns a failed report or a failed write into a failure, and only
                    // a failure gives done(true).
                    val recorded = result.mapCatching {
                        synchronized(LocalDataLock.monitor) {
                            LightDatabase(app, file.name).use { acknowledge(it.writableDatabase, createdAt) }
                        }
                    }
                    done(recorded.isFailure)
                }
            }
        }
    }
}
