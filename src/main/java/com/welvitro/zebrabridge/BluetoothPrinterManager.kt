/*
 * Keeps one process-wide RFCOMM connection to a Bluetooth printer and sends raw bytes over it.
 * connect closes any previous socket, bonds an unbonded device by waiting on a bond-state
 * broadcast, then opens the socket, and printRaw writes to that socket. connect, printRaw and
 * disconnect are synchronized on the instance, so a send never overlaps a reconnect. Every connect
 * or send failure ends in disconnect, which leaves isConnected false.
 */
package com.welvitro.zebrabridge

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Verbindung zum Bluetooth-Drucker (RFCOMM, Serial Port Profile). Eine Instanz
 * je Prozess; MainActivity und die Einstellungen teilen sich die Verbindung.
 */
@SuppressLint("MissingPermission")
class BluetoothPrinterManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "PrinterManager"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /** Wie lange auf das Koppeln gewartet wird */
        private const val KOPPELN_TIMEOUT_S = 30L

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each building one.
         */
        @Volatile private var instanz: BluetoothPrinterManager? = null

        fun getInstance(context: Context): BluetoothPrinterManager =
            instanz ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds on to the
                // calling Activity.
                instanz ?: BluetoothPrinterManager(context.applicationContext).also { instanz = it }
            }
    }

    data class DeviceInfo(val name: String?, val address: String)

    /** Gesetzt, solange die Einstellungen die Verbindung selbst nutzen: dann
     * verbindet die Schleife der MainActivity nicht neu. */
    @Volatile var autoReconnectSuppressed = false

    @Volatile var connectedDeviceInfo: DeviceInfo? = null
        private set

    @Volatile private var socket: BluetoothSocket? = null

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    fun isBluetoothAvailable(): Boolean = adapter != null

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    fun isConnected(): Boolean = socket?.isConnected == true

    /** Verbindet mit dem Drucker; ein noch nicht gekoppeltes Geraet wird zuerst gekoppelt. */
    @Synchronized
    fun connect(address: String): Boolean {
        val bt = adapter ?: return false
        if (!bt.isEnabled) return false
        // The old socket is closed first, so a failed attempt leaves no stale connection and
        // connectedDeviceInfo stays null until the new socket is up.
        disconnect()
        return try {
            val device = bt.getRemoteDevice(address)
            // Bonding is attempted only for a device that is not bonded yet. This early return
            // needs no cleanup because the socket was already cleared above.
            if (device.bondState != BluetoothDevice.BOND_BONDED && !koppeln(device)) {
                Log.w(TAG, "Koppeln mit $address fehlgeschlagen")
                return false
            }
            bt.cancelDiscovery()
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            s.connect()
            // The socket is stored only after connect returned, so isConnected and printRaw never
            // see a half-open socket.
            socket = s
            connectedDeviceInfo = DeviceInfo(device.name, device.address)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Verbindung zu $address fehlgeschlagen", e)
            disconnect()
            false
        }
    }

    /** createBond() und warten, bis BondStateReceiver gekoppelt oder abgelehnt meldet. */
    private fun koppeln(device: BluetoothDevice): Boolean {
        val gebondet = Ref.BooleanRef()
        val latch = CountDownLatch(1)
        // The receiver is registered before createBond, so a quick state change is not missed. It
        // is handed the flag and the latch to report through.
        val receiver = BondStateReceiver(device, gebondet, latch)
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
        try {
            if (!device.createBond()) return false
            // The await result is ignored: after a timeout the flag simply stays false unless the
            // receiver set it.
            latch.await(KOPPELN_TIMEOUT_S, TimeUnit.SECONDS)
            return gebondet.element
        } finally {
            // This runs on every path, including the early false return. runCatching swallows the
            // exception that unregisterReceiver throws for a receiver that is not registered.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    fun print(text: String): Boolean = printRaw(text.toByteArray(Charsets.UTF_8))

    /** Sendet die Bytes; true, wenn alles geschrieben wurde. */
    @Synchronized
    fun printRaw(bytes: ByteArray): Boolean {
        val s = socket ?: return false
        return try {
            s.outputStream.write(bytes)
            s.outputStream.flush()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Senden fehlgeschlagen", e)
            // A failed write drops the connection, so callers then see isConnected false and must
            // connect again.
            disconnect()
            false
        }
    }

    @Synchronized
    fun disconnect() {
        runCatching { socket?.close() }
        socket = null
        connectedDeviceInfo = null
    }
}
