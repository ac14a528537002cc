/*
 * Exposes single Android platform operations (two casts, three constructor calls and one getter)
 * as static methods that callers reach through this object. The methods keep no state and do not
 * depend on each other, so they can be called in any order.
 */
package androidx.core.os

import android.graphics.ImageDecoder
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.os.OutcomeReceiver
import android.view.WindowInsets
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun castToHeaderDecodedListener(o: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // A null argument yields null, while a non-null object that is not a header listener
        // throws ClassCastException.
        return o as ImageDecoder.OnHeaderDecodedListener?
    }

    @JvmStatic
    fun newMultiResolutionStreamInfo(
        width: Int, height: Int,
        physicalCameraId: String
    ): MultiResolutionStreamInfo {
        // The arguments reach the platform constructor unchanged, with no checks of their own.
        return MultiResolutionStreamInfo(width, height, physicalCameraId)
    }

    @JvmStatic
    fun castToOutcomeReceiver(o: Any?): OutcomeReceiver<*, *>? {
        // The type arguments are star-projected, so only the raw interface is checked at runtime.
        return o as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    fun newWindowInsetsBuilder(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }

    @JvmStatic
    fun newUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        // The dialog parameter is a non-null type, so no null check is made before the property
        // read.
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun doNothing() {}
}
