/*
 * Probes every host .1 to .254 of a /24 segment with plain TCP connects to the ZVT port and to
 * 8443. For 8443 hits it also reads the CN from the server certificate. scanne starts one
 * coroutine per host, and a semaphore lets at most 32 blocking probes run at once on the IO
 * dispatcher. Hits and progress are reported back in the caller's coroutine context.
 */
package com.welvitro.zebrabridge

import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Sucht Kartenterminals in einem /24-Segment: ZVT auf dem eingestellten Port,
 * Adyen auf 8443 (Kennung = CN des TLS-Zertifikats).
 */
object GeraeteScanner {

    const val ADYEN_PORT = 8443
    private const val TIMEOUT_MS = 400
    private const val PARALLEL = 32

    data class Fund(val art: String, val ip: String, val kennung: String?)

    /** Prueft .1 bis .254; die Rueckrufe laufen im Kontext des Aufrufers. */
    suspend fun scanne(
        segment: String,
        zvtPort: Int,
        onFortschritt: (done: Int, total: Int) -> Unit,
        onFund: (Fund) -> Unit,
    ) = coroutineScope {
        val total = 254
        var fertig = 0
        val plaetze = Semaphore(PARALLEL)
        for (n in 1..total) {
            launch {
                val ip = "$segment.$n"
                // Only the blocking probe holds a permit, so a slot frees as soon as the sockets
                // close. The callbacks after it run in the caller's context.
                val funde = plaetze.withPermit { withContext(Dispatchers.IO) { pruefe(ip, zvtPort) } }
                funde.forEach(onFund)
                // fertig counts finished hosts, not hits, so the last progress call always reports
                // 254 of 254.
                fertig++
                onFortschritt(fertig, total)
            }
        }
    }

    private fun pruefe(ip: String, zvtPort: Int): List<Fund> {
        val funde = mutableListOf<Fund>()
        if (portOffen(ip, zvtPort)) funde.add(Fund("ZVT", ip, null))
        // When the ZVT port is itself 8443, the host is reported only as ZVT. With any other ZVT
        // port, a host answering on both ports yields two entries for the same IP.
        if (zvtPort != ADYEN_PORT && portOffen(ip, ADYEN_PORT)) funde.add(Fund("Adyen", ip, zertifikatCn(ip)))
        return funde
    }

    fun portOffen(ip: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(ip, port), TIMEOUT_MS) }
        true
    } catch (_: Exception) {
        false
    }

    /** CN des Server-Zertifikats auf 8443; nur gelesen, nicht geprueft. */
    private fun zertifikatCn(ip: String): String? = try {
        val alleAnnehmen = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ctx = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(alleAnnehmen), SecureRandom())
        }
        (ctx.socketFactory.createSocket() as SSLSocket).use { sock ->
            sock.soTimeout = 2000
            sock.connect(InetSocketAddress(ip, ADYEN_PORT), 2000)
            sock.startHandshake()
            // Only the first (leaf) certificate is used. Its subject name, for example CN=abc,O=x,
            // is split on commas and the text after CN= is returned. The result is null when there
            // is no CN part or any step fails.
            val leaf = sock.session.peerCertificates.firstOrNull() as? X509Certificate
            leaf?.subjectX500Principal?.name?.split(",")?.map { it.trim() }
                ?.firstOrNull { it.startsWith("CN=") }?.substring(3)
        }
    } catch (_: Exception) {
        null
    }
}
