/*
 * Hands a downloaded APK file to the system installer. It first checks that the app may request
 * package installs, and if not it opens that settings page instead.
 */
package com.welvitro.zebrabridge

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

internal class InstallApkAction(private val zbi: ZebraBridgeInterface, private val ziel: File) {
    fun run() {
        // Without the permission, the page is told why and the user must tap install again after
        // granting it; nothing here retries.
        if (!zbi.activity.packageManager.canRequestPackageInstalls()) {
            zbi.callJavaScript("window.onApkInstallFailed('Bitte einmalig \"Apps installieren\" erlauben (Seite öffnet sich) und dann erneut auf Installieren tippen')")
            zbi.activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${zbi.activity.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        val uri = FileProvider.getUriForFile(zbi.activity, "${zbi.activity.packageName}.fileprovider", ziel)
        zbi.callJavaScript("window.onApkInstallReady()")
        zbi.activity.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the FileProvider content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
    }
}
