/*
 * Tests the ZVT card-terminal path at two levels. Whole transactions run from the bridge's
 * JavaScript interface through MainActivity to a ZvtTerminal stub and back as result, display and
 * receipt callbacks. Below that, the byte-level parsing in ZvtResponseProcessor and the frame
 * reading in ZvtProcessor are tested directly. Each transaction test calls a bridge method inside
 * vorgang, which waits for window.onZvtResult. It then splits the scripts logged since the call
 * into result, display texts and receipt blocks.
 */
package com.welvitro.zebrabridge

import com.welvitro.zebrabridge.stubs.ZvtTerminal
import com.welvitro.zebrabridge.zvt.TLVDataObject
import com.welvitro.zebrabridge.zvt.ZvtProcessor
import com.welvitro.zebrabridge.zvt.ZvtResponseProcessor
import com.welvitro.zebrabridge.zvt.ZvtResult
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AufzeichnendeWebView::class])
class ZvtTest {

    /**
     * A fresh stub terminal per test, stopped in ende(); its port is read back through
     * terminal.port.
     */
    private val terminal = ZvtTerminal().start()

    @After
    fun ende() = terminal.stop()

    private fun start(): Pair<MainActivity, ZebraBridgeInterface> {
        einstellungen().apply {
            // A dev URL avoids any bundle download; IP and port point the app at the stub
            // terminal.
            setMandant("kunde"); setDevUrl("http://127.0.0.1:4200")
            setZvtIp("127.0.0.1"); setZvtPort(terminal.port)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        return main to shadowOf(main.webView()).getJavascriptInterface("ZebraBridge") as ZebraBridgeInterface
    }

    /** Wartet auf das naechste window.onZvtResult und liefert Ergebnis, Anzeigen und Belegbloecke */
    private fun MainActivity.vorgang(aufruf: () -> Unit): Triple<JSONObject, List<String>, List<JSONObject>> {
        // Only scripts logged after this index belong to this call.
        val vorher = webView().skripte().size
        aufruf()
        warteBis { webView().skripte().drop(vorher).any { it.startsWith("window.onZvtResult(") } }
        val neu = webView().skripte().drop(vorher)
        // Takes the text between the first ( and the final ). A display argument is a JSON string,
        // so it is wrapped as {"t":...} to let JSONObject unescape it. single() below fails if a
        // call produced no result or more than one.
        fun arg(s: String) = s.substringAfter("(").removeSuffix(")")
        return Triple(
            JSONObject(arg(neu.single { it.startsWith("window.onZvtResult(") })),
            neu.filter { it.startsWith("window.onZvtDisplay(") }.map { JSONObject("{\"t\":${arg(it)}}").getString("t") },
            neu.filter { it.startsWith("window.onZvtPrintBlock(") }.map { JSONObject(arg(it)) },
        )
    }

    @Test
    fun anmeldungZahlungGutschriftStornoUndKassenschnitt() {
        val (main, bridge) = start()
        val (anmeldung, _, _) = main.vorgang { bridge.zvtLogin() }
        assertTrue(anmeldung.getBoolean("success"))

        // The amount is in cents. Field 04 comes back as 12 BCD digits "000000001234", and the
        // receipt reads 12,34 EUR. 87 holds the receipt number and 27 the result code, 00 for
        // success.
        val (zahlung, anzeigen, bloecke) = main.vorgang { bridge.zvtPayment(1234) }
        assertTrue(zahlung.getBoolean("success"))
        assertEquals(listOf("Bitte Karte"), anzeigen)
        assertEquals("060F", zahlung.getString("command"))
        val status = zahlung.getJSONObject("statusBitmaps")
        assertEquals("000000001234", status.getString("04"))
        assertEquals("0001", status.getString("87"))
        assertEquals("00", status.getString("27"))
        // Receipts arrive as separate onZvtPrintBlock calls, one per receipt, and are also copied
        // into the final result.
        assertEquals(2, bloecke.size)
        assertTrue(bloecke[0].getString("merchantReceipt").startsWith("Händlerbeleg\nZahlung\nBeleg-Nr. 0001\n"))
        assertTrue(bloecke[1].getString("customerReceipt").contains("Betrag: 12,34 EUR\n"))
        assertTrue(zahlung.getString("customerReceipt").startsWith("Kundenbeleg"))

        val (gutschrift, _, _) = main.vorgang { bridge.zvtRefund(500) }
        assertTrue(gutschrift.getBoolean("success"))
        assertEquals("000000000500", gutschrift.getJSONObject("statusBitmaps").getString("04"))

        main.vorgang { bridge.zvtPayment(700) }
        // Reverses the first payment by its receipt number 0001. The end-of-day result below is
        // expected to report 700 cents, 7,00 EUR.
        val (storno, _, _) = main.vorgang { bridge.zvtReversal(1234, "0001") }
        assertTrue(storno.getBoolean("success"))
        assertTrue(storno.getString("merchantReceipt").contains("Storno Beleg 0001"))

        val (schnitt, _, schnittBloecke) = main.vorgang { bridge.zvtEndOfDay() }
        assertTrue(schnitt.getBoolean("success"))
        assertEquals("000000000700", schnitt.getJSONObject("statusBitmaps").getString("04"))
        assertTrue(schnittBloecke.single().getString("merchantReceipt").contains("Summe: 7,00 EUR"))
    }

    @Test
    fun ablehnungUndKeinTerminal() {
        val (main, bridge) = start()
        // The stub refuses amount 0. The failure carries the terminal's result code, its text and
        // the 06 1E abort command.
        val (abgelehnt, _, _) = main.vorgang { bridge.zvtPayment(0) }
        assertFalse(abgelehnt.getBoolean("success"))
        assertEquals(ZvtTerminal.ABGELEHNT, abgelehnt.getInt("commandResultCode"))
        assertEquals("Zahlung nicht möglich", abgelehnt.getString("errorMessage"))
        assertEquals("061E", abgelehnt.getString("command"))

        val (storno, _, _) = main.vorgang { bridge.zvtReversal(999, "0042") }
        assertEquals("Storno nicht möglich", storno.getString("errorMessage"))

        // With the terminal gone, connecting fails and the message names IP and port.
        terminal.stop()
        val (aus, _, _) = main.vorgang { bridge.zvtPayment(100) }
        assertFalse(aus.getBoolean("success"))
        assertEquals("Verbindung zum EC-Terminal fehlgeschlagen (127.0.0.1:${terminal.port})", aus.getString("errorMessage"))
    }

    /**
     * Hex text to bytes with spaces ignored: "04 0F" gives 0x04, 0x0F.
     */
    private fun bytes(hex: String) = hex.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun statusBitmapsMitLlvarUndLllvarFeldern() {
        val r = ZvtResult()
        // 22 PAN (LLVAR, 5 Byte), 3C Zusatztext (LLLVAR, 4 Zeichen), 2A VU-Nummer (15 Zeichen), 27, 8A
        val apdu = bytes("04 0F 25 22 F0 F5 67 11 22 33 44 3C F0 F0 F4") + "Test".toByteArray() +
            bytes("2A") + "123456789012345".toByteArray() + bytes("27 6C 8A 06")
        // Field 22 is LLVAR: F0 F5 gives length 05, so 67 11 22 33 44 follow, of which only 33 44
        // are expected back. 3C is LLLVAR with F0 F0 F4, 4 characters. 2A has a fixed 15
        // characters, and 27 6C sets result code 0x6C.
        ZvtResponseProcessor.processBitmaps040F(apdu, r)
        assertEquals("3344", r.statusBitmaps["22"])
        assertEquals("Test", r.statusBitmaps["3C"])
        assertEquals("123456789012345", r.statusBitmaps["2A"])
        assertEquals("06", r.statusBitmaps["8A"])
        assertEquals(0x6C, r.commandResultCode)
        assertEquals("Abbruch gedrückt oder Timeout", ZvtResponseProcessor.getErrorMessageFromNumber(r.commandResultCode))
    }

    @Test
    fun felderNachTlvContainerWerdenGelesen() {
        // 04 0F: Container (1F10), danach Belegnummer 87 und Ergebnis 27
        val status = ZvtResult()
        // After the header come the 06 container (04 bytes holding 1F10 = 05), then 87 00 12 and
        // 27 00. The container's tags go to statusTlvTags and parsing carries on behind it, so
        // nothing is left over as UnknownData.
        ZvtResponseProcessor.processBitmaps040F(bytes("04 0F 0B 06 04 1F 10 01 05 87 00 12 27 00"), status)
        assertEquals(listOf("1F10"), status.statusTlvTags.map { it.tag })
        assertEquals("0012", status.statusBitmaps["87"])
        assertEquals("00", status.statusBitmaps["27"])
        assertFalse(status.statusBitmaps.containsKey("UnknownData"))

        // 06 0F: Container (07), danach 29 (Terminal-ID)
        val abschluss = ZvtResult()
        // The same holds for a completion: container 06 03 holds 07 = 41, and then 29 with four
        // BCD bytes gives terminal ID 12345678.
        ZvtResponseProcessor.processBitmapsCompletion060F(bytes("06 0F 0A 06 03 07 01 41 29 12 34 56 78"), abschluss)
        assertEquals(listOf("07"), abschluss.commandTlvTags.map { it.tag })
        assertEquals("12345678", abschluss.commandBitmaps["29"])
        assertFalse(abschluss.commandBitmaps.containsKey("UnknownData"))
    }

    @Test
    fun tlvContainerBelegzieleUndAnzeigen() {
        // 06-Container mit konstruiertem Tag 24, darin 07; danach ein primitives 1F10
        val tags = mutableListOf<TLVDataObject>()
        // Constructed tag 24 is opened, and only its primitive content 07 is listed, followed by
        // the top-level 1F10; data is given as hex.
        ZvtResponseProcessor.processTLVContainer(bytes("06 0B 24 04 07 02 41 42 1F 10 02 01 02"), tags)
        assertEquals(listOf("07", "1F10"), tags.map { it.tag })
        assertEquals("4142", tags[0].toJson().getString("data"))

        val beleg = ZvtResult()
        ZvtResponseProcessor.processPrintTextBlock06D3(
            bytes("06 D3 12 06 10 07 01 61 1F 07 01 03 07 01 62 1F 07 01 02 07 00"), beleg
        )
        assertEquals("a\n", beleg.merchantReceipt)
        assertEquals("b\n", beleg.administrationReceipt)
        assertEquals("\n", beleg.customerReceipt)

        // A bare status byte maps to a fixed text. When a TLV container follows, as in the third
        // case, its 07 lines joined by newlines are expected instead.
        assertEquals("Karte einstecken", ZvtResponseProcessor.process04FF(bytes("04 FF 02 0A 00")))
        assertEquals("Vorgang abgebrochen\nBitte Karte entnehmen!", ZvtResponseProcessor.process04FF(bytes("04 FF 01 4D")))
        assertEquals("PIN\nOK", ZvtResponseProcessor.process04FF(bytes("04 FF 0C 0E 06 09 07 03 50 49 4E 07 02 4F 4B")))
    }

    @Test
    fun rahmenUeberZweiLesevorgaengeVerteilt() {
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread {
            server.accept().use { s ->
                val ein = s.getInputStream()
                ein.read(ByteArray(64))
                val aus = s.getOutputStream()
                // ACK 80 00 00 comes first, then a 04 FF frame whose length byte says 09 while
                // only 5 data bytes are sent. The other 4 follow 150 ms later in a second write,
                // so the processor must keep reading until the frame is complete and then shows
                // exactly one text.
                aus.write(bytes("80 00 00 04 FF 09 0E 0A 06 05 07"))
                aus.flush()
                Thread.sleep(150)
                aus.write(bytes("03 48 61 6C"))
                aus.flush()
                // Reads the client's 3-byte acknowledgement of the display frame before sending
                // the 06 0F completion.
                ein.read(ByteArray(3))
                aus.write(bytes("06 0F 00"))
                aus.flush()
                ein.read(ByteArray(3))
            }
        }
        val anzeigen = mutableListOf<String>()
        val ergebnis = runBlocking {
            ZvtProcessor("127.0.0.1", server.localPort).authorization("100", { anzeigen.add(it) })
        }
        server.close()
        assertTrue(ergebnis.success)
        assertEquals(listOf("Hal"), anzeigen)
    }
}
