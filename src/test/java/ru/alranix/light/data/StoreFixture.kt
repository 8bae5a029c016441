/*
 * Test scaffolding that connects SqlClientStore to a real SQLite file through an inline
 * StorePlatform and turns the store's callback API into blocking calls. Store work runs on one
 * background thread, and callbacks are posted to the main looper. result therefore idles that
 * looper until the callback has run. WithStore gives test classes a fixture built on first use and
 * closed after each test only if it was built. A fixture used directly must be closed to stop its
 * executor and close the helper.
 */
package ru.alranix.light.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.db.LightSchema
import ru.alranix.light.shared.ClientDraft
import ru.alranix.light.sql.shared
import ru.alranix.light.testing.AppTestRunner

/** A test over a [StoreFixture] ([f], its [store]) made on first use and closed after each test. */
@RunWith(AppTestRunner::class)
abstract class WithStore {
    /**
     * Kept as a Lazy object rather than only a delegate, so closeStore can call isInitialized and
     * skip tests that never used the store.
     */
    private val made = lazy { StoreFixture() }
    protected val f by made
    /**
     * A getter, so reading store builds f only on first use.
     */
    protected val store get() = f.store

    @After fun closeStore() { if (made.isInitialized()) f.close() }
}

/**
 * The store over an SQLite file opened the way the app opens its database (foreign keys on,
 * LightSchema creating or upgrading it), with write access switched by [blocked].
 */
class StoreFixture(name: String = "store-test.db") {
    val context: Context = RuntimeEnvironment.getApplication()
    /**
     * null allows writes. Tests may change it between calls because writeBlockedMessage reads it
     * each time.
     */
    var blocked: String? = null
    /**
     * Foreign keys are switched on in onConfigure, before onCreate or onUpgrade runs. A file whose
     * user_version is below LightSchema.VERSION goes through LightSchema.upgrade.
     */
    val helper = object : SQLiteOpenHelper(context, name, null, LightSchema.VERSION) {
        override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)
        override fun onCreate(db: SQLiteDatabase) = LightSchema.create(db.shared())
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = LightSchema.upgrade(db.shared(), oldVersion, newVersion)
    }
    /**
     * A single thread, so background work runs one job at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    val store = SqlClientStore(object : StorePlatform {
        // Opened on first access, so building the fixture does not yet create or upgrade the file.
        override val database by lazy { helper.writableDatabase.shared() }
        override val files: OrderFileStore = AndroidOrderFileStore(File(context.filesDir, "order-files"))
        override fun <T> locked(block: () -> T): T = synchronized(LocalDataLock.monitor) { block() }
        // Callbacks are posted rather than run, so they appear only when the test idles the main
        // looper.
        override fun onMain(work: () -> Unit) { Handler(Looper.getMainLooper()).post(work) }
        override fun background(work: () -> Unit) = executor.execute(work)
        override fun trustedNowUtc(): String? = null
        override fun writeBlockedMessage(): String? = blocked
    })

    /**
     * The executor is drained first, for up to 5 seconds, so no queued write touches the database
     * after helper.close.
     */
    fun close() {
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        helper.close()
    }

    /** Runs [call] and idles the main looper until its callback has arrived. */
    fun <T> result(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var outcome: Result<T>? = null
        call { outcome = it }
        // Up to 1000 rounds with 5 ms sleeps, roughly 5 seconds plus idling time, before failing
        // with the error below.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idling, because the callback only runs when the looper processes the
            // posted work.
            outcome?.let { return it }
            Thread.sleep(5)
        }
        error("Хранилище не ответило")
    }

    fun <T> await(call: ((Result<T>) -> Unit) -> Unit): T = result(call).getOrThrow()

    fun failure(call: ((Result<Unit>) -> Unit) -> Unit): String? = result(call).exceptionOrNull()?.message

    /**
     * Creates an active, non-favourite client and finds its id by name. single throws if two
     * clients share the name.
     */
    fun client(name: String): Long {
        await { store.create(ClientDraft(name, "", "", "", "", "", isActive = true, isFavorite = false), it) }
        return store.list().single { it.name == name }.id
    }
}
