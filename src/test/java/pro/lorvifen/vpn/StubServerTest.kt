/*
 * Base class for tests that talk to StubVpnServer. Before each test it starts the stub with token
 * "secret", serving files from a temporary folder, and after each test it shuts the server down.
 * The activity, its status view and prefs are created lazily, so subclasses can write files and
 * prefs before the app opens.
 */
package pro.lorvifen.vpn

import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import pro.lorvifen.vpn.stubs.StubVpnServer
import javax.net.ssl.SSLContext

/** Runs the stub server, token "secret", on [port] (with TLS on 443, where vpn-host.example leads). */
abstract class StubServerTest(private val port: Int = 0) {
    @get:Rule
    val files = TemporaryFolder()
    lateinit var stub: StubVpnServer
    val prefs by lazy { RuntimeEnvironment.getApplication().getSharedPreferences("vpn_prefs", 0) }
    val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    val status by lazy { activity.findViewById<TextView>(R.id.statusView) }
    /**
     * With the default port 0 the server picks a free port, so this getter reads the real one
     * after start.
     */
    val url get() = "ws://127.0.0.1:${stub.server.port}/server/great/con"

    @Before
    fun startStub() {
        stub = StubVpnServer("secret", files.root)
        // Only port 443 gets TLS, using the JVM's default SSL context.
        if (port == 443) stub.server.useHttps(SSLContext.getDefault().socketFactory, false)
        stub.server.start(port)
    }

    @After
    fun stopStub() = stub.server.shutdown()
}
