/*
 * Keeps a downloaded web app bundle on local storage in two slots, current and pending, under
 * filesDir/web_cache, with version and bundle metadata in a JSON file beside that folder.
 * downloadAndExtract fetches version.json (unless a version is forced), streams
 * bundle_<version>.zip to a temp file while hashing it, unpacks it into pending, checks index.html
 * and the scripts and styles it references, then records pending_version. Nothing is served from
 * pending until initialize swaps it into current and moves pending_version to current_version, so
 * a new bundle only takes effect on the next start. checkForUpdate compares the server version
 * against current_version, and getLocalBaseUrl points at current's index.html.
 */
package com.welvitro.zebrabridge

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

class WebAppCacheManager(private val context: Context) {

    companion object {
        private const val TAG = "WebAppCacheManager"
    }

    /**
     * These getters build new File objects on each access from context.filesDir, so no paths are
     * held as state; the meta file lies outside web_cache, which is why clearCache deletes it
     * separately.
     */
    private val webCacheDir get() = File(context.filesDir, "web_cache")
    private val currentDir get() = File(webCacheDir, "current")
    private val pendingDir get() = File(webCacheDir, "pending")
    private val metaFile get() = File(context.filesDir, "cache_meta.json")

    /**
     * Init bei App-Start: Wenn pending existiert, wird es zu current.
     */
    fun initialize() {
        // The swap needs index.html in pending; a pending folder without it is left alone and
        // current stays in use. The old current is removed first because renaming onto an existing
        // non-empty directory fails.
        if (pendingDir.exists() && File(pendingDir, "index.html").exists()) {
            if (currentDir.exists()) currentDir.deleteRecursively()
            pendingDir.renameTo(currentDir)
            updateMeta { json ->
                json.optString("pending_version", null)?.let { json.put("current_version", it) }
                json.put("pending_version", JSONObject.NULL)
            }
        }
    }

    /** Base-URL fuer die App (file:// Pfad auf current/index.html) */
    fun getLocalBaseUrl(): String = "file://${currentDir.absolutePath}/index.html"

    /** Wurde ueberhaupt schon eine App heruntergeladen? */
    fun hasCache(): Boolean = currentDir.exists() && File(currentDir, "index.html").exists()

