/*
 * Checks the bridge methods and MainActivity's intent handling under Robolectric against a local
 * KundenServer. start resets the printer state and stores the tenant and dev URL. It also keeps
 * the activity controller in a field, so tests can deliver new intents to the running activity. js
 * runs the main looper before reading the recorded scripts, because callJavaScript posts to the UI
 * thread.
 */
package com.welvitro.zebrabridge

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.provider.Settings
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.welvitro.zebrabridge.stubs.KundenServer
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AufzeichnendeWebView::class])
class BridgeTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance per test, so each test gets its own server, started here and
     * stopped in ende.
     */
    private val server = KundenServer("1.0.0").start()
    private val dev = "http://127.0.0.1:4200"
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun ende() = server.stop()

    /** Startet die App im Dev-Modus und gibt die registrierte Bridge zurueck */
    private fun start(): Pair<MainActivity, ZebraBridgeInterface> {
        druckerManagerZuruecksetzen()
        einstellungen().apply { setMandant(server.url); setDevUrl(dev) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        // Drops the activities started during startup, so nextStartedActivity only shows what the
        // test triggers.
        shadowOf(main).clearNextStartedActivities()
        return main to shadowOf(main.webView()).getJavascriptInterface("ZebraBridge") as ZebraBridgeInterface
    }

    private fun MainActivity.js(): List<String> {
        shadowOf(mainLooper).idle()
        return webView().skripte()
    }

    @Test
    fun druckenAufDemGespeichertenDrucker() {
        val (_, bridge) = start()
        // No printer address is saved yet, so print fails without touching Bluetooth.
        assertFalse(bridge.print("ohne Drucker"))
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val drucker = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(drucker).setBondState(BluetoothDevice.BOND_BONDED)
        einstellungen().setPrinterAddress(drucker.address)
        // Not connected yet: the first print connects to the saved address and the second reuses
        // that link.
        assertFalse(bridge.isPrinterConnected())
        assertTrue(bridge.print("^XA^FDHallo^FS^XZ"))
        assertTrue(bridge.print("Zeile 2\n"))
        assertTrue(bridge.isPrinterConnected())
        // The shadow socket's sink holds every byte written to the device; both prints arrive back
        // to back with no separator.
        val sink = shadowOf(drucker.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val bytes = ByteArray(sink.available()).also { sink.read(it) }
        assertEquals("^XA^FDHallo^FS^XZZeile 2\n", String(bytes, Charsets.UTF_8))
    }

    @Test
    fun qrCodeErgebnisAbbruchUndSunmiScanner() {
        val (main, bridge) = start()
        einstellungen().setCameraId(1)
        bridge.scanQrCode()
        shadowOf(main.mainLooper).idle()
        val scan = shadowOf(main).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, scan.component?.className)
        // A scan result reaches the web app as a JSON object with the code.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "TICKET-42"))
        assertTrue("window.onQrCodeScanned({\"code\":\"TICKET-42\"})" in main.js())

        bridge.scanQrCode()
        shadowOf(main.mainLooper).idle()
        // A cancelled scan with no data calls the cancel handler instead.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertTrue("window.onQrCodeCancelled()" in main.js())

        // A broadcast from a built-in scanner counts too; the surrounding space and the newline
        // are trimmed from the code.
        app.sendBroadcast(Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", " 4006381333931\n"))
        assertTrue("window.onQrCodeScanned({\"code\":\"4006381333931\"})" in main.js())
    }

    /**
     * Mock tag with a three-byte id; NDEF messages are attached only when records are given.
     */
    private fun nfcIntent(vararg records: NdefRecord) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(byteArrayOf(0x04, 0xA1.toByte(), 0xFF.toByte()), intArrayOf(), arrayOf(), 0L))
        .apply { if (records.isNotEmpty()) putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(records))) }

    private fun nfcDaten(main: MainActivity): JSONObject {
        val js = main.js().last { "onNfcTagRead" in it }
        // Cuts the tag JSON out of the injected script, between "var daten = " and ", versuche".
        return JSONObject(js.substringAfter("var daten = ").substringBefore(", versuche"))
    }

    @Test
    fun nfcKarteUndDruckerTags() {
        val (main, _) = start()
        controller.newIntent(nfcIntent())
        // A bare tag yields only its id, as uppercase hex pairs joined by colons.
        assertEquals("{\"uid\":\"04:A1:FF\"}", nfcDaten(main).toString())

        // Bluetooth-OOB: Laenge, BD_ADDR rueckwaerts, EIR mit vollstaendigem Namen
        val oob = byteArrayOf(0x12, 0x00, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00, 0x06, 0x09) + "ZQ320".toByteArray()
        controller.newIntent(nfcIntent(NdefRecord.createMime("application/vnd.bluetooth.ep.oob", oob)))
        val oobDaten = nfcDaten(main)
        assertEquals("00:11:22:33:44:55", oobDaten.getString("btMac"))
        assertEquals("ZQ320", oobDaten.getString("btModell"))
        // The OOB record gives no manufacturer.
        assertFalse(oobDaten.has("btHersteller"))

        // The link record carries the printer address as 12 lowercase hex digits, which come back
        // as six uppercase pairs joined by colons, along with model and manufacturer; the tag id
        // is still reported.
        controller.newIntent(nfcIntent(NdefRecord.createUri("https://www.zebra.com/apps/p?mE=ac3fa4123456&c=ZQ520")))
        val uriDaten = nfcDaten(main)
        assertEquals("AC:3F:A4:12:34:56", uriDaten.getString("btMac"))
        assertEquals("zebra", uriDaten.getString("btHersteller"))
        assertEquals("ZQ520", uriDaten.getString("btModell"))
        assertEquals("04:A1:FF", uriDaten.getString("uid"))
    }

    @Test
    fun deepLinksRuecksprungEigenerUndFremderHost() {
        val (main, _) = start()
        // A return from the payment app through its own scheme hands the raw query to the web
        // app's callback.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("faehrpilot://sumup?smp-status=success&tx=7")))
        assertTrue("window.onSumupCallback && window.onSumupCallback(\"smp-status=success&tx=7\")" in main.js())
        // Links to the dev host load in the WebView; links to other hosts leave the loaded page as
        // it was.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$dev/kasse/bon/7")))
        assertEquals("$dev/kasse/bon/7", shadowOf(main.webView()).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://fremd.example/boese")))
        assertEquals("$dev/kasse/bon/7", shadowOf(main.webView()).lastLoadedUrl)
    }

    @Test
    fun externeSchemesStartenAppOhneAppDialog() {
        val (main, _) = start()
        val client = shadowOf(main.webView()).webViewClient
        // Web links stay in the WebView (false); other schemes are taken over and start an
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(main.webView(), anfrage("https://kasse.example/")))
        assertTrue(client.shouldOverrideUrlLoading(main.webView(), anfrage("sumupmerchant://pay/1.0?total=5")))
        assertEquals("sumupmerchant://pay/1.0?total=5", shadowOf(main).nextStartedActivity.dataString)
        // intent:-Links wie im Browser: kein festes Ziel, nur Browsable-Aktivitaeten
        assertTrue(client.shouldOverrideUrlLoading(main.webView(), anfrage("intent:#Intent;component=com.welvitro.zebrabridge/.SettingsActivity;end")))
        val pactum = shadowOf(main).nextStartedActivity
        // The intent gets no fixed component and is limited to browsable activities.
        assertNull(pactum.component)
        assertTrue(pactum.hasCategory(Intent.CATEGORY_BROWSABLE))

        // With activity checking on, an intent for a missing package cannot be resolved, and the
        // app shows a dialog instead.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(main.webView(), anfrage("intent://scan#Intent;scheme=zxing;package=com.example.fehlt;end")))
        shadowOf(main.mainLooper).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("App nicht gefunden", shadowOf(dialog).title)
    }

    private fun sha256(datei: File) =
        MessageDigest.getInstance("SHA-256").digest(datei.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun apkUpdateFortschrittPruefsummeFehlerUndInstallation() {
        val (main, bridge) = start()
        // Any file the server offers will do; only the checksum, the progress and the installer
        // intent are checked.
        val apk = File("stubs/webapp/app.js")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        // Uppercase checksum, to show that the comparison ignores case.
        bridge.installApk("${server.url}/app.js", sha256(apk).uppercase())
        warteBis { "window.onApkInstallReady()" in main.js() }
        // The download reported 100 percent before the install was ready.
        assertTrue("window.onApkInstallProgress(100)" in main.js())
        val installer = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is offered through the app's file provider, with read permission granted to the
        // installer.
        assertEquals("content://com.welvitro.zebrabridge.fileprovider/updates/update.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A checksum that does not match the file leads to the downloaded file being removed.
        bridge.installApk("${server.url}/app.js", "00".repeat(32))
        warteBis { main.js().any { "Prüfsumme stimmt nicht" in it } }
        assertFalse(File(main.cacheDir, "updates/update.apk").exists())

        // A missing file fails, with the HTTP status in the message.
        bridge.installApk("${server.url}/fehlt.apk", sha256(apk))
        warteBis { "window.onApkInstallFailed(\"Download fehlgeschlagen: HTTP 404\")" in main.js() }

        // Without permission to install packages, the user is sent to the settings screen for
        // unknown sources.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        bridge.installApk("${server.url}/app.js", sha256(apk))
        warteBis { main.js().any { "Apps installieren" in it } }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun zahlungsAppErgebnisAnDieWebApp() {
        val (main, bridge) = start()
        // With activity checking on, the missing package cannot be found and startPaymentApp
        // returns false; checking is switched off again so the next intent resolves.
        shadowOf(app).checkActivities(true)
        assertFalse(bridge.startPaymentApp("intent://pay#Intent;scheme=vrpay;package=de.example.fehlt;end"))
        shadowOf(app).checkActivities(false)
        assertTrue(bridge.startPaymentApp("intent://pay?amount=500#Intent;scheme=vrpay;package=de.example.pay;end"))
        val start = shadowOf(main).nextStartedActivity
        assertEquals("de.example.pay", start.`package`)
        // String and Int extras reach the web app with their types kept.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, Intent().putExtra("transactionId", "T-9").putExtra("betrag", 500))
        val js = main.js().last { "onVrpayResult" in it }
        val daten = JSONObject(js.substringAfter("window.onVrpayResult(").removeSuffix(")"))
        assertTrue(daten.getBoolean("success"))
        assertEquals("T-9", daten.getJSONObject("extras").getString("transactionId"))
        assertEquals(500, daten.getJSONObject("extras").getInt("betrag"))
    }

    @Test
    fun scannerEinstellungenNeuLadenUndGeraeteInfo() {
        val (main, bridge) = start()
        bridge.scanKennzeichen()
        shadowOf(main.mainLooper).idle()
        assertEquals(KennzeichenScanActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        bridge.openSettings()
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        // With a tenant stored, the settings screen opens without requiring one.
        assertFalse(settings.getBooleanExtra("requires_mandant", true))
        main.webView().loadUrl("about:blank")
        bridge.reloadApp()
        shadowOf(main.mainLooper).idle()
        // Reloading brings the WebView back to the dev URL.
        assertEquals(dev, shadowOf(main.webView()).lastLoadedUrl)

        val info = JSONObject(bridge.getDeviceInfo())
        assertEquals(BuildConfig.VERSION_NAME, info.getString("appVersion"))
        assertEquals(BuildConfig.VERSION_CODE, info.getInt("versionCode"))
        // Only the presence of these keys is checked, not their values.
        assertTrue(info.has("ip") && info.has("ssid") && info.has("nfcAvailable") && info.has("bundleVersion"))
    }
}
