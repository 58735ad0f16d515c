// Stand-in for the VPN server that BuildConfig names (vpn-host.example), which can't be had here.
// It does that server's work for the app on okhttp's MockWebServer: the tunnel WebSocket that
// answers pings to the gateway, the broadcasts API and the update downloads.
package pro.lorvifen.vpn.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Accepts the tunnel and the broadcasts only with `Authorization: Bearer <token>`. Serves
 * /downloads/NAME from [files]/NAME and the broadcasts from [files]/broadcasts.json, a JSON array
 * of {"id", "title", "message"}.
 */
class StubVpnServer(private val token: String, private val files: File) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    val openSessions = AtomicInteger()
    private val nextHost = AtomicInteger(2)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when {
            url.encodedPath.startsWith("/downloads/") -> File(files, url.pathSegments.last()).let {
                if (it.isFile) MockResponse().setBody(Buffer().write(it.readBytes())) else MockResponse().setResponseCode(404)
            }
            request.getHeader("Authorization") != "Bearer $token" -> MockResponse().setResponseCode(401)
            url.encodedPath == "/server/great/con" ->
                MockResponse().withWebSocketUpgrade(Session("10.8.0.${nextHost.getAndIncrement()}"))
            url.encodedPath == "/client/api/broadcasts" -> {
                val sinceId = url.queryParameter("since_id")?.toIntOrNull() ?: 0
                val all = File(files, "broadcasts.json").takeIf { it.isFile }?.readText() ?: "[]"
                val items = JSONArray()
                JSONArray(all).let { arr -> (0 until arr.length()).map(arr::getJSONObject) }
                    .filter { it.getInt("id") > sinceId }.forEach { items.put(it) }
                MockResponse().setBody(JSONObject().put("ok", true).put("items", items).toString())
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** One client's tunnel: the config frame first, then an echo reply for each ping to the gateway. */
    private inner class Session(private val clientIp: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            openSessions.incrementAndGet()
            val config = JSONObject().put("client_ip", clientIp).put("mtu", 1400).put("dns", JSONArray().put("10.8.0.1"))
            webSocket.send(config.toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            echoReply(bytes.toByteArray())?.let { webSocket.send(it.toByteString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            openSessions.decrementAndGet()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            openSessions.decrementAndGet()
        }
    }
}

private val GATEWAY = byteArrayOf(10, 8, 0, 1)

/** The reply to an IPv4 ICMP echo request addressed to the gateway, or null for any other packet. */
fun echoReply(request: ByteArray): ByteArray? {
    val headerLength = (request[0].toInt() and 0x0f) * 4
    if (request.size < headerLength + 8 || request[0].toInt() shr 4 != 4 || request[9].toInt() != 1 ||
        request[headerLength].toInt() != 8 || !request.copyOfRange(16, 20).contentEquals(GATEWAY)
    ) return null
    val reply = request.copyOf()
    request.copyInto(reply, 12, 16, 20)
    request.copyInto(reply, 16, 12, 16)
    reply[headerLength] = 0
    putChecksum(reply, headerLength + 2, headerLength, reply.size)
    putChecksum(reply, 10, 0, headerLength)
    return reply
}

/** Writes at [at] the Internet checksum of bytes [from] until [to], the field itself counted as zero. */
private fun putChecksum(packet: ByteArray, at: Int, from: Int, to: Int) {
    packet[at] = 0
    packet[at + 1] = 0
    var sum = 0
    for (i in from until to step 2) {
        sum += (packet[i].toInt() and 0xff shl 8) + (if (i + 1 < to) packet[i + 1].toInt() and 0xff else 0)
    }
    while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
    packet[at] = (sum.inv() shr 8).toByte()
    packet[at + 1] = sum.inv().toByte()
}

/** Runs the stub until it is killed: PORT TOKEN [FILES_DIR]. */
fun main(args: Array<String>) {
    val stub = StubVpnServer(args[1], File(args.getOrElse(2) { "." }))
    stub.server.start(args[0].toInt())
    println("Stub VPN server: ws://127.0.0.1:${args[0]}/server/great/con, token ${args[1]}")
    Thread.currentThread().join()
}
