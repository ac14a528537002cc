package com.welvitro.zebrabridge.adyen

import android.content.Context
import android.util.Log
import com.welvitro.zebrabridge.GeraeteScanner
import com.welvitro.zebrabridge.TerminalRelay
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.OffsetDateTime
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adyen Terminal API (NEXO) — lokaler Client zum Terminal.
 *
 * Ablauf je Zahlung:
 *  1. NEXO-SaleToPOIRequest (PaymentRequest) bauen
 *  2. (bei [verschluesseln]) Nachricht per [NexoCrypto] verschlüsseln
 *  3. POST https://<terminal-ip>:8443/nexo  (Zertifikat wird gegen das
 *     Adyen-Root-Zertifikat geprüft; CN muss poiId.environment.terminal.adyen.com sein)
 *  4. Antwort ggf. entschlüsseln, PaymentResult + PaymentReceipt auslesen
 */
class AdyenTerminalClient(private val context: Context) {

    @Volatile var ip: String = ""
    @Volatile var poiId: String = ""
    @Volatile var saleId: String = "Kasse"
    @Volatile var environment: String = "test" // "test" | "live"

    /** true = Nachricht wird verschlüsselt gesendet.
     *  Standard: nur bei environment=live. */
    @Volatile var verschluesseln: Boolean = false

    @Volatile private var crypto: NexoCrypto? = null
    @Volatile private var securityKey: SecurityKey? = null

    /** Konfiguriert den Client. Ist [verschluesseln] null, wird es aus
     *  [environment] abgeleitet (nur "live" verschlüsselt). */
    fun configure(ip: String, poiId: String, saleId: String, environment: String,
                  key: SecurityKey, verschluesseln: Boolean? = null) {
        this.ip = ip
        this.poiId = poiId
        this.saleId = saleId
        this.environment = environment
        // Default: Testmodus = Klartext, Live = verschlüsselt.
        this.verschluesseln = verschluesseln
            ?: (environment.lowercase() == "live")
        securityKey = key
        // If NexoCrypto cannot be built from the key, crypto stays null. In encryption mode
        // istKonfiguriert() then returns false and sende() refuses to send.
        crypto = runCatching { NexoCrypto(key) }.getOrNull()
    }

    @Volatile private var letzteZahlungServiceId: String? = null
    @Volatile private var abbruchAngefordert: Boolean = false
    /**
     * Milliseconds modulo 10^10 keep at most ten digits, e.g. 12_345_678_901_234 → "5678901234".
     * Leading zeros are dropped, so the length varies, and calls in the same millisecond get the
     * same ID.
     */
    private fun neueServiceId() = (System.currentTimeMillis() % 10_000_000_000L).toString()

    /**
     * Bricht eine laufende Zahlung am Terminal ab (NEXO-Abort). Unterbricht
     * die in [pay] laufende Status-Abfrage.
     */
    fun abbrechen(): JSONObject {
        // The flag is set before the ServiceID check, so a running status loop stops even when the
        // abort request itself is not sent. pay() resets it at its start.
        abbruchAngefordert = true
        val serviceId = letzteZahlungServiceId
            ?: return fehler("Keine laufende Zahlung bekannt")
        return sende(
            "Abort",
            "AbortRequest" to JSONObject()
                .put("AbortReason", "MerchantAbort")
                .put("MessageReference", JSONObject()
                    .put("MessageCategory", "Payment")
                    .put("SaleID", saleId)
                    .put("ServiceID", serviceId)),
        )
    }

    /**
     * The hyphen requirement on poiId is not checked here; sende() enforces it.
     */
    fun istKonfiguriert(): Boolean =
        ip.isNotEmpty() && poiId.isNotEmpty() && (!verschluesseln || crypto != null)

    /**
     * Bezahlvorgang ausführen. Antwort:
     * {success, receiptNo, receiptTimeStamp, cardName, resultCode,
     *  belegKunde, belegHaendler, (errorMessage)}.
     */
    fun pay(amountCents: Int, txId: String): JSONObject {
        // Clear a leftover abort flag so an earlier abbrechen() cannot end this payment's status
        // polling.
        abbruchAngefordert = false
        val serviceId = neueServiceId()
        letzteZahlungServiceId = serviceId
        // The ServiceID is passed in so that a later TransactionStatusRequest refers to exactly
        // this payment.
        val erstantwort = sende("Payment", "PaymentRequest" to zahlungRequest(amountCents, txId, false), serviceId)
        // Bei Verbindungsabbruch (Timeout) läuft die Zahlung womöglich NOCH
        // am Terminal — nicht blind "fehlgeschlagen" melden.
        val verbindungsabbruch = !erstantwort.optBoolean("success") && erstantwort.optBoolean("verbindungsfehler")
        return if (verbindungsabbruch) statusNachfrage(serviceId) else erstantwort
    }

