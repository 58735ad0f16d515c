/*
 * Drives the start-up auto-update check against the stub over TLS on port 443. Each test publishes
 * latest.json and a 40,000-byte APK in the stub's files and gives both the installed app and the
 * downloaded archive signing info. It then turns on auto_update_on_start, opens the activity and
 * reads the final status text. The tests cover the same version, a newer version installed through
 * a FileProvider content URI, an APK from another signer that is deleted, a 404 for the metadata,
 * and a run with status logs off.
 */
package pro.lorvifen.vpn

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import pro.lorvifen.vpn.stubs.idleUntil
import java.io.File

/** The stub serves the update metadata and APK at BuildConfig.UPDATE_JSON_URL's host. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : StubServerTest(port = 443) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The path where the tests expect the download, and also the key for the archive info
     * registered below.
     */
    private val apk = File(app.cacheDir, "app-update.apk")

    // FileProvider keeps each authority's roots in a static map, which outlives a test's cacheDir here.
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Builds signing info holding one signature made from the hex bytes; equal hex gives matching
     * signatures, different hex a mismatch.
     */
    private fun signedBy(hex: String) =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }

    /** Publishes [versionCode] with an APK signed by [apkSigner], then opens the app with auto-update on. */
    private fun openAppWithUpdate(versionCode: Int, apkSigner: String = "0a0b", logs: Boolean = true) {
        files.newFile("latest.json").writeText(
            """{"versionCode": $versionCode, "versionName": "0.0.69", "apkUrl": "https://vpn-host.example/downloads/app.apk"}"""
        )
        // Byte i holds i truncated to a byte, which gives the download a known length to check.
        files.newFile("app.apk").writeBytes(ByteArray(40_000) { it.toByte() })
        // The installed app is signed with 0a0b, the default apkSigner, so by default the two
        // signatures match.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("0a0b")
        // Registered under the cache path the download goes to, so archive info read from that
        // path carries apkSigner.
        shadowOf(app.packageManager).setPackageArchiveInfo(
            apk.absolutePath,
            PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy(apkSigner) }
        )
        // Committed before the activity is first touched, because touching the lazy activity below
        // creates it and starts the check.
        prefs.edit().putBoolean("auto_update_on_start", true).putBoolean("show_update_status_logs", logs).commit()
        activity
    }

    private fun finalStatus(): String {
        // Each outcome's status begins with one of these prefixes, so the wait ends on no update,
        // install or error.
        idleUntil { listOf("Обновлений", "Установка", "Ошибка").any { status.text.startsWith(it) } }
        return status.text.toString()
    }

    @Test
    fun sameVersionIsNoUpdate() {
        openAppWithUpdate(69)
        assertEquals("Обновлений не найдено", finalStatus())
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        openAppWithUpdate(70)
        assertEquals("Установка запущена", finalStatus())
        assertEquals(40_000L, apk.length())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().startsWith("content://com.example.vpn.provider/"))
    }

    @Test
    fun otherSignerIsRejected() {
        openAppWithUpdate(70, apkSigner = "0c0d")
        assertEquals("Ошибка обновления: apk signature mismatch", finalStatus())
        // A download with a mismatched signature is not left in the cache.
        assertFalse(apk.exists())
    }

    @Test
    fun metadataHttpErrorIsReported() {
        // latest.json is never written, so the metadata request gets a 404; the activity opens
        // only when finalStatus reads status.
        prefs.edit().putBoolean("auto_update_on_start", true).commit()
        assertEquals("Ошибка обновления: update metadata http 404", finalStatus())
    }

    @Test
    fun logsOffShowsNoState() {
        openAppWithUpdate(70, logs = false)
        // With logs off, the install activity is the only sign that the update finished, so the
        // test waits for it; peek leaves it queued.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().action)
        assertEquals("", status.text.toString())
    }
}
