/*
 * Wraps one TCP socket. connect opens it with a timeout, startReading pushes incoming bytes to
 * callbacks from a background coroutine, write sends bytes, and close tears both down. The socket
 * and reader job are shared fields, so startReading and write do nothing useful until connect
 * succeeds. close resets the client so that it can connect again.
 */
package com.welvitro.zebrabridge.zvt

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ZvtSocketClient {

    companion object {
        private const val TAG = "ZvtSocket"
    }

    /**
     * SupervisorJob keeps one failed reader coroutine from cancelling the scope, so later
     * startReading calls can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var socket: Socket? = null
    private var readerJob: Job? = null

    fun isConnected(): Boolean = socket?.isConnected == true && socket?.isClosed == false

    suspend fun connect(host: String, port: Int, timeoutMs: Int = 3000): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Drops any earlier connection and its reader before opening the new one.
                close()
                val s = Socket()
                s.connect(InetSocketAddress(host, port), timeoutMs)   // Connect timeout
                socket = s
                true
            } catch (e: Exception) {
                Log.e(TAG, "connect error to $host:$port", e)
                socket = null
                false
            }
        }

    fun close() {
        try {
            readerJob?.cancel()
            readerJob = null
            socket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "close error: ${e.message}")
        } finally {
            socket = null
        }
    }

    fun startReading(onData: (ByteArray) -> Unit, onError: (Throwable) -> Unit) {
        val s = socket ?: return
        readerJob = scope.launch {
            try {
                val input = s.getInputStream()
                val buf = ByteArray(4096)
                // The loop checks the shared field rather than s, so once close() nulls it the
                // loop stops. A read that is blocked at that moment throws instead, and the
                // exception reaches onError.
                while (isConnected()) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    // Copies only the filled part, because buf is reused by the next read.
                    onData(buf.copyOfRange(0, n))
                }
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    suspend fun write(data: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            val s = socket ?: return@withContext false
            s.getOutputStream().write(data)
            s.getOutputStream().flush()
            true
        } catch (e: Exception) {
            Log.e(TAG, "write error", e)
            false
        }
    }
}
