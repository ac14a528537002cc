// Stand-in fuer ein ZVT-Kartenterminal (kein Teil der App): TCP-Server, der die Befehle der
// Kasse nach dem ZVT-Protokoll beantwortet (Anmeldung 06 00, Zahlung 06 01, Abmeldung 06 02,
// Storno 06 30, Gutschrift 06 31, Kassenschnitt 06 50), aus Betrag und Belegnummer der Anfrage.
// Betrag 0 oder eine unbekannte Belegnummer werden abgelehnt (04 0F mit 27 <> 00, dann 06 1E).
package com.welvitro.zebrabridge.stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDateTime
import kotlin.concurrent.thread

class ZvtTerminal(port: Int = 0) {

    companion object {
        /** Ergebniscode fuer eine abgelehnte Zahlung (13: "Zahlung nicht moeglich") */
        const val ABGELEHNT = 0x0D
        /** Ergebniscode fuer einen Storno ohne passende Zahlung (21: "Storno nicht moeglich") */
        const val STORNO_UNMOEGLICH = 0x15

        @JvmStatic
        fun main(args: Array<String>) {
            val terminal = ZvtTerminal(args.getOrElse(0) { "20007" }.toInt()).start()
            println("ZVT-Terminal auf 127.0.0.1:${terminal.port}")
            Thread.currentThread().join() // laeuft bis Strg+C
        }
    }

    private val server = ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    /** Belegnummer -> Betrag (Cent) der Zahlungen seit dem letzten Kassenschnitt */
    val journal = linkedMapOf<Int, Long>()
    private var belegNr = 0
    private var trace = 0
    private var annahme: Thread? = null

