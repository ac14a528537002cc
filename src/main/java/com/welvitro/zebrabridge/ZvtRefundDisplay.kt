/*
 * Forwards refund terminal display text to the bridge's onZvtDisplay.
 */
package com.welvitro.zebrabridge

internal class ZvtRefundDisplay(private val receiver: ZebraBridgeInterface) {
    suspend operator fun invoke(message: String) {
        receiver.onZvtDisplay(message)
    }
}
