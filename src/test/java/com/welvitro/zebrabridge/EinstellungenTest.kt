/*
 * Robolectric tests cover SettingsActivity's general, app and ZVT inputs and how MainActivity acts
 * on the result Intent it gets back. They run against a local KundenServer stub that answers
 * version.json and bundle_<version>.zip requests and records each request path. Tests type into
 * fields with the text and klick helpers, then assert toasts, finishing state and result extras.
 * MainActivity tests feed that Intent back through receiveResult and wait until the WebView loads
 * the local index page. The stub starts at version 1.0.0 when the test instance is created and is
 * stopped after every test.
 */
package com.welvitro.zebrabridge

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import com.welvitro.zebrabridge.stubs.KundenServer
import java.io.File
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AufzeichnendeWebView::class])
class EinstellungenTest {

    private val server = KundenServer("1.0.0").start()
    /**
     * A finished app load is detected by lastLoadedUrl matching this index page under the local
     * base URL.
     */
    private val index = "${MainActivity.LOCAL_BASE_URL}index.html"

    @After
    fun ende() = server.stop()

    /**
     * requires_mandant defaults to false here; the mandatory case is reached through the Intent
     * MainActivity itself starts.
     */
    private fun einstellungsActivity(requiresMandant: Boolean = false) = Robolectric.buildActivity(
        SettingsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)
            .putExtra("requires_mandant", requiresMandant)
    ).setup().get()

    private fun Activity.text(id: Int, wert: String) = findViewById<EditText>(id).setText(wert)
    private fun Activity.klick(id: Int) = findViewById<Button>(id).performClick()
    private fun Activity.anzeige(id: Int) = findViewById<TextView>(id).text.toString()
    private fun letzterToast() = ShadowToast.getTextOfLatestToast()

    /** Tippt in die rechte obere Ecke der WebView */
    private fun tippeObenRechts(activity: MainActivity) {
        val web = activity.webView()
        val zeit = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is dispatched, at 90 % of the width and 5 % of the height; with the
        // 800×1200 size set below that is (720, 60).
        val ereignis = MotionEvent.obtain(zeit, zeit, MotionEvent.ACTION_DOWN, web.width * 0.9f, web.height * 0.05f, 0)
        web.dispatchTouchEvent(ereignis)
    }

    @Test
    fun pflichtMandantAbgelehntDannGespeichertUndAppLaedt() {
        // Without a stored mandant, MainActivity starts SettingsActivity; idling one second lets
        // that start be recorded before nextStartedActivity is read.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        val start = shadowOf(main).nextStartedActivity
        // The settings screen is built from the exact Intent main started, so its extras are the
        // ones main chose.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, start).setup().get()
        settings.klick(R.id.saveButton)
        assertEquals(settings.getString(R.string.settings_mandant_required), letzterToast())
        assertFalse(settings.isFinishing)

        // A full server URL is accepted as the mandant, and webAppUrl returns it unchanged.
        settings.text(R.id.mandantInput, server.url)
        settings.klick(R.id.saveButton)
        assertTrue(settings.isFinishing)
        val ergebnis = shadowOf(settings).resultIntent
        assertTrue(ergebnis.getBooleanExtra("mandantChanged", false))
        assertEquals(server.url, einstellungen().webAppUrl())

        // Handing the result back with mandantChanged makes main download the bundle and finally
        // load the index page.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, ergebnis)
        warteBis { shadowOf(main.webView()).lastLoadedUrl == index }
    }

    @Test
    fun fuenfTapsObenRechtsMitUndOhnePin() {
        einstellungen().apply { setMandant("kunde"); setDevUrl("http://127.0.0.1:4200"); setSettingsPin("1234") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clearing the record means later nextStartedActivity checks see only activities opened by
        // the gesture.
        shadowOf(main).clearNextStartedActivities()
        // Vier Taps reichen nicht, der dritte und vierte zeigen den Hinweis
        // Robolectrics WebView hat kein Layout: Groesse fuer die Eckenpruefung setzen
        main.webView().apply { right = 800; bottom = 1200 }
        repeat(4) { tippeObenRechts(main) }
        // The hint is formatted with 1 after the fourth tap.
        assertEquals(main.getString(R.string.settings_gesture_hint, 1), letzterToast())
        // Two idle seconds bring no dialog, yet the fifth tap after this pause still completes the
        // gesture, so the pause does not reset the count.
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(2))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        tippeObenRechts(main)
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        // Keine Admin-Antwort aus dem JS: PIN-Abfrage; falsche PIN wird abgewiesen
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        pinEingeben(dialog, "0000")
        assertEquals(main.getString(R.string.settings_pin_wrong), letzterToast())
        assertNull(shadowOf(main).nextStartedActivity)

        // After a rejected PIN, a full set of five taps is needed again.
        repeat(5) { tippeObenRechts(main) }
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        pinEingeben(dialog, "1234")
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        // The correct PIN starts SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // Admin der Web-App: ohne PIN
        ShadowAlertDialog.reset()
        // Resetting the dialog record makes the null check see only new dialogs; answering "true"
        // through the recorded JavaScript callback opens settings without a PIN prompt.
        main.requestOpenSettings()
        shadowOf(main.webView()).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    private fun pinEingeben(dialog: AlertDialog, pin: String) {
        // The dialog's custom frame is searched when present, otherwise its whole decor view.
        val feld = (dialog.findViewById<FrameLayout>(android.R.id.custom) ?: dialog.window!!.decorView)
            .let { sucheEditText(it) }
        feld.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work queued by the positive button before the test
        // checks toasts or started activities.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * The search is depth-first, and the lazy sequence stops at the first EditText found. A branch
     * without one throws, either from error or from first() on an empty group, and the parent's
     * runCatching turns that into null. A miss at the top level therefore throws.
     */
    private fun sucheEditText(v: android.view.View): EditText = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).asSequence()
            .mapNotNull { runCatching { sucheEditText(v.getChildAt(it)) }.getOrNull() }.first()
        else -> error("kein EditText")
    }

    @Test
    fun einstellungsErgebnisSteuertMainActivity() {
        einstellungen().setMandant(server.url)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        warteBis { shadowOf(main.webView()).lastLoadedUrl == index }
        // Each call opens settings and returns daten as an OK result for the Intent main started,
        // which is the path a real save takes.
        fun ergebnis(daten: Intent) {
            main.openSettings()
            shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, daten)
        }

        // Version installieren, die es nicht gibt: nicht festgenagelt
        main.webView().loadUrl("about:blank")
        // 9.9.9 is not offered by the stub, so the test expects an error toast naming it, no
        // pinned version and the previous app loaded again.
        ergebnis(Intent().putExtra("installVersion", "9.9.9"))
        warteBis { letzterToast() == main.getString(R.string.error_version_not_found, "9.9.9") }
        assertNull(einstellungen().getPinnedVersion())
        assertEquals(index, shadowOf(main.webView()).lastLoadedUrl)

        // Vorhandene Version: geladen, dann festgenagelt
        server.weitereVersionen.add("0.9.0")
        ergebnis(Intent().putExtra("installVersion", "0.9.0"))
        warteBis { einstellungen().getPinnedVersion() == "0.9.0" }
        assertTrue("/bundle_0.9.0.zip" in server.anfragen)

        // Neu laden: festgenagelte Version, ohne version.json
        server.anfragen.clear()
        ergebnis(Intent().putExtra("reloadApp", true))
        warteBis { shadowOf(main.webView()).lastLoadedUrl == index }
        // Exactly one recorded request shows that version.json was not fetched.
        assertEquals(listOf("/bundle_0.9.0.zip"), server.anfragen.toList())

        // Mandant gewechselt: Cache geleert und neu geladen
        File(main.filesDir, "web_cache/current/alt.txt").writeText("alt")
        server.anfragen.clear()
        ergebnis(Intent().putExtra("mandantChanged", true))
        warteBis { shadowOf(main.webView()).lastLoadedUrl == index && "/bundle_1.0.0.zip" in server.anfragen }
        assertFalse(File(main.filesDir, "web_cache/current/alt.txt").exists())
    }

    @Test
    fun allgemeinVorschauPruefungenUndSpeichern() {
        val a = einstellungsActivity()
        a.text(R.id.mandantInput, "Kunde")
        // The mandant is lowercased into a subdomain of the live domain; the test radio button
        // switches the domain, and a full URL is shown as typed minus its trailing slash.
        assertEquals("URL: https://kunde.${SettingsManager.DOMAIN_LIVE}", a.anzeige(R.id.urlPreview))
        a.findViewById<RadioButton>(R.id.umgebungTest).performClick()
        assertEquals("URL: https://kunde.${SettingsManager.DOMAIN_TEST}", a.anzeige(R.id.urlPreview))
        a.text(R.id.mandantInput, "http://127.0.0.1:8080/")
        assertEquals("URL: http://127.0.0.1:8080", a.anzeige(R.id.urlPreview))

        // A dev URL without a scheme is rejected, and the activity stays open.
        a.text(R.id.devUrlInput, "kasse.local")
        a.klick(R.id.saveButton)
        assertEquals(a.getString(R.string.settings_devurl_invalid), letzterToast())
        assertFalse(a.isFinishing)

        a.text(R.id.mandantInput, "kunde")
        a.text(R.id.devUrlInput, "http://127.0.0.1:4200")
        a.text(R.id.settingsPinInput, "4711")
        // The front camera is stored as camera id 1.
        a.findViewById<RadioButton>(R.id.cameraFront).performClick()
        a.klick(R.id.saveButton)
        assertEquals(a.getString(R.string.settings_saved), letzterToast())
        val ergebnis = shadowOf(a).resultIntent
        assertTrue(ergebnis.getBooleanExtra("mandantChanged", false))
        assertTrue(ergebnis.getBooleanExtra("devUrlChanged", false))
        val s = einstellungen()
        assertEquals("https://kunde.${SettingsManager.DOMAIN_TEST}", s.webAppUrl())
        assertEquals("http://127.0.0.1:4200", s.getDevUrl())
        assertEquals("4711", s.getSettingsPin())
        assertEquals(1, s.getCameraId())

        // Nichts geaendert: keine Aenderungs-Extras
        val b = einstellungsActivity()
        b.klick(R.id.saveButton)
        assertFalse(shadowOf(b).resultIntent.getBooleanExtra("mandantChanged", true))
        assertFalse(shadowOf(b).resultIntent.getBooleanExtra("devUrlChanged", true))
    }

    @Test
    fun appTabVersionenUpdatePruefungUndAktionen() {
        // One load leaves a last bundle whose MD5 the app tab shows; pinning afterwards keeps that
        // load unaffected.
        einstellungen().setMandant(server.url)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        warteBis { shadowOf(main.webView()).lastLoadedUrl == index }
        einstellungen().setPinnedVersion("1.0.0")

        val a = einstellungsActivity()
        a.klick(R.id.tabBtnApp)
        assertEquals("App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", a.anzeige(R.id.appNativeVersion))
        assertEquals(a.getString(R.string.settings_app_pinned, "1.0.0"), a.anzeige(R.id.appPinnedStatus))
        assertTrue(a.anzeige(R.id.appLastBundle).contains(WebAppCacheManager(a).getLastBundleInfo().md5!!))
        assertEquals("version.json: ${server.url}/version.json", a.anzeige(R.id.appVersionUrl))
        // The version check finishes asynchronously, and "·" appears only once its result is
        // joined to the loaded version.
        warteBis { a.anzeige(R.id.appCurrentVersion).contains("·") }
        assertEquals("Geladene Version: 1.0.0 · Aktuell", a.anzeige(R.id.appCurrentVersion))

        // With the stub now at 1.2.0, unpinning clears the status line and the stored pin, and the
        // re-check reports the update.
        server.version = "1.2.0"
        a.klick(R.id.unpinButton)
        assertEquals("", a.anzeige(R.id.appPinnedStatus))
        assertNull(einstellungen().getPinnedVersion())
        warteBis { a.anzeige(R.id.appCurrentVersion).endsWith("Update verfügbar: 1.2.0") }

        // With the server stopped, clicking the tab again reruns the check, which ends in the
        // failure text.
        server.stop()
        a.klick(R.id.tabBtnApp)
        warteBis { a.anzeige(R.id.appCurrentVersion).endsWith(a.getString(R.string.settings_app_check_failed)) }

        // A non-version string is rejected with a toast; a valid one is returned as the
        // installVersion extra for MainActivity to handle.
        a.text(R.id.versionInstallInput, "neueste")
        a.klick(R.id.installVersionButton)
        assertEquals(a.getString(R.string.settings_app_install_invalid), letzterToast())
        assertFalse(a.isFinishing)
        a.text(R.id.versionInstallInput, "2.4.1")
        a.klick(R.id.installVersionButton)
        assertEquals("2.4.1", shadowOf(a).resultIntent.getStringExtra("installVersion"))

        val b = einstellungsActivity()
        // The reload button returns reloadApp true with RESULT_OK.
        b.klick(R.id.reloadAppButton)
        assertTrue(shadowOf(b).resultIntent.getBooleanExtra("reloadApp", false))
        assertEquals(Activity.RESULT_OK, shadowOf(b).resultCode)
    }

    @Test
    fun zvtAdresseGeprueftUndGespeichert() {
        einstellungen().setMandant("kunde")
        val a = einstellungsActivity()
        // With no ZVT setting stored, the port field shows 5577.
        assertEquals("5577", a.findViewById<EditText>(R.id.zvtPortInput).text.toString())
        // The rejected pairs are a non-numeric port, a port above 65535 and an IP with an octet
        // above 255; each keeps the activity open.
        for ((ip, port) in listOf("127.0.0.1" to "port", "127.0.0.1" to "70000", "300.1.2.3" to "20007")) {
            a.text(R.id.zvtIpInput, ip)
            a.text(R.id.zvtPortInput, port)
            a.klick(R.id.saveButton)
            assertEquals(a.getString(R.string.settings_zvt_invalid), letzterToast())
            assertFalse(a.isFinishing)
        }
        // A valid pair finishes the activity, and the port is stored as an Int.
        a.text(R.id.zvtIpInput, "127.0.0.1")
        a.text(R.id.zvtPortInput, "20007")
        a.klick(R.id.saveButton)
        assertTrue(a.isFinishing)
        assertEquals("127.0.0.1", einstellungen().getZvtIp())
        assertEquals(20007, einstellungen().getZvtPort())
    }
}
