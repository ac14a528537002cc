/*
 * Gives the web app's JavaScript access to the printer, the ZVT and adyen terminals, the scanners,
 * APK updates and external payment apps. The @JavascriptInterface methods are called on a WebView
 * background thread. Quick ones answer directly, UI work is posted with runOnUiThread, and slow
 * terminal and download work is launched on scope. Those jobs return nothing to the caller; they
 * report by building a JavaScript call and passing it to callJavaScript. zvt takes its address
 * through applyZvtSettings, and startPaymentApp only gets an answer if the activity feeds its
 * results to handleVrpayResult.
 */
package com.welvitro.zebrabridge

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.welvitro.zebrabridge.adyen.AdyenTerminalClient
import com.welvitro.zebrabridge.adyen.SecurityKey
import com.welvitro.zebrabridge.ttp.AdyenTtp
import com.welvitro.zebrabridge.zvt.ZvtProcessor
import com.welvitro.zebrabridge.zvt.ZvtResult
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * JavaScript-Bridge "ZebraBridge": gibt der Web-App Drucker, ZVT- und
 * Adyen-Terminal, Scanner, APK-Update und Zahlungs-Apps. Jede Rueckmeldung
 * geht ueber [callJavaScript].
 */
class ZebraBridgeInterface(
    val activity: MainActivity,
    private val webView: WebView,
    private val printerManager: BluetoothPrinterManager,
    private val cacheManager: WebAppCacheManager,
    private val settings: SettingsManager,
) {

    companion object {
        private const val TAG = "ZebraBridge"
        /** Request-Code der per startPaymentApp gestarteten Zahlungs-App */
        const val REQ_PAYMENT_APP = 4712
    }

    /**
     * IO dispatcher for blocking network and socket work; the SupervisorJob keeps one failed job
     * from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val zvt = ZvtProcessor()
    private val adyen = AdyenTerminalClient(activity)

    /** JavaScript im UI-Thread in der WebView ausfuehren */
    fun callJavaScript(js: String) {
        // evaluateJavascript has to run on the UI thread, and the callers here may be on a bridge
        // or IO thread.
        activity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    // MARK: - Drucker

    /** Druckt Text oder ZPL auf dem gespeicherten Drucker; verbindet ggf. zuerst. */
    @JavascriptInterface
    fun print(text: String): Boolean {
        val adresse = settings.getPrinterAddress() ?: return false
        // An existing link is reused only when it goes to the saved address, so changing the
        // printer in the settings forces a new connect.
        val verbunden = printerManager.connectedDeviceInfo?.address == adresse && printerManager.isConnected()
        // A failed connect ends the call with false before anything is sent.
        if (!verbunden && !printerManager.connect(adresse)) return false
        return printerManager.print(text)
    }

    @JavascriptInterface
    fun isPrinterConnected(): Boolean = printerManager.isConnected()

    // MARK: - ZVT-Terminal

    fun applyZvtSettings(ip: String, port: Int) {
        zvt.ip = ip
        zvt.port = port
    }

    /**
     * JSONObject.quote turns the terminal text into an escaped string literal, so quotes or line
     * breaks in it cannot break the script.
     */
    fun onZvtDisplay(text: String) = callJavaScript("window.onZvtDisplay(${JSONObject.quote(text)})")

    fun onZvtPrintBlock(result: ZvtResult) = callJavaScript("window.onZvtPrintBlock(${result.toJson()})")

    private fun zvtLauf(vorgang: suspend () -> ZvtResult) {
        // The display and receipt callbacks can fire while the operation runs; window.onZvtResult
        // comes last, once the suspend call returns.
        scope.launch { callJavaScript("window.onZvtResult(${vorgang().toJson()})") }
    }

    @JavascriptInterface
    fun zvtLogin() {
        val anzeige = ZvtLoginDisplay(this)
        val beleg = ZvtLoginPrintBlock(this)
        zvtLauf { zvt.login({ anzeige(it) }, { beleg(it) }) }
    }

    @JavascriptInterface
    fun zvtPayment(amountCents: Int) {
        val anzeige = ZvtPaymentDisplay(this)
        val beleg = ZvtPaymentPrintBlock(this)
        // Amounts go to the terminal as decimal cent strings, e.g. 1250 becomes "1250".
        zvtLauf { zvt.authorization(amountCents.toString(), { anzeige(it) }, { beleg(it) }) }
    }

    @JavascriptInterface
    fun zvtRefund(amountCents: Int) {
        val anzeige = ZvtRefundDisplay(this)
        val beleg = ZvtRefundPrintBlock(this)
        zvtLauf { zvt.refund(amountCents.toString(), { anzeige(it) }, { beleg(it) }) }
    }

    @JavascriptInterface
    fun zvtReversal(amountCents: Int, receiptNo: String) {
        val anzeige = ZvtReversalDisplay(this)
        // Fuer den Storno gibt es keinen eigenen Beleg-Block: er laeuft als Zahlungsbeleg
        val beleg = ZvtPaymentPrintBlock(this)
        zvtLauf { zvt.reversal(amountCents.toString(), receiptNo, { anzeige(it) }, { beleg(it) }) }
    }

    @JavascriptInterface
    fun zvtEndOfDay() {
        val anzeige = ZvtEndOfDayDisplay(this)
        val beleg = ZvtEndOfDayPrintBlock(this)
        zvtLauf { zvt.endOfDay({ anzeige(it) }, { beleg(it) }) }
    }

    // MARK: - Adyen-Terminal

    /** {ip, poiId, saleId, environment, keyIdentifier, keyVersion, passphrase} */
    @JavascriptInterface
    fun adyenConfigure(json: String): Boolean = try {
        // getString throws when ip or poiId is missing, and the catch turns that into false;
        // saleId, environment and keyVersion default to "Kasse", "test" and 1, while keyIdentifier
        // and passphrase default to an empty string.
        val o = JSONObject(json)
        adyen.configure(
            o.getString("ip"), o.getString("poiId"), o.optString("saleId", "Kasse"),
            o.optString("environment", "test"),
            SecurityKey(o.optString("keyIdentifier"), o.optInt("keyVersion", 1), o.optString("passphrase")),
        )
        true
    } catch (e: Exception) {
        Log.e(TAG, "adyenConfigure", e)
        false
    }

    private fun adyenLauf(block: () -> JSONObject) {
        // The blocking client call and this bridge are handed to AdyenLauf inside a coroutine, so
        // the bridge thread returns at once.
        scope.launch { AdyenLauf(block, this@ZebraBridgeInterface).run() }
    }

    @JavascriptInterface
    fun adyenPay(amountCents: Int, txId: String) = adyenLauf { adyen.pay(amountCents, txId) }

    @JavascriptInterface
    fun adyenRefund(amountCents: Int, txId: String) = adyenLauf { adyen.refund(amountCents, txId) }

    @JavascriptInterface
    fun adyenReversal(originalTxId: String, originalTimeStamp: String, txId: String) =
        adyenLauf { adyen.reversal(originalTxId, originalTimeStamp, txId) }

    @JavascriptInterface
    fun adyenReconciliation() = adyenLauf { adyen.reconciliation() }

    @JavascriptInterface
    fun adyenAbort() = adyenLauf { adyen.abbrechen() }

    @JavascriptInterface
    fun adyenTransactionStatus() = adyenLauf { adyen.transactionStatus() }

    @JavascriptInterface
    fun adyenTtpPay(amountCents: Int, txId: String) =
        AdyenTtp.pay(amountCents, txId) { callJavaScript("window.onAdyenResult($it)") }

    // MARK: - APK-Update

    /** Laedt die APK nach cache/updates (xml/file_paths), prueft SHA-256 und installiert. */
    @JavascriptInterface
    fun installApk(url: String, sha256: String) {
        scope.launch {
            try {
                // The target is fixed, so each download overwrites the previous one.
                val ziel = File(activity.cacheDir, "updates/update.apk")
                ziel.parentFile?.mkdirs()
                val conn = URL(url).openConnection() as HttpURLConnection
                // Connecting waits up to 15 s, and each read up to 60 s.
                conn.connectTimeout = 15000
                conn.readTimeout = 60000
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    // Any status other than 200 ends in the catch below, e.g. a missing file
                    // yields "Download fehlgeschlagen: HTTP 404".
                    if (conn.responseCode != 200) throw IOException("Download fehlgeschlagen: HTTP ${conn.responseCode}")
                    // This is -1 when the server sends no length; then prozent stays -1 and no
                    // progress is reported.
                    val gesamt = conn.contentLengthLong
                    var gelesen = 0L
                    var letzte = -1
                    conn.inputStream.use { eingang ->
                        FileOutputStream(ziel).use { ausgang ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = eingang.read(buf)
                                if (n < 0) break
                                ausgang.write(buf, 0, n)
                                // The digest is fed exactly the bytes written, so the hash covers
                                // the saved file.
                                digest.update(buf, 0, n)
                                gelesen += n
                                // E.g. 65536 of 200000 bytes gives 32; the multiplication is done
                                // in Long, so large files do not overflow.
                                val prozent = if (gesamt > 0) (gelesen * 100 / gesamt).toInt() else -1
                                // A report goes out only when the whole percentage changes, not
                                // once per buffer.
                                if (prozent >= 0 && prozent != letzte) {
                                    letzte = prozent
                                    InstallProgressReport(this@ZebraBridgeInterface, prozent).run()
                                }
                            }
                        }
                    }
                } finally {
                    // Runs on success and on failure, so the connection is closed before the
                    // checksum is compared.
                    conn.disconnect()
                }
                // Two lowercase hex digits per byte, which makes 64 characters for SHA-256.
                val hex = digest.digest().joinToString("") { "%02x".format(it) }
                // The expected value is trimmed and compared ignoring case, so an uppercase
                // checksum is accepted.
                if (!hex.equals(sha256.trim(), ignoreCase = true)) {
                    // A mismatching file is removed before the failure report and the installer is
                    // not reached.
                    ziel.delete()
                    InstallChecksumFailed(this@ZebraBridgeInterface).run()
                    return@launch
                }
                // Starting the installer works on the activity, so this step switches to the main
                // thread.
                withContext(Dispatchers.Main) { InstallApkAction(this@ZebraBridgeInterface, ziel).run() }
            } catch (e: Exception) {
                // Any error in download, writing or install start ends here and is handed to
                // InstallFailedReport.
                Log.e(TAG, "installApk", e)
                InstallFailedReport(this@ZebraBridgeInterface, e).run()
            }
        }
    }

    // MARK: - Zahlungs-App (z. B. VR pay)

    /** Startet die App aus der Intent-URI fuer ein Ergebnis; false, wenn das nicht geht. */
    @Suppress("DEPRECATION")
    @JavascriptInterface
    fun startPaymentApp(intentUri: String): Boolean = try {
        // parseUri throws on a malformed URI, and startActivityForResult throws when no activity
        // matches; both cases end as false.
        activity.startActivityForResult(Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME), REQ_PAYMENT_APP)
        true
    } catch (e: Exception) {
        Log.e(TAG, "startPaymentApp", e)
        false
    }

    /** Ergebnis der Zahlungs-App als {resultCode, success, extras} an window.onVrpayResult */
    fun handleVrpayResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored, so the activity can forward every result
        // here.
        if (requestCode != REQ_PAYMENT_APP) return
        val extras = JSONObject()
        // With no result intent or no extras, extras stays an empty object; each value is
        // converted by JSONObject.wrap.
        data?.extras?.let { b ->
            @Suppress("DEPRECATION")
            for (k in b.keySet()) extras.put(k, JSONObject.wrap(b.get(k)))
        }
        val json = JSONObject()
            .put("resultCode", resultCode)
            .put("success", resultCode == Activity.RESULT_OK)
            .put("extras", extras)
        callJavaScript("window.onVrpayResult($json)")
    }

    // MARK: - Scanner, Einstellungen, App

    @JavascriptInterface
    fun scanQrCode() = activity.runOnUiThread { activity.launchQrScanner() }

    /**
     * As with scanQrCode, the activity is started from a post to the UI thread, because the bridge
     * runs on a background thread.
     */
    @JavascriptInterface
    fun scanKennzeichen() = activity.runOnUiThread { activity.launchKennzeichenScanner() }

    @JavascriptInterface
    fun openSettings() = activity.runOnUiThread { activity.openSettings() }

    @JavascriptInterface
    fun reloadApp() = activity.runOnUiThread { activity.reloadApp() }

    /** Geraete-Infos fuer die Web-App als JSON-Text */
    @JavascriptInterface
    fun getDeviceInfo(): String = JSONObject()
        .put("appVersion", BuildConfig.VERSION_NAME)
        .put("versionCode", BuildConfig.VERSION_CODE)
        .put("flavor", BuildConfig.FLAVOR)
        .put("bundleVersion", cacheManager.getCurrentVersion() ?: JSONObject.NULL)
        .put("ip", NetzInfo.ipAdresse())
        .put("ssid", NetzInfo.ssid(activity))
        .put("netzTyp", NetzInfo.netzTyp(activity))
        .put("nfcAvailable", activity.nfcManager.isAvailable)
        .put("nfcEnabled", activity.nfcManager.isEnabled)
        .toString()
}
