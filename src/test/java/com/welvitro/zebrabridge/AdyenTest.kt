/*
 * Runs the adyen bridge calls end to end under Robolectric against a local AdyenTerminal server,
 * through the real MainActivity and the object it registers as "ZebraBridge". start brings up the
 * terminal server and the activity and configures the client with the same passphrase the server
 * got. ergebnis runs one bridge call and returns the payload of the next window.onAdyenResult
 * script recorded by the AufzeichnendeWebView shadow. ende stops the server after every test.
 */
package com.welvitro.zebrabridge

import android.content.ContextWrapper
import android.content.res.Resources
import com.welvitro.zebrabridge.adyen.AdyenTerminalClient
import com.welvitro.zebrabridge.adyen.NexoCrypto
import com.welvitro.zebrabridge.adyen.SecurityKey
import com.welvitro.zebrabridge.stubs.AdyenTerminal
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AufzeichnendeWebView::class])
class AdyenTest {

    /**
     * Nullable so ende can also run in a test that never started a server.
     */
    private var terminal: AdyenTerminal? = null

    @After
    fun ende() {
        terminal?.stop()
    }

    private fun start(umgebung: String = "test", poiId: String = AdyenTerminal.POI_ID): Pair<MainActivity, ZebraBridgeInterface> {
        terminal = AdyenTerminal("geheim-123", umgebung).start()
        // With a tenant stored, isConfigured is true when the activity starts.
        einstellungen().apply { setMandant("kunde"); setDevUrl("http://127.0.0.1:4200") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets work posted during startup run, so the interface is registered before it is looked
        // up.
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        val bridge = shadowOf(main.webView()).getJavascriptInterface("ZebraBridge") as ZebraBridgeInterface
        assertTrue(bridge.adyenConfigure(JSONObject().put("ip", "127.0.0.1").put("poiId", poiId)
            .put("saleId", "Kasse-1").put("environment", umgebung).put("keyIdentifier", "kasse")
            .put("keyVersion", 1).put("passphrase", "geheim-123").toString()))
        return main to bridge
    }

    /** Wartet auf das naechste window.onAdyenResult */
    private fun MainActivity.ergebnis(sekunden: Long = 10, aufruf: () -> Unit): JSONObject {
        // Scripts recorded before the call are skipped, so an earlier result is never taken for
        // this one.
        val vorher = webView().skripte().size
        aufruf()
        // Waits up to sekunden seconds for a new result script.
        warteBis(sekunden) { webView().skripte().drop(vorher).any { it.startsWith("window.onAdyenResult(") } }
        val js = webView().skripte().drop(vorher).first { it.startsWith("window.onAdyenResult(") }
        // Strips the call wrapper, leaving the JSON object the bridge passed.
        return JSONObject(js.removePrefix("window.onAdyenResult(").removeSuffix(")"))
    }

    @Test
    fun zahlungErstattungStornoStatusUndAbschlussImKlartext() {
        val (main, bridge) = start()
        val zahlung = main.ergebnis { bridge.adyenPay(500, "tx-1") }
        assertTrue(zahlung.getBoolean("success"))
        assertEquals("mc", zahlung.getString("cardName"))
        // 500 cents are shown as 5,00 EUR, and the terminal's transaction id appears on the
        // receipt.
        assertEquals("Zahlung\n\nBetrag: 5,00 EUR\nTransaktion: POI-1\n", zahlung.getString("belegKunde"))
        assertEquals(zahlung.getString("belegKunde"), zahlung.getString("belegHaendler"))

        val status = main.ergebnis { bridge.adyenTransactionStatus() }
        assertTrue(status.getBoolean("success"))
        assertEquals("POI-1", status.getString("receiptNo"))

        assertTrue(main.ergebnis { bridge.adyenRefund(200, "tx-2") }.getBoolean("success"))
        // The reversal refers to the payment by its id and its receipt time stamp.
        val storno = main.ergebnis { bridge.adyenReversal("POI-1", zahlung.getString("receiptTimeStamp"), "tx-3") }
        assertTrue(storno.getBoolean("success"))
        assertTrue(storno.getString("belegKunde").startsWith("Storno\n"))
        // Reversing the same payment a second time is refused, with condition and text joined by a
        // dash.
        val nochmal = main.ergebnis { bridge.adyenReversal("POI-1", "", "tx-4") }
        assertEquals("NotAllowed — Original transaction not found", nochmal.getString("errorMessage"))

        val abschluss = main.ergebnis { bridge.adyenReconciliation() }
        assertTrue(abschluss.getBoolean("success"))
        // Payment 5,00, refund 2,00 and the reversed payment leave one counted transaction with a
        // total of -2,00.
        assertEquals("Tagesabschluss\nAnzahl: 1\nSumme: -2,00 EUR\n", abschluss.getString("belegHaendler"))
    }

    @Test
    fun ablehnungMitGrund() {
        val (main, bridge) = start()
        // The terminal server refuses a zero amount.
        val abgelehnt = main.ergebnis { bridge.adyenPay(0, "tx-0") }
        assertFalse(abgelehnt.getBoolean("success"))
        assertEquals("Failure", abgelehnt.getString("resultCode"))
        assertEquals("Refusal — Not enough balance", abgelehnt.getString("errorMessage"))
    }

    @Test
    fun liveVerschluesseltHinUndZurueck() {
        val (main, bridge) = start(umgebung = "live")
        val zahlung = main.ergebnis { bridge.adyenPay(500, "tx-live") }
        assertTrue(zahlung.getBoolean("success"))
        assertTrue(zahlung.getString("belegKunde").contains("Betrag: 5,00 EUR"))
    }

    @Test
    fun poiIdOhneBindestrichFalscherCnUndFehlendeWurzel() {
        // A POI id without the hyphen is rejected before any connection is made.
        val (main, bridge) = start(poiId = "346000001")
        assertTrue(main.ergebnis { bridge.adyenPay(500, "tx") }.getString("errorMessage").startsWith("POI-ID unvollständig"))

        // A POI id that does not match the terminal server's certificate fails the hostname check.
        val client = AdyenTerminalClient(RuntimeEnvironment.getApplication())
        client.configure("127.0.0.1", "V400m-999", "Kasse-1", "test", SecurityKey("kasse", 1, "geheim-123"))
        val falscherCn = client.reconciliation()
        assertFalse(falscherCn.getBoolean("success"))
        assertTrue(falscherCn.getString("errorMessage").contains("hostname", ignoreCase = true))

        // The system assets lack the app's own assets, so this client finds no root certificate.
        val ohneWurzel = AdyenTerminalClient(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = Resources.getSystem().assets
        })
        ohneWurzel.configure("127.0.0.1", AdyenTerminal.POI_ID, "Kasse-1", "test", SecurityKey("kasse", 1, "geheim-123"))
        assertTrue(ohneWurzel.reconciliation().getString("errorMessage").startsWith("Adyen-Root-Zertifikat fehlt"))
    }

