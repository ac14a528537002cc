/*
 * Edits and validates app settings across five tabs and reports changes to its caller through the
 * result intent. onCreate builds the shared managers, wires every tab, then shows the general tab,
 * and switching to the App, printer or analysis tab reloads that tab's data. Values are stored
 * only by speichern after all checks pass. The reload and install buttons finish without saving.
 * Printer actions, pings and scans run in lifecycleScope with blocking work on the IO dispatcher.
 */
package com.welvitro.zebrabridge

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Einstellungen in fuenf Tabs: Allgemein, App, Drucker, ZVT, Analyse.
 * Extras: requires_mandant (Mandant Pflicht), use_zpl (Testdruck als ZPL).
 * Ergebnis: mandantChanged, devUrlChanged, reloadApp oder installVersion.
 */
@SuppressLint("MissingPermission", "UseSwitchCompatOrMaterialCode")
class SettingsActivity : AppCompatActivity() {

    companion object {
        private val IPV4 = Regex("""((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)""")
        /**
         * Matches one or more dot-separated number groups: 1.2.3 matches, while 1. and v1.2 do
         * not.
         */
        private val VERSION = Regex("""\d+(\.\d+)*""")
        private const val REQ_STANDORT = 2001
        /**
         * How long runWifiScan waits for the scan-results broadcast before reading whatever
         * results are available.
         */
        private const val WLAN_SCAN_TIMEOUT_MS = 15_000L
    }

    lateinit var settings: SettingsManager
        private set
    lateinit var printerManager: BluetoothPrinterManager
        private set
    private lateinit var cacheManager: WebAppCacheManager

    /** Laufende Geraete-Suche; runGeraeteScan setzt sie am Ende zurueck */
    var geraeteScanJob: Job? = null

    /**
     * One relay per screen, stopped in onDestroy together with the activity.
     */
    private val relay = TerminalRelay()
    private var requiresMandant = false

    /**
     * Pairs each tab button with its content view; zeigeTab matches on the button id.
     */
    private val tabs = listOf(
        R.id.tabBtnGeneral to R.id.tabContentGeneral,
        R.id.tabBtnApp to R.id.tabContentApp,
        R.id.tabBtnPrinter to R.id.tabContentPrinter,
        R.id.tabBtnZvt to R.id.tabContentZvt,
        R.id.tabBtnAnalyse to R.id.tabContentAnalyse,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.settings_title)

        // The managers must exist before the setup calls, which read stored values from them.
        // zeigeTab comes last because it already triggers tab-specific loading.
        settings = SettingsManager(this)
        printerManager = BluetoothPrinterManager.getInstance(this)
        cacheManager = WebAppCacheManager(this)
        requiresMandant = intent.getBooleanExtra("requires_mandant", false)

