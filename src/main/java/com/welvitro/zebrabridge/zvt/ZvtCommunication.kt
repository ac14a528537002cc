/*
 * Sends one command to the terminal and suspends until its outcome is known. Incoming chunks are
 * appended to a shared buffer on a one-at-a-time coroutine scope. Each complete message is cut off
 * by its length and dispatched by its class and type bytes. Intermediate messages are
 * acknowledged, and receipt text is gathered into one result. A completion, an abort, a negative
 * response, a socket error or the T4 watchdog completes the deferred that doCommunication awaits.
 * buffer, result and resultDeferred are reset on every call, so two doCommunication calls must not
 * overlap.
 */
package com.welvitro.zebrabridge.zvt

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ZVT-Kommunikation mit dem Terminal.
 *
 * Empfangspuffer zusammensetzen, Zwischennachrichten quittieren,
 * Belegtexte (06D3/06D1) sammeln und 06 0F / 06 1E / 84 als Abschluss auswerten.
 */
class ZvtCommunication(private val socket: ZvtSocketClient) {

    companion object { private const val TAG = "ZvtComm" }

    /**
     * SupervisorJob keeps one failing child from cancelling the watchdog or later parsing.
     * One at a time: chunks are appended and parsed in the order they arrived.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    /**
     * Holds bytes received but not yet consumed as a complete message; a partial message stays
     * here until the next chunk arrives.
     */
    private var buffer = ByteArray(0)
    /**
     * Collects everything from one command's replies. commandResultCode starts at 0xFFF and is
     * changed only by a logoff ACK, 06 0F (both 0) or 84 (0x0084).
     */
    private var result = ZvtResult()
    private var resultDeferred: CompletableDeferred<ZvtResult>? = null
    /**
     * True when the command starts with 06 02; only then does a plain 80 ACK finish the exchange.
     */
    private var logoffCommand = false
    private var displayCallback: (suspend (String) -> Unit)? = null
    private var printBlockCallback: (suspend (ZvtResult) -> Unit)? = null

    /** Zeitpunkt des letzten eingehenden Datenblocks; für den T4-Watchdog. */
    private var timeLastReceivedData = 0L
    private var timeoutJob: Job? = null
    /**
     * Elapsed time is taken in whole seconds and must exceed this, so the watchdog fires at 181 s
     * of silence at the earliest.
     */
    private val timeoutT4Seconds = 180L

    private val ACK = byteArrayOf(0x80.toByte(), 0x00, 0x00)

    suspend fun connect(host: String, port: Int): Boolean = socket.connect(host, port)

    /**
     * Only stops the watchdog; a pending doCommunication is not completed here.
     */
    fun close() {
        timeoutJob?.cancel()
        socket.close()
    }

    /**
     * ECR=>PT Nachricht senden und auf Ergebnis warten.
     * [onDisplay] wird bei jedem Display-Text (04FF) aufgerufen.
     */
    suspend fun doCommunication(
        command: ByteArray,
        onDisplay: suspend (String) -> Unit,
        onPrintBlock: suspend (ZvtResult) -> Unit,
    ): ZvtResult {
        // A fresh result per call keeps receipt text and codes from the previous command out of
        // this one.
        result = ZvtResult().apply {
            protocolError = false
            commandResultCode = 0xFFF
        }
        buffer = ByteArray(0)
        displayCallback = onDisplay
        printBlockCallback = onPrintBlock

        // The size check guards the access to index 1 for one-byte commands.
        logoffCommand = command.size > 1 &&
            command[0] == 0x06.toByte() && command[1] == 0x02.toByte()

        val deferred = CompletableDeferred<ZvtResult>()
        resultDeferred = deferred
        // Starts the T4 clock at send time, so silence is measured from the write even before any
        // reply arrives.
        timeLastReceivedData = System.currentTimeMillis()

        // The handlers are registered before the command is written, so a reply that arrives
        // immediately already finds them.
        socket.startReading(
            onData = { chunk -> onSocketData(chunk) },
            onError = { err ->
                Log.e(TAG, "socket error", err)
                if (resultDeferred?.isActive == true) {
                    // Only acts while the caller is still waiting, so a late error does not mark
                    // an already returned result.
                    result.protocolError = true
                    resultDeferred?.complete(result)
                }
            },
        )

        Log.d(TAG, "ECR => PT: ${ZvtUtils.byteArrayToHex(command, " ")}")

        // On a failed write the call returns at once without starting the watchdog.
        if (!socket.write(command)) {
            result.protocolError = true
            return result
        }

        startTimeoutWatchdog()
        return deferred.await()
    }

    /** Eingehende Daten an den Puffer hängen und verarbeiten */
    private fun onSocketData(chunk: ByteArray) {
        Log.d(TAG, "PT => ECR: ${ZvtUtils.byteArrayToHex(chunk, " ")}")
        synchronized(this) {
            timeLastReceivedData = System.currentTimeMillis()
            scope.launch {
                buffer += chunk
                processBuffer()
            }
        }
    }

    private suspend fun processBuffer() {
        try {
            // Consumes every complete message in the buffer. Example: with 8 bytes buffered and a
            // length of 3, 3 bytes are handled, 5 remain, and the loop checks again.
            while (checkBufferComplete()) {
                val msgLen = ZvtUtils.getLength(buffer)
                if (msgLen in 1..buffer.size) {
                    val msg = buffer.copyOfRange(0, msgLen)
                    buffer = buffer.copyOfRange(msgLen, buffer.size)
                    handleCommand(msg)
                } else break
            }
        } catch (e: Exception) {
            Log.e(TAG, "processBuffer error", e)
        }
    }

