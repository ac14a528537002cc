package com.welvitro.zebrabridge

/**
 * Stellt die Drucker-Sprache per SGD um (setvar device.languages). Verbindet ggf. selbst.
 * Liefert true bei erfolgreichem Senden, false bei Verbindungs-/Sendefehler.
 */
internal suspend fun setzeDruckerspracheSuccess(activity: SettingsActivity, address: String, sprache: String): Boolean {
    // Reuse the connection only if it targets this address and is still open. Otherwise connect
    // first.
    val connected = activity.printerManager.connectedDeviceInfo?.address == address && activity.printerManager.isConnected()
    if (!connected && !activity.printerManager.connect(address)) return false
    // Ends in CRLF. Sent as US-ASCII, so non-ASCII characters in sprache do not arrive unchanged.
    val sgd = "! U1 setvar \"device.languages\" \"$sprache\"\r\n"
    return activity.printerManager.printRaw(sgd.toByteArray(Charsets.US_ASCII))
}