    /**
     * Fragt per NEXO-TransactionStatusRequest nach dem Ergebnis der Zahlung
     * mit gegebener ServiceID. Wichtig nach Verbindungsabbruch: die Zahlung
     * kann am Terminal trotzdem durchgelaufen sein — NIE blind erneut
     * kassieren.
     *
     * Rückgabe (wie [pay]): success + Belegdaten wenn die Zahlung gefunden
     * UND abgeschlossen ist; sonst Fehler-JSON mit dem Terminal-Status.
     */
    fun transactionStatus(serviceId: String? = null): JSONObject {
        val sid = serviceId ?: letzteZahlungServiceId
            ?: return fehler("Keine vorherige Zahlung bekannt")
        return sende(
            "TransactionStatus",
            "TransactionStatusRequest" to JSONObject()
                .put("MessageReference", JSONObject()
                    .put("MessageCategory", "Payment")
                    .put("SaleID", saleId)
                    .put("ServiceID", sid)),
        )
    }

    /**
     * Ein Verbindungsabbruch zum Terminal heißt NICHT „Zahlung abgelehnt".
     * Deshalb bis zu 60s (alle 4s) den ECHTEN Status per
     * TransactionStatusRequest vom Terminal holen: gefunden + Success →
     * als gezahlt zurückgeben; NotFound → nicht stattgefunden (sicher
     * nicht erneut kassieren); sonst UNKLAR → explizit warnen.
     */
    private fun statusNachfrage(serviceId: String): JSONObject {
        // The loop sleeps before every query, so the first status request goes out 4 s after the
        // failure. With a 60 s deadline that is at most about 15 queries. The loop ends early on
        // interruption or when abbrechen() sets the flag.
        val deadline = System.currentTimeMillis() + 60_000
        var letzte: JSONObject? = null
        while (System.currentTimeMillis() < deadline && !abbruchAngefordert) {
            try { Thread.sleep(4_000) } catch (e: InterruptedException) { break }
            if (abbruchAngefordert) break // Abort von außen → Kunde hat abgebrochen
            letzte = transactionStatus(serviceId)
            if (letzte.optBoolean("success")) return letzte
            val code = letzte.optString("resultCode")
            // parseResponse sets resultCode "NotFound" only when the terminal reports ErrorCondition
            // NotFound. Only that status ends the polling here.
            if (code.equals("NotFound", true)) return letzte          // Terminal kennt die ServiceID nicht → Zahlung hat NIE stattgefunden
            if (letzte.optBoolean("inArbeit")) continue               // InProgress → weiter abwarten
            // irgendein anderer Fehler → keine verlässliche Aussage, weiter probieren
        }
        // If no query was made (immediate abort or interrupt), this is an empty object that gets
        // only success, unklar and errorMessage. Otherwise the last status reply is reused and its
        // fields are overwritten.
        val r = (letzte ?: JSONObject())
        return r.put("success", false).put("unklar", true)
            .put("errorMessage", "Ergebnis UNKLAR: Verbindung zum Terminal abgerissen. " +
                "NICHT erneut kassieren — erst den Zahlungs-Status prüfen (Terminal-Display/Beleg).")
    }

    /**
     * Refunds get a fresh ServiceID and no status polling after a connection loss, unlike pay().
     */
    fun refund(amountCents: Int, txId: String): JSONObject =
        sende("Payment", "PaymentRequest" to zahlungRequest(amountCents, txId, true))

    /** Rückgängig einer Zahlung: originalTxId/originalTimeStamp sind die
     *  NEXO-IDs aus POIData.POITransactionID der Originaltransaktion. */
    fun reversal(originalTxId: String, originalTimeStamp: String, txId: String): JSONObject {
        val poiTxId = JSONObject().put("TransactionID", originalTxId)
        // TimeStamp is only sent when known; an empty value omits the field.
        if (originalTimeStamp.isNotEmpty()) poiTxId.put("TimeStamp", originalTimeStamp)
        return sende("Reversal", "ReversalRequest" to
            JSONObject()
                .put("ReversalReason", "MerchantCancel")
                .put("OriginalPOITransaction", JSONObject().put("POITransactionID", poiTxId))
                .put("SaleData", saleData(txId)))
    }