    @Test
    fun verbindungsabbruchFragtStatusNachBisNotFound() {
        val (main, bridge) = start()
        // The server's constant is in euros and is turned into cents here; the longer wait covers
        // the repeated status queries.
        val ergebnis = main.ergebnis(sekunden = 20) { bridge.adyenPay((AdyenTerminal.ABBRUCH_BETRAG * 100).toInt(), "tx-weg") }
        assertFalse(ergebnis.getBoolean("success"))
        assertEquals("NotFound", ergebnis.getString("resultCode"))
        assertTrue(main.ergebnis { bridge.adyenAbort() }.has("errorMessage"))

        // Erst Busy, dann gebucht: kein NotFound, die Nachfrage findet die Zahlung
        val gebucht = main.ergebnis(sekunden = 20) { bridge.adyenPay((AdyenTerminal.BESCHAEFTIGT_BETRAG * 100).toInt(), "tx-busy") }
        assertTrue(gebucht.getBoolean("success"))
    }

    @Test
    fun tapToPayNichtVerfuegbarUndSelbsttest() {
        val (main, bridge) = start()
        // Tap to pay reports NotAvailable here, and the result still arrives through
        // window.onAdyenResult.
        val ttp = main.ergebnis { bridge.adyenTtpPay(500, "tx") }
        assertEquals("NotAvailable", ttp.getString("resultCode"))
        assertFalse(ttp.getBoolean("success"))
        // The test fails if the crypto self test throws.
        NexoCrypto.selfTest()
    }
}
