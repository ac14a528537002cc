/*
 * Relays TCP connections from a local port to one fixed target. An accept loop runs in a coroutine
 * on scope, and each accepted client gets its own coroutine that opens a socket to the target and
 * starts two pump threads, one per direction. The connection counter and offeneSockets are shared
 * by all connections, and stop uses the set to close sockets that are still open.
 */
package com.welvitro.zebrabridge

import android.util.Log
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * TCP-Relay: lauscht auf einem lokalen Port und leitet jede eingehende Verbindung
 * an ein festes Ziel weiter.
 */
class TerminalRelay {

    /**
     * Closing this socket makes the blocked accept throw, which is how stop ends the accept loop.
     */
    private var serverSocket: ServerSocket? = null
    private var job: Job? = null
    val scope = CoroutineScope(Dispatchers.IO)

    val laeuft: Boolean get() = job?.isActive == true

    /** Startet Relay: lauscht lokal auf [lauschPort], verbindet jeden Client zu
     * [zielIp]:[zielPort]. Liefert true bei Erfolg. */
    fun start(zielIp: String, zielPort: Int, lauschPort: Int): Boolean {
        // A second start while running returns true and keeps the earlier target and port.
        if (laeuft) return true
        return try {
            // If the port cannot be bound, the exception goes to the catch below and start returns
            // false.
            val ss = ServerSocket(lauschPort) // bindet standardmaessig auf allen Interfaces
            serverSocket = ss
            gesamtVerbindungen = 0
            job = scope.launch {
                Log.i("Relay", "Relay auf :$lauschPort -> $zielIp:$zielPort gestartet")
                while (true) {
                    // An IOException from accept, for example after stop closes ss, ends the loop
                    // and so the job.
                    val client = try { ss.accept() } catch (e: IOException) { break }
                    // Counts every accepted client, even if connecting to the target fails later.
                    gesamtVerbindungen++
                    scope.launch { bediene(client, zielIp, zielPort) }
                }
            }
            // True only means the port is bound; the target is first contacted when a client
            // arrives.
            true
        } catch (e: Exception) {
            Log.e("Relay", "Start fehlgeschlagen", e)
            serverSocket = null
            false
        }
    }

    /**
     * Cancelling alone does not unblock accept, so the server socket is closed too, then every
     * open relay socket, so the pump threads' blocking reads fail.
     */
    fun stop() {
        job?.cancel()
        job = null
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        // Offene Verbindungen mitschliessen, sonst relayen ihre Pumpen weiter
        synchronized(offeneSockets) { offeneSockets.forEach { try { it.close() } catch (_: Exception) {} } }
    }

    fun aktiveVerbindungen(): Int = verbindungen.get()
    private val verbindungen = AtomicInteger(0)
    private val offeneSockets = Collections.synchronizedSet(mutableSetOf<Socket>())
    internal var gesamtVerbindungen = 0
    fun gesamtAngenommen(): Int = gesamtVerbindungen

    /** Verbindet eingehenden Client mit dem Ziel und pipt beide Richtungen. */
    private fun bediene(client: Socket, zielIp: String, zielPort: Int) {
        // Counted before connecting, so connections still connecting are included.
        verbindungen.incrementAndGet()
        offeneSockets += client
        var ziel: Socket? = null
        try {
            ziel = Socket()
            offeneSockets += ziel
            // Connecting times out after 8000 ms; a timeout or refusal goes to the catch, and the
            // finally block closes the client.
            ziel.connect(InetSocketAddress(zielIp, zielPort), 8000)
            // Richtung 1: Client -> Ziel
            val t1 = pumpe(client, ziel)
            // Richtung 2: Ziel -> Client
            val t2 = pumpe(ziel, client)
            // Beide Richtungen abwarten: nach dem Ende des Clients kann die Antwort des Ziels noch laufen
            t1.join()
            // Blocks this IO coroutine until both pump threads have ended.
            t2.join()
        } catch (e: Exception) {
            Log.w("Relay", "Verbindung beendet: ${e.message}")
        } finally {
            // The finally block runs on success and on failure, so the counter and the set stay
            // consistent.
            try { client.close() } catch (_: Exception) {}
            try { ziel?.close() } catch (_: Exception) {}
            offeneSockets -= client
            ziel?.let { offeneSockets -= it }
            verbindungen.decrementAndGet()
        }
    }

    /**
     * Each direction gets its own thread because the stream reads and writes block.
     */
    private fun pumpe(von: Socket, nach: Socket): Thread {
        val t = Thread {
            try {
                val buf = ByteArray(16 * 1024)
                val inn = von.getInputStream()
                val out = nach.getOutputStream()
                while (true) {
                    val n = inn.read(buf)
                    // read returns -1 at end of stream, and the finally block then half-closes
                    // only this direction.
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Flushing after each chunk passes small messages on without waiting for the
                    // buffer to fill.
                    out.flush()
                }
            } catch (_: Exception) {
            } finally {
                // Wenn eine Seite endet, Ziel-Ausgang schliessen -> andere Seite bricht sauber ab.
                try { nach.shutdownOutput() } catch (_: Exception) {}
            }
        }
        t.start()
        return t
    }

    companion object {
        /** Eigene IPv4-Adressen dieses Geraets (ohne Loopback). */
        fun eigeneIpAdressen(): List<String> = try {
            val liste = mutableListOf<String>()
            Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { ni ->
                Collections.list(ni.inetAddresses)
                    .filter { !it.isLoopbackAddress && it is Inet4Address }
                    .forEach { liste.add("${ni.name}=${it.hostAddress}") }
            }
            liste
        } catch (e: Exception) { emptyList() }
    }
}
