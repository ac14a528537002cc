package com.welvitro.zebrabridge.zvt

import android.util.Log

class ZvtProcessor(
    var ip: String = "",
    var port: Int = 5577,
    var receiptsPrintedByPOS: Boolean = true
) {

    suspend fun login(
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        return start(ByteArray(0), onDisplay, onPrintBlock)
    }

    suspend fun logoff(): ZvtResult {
        return start(ByteArray(0), {}, {})
    }

    suspend fun authorization(
        amount: String,
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        val commandData = ByteArray(0)
        System.arraycopy(ZvtUtils.amountToBCD(amount), 0, commandData, 4, 6)
        return start(commandData, onDisplay, onPrintBlock)
    }

    suspend fun reversal(
        amount: String,
        originalReceiptNo: String,
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        val commandData = ByteArray(0)
        System.arraycopy(ZvtUtils.receiptNoToBCD(originalReceiptNo), 0, commandData, 7, 2)
        System.arraycopy(ZvtUtils.amountToBCD(amount), 0, commandData, 10, 6)
        return start(commandData, onDisplay, onPrintBlock)
    }

    suspend fun refund(
        amount: String,
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        val commandData = ByteArray(0)
        System.arraycopy(ZvtUtils.amountToBCD(amount), 0, commandData, 7, 6)
        return start(commandData, onDisplay, onPrintBlock)
    }

    suspend fun endOfDay(
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        return start(ByteArray(0), onDisplay, onPrintBlock)
    }

    // Connects to the terminal, runs one command and always closes the connection afterwards
    private suspend fun start(
        commandData: ByteArray,
        onDisplay: suspend (String) -> Unit,
        onPrintBlock: suspend (ZvtResult) -> Unit
    ): ZvtResult {
        val communication = ZvtCommunication(ZvtSocketClient())
        var result = ZvtResult()

        try {
            if (communication.connect(ip, port)) {
                result = communication.doCommunication(commandData, onDisplay, onPrintBlock)

                if (result.commandResultCode == 0) {
                    result.success = true
                } else {
                    result.errorMessage = ZvtResponseProcessor.getErrorMessageFromNumber(
                        if (result.commandResultCode == 0x0FFF) 0xFFFF else result.commandResultCode
                    )
                }
            } else {
                Log.e(TAG, "cannot connect to $ip:$port")
                result.errorMessage = "Verbindung zum EC-Terminal fehlgeschlagen ($ip:$port)"
            }
        } catch (ex: Exception) {
            Log.e(TAG, "communication error", ex)
            result.errorMessage = "Kommunikationsfehler: ${ex.message}"
        } finally {
            try { communication.close() } catch (ignored: Exception) {
                Log.w(TAG, "close error", ignored)
            }
        }
        return result
    }

    companion object {
        private const val TAG = "ZvtProcessor"
    }
}
