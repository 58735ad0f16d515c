// Stand-in for the TUN device, which Robolectric doesn't have: a shadow of VpnService.Builder whose
// establish() gives the app one end of a loopback socket pair. Only the tests and the start use it.
package pro.lorvifen.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    companion object {
        /** The device side: write IP packets here as apps would, and read what the app writes back. */
        @JvmStatic
        lateinit var device: SocketChannel
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    // The framework parses these with a libcore call that the JVM lacks; the device takes them as given.
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation
    protected fun addDnsServer(address: String) = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).use { server ->
            device = SocketChannel.open(server.localAddress)
            return TunDescriptor(server.accept())
        }
    }

    /** Hands out the socket's own descriptor (sun.nio.ch is exported to it in pom.xml's argLine). */
    private class TunDescriptor(private val channel: SocketChannel) :
        ParcelFileDescriptor(open(File("/dev/null"), MODE_READ_WRITE)) {
        override fun getFileDescriptor() =
            Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel) as FileDescriptor
    }
}
