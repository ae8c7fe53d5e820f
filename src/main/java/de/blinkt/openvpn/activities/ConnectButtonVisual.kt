/*
 * Private enum of three connection states, usable only inside this file.
 */
package de.blinkt.openvpn.activities

private enum class ConnectButtonVisual {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
