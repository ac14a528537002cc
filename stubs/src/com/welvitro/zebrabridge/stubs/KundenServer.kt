// Stand-in fuer den Server des Kunden (kein Teil der App): liefert version.json,
// bundle_<version>.zip (aus dem Ordner stubs/webapp gepackt) und die Dateien der
// Web-App live aus, alles per HTTP auf 127.0.0.1.
package com.welvitro.zebrabridge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class KundenServer(
    /** Version in version.json */
    @Volatile var version: String = "1.0.0",
    /** Ordner der Web-App; daraus werden Bundle und Live-Dateien geliefert */
    private val webappDir: File = File("stubs/webapp"),
    port: Int = 0,
) {
    /** Versionen, fuer die ein Bundle existiert (immer auch [version]) */
    val weitereVersionen = mutableSetOf<String>()
    /** Alle angefragten Pfade, in Reihenfolge */
    val anfragen = java.util.Collections.synchronizedList(mutableListOf<String>())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> ex.use { bediene(it) } }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
    }

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun bediene(ex: HttpExchange) {
        val pfad = ex.requestURI.path
        anfragen.add(pfad)
        val bundle = Regex("/bundle_(.+)\\.zip").matchEntire(pfad)
        val (typ, inhalt) = when {
            pfad == "/version.json" -> "application/json" to """{"version":"$version"}""".toByteArray()
            bundle != null && bundle.groupValues[1].let { it == version || it in weitereVersionen } ->
                "application/zip" to packe()
            else -> {
                val datei = File(webappDir, pfad.trimStart('/').ifEmpty { "index.html" })
                if (!datei.isFile || !datei.canonicalPath.startsWith(webappDir.canonicalPath)) null to null
                else mime(datei.name) to datei.readBytes()
            }
        }
        if (inhalt == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", typ)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(200, -1)
        } else {
            ex.sendResponseHeaders(200, inhalt.size.toLong())
            ex.responseBody.write(inhalt)
        }
    }

    /** Packt den Web-App-Ordner als Bundle (index.html im Wurzelverzeichnis) */
    private fun packe(): ByteArray {
        val puffer = ByteArrayOutputStream()
        ZipOutputStream(puffer).use { zip ->
            webappDir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { datei ->
                zip.putNextEntry(ZipEntry(datei.relativeTo(webappDir).invariantSeparatorsPath))
                zip.write(datei.readBytes())
                zip.closeEntry()
            }
        }
        return puffer.toByteArray()
    }

    private fun mime(name: String) = when (name.substringAfterLast('.')) {
        "html" -> "text/html; charset=utf-8"
        "js" -> "application/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    companion object {
        /** Start von Hand: KundenServer [port] [version] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = KundenServer(args.getOrElse(1) { "1.0.0" }, port = args.getOrElse(0) { "8080" }.toInt()).start()
            println("Kunden-Server: ${server.url}")
        }
    }
}
