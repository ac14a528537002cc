/*
 * Renders the WebView's current contents into a new bitmap on each beruehrung call and keeps the
 * last five, recycling the oldest when a sixth arrives. The deque is guarded by its own lock.
 */
package com.welvitro.zebrabridge

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView

/**
 * Haelt bei jeder Beruehrung das aktuelle Bild der WebView fest, in einem
 * kleinen Ring der letzten Bilder.
 */
class FrameRecorder(private val activity: Activity, private val webView: WebView) {

    companion object {
        private const val MAX_BILDER = 5
    }

    private val bilder = ArrayDeque<Bitmap>()

    fun beruehrung() {
        // Bitmap.createBitmap throws for zero width or height, so nothing is captured before
        // layout or while the activity is finishing.
        if (activity.isFinishing || webView.width <= 0 || webView.height <= 0) return
        val bild = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
        webView.draw(Canvas(bild))
        synchronized(bilder) {
            if (bilder.size >= MAX_BILDER) bilder.removeFirst().recycle()
            bilder.addLast(bild)
        }
    }
}
