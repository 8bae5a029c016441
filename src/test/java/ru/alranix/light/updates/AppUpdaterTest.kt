/*
 * Tests AppUpdater and RoadmapApi against UpdatesStandIn, which reads releases from the folder the
 * test points it at. release() builds a minimal APK with aapt and signs it with a freshly made key
 * through keytool and jarsigner. It returns the file and its certificate as an Android Signature.
 * Robolectric checks no JAR signature, so the download test hands PackageManager the signing info
 * of the installed app and of the archive itself. Every wait polls against a 20-second deadline
 * and idles the main looper on each round, so callbacks posted there run.
 */
package ru.alranix.light.updates

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.network.RoadmapApi
import ru.alranix.light.shared.AppUpdateState
import ru.alranix.light.shared.Roadmap
import ru.alranix.light.shared.RoadmapEntry
import ru.alranix.light.shared.UpdatePhase
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.host.UpdatesStandIn

@RunWith(AppTestRunner::class)
class AppUpdaterTest {
    @get:Rule val temp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a full pipe cannot stall
     * the tool; a nonzero exit throws with that output as the message.
     */
    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { output }
    }

    /** Builds and signs a release of the app at version 23 (as the maker would, without code) into [folder]. */
    private fun release(folder: File): Pair<File, Signature> {
        val work = temp.newFolder()
        val manifest = File(work, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.alranix.light" android:versionCode="23" android:versionName="0.5.0"><uses-sdk android:minSdkVersion="26"/><application/></manifest>""")
        }
        val apk = File(folder, "light.apk")
        // Only the manifest is packaged, against the framework resources at that path, so the APK
        // holds no code; versionCode 23 and versionName 0.5.0 come from the manifest text.
        run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        val keys = File(work, "release.p12")
        val bin = File(System.getProperty("java.home"), "bin")
        // The same alias and store password are used again by jarsigner and when the certificate
        // is read back below.
        run(File(bin, "keytool").path, "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-dname", "CN=release", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", "release-pass")
        run(File(bin, "jarsigner").path, "-keystore", keys.path, "-storepass", "release-pass", apk.path, "release")
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "release-pass".toCharArray()) } }
        // The certificate's encoded bytes become the Signature that PackageManager compares
        // signers by.
        return apk to Signature(store.getCertificate("release").encoded)
    }

    /**
     * Returns once the phase is one of those given or 20 s pass; on timeout it returns whatever
     * state holds, so the caller's assertion fails instead of hanging.
     */
    private fun AppUpdater.await(vararg phases: UpdatePhase): AppUpdateState {
        val until = System.currentTimeMillis() + 20_000
        while (state.value.phase !in phases && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return state.value
    }

    @Test
    fun roadmapListsPlannedWorkAndPublishedReleases() {
        UpdatesStandIn.folder = temp.newFolder()
        release(UpdatesStandIn.folder)
        UpdatesStandIn.plan("Склад", "Учёт материалов по нарядам", listOf("Остатки", "Списания"))
        var result: Result<Roadmap>? = null
        // The result arrives through a callback, so the loop below polls for it under the same
        // deadline.
        RoadmapApi().loadRoadmap { result = it }
        val until = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val roadmap = result!!.getOrThrow()
        // Only the last planned entry is checked, so other entries may come before it.
        assertEquals(RoadmapEntry("Склад", "Учёт материалов по нарядам", listOf("Остатки", "Списания")), roadmap.inDevelopment.last())
        // The one release built above is listed by its versionName, with the title built from it.
        assertEquals("Версия 0.5.0" to "0.5.0", roadmap.implemented.single().let { it.title to it.version })
    }

    @Test
    fun findsDownloadsAndVerifiesReleaseRefusesTamperedApkAndPromptsInstall() {
        UpdatesStandIn.folder = temp.newFolder()
        val updater = AppUpdater(app)
        // With an empty folder the check ends UNAVAILABLE with this message.
        updater.check(true)
        assertEquals("Обновления пока не опубликованы", updater.await(UpdatePhase.UNAVAILABLE).message)

        val (apk, signer) = release(UpdatesStandIn.folder)
        updater.check(true)
        // ERROR also ends the wait, so a failed check stops at this line rather than after the
        // timeout.
        val found = updater.await(UpdatePhase.AVAILABLE, UpdatePhase.ERROR).release!!
        // The release reports the manifest's versionCode and the APK's byte length as its size.
        assertEquals(23L to apk.length(), found.versionCode to found.size)

        // Android knows the installed app's signer. Robolectric's Android reads no JAR signature (its StrictJarFile
        // has no native zip), so it is handed the archive as it parses it, with the APK's real signer.
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        // The file name carries version code 23; the file must be absent after a failed download
        // and is named by the install prompt.
        val target = File(app.cacheDir, "app-updates/update-23.apk")
        pm.setPackageArchiveInfo(target.path, app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) } })

        val bytes = apk.readBytes()
        // Adding 1 to the middle byte keeps the length the release reported: a 4000-byte file
        // stays 4000 bytes, with byte 2000 changed. Only a check on content can reject it.
        apk.writeBytes(bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        updater.download()
        assertEquals("Проверка целостности APK не пройдена", updater.await(UpdatePhase.ERROR, UpdatePhase.READY).message)
        // The rejected download is not left at the target path.
        assertFalse(target.exists())

        apk.writeBytes(bytes)
        // Retried until the failed download has let go of the updater.
        while (updater.state.value.phase == UpdatePhase.ERROR) updater.download()
        // ifEmpty puts the phase in place of an empty message, so a failure shows its message and
        // success compares READY with READY.
        assertEquals(UpdatePhase.READY, updater.await(UpdatePhase.READY, UpdatePhase.ERROR).let { it.message.ifEmpty { it.phase } })

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        updater.install(activity)
        var prompt: Intent? = null
        val until = System.currentTimeMillis() + 20_000
        // install starts the prompt through the activity; the loop polls ShadowActivity until a
        // started intent appears.
        while (prompt == null && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            prompt = shadowOf(activity).nextStartedActivity
        }
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", prompt?.action to prompt?.type)
        // The APK is offered through the app's file provider content URI rather than a file path,
        // under the same file name.
        assertEquals("content://ru.alranix.light.fileprovider/app_updates/update-23.apk", prompt?.data.toString())
    }
}