        for ((btn, _) in tabs) findViewById<Button>(btn).setOnClickListener { zeigeTab(btn) }
        setupAllgemein()
        setupApp()
        setupDrucker()
        setupZvt()
        setupAnalyse()
        findViewById<Button>(R.id.saveButton).setOnClickListener { speichern() }
        zeigeTab(R.id.tabBtnGeneral)
    }

    override fun onDestroy() {
        super.onDestroy()
        relay.stop()
    }

    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_LONG).show()

    private fun zeigeTab(btnId: Int) {
        for ((btn, inhalt) in tabs) {
            findViewById<View>(inhalt).visibility = if (btn == btnId) View.VISIBLE else View.GONE
            // Gewaehlter Tab in der Hauptfarbe
            findViewById<Button>(btn).setTextColor(if (btn == btnId) getColor(R.color.blue_primary) else Color.DKGRAY)
        }
        // Tabs whose data can change while the screen is open are reloaded each time they are
        // shown. General and ZVT are filled once in onCreate.
        when (btnId) {
            R.id.tabBtnApp -> zeigeAppInfo()
            R.id.tabBtnPrinter -> ladeDrucker()
            R.id.tabBtnAnalyse -> zeigeAnalyse()
        }
    }

    // MARK: - Allgemein

    private fun setupAllgemein() {
        val mandant = findViewById<EditText>(R.id.mandantInput)
        val umgebung = findViewById<RadioGroup>(R.id.umgebungGroup)
        mandant.setText(settings.getMandant() ?: "")
        umgebung.check(
            if (settings.getUmgebung() == SettingsManager.UMGEBUNG_TEST) R.id.umgebungTest else R.id.umgebungLive
        )
        findViewById<EditText>(R.id.devUrlInput).setText(settings.getDevUrl() ?: "")
        findViewById<EditText>(R.id.settingsPinInput).setText(settings.getSettingsPin() ?: "")
        // Stored camera id 1 selects the front button and any other value the back one; speichern
        // writes back 1 or 0.
        findViewById<RadioGroup>(R.id.cameraRadioGroup).check(
            if (settings.getCameraId() == 1) R.id.cameraFront else R.id.cameraBack
        )
        // The URL preview follows unsaved edits of mandant and environment.
        mandant.doAfterTextChanged { zeigeUrlVorschau() }
        umgebung.setOnCheckedChangeListener { _, _ -> zeigeUrlVorschau() }
        zeigeUrlVorschau()
    }

    /**
     * Reads the radio buttons, not the stored value, so preview and save both see the choice being
     * edited.
     */
    private fun gewaehlteUmgebung() =
        if (findViewById<RadioButton>(R.id.umgebungTest).isChecked) SettingsManager.UMGEBUNG_TEST
        else SettingsManager.UMGEBUNG_LIVE

    private fun zeigeUrlVorschau() {
        val mandant = findViewById<EditText>(R.id.mandantInput).text.toString()
        // A null URL from webAppUrl is shown as a dash.
        val url = settings.webAppUrl(mandant, gewaehlteUmgebung()) ?: "–"
        findViewById<TextView>(R.id.urlPreview).text = getString(R.string.settings_url_preview, url)
    }

    /** Prueft und speichert alle Tabs; schliesst mit RESULT_OK. */
    private fun speichern() {
        val mandantInput = findViewById<EditText>(R.id.mandantInput)
        val mandant = mandantInput.text.toString().trim()
        // Checks run in the order mandant, dev URL, ZVT. The first failure shows a toast, switches
        // to the tab holding the field and returns before anything is stored.
        if (requiresMandant && mandant.isEmpty()) {
            mandantInput.error = getString(R.string.settings_mandant_required)
            toast(R.string.settings_mandant_required)
            zeigeTab(R.id.tabBtnGeneral)
            return
        }
        val devUrl = findViewById<EditText>(R.id.devUrlInput).text.toString().trim()
        val devUrlGueltig = devUrl.isEmpty() ||
            ((devUrl.startsWith("http://", true) || devUrl.startsWith("https://", true)) &&
                runCatching { URI(devUrl).host }.getOrNull() != null)
        if (!devUrlGueltig) {
            toast(R.string.settings_devurl_invalid)
            zeigeTab(R.id.tabBtnGeneral)
            return
        }
        val zvtIp = findViewById<EditText>(R.id.zvtIpInput).text.toString().trim()
        val zvtPort = findViewById<EditText>(R.id.zvtPortInput).text.toString().trim().toIntOrNull()
        // An empty IP is accepted, but a port is always required: a blank or non-numeric port
        // becomes null and fails, as do 0 and 70000.
        if ((zvtIp.isNotEmpty() && !IPV4.matches(zvtIp)) || zvtPort == null || zvtPort !in 1..65535) {
            toast(R.string.settings_zvt_invalid)
            zeigeTab(R.id.tabBtnZvt)
            return
        }
        val umgebung = gewaehlteUmgebung()
        // Both flags compare against the stored values before they are overwritten below, counting
        // a missing value as empty. A change of environment alone also sets mandantChanged.
        val mandantChanged = mandant != (settings.getMandant() ?: "") || umgebung != settings.getUmgebung()
        val devUrlChanged = devUrl != (settings.getDevUrl() ?: "")

        settings.setMandant(mandant)
        settings.setUmgebung(umgebung)
        settings.setDevUrl(devUrl)
        // The PIN is stored as typed, without trimming.
        settings.setSettingsPin(findViewById<EditText>(R.id.settingsPinInput).text.toString())
        settings.setCameraId(if (findViewById<RadioButton>(R.id.cameraFront).isChecked) 1 else 0)
        settings.setZvtIp(zvtIp)
        settings.setZvtPort(zvtPort)

        toast(R.string.settings_saved)
        setResult(RESULT_OK, Intent()
            .putExtra("mandantChanged", mandantChanged)
            .putExtra("devUrlChanged", devUrlChanged))
        finish()
    }

    // MARK: - App

    private fun setupApp() {
        // Unpinning takes effect at once, without the save button, and refreshes the version
        // lines.
        findViewById<Button>(R.id.unpinButton).setOnClickListener {
            settings.setPinnedVersion(null)
            zeigeAppInfo()
        }
        // Finishes without calling speichern, so unsaved edits in the other tabs are discarded.
        findViewById<Button>(R.id.reloadAppButton).setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("reloadApp", true))
            finish()
        }
        findViewById<Button>(R.id.installVersionButton).setOnClickListener {
            val version = findViewById<EditText>(R.id.versionInstallInput).text.toString().trim()
            // Only numeric dotted versions are passed on, unchanged, in installVersion.
            if (!VERSION.matches(version)) {
                toast(R.string.settings_app_install_invalid)
                return@setOnClickListener
            }
            setResult(RESULT_OK, Intent().putExtra("installVersion", version))
            finish()
        }
    }

    /**
     * The static lines are filled at once. The update check runs afterwards and appends its
     * verdict to the current-version line.
     */
    private fun zeigeAppInfo() {
        val basis = settings.updateBaseUrl()
        val aktuell = cacheManager.getCurrentVersion()
        val versionText = getString(
            R.string.settings_app_current_version, aktuell ?: getString(R.string.settings_app_no_version)
        )
        val aktuellView = findViewById<TextView>(R.id.appCurrentVersion)
        findViewById<TextView>(R.id.appNativeVersion).text =
            "App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        aktuellView.text = versionText
        val pinned = settings.getPinnedVersion()
        findViewById<TextView>(R.id.appPinnedStatus).text =
            pinned?.let { getString(R.string.settings_app_pinned, it) } ?: ""
        findViewById<Button>(R.id.unpinButton).visibility = if (pinned != null) View.VISIBLE else View.GONE
        val info = cacheManager.getLastBundleInfo()
        findViewById<TextView>(R.id.appVersionUrl).text =
            getString(R.string.settings_app_version_url, "$basis/version.json")
        findViewById<TextView>(R.id.appBundleUrl).text =
            getString(R.string.settings_app_bundle_url, info.url ?: "$basis/bundle_<version>.zip")
        // The size is shown in whole KiB by integer division, so 1536 bytes show as 1. The line
        // stays empty while no MD5 is known.
        findViewById<TextView>(R.id.appLastBundle).text =
            info.md5?.let { getString(R.string.settings_app_last_bundle, info.size / 1024, it) } ?: ""

        // Update-Pruefung: erst erreichbar?, dann version.json vergleichen
        lifecycleScope.launch {
            // An empty base URL counts as unreachable without any request. Otherwise a null from
            // httpPingMs on version.json skips the comparison and reports the check as failed.
            val erreichbar = basis.isNotEmpty() && withContext(Dispatchers.IO) { httpPingMs("$basis/version.json") } != null
            val ergebnis = if (!erreichbar) getString(R.string.settings_app_check_failed) else {
                // The pair is read as (update available, version).
                val (neu, version) = cacheManager.checkForUpdate(basis)
                if (neu) getString(R.string.settings_app_update_available, version)
                else getString(R.string.settings_app_up_to_date)
            }
            aktuellView.text = "$versionText · $ergebnis"
        }
    }

    // MARK: - Drucker

    private fun setupDrucker() {
        findViewById<Button>(R.id.refreshPrintersButton).setOnClickListener { ladeDrucker() }
        // Toggling the switch rebuilds the list with or without hidden printers.
        findViewById<Switch>(R.id.showHiddenSwitch).setOnCheckedChangeListener { _, _ -> ladeDrucker() }
        findViewById<Button>(R.id.testPrintButton).setOnClickListener {
            druckerLauf(R.string.settings_printer_test_ok, R.string.settings_printer_test_failed) {
                testPrintSuccess(this, it)
            }
        }
        findViewById<Button>(R.id.langZplButton).setOnClickListener {
            druckerLauf(R.string.settings_printer_lang_ok, R.string.settings_printer_lang_failed) {
                setzeDruckerspracheSuccess(this, it, "zpl")
            }
        }
        findViewById<Button>(R.id.langTextButton).setOnClickListener {
            druckerLauf(R.string.settings_printer_lang_ok, R.string.settings_printer_lang_failed) {
                setzeDruckerspracheSuccess(this, it, "line_print")
            }
        }
    }

    /** Gekoppelte Geraete auflisten; Tippen waehlt, langes Tippen blendet aus/ein. */
    private fun ladeDrucker() {
        val liste = findViewById<LinearLayout>(R.id.printerList)
        // The list is rebuilt from scratch on every call, so the repeated calls from click
        // handlers never duplicate rows.
        liste.removeAllViews()
        val zeigeVersteckte = findViewById<Switch>(R.id.showHiddenSwitch).isChecked
        val versteckt = settings.getHiddenPrinters()
        val gewaehlt = settings.getPrinterAddress()
        // The language buttons appear only once a printer is selected.
        findViewById<View>(R.id.langSection).visibility = if (gewaehlt != null) View.VISIBLE else View.GONE
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // bondedDevices may throw or be null when there is no adapter; both cases give an empty
        // list. Devices are sorted by name, using the address for unnamed ones.
        val geraete = (runCatching { adapter?.bondedDevices }.getOrNull() ?: emptySet())
            .filter { zeigeVersteckte || it.address !in versteckt }
            .sortedBy { it.name ?: it.address }
        if (geraete.isEmpty()) {
            liste.addView(TextView(this).apply { setText(R.string.settings_printer_empty) })
            return
        }
        for (geraet in geraete) {
            val adresse = geraet.address
            liste.addView(TextView(this).apply {
                text = (if (adresse == gewaehlt) "✓ " else "") + "${geraet.name ?: "?"}  $adresse" +
                    (if (adresse in versteckt) " (ausgeblendet)" else "")
                setPadding(0, 16, 0, 16)
                // Selecting stores the address and rebuilds the list so the checkmark moves.
                setOnClickListener {
                    settings.setPrinterAddress(adresse)
                    ladeDrucker()
                }
                setOnLongClickListener {
                    val neu = settings.getHiddenPrinters().toMutableSet()
                    // add returns false when the address was already hidden, which turns the long
                    // press into an unhide. With hidden set {A}, a long press on A gives {} and a
                    // long press on B gives {A, B}.
                    val ausblenden = neu.add(adresse)
                    if (!ausblenden) neu.remove(adresse)
                    settings.setHiddenPrinters(neu)
                    val meldung = if (ausblenden) R.string.settings_printer_hide else R.string.settings_printer_unhide
                    Toast.makeText(context, getString(meldung, geraet.name ?: adresse), Toast.LENGTH_SHORT).show()
                    ladeDrucker()
                    // Returning true consumes the long press, so the click listener does not also
                    // select the printer.
                    true
                }
            })
        }
    }

    /** Testdruck/Sprachwechsel auf dem gewaehlten Drucker; die Auto-Reconnect-
     * Schleife der MainActivity pausiert solange. */
    private fun druckerLauf(okText: Int, fehlerText: Int, aktion: suspend (String) -> Boolean) {
        // Nothing starts without a selected printer or with Bluetooth off; each case only shows a
        // toast.
        val adresse = settings.getPrinterAddress() ?: return toast(R.string.settings_printer_test_none)
        if (!printerManager.isBluetoothEnabled()) return toast(R.string.settings_printer_test_bt_off)
        toast(R.string.settings_printer_test_running)
        lifecycleScope.launch {
            // The flag is raised before the action and cleared in finally, so an exception or
            // cancellation cannot leave automatic reconnecting suppressed.
            printerManager.autoReconnectSuppressed = true
            val ok = try {
                // The action runs on the IO dispatcher because Bluetooth connect and send block.
                withContext(Dispatchers.IO) { aktion(adresse) }
            } finally {
                printerManager.autoReconnectSuppressed = false
            }
            // If the action throws, the exception propagates after finally and no toast appears.
            toast(if (ok) okText else fehlerText)
        }
    }

    // MARK: - ZVT

    private fun setupZvt() {
        findViewById<EditText>(R.id.zvtIpInput).setText(settings.getZvtIp())
        findViewById<EditText>(R.id.zvtPortInput).setText(settings.getZvtPort().toString())
    }

    // MARK: - Analyse

    private fun setupAnalyse() {
        val eigeneIp = NetzInfo.ipAdresse()
        if (eigeneIp.contains('.')) {
            findViewById<EditText>(R.id.geraeteSegment).setText(eigeneIp.substringBeforeLast('.'))
        }
        findViewById<Button>(R.id.analyseScanNow).setOnClickListener {
            lifecycleScope.launch { runWifiScanOnce(this@SettingsActivity) }
        }
        findViewById<Button>(R.id.geraeteScanButton).setOnClickListener { geraeteScanUmschalten() }
        findViewById<Button>(R.id.relayButton).setOnClickListener { relayUmschalten() }
    }

    private fun zeigeAnalyse() {
        findViewById<TextView>(R.id.analyseWifiInfo).text =
            "IP: ${NetzInfo.ipAdresse().ifEmpty { "–" }}\nSSID: ${NetzInfo.ssid(this).ifEmpty { "–" }}\n" +
                "Netz: ${NetzInfo.netzTyp(this).ifEmpty { "–" }}"
        val zeilen = findViewById<LinearLayout>(R.id.analysePingRows)
        zeilen.removeAllViews()
        // The dev URL takes precedence over the configured web app URL.
        val webApp = settings.getDevUrl() ?: settings.webAppUrl()
        val update = settings.updateBaseUrl()
        val zvtIp = settings.getZvtIp()
        val zvtPort = settings.getZvtPort()
        // Each row pings independently. A missing target yields null and is shown as not
        // reachable, just like a failed ping.
        pingZeile(zeilen, getString(R.string.analyse_ping_webapp)) { webApp?.let { httpPingMs(it) } }
        pingZeile(zeilen, getString(R.string.analyse_ping_update)) {
            update.takeIf { it.isNotEmpty() }?.let { httpPingMs("$it/version.json") }
        }
        pingZeile(zeilen, getString(R.string.analyse_ping_zvt) + " $zvtIp:$zvtPort") {
            zvtIp.takeIf { it.isNotEmpty() }?.let { tcpPingMs(it, zvtPort) }
        }
    }

    private fun pingZeile(zeilen: LinearLayout, name: String, ping: suspend () -> Long?) {
        // The row appears at once with a placeholder and is updated when its ping finishes.
        // lifecycleScope drops the update if the activity is destroyed first.
        val zeile = TextView(this).apply { text = "$name: …" }
        zeilen.addView(zeile)
        lifecycleScope.launch {
            val ms = withContext(Dispatchers.IO) { ping() }
            zeile.text = "$name: " + (ms?.let { "$it ms" } ?: "nicht erreichbar")
        }
    }

    /** WLAN-Scan: wartet auf das Ergebnis (mit Zeitlimit) und listet die
     * Access Points je Band. */
    suspend fun runWifiScan() {
        val status = findViewById<TextView>(R.id.analyseScanStatus)
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Preconditions are checked in order: Wi-Fi on, fine location granted, location services
        // on. Without the permission, the method requests it and returns without scanning.
        if (!wm.isWifiEnabled) return status.setText(R.string.analyse_no_wifi)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            status.setText(R.string.analyse_needs_location)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_STANDORT)
            return
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!LocationManagerCompat.isLocationEnabled(lm)) return status.setText(R.string.analyse_location_off)

        val fertig = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { fertig.complete(Unit) }
        }
        // The receiver is registered before startScan, so the results broadcast cannot arrive
        // unobserved. It is removed in finally even if the coroutine is cancelled.
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_EXPORTED
        )
        status.text = "…"
        try {
            @Suppress("DEPRECATION") wm.startScan()
            // A timeout is not an error: after 15 s the code goes on and reads whatever results
            // WifiManager holds.
            withTimeoutOrNull(WLAN_SCAN_TIMEOUT_MS) { fertig.await() }
        } finally {
            unregisterReceiver(receiver)
        }
        // Strongest signal first, because level is in dBm: -40 sorts before -70.
        val ergebnisse = wm.scanResults.sortedByDescending { it.level }
        @Suppress("DEPRECATION")
        fun zeile(r: android.net.wifi.ScanResult, kanal: Int) =
            "${r.SSID.ifEmpty { "(verborgen)" }}  K$kanal  ${r.level} dBm"
        // The 2.4 GHz channel is (frequency - 2407) / 5, so 2412 MHz is channel 1 and 2437 MHz is
        // channel 6. 2484 MHz is special-cased as 14.
        findViewById<TextView>(R.id.analyseBand24).text = getString(R.string.analyse_band_24) + "\n" +
            ergebnisse.filter { it.frequency < 3000 }
                .joinToString("\n") { zeile(it, if (it.frequency == 2484) 14 else (it.frequency - 2407) / 5) }
        // The 5 GHz channel is (frequency - 5000) / 5, so 5180 MHz gives 36 and 5500 MHz gives
        // 100.
        findViewById<TextView>(R.id.analyseBand5).text = getString(R.string.analyse_band_5) + "\n" +
            ergebnisse.filter { it.frequency in 4900..5999 }
                .joinToString("\n") { zeile(it, (it.frequency - 5000) / 5) }
        // The count covers all results, including those outside both listed bands.
        status.text = getString(R.string.analyse_scan_result, ergebnisse.size)
    }

    /** Startet die Geraete-Suche im Segment oder stoppt die laufende. */
    private fun geraeteScanUmschalten() {
        // A non-null job means a scan is running, so the same button cancels it. This method never
        // clears the field itself.
        geraeteScanJob?.let {
            it.cancel()
            return
        }
        val segment = findViewById<EditText>(R.id.geraeteSegment).text.toString().trim()
        val status = findViewById<TextView>(R.id.geraeteStatus)
        if (!IPV4.matches("$segment.1")) {
            status.text = "Segment ungueltig (z. B. 192.168.1)"
            return
        }
        val liste = findViewById<LinearLayout>(R.id.geraeteErgebnisse)
        val progress = findViewById<ProgressBar>(R.id.geraeteProgress)
        val btn = findViewById<Button>(R.id.geraeteScanButton)
        liste.removeAllViews()
        progress.progress = 0
        progress.visibility = View.VISIBLE
        btn.setText(R.string.analyse_geraete_stop)
        val eigeneIp = NetzInfo.ipAdresse()
        val eigene = eigeneIp.substringBeforeLast('.', "").ifEmpty { null }
        geraeteScanJob = lifecycleScope.launch {
            runGeraeteScan(status, eigeneIp.ifEmpty { "?" }, segment, eigene, this@SettingsActivity,
                progress, btn, Ref.IntRef(), liste)
        }
    }

    /** Relay vom eigenen ZVT-Port zum ZVT-Port des Ziels starten/stoppen. */
    private fun relayUmschalten() {
        val btn = findViewById<Button>(R.id.relayButton)
        val status = findViewById<TextView>(R.id.relayStatus)
        // The same button starts and stops the relay, decided by relay.laeuft.
        if (relay.laeuft) {
            relay.stop()
            btn.setText(R.string.analyse_relay_start)
            status.text = ""
            return
        }
        val ziel = findViewById<EditText>(R.id.relayZielIp).text.toString().trim()
        // The relay listens on the configured ZVT port and forwards to the same port on the
        // target.
        val port = settings.getZvtPort()
        if (!IPV4.matches(ziel)) {
            status.text = "Ziel-IP ungueltig"
            return
        }
        if (!relay.start(ziel, port, port)) {
            status.text = "Relay konnte Port $port nicht oeffnen"
            return
        }
        btn.setText(R.string.analyse_relay_stop)
        // Refreshes the status once a second while the relay runs. The loop ends when the relay
        // stops or the activity's lifecycleScope is cancelled.
        lifecycleScope.launch {
            while (relay.laeuft) {
                status.text = "Lauscht auf ${TerminalRelay.eigeneIpAdressen().joinToString()} :$port → $ziel:$port\n" +
                    "Verbindungen aktiv: ${relay.aktiveVerbindungen()}, gesamt: ${relay.gesamtAngenommen()}"
                delay(1000)
            }
        }
    }
}
