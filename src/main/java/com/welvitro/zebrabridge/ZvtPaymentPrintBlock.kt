/*
 * Suspending callback that forwards a payment ZvtResult to the bridge's onZvtPrintBlock.
 */
package com.welvitro.zebrabridge

import com.welvitro.zebrabridge.zvt.ZvtResult

internal class ZvtPaymentPrintBlock(private val receiver: ZebraBridgeInterface) {
    suspend operator fun invoke(result: ZvtResult) {
        receiver.onZvtPrintBlock(result)
    }
}
