/*
 * Runs a block that builds a JSON result and passes it to the page's window.onAdyenResult; any
 * exception becomes a failure object instead.
 */
package com.welvitro.zebrabridge

import org.json.JSONObject

internal class AdyenLauf(
    private val block: () -> JSONObject,
    private val zbi: ZebraBridgeInterface
) {
    fun run() {
        val ergebnis = try {
            block()
        } catch (e: Exception) {
            JSONObject().put("success", false).put("errorMessage", e.message ?: "Fehler")
        }
        zbi.callJavaScript("window.onAdyenResult($ergebnis)")
    }
}
