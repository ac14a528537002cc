/*
 * Suspending callback that forwards an end-of-day ZvtResult to the bridge's onZvtPrintBlock.
 */
package com.welvitro.zebrabridge

import com.welvitro.zebrabridge.zvt.ZvtResult

internal class ZvtEndOfDayPrintBlock(private val receiver: ZebraBridgeInterface) {
    suspend operator fun invoke(result: ZvtResult) {
        receiver.onZvtPrintBlock(result)
    }
}
