package de.blinkt.openvpn

import de.blinkt.openvpn.core.ProBotNetworkTools
import de.blinkt.openvpn.core.ProfileManager

/** Drops the per-process singletons, as a restart would: Robolectric keeps static state between tests. */
fun newProcess() {
    for (type in listOf(ProfileManager::class.java, ProBotNetworkTools::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
