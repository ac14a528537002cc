/*
 * Builds ZVT command frames for terminal operations and sends each one through start, which opens
 * a new ZvtCommunication over a ZvtSocketClient for that single command. No connection is shared
 * between calls, so ip, port and receiptsPrintedByPOS are read fresh whenever a command runs. Each
 * public method turns its outcome into a ZvtResult that carries either success or an error
 * message.
 */
package com.welvitro.zebrabridge.zvt

import android.util.Log

class ZvtProcessor(
    var ip: String = "",
    var port: Int = 5577,
    var receiptsPrintedByPOS: Boolean = true
) {

    /**
     * The config byte depends on receiptsPrintedByPOS. True gives 0x08|0x02|0x04|0x80 = 0x8E, and
     * false gives just 0x08.
     */
    suspend fun login(
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        // Registrierung 06 00: Passwort, Config-Byte (0x08 Zwischenstatus; Belegdruck durch die
        // Kasse: plus 0x02, 0x04, 0x80), Waehrung EUR 09 78
        val config = 0x08 or (if (receiptsPrintedByPOS) 0x02 or 0x04 or 0x80 else 0)
        return start(byteArrayOf(0x06, 0x00, 0x06, 0x00, 0x00, 0x00, config.toByte(), 0x09, 0x78), onDisplay, onPrintBlock)
    }

    /**
     * Logoff passes no-op callbacks, so any display text or print blocks the terminal sends during
     * it are dropped.
     */
    suspend fun logoff(): ZvtResult {
        return start(byteArrayOf(0x06, 0x02, 0x00), {}, {})
    }

    suspend fun authorization(
        amount: String,
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        // 06 01: Betrag (BMP 04) ab Index 4, Waehrung (BMP 49) EUR
        val commandData = byteArrayOf(0x06, 0x01, 0x0A, 0x04, 0, 0, 0, 0, 0, 0, 0x49, 0x09, 0x78)
        // The six BCD bytes overwrite the zero placeholders at indices 4 to 9 and leave the 0x49
        // tag at index 10 intact. If amountToBCD returns fewer than six bytes, arraycopy throws
        // here, before start's try block, and the exception reaches the caller.
        System.arraycopy(ZvtUtils.amountToBCD(amount), 0, commandData, 4, 6)
        return start(commandData, onDisplay, onPrintBlock)
    }

    suspend fun reversal(
        amount: String,
        originalReceiptNo: String,
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        // 06 30: Passwort, Belegnummer (BMP 87) ab Index 7, Betrag (BMP 04) ab Index 10
        val commandData = byteArrayOf(0x06, 0x30, 0x0D, 0x00, 0x00, 0x00, 0x87.toByte(), 0, 0, 0x04, 0, 0, 0, 0, 0, 0)
        // The receipt number fills indices 7 and 8 and the amount fills 10 to 15, leaving the 0x04
        // tag at index 9 between them.
        System.arraycopy(ZvtUtils.receiptNoToBCD(originalReceiptNo), 0, commandData, 7, 2)
        System.arraycopy(ZvtUtils.amountToBCD(amount), 0, commandData, 10, 6)
        return start(commandData, onDisplay, onPrintBlock)
    }

    suspend fun refund(
        amount: String,
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        // 06 31: Passwort, Betrag (BMP 04) ab Index 7
        val commandData = byteArrayOf(0x06, 0x31, 0x0A, 0x00, 0x00, 0x00, 0x04, 0, 0, 0, 0, 0, 0)
        // The amount fills indices 7 to 12, right after the 0x04 tag at index 6.
        System.arraycopy(ZvtUtils.amountToBCD(amount), 0, commandData, 7, 6)
        return start(commandData, onDisplay, onPrintBlock)
    }

    suspend fun endOfDay(
        onDisplay: suspend (String) -> Unit = {},
        onPrintBlock: suspend (ZvtResult) -> Unit = { }
    ): ZvtResult {
        // Kassenschnitt 06 50 mit Passwort
        return start(byteArrayOf(0x06, 0x50, 0x03, 0x00, 0x00, 0x00), onDisplay, onPrintBlock)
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

                // Only result code 0 sets success. Any other code gets an error text, and code
                // 0x0FFF is looked up as 0xFFFF.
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
            // A failure while closing is only logged, so it never replaces the result already
            // built.
            try { communication.close() } catch (e: Exception) {
                Log.w(TAG, "close error", e)
            }
        }
        return result
    }

    companion object {
        private const val TAG = "ZvtProcessor"
    }
}
