/*
 * Passes an exception message to window.onApkInstallFailed, JSON-quoted so it forms a valid script
 * literal.
 */
package com.welvitro.zebrabridge

import org.json.JSONObject

internal class InstallFailedReport(private val zbi: ZebraBridgeInterface, private val e: Exception) {
    fun run() {
        zbi.callJavaScript("window.onApkInstallFailed(${JSONObject.quote(e.message ?: "Download fehlgeschlagen")})")
    }
}
