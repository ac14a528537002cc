package com.welvitro.zebrabridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Ermittelt die IP-Adresse des Tablets und den Namen (SSID) des
 * WLANs, in dem es eingebucht ist.
 */
object NetzInfo {

    /**
     * Bevorzugt die IPv4-Adresse des WLANs (wlan*). Adressen aus 100.*
     * werden ausgelassen.
     */
    fun ipAdresse(): String {
        return try {
            // Only interfaces that are up, and only non-loopback IPv4 addresses, count. Any
            // exception while listing gives "".
            val kandidaten = Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp }
                .flatMap { ni ->
                    Collections.list(ni.inetAddresses)
                        .filter { !it.isLoopbackAddress && it is Inet4Address }
                        .map { ni.name to (it.hostAddress ?: "") }
                }
                .filter { it.second.isNotEmpty() && !it.second.startsWith("100.") }

            kandidaten.firstOrNull { it.first.startsWith("wlan") }?.second
                ?: kandidaten.firstOrNull()?.second
                ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Name des eingebuchten WLANs (SSID).
     *
     * Zuerst über die NetworkCapabilities des aktiven Netzwerks, sonst über
     * den WifiManager. Unbekannte oder leere Werte ergeben einen leeren Text.
     */
    fun ssid(context: Context): String {
        val gefunden = try {
            ssidUeberNetzwerk(context) ?: ssidUeberWifiManager(context) ?: ""
        } catch (_: Exception) {
            ""
        }
        // Android returns a decodable SSID wrapped in quotes, so the quotes are stripped;
        // "\"Lager\"" becomes Lager.
        val gesaeubert = gefunden.trim().removeSurrounding("\"")
        // Placeholders such as "<unknown ssid>" (anything containing "unknown") and the bare "0x"
        // are treated as no SSID and give an empty text.
        return if (
            gesaeubert.isEmpty() ||
            gesaeubert.contains("unknown", true) ||
            gesaeubert == "0x"
        ) "" else gesaeubert
    }

    /** Ab Android 12 (API 31): SSID aus dem Transportinformationen-Paket. */
    private fun ssidUeberNetzwerk(context: Context): String? {
        // Below API 31 this returns null, so ssid() uses the WifiManager instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val aktiv = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(aktiv) ?: return null
        return (caps.transportInfo as? WifiInfo)?.ssid
    }

    /** Fallback über den WifiManager. */
    @Suppress("DEPRECATION")
    private fun ssidUeberWifiManager(context: Context): String? {
        // The application context keeps the WifiManager from being tied to a shorter-lived caller
        // context.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        return wm.connectionInfo?.ssid
    }

    /**
     * Art des aktiven Netzwerks: "wlan", "mobil" oder "ethernet".
     *
     * Leerer Text bedeutet: kein Netzwerk, oder nicht zu erkennen.
     */
    fun netzTyp(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return ""
            val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return "") ?: return ""
            // Wi-Fi is checked first, so a network with several transports is reported as "wlan".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wlan"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobil"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> ""
            }
        } catch (_: Exception) {
            ""
        }
    }
}
