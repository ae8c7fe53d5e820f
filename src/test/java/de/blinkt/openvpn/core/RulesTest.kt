/*
 * Plain JUnit checks, without Robolectric, of rules that need no device: failover order, server
 * choice per mode, profile comparators, and the latency cache's lifetimes and size bound.
 */
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.activities.AvailableProfilesComparator1
import de.blinkt.openvpn.activities.AvailableProfilesComparator2
import de.blinkt.openvpn.activities.RankedProfilesComparator
import de.blinkt.openvpn.core.ProBotServerSelection.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun failoverPlanWalksADeduplicatedChainOfThree() {
        // Duplicates drop out to give a, b, c, d, and the chain stops at three, a, b, c; next()
        // starts after the first entry, so it yields b, c, then null.
        val plan = ProBotFailoverPlan(listOf("a", "b", "a", "c", "d"))
        assertTrue(plan.isRunning)
        assertEquals(listOf("b", "c", null), List(3) { plan.next() })

        // While paused, next() gives null and isRunning is false; unpausing resumes at b.
        val paused = ProBotFailoverPlan(listOf("a", "b")).apply { setPaused(true) }
        assertNull(paused.next())
        assertFalse(paused.isRunning)
        paused.setPaused(false)
        assertEquals("b", paused.next())

        val finished = ProBotFailoverPlan(listOf("a", "b")).apply { finish() }
        assertNull(finished.next())
        assertFalse(finished.isRunning)
    }

    @Test
    fun serverSelectionOrdersAndPicksCandidatesPerMode() {
        val names = listOf("a", "b", "c", "d", "own")
        // displayOrder moves the chosen name to the front and keeps the others in order; an
        // unknown choice changes nothing.
        assertEquals(listOf("c", "a", "b", "d", "own"), ProBotServerSelection.displayOrder("c", names))
        assertEquals(names, ProBotServerSelection.displayOrder("gone", names))
        assertEquals(listOf("d"), ProBotServerSelection.candidates(Mode.MANUAL, "d", "own", names))
        // FASTEST takes the first three names; DEFAULT_OWNED puts the owned name first and fills
        // up to three, falling back to the first three when the owned name is absent.
        assertEquals(listOf("a", "b", "c"), ProBotServerSelection.candidates(Mode.FASTEST, null, "own", names))
        assertEquals(listOf("own", "a", "b"), ProBotServerSelection.candidates(Mode.DEFAULT_OWNED, null, "own", names))
        assertEquals(listOf("a", "b", "c"), ProBotServerSelection.candidates(Mode.DEFAULT_OWNED, null, "gone", names))
    }

    @Test
    fun comparatorsOrderByNameAndLastGoodFirst() {
        val profiles = listOf("beta", "Alpha", "gamma").map { VpnProfile().apply { mName = it } }
        for (comparator in listOf(AvailableProfilesComparator1(), AvailableProfilesComparator2())) {
            // Both comparators order by name, and these names sort the same with or without case.
            assertEquals(listOf("Alpha", "beta", "gamma"), profiles.sortedWith(comparator).map { it.name })
        }
        val lastGood = profiles[2].uuidString
        // The last-good profile comes first; the rest keep their input order, beta before Alpha,
        // since sortedWith is stable.
        assertEquals(listOf("gamma", "beta", "Alpha"), profiles.sortedWith(RankedProfilesComparator(lastGood)).map { it.name })
    }

    @Test
    fun latencyCacheKeepsSuccessesLongerThanFailuresAndStaysBounded() {
        val cache = ProBotLatencyCache()
        // Both entries are stored at 1,000 ms. The success is still there at 300,999 and gone at
        // 301,000, while the failure (-1) lasts until 30,999. A lookup before the store time or
        // under another network key misses.
        cache.put("wifi", "up", 40, 1_000)
        cache.put("wifi", "down", -1, 1_000)
        assertEquals(40, cache.get("wifi", "up", 300_999))
        assertNull(cache.get("wifi", "up", 301_000))
        assertEquals(-1, cache.get("wifi", "down", 30_999))
        assertNull(cache.get("wifi", "down", 31_000))
        assertNull(cache.get("wifi", "up", 999))
        assertNull(cache.get("mobile", "up", 1_000))

        // Entries 3 to 256 bring the cache to 256; the 257th evicts the oldest, "up", while the
        // new one stays.
        for (i in 3..256) cache.put("wifi", "endpoint $i", 1, 1_000)
        assertEquals(40, cache.get("wifi", "up", 1_000))
        cache.put("wifi", "endpoint 257", 1, 1_000)
        assertNull(cache.get("wifi", "up", 1_000))
        assertEquals(1, cache.get("wifi", "endpoint 257", 1_000))
    }
}
