/*
 * Measures TCP connect latency from the current non-VPN network to each VPN profile's endpoint,
 * caches the results per network and endpoint settings, and sorts profiles by them. scan runs one
 * probe per uncached profile, at most four at a time, and stores a result only if the non-VPN
 * network is still the same when the probe ends. publicIp, updateManifest and connectedCount share
 * readText, which turns an asynchronous OkHttp call into a suspending call with a timeout and a
 * body size limit. One shared instance is handed out by get.
 */
package de.blinkt.openvpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.os.SystemClock
import de.blinkt.openvpn.VpnProfile
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ProBotNetworkTools private constructor(context: Context) {
    private val connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    internal val samples = ProBotLatencyCache()
    /**
     * Allows at most four profile probes in scan to run at the same time.
     */
    internal val permits = Semaphore(4)
    /**
     * Failed connections are not retried, so the eight-second call timeout bounds each request.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS).retryOnConnectionFailure(false).build()

    /**
     * Returns the first network with internet capability whose VPN transport matches the flag, or
     * null when there is none.
     */
    fun network(vpn: Boolean): Network? = connectivity.allNetworks.firstOrNull {
        val caps = connectivity.getNetworkCapabilities(it); caps?.hasCapability(NET_CAPABILITY_INTERNET) == true && caps.hasTransport(TRANSPORT_VPN) == vpn
    }

    fun networkKey(): String? = network(false)?.toString()

    // Identifies a profile together with its endpoint settings, so edited endpoints are measured anew
    internal fun key(profile: VpnProfile): String = profile.uuidString + ":" + profile.mConnections.joinToString {
        "${it.mServerName}:${it.mServerPort}:${it.mUseUdp}:${it.mEnabled}"
    }

    /**
     * Null when there is no non-VPN network; otherwise the cache answers for the current elapsed
     * time.
     */
    fun latency(profile: VpnProfile): Int? = networkKey()?.let { samples.get(it, key(profile), SystemClock.elapsedRealtime()) }

    // Measured profiles first, then unmeasured ones, unreachable (-1) last
    fun ranked(profiles: List<VpnProfile>): List<VpnProfile> = profiles.sortedBy { val value = latency(it); if (value == null) 100000 else if (value == -1) 200000 else value }

    suspend fun scan(profiles: List<VpnProfile>, onResult: () -> Unit) {
        // Without a non-VPN network nothing is probed.
        val current = network(false) ?: return
        val currentKey = current.toString()
        coroutineScope {
            profiles.map { profile ->
                async {
                    permits.withPermit {
                        val stable = key(profile)
                        // Profiles that already have a cached value on this network are skipped.
                        if (samples.get(currentKey, stable, SystemClock.elapsedRealtime()) != null) return@withPermit
                        val value = probe(current, profile)
                        // Rethrows if the scan was cancelled during the probe, so nothing is
                        // stored or reported.
                        ensureActive()
                        // A result from a network that has since changed is dropped. onResult may
                        // be called from several coroutines at once.
                        if (networkKey() == currentKey) { samples.put(currentKey, stable, value, SystemClock.elapsedRealtime()); onResult() }
                    }
                }
            }.awaitAll()
        }
    }

    // Average TCP connect time over two attempts, or -1 when it can't be measured
    internal suspend fun probe(network: Network, profile: VpnProfile): Int = withContext(Dispatchers.IO) {
        // Only the first enabled connection is probed. A missing connection, UDP or a port outside
        // 1..65535 gives -1 without any network traffic.
        val endpoint = profile.mConnections.firstOrNull { it.mEnabled } ?: return@withContext -1
        if (endpoint.mUseUdp) return@withContext -1
        val port = endpoint.mServerPort.toIntOrNull()?.takeIf { it in 1..65535 } ?: return@withContext -1
        try {
            // Host names are resolved through the given network rather than the default one.
            val addresses = network.getAllByName(endpoint.mServerName); ensureActive()
            val values = buildList {
                repeat(2) {
                    ensureActive()
                    // Attempt 0 uses addresses[0] and attempt 1 uses addresses[1 % size], so a
                    // single-address host is connected to twice. For example, 30 ms and 45 ms
                    // average to 75 / 2 = 37.
                    network.socketFactory.createSocket().use { socket -> socket.tcpNoDelay = true; val start = SystemClock.elapsedRealtime(); socket.connect(InetSocketAddress(addresses[it % addresses.size], port), 1200); add((SystemClock.elapsedRealtime() - start).coerceAtLeast(1).toInt()) }
                }
            }
            (values.sum() / values.size).coerceAtLeast(1)
        } catch (_: Exception) { ensureActive(); -1 }
    }

    suspend fun publicIp(vpn: Boolean): String? {
        val network = network(vpn) ?: return null
        // Routes both sockets and DNS lookups through the chosen network.
        val client = http.newBuilder().socketFactory(network.socketFactory).dns(object : okhttp3.Dns { override fun lookup(hostname: String) = network.getAllByName(hostname).toList() }).build()
        for (url in listOf("https://api.ipify.org", "https://checkip.amazonaws.com")) {
            val value = readText(client, url, 64)
            // If the network changed during the request, the answer no longer belongs to it.
            if (network(vpn) != network) return null
            // Accepts only 3 to 64 characters of hex digits, colons and dots, as in IPv4 or IPv6
            // text; anything else falls through to the next service.
            if (value != null && value.length in 3..64 && value.matches(Regex("^[0-9A-Fa-f:.]+$"))) return value
        }
        return null
    }

    suspend fun updateManifest(url: String) = readText(http, url, 32768)

    /**
     * Gives null unless the JSON field is an Int from 0 through 100000.
     */
    suspend fun connectedCount(): Int? = readText(http, "https://presence.example/vpn/presence/v1/count", 1024)?.let {
        (try { JSONObject(it).get("connectedCount") as? Int } catch (_: Exception) { null })?.takeIf { count -> count >= 0 && count < 100_001 }
    }
    /**
     * Gives null on timeout, on transport failure or on a non-success status. The body is cut off
     * at limit bytes.
     */
    private suspend fun readText(client: OkHttpClient, url: String, limit: Long): String? = withTimeoutOrNull(8000) {
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build())
            // Cancelling the coroutine also cancels the HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { continuation.resume(null) }
                override fun onResponse(call: Call, response: Response) { continuation.resume(try { response.use { if (it.isSuccessful) it.peekBody(limit).string().trim() else null } } catch (_: IOException) { null }) }
            })
        }
    }
    /**
     * Double-checked locking keeps a single instance, built from the application context.
     */
    companion object { @Volatile private var instance: ProBotNetworkTools? = null; fun get(context: Context) = instance ?: synchronized(this) { instance ?: ProBotNetworkTools(context.applicationContext).also { instance = it } } }
}