    fun reconciliation(): JSONObject =
        sende("Reconciliation", "ReconciliationRequest" to
            JSONObject().put("ReconciliationType", "SaleReconciliation"))

    private fun zahlungRequest(amountCents: Int, txId: String, refund: Boolean): JSONObject {
        val req = JSONObject()
            .put("SaleData", saleData(txId))
            .put("PaymentTransaction", JSONObject().put("AmountsReq", JSONObject()
                .put("Currency", "EUR")
                .put("RequestedAmount", amountCents / 100.0)))
        if (refund) {
            req.put("PaymentData", JSONObject().put("PaymentType", "Refund"))
        }
        return req
    }

    /**
     * The timestamp is taken when the request is built, in ISO-8601 with offset.
     */
    private fun saleData(txId: String) = JSONObject().put("SaleTransactionID", JSONObject()
        .put("TransactionID", txId)
        .put("TimeStamp", OffsetDateTime.now().toString()))

    /**
     * Generische NEXO-Sende-Logik: Header bauen → (ggf. verschlüsseln)
     * → POST → SaleToPOIResponse holen → ggf. entschlüsseln → Antwort
     * auswerten und als JSON zurückgeben.
     */
    private fun sende(category: String,
                      request: Pair<String, JSONObject>,
                      serviceIdVorgabe: String? = null): JSONObject {
        // A POI ID without a hyphen is rejected before anything is sent. The same value also forms
        // the expected certificate CN.
        if (!poiId.contains('-')) return fehler(
            "POI-ID unvollständig: '$poiId' — es fehlt das Modell-Präfix " +
            "(z. B. AMS1-$poiId). Bitte im Backoffice die vollständige Terminal-ID eintragen."
        )
        if (verschluesseln && crypto == null) return fehler("Adyen nicht konfiguriert (Key fehlt)")
        // Requests other than pay() get a new ServiceID per call.
        val serviceId = serviceIdVorgabe ?: neueServiceId()
        val header = JSONObject()
            .put("ProtocolVersion", "3.0")
            .put("MessageClass", "Service")
            .put("MessageCategory", category)
            .put("MessageType", "Request")
            .put("SaleID", saleId)
            .put("ServiceID", serviceId)
            .put("POIID", poiId)
        // The body is keyed by the request name, e.g. "PaymentRequest" next to MessageHeader.
        val anfrage = JSONObject().put("MessageHeader", header).put(request.first, request.second)
        val klartext = JSONObject().put("SaleToPOIRequest", anfrage)

        return try {
            val payloadToSend = if (verschluesseln)
                crypto!!.encrypt(klartext.toString(), header).toString()
            else {
                Log.i("Adyen", "Klartext-Modus (Test) — Nachricht unverschlüsselt")
                klartext.toString()
            }
            val responseRaw = post(payloadToSend)
            Log.i("Adyen", "Terminal-Antwort (roh): ${responseRaw.take(1500)}")

            // A body that is not JSON throws JSONException, which the catch below reports with
            // verbindungsfehler=false.
            val outer = JSONObject(responseRaw)
            val response = outer.optJSONObject("SaleToPOIResponse")
                ?: return fehler("Unerwartete Terminal-Antwort: ${responseRaw.take(300)}")

            // Verschlüsselte Antwort (Testmodus antwortet evtl. im Klartext)
            val innerJson =
                if (response.has("NexoBlob"))
                    // A NexoBlob without a key ends sende() with an error instead of trying to
                    // parse the encrypted body.
                    JSONObject(crypto?.decrypt(response) ?: return fehler("Verschlüsselte Antwort, aber kein Key"))
                else outer

            parseResponse(innerJson)
        } catch (e: Exception) {
            Log.e("Adyen", "$category-Fehler", e)
            // Verbindungsabbruch (Timeout/Socket) → Zahlung kann am Terminal
            // trotzdem gelaufen sein → pay() holt dann den echten Status.
            val verbindungsabbruch = e is IOException || e.cause is IOException
            fehler(e.message ?: "Fehlgeschlagen").put("verbindungsfehler", verbindungsabbruch)
        }
    }

