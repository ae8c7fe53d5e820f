// The host's part of the start (README): starts the stub services, gives the device one Wi-Fi
// network, launches MainActivity under Robolectric, runs its main looper until the scan has a
// result for every profile, and prints the rows that the screen shows.
package stubs

import android.os.Looper
import de.blinkt.openvpn.activities.MainActivity
import de.blinkt.openvpn.core.ProBotNetworkTools
import de.blinkt.openvpn.core.ProfileManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartDriver {
    @Test
    fun start() {
        StubServices.start()
        ShadowLocalNetwork.connectWifi(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tools = ProBotNetworkTools.get(activity)
        val profiles = ProfileManager.getInstance(activity).profiles
        val deadline = System.currentTimeMillis() + 60_000
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while (profiles.any { tools.latency(it) == null } && System.currentTimeMillis() < deadline)
        val rows = activity.listAdapter
        for (i in 0 until rows.count) println(rows.getItem(i))
    }
}
