/*
 * Robolectric checks of how the two screens use vpn_prefs. MainActivity fills its inputs from the
 * saved server_url and token, falling back to BuildConfig.DEFAULT_SERVER_URL. SettingsActivity
 * shows auto-update off and update logs on by default, writes both keys only when Save is clicked,
 * then shows a toast and finishes.
 */
package pro.lorvifen.vpn

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("vpn_prefs", 0)

    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun mainScreenRestoresSavedValues() {
        // With nothing saved, the server field shows the build's default URL.
        assertEquals(BuildConfig.DEFAULT_SERVER_URL, openMain().findViewById<EditText>(R.id.serverInput).text.toString())

        // commit() writes synchronously, so the activity opened next reads these values.
        prefs.edit().putString("server_url", "wss://saved.example/tunnel").putString("token", "t0k").commit()
        val main = openMain()
        assertEquals("wss://saved.example/tunnel", main.findViewById<EditText>(R.id.serverInput).text.toString())
        assertEquals("t0k", main.findViewById<EditText>(R.id.tokenInput).text.toString())
    }

    @Test
    fun settingsAreStoredOnlyBySave() {
        val left = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val autoUpdate = left.get().findViewById<CheckBox>(R.id.autoUpdateCheck)
        val logs = left.get().findViewById<CheckBox>(R.id.updateLogsCheck)
        assertFalse(autoUpdate.isChecked)
        assertTrue(logs.isChecked)
        autoUpdate.isChecked = true
        // Takes the screen through its whole lifecycle without Save; neither key may be written,
        // even though a box was changed.
        left.pause().stop().destroy()
        assertFalse(prefs.contains("auto_update_on_start") || prefs.contains("show_update_status_logs"))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<CheckBox>(R.id.autoUpdateCheck).isChecked = true
        settings.findViewById<CheckBox>(R.id.updateLogsCheck).isChecked = false
        settings.findViewById<Button>(R.id.saveSettingsButton).performClick()
        assertTrue(prefs.getBoolean("auto_update_on_start", false))
        assertFalse(prefs.getBoolean("show_update_status_logs", true))
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast())
        // Shows that Save also closes the screen once the values are stored.
        assertTrue(settings.isFinishing)
    }
}
