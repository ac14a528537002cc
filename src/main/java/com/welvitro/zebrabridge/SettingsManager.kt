/*
 * Keeps the app's settings in one private SharedPreferences file and derives the web app address
 * from them. Every string goes through text and setze, so a blank value is never kept: writing it
 * removes the key, and reading it gives null or the getter's default. Tenant and environment
 * together yield webAppUrl, which updateBaseUrl reuses for updates. Camera, printer, hidden
 * printers and ZVT values are plain keyed reads and writes.
 */
package com.welvitro.zebrabridge

import android.content.Context

/**
 * Einstellungen der App (SharedPreferences): Mandant und Umgebung ergeben die
 * URL der Web-App, dazu Dev-URL, PIN, Kamera, Drucker und ZVT-Terminal.
 */
class SettingsManager(context: Context) {

    companion object {
        private const val PREFS = "zebrabridge_settings"
        const val UMGEBUNG_LIVE = "live"
        const val UMGEBUNG_TEST = "test"
        /** Domain je Umgebung: https://<mandant>.<domain> */
        const val DOMAIN_LIVE = "kasse.welvitro.de"
        const val DOMAIN_TEST = "test.kasse.welvitro.de"
        const val ZVT_PORT_STANDARD = 5577
    }

    /**
     * MODE_PRIVATE limits the file to this app; apply() in the setters updates memory at once and
     * writes to disk in the background.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Treats an empty or whitespace-only stored value like a missing one, so callers only check
     * for null.
     */
    private fun text(key: String): String? = prefs.getString(key, null)?.takeIf { it.isNotBlank() }
    /**
     * Trims before storing; an empty or null result is stored as null, which removes the key, e.g.
     * setMandant("  ") makes isConfigured false again.
     */
    private fun setze(key: String, wert: String?) =
        prefs.edit().putString(key, wert?.trim()?.takeIf { it.isNotEmpty() }).apply()

    // MARK: - Mandant und Umgebung

    fun getMandant(): String? = text("mandant")
    fun setMandant(mandant: String?) = setze("mandant", mandant)

    /**
     * A missing or blank environment counts as live.
     */
    fun getUmgebung(): String = text("umgebung") ?: UMGEBUNG_LIVE
    fun setUmgebung(umgebung: String) = setze("umgebung", umgebung)

    /** Konfiguriert ist die App, sobald ein Mandant gesetzt ist. */
    fun isConfigured(): Boolean = getMandant() != null

    /** URL der Web-App fuer Mandant und Umgebung; ein Mandant als volle URL
     * (http:// oder https://) ist selbst der Server. */
    fun webAppUrl(mandant: String? = getMandant(), umgebung: String = getUmgebung()): String? {
        val m = mandant?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (m.startsWith("http://", true) || m.startsWith("https://", true)) return m.trimEnd('/')
        // Only the exact value "test" picks the test domain; any other string falls back to live.
        val domain = if (umgebung == UMGEBUNG_TEST) DOMAIN_TEST else DOMAIN_LIVE
        return "https://${m.lowercase()}.$domain"
    }

    /** Server fuer version.json und die Bundles: derselbe wie die Web-App. */
    fun updateBaseUrl(): String = webAppUrl() ?: ""

    // MARK: - Dev-Modus, PIN, Version

    fun getDevUrl(): String? = text("dev_url")
    fun setDevUrl(url: String?) = setze("dev_url", url)

    fun getSettingsPin(): String? = text("settings_pin")
    fun setSettingsPin(pin: String?) = setze("settings_pin", pin)

    fun getPinnedVersion(): String? = text("pinned_version")
    fun setPinnedVersion(version: String?) = setze("pinned_version", version)

    // MARK: - Kamera (zxing: 0 = Rueckkamera, 1 = Frontkamera)

    fun getCameraId(): Int = prefs.getInt("camera_id", 0)
    fun setCameraId(id: Int) = prefs.edit().putInt("camera_id", id).apply()

    // MARK: - Drucker

    fun getPrinterAddress(): String? = text("printer_address")
    fun setPrinterAddress(adresse: String?) = setze("printer_address", adresse)

    fun getHiddenPrinters(): Set<String> = prefs.getStringSet("hidden_printers", null) ?: emptySet()
    fun setHiddenPrinters(adressen: Set<String>) =
        prefs.edit().putStringSet("hidden_printers", adressen).apply()

    // MARK: - ZVT-Terminal

    fun getZvtIp(): String = text("zvt_ip") ?: ""
    fun setZvtIp(ip: String?) = setze("zvt_ip", ip)

    /**
     * Falls back to ZVT_PORT_STANDARD when no port was ever stored.
     */
    fun getZvtPort(): Int = prefs.getInt("zvt_port", ZVT_PORT_STANDARD)
    fun setZvtPort(port: Int) = prefs.edit().putInt("zvt_port", port).apply()
}
