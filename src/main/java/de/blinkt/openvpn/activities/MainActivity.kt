/*
 * Shows each stored profile as one list row, seeded first and ordered by
 * AvailableProfilesComparator1, then by ProBotNetworkTools.ranked. onCreate starts a latency scan
 * in a main-thread coroutine scope and rebuilds every row from ranked() after each result.
 * onDestroy cancels that scope, so no refresh runs once the activity is gone.
 */
package de.blinkt.openvpn.activities

import android.app.ListActivity
import android.os.Bundle
import android.widget.ArrayAdapter
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ProBotNetworkTools
import de.blinkt.openvpn.core.ProBotProfileSeeder
import de.blinkt.openvpn.core.ProfileManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Launcher: the profiles, fastest first, with the latency measured so far.
class MainActivity : ListActivity() {
    private val scope = MainScope()
    private lateinit var profiles: List<VpnProfile>
    private lateinit var rows: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeding runs first so that the list read on the next line already holds the seeded
        // profiles.
        ProBotProfileSeeder.seed(this)
        profiles = ProfileManager.getInstance(this).profiles.sortedWith(AvailableProfilesComparator1())
        rows = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        listAdapter = rows
        refresh()
        // Results arrive on the main thread, as the scan runs in this scope.
        scope.launch { ProBotNetworkTools.get(this@MainActivity).scan(profiles) { refresh() } }
    }

    private fun refresh() {
        val tools = ProBotNetworkTools.get(this)
        rows.clear()
        rows.addAll(tools.ranked(profiles).map {
            // null means no result yet and shows the bare name, while -1 means the measurement
            // failed; two spaces separate the name from the suffix, which MainActivityTest relies
            // on.
            when (val ms = tools.latency(it)) {
                null -> it.name
                -1 -> "${it.name}  unreachable"
                else -> "${it.name}  $ms ms"
            }
        })
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
