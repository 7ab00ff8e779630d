package vpn

import java.net.NetworkInterface

object VpnDetector {
    private val vpnPrefixes = arrayOf("tun", "ppp", "pptp", "ipsec", "wg")

    /** True when a network interface that is up carries a VPN tunnel name. */
    fun isVpnActive(): Boolean {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return false
            interfaces.toList().any { nif -> nif.isUp && vpnPrefixes.any { nif.name.startsWith(it) } }
        } catch (e: Exception) {
            false
        }
    }
}
