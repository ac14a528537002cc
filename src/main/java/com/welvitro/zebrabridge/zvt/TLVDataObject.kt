/*
 * Pairs a tag with raw bytes; toJson emits the tag unchanged and the bytes as hex text.
 */
package com.welvitro.zebrabridge.zvt

import org.json.JSONObject

class TLVDataObject(
    val tag: String,
    val data: ByteArray
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("tag", tag)
            put("data", ZvtUtils.byteArrayToHex(data))
        }
    }
}
