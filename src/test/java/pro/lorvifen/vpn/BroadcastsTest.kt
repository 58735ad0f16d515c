/*
 * Checks that broadcasts from the stub are posted as notifications once each, and that the last
 * seen id is kept in prefs. The first test posts two messages. It then reconnects and checks that
 * the next poll asks only for newer ids and that nothing is posted again. The second test shows
 * that an empty message posts nothing but still advances the stored id.
 */
package pro.lorvifen.vpn

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lorvifen.vpn.stubs.connect
import pro.lorvifen.vpn.stubs.idleUntil
import pro.lorvifen.vpn.stubs.pressConnect

@RunWith(RobolectricTestRunner::class)
class BroadcastsTest : StubServerTest() {
    private val manager by lazy { activity.getSystemService(NotificationManager::class.java) }

    /** The posted broadcasts as "title: message", without the service's own notification. */
    private fun broadcasts() = shadowOf(manager).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) + ": " + it.extras.getString(Notification.EXTRA_TEXT) }
        .filter { !it.startsWith("Sample VPN") }

    @Test
    fun messagesArePostedOnceEach() {
        files.newFile("broadcasts.json").writeText(
            """[{"id": 4, "title": "Maintenance", "message": "Tonight"}, {"id": 9, "title": "News", "message": "New servers"}]"""
        )
        val service = connect(activity, url, "secret")
        // Waits for both the notifications and the stored id, so the assertions below don't race
        // the service's background work.
        idleUntil { broadcasts().size == 2 && prefs.getInt("broadcast_last_id", 0) == 9 }
        assertEquals(listOf("Maintenance: Tonight", "News: New servers"), broadcasts().sorted())
        assertEquals(9, prefs.getInt("broadcast_last_id", 0))

        // Connecting again: the upgrade and the poll of each session.
        manager.cancelAll()
        // Delivers the new start intent to the running service with start id 2, as the system does
        // for a second start.
        service.withIntent(pressConnect(activity, url, "secret")).startCommand(0, 2)
        idleUntil { stub.server.requestCount == 4 }
        val requests = List(4) { stub.server.takeRequest().path }
        // 9 is the highest id stored after the first session, so the stub filters out both items
        // and no notification follows.
        assertEquals("/client/api/broadcasts?since_id=9", requests.last())
        assertEquals(emptyList<String>(), broadcasts())
    }

    @Test
    fun emptyMessagePostsNothingButMovesTheId() {
        files.newFile("broadcasts.json").writeText("""[{"id": 5, "title": "Blank", "message": ""}]""")
        connect(activity, url, "secret")
        idleUntil { prefs.getInt("broadcast_last_id", 0) == 5 }
        assertEquals(5, prefs.getInt("broadcast_last_id", 0))
        assertEquals(emptyList<String>(), broadcasts())
    }
}
