/*
 * Opens one authenticated WebSocket and relays IP packets both ways over it. connect() sends the
 * token as a Bearer header. Its listener turns each text frame into an AuthConfig for onConfig and
 * marks the client configured, hands each binary frame to onPacket, and reports closes and
 * failures through onStatus. sendPacket sends nothing until a text frame has been handled. close()
 * sets closed before it closes the socket, so frames that arrive afterwards reach no callback.
 */
package pro.lorvifen.vpn

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Carries IP packets over one WebSocket to the VPN server. The server's first text frame is the
 * session's config; every binary frame, either way, is one IP packet.
 */
class TunnelClient(
    private val serverUrl: String,
    private val token: String,
    private val onStatus: (String) -> Unit,
    private val onPacket: (ByteArray) -> Unit,
    private val onConfig: (AuthConfig) -> Unit,
) {
    data class AuthConfig(
        val mtu: Int,
        val clientIp: String,
        val dns: List<String>
    )

    /**
     * A read timeout of 0 turns the read timeout off, so a tunnel that stays quiet for a long time
     * isn't dropped; only the connect step is limited, to ten seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so that when connect sets the socket or close clears it, other threads calling
     * sendPacket see the change.
     */
    @Volatile
    private var socket: WebSocket? = null

    // Packets are sent only once the config has come; callbacks stop once close() is called.
    @Volatile
    private var configured = false

    @Volatile
    private var closed = false

    fun connect() {
        onStatus("Connecting to $serverUrl")
        val req = Request.Builder()
            .url(serverUrl)
            .header("Authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (closed) return
                // If a text frame isn't a JSON object, or lacks mtu or client_ip, the parse or the
                // getInt/getString call throws here, before configured is set.
                val json = JSONObject(text)
                val dns = json.optJSONArray("dns")
                onConfig(
                    AuthConfig(
                        mtu = json.getInt("mtu"),
                        clientIp = json.getString("client_ip"),
                        dns = List(dns?.length() ?: 0) { dns!!.getString(it) }
                    )
                )
                // Set only after onConfig returns, so sendPacket sends no packet before the config
                // callback has run.
                configured = true
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!closed) onPacket(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal close (1000) to complete the closing
                // handshake.
                webSocket.close(1000, null)
                if (!closed) onStatus("Server closed the tunnel ($code)")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (closed) return
                // A non-null response means the HTTP upgrade was answered but refused; a 401, for
                // example, shows as "Tunnel refused: HTTP 401". Without a response the throwable's
                // message is shown.
                onStatus(if (response != null) "Tunnel refused: HTTP ${response.code}" else "Tunnel failed: ${t.message}")
            }
        })
    }

    fun sendPacket(buffer: ByteArray, length: Int) {
        // Only the first length bytes are sent, so the caller can reuse a larger buffer: a 32-byte
        // packet read into a 1500-byte buffer goes out as one 32-byte binary frame. After close
        // the socket is null and nothing is sent.
        if (configured) socket?.send(buffer.toByteString(0, length))
    }

    fun close() {
        // Set first so that callbacks caused by the close below are silenced.
        closed = true
        socket?.close(1000, null)
        socket = null
    }
}
