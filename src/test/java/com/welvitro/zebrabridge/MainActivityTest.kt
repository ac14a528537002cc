/*
 * Drives MainActivity end to end against a local KundenServer stub. It covers first start without
 * a mandant, bundle download and unpacking, loading from cache with a background update, the
 * offline case, the dev URL, serving the local domain from cache or live, the load-error dialog,
 * JavaScript dialogs, back navigation, the old-WebView warning and microphone permission. Each
 * test writes settings first, then builds the activity, then pumps the main looper, often with
 * warteBis, until the asynchronous start-up has reached the state under test.
 */
package com.welvitro.zebrabridge

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.widget.ProgressBar
import android.widget.TextView
import com.welvitro.zebrabridge.stubs.KundenServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AufzeichnendeWebView::class])
class MainActivityTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own server, stopped in
     * ende(). The constructor argument is the bundle version offered at first.
     */
    private val server = KundenServer("1.0.0").start()
    private val index = "${MainActivity.LOCAL_BASE_URL}index.html"

    @After
    fun ende() = server.stop()

    private fun starte() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun geladen(activity: MainActivity) = shadowOf(activity.webView()).lastLoadedUrl

    @Test
    fun ersterStartOeffnetEinstellungenMitPflichtMandant() {
        val activity = starte()
        // Advances the looper a second so posted start-up steps have run before the started intent
        // is read.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        val start = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, start.component?.className)
        assertTrue(start.getBooleanExtra("requires_mandant", false))
    }

    @Test
    fun bundleVomServerMitFortschrittDannLokal() {
        // The mandant is the stub server's URL, so version.json and the bundle are fetched from
        // it.
        einstellungen().setMandant(server.url)
        val activity = starte()
        val overlay = activity.findViewById<View>(R.id.loadingOverlay)
        // Without a cache the overlay stays up during the first download. It is hidden once
        // index.html loads, with the bar at 100 and the text "100 %".
        assertEquals(View.VISIBLE, overlay.visibility)
        warteBis { geladen(activity) == index }
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.downloadProgressBar).progress)
        assertEquals("100 %", activity.findViewById<TextView>(R.id.downloadProgressText).text.toString())
        assertTrue(server.anfragen.containsAll(listOf("/version.json", "/bundle_1.0.0.zip")))
        // The bundle is unpacked into web_cache/current, and its version becomes the current one.
        assertTrue(File(activity.filesDir, "web_cache/current/app.js").isFile)
        assertEquals("1.0.0", WebAppCacheManager(activity).getCurrentVersion())
    }

    @Test
    fun mitCacheSofortGeladenUndUpdateImHintergrund() {
        einstellungen().setMandant(server.url)
        // The first start fills the cache; then the server offers 1.1.0. The second start must
        // load index.html at once with no overlay, while the new bundle lands in web_cache/pending
        // rather than in current.
        warteBis { geladen(starte()) == index }
        server.version = "1.1.0"
        server.anfragen.clear()
        val activity = starte()
        assertEquals(index, geladen(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingOverlay).visibility)
        warteBis { File(activity.filesDir, "web_cache/pending/index.html").isFile }
        assertTrue("/bundle_1.1.0.zip" in server.anfragen)
    }

    @Test
    fun ohneServerMeldungKeinInternet() {
        server.stop()
        einstellungen().setMandant(server.url)
        val activity = starte()
        // With the server stopped the download fails; the only signal is the no-internet toast,
        // and the overlay is hidden again.
        warteBis { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingOverlay).visibility)
    }

    @Test
    fun devUrlWirdDirektGeladen() {
        // A dev URL skips version check and bundle: it is loaded as given and the server sees no
        // request.
        einstellungen().apply { setMandant("kunde"); setDevUrl("http://127.0.0.1:4200/kasse") }
        val activity = starte()
        assertEquals("http://127.0.0.1:4200/kasse", geladen(activity))
        assertTrue(server.anfragen.isEmpty())
        // Release-Build: WebView nicht per Remote-Debugging erreichbar
        assertEquals(false, AufzeichnendeWebView.debugging)
    }

    @Test
    fun lokaleDomainAusCacheFehlendeDateiLive() {
        einstellungen().setMandant(server.url)
        val activity = starte()
        warteBis { geladen(activity) == index }
        val client = shadowOf(activity.webView()).webViewClient
        // Requests to the local domain are answered from web_cache/current; the content must equal
        // the same file under stubs/webapp.
        val lokal = client.shouldInterceptRequest(activity.webView(), anfrage("${MainActivity.LOCAL_BASE_URL}style.css"))
        assertEquals(File("stubs/webapp/style.css").readText(), lokal!!.data.bufferedReader().readText())
        // Once the cached app.js is deleted, the same request must be fetched live from the
        // server, exactly once, as /app.js.
        File(activity.filesDir, "web_cache/current/app.js").delete()
        server.anfragen.clear()
        val live = client.shouldInterceptRequest(activity.webView(), anfrage("${MainActivity.LOCAL_BASE_URL}app.js"))
        assertEquals(File("stubs/webapp/app.js").readText(), live!!.data.bufferedReader().readText())
        assertEquals(listOf("/app.js"), server.anfragen)
        // Any other host gives null, which leaves loading to the WebView itself.
        assertNull(client.shouldInterceptRequest(activity.webView(), anfrage("https://fremd.example/x.js")))
    }

    @Test
    fun ladefehlerDialogEinstellungenUndErneut() {
        einstellungen().setMandant(server.url)
        val activity = starte()
        warteBis { geladen(activity) == index }
        val client = shadowOf(activity.webView()).webViewClient
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the dialog must show the description text.
        val fehler = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(activity.webView(), anfrage(index), fehler)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.contains("net::ERR_NAME_NOT_RESOLVED"))
        // Erneut versuchen: App-Flow laeuft neu
        activity.webView().loadUrl("about:blank")
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertEquals(index, geladen(activity))
        // Einstellungen: nach der Admin-Abfrage (ohne PIN direkt) oeffnet die SettingsActivity
        client.onReceivedError(activity.webView(), anfrage(index), fehler)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Advancing a second lets the admin check and the start of SettingsActivity run.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun alertConfirmAlsDialogUndZurueckInDerWebView() {
        einstellungen().apply { setMandant("kunde"); setDevUrl("http://127.0.0.1:4200") }
        val activity = starte()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val bestaetigt = mutableListOf<String>()
        // The lambda is the JsResult's receiver and runs when the result is confirmed. Returning
        // true means the activity shows its own dialog and must settle the result.
        assertTrue(chrome.onJsAlert(activity.webView(), null, "Hallo", JsResult { bestaetigt.add("alert") }))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf("alert"), bestaetigt)
        val frage = JsResult { bestaetigt.add("confirm") }
        assertTrue(chrome.onJsConfirm(activity.webView(), null, "Sicher?", frage))
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Sicher?", shadowOf(confirm).message)
        // The negative button must cancel, not confirm. The shadow records the cancel, and the
        // list staying at "alert" shows the receiver did not run for it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertTrue(shadowOf(frage).wasCancelled())
        assertEquals(listOf("alert"), bestaetigt)

        // Back goes through WebView history while it can go back, and finishes the activity only
        // once it cannot.
        shadowOf(activity.webView()).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView()).setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNotNull(shadowOf(activity.webView()).getJavascriptInterface("ZebraBridge"))
    }

    @Test
    fun veralteteWebViewWarnungUndMikrofonFuerDieWebApp() {
        // Reporting WebView version 83 as installed makes start-up show a warning dialog that
        // names that version.
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(
            android.content.pm.PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "83.0.4103.106" })
        einstellungen().apply { setMandant("kunde"); setDevUrl("http://127.0.0.1:4200") }
        val activity = starte()
        val warnung = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(warnung.isShowing)
        assertTrue(warnung.findViewById<TextView>(android.R.id.message)!!.text.contains("in Version 83 installiert"))

        val chrome = shadowOf(activity.webView()).webChromeClient
        val erlaubt = mutableListOf<String>()
        // This local helper hides the file-level anfrage. grant adds the granted resources and
        // deny adds "abgelehnt", so the list records each outcome in order.
        fun anfrage(vararg r: String) = object : android.webkit.PermissionRequest() {
            override fun getOrigin() = android.net.Uri.parse(index)
            override fun getResources() = arrayOf(*r)
            override fun grant(resources: Array<String>) { erlaubt.addAll(resources) }
            override fun deny() { erlaubt.add("abgelehnt") }
        }
        // Without RECORD_AUDIO the page's request is denied, and the activity asks the user for
        // that permission.
        chrome.onPermissionRequest(anfrage(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        assertEquals(listOf("abgelehnt"), erlaubt)
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Once the permission is granted, audio capture is passed through, while video capture is
        // still denied.
        chrome.onPermissionRequest(anfrage(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(anfrage(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertEquals(listOf("abgelehnt", android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE, "abgelehnt"), erlaubt)
    }
}
