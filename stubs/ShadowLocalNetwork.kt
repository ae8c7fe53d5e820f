// Stand-in for the device's network under Robolectric, whose Network can't resolve names
// (no InetAddress.getAllByNameOnNet on the JVM). Names resolve through the JVM's resolver
// (stubs/hosts), and sockets connect only within this machine: any other address is unreachable.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(Network::class)
class ShadowLocalNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    public override fun getSocketFactory(): SocketFactory = LoopbackSockets

    private object LoopbackSockets : SocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                if ((endpoint as InetSocketAddress).address?.isLoopbackAddress != true) {
                    throw NoRouteToHostException("$endpoint is outside this machine")
                }
                super.connect(endpoint, timeout)
            }
        }

        override fun createSocket(host: String, port: Int) =
            createSocket().apply { connect(InetSocketAddress(host, port)) }

        /**
         * localHost and localPort are ignored here, whereas the standard factory binds the socket
         * to them.
         */
        override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) =
            createSocket(host, port)

        override fun createSocket(host: InetAddress, port: Int) =
            createSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress?, localPort: Int) =
            createSocket(host, port)
    }

    companion object {
        /** Leaves the device one network: Wi-Fi with internet. */
        @JvmStatic
        fun connectWifi(context: Context) {
            val connectivity = Shadow.extract<ShadowConnectivityManager>(
                context.getSystemService(ConnectivityManager::class.java))
            connectivity.clearAllNetworks()
            val wifi = newInstance(1)
            connectivity.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            val capabilities = ShadowNetworkCapabilities.newInstance()
            Shadow.extract<ShadowNetworkCapabilities>(capabilities).apply {
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            connectivity.setNetworkCapabilities(wifi, capabilities)
        }
    }
}
