package com.welvitro.zebrabridge

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Druckt einen Testbon (ZPL oder Klartext je nach Intent-Extra "use_zpl") über den PrinterManager
 * der Activity. Verbindet ggf. selbst. Liefert true bei erfolgreichem Senden, false bei
 * Verbindungs-/Sendefehler.
 */
internal suspend fun testPrintSuccess(activity: SettingsActivity, address: String): Boolean {
    val connected = activity.printerManager.connectedDeviceInfo?.address == address && activity.printerManager.isConnected()
    if (!connected && !activity.printerManager.connect(address)) return false
    val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY)
    val ts = fmt.format(Date())
    // A missing extra defaults to ZPL.
    val useZpl = activity.intent.getBooleanExtra("use_zpl", true)
    // Both variants print the address and a German-format timestamp, e.g. 05.03.2024 14:07:09.
    // Plain text ends with newlines to advance paper past the last line.
    val bon = if (useZpl) {
        "^XA^CI31^LL160^FO20,15^A0N,35,35^FDFährpilot Testdruck äöüß^FS" +
            "^FO20,60^A0N,25,25^FD$address^FS" +
            "^FO20,95^A0N,25,25^FD$ts^FS" +
            "^XZ"
    } else {
        "Fährpilot Testdruck äöüß\n$address\n$ts\n\n\n"
    }
    return activity.printerManager.print(bon)
}
