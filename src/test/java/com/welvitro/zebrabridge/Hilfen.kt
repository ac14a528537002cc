/*
 * Test helpers shared by the Robolectric tests: a WebView shadow that logs every script given to
 * evaluateJavascript and the last remote-debugging flag, shortcuts to the activity's WebView and
 * to the settings, a loop that pumps the main looper until a condition holds, a fixed GET request
 * for WebViewClient callbacks, and a reset of the printer-manager singleton. Tests register
 * AufzeichnendeWebView through @Config(shadows) and read the log with WebView.skripte().
 */
package com.welvitro.zebrabridge

import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/** WebView-Shadow, der jedes ausgefuehrte Skript festhaelt (der Standard-Shadow nur das letzte). */
@Implements(WebView::class)
class AufzeichnendeWebView : ShadowWebView() {
    /**
     * A synchronized list, so scripts can be added from any thread while a test reads; nothing
     * here ever removes entries, so tests compare sizes or look at the tail.
     */
    val skripte: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        skripte.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /** Letzter Wert von WebView.setWebContentsDebuggingEnabled */
        @JvmStatic var debugging: Boolean? = null

        @Implementation(methodName = "setWebContentsDebuggingEnabled") @JvmStatic
        fun merkeDebugging(an: Boolean) { debugging = an }
    }
}

/**
 * Iterating a synchronizedList needs its lock held, so the copy is made inside synchronized; the
 * caller gets a snapshot that later additions do not change.
 */
fun WebView.skripte(): List<String> = synchronized(Shadow.extract<AufzeichnendeWebView>(this).skripte) {
    Shadow.extract<AufzeichnendeWebView>(this).skripte.toList()
}

fun MainActivity.webView(): WebView = findViewById(R.id.webView)

fun einstellungen() = SettingsManager(RuntimeEnvironment.getApplication())

/** Laesst den Main-Looper laufen, bis die Bedingung gilt (Arbeit auf IO-Threads inklusive). */
fun warteBis(sekunden: Long = 10, bedingung: () -> Boolean) {
    val ende = System.currentTimeMillis() + sekunden * 1000
    while (true) {
        // idle() runs only what is due now; idleFor then moves the paused clock on by 100 ms so
        // delayed posts fire, and the sleep gives worker threads real time. With the default of 10
        // seconds, check throws IllegalStateException once 10000 ms of wall time have passed.
        shadowOf(Looper.getMainLooper()).idle()
        if (bedingung()) return
        check(System.currentTimeMillis() < ende) { "Bedingung nicht erfuellt" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }
}

/** Anfrage der WebView an eine URL */
fun anfrage(url: String, hauptframe: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = hauptframe
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** Der Drucker-Manager ist ein Prozess-Singleton; jeder Test beginnt ohne ihn. */
fun druckerManagerZuruecksetzen() {
    // Sets the static field instanz to null through reflection; this throws NoSuchFieldException
    // if BluetoothPrinterManager has no field of that name.
    BluetoothPrinterManager::class.java.getDeclaredField("instanz").apply { isAccessible = true }.set(null, null)
}
