/*
 * Exercises the analysis tab of SettingsActivity under Robolectric. It covers the device scan over
 * a subnet, the reachability rows, TerminalRelay both directly and through the UI, the Wi-Fi scan
 * per band, and the SSID cleanup in NetzInfo. Settings written through einstellungen() before
 * analyse() are the ones the activity reads when it starts. zeilen reads a result list back as
 * plain texts.
 */
package com.welvitro.zebrabridge

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.welvitro.zebrabridge.stubs.KundenServer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class AnalyseTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clicks the analysis tab right after setup, so every test starts on that tab.
     */
    private fun analyse(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        .also { it.findViewById<Button>(R.id.tabBtnAnalyse).performClick() }

    private fun SettingsActivity.anzeige(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Assumes every row of the list is a TextView.
     */
    private fun zeilen(liste: LinearLayout) = (0 until liste.childCount).map { (liste.getChildAt(it) as TextView).text.toString() }

    @Test
    fun geraeteSucheFindetZvtListenerUndLaesstSichStoppen() {
        // A socket listening on loopback on an OS-chosen port plays the ZVT terminal; its port is
        // saved as the ZVT port the scan probes.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { terminal ->
            einstellungen().setZvtPort(terminal.localPort)
            val a = analyse()
            // Only the first three octets are entered; the scan walks the 254 host addresses of
            // that segment, so the progress ends at 254.
            a.findViewById<EditText>(R.id.geraeteSegment).setText("127.0.0")
            val knopf = a.findViewById<Button>(R.id.geraeteScanButton)
            knopf.performClick()
            // While a scan runs, the button turns into the stop button.
            assertEquals(a.getString(R.string.analyse_geraete_stop), knopf.text.toString())
            warteBis(30) { a.geraeteScanJob == null }
            assertEquals(254, a.findViewById<ProgressBar>(R.id.geraeteProgress).progress)
            assertEquals(listOf("OK ZVT: 127.0.0.1"), zeilen(a.findViewById(R.id.geraeteErgebnisse)))
            assertEquals(a.getString(R.string.analyse_geraete_scan), knopf.text.toString())

            // The first click starts a new scan and the second stops it, which clears the job and
            // leaves a cancelled status.
            knopf.performClick()
            knopf.performClick()
            warteBis { a.geraeteScanJob == null }
            assertTrue(a.anzeige(R.id.geraeteStatus).endsWith("Scan abgebrochen."))
            assertEquals(a.getString(R.string.analyse_geraete_scan), knopf.text.toString())
        }
    }

    @Test
    fun pingZeilenErreichbarUndNicht() {
        val server = KundenServer().start()
        // The socket is closed at once, so nothing listens on that port and the ZVT row has to
        // show unreachable.
        val frei = ServerSocket(0).use { it.localPort }
        einstellungen().apply { setMandant(server.url); setZvtIp("127.0.0.1"); setZvtPort(frei) }
        val a = analyse()
        val liste = a.findViewById<LinearLayout>(R.id.analysePingRows)
        // A row ending with an ellipsis is still waiting for its answer.
        warteBis { zeilen(liste).none { it.endsWith("…") } }
        server.stop()
        val texte = zeilen(liste)
        // Rows come in a fixed order: web app, update server, ZVT terminal.
        assertTrue(texte[0], Regex("Web-App: \\d+ ms").matches(texte[0]))
        assertTrue(texte[1], Regex("Update-Server: \\d+ ms").matches(texte[1]))
        assertEquals("ZVT-Terminal 127.0.0.1:$frei: nicht erreichbar", texte[2])
    }

    @Test
    fun relayLeitetBeideRichtungenWeiter() {
        val ziel = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // The target answers the first connection after four bytes. It answers the second only
        // after the client closed its sending side and 200 ms have passed.
        thread {
            ziel.accept().use { s -> val b = ByteArray(4); s.getInputStream().read(b); s.getOutputStream().write(b.reversedArray()) }
            // Antwort erst nach dem Ende der Anfrage
            ziel.accept().use { s -> val b = s.getInputStream().readBytes(); Thread.sleep(200); s.getOutputStream().write(b.reversedArray()) }
        }
        val lauschPort = ServerSocket(0).use { it.localPort }
        val relay = TerminalRelay()
        // The relay listens on lauschPort and forwards to the target; start returns true on
        // success.
        assertTrue(relay.start("127.0.0.1", ziel.localPort, lauschPort))
        Socket("127.0.0.1", lauschPort).use { s ->
            s.getOutputStream().write(byteArrayOf(1, 2, 3, 4))
            val antwort = ByteArray(4)
            s.getInputStream().read(antwort)
            assertEquals(listOf<Byte>(4, 3, 2, 1), antwort.toList())
        }
        // Counts the accepted client connections: one so far.
        assertEquals(1, relay.gesamtAngenommen())
        // Client schliesst seine Senderichtung: die spaetere Antwort des Ziels kommt trotzdem an
        Socket("127.0.0.1", lauschPort).use { s ->
            s.getOutputStream().write(byteArrayOf(5, 6))
            // Half-close: the relay has to pass the end of stream on while keeping the way back
            // open.
            s.shutdownOutput()
            assertEquals(listOf<Byte>(6, 5), s.getInputStream().readBytes().toList())
        }
        relay.stop()
        ziel.close()

        // Ueber die Oberflaeche: Start mit dem ZVT-Port, Status, Stopp
        val port = ServerSocket(0).use { it.localPort }
        einstellungen().setZvtPort(port)
        val a = analyse()
        a.findViewById<EditText>(R.id.relayZielIp).setText("127.0.0.1")
        a.findViewById<Button>(R.id.relayButton).performClick()
        // Lets the posted status update reach the view.
        shadowOf(a.mainLooper).idle()
        assertTrue(a.anzeige(R.id.relayStatus), a.anzeige(R.id.relayStatus).contains(":$port → 127.0.0.1:$port"))
        a.findViewById<Button>(R.id.relayButton).performClick()
        assertEquals(a.getString(R.string.analyse_relay_start), a.findViewById<Button>(R.id.relayButton).text.toString())
    }

    /**
     * ScanResult fields are set directly; SSID is deprecated, hence the suppression.
     */
    private fun scanErgebnis(ssid: String, frequenz: Int, pegel: Int) =
        ScanResult().apply { @Suppress("DEPRECATION") SSID = ssid; frequency = frequenz; level = pegel }

    @Test
    fun wlanScanJeBandUndHinderungsgruende() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val a = analyse()
        val scan = a.findViewById<Button>(R.id.analyseScanNow)

        // Each obstacle is lifted before the next click, so each status is checked on its own:
        // Wi-Fi off, location permission missing, location switched off.
        @Suppress("DEPRECATION") wifi.isWifiEnabled = false
        scan.performClick()
        assertEquals(a.getString(R.string.analyse_no_wifi), a.anzeige(R.id.analyseScanStatus))
        @Suppress("DEPRECATION") wifi.isWifiEnabled = true
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        scan.performClick()
        assertEquals(a.getString(R.string.analyse_needs_location), a.anzeige(R.id.analyseScanStatus))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(location).setLocationEnabled(false)
        scan.performClick()
        assertEquals(a.getString(R.string.analyse_location_off), a.anzeige(R.id.analyseScanStatus))

        shadowOf(location).setLocationEnabled(true)
        shadowOf(wifi).setScanResults(listOf(
            scanErgebnis("Lager", 2412, -60), scanErgebnis("Kasse", 5180, -48), scanErgebnis("", 2462, -80)))
        scan.performClick()
        // Results are read only after the scan-results broadcast arrives.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        warteBis { a.anzeige(R.id.analyseScanStatus) == a.getString(R.string.analyse_scan_result, 3) }
        // Channels follow from the frequency: 2412 and 2462 MHz are channels 1 and 11, and 5180
        // MHz is 36; an empty SSID is shown as hidden.
        assertEquals("2,4 GHz\nLager  K1  -60 dBm\n(verborgen)  K11  -80 dBm", a.anzeige(R.id.analyseBand24))
        assertEquals("5 GHz\nKasse  K36  -48 dBm", a.anzeige(R.id.analyseBand5))
    }

    @Test
    fun ssidOhneAnfuehrungszeichenUndPlatzhalter() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setConnectionInfo(info)
        shadowOf(info).setSSID("Lager") // Android liefert es in Anfuehrungszeichen: "\"Lager\""
        assertEquals("Lager", NetzInfo.ssid(app))
        // The platform's placeholder for an unknown network is returned as an empty string.
        shadowOf(info).setSSID("<unknown ssid>")
        assertEquals("", NetzInfo.ssid(app))
    }
}
