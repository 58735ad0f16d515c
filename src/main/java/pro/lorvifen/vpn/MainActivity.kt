/*
 * A screen that collects a server URL and token, saves them, asks the system for VPN consent and
 * then starts or stops MvpVpnService through intents. Status text comes back as ACTION_STATUS
 * broadcasts and is shown in statusView. On create it can also run an UpdateManager check,
 * depending on two saved switches. Connect goes through VpnService.prepare, and onActivityResult
 * continues with request code 1001, so both paths end in startVpn.
 */
package pro.lorvifen.vpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Lazy, because the activity has no usable Context while it is being constructed.
     * MvpVpnService opens the same "vpn_prefs" file.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE) }

    private lateinit var serverInput: EditText
    private lateinit var tokenInput: EditText
    private lateinit var statusView: TextView

    /**
     * statusView is assigned before the receiver is registered, so the lateinit read here is
     * already set. Any other action is ignored.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == MvpVpnService.ACTION_STATUS) {
                statusView.text = intent.getStringExtra(MvpVpnService.EXTRA_STATUS).orEmpty()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        serverInput = findViewById(R.id.serverInput)
        tokenInput = findViewById(R.id.tokenInput)
        statusView = findViewById(R.id.statusView)

        // If nothing has been saved yet, the field shows the build-time default URL and an empty
        // token.
        serverInput.setText(prefs.getString("server_url", BuildConfig.DEFAULT_SERVER_URL))
        tokenInput.setText(prefs.getString("token", ""))

        findViewById<Button>(R.id.connectButton).setOnClickListener {
            // prepare returns null when consent was already given. Otherwise it returns the system
            // consent intent, and the result comes back to onActivityResult with code 1001.
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                @Suppress("DEPRECATION")
                startActivityForResult(prepareIntent, 1001)
            } else {
                startVpn()
            }
        }

        findViewById<Button>(R.id.disconnectButton).setOnClickListener {
            // Stop is sent as a start command carrying ACTION_STOP, so the service runs its own
            // stopVpn and stopSelf.
            startService(Intent(this, MvpVpnService::class.java).setAction(MvpVpnService.ACTION_STOP))
            statusView.text = "Disconnecting..."
        }

        // NOT_EXPORTED restricts delivery to broadcasts from this app, which is where
        // MvpVpnService sends its status.
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter(MvpVpnService.ACTION_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // The switches of SettingsActivity: onState comes from UpdateManager's background thread.
        if (prefs.getBoolean("auto_update_on_start", false)) {
            // show_update_status_logs is read again for each state and defaults to true. Statuses
            // replace the VPN status text unless that switch is off.
            UpdateManager(this) { state ->
                if (prefs.getBoolean("show_update_status_logs", true)) {
                    runOnUiThread { statusView.text = state.status }
                }
            }.checkAndInstall()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // If consent is cancelled, nothing starts and the status text stays as it was.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            startVpn()
        }
    }

    private fun startVpn() {
        // Trimmed values are saved even when blank. The service itself rejects a blank URL or
        // token and stops.
        val serverUrl = serverInput.text.toString().trim()
        val token = tokenInput.text.toString().trim()
        prefs.edit().putString("server_url", serverUrl).putString("token", token).apply()
        // The same server and token are also the one account that the Quick Settings tile looks up.
        val account = JSONObject().put("id", "main").put("server_url", serverUrl).put("token", token)
        // Each connect overwrites the list with one account, for example
        // [{"id":"main","server_url":"…","token":"…"}], and marks it active.
        prefs.edit().putString("accounts_json", JSONArray().put(account).toString())
            .putString("active_account_id", "main").apply()

        val startIntent = Intent(this, MvpVpnService::class.java)
            .setAction(MvpVpnService.ACTION_START)
            .putExtra(MvpVpnService.EXTRA_SERVER_URL, serverUrl)
            .putExtra(MvpVpnService.EXTRA_TOKEN, token)
        // A service started with startForegroundService must call startForeground soon after.
        // MvpVpnService does this first thing on ACTION_START.
        startForegroundService(startIntent)
        statusView.text = "Connecting..."
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(statusReceiver)
        super.onDestroy()
    }
}
