/*
 * Watches bond-state broadcasts for one Bluetooth device and records the outcome in a shared flag
 * before counting down a latch. A thread waiting on that latch can then read the flag to learn
 * whether bonding succeeded.
 */
package com.welvitro.zebrabridge

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class BondStateReceiver(
    private val device: BluetoothDevice,
    private val gebondet: Ref.BooleanRef,
    private val latch: CountDownLatch
) : BroadcastReceiver() {

    // Releases the latch once the device is either bonded or bonding has failed
    override fun onReceive(context: Context?, intent: Intent?) {
        val geraet = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // Broadcasts about other devices, or with no device extra, are ignored.
        if (geraet?.address != device.address) return

        // Intermediate states such as BOND_BONDING match no branch, so the latch stays closed
        // until bonding finishes or fails.
        when (intent?.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
            BluetoothDevice.BOND_BONDED -> {
                gebondet.element = true
                latch.countDown()
            }
            BluetoothDevice.BOND_NONE -> {
                gebondet.element = false
                latch.countDown()
            }
        }
    }
}
