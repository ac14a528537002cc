/*
 * Takes a camera preview photo, runs ML Kit Latin text recognition on it and returns the first
 * text line that fully matches a German plate pattern. The flow is callback driven: the photo
 * result feeds erkenne, and recognition success feeds liefere. Every dead end (no photo,
 * recognition failure, no matching line) goes through abbrechen, so the activity always finishes
 * with a result.
 */
package com.welvitro.zebrabridge

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Kennzeichen-Scanner: Foto mit der Kamera-App, Texterkennung mit ML Kit,
 * dann die Zeile, die ein deutsches Kennzeichen ist. Ergebnis-Extras:
 * kennzeichen (normalisiert), rohzeile, rohtext; nichts gefunden oder
 * abgebrochen: RESULT_CANCELED.
 */
class KennzeichenScanActivity : AppCompatActivity() {

    companion object {
        /** Unterscheidungszeichen (1-3 Buchstaben), 1-2 Buchstaben, 1-4 Ziffern, optional E/H */
        private val KENNZEICHEN = Regex("""([A-ZÄÖÜ]{1,3})[ -]+([A-Z]{1,2})[ -]*([1-9][0-9]{0,3})([EH]?)""")

        /** Sucht die erste Zeile, die ein Kennzeichen ist: (normalisiert, Zeile wie gelesen) */
        fun findeKennzeichen(text: String): Pair<String, String>? {
            for (zeile in text.lines()) {
                // Each line is trimmed and uppercased before matchEntire, so the whole line must
                // be the plate. Example: hh-ab12e gives the groups HH, AB, 12 and E, and the
                // result HH AB 12E. B AB 0123 fails because the digits must not start with 0.
                val treffer = KENNZEICHEN.matchEntire(zeile.trim().uppercase()) ?: continue
                val (bezirk, buchstaben, ziffern, zusatz) = treffer.destructured
                // The second value is the trimmed line as read, not uppercased.
                return "$bezirk $buchstaben $ziffern$zusatz" to zeile.trim()
            }
            return null
        }
    }

    private val fotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bild -> if (bild == null) abbrechen() else erkenne(bild) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The photo is launched only on first creation, so a recreated activity waits for the
        // pending result instead of starting another photo.
        if (savedInstanceState == null) fotoLauncher.launch(null)
    }

    private fun erkenne(bild: Bitmap) {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            .process(InputImage.fromBitmap(bild, 0))
            .addOnSuccessListener { text -> liefere(text.text) }
            .addOnFailureListener { e ->
                Log.e("Kennzeichen", "Texterkennung fehlgeschlagen", e)
                abbrechen()
            }
    }

    private fun liefere(rohtext: String) {
        val (kennzeichen, rohzeile) = findeKennzeichen(rohtext) ?: return abbrechen()
        setResult(RESULT_OK, Intent()
            .putExtra("kennzeichen", kennzeichen)
            .putExtra("rohzeile", rohzeile)
            .putExtra("rohtext", rohtext))
        finish()
    }

    private fun abbrechen() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
