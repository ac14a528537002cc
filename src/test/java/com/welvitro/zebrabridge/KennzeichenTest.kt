/*
 * Tests licence-plate recognition: the text rule findeKennzeichen, the scanner activity's reaction
 * to a cancelled camera shot, and how MainActivity hands a scan result or a cancellation to the
 * web app as JavaScript calls.
 */
package com.welvitro.zebrabridge

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AufzeichnendeWebView::class])
class KennzeichenTest {

    @Test
    fun kennzeichenRegel() {
        // Only the plate line is picked from several lines. The result pairs the normalised plate
        // with the raw line, so upper case and single spaces come out even from "m xy12e".
        val text = "Autohaus Meier\nTel. 030 1234\nB-AB 1234\nD"
        assertEquals("B AB 1234" to "B-AB 1234", KennzeichenScanActivity.findeKennzeichen(text))
        assertEquals("M XY 12E" to "m xy12e", KennzeichenScanActivity.findeKennzeichen("m xy12e"))
        assertEquals("HH A 1" to "HH - A 1", KennzeichenScanActivity.findeKennzeichen("HH - A 1"))
        assertEquals("LÖ ZZ 999H", KennzeichenScanActivity.findeKennzeichen("Kennz.\nLÖ ZZ 999H")?.first)
        // None of these lines may count as a plate: a time, a four-letter prefix, five digits, or
        // a number with a leading zero. So the whole text gives null.
        assertNull(KennzeichenScanActivity.findeKennzeichen("Parkschein 12:40\nABCD EF 12\nB AB 12345\nB AB 0123"))
    }

    @Test
    fun abgebrochenesFotoBeendetOhneErgebnis() {
        val scanner = Robolectric.buildActivity(KennzeichenScanActivity::class.java).setup().get()
        // Setting up the scanner starts the camera at once, so its intent is already queued.
        val kamera = shadowOf(scanner).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kamera.action)
        shadowOf(scanner).receiveResult(kamera, Activity.RESULT_CANCELED, null)
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }

    @Test
    fun ergebnisUndAbbruchErreichenDieWebApp() {
        einstellungen().apply { setMandant("kunde"); setDevUrl("http://127.0.0.1:4200") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        // Clears intents started during start-up, so nextStartedActivity below returns the
        // scanner's intent.
        shadowOf(main).clearNextStartedActivities()

        main.launchKennzeichenScanner()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent()
            .putExtra("kennzeichen", "B AB 1234").putExtra("rohzeile", "B-AB 1234").putExtra("rohtext", "x\nB-AB 1234"))
        // The three extras come back as one JSON object argument; the newline inside rohtext must
        // show up escaped as \n in the script.
        assertTrue(main.webView().skripte().contains(
            "window.onKennzeichenScanned({\"kennzeichen\":\"B AB 1234\",\"rohzeile\":\"B-AB 1234\",\"rohtext\":\"x\\nB-AB 1234\"})"))

        main.launchKennzeichenScanner()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertTrue(main.webView().skripte().last().startsWith("window.onKennzeichenCancelled"))
    }
}