    /**
     * Prueft ob eine neue Version verfuegbar ist.
     * @return Pair(hasUpdate, newVersionString)
     */
    suspend fun checkForUpdate(webAppUrl: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        // Every failure, including offline, timeouts, a non-200 reply (reading inputStream then
        // throws), bad JSON or a missing "version" key, ends as (false, null), so errors look the
        // same as "no update".
        try {
            val url = URL("$webAppUrl/version.json")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            try {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                val newVersion = json.getString("version")
                val currentVersion = getCurrentVersion()
                // Any difference counts as an update, not only a higher version: server "1.2"
                // against current "1.3" still gives (true, "1.2"). Because a download only sets
                // pending_version, this keeps reporting the same update until initialize has run.
                if (currentVersion == null || newVersion != currentVersion) {
                    Pair(true, newVersion)
                } else {
                    Pair(false, null)
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Offline oder Server nicht erreichbar
            Pair(false, null)
        }
    }

    /**
     * Bundle herunterladen und entpacken.
     *
     * @param webAppUrl      Server-URL
     * @param onProgress     Callback 0..100, -1 wenn Content-Length unbekannt.
     * @param onStatus       Diagnose-Callback: (statusText, detailText).
     *                       detailText ist null wenn nur Status-Update.
     */
    suspend fun downloadAndExtract(
        webAppUrl: String,
        onProgress: ((Int) -> Unit)? = null,
        onStatus: (suspend (status: String, detail: String?) -> Unit)? = null,
        /** Wenn gesetzt, wird version.json uebersprungen und direkt diese Version installiert (Force-Install). */
        versionOverride: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // The outer catch turns every exception into false and wipes pending, so a failed run
        // never leaves a half-written bundle for initialize to promote.
        try {
            Log.d(TAG, "Starte Download von $webAppUrl")
            // The same timestamp goes into both query strings; together with the no-cache headers
            // it keeps proxies and HTTP caches from returning an old version.json or bundle.
            val ts = System.currentTimeMillis()

            // 1. Version ermitteln
            val version = if (versionOverride != null) {
                Log.d(TAG, "Installiere explizit angeforderte Version: $versionOverride")
                versionOverride
            } else {
                val versionUrl = URL("$webAppUrl/version.json?t=$ts")
                Log.d(TAG, "Lade version.json: $versionUrl")
                // All callbacks are invoked on the Main dispatcher, so callers may touch UI from
                // them; onStatus is a suspend function, so the download waits for it.
                withContext(Dispatchers.Main) { onStatus?.invoke("Lade version.json", versionUrl.toString()) }
                val versionConn = versionUrl.openConnection() as HttpURLConnection
                versionConn.connectTimeout = 10000
                versionConn.readTimeout = 10000
                versionConn.useCaches = false
                versionConn.setRequestProperty("Cache-Control", "no-cache, no-store")
                versionConn.setRequestProperty("Pragma", "no-cache")
                try {
                    val code = versionConn.responseCode
                    Log.d(TAG, "version.json HTTP $code")
                    if (code != 200) {
                        Log.e(TAG, "version.json fehlgeschlagen: HTTP $code")
                        withContext(Dispatchers.Main) { onStatus?.invoke("version.json: HTTP $code", versionUrl.toString()) }
                        // Returning here still runs the finally block, so the connection is
                        // disconnected.
                        return@withContext false
                    }
                    val body = versionConn.inputStream.bufferedReader().readText()
                    Log.d(TAG, "version.json Inhalt: $body")
                    val json = JSONObject(body)
                    json.getString("version")
                } finally {
                    versionConn.disconnect()
                }
            }

            // 2. Bundle herunterladen
            val bundleUrlStr = "$webAppUrl/bundle_$version.zip?t=$ts"
            Log.d(TAG, "Lade Bundle: $bundleUrlStr")
            withContext(Dispatchers.Main) { onStatus?.invoke("Bundle Version $version", bundleUrlStr) }
            val bundleConn = URL(bundleUrlStr).openConnection() as HttpURLConnection
            bundleConn.connectTimeout = 30000
            bundleConn.readTimeout = 60000
            bundleConn.useCaches = false
            bundleConn.setRequestProperty("Cache-Control", "no-cache, no-store")
            bundleConn.setRequestProperty("Pragma", "no-cache")

            try {
                val code = bundleConn.responseCode
                Log.d(TAG, "Bundle HTTP $code")
                if (code != 200) {
                    Log.e(TAG, "Bundle-Download fehlgeschlagen: HTTP $code")
                    return@withContext false
                }

                // Groesse und MD5 waehrend des Downloads mitfuehren
                val contentLengthHeader = bundleConn.contentLength.toLong()
                Log.d(TAG, "Bundle Content-Length: $contentLengthHeader")
                val inputStream = bundleConn.inputStream
                // The temp file has a fixed name in cacheDir and is overwritten by each download.
                val tmpZip = File(context.cacheDir, "bundle.zip")
                val digest = MessageDigest.getInstance("MD5")
                var totalRead = 0L
                var lastProgress = -1

                FileOutputStream(tmpZip).use { out ->
                    val buf = ByteArray(8192)
                    var n: Int
                    while (inputStream.read(buf).also { n = it } != -1) {
                        out.write(buf, 0, n)
                        digest.update(buf, 0, n)
                        totalRead += n
                        if (onProgress != null) {
                            val p = if (contentLengthHeader > 0)
                                // For example, with a length of 200000 and 50000 bytes read, p is
                                // 25; the minOf clamp stops values above 100 if more bytes arrive
                                // than announced.
                                minOf((totalRead * 100 / contentLengthHeader).toInt(), 100)
                            else -1
                            // Progress is only posted when the percent changes, so with a known
                            // length there are at most 101 switches to Main; with an unknown
                            // length only -1 is posted once.
                            if (p != lastProgress) {
                                withContext(Dispatchers.Main) { onProgress.invoke(p) }
                                lastProgress = p
                            }
                        }
                    }
                    // 100 is posted after the loop even when the length was unknown and only -1
                    // was reported before.
                    if (onProgress != null) withContext(Dispatchers.Main) { onProgress.invoke(100) }
                }

                // Two lowercase hex digits per byte give the usual 32-character MD5 string.
                val md5Hex = digest.digest().joinToString("") { "%02x".format(it) }
                val actualSize = tmpZip.length()

                // Integrity-Check: bei bekanntem Content-Length unvollstaendigen Download verwerfen
                if (contentLengthHeader > 0 && actualSize != contentLengthHeader) {
                    Log.e(TAG, "Download unvollstaendig: $actualSize von $contentLengthHeader Bytes - verworfen")
                    withContext(Dispatchers.Main) { onStatus?.invoke("Download unvollstaendig - verworfen", null) }
                    tmpZip.delete()
                    // pendingDir ggf. aufgeraeumt lassen
                    pendingDir.deleteRecursively()
                    return@withContext false
                }

                Log.d(TAG, "Download fertig, $actualSize Bytes. MD5: $md5Hex")
                withContext(Dispatchers.Main) {
                    // Integer division rounds down: 1536000 bytes show as 1500 KB, and only the
                    // first eight hex digits of the MD5 are shown.
                    onStatus?.invoke("Bundle: ${actualSize / 1024} KB \u00b7 MD5: ${md5Hex.take(8)}\u2026", null)
                }

                // 3. Entpacken
                FileInputStream(tmpZip).use { fis -> extractZip(fis, pendingDir) }
                tmpZip.delete()
                val fileList = pendingDir.walkTopDown()
                    .filter { it.isFile }
                    .map { it.relativeTo(pendingDir).path }
                    .toList()
                Log.d(TAG, "Entpacken fertig. Dateien in pending: $fileList")
                withContext(Dispatchers.Main) {
                    onStatus?.invoke("${fileList.size} Dateien entpackt", null)
                }

                // 4. Bundle-Verbindung schliessen
                bundleConn.disconnect()

                // 5. Sanity-Check: index.html existiert?
                if (!File(pendingDir, "index.html").exists()) {
                    Log.e(TAG, "index.html nicht in pending gefunden! Abbruch.")
                    // Unvollstaendigen Pending-Ordner aufraeumen
                    pendingDir.deleteRecursively()
                    return@withContext false
                }

                // 6. Integritaets-Check: alle in index.html referenzierten JS/CSS-Dateien muessen existieren
                val indexContent = File(pendingDir, "index.html").readText()
                // Only double-quoted src or href values starting with "./" and ending in .js or
                // .css are checked: src="./assets/app.js" yields assets/app.js, while paths
                // without "./", single quotes or query strings are skipped.
                val refPattern = Regex("""(?:src|href)="\./([^"]+\.(?:js|css))"""")
                val missingFiles = refPattern.findAll(indexContent)
                    .map { it.groupValues[1] }
                    .filter { ref ->
                        val f = File(pendingDir, ref)
                        // A file of zero bytes counts as missing, just like an absent one.
                        !f.exists() || f.length() == 0L
                    }
                    .toList()

                if (missingFiles.isNotEmpty()) {
                    Log.e(TAG, "Bundle unvollstaendig, fehlende Dateien: $missingFiles")
                    withContext(Dispatchers.Main) {
                        onStatus?.invoke("Bundle unvollstaendig - verworfen", null)
                    }
                    pendingDir.deleteRecursively()
                    return@withContext false
                }

                // 7. Metadaten speichern
                updateMeta { json ->
                    json.put("pending_version", version)
                    json.put("last_bundle_md5", md5Hex)
                    json.put("last_bundle_size", actualSize)
                    json.put("last_bundle_url", bundleUrlStr)
                    json.put("last_update_check", System.currentTimeMillis().toString())
                }
                return@withContext true

            } finally {
                bundleConn.disconnect()
            }

        } catch (e: Exception) {
            Log.e(TAG, "Download/Extract fehlgeschlagen", e)
            // Pending-Ordner aufraeumen, damit kein kaputter Stand uebernommen wird
            pendingDir.deleteRecursively()
            return@withContext false
        }
    }

    /**
     * Afterwards hasCache is false and getCurrentVersion returns null, so the next checkForUpdate
     * reports an update.
     */
    fun clearCache() {
        webCacheDir.deleteRecursively()
        metaFile.delete()
    }

    fun getCurrentVersion(): String? {
        return try {
            // A missing file, unreadable JSON or absent key all give null, which checkForUpdate
            // treats as "no version installed".
            if (metaFile.exists()) JSONObject(metaFile.readText()).optString("current_version", null)
            else null
        } catch (e: Exception) { null }
    }

    data class BundleInfo(val md5: String?, val size: Long, val url: String?)

    /**
     * Empty strings are turned into null and the size falls back to 0, so a missing or damaged
     * meta file yields BundleInfo(null, 0, null).
     */
    fun getLastBundleInfo(): BundleInfo {
        return try {
            if (metaFile.exists()) {
                val json = JSONObject(metaFile.readText())
                BundleInfo(
                    md5  = json.optString("last_bundle_md5", "").ifEmpty { null },
                    size = json.optLong("last_bundle_size", 0L),
                    url  = json.optString("last_bundle_url", "").ifEmpty { null }
                )
            } else BundleInfo(null, 0L, null)
        } catch (_: Exception) { BundleInfo(null, 0L, null) }
    }

    // --- Private Helpers ---

    private fun updateMeta(block: (JSONObject) -> Unit) {
        // A missing or unparsable meta file starts a fresh object, so earlier keys are lost; the
        // block mutates the object and the whole file is rewritten with two-space indentation.
        val json = try {
            if (metaFile.exists()) JSONObject(metaFile.readText()) else JSONObject()
        } catch (e: Exception) { JSONObject() }
        block(json)
        metaFile.writeText(json.toString(2))
    }

    /**
     * Each entry is written as it is read from the stream, so nothing is held in memory beyond the
     * copy buffer.
     */
    private fun extractZip(inputStream: InputStream, destDir: File) {
        if (destDir.exists()) destDir.deleteRecursively()
        destDir.mkdirs()

        ZipInputStream(inputStream).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val file = File(destDir, entry.name)
                // Schutz gegen Zip-Slip
                val destPath = destDir.canonicalPath
                val filePath = file.canonicalPath
                // The separator is appended so that a sibling such as "pending2" does not pass the
                // prefix test.
                if (filePath != destPath && !filePath.startsWith(destPath + File.separator)) {
                    throw SecurityException("Zip entry outside target directory: ${entry.name}")
                }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parent folders are created here because an archive may list files without
                    // separate directory entries.
                    file.parentFile?.mkdirs()
                    FileOutputStream(file).use { out -> zis.copyTo(out) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }
}
