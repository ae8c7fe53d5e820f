/*
 * Puts profiles whose uuidString equals lastGood first; all other profiles compare equal to each
 * other.
 */
package de.blinkt.openvpn.activities

import de.blinkt.openvpn.VpnProfile
import kotlin.comparisons.compareValues

// Orders the last working profile ahead of all others.
class RankedProfilesComparator(private val lastGood: String?) : Comparator<VpnProfile> {
    override fun compare(first: VpnProfile, second: VpnProfile): Int {
        val firstRank = if (first.uuidString == lastGood) 0 else 1
        val secondRank = if (second.uuidString == lastGood) 0 else 1
        // A matching profile against a non-matching one gives compareValues(0, 1), which is
        // negative, so the match sorts earlier.
        return compareValues(firstRank, secondRank)
    }
}
