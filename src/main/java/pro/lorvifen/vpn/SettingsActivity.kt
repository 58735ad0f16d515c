/*
 * Shows two checkboxes for update preferences, fills them from the private vpn_prefs store and
 * writes both back only when the save button is pressed, then closes the screen.
 */
package pro.lorvifen.vpn

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private val prefs by lazy { getSharedPreferences("vpn_prefs", MODE_PRIVATE) }

    companion object {
        private const val PREF_AUTO_UPDATE_ON_START = "auto_update_on_start"
        private const val PREF_SHOW_UPDATE_STATUS_LOGS = "show_update_status_logs"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val autoUpdateCheck = findViewById<CheckBox>(R.id.autoUpdateCheck)
        val updateLogsCheck = findViewById<CheckBox>(R.id.updateLogsCheck)
        val saveButton = findViewById<Button>(R.id.saveSettingsButton)

        // When a key is absent, auto-update on start defaults to off and status logs default to
        // on.
        autoUpdateCheck.isChecked = prefs.getBoolean(PREF_AUTO_UPDATE_ON_START, false)
        updateLogsCheck.isChecked = prefs.getBoolean(PREF_SHOW_UPDATE_STATUS_LOGS, true)

        saveButton.setOnClickListener {
            // apply() writes asynchronously, so finish() does not wait for the disk write; leaving
            // the screen without pressing save discards the checkbox changes.
            prefs.edit()
                .putBoolean(PREF_AUTO_UPDATE_ON_START, autoUpdateCheck.isChecked)
                .putBoolean(PREF_SHOW_UPDATE_STATUS_LOGS, updateLogsCheck.isChecked)
                .apply()
            Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
