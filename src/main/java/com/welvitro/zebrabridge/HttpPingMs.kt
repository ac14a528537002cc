package com.welvitro.zebrabridge

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP-Erreichbarkeit + Latenz per HEAD-Anfrage: Antwortzeit in ms bei Status 200..399,
 * sonst oder bei Fehler null.
 */
internal suspend fun httpPingMs(urlStr: String): Long? = try {
    // Time includes connection setup and the HEAD round trip. Connect and read each allow 4 s.
    val t0 = SystemClock.elapsedRealtime()
    val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
        connectTimeout = 4000; readTimeout = 4000; requestMethod = "HEAD"; useCaches = false
    }
    val code = conn.responseCode
    conn.disconnect()
    // 3xx counts as reachable. 4xx and 5xx yield null.
    if (code in 200..399) SystemClock.elapsedRealtime() - t0 else null
} catch (_: Exception) {
    null
}
