/*
 * Pairs a VpnProfile with an integer ms value, visible only within this file.
 */
package de.blinkt.openvpn.activities

import de.blinkt.openvpn.VpnProfile

/**
 * As a data class, equality and hashing compare both profile and ms.
 */
private data class ServerLatencyResult(val profile: VpnProfile, val ms: Int)
