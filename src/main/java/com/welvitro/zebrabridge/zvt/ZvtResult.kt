/*
 * Mutable result holder whose fields callers fill in and toJson then flattens into one JSONObject
 * with a fixed key per field. The two bitmap maps become nested objects, and the two TLV lists
 * become arrays built from each element's own JSON form. Receipts and the error message are plain
 * strings that default to empty.
 */
package com.welvitro.zebrabridge.zvt

import org.json.JSONArray
import org.json.JSONObject

class ZvtResult {
    var success: Boolean = false
    var protocolError: Boolean = false

    var commandResultCode: Int = 0x0FFF

    var command: String = ""

    val statusBitmaps: MutableMap<String, String> = mutableMapOf()
    val statusTlvTags: MutableList<TLVDataObject> = mutableListOf()

    val commandBitmaps: MutableMap<String, String> = mutableMapOf()
    val commandTlvTags: MutableList<TLVDataObject> = mutableListOf()

    var merchantReceipt: String = ""
    var customerReceipt: String = ""
    var administrationReceipt: String = ""

    var errorMessage: String = ""

    fun toJson(): JSONObject {
        val statusBits = JSONObject().apply {
            for ((k, v) in statusBitmaps) put(k, v)
        }

        val commandBits = JSONObject().apply {
            for ((k, v) in commandBitmaps) put(k, v)
        }

        val statusTlvTagsJson = JSONArray().apply {
            // Each element serialises itself, so the array keeps the list's order.
            for (tlv: TLVDataObject in statusTlvTags) put(tlv.toJson())
        }

        val commandTlvTagsJson = JSONArray().apply {
            for (tlv: TLVDataObject in commandTlvTags) put(tlv.toJson())
        }

        // Empty maps and lists still produce an empty object or array, so every key is always
        // present in the output.
        return JSONObject().apply {
            put("success", success)
            put("protocolError", protocolError)
            put("commandResultCode", commandResultCode)
            put("command", command)
            put("errorMessage", errorMessage)
            put("statusBitmaps", statusBits)
            put("commandBitmaps", commandBits)
            put("statusTlvTags", statusTlvTagsJson)
            put("commandTlvTags", commandTlvTagsJson)
            put("merchantReceipt", merchantReceipt)
            put("customerReceipt", customerReceipt)
            put("administrationReceipt", administrationReceipt)
        }
    }
}
