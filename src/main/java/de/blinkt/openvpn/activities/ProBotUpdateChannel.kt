/*
 * Private enum naming two update channels, visible only within this file.
 */
package de.blinkt.openvpn.activities

private enum class ProBotUpdateChannel {
    GOOGLE_PLAY,
    OFFICIAL_SITE,
}
