/*
 * Immutable private data class describing an update: version codes, mandatory and enabled flags,
 * and optional links and message.
 */
package de.blinkt.openvpn.activities

private data class ProBotRemoteUpdate(
    val latestVersionCode: Long,
    val latestVersionName: String?,
    val minSupportedVersionCode: Long,
    val mandatory: Boolean,
    val serviceEnabled: Boolean,
    val playStoreUrl: String?,
    val webStoreUrl: String?,
    val apkUrl: String?,
    val message: String?,
)
