/*
 * Launches MainActivity under Robolectric after newProcess and expects one row per stored profile,
 * 22 after seeding and including the owned one, in case-insensitive name order.
 */
package de.blinkt.openvpn.activities

import de.blinkt.openvpn.core.ProBotProfileSeeder.OWNED_PROFILE_NAME
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.newProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun listsTheSeededProfilesByName() {
        newProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Cuts off the latency suffix after two spaces, so "Romania  40 ms" counts as "Romania".
        val rows = (0 until activity.listAdapter.count).map { (activity.listAdapter.getItem(it) as String).substringBefore("  ") }
        val names = ProfileManager.getInstance(activity).profiles.map { it.name }
        assertEquals(22, rows.size)
        assertTrue(OWNED_PROFILE_NAME in rows)
        assertEquals(names.sortedBy { it.lowercase() }, rows)
    }
}
