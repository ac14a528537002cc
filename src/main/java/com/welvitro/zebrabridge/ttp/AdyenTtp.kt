/*
 * Stands in for Tap to Pay: init and sessionResult ignore their input, and pay calls onResult
 * synchronously, before returning, with a failure object whose receiptNo is empty.
 */
package com.welvitro.zebrabridge.ttp

import androidx.activity.ComponentActivity
import org.json.JSONObject

/**
 * Tap to Pay (Adyen) — in dieser Basis-Variante NICHT enthalten.
 * pay() meldet immer "NotAvailable".
 */
object AdyenTtp {
    const val verfuegbar = false

    /**
     * Volatile makes a callback written on one thread visible to other threads; nothing in this
     * object ever reads or invokes it.
     */
    @Volatile
    var setupTokenAnJs: ((String) -> Unit)? = null

    fun init(act: ComponentActivity) {
        // no-op
    }

    fun sessionResult(json: String) {
        // no-op
    }

    fun pay(amountCents: Int, txId: String, onResult: (JSONObject) -> Unit) {
        onResult(JSONObject()
            .put("success", false)
            .put("receiptNo", "")
            .put("resultCode", "NotAvailable")
            .put("errorMessage",
                "Tap to Pay ist in der Basis-Variante nicht enthalten — bitte die Adyen-Variante der App installieren"))
    }
}
