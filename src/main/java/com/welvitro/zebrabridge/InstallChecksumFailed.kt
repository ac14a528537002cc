/*
 * Reports a checksum mismatch to the page through window.onApkInstallFailed.
 */
package com.welvitro.zebrabridge

internal class InstallChecksumFailed(private val zbi: ZebraBridgeInterface) {
    fun run() {
        zbi.callJavaScript("window.onApkInstallFailed('Prüfsumme stimmt nicht — Download verworfen')")
    }
}
