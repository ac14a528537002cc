/*
 * Scans host addresses 1 to 254 of the given segment, moving a progress bar and adding one
 * clickable list row per find; clicking a row copies that IP. Every find increments the shared
 * counter funde, and when progress reaches total the counter decides whether "Kein Terminal
 * gefunden" is added. On an exception, the status gets an abort note, and the finally block resets
 * the UI either way.
 */
package com.welvitro.zebrabridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * Lauf der Geräte-Suche im Segment: jeder Fund wird als Zeile in die Liste gehängt (Klick kopiert
 * die IP), im finally werden Fortschritt, Button und Job zurückgesetzt.
 */
internal suspend fun runGeraeteScan(
    status: TextView,
    eigeneIpText: String,
    segment: String,
    eigene: String?,
    activity: SettingsActivity,
    progress: ProgressBar,
    btn: Button,
    funde: Ref.IntRef,
    liste: LinearLayout,
) {
    status.text = "Dieses Geraet: $eigeneIpText - suche in $segment.1-254 ..."
    // The warning appears only when the device's own network is known and differs from the
    // searched segment.
    if (eigene != null && eigene != segment) {
        status.append("\n! Achtung: Ihr Geraet ist im Netz $eigene, gesucht wird in $segment.")
    }
    try {
        GeraeteScanner.scanne(
            segment,
            activity.settings.getZvtPort(),
            onFortschritt = { done, total ->
                progress.progress = done
                if (done == total && funde.element == 0) status.append("\nKein Terminal gefunden.")
            },
            onFund = { f ->
                funde.element++
                val zeile = TextView(activity).apply {
                    // The identifier is added in parentheses only when kennung is not null.
                    text = "OK ${f.art}: ${f.ip}" + (f.kennung?.let { "  ($it)" } ?: "")
                    setPadding(0, 12, 0, 12)
                    setTextIsSelectable(true)
                    setOnClickListener {
                        val cb = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cb.setPrimaryClip(ClipData.newPlainText("ip", f.ip))
                        Toast.makeText(activity, "IP kopiert: ${f.ip}", Toast.LENGTH_SHORT).show()
                    }
                }
                liste.addView(zeile)
            },
        )
    } catch (_: Exception) {
        status.append("\nScan abgebrochen.")
    } finally {
        // This runs whether scanne returns or throws, so the activity's job reference is always
        // cleared.
        progress.visibility = View.GONE
        btn.setText(R.string.analyse_geraete_scan)
        activity.geraeteScanJob = null
    }
}
