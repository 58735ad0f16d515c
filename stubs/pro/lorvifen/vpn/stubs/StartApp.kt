// Stand-in for a device's launcher and system: opens MainActivity under Robolectric, the Android
// host on these machines, and prints what the screen shows. Run by the README's start command;
// with -Dserver=URL -Dtoken=TOKEN it connects to that server as a user would.
package pro.lorvifen.vpn.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pro.lorvifen.vpn.MainActivity
import pro.lorvifen.vpn.MvpVpnService
import pro.lorvifen.vpn.R

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.statusView)
        System.getProperty("server")?.let { server ->
            connect(activity, server, System.getProperty("token").orEmpty())
            idleUntil { !status.text.startsWith("Connecting") }
        }
        println("serverInput: " + activity.findViewById<EditText>(R.id.serverInput).text)
        println("tokenInput: " + activity.findViewById<EditText>(R.id.tokenInput).text)
        println("statusView: " + status.text)
    }
}

/**
 * Does what a user does on Connect: types [server] and [token], presses Connect and answers the VPN
 * consent with yes. Gives the intent that starts the service.
 */
fun pressConnect(activity: MainActivity, server: String, token: String): Intent {
    activity.findViewById<EditText>(R.id.serverInput).setText(server)
    activity.findViewById<EditText>(R.id.tokenInput).setText(token)
    activity.findViewById<Button>(R.id.connectButton).performClick()
    val consent = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
    return shadowOf(activity.application).nextStartedService
}

/** Runs the started MvpVpnService as the system would. */
fun runService(intent: Intent): ServiceController<MvpVpnService> =
    Robolectric.buildService(MvpVpnService::class.java, intent).create().startCommand(0, 1)

fun connect(activity: MainActivity, server: String, token: String) = runService(pressConnect(activity, server, token))

/** Runs the main looper, as the device would, until [done] holds or ten seconds have passed. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
