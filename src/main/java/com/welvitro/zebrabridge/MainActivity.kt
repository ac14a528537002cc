/*
 * Runs a web app inside a WebView and connects it to the device's hardware and to other apps. The
 * web bundle is downloaded through WebAppCacheManager and served from a virtual HTTPS domain;
 * files missing from that bundle are fetched from the live server, and a dev URL replaces the
 * whole scheme when one is set. Results from scanners, NFC tags, the licence-plate activity and
 * app-switch return links reach the page by calling window callbacks through evaluateJavascript.
 * In the other direction, a JavaScript interface object gives the page access to the printer,
 * cache and settings managers. onCreate must create the managers before setupWebView, because the
 * bridge receives them; it then loads the app or opens the settings. The settings result later
 * decides whether to reload, reinstall or clear the bundle.
 */
package com.welvitro.zebrabridge

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.webkit.WebViewAssetLoader

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.welvitro.zebrabridge.ttp.AdyenTtp

import java.io.File
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The single activity that holds the WebView. Every manager and coroutine it starts lives only as
 * long as this activity and is released in onDestroy.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code sent with the runtime Bluetooth permission request in
         * requestBluetoothPermissions.
         */
        private const val BLUETOOTH_PERMISSION_REQUEST = 1001
        private const val REQ_MIC = 1002

        /**
         * Virtuelle Domain, unter der das lokal gespeicherte App-Bundle
         * ausgeliefert wird.
         */
        const val LOCAL_BASE_URL = "https://appassets.androidplatform.net/"
    }

    /**
     * Assigned in onCreate before any other method touches it. Reading it earlier throws
     * UninitializedPropertyAccessException, and the same holds for the other lateinit views below.
     */
    private lateinit var webView: WebView
    private lateinit var loadingOverlay: LinearLayout
    private lateinit var loadingTitle: TextView
    private lateinit var loadingDetail: TextView
    private lateinit var loadingUrl: TextView
    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var downloadProgressText: TextView
    /**
     * setupWebView registers the JavaScript bridge and creates the FrameRecorder only while this
     * is false, then sets it to true.
     */
    private var webViewInitialized = false
    /**
     * Created together with the bridge in setupWebView. The touch listener calls beruehrung on it
     * for every finger-down event.
     */
    var frameRecorder: FrameRecorder? = null
        private set

    /**
     * Readable from outside but only assigned in onCreate. Almost every branch in this class first
     * asks isConfigured and getDevUrl on it.
     */
    lateinit var settings: SettingsManager
        private set
    private lateinit var cacheManager: WebAppCacheManager
    private lateinit var printerManager: BluetoothPrinterManager
    lateinit var nfcManager: NfcCardManager
        private set
    /**
     * Keeps at most one Bluetooth dialog open at a time. Each of the dialog's exits sets it back
     * to false, so a later warning can show again.
     */
    private var bluetoothDialogShowing = false
    // NFC-Foreground-Dispatch
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Built in setupNfc only when the device has an NFC adapter. When it stays null,
     * armNfcDispatch does nothing.
     */
    private var nfcPendingIntent: PendingIntent? = null
    /**
     * Same single-dialog guard as above, for the page-load error dialog.
     */
    private var loadErrorDialogShowing = false
    /**
     * Stays null until setupWebView has run. applySettings and onActivityResult use safe calls, so
     * before that point they simply skip the bridge.
     */
    private var bridgeInterface: ZebraBridgeInterface? = null
    /**
     * Uses the main dispatcher so that download callbacks can write to views directly. The
     * SupervisorJob lets one failing child, such as a download, fail without cancelling siblings
     * like the printer reconnect loop. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // MARK: - Activity Result Launchers

    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // If there is no result intent, every flag is false and installVersion is null, so only
        // applySettings runs.
        val mandantChanged = data?.getBooleanExtra("mandantChanged", false) ?: false
        val reloadRequested = data?.getBooleanExtra("reloadApp", false) ?: false
        val devUrlChanged = data?.getBooleanExtra("devUrlChanged", false) ?: false
        val installVersion = data?.getStringExtra("installVersion")
        // Applied before any reload, so a changed ZVT address or printer takes effect even when no
        // bundle action follows.
        applySettings()
        // Only the first true branch runs, in this priority: install a version, reload, tenant
        // change, dev URL change. For example, if both mandantChanged and reloadApp are true, only
        // reloadApp runs and the old cache is not cleared.
        when {
            // Version gewaehlt -> erst laden, dann festnageln
            installVersion != null -> installVersion(installVersion)
            // Neu laden angefordert
            reloadRequested -> reloadApp()
            // A tenant change drops the cached bundle. loadAppFlow then finds no cache and
            // downloads a fresh bundle, unless dev mode is active.
            mandantChanged -> {
                cacheManager.clearCache()
                webViewInitialized = false
                loadAppFlow()
            }
            // Dev-Modus gewechselt: WebView auf die neue Quelle umlenken
            devUrlChanged -> loadAppFlow()
        }
    }

    /**
     * Oeffnet die Einstellungen. Ist eine PIN hinterlegt, oeffnen Admins der
     * Web-App direkt, alle anderen erst nach Eingabe der PIN.
     */
    fun requestOpenSettings() {
        // If the app is not configured yet or no PIN is stored, the settings open without a check,
        // so a new device can always be set up.
        if (!settings.isConfigured() || settings.getSettingsPin() == null) {
            openSettings()
            return
        }
        // Antwortet das JS nicht rechtzeitig, wird die PIN abgefragt.
        var settled = false
        // Two sources can call this: the 800 ms timeout and the JavaScript callback. Whichever
        // comes first decides; the settled flag makes the second call do nothing. Both run on the
        // UI thread, so a plain var is enough.
        val settle: (Boolean) -> Unit = { open ->
            if (!settled) {
                settled = true
                if (open) openSettings() else showSettingsPinDialog()
            }
        }
        // If the page has not answered after 800 ms, the PIN is asked for.
        webView.postDelayed({ settle(false) }, 800)
        try {
            // evaluateJavascript passes the JSON form of the return value, so only a stored user
            // object with isAdmin === true yields the string "true". A missing key, broken JSON or
            // any other value yields "false" and leads to the PIN dialog.
            webView.evaluateJavascript("""
                (function(){
                  try {
                    var u = JSON.parse(localStorage['ngStorage-user']);
                    return !!(u && u.isAdmin === true);
                  } catch(e) { return false; }
                })()
            """.trimIndent()) { result -> settle(result == "true") }
        } catch (_: Exception) { settle(false) }
    }

    /**
     * Asks for the PIN in a numeric field with masked input. Only the OK button checks the entered
     * value.
     */
    private fun showSettingsPinDialog() {
        val input = EditText(this).apply {
            // Numeric class plus password variation gives a digit keypad and hides the digits as
            // they are typed.
            inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = getString(R.string.settings_pin_hint)
        }
        val container = FrameLayout(this).apply {
            setPadding(48, 16, 48, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_pin_title)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // Plain string comparison with the stored PIN. A wrong entry only shows a toast; a
                // new attempt needs the gesture again.
                if (input.text.toString() == settings.getSettingsPin()) {
                    openSettings()
                } else {
                    Toast.makeText(this, R.string.settings_pin_wrong, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(getString(R.string.settings_pin_cancel), null)
            .show()
        // Focusing the field right away lets the user start typing without tapping it first.
        input.requestFocus()
    }

    /**
     * Startet die SettingsActivity. Ob der ZPL-Drucker genutzt wird, ermittelt
     * ein Blick in den localStorage der Web-App (usePrettyBon/mandantenData).
     */
    fun openSettings() {
        // Same first-caller-wins pattern as in requestOpenSettings. Here the fallback is true,
        // which means the ZPL printer stays in use.
        var settled = false
        val settle: (Boolean) -> Unit = { keepZpl ->
            if (!settled) {
                settled = true
                val intent = Intent(this, SettingsActivity::class.java)
                // Tells the settings screen that the tenant still has to be entered when the app
                // is not configured.
                intent.putExtra("requires_mandant", !settings.isConfigured())
                intent.putExtra("use_zpl", keepZpl)
                settingsLauncher.launch(intent)
            }
        }
        // If the page does not answer, ZPL stays in use.
        webView.postDelayed({ settle(true) }, 800) // JS antwortet nicht -> ZPL
        try {
            // The script returns false only when tenant data exists, parses, and useZpl is not
            // true while usePrettyBon is not 'true'. Because the check is result != "false", a
            // "null" result counts as true. Example: mandantenData {"useZpl":false} with no
            // usePrettyBon yields "false", so use_zpl becomes false.
            webView.evaluateJavascript("""
                (function(){
                  try {
                    if (localStorage['ngStorage-usePrettyBon'] === 'true') return true;
                    if (!localStorage['ngStorage-mandantenData']) return true;
                    var md = JSON.parse(localStorage['ngStorage-mandantenData']);
                    return md.useZpl === true;
                  } catch(e) { return true; }
                })()
            """.trimIndent()) { result -> settle(result != "false") }
        } catch (_: Exception) { settle(true) }
    }

    /** App-Bundle neu laden (festgenagelte Version, falls gesetzt) */
    fun reloadApp() {
        // Passes the pinned version, or null when nothing is pinned. The pin itself is not
        // changed.
        downloadAndReload(settings.getPinnedVersion(), pinAfterSuccess = false)
    }

    /** Eine bestimmte Version installieren - und nach dem Laden festnageln */
    fun installVersion(version: String) {
        // Downloads the requested version. It becomes pinned only if the download succeeds.
        downloadAndReload(version, pinAfterSuccess = true)
    }

    /**
     * The shared path for reload and install: it flushes the page's caches, downloads the bundle
     * and loads it again. On failure it falls back to the old bundle when one exists.
     */
    private fun downloadAndReload(
        versionOverride: String?,
        pinAfterSuccess: Boolean
    ) {
        // Without a configured tenant there is no update server to ask.
        if (!settings.isConfigured()) return

        // Dev-Modus: nichts zu laden - einfach die WebView neu laden
        settings.getDevUrl()?.let { devUrl ->
            webView.clearCache(true)
            // In dev mode, nothing is downloaded; only the HTTP cache is cleared and the dev URL
            // is loaded again.
            webView.loadUrl(devUrl)
            return
        }

        // The server URL is read once, so the label and the download use the same value.
        val updateBaseUrl = settings.updateBaseUrl()

        // The overlay title names the version being installed, or shows a generic update text.
        showLoading(
            if (versionOverride != null) "Version $versionOverride wird installiert"
            else "App wird aktualisiert"
        )
        // Shows which server is used before the download begins.
        updateLoadingStatus("Server: $updateBaseUrl", null)

        // Service Worker und Caches der Web-App entfernen
        webView.evaluateJavascript(
            """(function(){
                try {
                    if ('serviceWorker' in navigator) {
                        navigator.serviceWorker.getRegistrations()
                            .then(function(rs){ rs.forEach(function(r){ r.unregister(); }); });
                    }
                    if ('caches' in window) {
                        caches.keys().then(function(ks){
                            ks.forEach(function(k){ caches.delete(k); });
                        });
                    }
                } catch (e) {}
            })();""",
            null
        )

        // WebView von der alten Seite loesen, Cache und Verlauf leeren
        webView.loadUrl("about:blank")
        // clearCache(true) also deletes disk files, so the next load cannot take old bundle files
        // from the WebView cache.
        webView.clearCache(true)
        webView.clearHistory()
        // The service workers' fetches skip the HTTP cache. Any exception is swallowed so that the
        // reload continues.
        try {
            ServiceWorkerController.getInstance().getServiceWorkerWebSettings()
                .setCacheMode(WebSettings.LOAD_NO_CACHE)
        } catch (_: Exception) { }

        // Runs on the main dispatcher, because the progress and status callbacks write directly to
        // views.
        scope.launch {
            val success = cacheManager.downloadAndExtract(
                updateBaseUrl,
                { percent ->
                    if (percent < 0) {
                        // A negative percent means the size is unknown and switches the bar to
                        // indeterminate. For example, -1 shows "Lade...", and 42 shows the bar at
                        // 42 with "42 %".
                        downloadProgressBar.isIndeterminate = true
                        downloadProgressText.text = "Lade..."
                    } else {
                        downloadProgressBar.isIndeterminate = false
                        downloadProgressBar.progress = percent
                        downloadProgressText.text = "$percent %"
                    }
                },
                { text, url ->
                    updateLoadingStatus(text, url)
                },
                versionOverride
            )
            if (success) {
                // Pinning happens only after success, so a failed install keeps the previous pin
                // and the previous bundle.
                if (pinAfterSuccess && versionOverride != null) {
                    // Erst NACH dem erfolgreichen Laden festnageln
                    settings.setPinnedVersion(versionOverride)
                }
                // Called again after extraction so the manager sees the newly written bundle.
                cacheManager.initialize()

                // Neues Bundle ohne HTTP-Cache laden
                webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Served from the local bundle through the virtual domain that the asset loader in
                // setupWebView handles.
                webView.loadUrl("${LOCAL_BASE_URL}index.html")
                // danach wieder normal cachen
                webView.postDelayed({
                    // After 5000 ms the WebView caches normally again, so later navigations are
                    // not forced to the network.
                    webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                }, 5000)
                hideLoading()
            } else {
                // The overlay is hidden before the toast, so the message is not covered.
                hideLoading()
                Toast.makeText(
                    this@MainActivity,
                    if (versionOverride != null)
                        getString(R.string.error_version_not_found, versionOverride)
                    else getString(R.string.error_no_internet),
                    Toast.LENGTH_LONG
                ).show()
                // alter Cache liegt noch: weiterlaufen
                if (cacheManager.hasCache()) {
                    // If the download failed but an older bundle is still stored, that bundle
                    // keeps the app usable.
                    webView.loadUrl("${LOCAL_BASE_URL}index.html")
                }
            }
        }
    }

    // MARK: - Sunmi Internal Scanner

    private val sunmiScanReceiver = object : BroadcastReceiver() {
        // Trims the scanned text and ignores empty values. JSONObject escapes the code, so the
        // object can be written into the script as an object literal.
        override fun onReceive(context: Context, intent: Intent) {
            val code = intent.getStringExtra("data")?.trim().orEmpty()
            if (code.isEmpty()) return
            // an die Web-App weiterreichen
            val json = JSONObject().put("code", code)
            // evaluateJavascript must be called on the UI thread, so the call is posted there.
            runOnUiThread {
                webView.evaluateJavascript(
                    "window.onQrCodeScanned($json)", null
                )
            }
        }
    }

    /**
     * Listens for the scanner's broadcast for the whole activity lifetime. onDestroy removes the
     * receiver.
     */
    private fun registriereSunmiScanner() {
        // Ab Android 13 muss das Export-Flag angegeben werden; die Scans
        // kommen vom Scanner-Dienst ausserhalb der App.
        val filter = IntentFilter("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED")
        // API 33 is Android 13, from which the export flag has to be given explicitly.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(sunmiScanReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(sunmiScanReceiver, filter)
        }
    }

    // MARK: - QR Scanner

    private val qrScannerLauncher = registerForActivityResult(
        ScanContract()
    ) { result ->
        if (result.contents != null) {
            // A non-null result means a QR code was read. JSONObject escapes the text before it is
            // placed into the script.
            val json = JSONObject()
            json.put("code", result.contents)
            webView.evaluateJavascript(
                "window.onQrCodeScanned(${json})",
                null
            )
        } else {
            // A null result means the scan was cancelled or returned nothing. This callback is
            // called without checking that it exists.
            webView.evaluateJavascript(
                "window.onQrCodeCancelled()",
                null
            )
        }
    }

    // MARK: - Kennzeichen-Scanner

    /** Ergebnis der Kennzeichen-Scanner-Activity an die Web-App reichen */
    private val kennzeichenLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // Read before the result code is checked. Without a result intent it stays null, which
        // leads to the cancel branch.
        val kennzeichen = data?.getStringExtra("kennzeichen")
        // A code only counts if the result is RESULT_OK and the plate text is not blank; anything
        // else counts as a cancel.
        if (result.resultCode == RESULT_OK && !kennzeichen.isNullOrBlank()) {
            val json = JSONObject().apply {
                put("kennzeichen", kennzeichen)
                // rohzeile and rohtext are added only when the activity returned them, so the page
                // must treat them as optional.
                data?.getStringExtra("rohzeile")?.let { put("rohzeile", it) }
                data?.getStringExtra("rohtext")?.let { put("rohtext", it) }
            }
            webView.evaluateJavascript("window.onKennzeichenScanned($json)", null)
        } else {
            // The && guard means a page without this callback gets no script error.
            webView.evaluateJavascript("window.onKennzeichenCancelled && window.onKennzeichenCancelled()", null)
        }
    }

    /** Kennzeichen-Scanner-Activity starten */
    fun launchKennzeichenScanner() {
        // The result comes back through kennzeichenLauncher.
        kennzeichenLauncher.launch(Intent(this, KennzeichenScanActivity::class.java))
    }

    fun launchQrScanner() {
        // The scanner accepts QR codes only, uses the camera chosen in settings, and has no beep
        // and a fixed orientation.
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("QR-Code scannen")
            setCameraId(settings.getCameraId())
            setBeepEnabled(false)
            setOrientationLocked(true)
        }
        qrScannerLauncher.launch(options)
    }

    // MARK: - Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library has to be installed before super.onCreate.
        installSplashScreen()
        // All views, managers and the WebView are set up after this call, in a fixed order.
        super.onCreate(savedInstanceState)

        // Bildschirm wach halten
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Has to come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingTitle = findViewById(R.id.loadingTitle)
        loadingDetail = findViewById(R.id.loadingDetail)
        loadingUrl = findViewById(R.id.loadingUrl)
        downloadProgressBar = findViewById(R.id.downloadProgressBar)
        downloadProgressText = findViewById(R.id.downloadProgressText)

        // The managers must exist before setupWebView, because the bridge object created there is
        // given them.
        settings = SettingsManager(this)
        cacheManager = WebAppCacheManager(this)
        // Gets a shared instance instead of creating a new one. onDestroy disconnects it.
        printerManager = BluetoothPrinterManager.getInstance(this)
        nfcManager = NfcCardManager(this)

        // Adyen-SDK initialisieren
        AdyenTtp.init(this)

        // The WebView clients and the bridge have to be in place before anything is loaded. The
        // gesture setup also needs the WebView.
        setupWebView()
        // Only shows a warning dialog; startup continues either way.
        pruefeWebViewVersion()
        setupSettingsGesture()
        registriereSunmiScanner()
        requestBluetoothPermissions()
        // Only prepares the pending intent. Dispatch is switched on in onResume.
        setupNfc()

        // Zuerst Einstellungen prüfen
        if (!settings.isConfigured()) {
            // First start: no app is loaded here. The bundle is loaded only when the settings
            // result reports a change.
            openSettings()
        } else {
            // Connects the saved printer and passes the ZVT data on before the page starts.
            applySettings()
            loadAppFlow()
        }

        // App per Deep Link gestartet?
        handleDeepLink(intent)

        // App per NFC-Tag gestartet?
        verarbeiteNfcIntent(intent)

        // Gespeicherten Drucker im Hintergrund automatisch neu verbinden
        startPrinterReconnectLoop()
    }

    /**
     * Verarbeitet Deep Links: faehrpilot://-Ruecksprung geht an
     * window.onSumupCallback, Links auf den eigenen Host werden geladen, alles
     * andere wird ignoriert. Gibt true zurueck, wenn der Intent verarbeitet
     * wurde.
     */
    private fun handleDeepLink(intent: Intent?): Boolean {
        // Only VIEW intents that carry a URI are treated as links; everything else returns false.
        if (intent?.action != Intent.ACTION_VIEW) return false
        // A VIEW intent without data is not handled here.
        val uri = intent?.data ?: return false
        // Ruecksprung: die rohe Query als JSON-String an das JS uebergeben
        if (uri.scheme.equals("faehrpilot", ignoreCase = true)) {
            // The query is kept in raw, still encoded form; null becomes an empty string.
            val rawQuery = uri.encodedQuery ?: ""
            // Nur Host und Laenge loggen, nicht den Inhalt der Query
            Log.i("AppSwitch", "Rücksprung aus externer App: ${uri.host} " +
                "(${rawQuery.length} Zeichen)")
            // quote turns the raw query into a JavaScript string literal. For example, a=1&b="x"
            // becomes "a=1&b=\"x\"".
            val arg = JSONObject.quote(rawQuery)
            // Posted to the UI thread because evaluateJavascript must run there.
            runOnUiThread {
                webView.evaluateJavascript(
                    "window.onSumupCallback && window.onSumupCallback($arg)", null
                )
            }
            // Returning true makes onNewIntent skip the NFC handling.
            return true
        }
        // The app's own host comes from the dev URL, or else the web app URL. A URI that fails to
        // parse gives null, and then no link matches.
        val eigeneUrl = settings.getDevUrl() ?: settings.webAppUrl()
        // runCatching turns a URI parse error into null instead of an exception.
        val eigenerHost = eigeneUrl?.let { runCatching { URI(it).host }.getOrNull() }
        // The hosts are compared ignoring case, so APP.example and app.example count as the same
        // host.
        if (eigenerHost != null && uri.host.equals(eigenerHost, ignoreCase = true)) {
            // A link to the app's own host replaces the current page in the WebView.
            webView.loadUrl(uri.toString())
            return true
        }
        // A link to another host is only logged. false lets the NFC check run, which then ignores
        // the VIEW action.
        Log.w("ZebraBridge", "Deep-Link ignoriert (fremder Host): ${uri.host}")
        // false tells onNewIntent that this intent was not a handled link.
        return false
    }

    /**
     * The loop runs on the IO dispatcher and waits 15 s before each attempt, so the first attempt
     * comes 15 s after start. It skips a round when no printer is saved, the printer is connected,
     * or the printer manager suppresses auto-reconnect. delay is cancellable, so scope.cancel in
     * onDestroy ends the loop.
     */
    private fun startPrinterReconnectLoop() {
        // Alle 15 s den gespeicherten Drucker neu verbinden, falls getrennt
        scope.launch(Dispatchers.IO) {
            // isActive becomes false once the scope is cancelled.
            while (isActive) {
                // 15000 ms between attempts.
                delay(15000)
                settings.getPrinterAddress()?.let { adresse ->
                    if (!printerManager.isConnected() && !printerManager.autoReconnectSuppressed) {
                        // Only a successful connect is logged; failures are silently retried in
                        // the next round.
                        if (printerManager.connect(adresse)) {
                            Log.d("ZebraBridge", "Auto-Reconnect zu $adresse erfolgreich")
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from the registered launchers are dispatched by super. The bridge still receives
     * every request code that reaches this method, unchanged.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super handles the dispatch for the registered launchers.
        super.onActivityResult(requestCode, resultCode, data)
        // Zahlungsergebnis an die Bridge weiterreichen
        bridgeInterface?.handleVrpayResult(requestCode, resultCode, data)
    }

    /** Fuenf Taps oben rechts oeffnen die Einstellungen; ab dem dritten Tap
     * zeigt ein Hinweis die restliche Anzahl. Nach 3 s Pause beginnt die
     * Zaehlung neu. */
    private fun setupSettingsGesture() {
        // Declared outside the listener, so the values survive between touch events.
        var tapAnzahl = 0
        // Starts at 0, so the first tap is always more than 3000 ms later and starts a new count.
        var ersterTapZeit = 0L
        // The listener is attached to the WebView itself and only watches finger-down events.
        webView.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Beruehrung an den FrameRecorder melden
                frameRecorder?.beruehrung()
                // The hot zone is the right 30 % of the width and the top 20 % of the height. On a
                // 1080 × 1920 view that means x > 756 and y < 384.
                val obenRechts = event.x > view.width * 0.7f &&
                    event.y < view.height * 0.2f
                // Only taps in that zone are counted.
                if (obenRechts) {
                    val jetzt = SystemClock.elapsedRealtime()
                    // The 3000 ms window starts at the first tap of a series. Taps at 0, 1, 2, 2.5
                    // and 2.9 s open the settings; if the fifth comes at 3.2 s, counting starts
                    // again at 1.
                    if (jetzt - ersterTapZeit > 3000) {
                        tapAnzahl = 0
                        ersterTapZeit = jetzt
                    }
                    // Counts this tap as part of the current series.
                    tapAnzahl++
                    if (tapAnzahl in 3..4) {
                        // The hint shows the taps still needed: 2 after the third tap and 1 after
                        // the fourth.
                        Toast.makeText(
                            this,
                            getString(R.string.settings_gesture_hint, 5 - tapAnzahl),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // On the fifth tap the counter is reset before the settings request, so a
                    // sixth tap starts a new series.
                    if (tapAnzahl >= 5) {
                        // Reset before the settings request so the series cannot fire twice.
                        tapAnzahl = 0
                        // Goes through the admin or PIN check, not straight to the settings.
                        requestOpenSettings()
                    }
                } else {
                    // A tap outside the zone breaks the series.
                    tapAnzahl = 0
                }
            }
            // Returning false passes the touch on to the WebView, so the page still gets its taps.
            false
        }
    }

    // MARK: - Start-Flow

    /**
     * Startet die App: im Dev-Modus direkt die Dev-URL, sonst aus dem lokalen
     * Cache mit Update-Pruefung im Hintergrund. Ohne Cache wird das Bundle
     * zuerst geladen.
     */
    private fun loadAppFlow() {
        // Nothing is loaded until a tenant is configured.
        if (!settings.isConfigured()) return

        // Dev-Modus: Live-Server direkt laden
        settings.getDevUrl()?.let { devUrl ->
            hideLoading()
            // In dev mode the overlay is hidden and the live dev URL is used; the local cache is
            // neither read nor updated.
            webView.loadUrl(devUrl)
            return
        }

        // Reads the current cache state before hasCache is asked.
        cacheManager.initialize()
        if (cacheManager.hasCache()) {
            // Cache da: sofort starten + im Hintergrund Updates ziehen
            webView.loadUrl("${LOCAL_BASE_URL}index.html")
            // The update check only replaces the stored bundle. The page that is already running
            // is not reloaded; the new bundle is used the next time index.html is loaded.
            checkForUpdateInBackground()
        } else {
            // Kein Cache: mit Ladeanzeige laden
            showLoading()
            // The overlay stays visible until downloadInitialBundle finishes or fails.
            downloadInitialBundle()
        }
    }

    /**
     * Can be called repeatedly, from onCreate and after every settings result. It only starts a
     * printer connection when a printer is saved and not already connected.
     */
    private fun applySettings() {
        // ZVT-Adresse aktuell halten
        bridgeInterface?.applyZvtSettings(settings.getZvtIp(), settings.getZvtPort())

        // Gespeicherten Drucker verbinden
        settings.getPrinterAddress()?.let { adresse ->
            if (!printerManager.isConnected()) {
                // If Bluetooth is off, the user is warned instead of a connection attempt being
                // made.
                if (!printerManager.isBluetoothEnabled()) {
                    warnBluetoothOff()
                } else {
                    scope.launch(Dispatchers.IO) {
                        // Runs on IO; the connect result is ignored here, and the reconnect loop
                        // tries again later.
                        printerManager.connect(adresse)
                    }
                }
            }
        }
    }

    // MARK: - Bluetooth-Warnung

    /** Weist darauf hin, dass Bluetooth aus ist, und bietet das Einschalten
     * an. Hoechstens ein Dialog zugleich. */
    fun warnBluetoothOff() {
        // Posted to the UI thread, so the method can also be called from background threads.
        runOnUiThread {
            // No dialog while the activity is finishing or while one is already shown.
            if (isFinishing || bluetoothDialogShowing) return@runOnUiThread
            // Without a Bluetooth adapter there is nothing to enable, so only a toast is shown.
            if (!printerManager.isBluetoothAvailable()) {
                Toast.makeText(this, R.string.bluetooth_unavailable, Toast.LENGTH_LONG).show()
                return@runOnUiThread
            }
            // Set before show, so a second call in between finds the flag already set.
            bluetoothDialogShowing = true
            AlertDialog.Builder(this)
                .setTitle(R.string.bluetooth_off_title)
                .setMessage(R.string.bluetooth_off_message)
                .setPositiveButton(R.string.bluetooth_off_enable) { dialog, _ ->
                    bluetoothDialogShowing = false
                    // Dismissed before the enable screen starts.
                    dialog.dismiss()
                    try {
                        // Asks the system to enable Bluetooth. If that activity cannot start, the
                        // Bluetooth settings open instead, and a failure there is ignored.
                        startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    } catch (e: Exception) {
                        try {
                            // Fallback when the enable request fails.
                            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        } catch (_: Exception) { }
                    }
                }
                .setNegativeButton(R.string.bluetooth_off_later) { dialog, _ ->
                    bluetoothDialogShowing = false
                    // Choosing "later" only closes the dialog; the next applySettings call can
                    // warn again.
                    dialog.dismiss()
                }
                .setOnCancelListener { bluetoothDialogShowing = false }
                .show()
        }
    }

    // MARK: - System-WebView-Check

    /**
     * Warnt, wenn die System-WebView aelter als Chromium 87 ist.
     */
    private fun pruefeWebViewVersion() {
        // Any failure to read the package, and a null package, ends the check without a dialog.
        val paket = try {
            // This call exists only from API 26 on.
            WebView.getCurrentWebViewPackage()
        } catch (e: Exception) {
            null
        } ?: return
        // Without a version name the check cannot be made and is skipped.
        val versionName = paket.versionName ?: return
        // Uses the major version before the first dot. "86.0.4240.198" gives 86 and shows the
        // dialog; "120.0.6099.230" gives 120 and returns. A name that is not numeric ends the
        // check.
        val chromium = versionName.substringBefore('.').toIntOrNull() ?: return
        // 87 or newer ends the check without a dialog.
        if (chromium >= 87) return // aktuell genug
        // The package name decides between the update hint and the message that the device is too
        // old.
        val istGoogleWebView = paket.packageName == "com.google.android.webview"
        // This dialog uses the AppCompat builder, while the others use the platform builder.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Browser-Baustein veraltet")
            .setMessage(
                "Auf diesem Gerät ist der Browser-Baustein (WebView) in Version $chromium " +
                    "installiert. Die Kasse benötigt mindestens Version 87.\n\n" +
                    "Paket: ${paket.packageName}\nVersion: ${paket.versionName}\n\n" +
                    if (istGoogleWebView) "Bitte \u201eAndroid System WebView\" im Play Store aktualisieren " +
                        "oder die neuere Fassung installieren lassen."
                    else "Dieser Baustein stammt vom Gerätehersteller und lässt sich nicht " +
                        "durch eine andere Fassung ersetzen. Das Gerät ist für die Kasse " +
                        "leider zu alt.",
            )
            .setPositiveButton("Verstanden", null)
            .show()
    }

    private fun setupWebView() {
        // Remote debugging of the page is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        // Lokales Bundle ueber den AssetLoader unter
        // https://appassets.androidplatform.net/ ausliefern
        val bundleOrdner = File(filesDir, "web_cache/current").also { it.mkdirs() }
        // The domain matches LOCAL_BASE_URL, so LOCAL_BASE_URL + index.html is answered from
        // bundleOrdner.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/", WebViewAssetLoader.InternalStoragePathHandler(this, bundleOrdner))
            .build()

        // JavaScript and DOM storage are needed because the page keeps its state in localStorage,
        // which the settings checks read.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowContentAccess = true
            // Lets scripts open windows without a user gesture.
            javaScriptCanOpenWindowsAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {
            // Runs after every finished page load. Outside dev mode it sets window.KASSE_API_BASIS
            // to the web app URL, but only when the page has not set it yet.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Ausserhalb des Dev-Modus die API-Basis der Web-App setzen,
                // falls sie noch fehlt
                if (settings.getDevUrl() == null) settings.webAppUrl()?.let { live ->
                    view.evaluateJavascript(
                        "if (!window.KASSE_API_BASIS) window.KASSE_API_BASIS = '$live';",
                        null
                    )
                }
            }

            // Nicht-Web-Schemes (z. B. sumupmerchant://) an externe Apps
            // weiterreichen; der Ruecksprung kommt ueber onNewIntent/handleDeepLink.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // The requested URL, judged by its scheme only.
                val uri = request.url
                // A URL without a scheme stays in the WebView.
                val scheme = uri.scheme?.lowercase() ?: return false
                // Web schemes and local schemes are loaded by the WebView itself; any other scheme
                // is handed to another app.
                if (scheme == "http" || scheme == "https" ||
                    scheme == "file" || scheme == "data" ||
                    scheme == "about"
                ) {
                    // false lets the WebView load these schemes itself.
                    return false // im WebView halten
                }
                // Every outcome below returns true, so the WebView never tries to load a foreign
                // scheme itself.
                return try {
                    // intent:-Links parsen, alle anderen direkt als View absetzen
                    val appIntent = if (scheme == "intent") {
                        // Wie im Browser: nur Browsable-Ziele, kein festes Ziel (Komponente, Selektor)
                        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                            // Like a browser: only activities that accept BROWSABLE intents can
                            // answer. Clearing the component and the selector stops the link from
                            // naming a fixed target.
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            // With no fixed component, the system resolves the target from action,
                            // data and category.
                            component = null
                            selector = null
                        }
                    } else {
                        // Any other non-web scheme opens directly as a VIEW intent.
                        Intent(Intent.ACTION_VIEW, uri)
                    }
                    // NEW_TASK starts the target app in its own task.
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Throws ActivityNotFoundException when no app handles the scheme.
                    startActivity(appIntent)
                    Log.i("AppSwitch", "Externe App geöffnet: $scheme")
                    // The link was handled; the WebView stays on the current page.
                    true
                } catch (e: ActivityNotFoundException) {
                    // No installed app handles the scheme. The user sees a dialog with one
                    // specific app name for one known scheme and a generic name otherwise.
                    Log.e("AppSwitch", "Keine App für $scheme installiert", e)
                    // Picks the app name shown in the dialog.
                    val appName = if (scheme == "sumupmerchant") "Die SumUp-App" else "Eine passende App"
                    runOnUiThread {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("App nicht gefunden")
                            .setMessage("$appName ist auf diesem Gerät nicht installiert — bitte im Play Store installieren und einrichten.")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                    // true here as well, so the WebView stays on its page.
                    true
                } catch (e: Exception) {
                    // Every other start error is only logged.
                    Log.e("AppSwitch", "App-Switch fehlgeschlagen ($scheme)", e)
                    true
                }
            }

            // WebView calls this on a background thread, which is why the synchronous HTTP
            // connection below is opened directly here. Only requests to the virtual domain are
            // handled; all others return null.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): android.webkit.WebResourceResponse? {
                // Netzwerk-Fallback nur für Requests an die App-Domain
                if (request.url.host == "appassets.androidplatform.net") {
                    // Existiert die Ressource im aktuellen Cache-Verzeichnis?
                    val pfad = request.url.path?.trimStart('/') ?: ""
                    // Leading slashes are stripped so the path resolves inside bundleOrdner;
                    // /img/a.png maps to web_cache/current/img/a.png.
                    val datei = File(bundleOrdner, pfad)
                    // Only an existing regular file is served locally; folders and missing paths
                    // go to the live server.
                    if (datei.exists() && datei.isFile) {
                        // lokal vorhanden: ueber den AssetLoader ausliefern
                        return assetLoader.shouldInterceptRequest(request.url)
                    }
                    // Fehlt lokal -> live ziehen.
                    val live = settings.webAppUrl() ?: return null
                    // The live base URL, then the request path, then ?query when there is one. A
                    // path /img/a.png with query v=2 appends /img/a.png?v=2 to the base.
                    val liveUrl = live + request.url.path +
                        (if (request.url.query != null) "?" + request.url.query else "")
                    return try {
                        // The connection is opened with the same HTTP method as the original
                        // request.
                        val conn = java.net.URL(liveUrl).openConnection() as java.net.HttpURLConnection
                        // The method is copied from the request.
                        conn.requestMethod = request.method
                        // Host-Header nicht weiterreichen
                        request.requestHeaders?.forEach {
                            // Every header except Host is copied, so the Host header matches the
                            // live server.
                            if (it.key.lowercase() != "host") conn.setRequestProperty(it.key, it.value)
                        }
                        // Keeps only the MIME part of the header: "text/html; charset=utf-8"
                        // becomes "text/html". If the header is missing, text/plain is used.
                        val mime = conn.contentType?.split(";")?.firstOrNull() ?: "text/plain"
                        // Without a Content-Encoding header, "utf-8" is passed.
                        val kodierung = conn.contentEncoding ?: "utf-8"
                        // The WebView reads the body straight from the connection's stream.
                        android.webkit.WebResourceResponse(mime, kodierung, conn.inputStream)
                    } catch (e: Exception) {
                        // Any connection error returns null, and the WebView handles the request
                        // itself.
                        null
                    }
                }
                // Hosts other than the virtual domain go to the normal network unchanged.
                return null
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only errors of the main page open the dialog; failed images or scripts are
                // ignored.
                if (request.isForMainFrame) {
                    // A null description becomes an empty string.
                    val beschreibung = error.description?.toString() ?: ""
                    showLoadErrorDialog(beschreibung)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Only microphone access can be granted, and only when the app itself holds
            // RECORD_AUDIO. Otherwise the page is refused and the runtime permission is requested;
            // the page has to ask again once it is granted.
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Nothing to answer without a request.
                if (request == null) return
                // Nur Mikrofon-Zugriff wird erlaubt, alles andere abgelehnt
                val ressourcen = request.resources
                // Requests that do not include audio capture are denied.
                if (ressourcen.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Grants only audio capture, even if more resources were requested with
                        // it.
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    } else {
                        // Berechtigung fehlt: ablehnen und anfordern
                        request.deny()
                        // After the user answers, the page must ask for the microphone again.
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            4711
                        )
                    }
                } else {
                    // Camera and all other resources are always denied.
                    request.deny()
                }
            }

            // Page console output goes to logcat with its level and source position. Returning
            // true keeps the WebView from logging it a second time.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // A null message is skipped.
                consoleMessage?.let {
                    val level = it.messageLevel()
                    // Logs level, text, source and line.
                    Log.i("KasseJS", "[$level] ${it.message()} (${it.sourceId()}:${it.lineNumber()})")
                }
                // Marks the message as handled.
                return true // Meldung als behandelt markieren
            }

            // alert()/confirm() der Web-App als native Dialoge anzeigen
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                // The page's script waits until the JsResult is resolved. Making the dialog
                // non-cancelable means every way out goes through OK, so confirm is always called.
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK") { dialog, _ -> result?.confirm(); dialog.dismiss() }
                    .setCancelable(false)
                    .show()
                // true tells the WebView that the app shows the dialog itself.
                return true
            }

            override fun onJsConfirm(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                // OK maps to confirm (true in the page) and Abbrechen maps to cancel (false). The
                // dialog cannot be dismissed without an answer.
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK") { dialog, _ -> result?.confirm(); dialog.dismiss() }
                    .setNegativeButton("Abbrechen") { dialog, _ -> result?.cancel(); dialog.dismiss() }
                    .setCancelable(false)
                    .show()
                // true means the app handles the dialog.
                return true
            }
        }

        // Bridge nur einmal registrieren
        if (!webViewInitialized) {
            // The recorder is given the WebView it records.
            frameRecorder = FrameRecorder(this, webView)
            val zbi = ZebraBridgeInterface(this, webView, printerManager, cacheManager, settings)
            // The page can call the bridge object as window.ZebraBridge from the next page load
            // on.
            webView.addJavascriptInterface(zbi, "ZebraBridge")
            // Kept so that applySettings and onActivityResult can reach the bridge.
            bridgeInterface = zbi
            // Set last, after the bridge is registered.
            webViewInitialized = true
        }
    }

    // MARK: - Fehlerdialog mit Einstellungen-Btn

    private fun showLoadErrorDialog(grund: String) {
        // Several failed main-frame loads in a row show only one dialog.
        if (isFinishing || loadErrorDialogShowing) return
        // Set before show so a second error in the meantime returns early.
        loadErrorDialogShowing = true
        AlertDialog.Builder(this)
            .setTitle(R.string.error_load_failed_title)
            .setMessage(getString(R.string.error_load_failed_message, grund))
            .setPositiveButton(R.string.error_load_failed_settings) { dialog, _ ->
                loadErrorDialogShowing = false
                dialog.dismiss()
                // The settings button goes through the admin or PIN check, not straight to the
                // settings.
                requestOpenSettings()
            }
            .setNegativeButton(R.string.error_load_failed_retry) { dialog, _ ->
                loadErrorDialogShowing = false
                dialog.dismiss()
                // Retrying runs the whole start flow again, including the dev-mode and cache
                // checks.
                loadAppFlow()
            }
            .setOnCancelListener { loadErrorDialogShowing = false }
            .show()
    }

    // MARK: - Bluetooth-Berechtigungen anfordern

    private fun requestBluetoothPermissions() {
        // Below Android 12 (API S) these runtime permissions do not exist, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

        // Both permissions are checked separately.
        val noetig = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
        // Only permissions not yet granted are requested; when all are granted, no prompt appears.
        val fehlend = noetig.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // An empty list means all are granted, and the request is skipped.
        if (fehlend.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                fehlend.toTypedArray(),
                BLUETOOTH_PERMISSION_REQUEST
            )
        }
    }

    // MARK: - Ladeanzeige

    private fun showLoading(text: String = getString(R.string.loading_text)) {
        // Clears the status lines and progress left over from an earlier download before the
        // overlay appears.
        loadingTitle.text = text
        loadingDetail.text = ""
        loadingUrl.text = ""
        // Progress starts at 0 again.
        downloadProgressBar.progress = 0
        downloadProgressText.text = "0 %"
        // The overlay covers the WebView until hideLoading.
        loadingOverlay.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        // GONE also frees the overlay's layout space.
        loadingOverlay.visibility = View.GONE
    }

    /**
     * Sets the detail line and the URL line; a null URL empties the second line.
     */
    internal fun updateLoadingStatus(text: String, url: String?) {
        loadingDetail.text = text
        // A null URL shows an empty line.
        loadingUrl.text = url ?: ""
    }

    // MARK: - Download (nur Erstinstallation / Cache weg)

    private fun downloadInitialBundle() {
        // Same checks as downloadAndReload, but with no version, no pin and no cache flush, since
        // no bundle exists yet.
        if (!settings.isConfigured()) return
        // Read once for the label and the download.
        val updateBaseUrl = settings.updateBaseUrl()
        // Shows the server in the overlay.
        updateLoadingStatus("Server: $updateBaseUrl", null)

        // Runs on the main dispatcher, because the callbacks write to views.
        scope.launch {
            // No version is passed, so the default of the cache manager applies.
            val success = cacheManager.downloadAndExtract(
                updateBaseUrl,
                { percent ->
                    if (percent < 0) {
                        // Same progress mapping as in downloadAndReload: negative percent means
                        // indeterminate.
                        downloadProgressBar.isIndeterminate = true
                        downloadProgressText.text = "Lade..."
                    } else {
                        downloadProgressBar.isIndeterminate = false
                        downloadProgressBar.progress = percent
                        downloadProgressText.text = "$percent %"
                    }
                },
                { text, url -> updateLoadingStatus(text, url) }
            )
            // On success the new bundle is read and loaded; on failure only a toast appears, and
            // retrying needs the error dialog or the settings.
            if (success) {
                // The new bundle is read before index.html is loaded.
                cacheManager.initialize()
                // Loaded from the virtual domain.
                webView.loadUrl("${LOCAL_BASE_URL}index.html")
                // The overlay is hidden only after the load has been started.
                hideLoading()
            } else {
                // Hidden before the toast so the message is visible.
                hideLoading()
                // Shows the generic no-connection message.
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.error_no_internet),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Prueft im Hintergrund auf ein neues Bundle und laedt es herunter -
     * nicht im Dev-Modus und nicht bei festgenagelter Version.
     */
    private fun checkForUpdateInBackground() {
        // Skipped without a tenant, in dev mode, or while a version is pinned, so pinned installs
        // never change by themselves.
        if (!settings.isConfigured()) return
        // Dev-Modus: kein Update-Check
        if (settings.getDevUrl() != null) return
        // Festgenagelte Version: kein automatisches Update
        if (settings.getPinnedVersion() != null) return
        // Read once for both the check and the download.
        val updateBaseUrl = settings.updateBaseUrl()
        // Runs in the activity scope and ends with it.
        scope.launch {
            // Only the first value of the returned pair, meaning an update is available, is used
            // here.
            val vergleich = cacheManager.checkForUpdate(updateBaseUrl)
            // Only then is a download started.
            if (vergleich.first) {
                // Downloads without progress callbacks, so nothing is shown on screen, and the
                // result is ignored.
                cacheManager.downloadAndExtract(updateBaseUrl)
            }
        }
    }

    // MARK: - Back-Button
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Goes back in the page history first; only when there is none does the activity's default
        // back handling run.
        if (webView.canGoBack()) {
            // Goes back one page.
            webView.goBack()
        } else {
            // Default handling when there is no page history.
            super.onBackPressed()
        }
    }

    // MARK: - NFC

    /** Adapter holen und den Foreground-Dispatch vorbereiten. */
    private fun setupNfc() {
        // Returns null on devices without NFC, and then the pending intent is never built.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Only with an adapter.
        nfcAdapter?.let {
            // SINGLE_TOP: UID landet in der bestehenden Activity, kein Neustart
            val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // FLAG_MUTABLE lets the system add the tag extras to the intent; from API 31 on the
            // mutability flag must be stated.
            nfcPendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /** Foreground-Dispatch aktivieren: erkannte Tags gehen an diese Activity. */
    private fun armNfcDispatch() {
        // Without an adapter there is nothing to switch on.
        val adapter = nfcAdapter ?: return
        // Without the pending intent there is nothing to switch on.
        val pendingIntent = nfcPendingIntent ?: return
        try {
            // Null filters and null tech lists send every discovered tag to this activity. The
            // call throws when the activity is not resumed.
            adapter.enableForegroundDispatch(this, pendingIntent, null, null)
        } catch (_: Exception) {
            // Activity nicht im Resumed-Zustand -> spaeter beim naechsten onResume
        }
    }

    /**
     * Dispatch must be switched on while the activity is resumed.
     */
    override fun onResume() {
        // super first, so that the activity counts as resumed when dispatch is switched on.
        super.onResume()
        // Switches dispatch on again every time the activity comes back.
        armNfcDispatch()
    }

    /** Dispatch bei Fokusgewinn erneut aktivieren. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Regaining focus switches dispatch on again, for example after a dialog has closed.
        super.onWindowFocusChanged(hasFocus)
        // Only when focus is gained.
        if (hasFocus) armNfcDispatch()
    }

    /**
     * Dispatch has to be switched off before the activity leaves the foreground.
     */
    override fun onPause() {
        // super first, then dispatch is released.
        super.onPause()
        // Foreground-Dispatch freigeben
        try {
            // An error here is ignored; nothing more needs to be done.
            nfcAdapter?.disableForegroundDispatch(this)
        } catch (_: Exception) { }
    }

    /** Neue Intents: zuerst als Deep Link, sonst als NFC-Tag verarbeiten. */
    override fun onNewIntent(intent: Intent) {
        // super before the app's own handling.
        super.onNewIntent(intent)
        // Deep Links (z. B. faehrpilot://) nicht als NFC-Scan verarbeiten
        if (handleDeepLink(intent)) return
        // Anything that is not a handled link is tried as an NFC intent.
        verarbeiteNfcIntent(intent)
    }

    /** Liest die UID (und ggf. Drucker-Daten) aus einem NFC-Intent und
     * reicht sie an die Web-App. */
    private fun verarbeiteNfcIntent(intent: Intent) {
        // Only the three NFC discovery actions are handled; every other action returns at once.
        if (intent.action != NfcAdapter.ACTION_TAG_DISCOVERED &&
            intent.action != NfcAdapter.ACTION_TECH_DISCOVERED &&
            intent.action != NfcAdapter.ACTION_NDEF_DISCOVERED
        ) return
        // Without a readable UID nothing is sent.
        val uid = nfcManager.parseTagUid(intent) ?: return
        // uid is the only field that is always present.
        val json = JSONObject()
        json.put("uid", uid)
        // Drucker-Tags liefern zusaetzlich die Bluetooth-MAC
        nfcManager.parseDruckerTag(intent)?.let { druckerTag ->
            json.put("btMac", druckerTag.mac)
            // Manufacturer and model are added only when the tag carries them.
            druckerTag.hersteller?.let { json.put("btHersteller", it) }
            // Optional like the manufacturer.
            druckerTag.modell?.let { json.put("btModell", it) }
        }
        // A printer tag sends its data in the same object as the UID.
        sendeNfcAnWeb(json)
    }

    /** Stellt die NFC-Daten zu, sobald window.onNfcTagRead existiert
     * (bis zu 60 Versuche im Abstand von 250 ms). */
    private fun sendeNfcAnWeb(data: JSONObject) {
        // $data puts the JSON straight into the script as an object literal. The first attempt
        // runs at once; versuche++ < 60 allows 60 more, 250 ms apart, so 61 attempts over about 15
        // s. A tag read at app start still arrives once the page defines onNfcTagRead.
        val js = """
            (function () {
              var daten = $data, versuche = 0;
              (function zustellen() {
                if (typeof window.onNfcTagRead === 'function') { window.onNfcTagRead(daten); return; }
                if (versuche++ < 60) setTimeout(zustellen, 250);
              })();
            })();
        """.trimIndent()

        // Posted to the UI thread, so the method can also be called from other threads.
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }


    /**
     * Cleans up after super: receiver, coroutines, then the printer connection.
     */
    override fun onDestroy() {
        // super first, then the app's own resources are released.
        super.onDestroy()
        // unregisterReceiver throws when the receiver is not registered; runCatching swallows
        // that.
        runCatching { unregisterReceiver(sunmiScanReceiver) }
        // Stops the reconnect loop and any running download or update coroutine.
        scope.cancel()
        // Disconnects the printer held by the shared manager instance.
        printerManager.disconnect()
    }
}
