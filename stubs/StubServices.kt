// Stand-in for the outside services, on 127.0.0.1:443 (stubs/hosts points their names here):
// the IP echo services (api.ipify.org, checkip.amazonaws.com) and the presence service
// (presence-service.example takes heartbeats, presence.example counts). Its key and certificate
// are made by the build (target/stubs.p12), which the JVM also trusts.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServices {
    private var server: HttpsServer? = null
    // The newest event of each installation, by generation, then sequence.
    private val newest = HashMap<String, JSONObject>()

    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") {
                // Answers the root path with the connection's source address, a loopback one on
                // this machine, whereas the public IP echo services return the caller's public
                // address.
                if (it.requestURI.path == "/") answer(it, 200, it.remoteAddress.address.hostAddress)
                else answer(it, 404, "")
            }
            createContext("/vpn/presence/v1/heartbeat") { heartbeat(it) }
            createContext("/vpn/presence/v1/count") {
                val count = synchronized(newest) { newest.values.count { event -> event.getBoolean("connected") } }
                answer(it, 200, JSONObject().put("connectedCount", count).toString())
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    private fun heartbeat(exchange: HttpExchange) {
        val event = JSONObject(exchange.requestBody.readBytes().decodeToString())
        synchronized(newest) {
            val id = event.getString("installationId")
            val old = newest[id]
            if (old == null || compareValuesBy(event, old, { it.getLong("generation") }, { it.getLong("sequence") }) > 0) {
                newest[id] = event
            }
        }
        answer(exchange, 204, "")
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
