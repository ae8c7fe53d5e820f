/*
 * Checks ProBotNetworkTools against local sockets and the HTTPS services of StubServices, with one
 * Wi-Fi network. It covers TCP latency scans and their ranking, the public IP lookup, manifest
 * fetching, and the online count that ProBotPresenceReporter's heartbeats move. setUp drops the
 * singletons so that each test starts with a fresh cache.
 */
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.newProcess
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ShadowLocalNetwork
import stubs.StubServices

@RunWith(RobolectricTestRunner::class)
class ProBotNetworkToolsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var tools: ProBotNetworkTools

    @Before
    fun setUp() {
        newProcess()
        StubServices.start()
        ShadowLocalNetwork.connectWifi(context)
        tools = ProBotNetworkTools.get(context)
    }

    private fun profile(port: Int, udp: Boolean = false) = VpnProfile().apply {
        mConnections = arrayOf(Connection().apply { mServerName = "localhost"; mServerPort = "$port"; mUseUdp = udp })
    }

    @Test
    fun scanTimesLocalTcpEndpointsAndRanksMeasuredFirst() = runBlocking {
        // Binding port 0 and closing at once leaves a local port with nothing listening, which
        // serves as an unreachable endpoint.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val tcp = profile(server.localPort)
            val udp = profile(server.localPort, udp = true)
            val closed = profile(closedPort)
            val unmeasured = profile(server.localPort)
            var results = 0
            // The test expects one callback per profile, three here, by the time scan returns.
            tools.scan(listOf(closed, udp, tcp)) { results++ }
            assertEquals(3, results)
            assertTrue(tools.latency(tcp)!! >= 1)
            // A UDP endpoint gives -1 even on the listening port, the same as the closed port.
            assertEquals(listOf(-1, -1), listOf(tools.latency(udp), tools.latency(closed)))
            // The measured profile comes first, then the never-scanned one (null), then the -1
            // one.
            assertEquals(listOf(tcp, unmeasured, udp), tools.ranked(listOf(udp, unmeasured, tcp)))

            // Within the cache lifetime, the repeat scan is expected to call back nothing, so the
            // counter stays at 3.
            tools.scan(listOf(closed, udp, tcp)) { results++ }
            assertEquals(3, results)
        }
    }

    @Test
    fun publicIpIsWhatTheEchoServiceSeesOverTheChosenNetwork() = runBlocking {
        // false gives the loopback address that the echo service saw; true gives null with only
        // the Wi-Fi network from setUp.
        assertEquals("127.0.0.1", tools.publicIp(false))
        assertNull(tools.publicIp(true))
    }

    @Test
    fun updateManifestGivesOnlySuccessfulBodies() = runBlocking {
        // StubServices answers "/" with the caller's address and other paths with 404, which
        // should give null.
        assertEquals("127.0.0.1", tools.updateManifest("https://presence.example/"))
        assertNull(tools.updateManifest("https://presence.example/missing.json"))
    }

    @Test
    fun heartbeatsMoveTheOnlineCount() = runBlocking {
        suspend fun awaitCount(expected: Int) {
            // Polls up to 100 times at 100 ms intervals, about 10 s, because heartbeats reach the
            // count asynchronously.
            repeat(100) { if (tools.connectedCount() == expected) return; delay(100) }
            assertEquals(expected, tools.connectedCount())
        }
        fun session() = JSONObject(File(context.noBackupFilesDir, "probot-presence.json").readText())

        val reporter = ProBotPresenceReporter.create(context)!!
        val first = session()
        reporter.setConnected(true)
        awaitCount(1)
        reporter.setConnected(false)
        awaitCount(0)
        reporter.setConnected(true)
        awaitCount(1)
        reporter.close()
        awaitCount(0)

        // A second reporter keeps the installation id but raises the generation by 1.
        ProBotPresenceReporter.create(context)!!.close()
        assertEquals(first.getString("id"), session().getString("id"))
        assertEquals(first.getLong("generation") + 1, session().getLong("generation"))
    }
}
