/*
 * Forwards a download percentage to the page's window.onApkInstallProgress handler.
 */
package com.welvitro.zebrabridge

internal class InstallProgressReport(private val zbi: ZebraBridgeInterface, private val prozent: Int) {
    fun run() {
        zbi.callJavaScript("window.onApkInstallProgress($prozent)")
    }
}