    fun start() = apply {
        annahme = thread(isDaemon = true, name = "zvt-terminal") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { bediene(it) } }
            }
        }
    }

    /** Schliesst den Port und wartet auf das Ende der Annahme: solange sie noch im accept steht,
     *  nimmt der Port sonst weiter Verbindungen an. */
    fun stop() {
        server.close()
        annahme?.join()
    }

    private fun bediene(s: Socket) {
        val ein = DataInputStream(s.getInputStream())
        val aus = s.getOutputStream()
        while (true) {
            val befehl = try { liesApdu(ein) } catch (_: EOFException) { return }
            aus.write(byteArrayOf(0x80.toByte(), 0, 0))
            val klasse = befehl[0].toInt() and 0xFF
            val instr = befehl[1].toInt() and 0xFF
            // Every command gets the positive acknowledgement 80 00 00 before it is looked at, and
            // one of another class or with an unknown instruction is then dropped without further
            // answer, whereas a real ZVT terminal answers a command it cannot carry out with a
            // negative acknowledgement instead.
            if (klasse != 0x06) continue
            synchronized(this) {
                when (instr) {
                    // The password and the other fields sent with the registration are never read,
                    // so this stub accepts any password, unlike a real terminal, which checks it.
                    0x00 -> {
                        sende(aus, ein, anzeige("Terminal bereit"))
                        sende(aus, ein, apdu(0x06, 0x0F, byteArrayOf()))
                    }
                    // Amounts and receipt numbers are read from fixed byte offsets without looking
                    // at the field tags, so they only come out right when the fields arrive in
                    // exactly this order with a one-byte length, while a real terminal finds each
                    // field by its tag.
                    0x01 -> zahlung(aus, ein, bcd(befehl, 4, 6), "Zahlung", merken = true)
                    0x31 -> zahlung(aus, ein, bcd(befehl, 7, 6), "Gutschrift", merken = false)
                    0x30 -> storno(aus, ein, bcd(befehl, 7, 2).toInt(), bcd(befehl, 10, 6))
                    0x50 -> kassenschnitt(aus, ein)
                }
            }
        }
    }

    private fun zahlung(aus: OutputStream, ein: DataInputStream, cent: Long, art: String, merken: Boolean) {
        sende(aus, ein, anzeige("Bitte Karte"))
        if (cent <= 0) return ablehnen(aus, ein, ABGELEHNT, cent)
        val nr = ++belegNr
        if (merken) journal[nr] = cent
        beleg(aus, ein, nr, art, cent)
        sende(aus, ein, status(0, cent, nr))
        sende(aus, ein, apdu(0x06, 0x0F, byteArrayOf()))
    }

    private fun storno(aus: OutputStream, ein: DataInputStream, originalNr: Int, cent: Long) {
        sende(aus, ein, anzeige("Storno"))
        if (journal[originalNr] != cent) return ablehnen(aus, ein, STORNO_UNMOEGLICH, cent)
        journal.remove(originalNr)
        val nr = ++belegNr
        beleg(aus, ein, nr, "Storno Beleg ${"%04d".format(originalNr)}", cent)
        sende(aus, ein, status(0, cent, nr))
        sende(aus, ein, apdu(0x06, 0x0F, byteArrayOf()))
    }

    private fun kassenschnitt(aus: OutputStream, ein: DataInputStream) {
        val summe = journal.values.sum()
        sende(aus, ein, anzeige("Kassenschnitt"))
        sende(aus, ein, textBlock(1, listOf("Kassenschnitt", "Anzahl: ${journal.size}", "Summe: ${euro(summe)} EUR")))
        sende(aus, ein, status(0, summe, belegNr))
        journal.clear()
        sende(aus, ein, apdu(0x06, 0x0F, byteArrayOf()))
    }

    private fun ablehnen(aus: OutputStream, ein: DataInputStream, code: Int, cent: Long) {
        sende(aus, ein, status(code, cent, belegNr))
        sende(aus, ein, apdu(0x06, 0x1E, byteArrayOf(code.toByte())))
    }

    private fun beleg(aus: OutputStream, ein: DataInputStream, nr: Int, art: String, cent: Long) {
        val zeilen = listOf(art, "Beleg-Nr. ${"%04d".format(nr)}", "Betrag: ${euro(cent)} EUR")
        sende(aus, ein, textBlock(1, listOf("Händlerbeleg") + zeilen))
        sende(aus, ein, textBlock(2, listOf("Kundenbeleg") + zeilen))
    }

    /** 04 0F: Ergebnis (27), Betrag (04), Trace (0B), Zeit (0C), Datum (0D), Beleg (87), Kartenart (8A) */
    private fun status(code: Int, cent: Long, nr: Int): ByteArray {
        val jetzt = LocalDateTime.now()
        val daten = byteArrayOf(0x27, code.toByte(), 0x04) + zuBcd(cent, 6) +
            byteArrayOf(0x0B) + zuBcd((++trace).toLong(), 3) +
            byteArrayOf(0x0C) + zuBcd((jetzt.hour * 10000 + jetzt.minute * 100 + jetzt.second).toLong(), 3) +
            byteArrayOf(0x0D) + zuBcd((jetzt.monthValue * 100 + jetzt.dayOfMonth).toLong(), 2) +
            byteArrayOf(0x87.toByte()) + zuBcd(nr.toLong(), 2) +
            byteArrayOf(0x8A.toByte(), 0x05)
        return apdu(0x04, 0x0F, daten)
    }

    /** 04 FF: Zwischenstatus mit Text im TLV-Container (Tag 07) */
    private fun anzeige(text: String) = apdu(0x04, 0xFF, byteArrayOf(0x0E, 0x0A) + tlv(0x06, tlv(0x07, cp437(text))))

    /** 06 D3: Textblock; Ziel 1 = Haendler-, 2 = Kundenbeleg (Tag 1F07), je Zeile Tag 07 */
    private fun textBlock(ziel: Int, zeilen: List<String>): ByteArray {
        val inhalt = ByteArrayOutputStream()
        inhalt.write(byteArrayOf(0x1F, 0x07, 0x01, ziel.toByte()))
        zeilen.forEach { inhalt.write(tlv(0x07, cp437(it))) }
        return apdu(0x06, 0xD3, tlv(0x06, inhalt.toByteArray()))
    }

    /** Sendet eine Nachricht und wartet auf die Quittung der Kasse (80 00 00) */
    private fun sende(aus: OutputStream, ein: DataInputStream, apdu: ByteArray) {
        aus.write(apdu)
        aus.flush()
        liesApdu(ein)
    }

    private fun liesApdu(ein: DataInputStream): ByteArray {
        val kopf = ByteArray(3).also { ein.readFully(it) }
        var laenge = kopf[2].toInt() and 0xFF
        var erweitert = ByteArray(0)
        if (laenge == 0xFF) {
            erweitert = ByteArray(2).also { ein.readFully(it) }
            laenge = (erweitert[0].toInt() and 0xFF) + (erweitert[1].toInt() and 0xFF) * 256
        }
        return kopf + erweitert + ByteArray(laenge).also { ein.readFully(it) }
    }

    private fun apdu(klasse: Int, instr: Int, daten: ByteArray): ByteArray {
        val laenge = if (daten.size < 0xFF) byteArrayOf(daten.size.toByte())
        else byteArrayOf(0xFF.toByte(), (daten.size and 0xFF).toByte(), (daten.size shr 8).toByte())
        return byteArrayOf(klasse.toByte(), instr.toByte()) + laenge + daten
    }

    private fun tlv(tag: Int, wert: ByteArray): ByteArray {
        val laenge = when {
            wert.size < 0x80 -> byteArrayOf(wert.size.toByte())
            wert.size < 0x100 -> byteArrayOf(0x81.toByte(), wert.size.toByte())
            else -> byteArrayOf(0x82.toByte(), (wert.size shr 8).toByte(), wert.size.toByte())
        }
        return byteArrayOf(tag.toByte()) + laenge + wert
    }

    private fun bcd(daten: ByteArray, von: Int, anzahl: Int): Long =
        (von until von + anzahl).fold(0L) { w, i -> w * 100 + ((daten[i].toInt() shr 4) and 0x0F) * 10 + (daten[i].toInt() and 0x0F) }

    private fun zuBcd(wert: Long, anzahl: Int): ByteArray {
        val ziffern = wert.toString().padStart(anzahl * 2, '0').takeLast(anzahl * 2)
        return ByteArray(anzahl) { ((ziffern[2 * it] - '0') * 16 + (ziffern[2 * it + 1] - '0')).toByte() }
    }

    private fun euro(cent: Long) = "%d,%02d".format(cent / 100, cent % 100)

    /** Text in Codepage 437 (Umlaute), wie ihn Terminals senden */
    private fun cp437(text: String) = ByteArray(text.length) {
        when (val c = text[it]) {
            'ü' -> 0x81; 'ä' -> 0x84; 'Ä' -> 0x8E; 'ö' -> 0x94; 'Ö' -> 0x99; 'Ü' -> 0x9A; 'ß' -> 0xE1
            else -> c.code and 0xFF
        }.toByte()
    }
}
