/*
 * Polls a server every 15 seconds on a daemon thread for broadcast messages newer than a
 * remembered id and passes each non-blank message to onMessage. start() loads the id once, the
 * worker loop calls pollOnce(), and pollOnce() requests items after lastId, advances it to the
 * highest id seen and saves it through writeLastId; stop() clears the flag and interrupts the
 * sleep.
 */
package pro.lorvifen.vpn

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BroadcastPoller(
    private val shouldPoll: () -> Boolean,
    private val resolveBaseUrl: () -> String,
    private val resolveToken: () -> String,
    private val readLastId: () -> Int,
    private val writeLastId: (Int) -> Unit,
    private val onMessage: (Int, String, String) -> Unit,
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val running = AtomicBoolean(false)
    @Volatile
    private var worker: Thread? = null

    @Volatile
    private var lastId: Int = 0

    fun start() {
        // compareAndSet turns a second start() during a run into a no-op, so only one worker polls
        // at a time.
        if (!running.compareAndSet(false, true)) return
        // A negative stored id is clamped to 0, so the first request asks with since_id=0.
        lastId = readLastId().coerceAtLeast(0)
        worker = Thread {
            while (running.get()) {
                // runCatching swallows network and JSON failures so one bad poll does not end the
                // loop; the next attempt follows the sleep.
                runCatching { pollOnce() }
                try {
                    Thread.sleep(15000)
                } catch (_: InterruptedException) {
                    // After stop() a later start() may own the flag; only the current worker clears it.
                    if (worker === Thread.currentThread()) running.set(false)
                    break
                }
            }
        }.apply {
            name = "broadcast-poller"
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running.set(false)
        // The interrupt wakes the worker from its 15 s sleep so it exits at once.
        worker?.interrupt()
        worker = null
    }

    private fun pollOnce() {
        if (!shouldPoll()) return
        val token = resolveToken().trim()
        val baseUrl = resolveBaseUrl().trim().trimEnd('/')
        if (token.isBlank() || baseUrl.isBlank()) return

        val req = Request.Builder()
            .url("$baseUrl/client/api/broadcasts?since_id=$lastId")
            .header("Authorization", "Bearer $token")
            .build()
        // lastId advances per item; it is persisted only after the response is closed
        val changed = client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return
            val body = response.body?.string() ?: return
            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) return
            val items = json.optJSONArray("items") ?: return
            var changed = false
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val id = item.optInt("id", 0)
                val title = item.optString("title", "VPN Message")
                val message = item.optString("message", "")
                // With lastId 5 and items 6 and 9, lastId ends at 9 and 9 is saved; onMessage
                // still runs for every item with a non-blank message, whatever its id.
                if (id > lastId) {
                    lastId = id
                    changed = true
                }
                if (message.isNotBlank()) {
                    onMessage(id, title, message)
                }
            }
            changed
        }
        if (changed) {
            writeLastId(lastId)
        }
    }
}
