/*
 * Robolectric tests drive the printer tab of SettingsActivity, the pairing path of
 * BluetoothPrinterManager.connect and the Bluetooth check when MainActivity starts, all against
 * shadowed Bluetooth objects. Each test begins with a reset printer manager and an enabled
 * adapter. It builds fake devices with geraet and reads what the manager wrote to the printer
 * socket through gesendet. Printing and pairing finish off the main thread, so the tests wait via
 * warteBis for a toast, a connection or a receiver instead of asserting right after a click.
 */
package com.welvitro.zebrabridge

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AufzeichnendeWebView::class])
class DruckerTest {

    /**
     * The adapter comes from the application's BluetoothManager, and its shadow controls the
     * enabled state and the bonded device set.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * a is the printer address the tests select and read from; b is a second device that gets
     * hidden and shown again, or sent as a foreign device while pairing.
     */
    private val a = "00:11:22:33:44:55"
    private val b = "66:77:88:99:AA:BB"

    @Before
    fun vorbereiten() {
        // Resetting first keeps a connection or suppression flag from an earlier test out of the
        // shared instance that getInstance returns.
        druckerManagerZuruecksetzen()
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Devices are bonded unless gekoppelt is false, which koppeln uses to start the pairing path.
     */
    private fun geraet(adresse: String, name: String, gekoppelt: Boolean = true): BluetoothDevice =
        adapter.getRemoteDevice(adresse).also {
            shadowOf(it).setName(name)
            if (gekoppelt) shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }

    /** Was der Drucker-Socket bisher empfangen hat */
    private fun gesendet(): ByteArray {
        // Reading drains the sink, so each call returns only the bytes sent since the previous
        // call; the two language commands below are compared one at a time for this reason.
        val socket = adapter.getRemoteDevice(a).createRfcommSocketToServiceRecord(UUID.randomUUID())
        val sink = shadowOf(socket).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    /**
     * Clicking tabBtnPrinter makes the printer list and buttons the active tab before a test
     * touches them.
     */
    private fun einstellungen(useZpl: Boolean) = Robolectric.buildActivity(
        SettingsActivity::class.java,
        Intent(app, SettingsActivity::class.java).putExtra("use_zpl", useZpl)
    ).setup().get().also { it.findViewById<Button>(R.id.tabBtnPrinter).performClick() }

    /**
     * Every child of printerList must be a TextView, or the cast throws.
     */
    private fun zeilen(activity: SettingsActivity): List<TextView> {
        val liste = activity.findViewById<LinearLayout>(R.id.printerList)
        return (0 until liste.childCount).map { liste.getChildAt(it) as TextView }
    }

    /**
     * The toast is the only completion signal of the background print or command, so the test
     * waits for that exact string.
     */
    private fun klickUndWarte(activity: SettingsActivity, id: Int, toast: Int) {
        activity.findViewById<Button>(id).performClick()
        warteBis { ShadowToast.getTextOfLatestToast() == activity.getString(toast) }
    }

    @Test
    fun druckerWaehlenAusblendenUndTestdruckZpl() {
        shadowOf(adapter).setBondedDevices(setOf(geraet(a, "ZQ320"), geraet(b, "Kopfhoerer")))
        val activity = einstellungen(useZpl = true)
        assertEquals(2, zeilen(activity).size)
        // Selecting a row saves its address and prefixes that row with a check mark.
        zeilen(activity).first { a in it.text }.performClick()
        assertEquals(a, einstellungen().getPrinterAddress())
        assertTrue(zeilen(activity).first { a in it.text }.text.startsWith("✓"))

        // Long-clicking b hides it; each row ends with two spaces and the address, so the
        // remaining list reduces to [a].
        zeilen(activity).first { b in it.text }.performLongClick()
        assertEquals(listOf(a), zeilen(activity).map { it.text.toString().substringAfterLast("  ") })
        // With the switch on, hidden devices reappear with the suffix, and a second long click
        // unhides b, leaving an empty hidden set.
        activity.findViewById<Switch>(R.id.showHiddenSwitch).isChecked = true
        assertTrue(zeilen(activity).first { b in it.text }.text.endsWith("(ausgeblendet)"))
        zeilen(activity).first { b in it.text }.performLongClick()
        assertEquals(setOf<String>(), einstellungen().getHiddenPrinters())

        klickUndWarte(activity, R.id.testPrintButton, R.string.settings_printer_test_ok)
        val zpl = String(gesendet(), Charsets.UTF_8)
        // The ZPL test label opens with ^XA, closes with ^XZ, carries the address as field data,
        // and its umlauts survive UTF-8 decoding.
        assertTrue(zpl.startsWith("^XA^CI31"))
        assertTrue(zpl.contains("^FD$a^FS") && zpl.endsWith("^XZ") && zpl.contains("äöüß"))
        assertFalse(BluetoothPrinterManager.getInstance(app).autoReconnectSuppressed)
    }

    @Test
    fun testdruckKlartextUndDruckersprache() {
        // No bonded list is set up here; the printer is chosen by storing its address directly.
        geraet(a, "ZQ320")
        einstellungen().setPrinterAddress(a)
        val activity = einstellungen(useZpl = false)
        klickUndWarte(activity, R.id.testPrintButton, R.string.settings_printer_test_ok)
        val text = String(gesendet(), Charsets.UTF_8)
        assertTrue(text.startsWith("Fährpilot Testdruck äöüß\n$a\n") && text.endsWith("\n\n\n"))
        klickUndWarte(activity, R.id.langTextButton, R.string.settings_printer_lang_ok)
        // Each language button sends exactly one CRLF-terminated setvar line; gesendet already
        // drained the test print, so only this command is left.
        assertEquals("! U1 setvar \"device.languages\" \"line_print\"\r\n", String(gesendet(), Charsets.US_ASCII))
        klickUndWarte(activity, R.id.langZplButton, R.string.settings_printer_lang_ok)
        assertEquals("! U1 setvar \"device.languages\" \"zpl\"\r\n", String(gesendet(), Charsets.US_ASCII))
    }

    @Test
    fun testdruckOhneDruckerBluetoothAusUndVerbindungsfehler() {
        // Failures are checked in order: no stored printer, then Bluetooth off, then a socket
        // whose connect fails.
        val activity = einstellungen(useZpl = true)
        klickUndWarte(activity, R.id.testPrintButton, R.string.settings_printer_test_none)
        einstellungen().setPrinterAddress(a)
        geraet(a, "ZQ320")
        shadowOf(adapter).setEnabled(false)
        klickUndWarte(activity, R.id.testPrintButton, R.string.settings_printer_test_bt_off)
        shadowOf(adapter).setEnabled(true)
        val socket = adapter.getRemoteDevice(a).createRfcommSocketToServiceRecord(UUID.randomUUID())
        socket.close() // Drucker nicht erreichbar: connect() wirft
        klickUndWarte(activity, R.id.testPrintButton, R.string.settings_printer_test_failed)
        assertFalse(BluetoothPrinterManager.getInstance(app).isConnected())
    }

    /** Ein ungekoppelter Drucker wird gekoppelt; BondStateReceiver meldet das Ergebnis. */
    private fun koppeln(bondState: Int): Boolean {
        val device = geraet(a, "ZQ320", gekoppelt = false)
        // setCreatedBond(true) makes createBond report success, so connect waits for the bond
        // broadcast instead of giving up at once.
        shadowOf(device).setCreatedBond(true)
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        var ergebnis: Boolean? = null
        // connect blocks until pairing resolves, so it runs on its own thread while the test sends
        // the broadcasts.
        val t = thread { ergebnis = BluetoothPrinterManager.getInstance(app).connect(a) }
        // Broadcasts sent before BondStateReceiver is registered would be lost, so the test waits
        // for the registration.
        warteBis { shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BondStateReceiver } }
        // Zwischenstand und fremde Geraete beenden das Warten nicht
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(b))
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        // Idling delivers the two broadcasts, and the 200 ms sleep gives the thread time to end if
        // either had wrongly finished the wait.
        shadowOf(app.mainLooper).idle()
        Thread.sleep(200)
        assertTrue(t.isAlive)
        // Only this final state for the device decides the result: BOND_BONDED yields true and
        // BOND_NONE yields false.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState))
        warteBis { !t.isAlive }
        // The receiver is unregistered after either outcome.
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BondStateReceiver })
        return ergebnis!!
    }

    @Test
    fun koppelnGelingt() = assertTrue(koppeln(BluetoothDevice.BOND_BONDED))

    @Test
    fun koppelnAbgelehnt() = assertFalse(koppeln(BluetoothDevice.BOND_NONE))

    @Test
    fun gespeicherterDruckerVerbindetBeimStartBluetoothAusZeigtEinenDialog() {
        geraet(a, "ZQ320")
        // A mandant is stored so MainActivity does not stop at the mandant requirement, and the
        // stored printer address triggers a connect at start.
        einstellungen().apply { setMandant("kunde"); setDevUrl("http://127.0.0.1:4200"); setPrinterAddress(a) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        warteBis { BluetoothPrinterManager.getInstance(app).isConnected() }
        assertEquals(a, BluetoothPrinterManager.getInstance(app).connectedDeviceInfo?.address)
        main.finish()

        // After a reset with Bluetooth off, the next start shows the bluetooth_off dialog instead
        // of connecting.
        druckerManagerZuruecksetzen()
        shadowOf(adapter).setEnabled(false)
        val zweite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(zweite.getString(R.string.bluetooth_off_title), shadowOf(dialog).title)
        // Calling warnBluetoothOff again still leaves exactly one dialog showing, so repeated
        // warnings do not stack.
        zweite.warnBluetoothOff()
        shadowOf(zweite.mainLooper).idle()
        assertEquals(1, ShadowAlertDialog.getShownDialogs().count { it.isShowing })
    }
}
