/*
 * Quick Settings tile that shows and toggles the VPN from flags stored in the vpn_prefs shared
 * preferences. A tap while connected sends a stop action to MvpVpnService. Otherwise the tap reads
 * the active account from a stored JSON list. If there is no usable account, or VPN permission is
 * still needed, it opens MainActivity instead of connecting. Starting sends the server URL and
 * token to a foreground service start and marks the tile active without waiting for the stored
 * flag to change.
 */
package pro.lorvifen.vpn

import android.content.Intent
import android.net.VpnService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.json.JSONArray

class VpnQuickSettingsTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
    }

    override fun onClick() {
        super.onClick()
        val tile = qsTile ?: return
        val connected = readConnectedState()
        if (connected) {
            startService(Intent(this, MvpVpnService::class.java).setAction(MvpVpnService.ACTION_STOP))
            // Passing false shows the tile inactive at once instead of reading the stored flag.
            refreshTile(false)
            return
        }

        val account = activeAccount()
        if (account == null) {
            startActivityAndCollapse(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }

        // A non-null intent means the user has not yet consented to this app running a VPN, and
        // that consent is obtained through MainActivity.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            startActivityAndCollapse(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }

        val startIntent = Intent(this, MvpVpnService::class.java)
            .setAction(MvpVpnService.ACTION_START)
            .putExtra(MvpVpnService.EXTRA_SERVER_URL, account.serverUrl)
            .putExtra(MvpVpnService.EXTRA_TOKEN, account.token)
        startForegroundService(startIntent)
        tile.state = Tile.STATE_ACTIVE
        tile.updateTile()
    }

    private fun refreshTile(connectedOverride: Boolean? = null) {
        val tile = qsTile ?: return
        // Without an override, the tile follows the stored runtime_vpn_connected flag, which
        // defaults to false.
        val connected = connectedOverride ?: readConnectedState()
        tile.state = if (connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.app_name)
        tile.updateTile()
    }

    private fun readConnectedState(): Boolean {
        val prefs = getSharedPreferences("vpn_prefs", MODE_PRIVATE)
        return prefs.getBoolean("runtime_vpn_connected", false)
    }

    private fun activeAccount(): Account? {
        val prefs = getSharedPreferences("vpn_prefs", MODE_PRIVATE)
        val activeId = prefs.getString("active_account_id", null) ?: return null
        val raw = prefs.getString("accounts_json", "[]").orEmpty()
        // Malformed JSON is caught here and treated as no active account. Entries that are not
        // objects are skipped, and ids are trimmed before comparison.
        return runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id").trim()
                if (id != activeId) continue
                // The first entry with the active id decides; missing credentials mean no account.
                val server = obj.optString("server_url").trim()
                val token = obj.optString("token").trim()
                if (server.isBlank() || token.isBlank()) return@runCatching null
                return@runCatching Account(id = id, serverUrl = server, token = token)
            }
            null
        }.getOrNull()
    }

    data class Account(
        val id: String,
        val serverUrl: String,
        val token: String
    )
}
