/*
 * Runs the VPN session as a foreground service. ACTION_START builds a TunnelClient whose callbacks
 * report status, write incoming packets to the TUN device, and, on receiving an AuthConfig,
 * establish TUN and start a reader thread that sends outgoing packets back into the client. Once
 * TUN exists, a BroadcastPoller posts server messages as extra notifications. The running flag and
 * the nullable tunnel, poller, stream and thread fields are shared state that teardownVpn resets.
 * Stop, revoke and destroy all go through stopVpn.
 */
package pro.lorvifen.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import okhttp3.HttpUrl.Companion.toHttpUrl

import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class MvpVpnService : VpnService() {
    companion object {
        const val ACTION_START = "pro.lorvifen.vpn.START"
        const val ACTION_STOP = "pro.lorvifen.vpn.STOP"
        const val ACTION_STATUS = "pro.lorvifen.vpn.STATUS"
        const val EXTRA_STATUS = "status"
        const val EXTRA_SERVER_URL = "server_url"
        const val EXTRA_TOKEN = "token"

        private const val NOTIFICATION_ID = 42
        private const val CHANNEL_ID = "vpn_mvp"
    }

    private val prefs by lazy { getSharedPreferences("vpn_prefs", MODE_PRIVATE) }
    /**
     * Set on the main thread and read by the reader thread, hence atomic.
     */
    private val running = AtomicBoolean(false)
    private var tunnelClient: TunnelClient? = null
    private var broadcastPoller: BroadcastPoller? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private var tunIn: FileInputStream? = null
    private var tunOut: FileOutputStream? = null
    private var tunReaderThread: Thread? = null

    /**
     * A null intent or an unknown action does nothing. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Goes to the foreground before any check, so the startForegroundService
                // requirement is met even when startVpn gives up at once.
                startForeground(NOTIFICATION_ID, buildNotification("Starting VPN"))
                val serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
                val token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
                startVpn(serverUrl, token)
            }

            ACTION_STOP -> {
                stopVpn()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun startVpn(serverUrl: String, token: String) {
        // Missing extras arrive here as empty strings through orEmpty, and the service then stops.
        if (serverUrl.isBlank() || token.isBlank()) {
            stopVpn()
            stopSelf()
            return
        }

        // Clears any earlier session so a repeated START replaces it. running is set afterwards
        // because teardownVpn clears it.
        teardownVpn()
        running.set(true)

        val client = TunnelClient(
            serverUrl,
            token,
            ::emitStatus,
            { packet ->
                try {
                    // Before the TUN is established tunOut is null, so incoming packets are
                    // dropped.
                    tunOut?.write(packet)
                } catch (_: Exception) {
                    emitStatus("tun write failed")
                }
            },
            { cfg ->
                establishTun(cfg)
                // Runs after establishTun. Both steps return early on repeat calls, so a second
                // config keeps the first TUN and reader.
                startTunReader()
            }
        )
        tunnelClient = client
        // Only polls while a TUN exists. The last seen id is persisted as broadcast_last_id. Each
        // message gets its own notification id, for example message id 5 is posted as 42 + 1 + 5 =
        // 48.
        broadcastPoller = BroadcastPoller(
            shouldPoll = { tunInterface != null },
            // The broadcasts API lives at the tunnel server's origin: wss://host/path gives https://host.
            resolveBaseUrl = { serverUrl.replaceFirst(Regex("^ws"), "http").toHttpUrl().resolve("/").toString() },
            resolveToken = { token },
            readLastId = { prefs.getInt("broadcast_last_id", 0) },
            writeLastId = { prefs.edit().putInt("broadcast_last_id", it).apply() },
            onMessage = { id, title, message ->
                // Ids above NOTIFICATION_ID keep the service's own notification in place.
                getSystemService(NotificationManager::class.java).notify(
                    NOTIFICATION_ID + 1 + id,
                    NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_vpn_app)
                        .build()
                )
            }
        )
        // The TUN is not set up here. That waits for the client's config callback.
        client.connect()
    }

    private fun establishTun(cfg: TunnelClient.AuthConfig) {
        // An existing interface is kept, and the new config is ignored.
        if (tunInterface != null) {
            return
        }

        val builder = Builder()
            .setSession("Sample VPN")
            .setMtu(cfg.mtu)
            .addAddress(cfg.clientIp, 24)
            .addRoute("0.0.0.0", 0)

        // Invalid DNS entries are skipped
        cfg.dns.forEach { dns ->
            runCatching { builder.addDnsServer(dns) }
        }

        // establish can return null, for example without VPN consent. checkNotNull then throws
        // IllegalStateException.
        tunInterface = builder.establish()
        val fileDescriptor = checkNotNull(tunInterface?.fileDescriptor) { "failed to establish TUN" }

        // Both streams wrap the same descriptor, and teardownVpn closes each one.
        tunIn = FileInputStream(fileDescriptor)
        tunOut = FileOutputStream(fileDescriptor)
        emitStatus("Connected")
        prefs.edit().putBoolean("runtime_vpn_connected", true).apply()
        // Started only now, matching the poller's shouldPoll check on tunInterface.
        broadcastPoller?.start()
    }

    private fun startTunReader() {
        if (tunReaderThread != null) {
            return
        }
        // Forwards packets read from the TUN device into the tunnel
        tunReaderThread = Thread {
            // One buffer is reused for every read, and sendPacket gets it together with the byte
            // count.
            val buffer = ByteArray(4096)
            // The loop ends when running is cleared, when tunIn becomes null, or when a read
            // throws.
            while (running.get()) {
                val stream = tunIn ?: break
                val read = try {
                    stream.read(buffer)
                } catch (_: Exception) {
                    break
                }
                if (read > 0) {
                    tunnelClient?.sendPacket(buffer, read)
                }
            }
        }.apply {
            name = "vpn-tun-reader"
            // A daemon thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    private fun stopVpn() {
        teardownVpn()
        // Any failure from stopForeground is ignored, so the rest of the cleanup still runs.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        prefs.edit().putBoolean("runtime_vpn_connected", false).apply()
        emitStatus("Disconnected")
        // Last, as emitStatus posts the notification again.
        getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }

    private fun teardownVpn() {
        // Cleared first so the reader loop stops at its next check.
        running.set(false)
        tunReaderThread?.interrupt()
        tunReaderThread = null

        // The client and poller stop before the streams and descriptor are closed.
        tunnelClient?.close()
        tunnelClient = null
        broadcastPoller?.stop()
        broadcastPoller = null

        runCatching { tunIn?.close() }
        runCatching { tunOut?.close() }
        runCatching { tunInterface?.close() }

        tunIn = null
        tunOut = null
        tunInterface = null
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Called by the system when VPN permission is taken away.
     */
    override fun onRevoke() {
        stopVpn()
        stopSelf()
        super.onRevoke()
    }

    /**
     * Each status goes both to the ongoing notification and as a broadcast that MainActivity
     * shows.
     */
    private fun emitStatus(status: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(status))
        sendBroadcast(Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, status))
    }

    private fun buildNotification(content: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Runs on every build. Creating a channel that already exists with the same id does not
        // create a second one.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sample VPN")
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_vpn_app)
            .setOngoing(true)
            .build()
    }
}
