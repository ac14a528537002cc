/*
 * Asserts nothing and only prints what it finds. Both activities run under Robolectric with native
 * graphics on an 800x1280 dp screen, so drawn views get real sizes. The server is stopped in
 * finally even when a step fails.
 */
package com.welvitro.zebrabridge

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.welvitro.zebrabridge.stubs.KundenServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Startet die App in Robolectric gegen den Kunden-Server-Stand-in (kein Test der Suite; Aufruf
 * siehe README): erster Start mit den Einstellungen, Mandant = URL des Stand-ins, dann der
 * Hauptbildschirm nach dem Laden des Bundles. Jeder Bildschirm wird als PNG gespeichert.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AufzeichnendeWebView::class], qualifiers = "w800dp-h1280dp-mdpi")
class AppStart {

    private val ordner = File("target/bildschirme").apply { mkdirs() }

    private fun bild(activity: Activity, name: String) {
        val wurzel: View = activity.window.decorView
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // yields a 1x1 image.
        val bitmap = Bitmap.createBitmap(wurzel.width.coerceAtLeast(1), wurzel.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        wurzel.draw(Canvas(bitmap))
        val datei = File(ordner, "$name.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        datei.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirm gespeichert: ${datei.absolutePath}")
    }

    @Test
    fun start() {
        // The bundle version the server offers comes from the system property version, or 1.0.0 if
        // that is unset.
        val server = KundenServer(System.getProperty("version", "1.0.0")).start()
        println("Kunden-Server (Stand-in): ${server.url}")
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
            // The intent MainActivity started at launch is reused to build SettingsActivity, so
            // that screen sees the same extras.
            val aufruf = shadowOf(main).nextStartedActivity
            val einstellungen = Robolectric.buildActivity(SettingsActivity::class.java, aufruf).setup().get()
            shadowOf(einstellungen.mainLooper).idle()
            bild(einstellungen, "1-einstellungen")

            einstellungen.findViewById<EditText>(R.id.mandantInput).setText(server.url)
            einstellungen.findViewById<Button>(R.id.saveButton).performClick()
            // Hands the settings screen's result back to MainActivity as if that screen had
            // returned.
            shadowOf(main).receiveResult(aufruf, shadowOf(einstellungen).resultCode, shadowOf(einstellungen).resultIntent)
            // Allows up to 30 s for the bundle to be fetched, unpacked and loaded from the local
            // base URL.
            warteBis(30) { shadowOf(main.webView()).lastLoadedUrl == "${MainActivity.LOCAL_BASE_URL}index.html" }
            bild(main, "2-hauptbildschirm")

            println("Vom Server geladen: ${server.anfragen}")
            println("Entpackt: ${File(main.filesDir, "web_cache/current").list()?.sorted()}")
            println("WebView geladen: ${shadowOf(main.webView()).lastLoadedUrl}")
            main.webView().skripte().forEach { println("WebView-Skript: ${it.lines().first()}") }
        } finally {
            server.stop()
        }
    }
}
