package com.welvitro.zebrabridge

import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.Socket

/**
 * TCP-Erreichbarkeit + Latenz: Verbindungsaufbau zu host:port, null bei Fehler, sonst ms.
 */
internal suspend fun tcpPingMs(host: String, port: Int): Long? = try {
    val t0 = SystemClock.elapsedRealtime()
    // Measures only the TCP handshake, capped at 3 s. use closes the socket on success and
    // failure.
    Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
    SystemClock.elapsedRealtime() - t0
} catch (_: Exception) {
    null
}