    private fun checkBufferComplete(): Boolean {
        // Two bytes or fewer are never treated as complete; the length is read only from a longer
        // buffer.
        if (buffer.size <= 2) return false
        val need = ZvtUtils.getLength(buffer)
        // A length of 0 or one larger than the bytes present means the message is still
        // incomplete.
        return need in 1..buffer.size
    }

    // ──────────────────────────────────────────────────────────────────────
    // Nachrichten-Dispatch
    // ──────────────────────────────────────────────────────────────────────
    private suspend fun handleCommand(command: ByteArray) {
        val class1 = command[0].toInt() and 0xFF
        val type = command[1].toInt() and 0xFF

        // 80 ACK: schließt nur einen Logoff ab
        if (class1 == 0x80) {
            // For any other command an ACK is ignored, and the exchange continues with the
            // terminal's further messages.
            if (logoffCommand) {
                result.commandResultCode = 0x0000
                completeResult()
            }
            return
        }
        // 84 Negative Antwort
        if (class1 == 0x84) {
            Log.e(TAG, "84 negative Response: ${ZvtUtils.byteArrayToHex(command, " ")}")
            result.protocolError = true
            result.commandResultCode = 0x0084
            completeResult()
            return
        }

        when {
            // 04 0F Bitmaps
            class1 == 0x04 && type == 0x0F -> {
                ZvtResponseProcessor.processBitmaps040F(command, result)
                writeAck()
            }
            // 06 0F Bitmap-Completion (= Abschlussergebnis)
            class1 == 0x06 && type == 0x0F -> {
                // The ACK goes out before completion, so the terminal is acknowledged before the
                // waiting caller resumes.
                writeAck()
                result.commandResultCode = 0x0000
                ZvtResponseProcessor.processBitmapsCompletion060F(command, result)
                completeResult()
            }
            // 06 1E Abbruch per Bitmap
            class1 == 0x06 && type == 0x1E -> {
                writeAck()
                ZvtResponseProcessor.processBitmapsAbort061E(command, result)
                completeResult()
            }
            // 06 D3 Text-Block: an die Belege anhängen, Block melden und quittieren
            class1 == 0x06 && type == 0xD3 -> {
                // Each block is parsed into its own result, so the callback sees only this block's
                // text while result keeps the concatenation of all blocks.
                val block = ZvtResult()
                ZvtResponseProcessor.processPrintTextBlock06D3(command, block)
                if (block.merchantReceipt.isNotEmpty())
                    result.merchantReceipt = result.merchantReceipt + block.merchantReceipt
                if (block.customerReceipt.isNotEmpty())
                    result.customerReceipt = result.customerReceipt + block.customerReceipt
                if (block.administrationReceipt.isNotEmpty())
                    result.administrationReceipt = result.administrationReceipt + block.administrationReceipt
                // The callback is awaited before the ACK, so a slow handler delays the
                // acknowledgement to the terminal.
                printBlockCallback?.invoke(block)
                writeAck()
            }
            // 06 D1 Einfache Drucklinien — gleiches Akkumulationsmuster
            class1 == 0x06 && type == 0xD1 -> {
                val block = ZvtResult()
                ZvtResponseProcessor.processPrintLine06D1(command, block)
                if (block.merchantReceipt.isNotEmpty())
                    result.merchantReceipt = result.merchantReceipt + block.merchantReceipt
                if (block.customerReceipt.isNotEmpty())
                    result.customerReceipt = result.customerReceipt + block.customerReceipt
                if (block.administrationReceipt.isNotEmpty())
                    result.administrationReceipt = result.administrationReceipt + block.administrationReceipt
                printBlockCallback?.invoke(block)
                writeAck()
            }
            // 04 FF Display-Text
            class1 == 0x04 && type == 0xFF -> {
                val txt = ZvtResponseProcessor.process04FF(command)
                displayCallback?.invoke(txt)
                writeAck()
            }
            else -> {
                // Unknown messages get no ACK and do not complete the exchange.
                Log.w(TAG, "Unbehandeltes Kommando: ${ZvtUtils.byteArrayToHex(command, " ")}")
            }
        }
    }

    private suspend fun writeAck() {
        Log.d(TAG, "ECR => PT: ${ZvtUtils.byteArrayToHex(ACK, " ")}")
        socket.write(ACK)
    }

    private fun completeResult() {
        timeoutJob?.cancel()
        // Only the first completion counts; later calls find the deferred inactive and change
        // nothing.
        resultDeferred?.takeIf { it.isActive }?.complete(result)
    }

    /**
     * T4-Watchdog: Ab T4 Sekunden ohne eingehende Daten wird der Auftrag mit
     * Protokollfehler abgeschlossen. Die Uhr wird bei jedem empfangenen Datenblock
     * zurückgesetzt (onSocketData).
     */
    private fun startTimeoutWatchdog() {
        // Cancels a watchdog left over from a previous command before starting a new one.
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            // The loop stops on its own once any path has completed the deferred.
            while (resultDeferred?.isActive == true) {
                delay(1_000)
                // Example: last data at 0 ms, now 181 500 ms gives 181, which is over 180, so the
                // exchange ends with a protocol error.
                val elapsed = (System.currentTimeMillis() - timeLastReceivedData) / 1000
                if (elapsed > timeoutT4Seconds) {
                    Log.e(TAG, "T4 timeout (${timeoutT4Seconds}s) abgelaufen")
                    result.protocolError = true
                    completeResult()
                    return@launch
                }
            }
        }
    }

}