    /** HTTPS-POST mit Zertifikats-Pinning gegen das Adyen-Root-Zertifikat
     *  (verifyHostname über die Gegenstelle, nicht die IP). */
    private fun post(payload: String): String {
        // Proxy.NO_PROXY makes the request bypass any device or system proxy, matching the note in
        // tlsDiagnose.
        val conn = (URL("https://$ip:${GeraeteScanner.ADYEN_PORT}/nexo")
            .openConnection(Proxy.NO_PROXY) as HttpsURLConnection).apply {
            // The connection is made to a bare IP, so the hostname check is done by
            // terminalHostnameVerifier on the certificate's CN instead.
            sslSocketFactory = pinnedSocketFactory()
            hostnameVerifier = terminalHostnameVerifier()
            requestMethod = "POST"
            doOutput = true
            // 10s Verbindungsaufbau, 130s Antwort
            connectTimeout = 10_000
            readTimeout = 130_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null for error codes; text then falls back to "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() }
            } ?: ""
            // This RuntimeException is not caught by the SSL/IO handlers below, so it reaches
            // sende() without an IOException cause.
            if (code !in 200..299) throw RuntimeException("Terminal HTTP $code: ${text.take(200)}")
            return text
        } catch (e: SSLException) {
            // TLS-Fehler → eher Zertifikats-/Geräte-Problem als Netzproblem. Diagnose mitgeben.
            throw RuntimeException(tlsDiagnose(e), e)
        } catch (e: IOException) {
            // Terminal-spezifische Fehlerdiagnose statt nacktem "timeout".
            throw RuntimeException(netzDiagnose(e), e)
        }
    }

    /** Hilfreiche Meldung bei reinem Verbindungsfehler: Port-Test und
     *  Vergleich der Netzbereiche von Gerät und Terminal. */
    private fun netzDiagnose(e: Exception): String {
        val sb = StringBuilder("Terminal $ip:8443 nicht erreichbar")
        try {
            val portOffen = GeraeteScanner.portOffen(ip, GeraeteScanner.ADYEN_PORT)
            sb.append(if (portOffen)
                "\nPort antwortet doch — vermutlich kurzer Aussetzer, bitte erneut versuchen."
                else "\nKeine Verbindung zum Port.")
            // Eigene Netz-IP ermitteln (ohne 100.x/127.x) und Netzbereich vergleichen
            val eigeneIp = TerminalRelay.eigeneIpAdressen()
                .map { it.substringAfter("=") }
                .firstOrNull { !it.startsWith("100.") && !it.startsWith("127.") }
            if (eigeneIp != null) {
                val eigenesNetz = eigeneIp.substringBeforeLast('.')
                val terminalNetz = ip.substringBeforeLast('.')
                sb.append("\nDieses Geraet: $eigeneIp")
                if (!portOffen && eigenesNetz != terminalNetz) {
                    sb.append("\n➜ Das Terminal liegt im Netz $terminalNetz.x, dieses Geraet im Netz $eigenesNetz.x.")
                    sb.append("\n   Pruefen Sie das WLAN des Geraets — so koennen sie sich nicht sehen.")
                } else if (!portOffen) {
                    sb.append("\n➜ Gleiches Netz. Terminal eingeschaltet? IP im Backoffice noch aktuell?")
                    sb.append("\n   Einstellungen ➜ Analyse ➜ \u201eGeraete scannen\" findet die aktuelle IP.")
                }
            }
        } catch (_: Exception) {}
        sb.append("\n(${e.message})")
        return sb.toString()
    }

    /**
     * Diagnose bei TLS-Fehlern: meldet aktive Proxys am Gerät und liest die
     * Zertifikate der Gegenstelle (per Diagnose-TrustManager) — so sieht man,
     * ob die Gegenstelle das Terminal selbst ist oder jemand anders.
     */
    private fun tlsDiagnose(e: Exception): String {
        val sb = StringBuilder("TLS-Fehler: ${e.message}")
        try {
            // Proxy am Gerät oder systemweit?
            val proxies = ProxySelector.getDefault()
                ?.select(URI("https://$ip:${GeraeteScanner.ADYEN_PORT}/"))
            val aktiv = proxies?.filter { it.type() != Proxy.Type.DIRECT }
            if (!aktiv.isNullOrEmpty())
                sb.append("\nProxy am Geraet: $aktiv (Verbindung laeuft bewusst daran vorbei)")
        } catch (_: Exception) {}
        try {
            // Zertifikate der Gegenstelle lesen (mit Diagnose-TrustManager, der immer annimmt;
            // die Verbindung dient nur dem Auslesen und wird sofort geschlossen)
            val diagnoseTrustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val ctx = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(diagnoseTrustManager), SecureRandom())
            }
            val certs = (ctx.socketFactory.createSocket() as SSLSocket).use { sock ->
                sock.connect(InetSocketAddress(ip, GeraeteScanner.ADYEN_PORT), 5000)
                sock.startHandshake()
                sock.session.peerCertificates.filterIsInstance<X509Certificate>()
            }
            val leaf = certs.firstOrNull()
            if (leaf != null) {
                sb.append("\nGegenstelle praesentiert: ${cn(leaf.subjectX500Principal.name)}")
                sb.append("\nausgestellt von: ${cn(leaf.issuerX500Principal.name)} (Kette: ${certs.size} Zertifikate)")
            }
        } catch (ex: Exception) {
            sb.append("\nGegenstelle nicht erneut erreichbar: ${ex.message}")
        }
        sb.append("\nGeraetezeit: ${OffsetDateTime.now()}")
        return sb.toString()
    }

    private fun cn(dn: String): String = dn.split(',')
        .map { it.trim() }.firstOrNull { it.startsWith("CN=") }?.substring(3) ?: dn.take(60)

    /** SSL-Factory, die nur dem Adyen-Root-Zertifikat vertraut. */
    private fun pinnedSocketFactory(): SSLSocketFactory {
        // A missing, unreadable or certificate-free asset yields null, so no connection is opened
        // without the pinned roots.
        val rootCerts = ladeRootZertifikate()
            ?: throw RuntimeException("Adyen-Root-Zertifikat fehlt (Asset adyen/adyen_terminal_root.pem) — Verbindung aus Sicherheitsgründen abgelehnt.")
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            rootCerts.forEachIndexed { i, cert -> setCertificateEntry("adyen-root-$i", cert) }
        }
        val tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        return SSLContext.getInstance("TLS").apply {
            // Only the certificates from the asset are trusted; the system CA store is not
            // included.
            init(null, tmf.trustManagers, null)
        }.socketFactory
    }

    /** CN des Zertifikats muss (ohne Groß-/Kleinschreibung) genau
     *  poiId.environment.terminal.adyen.com sein. */
    private fun terminalHostnameVerifier() = HostnameVerifier { _, session ->
        try {
            // A session without an X.509 peer certificate is rejected.
            val cert = session.peerCertificates.firstOrNull() as? X509Certificate
                ?: return@HostnameVerifier false
            val cn = cert.subjectX500Principal.name
                .split(",").map { it.trim() }
                .firstOrNull { it.startsWith("CN=") }?.substring(3) ?: ""
            // poiId and environment are read when the handshake is verified and compared
            // case-insensitively. Example: "AMS1-123" and "test" give
            // "ams1-123.test.terminal.adyen.com".
            val erwartet = "${poiId}.${environment}.terminal.adyen.com".lowercase()
            val ok = cn.lowercase() == erwartet
            if (!ok) Log.w("Adyen", "CN-Mismatch: ${cn.lowercase()} != $erwartet")
            ok
        } catch (e: Exception) {
            Log.e("Adyen", "Hostname-Verify-Fehler", e)
            false
        }
    }

    private fun ladeRootZertifikate(): List<X509Certificate>? = try {
        val pem = context.assets.open("adyen/adyen_terminal_root.pem")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val factory = CertificateFactory.getInstance("X.509")
        // The non-greedy match with DOT_MATCHES_ALL yields each PEM block separately, so a file
        // with several certificates loads all of them. A file with none yields null.
        Regex("-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----", RegexOption.DOT_MATCHES_ALL)
            .findAll(pem)
            .map { factory.generateCertificate(it.value.toByteArray(Charsets.UTF_8).inputStream()) as X509Certificate }
            .toList().takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    private fun parseResponse(klartext: JSONObject): JSONObject {
        val resp = klartext.optJSONObject("SaleToPOIResponse")
        // TransactionStatusRequest-Antwort: das abgeschlossene Zahlungsergebnis
        // steckt in RepeatedMessageResponse → RepeatedResponseMessageBody →
        // PaymentResponse (gleiche Struktur wie eine direkte PaymentResponse).
        resp?.optJSONObject("TransactionStatusResponse")?.let { tsResp ->
            val tsResult = tsResp.optJSONObject("Response")?.optString("Result") ?: "Failure"
            // Only ErrorCondition NotFound means the payment never ran; InProgress keeps waiting, and
            // any other condition (e.g. Busy) gives no reliable answer.
            if (!tsResult.equals("Success", true)) {
                // Nicht abgeschlossen: Terminal kennt die Zahlung NICHT (sie lief
                // nie) oder ist noch in Arbeit. Der Caller muss das von "unklar"
                // unterscheiden: "NotFound" = nicht gezahlt, neu veranlassen ist sicher.
                val errCond = tsResp.optJSONObject("Response")?.optString("ErrorCondition") ?: ""
                if (errCond.equals("InProgress", true)) {
                    return JSONObject().put("success", false).put("inArbeit", true)
                        .put("errorMessage", "Zahlung läuft noch am Terminal")
                }
                if (!errCond.equals("NotFound", true))
                    return fehler("Zahlungs-Status unklar: ${fehlerAus(tsResp.optJSONObject("Response"))}")
                return JSONObject().put("success", false).put("resultCode", "NotFound")
                    .put("errorMessage",
                        "Zahlung wurde nicht ausgeführt (Terminal kennt sie nicht) — es wurde nichts abgebucht")
            }
            val payResp = tsResp.optJSONObject("RepeatedMessageResponse")
                ?.optJSONObject("RepeatedResponseMessageBody")
                ?.optJSONObject("PaymentResponse")
            // A successful status without a nested PaymentResponse becomes a plain error without
            // resultCode or inArbeit, so statusNachfrage keeps polling.
            return if (payResp != null) parsePaymentBody(payResp)
                else fehler("Status ohne Zahlungsergebnis")
        }
        // 1) Verkaufs-Zahlung: {"PaymentResponse": {...}}
        resp?.optJSONObject("PaymentResponse")?.let { return parsePaymentBody(it) }
        // 2) Storno/Rückgängig: {"ReversalResponse": {...}}
        resp?.optJSONObject("ReversalResponse")?.let { return parsePaymentBody(it) }
        // 3) Tagesabschluss: {"ReconciliationResponse": {...}} — gleiche Auswertung
        resp?.optJSONObject("ReconciliationResponse")?.let { return parsePaymentBody(it) }
        return fehler("Terminal-Antwort ohne bekannten Response-Body: ${(resp ?: klartext).toString().take(400)}")
    }

    private fun parsePaymentBody(resp: JSONObject): JSONObject {
        // A missing Response block counts as "Failure".
        val result = resp.optJSONObject("Response")?.optString("Result") ?: "Failure"
        // "Partial" zählt ebenfalls als erfolgreiche Zahlung.
        val success = result.equals("Success", true) || result.equals("Partial", true)
        // POITransactionID der Zahlung — wird für ein späteres
        // Bonstorno/Refund (= ReversalRequest) gebraucht.
        val poiTxId = resp.optJSONObject("POIData")?.optJSONObject("POITransactionID")
        // optString returns "" for an absent field, so receiptNo and receiptTimeStamp are never
        // null.
        val receiptNo = poiTxId?.optString("TransactionID") ?: ""
        // TimeStamp der Originaltransaktion → für ein späteres Storno
        // (ReversalRequest) am Terminal in POITransactionID mitgeben.
        val receiptTimeStamp = poiTxId?.optString("TimeStamp") ?: ""
        val cardName = resp.optJSONObject("PaymentResult")
            ?.optJSONObject("PaymentInstrumentData")
            ?.optJSONObject("CardData")
            ?.optString("PaymentBrand") ?: ""
        val (belegKunde, belegHaendler) = belege(resp.optJSONArray("PaymentReceipt"))

        // Bei Ablehnung den Grund des Terminals sauber (dekodiert, ohne die
        // rohen "&errors=...&..."-Brocken) auslesen.
        val errorMessage = if (success) "" else fehlerAus(resp.optJSONObject("Response"))

        return JSONObject()
            .put("success", success)
            .put("receiptNo", receiptNo)
            .put("receiptTimeStamp", receiptTimeStamp)
            .put("cardName", cardName)
            .put("resultCode", result)
            .put("belegKunde", belegKunde)
            .put("belegHaendler", belegHaendler)
            .put("errorMessage", errorMessage)
    }

    /** PaymentReceipt[] → gerenderter Belegtext je Empfänger (Kunde, Händler).
     *  Das Terminal liefert Bonzeilen als URL-kodierte key=value-Zeilen. */
    private fun belege(arr: JSONArray?): Pair<String, String> {
        if (arr == null) return "" to ""
        var kunde = ""
        var haendler = ""
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val qual = o.optString("DocumentQualifier")
            val outputText = o.optJSONObject("OutputContent")?.optJSONArray("OutputText")
            val text = belegRendern(outputText)
            when {
                // A later receipt with the same qualifier overwrites an earlier one. A
                // CustomerReceipt also replaces a SaleReceipt taken before it.
                qual.equals("CustomerReceipt", true) -> kunde = text
                qual.equals("CashierReceipt", true) || qual.equals("MerchantReceipt", true) -> haendler = text
                // Fallback: generische SaleReceipt nur für Kunde nutzen
                qual.equals("SaleReceipt", true) && kunde.isEmpty() -> kunde = text
            }
        }
        return kunde to haendler
    }

    /** OutputText[] (PrintLine mit Text="key=value&…") → lesbarer Bontext. */
    private fun belegRendern(arr: JSONArray?): String {
        if (arr == null) return ""
        val sb = StringBuilder()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val line = o.optString("Text")
            val t = belegZeile(line)
            sb.append(t).append('\n')
        }
        return sb.toString()
    }

    /** Einzelne Bon-Zeile → Klartext-Zeile.
     *  Unterstützte Steuer-Keys:
     *   - value=               → Textausgabezeile
     *   - key=filler           → Zeilenfüller, wird unterdrückt
     *   - name=…, value=…      → "name: wert"
     *  Ohne key/name/value wird die ganze Zeile dekodiert ausgegeben;
     *  andere Keys werden ignoriert. */
    private fun belegZeile(zeile: String): String {
        val p = HashMap<String, String>()
        for (part in zeile.split("&")) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            // A part without '=' is stored with an empty value, so a bare "value" still counts as
            // a control key.
            if (eq < 0) { p[dec(part)] = ""; continue }
            p[dec(part.substring(0, eq))] = dec(part.substring(eq + 1))
        }
        // With no control key, the whole line is decoded, including its '&' and '=' characters.
        if (!p.containsKey("key") && !p.containsKey("name") && !p.containsKey("value")) return dec(zeile)
        val name = p["name"] ?: ""
        val value = p["value"] ?: ""
        // Filler lines render as "", which belegRendern still ends with a newline, leaving an
        // empty line.
        if (p["key"] == "filler") return "" // Füllzeile entfernen
        return when {
            value.isNotEmpty() && name.isNotEmpty() -> "$name: $value"
            value.isNotEmpty() -> value
            else -> name
        }
    }

    private fun dec(s: String): String = try {
        // URLDecoder also turns '+' into a space; malformed %-sequences throw, and the raw string
        // is returned instead.
        URLDecoder.decode(s, "UTF-8")
    } catch (e: Exception) { s }

    /** Lesbarer Ablehnungsgrund aus dem Response-Block: ErrorCondition
     *  plus die Meldung aus AdditionalResponse
     *  ("errors", "refusalReason" oder "message"). */
    private fun fehlerAus(response: JSONObject?): String {
        if (response == null) return "Abgelehnt"
        val errorCondition = response.optString("ErrorCondition", "")
        val add = response.optString("AdditionalResponse", "")
        var meldung = ""
        for (part in add.split("&")) {
            // The first of errors/refusalReason/message in AdditionalResponse order wins.
            val eq = part.indexOf('='); if (eq < 0) continue
            val k = dec(part.substring(0, eq))
            if (k == "errors" || k == "refusalReason" || k == "message") {
                meldung = dec(part.substring(eq + 1)); break
            }
        }
        // Example: "Refusal" and "Not enough balance" give "Refusal — Not enough balance". If both
        // are blank, the result is "Abgelehnt".
        return listOf(errorCondition, meldung).filter { it.isNotBlank() }.joinToString(" — ")
            .ifBlank { "Abgelehnt" }
    }

    /**
     * There is no verbindungsfehler key here, so optBoolean reads it as false and pay() does not
     * poll.
     */
    private fun fehler(meldung: String) = JSONObject()
        .put("success", false)
        .put("receiptNo", "")
        .put("errorMessage", meldung)
}
