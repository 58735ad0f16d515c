/*
 * Checks what tapping the quick settings tile does in three states. With a saved account and VPN
 * consent, it starts MvpVpnService with ACTION_START and the saved URL and token, and shows the
 * tile as active. While connected, a tap sends ACTION_STOP and turns the tile inactive. Without an
 * account, or without consent, a tap opens MainActivity instead.
 */
package pro.lorvifen.vpn

import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import pro.lorvifen.vpn.stubs.connect
import pro.lorvifen.vpn.stubs.idleUntil
import pro.lorvifen.vpn.stubs.pressConnect

@RunWith(RobolectricTestRunner::class)
class TileTest : StubServerTest() {
    private val tileService by lazy { Robolectric.setupService(VpnQuickSettingsTileService::class.java) }
    private val application get() = shadowOf(activity.application)

    @Test
    fun tapStartsTheSavedAccount() {
        // pressConnect saves the account and takes its own start intent off the queue, so
        // nextStartedService below is the one the tile started.
        pressConnect(activity, url, "secret")
        // A null prepare result means VPN consent is already granted.
        ShadowVpnService.setPrepareResult(null)
        tileService.onClick()
        val started = application.nextStartedService
        assertEquals(MvpVpnService.ACTION_START, started.action)
        assertEquals(MvpVpnService::class.java.name, started.component!!.className)
        assertEquals(url, started.getStringExtra(MvpVpnService.EXTRA_SERVER_URL))
        assertEquals("secret", started.getStringExtra(MvpVpnService.EXTRA_TOKEN))
        assertEquals(Tile.STATE_ACTIVE, tileService.qsTile.state)
    }

    @Test
    fun tapWhileConnectedStops() {
        connect(activity, url, "secret")
        idleUntil { status.text == "Connected" }
        tileService.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tileService.qsTile.state)
        assertEquals("Lorvifen VPN", tileService.qsTile.label)

        tileService.onClick()
        assertEquals(MvpVpnService.ACTION_STOP, application.nextStartedService.action)
        assertEquals(Tile.STATE_INACTIVE, tileService.qsTile.state)
    }

    @Test
    fun tapWithoutAccountOrConsentOpensTheApp() {
        tileService.onClick()
        assertEquals(MainActivity::class.java.name, application.nextStartedActivity.component!!.className)

        // Prepare isn't set to null here, so consent is still missing and the tap opens the app
        // despite the saved account.
        pressConnect(activity, url, "secret")
        tileService.onClick()
        assertEquals(MainActivity::class.java.name, application.nextStartedActivity.component!!.className)
    }
}
