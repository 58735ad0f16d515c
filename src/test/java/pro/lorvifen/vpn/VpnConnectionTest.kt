/*
 * End-to-end checks of the VPN service against the stub. Connecting saves the account and carries
 * a ping through the TUN pair and the WebSocket to the stub's echo. Disconnecting and revoking
 * close the stub's session and stop the service. A blank or rejected token never reaches
 * Connected. connected() presses Connect, runs the service and waits for the Connected status
 * before returning the service controller.
 */
package pro.lorvifen.vpn

import android.app.NotificationManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lorvifen.vpn.stubs.ShadowTunBuilder
import pro.lorvifen.vpn.stubs.connect
import pro.lorvifen.vpn.stubs.idleUntil
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class VpnConnectionTest : StubServerTest() {
    private fun connected() = connect(activity, url, "secret").also { idleUntil { status.text == "Connected" } }

    @Test
    fun connectCarriesPingsThroughTheTunnel() {
        connected()
        assertEquals("Connected", status.text.toString())
        assertEquals(url, prefs.getString("server_url", null))
        assertEquals("secret", prefs.getString("token", null))

        // An ICMP echo request from 10.8.0.2 to the gateway: identifier 0x1234, sequence 7, "ping".
        val request = byteArrayOf(0x45, 0, 0, 32, 0, 1, 0, 0, 64, 1, 0, 0, 10, 8, 0, 2, 10, 8, 0, 1,
            8, 0, 0, 0, 0x12, 0x34, 0, 7, 'p'.code.toByte(), 'i'.code.toByte(), 'n'.code.toByte(), 'g'.code.toByte())
        // The request is written on the device side, goes through the app's tunnel to the stub,
        // and the stub's echo reply comes back the same way.
        ShadowTunBuilder.device.write(ByteBuffer.wrap(request))
        val reply = ByteBuffer.allocate(request.size)
        // A socket read may return fewer bytes than asked for, so this loops until the whole
        // 32-byte reply has arrived.
        while (reply.hasRemaining()) ShadowTunBuilder.device.read(reply)
        val packet = reply.array()
        // Bytes 12 to 15 and 16 to 19 are the IPv4 source and destination, swapped in the reply.
        assertArrayEquals(request.copyOfRange(16, 20), packet.copyOfRange(12, 16))
        assertArrayEquals(request.copyOfRange(12, 16), packet.copyOfRange(16, 20))
        // Byte 20 is the ICMP type: 8 in the request, 0 in an echo reply.
        assertEquals(0, packet[20].toInt())
        // Identifier, sequence and payload come back unchanged.
        assertArrayEquals(request.copyOfRange(24, 32), packet.copyOfRange(24, 32))
        // With a valid checksum, the ones' complement sum over a range that includes the checksum
        // field is 0xffff; this checks the 20-byte IP header, then the 12-byte ICMP part.
        assertEquals(0xffff, onesComplementSum(packet, 0, 20))
        assertEquals(0xffff, onesComplementSum(packet, 20, 32))
    }

    private fun onesComplementSum(bytes: ByteArray, from: Int, to: Int): Int {
        // Adds big-endian 16-bit words; this needs an even range, as both callers pass.
        var sum = (from until to step 2).sumOf { (bytes[it].toInt() and 0xff shl 8) + (bytes[it + 1].toInt() and 0xff) }
        // Folds carries back in: for example, 0x1fffe becomes 0xfffe + 0x1 = 0xffff.
        while (sum > 0xffff) sum = (sum and 0xffff) + (sum shr 16)
        return sum
    }

    @Test
    fun disconnectClosesTheTunnel() {
        val service = connected()
        activity.findViewById<android.widget.Button>(R.id.disconnectButton).performClick()
        // Disconnect only queues a service intent; delivering it here to the running service, as
        // start id 2, is what stops it.
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        idleUntil { status.text == "Disconnected" && stub.openSessions.get() == 0 }
        assertEquals("Disconnected", status.text.toString())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(0, stub.openSessions.get())
        // The ongoing notification goes with the service.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun blankOrRefusedTokenNeverConnects() {
        // A blank token makes the service stop itself without connecting.
        val blank = connect(activity, url, " ")
        idleUntil { status.text == "Disconnected" }
        assertEquals("Disconnected", status.text.toString())
        assertTrue(shadowOf(blank.get()).isStoppedBySelf)

        connect(activity, url, "wrong")
        idleUntil { status.text.startsWith("Tunnel") }
        // The stub answers a wrong token with 401, which TunnelClient reports through its failure
        // status.
        assertEquals("Tunnel refused: HTTP 401", status.text.toString())
    }

    @Test
    fun revokeTearsTheTunnelDown() {
        // onRevoke is what the system calls when the VPN permission is taken away.
        connected().get().onRevoke()
        idleUntil { status.text == "Disconnected" && stub.openSessions.get() == 0 }
        assertEquals("Disconnected", status.text.toString())
        assertEquals(0, stub.openSessions.get())
    }
}
