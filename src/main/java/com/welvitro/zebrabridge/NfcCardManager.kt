package com.welvitro.zebrabridge

import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Build
import java.io.IOException

/**
 * Wertet gelesene NFC-Tags aus: die UID einer Karte oder die
 * Bluetooth-Daten (MAC, Hersteller, Modell) eines Drucker-Tags.
 */
class NfcCardManager(private val context: Context) {

    /**
     * This is null on devices without NFC, and isAvailable and isEnabled depend on it.
     */
    private val nfcAdapter: NfcAdapter? by lazy {
        NfcAdapter.getDefaultAdapter(context)
    }

    /** Daten aus einer NFC-Drucker-Karte. */
    data class DruckerTagInfo(
        val mac: String,
        val hersteller: String?,
        val modell: String?
    )

    /** Ob das Gerät NFC überhaupt hat. */
    val isAvailable: Boolean
        get() = nfcAdapter != null

    /** Ob NFC im Tablet-Menü eingeschaltet ist. */
    val isEnabled: Boolean
        get() = nfcAdapter?.isEnabled == true

    /** UID einer UID-Karte aus einem NFC-Intent lesen. */
    @Throws(IOException::class)
    fun parseTagUid(intent: Intent): String? {
        val tag = tagAusIntent(intent) ?: return null
        val uid = tag.id ?: return null
        if (uid.isEmpty()) return null
        // Each UID byte becomes two uppercase hex digits. 0x04, 0xA1, 0xFF gives "04:A1:FF".
        return uid.joinToString(":") { "%02X".format(it) }
    }

    /** Bluetooth-MAC aus einem Bluetooth-OOB-Karten-Intent lesen. */
    fun parseBtMac(intent: Intent): String? {
        return parseDruckerTag(intent)?.mac
    }

    /**
     * Daten aus dem ersten passenden Record lesen: zuerst als
     * Bluetooth-OOB-Record, sonst als URI-Record.
     */
    fun parseDruckerTag(intent: Intent): DruckerTagInfo? {
        for (nachricht in ndefMessages(intent)) {
            for (record in nachricht.records) {
                // Within each record the OOB form is tried before the URI form. The first record
                // that yields data ends the search over all messages.
                oobInfo(record)?.let { return it }
                uriInfo(record)?.let { return it }
            }
        }
        return null
    }

    private fun tagAusIntent(intent: Intent): Tag? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        }
    }

    private fun ndefMessages(intent: Intent): List<NdefMessage> {
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        }
        val msgs = raw?.filterIsInstance<NdefMessage>()?.toMutableList() ?: mutableListOf()
        // Without a messages extra, the cached NDEF message of the tag is used. Non-NDEF tags or
        // read errors leave the list empty.
        if (msgs.isEmpty()) {
            // Fallback: direkt vom Tag lesen, falls kein Nachrichten-Extra mitkam
            tagAusIntent(intent)
                ?.let { runCatching { Ndef.get(it)?.cachedNdefMessage }.getOrNull() }
                ?.let { msgs.add(it) }
        }
        return msgs
    }

    /**
     * Bluetooth-OOB-Record MIME application/vnd.bluetooth.ep.oob.
     * Layout: 2 Byte Länge, dann 6 Byte BD_ADDR (das letzte Byte zuerst),
     * danach EIR-Daten. Eins davon kann ein Local Name sein, der wird als Modell übernommen.
     */
    private fun oobInfo(record: NdefRecord): DruckerTagInfo? {
        if (record.tnf != NdefRecord.TNF_MIME_MEDIA) return null
        val mime = runCatching { String(record.type, Charsets.US_ASCII) }.getOrNull()
            ?: return null
        if (!mime.equals("application/vnd.bluetooth.ep.oob", ignoreCase = true)) return null

        val payload = record.payload
        if (payload.size < 8) return null

        // BD_ADDR steht in umgekehrter Bytefolge
        val mac = (7 downTo 2).joinToString(":") { "%02X".format(payload[it]) }

        // Gerätename aus den EIR-Daten
        var i = 8  // Payload = 2 Byte Länge + 6 Byte BD_ADDR, EIR fängt danach an
        var modell: String? = null
        while (i + 1 < payload.size) {
            val laenge = payload[i].toInt() and 0xFF
            // A zero length byte ends the scan, because the index would never advance.
            if (laenge < 1 || i + 1 + laenge > payload.size + 1) break
            when (payload[i + 1].toInt() and 0xFF) {
                // EIR types 0x09 (complete) and 0x08 (shortened local name) both count. The first
                // non-empty name ends the loop.
                0x09, 0x08 -> if (laenge > 1) {
                    val text = runCatching {
                        String(payload, i + 2, laenge - 1, Charsets.UTF_8).trim()
                    }.getOrNull()
                    if (!text.isNullOrEmpty()) {
                        modell = text
                        break
                    }
                }
            }
            // Skip the length byte plus laenge bytes. An entry at i=8 with length 5 moves i to 14.
            i += 1 + laenge
        }
        // An OOB record never sets hersteller.
        return DruckerTagInfo(mac, null, modell)
    }

    /**
     * URI-Record: MAC als 12 Hex-Zeichen in mB, mE oder mW, Modell im Parameter c.
     */
    private fun uriInfo(record: NdefRecord): DruckerTagInfo? {
        val uri = runCatching { record.toUri()?.toString() }.getOrNull() ?: return null
        var mac: String? = null
        for (k in listOf("mB", "mE", "mW")) {
            val treffer = Regex("[?&]$k=([0-9A-Fa-f]{12})").find(uri)
            if (treffer != null) {
                // The 12 hex digits are uppercased and grouped in pairs: a1b2c3d4e5f6 becomes
                // A1:B2:C3:D4:E5:F6. mB is tried before mE, then mW.
                mac = treffer.groupValues[1].uppercase().chunked(2).joinToString(":")
                break
            }
        }
        if (mac == null) return null
        val hersteller = if (uri.contains("zebra.com", ignoreCase = true)) "zebra" else null
        // The c value is taken from the encoded URI text and is not percent-decoded, so c=AB%201
        // gives "AB%201".
        val modell = Regex("[?&]c=([^&]+)").find(uri)?.groupValues?.get(1)
        return DruckerTagInfo(mac, hersteller, modell)
    }
}
