/*
 * Orders VPN profiles by name, ignoring letter case.
 */
package de.blinkt.openvpn.activities

import de.blinkt.openvpn.VpnProfile
import java.util.Locale
import kotlin.comparisons.compareValues

class AvailableProfilesComparator1 : Comparator<VpnProfile> {
    override fun compare(first: VpnProfile, second: VpnProfile): Int {
        // Locale.ROOT keeps the order the same under any device language; names differing only by
        // case compare equal.
        return compareValues(
            first.name.lowercase(Locale.ROOT),
            second.name.lowercase(Locale.ROOT),
        )
    }
}
