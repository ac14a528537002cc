package com.welvitro.zebrabridge

/**
 * Startet den WLAN-Scan der Activity.
 */
internal suspend fun runWifiScanOnce(activity: SettingsActivity) {
    // This only delegates. All scan behaviour lies in runWifiScan.
    activity.runWifiScan()
}
