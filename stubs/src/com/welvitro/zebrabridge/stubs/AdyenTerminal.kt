// Stand-in fuer ein Adyen-Kartenterminal (kein Teil der App): NEXO-JSON per HTTPS auf
// 127.0.0.1:8443/nexo, mit eigenem Wurzelzertifikat (stubs/adyen/root.pem) und einem
// Serverzertifikat fuer CN V400m-346000001.<umgebung>.terminal.adyen.com (stubs/adyen/terminal.p12,
// Eintraege "test" und "live").
// Beantwortet Payment (Verkauf, Refund), Reversal, Reconciliation, TransactionStatus und Abort,
// im Klartext oder verschluesselt (NexoBlob mit der beim Start gegebenen Passphrase).
// Betraege <= 0 oder ab 10000 EUR werden abgelehnt; bei 9,99 EUR bricht die Verbindung ab. Bei 9,98 EUR
// wird gebucht, die Verbindung bricht ab und die erste Status-Anfrage dazu meldet Busy.
package com.welvitro.zebrabridge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class AdyenTerminal(
    private val passphrase: String = "standin-passphrase",
    umgebung: String = "test",
    port: Int = 8443,
    keystore: File = File("stubs/adyen/terminal.p12"),
) {
    companion object {
        const val POI_ID = "V400m-346000001"
        const val ABBRUCH_BETRAG = 9.99
        const val BESCHAEFTIGT_BETRAG = 9.98

        @JvmStatic
        fun main(args: Array<String>) {
            val umgebung = args.getOrElse(1) { "test" }
            AdyenTerminal(args.getOrElse(0) { "standin-passphrase" }, umgebung).start()
            println("Adyen-Terminal ($umgebung): https://127.0.0.1:8443/nexo, POI-ID $POI_ID")
        }
    }

    /** ServiceID -> PaymentResponse der angenommenen Zahlungen */
    private val zahlungen = mutableMapOf<String, JSONObject>()
    /** ServiceIDs, deren naechste Status-Anfrage Busy meldet */
    private val beschaeftigt = mutableSetOf<String>()
    /** POI-TransactionID -> Betrag; Grundlage fuer Storno und Tagesabschluss */
    private val offen = linkedMapOf<String, Double>()
    private var nummer = 0

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        val alle = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "standin".toCharArray()) } }
        val ks = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry(umgebung, alle.getKey(umgebung, "standin".toCharArray()), "standin".toCharArray(), alle.getCertificateChain(umgebung))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "standin".toCharArray()) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/nexo") { ex -> bediene(ex) }
        executor = Executors.newCachedThreadPool()
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun bediene(ex: HttpExchange) {
        val anfrage = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).getJSONObject("SaleToPOIRequest")
        val verschluesselt = anfrage.has("NexoBlob")
        val klar = if (verschluesselt) JSONObject(entschluessele(anfrage)).getJSONObject("SaleToPOIRequest") else anfrage
        val kopf = klar.getJSONObject("MessageHeader")
        val (name, koerper) = synchronized(this) { antwort(klar, kopf.getString("ServiceID")) }
            ?: return ex.close() // Verbindungsabbruch: keine Antwort
        val text = if (name == null) "" else {
            val antwortKopf = JSONObject(kopf.toString()).put("MessageType", "Response")
            val klarAntwort = JSONObject().put("SaleToPOIResponse", JSONObject().put("MessageHeader", antwortKopf).put(name, koerper))
            if (verschluesselt) JSONObject().put("SaleToPOIResponse", verschluessele(klarAntwort.toString(), antwortKopf)).toString()
            else klarAntwort.toString()
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** (Name des Antwort-Koerpers, Koerper); null = Verbindung abbrechen; Name null = leere Antwort */
    private fun antwort(anfrage: JSONObject, serviceId: String): Pair<String?, JSONObject>? {
        anfrage.optJSONObject("PaymentRequest")?.let { req ->
            val betrag = req.getJSONObject("PaymentTransaction").getJSONObject("AmountsReq").getDouble("RequestedAmount")
            if (betrag == ABBRUCH_BETRAG) return null
            val refund = req.optJSONObject("PaymentData")?.optString("PaymentType") == "Refund"
            if (betrag <= 0 || betrag >= 10000) {
                return "PaymentResponse" to JSONObject().put("Response", fehler("Refusal", "refusalReason=Not enough balance"))
            }
            val txId = "POI-${++nummer}"
            offen[txId] = if (refund) -betrag else betrag
            val art = if (refund) "Erstattung" else "Zahlung"
            val antwort = ok(txId)
                .put("PaymentResult", JSONObject().put("PaymentInstrumentData",
                    JSONObject().put("CardData", JSONObject().put("PaymentBrand", "mc"))))
                .put("PaymentReceipt", belege(art, betrag, txId))
            zahlungen[serviceId] = antwort
            if (betrag == BESCHAEFTIGT_BETRAG) { beschaeftigt += serviceId; return null }
            return "PaymentResponse" to antwort
        }
        anfrage.optJSONObject("ReversalRequest")?.let { req ->
            val original = req.getJSONObject("OriginalPOITransaction").getJSONObject("POITransactionID").getString("TransactionID")
            val betrag = offen.remove(original)
                ?: return "ReversalResponse" to JSONObject().put("Response", fehler("NotAllowed", "message=Original transaction not found"))
            return "ReversalResponse" to ok("POI-${++nummer}").put("PaymentReceipt", belege("Storno", betrag, original))
        }
        anfrage.optJSONObject("ReconciliationRequest")?.let {
            val summe = offen.values.sum()
            val text = JSONArray().put(zeile("Tagesabschluss", "")).put(zeile("Anzahl", offen.size.toString()))
                .put(zeile("Summe", "%.2f EUR".format(java.util.Locale.GERMANY, summe)))
            offen.clear()
            return "ReconciliationResponse" to JSONObject().put("Response", JSONObject().put("Result", "Success"))
                .put("PaymentReceipt", JSONArray().put(JSONObject().put("DocumentQualifier", "CashierReceipt")
                    .put("OutputContent", JSONObject().put("OutputText", text))))
        }
        anfrage.optJSONObject("TransactionStatusRequest")?.let { req ->
            val gesucht = req.getJSONObject("MessageReference").getString("ServiceID")
            if (beschaeftigt.remove(gesucht))
                return "TransactionStatusResponse" to JSONObject().put("Response", fehler("Busy", "message=Terminal busy"))
            val gefunden = zahlungen[gesucht]
                ?: return "TransactionStatusResponse" to JSONObject().put("Response", fehler("NotFound", "message=Transaction not found"))
            return "TransactionStatusResponse" to JSONObject().put("Response", JSONObject().put("Result", "Success"))
                .put("RepeatedMessageResponse", JSONObject().put("RepeatedResponseMessageBody",
                    JSONObject().put("PaymentResponse", gefunden)))
        }
        // AbortRequest: das Terminal bestaetigt nur mit einer leeren Antwort
        return null to JSONObject()
    }

    private fun ok(txId: String) = JSONObject()
        .put("Response", JSONObject().put("Result", "Success"))
        .put("POIData", JSONObject().put("POITransactionID",
            JSONObject().put("TransactionID", txId).put("TimeStamp", OffsetDateTime.now().toString())))

    private fun fehler(bedingung: String, zusatz: String) = JSONObject()
        .put("Result", "Failure").put("ErrorCondition", bedingung)
        .put("AdditionalResponse", zusatz.split("&").joinToString("&") {
            it.substringBefore("=") + "=" + URLEncoder.encode(it.substringAfter("="), "UTF-8")
        })

    /** Belegzeilen als key=value wie am echten Terminal, URL-kodiert */
    private fun zeile(name: String, wert: String) = JSONObject().put("Text",
        "name=${URLEncoder.encode(name, "UTF-8")}&value=${URLEncoder.encode(wert, "UTF-8")}&key=${name.lowercase()}")

    private fun belege(art: String, betrag: Double, txId: String) = JSONArray().apply {
        for (qualifier in listOf("CashierReceipt", "CustomerReceipt")) {
            val text = JSONArray().put(zeile(art, "")).put(JSONObject().put("Text", "key=filler"))
                .put(zeile("Betrag", "%.2f EUR".format(java.util.Locale.GERMANY, betrag)))
                .put(zeile("Transaktion", txId))
            put(JSONObject().put("DocumentQualifier", qualifier).put("OutputContent", JSONObject().put("OutputText", text)))
        }
    }

    // MARK: - NEXO-Verschluesselung (Schluessel per PBKDF2 aus der Passphrase)

    private val schluessel: ByteArray by lazy {
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(passphrase.toCharArray(), "AdyenNexoV1Salt".toByteArray(), 4000, 80 * 8)).encoded
    }

    private fun aes(modus: Int, daten: ByteArray, nonce: ByteArray): ByteArray {
        val iv = ByteArray(16) { (schluessel[64 + it].toInt() xor nonce[it].toInt()).toByte() }
        return Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(modus, SecretKeySpec(schluessel.copyOfRange(32, 64), "AES"), IvParameterSpec(iv))
            doFinal(daten)
        }
    }

    private fun hmac(daten: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(schluessel.copyOfRange(0, 32), "HmacSHA256"))
        doFinal(daten)
    }

    private fun entschluessele(gesichert: JSONObject): String {
        // This stub decrypts with its one passphrase and never reads KeyIdentifier or KeyVersion
        // from the trailer, and it always answers with KeyIdentifier "standin" and version 1. A
        // real Adyen terminal uses these fields to pick its configured key and rejects a mismatch.
        val trailer = gesichert.getJSONObject("SecurityTrailer")
        val klar = aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(gesichert.getString("NexoBlob")),
            Base64.getDecoder().decode(trailer.getString("Nonce")))
        check(MessageDigest.isEqual(hmac(klar), Base64.getDecoder().decode(trailer.getString("Hmac")))) { "HMAC falsch" }
        return String(klar, Charsets.UTF_8)
    }

    private fun verschluessele(klartext: String, kopf: JSONObject): JSONObject {
        val klar = klartext.toByteArray(Charsets.UTF_8)
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return JSONObject().put("MessageHeader", kopf)
            .put("NexoBlob", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, klar, nonce)))
            .put("SecurityTrailer", JSONObject().put("KeyVersion", 1).put("KeyIdentifier", "standin")
                .put("Hmac", Base64.getEncoder().encodeToString(hmac(klar))).put("Nonce", Base64.getEncoder().encodeToString(nonce))
                .put("AdyenCryptoVersion", 1))
    }
}
