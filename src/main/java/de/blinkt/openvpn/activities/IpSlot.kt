/*
 * Private two-value enum, BEFORE or AFTER, visible only within this file.
 */
package de.blinkt.openvpn.activities

private enum class IpSlot { BEFORE, AFTER }
