/*
 * Wraps single casts, constructor calls and property reads on newer platform types in static
 * one-line functions, keeping no state and needing no call order.
 */
package androidx.core.os

import android.content.ClipData
import android.graphics.ImageDecoder
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsets
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedDispatcher

import androidx.activity.ComponentDialog

// Outlined casts, constructors and calls for newer platform APIs.
object `Profiling$$ExternalSyntheticApiModelOutline0` {
    /**
     * Throws ClassCastException when the argument is not this listener type.
     */
    @JvmStatic
    fun m(any: Any): ImageDecoder.OnHeaderDecodedListener =
        any as ImageDecoder.OnHeaderDecodedListener

    /**
     * Type arguments are star-projected, so the cast checks only the raw type.
     */
    @JvmStatic
    fun m_2(any: Any): OutcomeReceiver<*, *> =
        any as OutcomeReceiver<*, *>

    @JvmStatic
    fun m(paint: TextPaint): PrecomputedText.Params.Builder =
        PrecomputedText.Params.Builder(paint)

    @JvmStatic
    fun m(clip: ClipData, source: Int): ContentInfo.Builder =
        ContentInfo.Builder(clip, source)

    /**
     * Copies an existing ContentInfo into a new builder, whereas the overload above starts from a
     * clip and source.
     */
    @JvmStatic
    fun m(contentInfo: ContentInfo): ContentInfo.Builder =
        ContentInfo.Builder(contentInfo)

    @JvmStatic
    fun m(): WindowInsets.Builder = WindowInsets.Builder()

    /**
     * Creates the exception without throwing it.
     */
    @JvmStatic
    fun m_3(): InspectionCompanion.UninitializedPropertyMapException =
        InspectionCompanion.UninitializedPropertyMapException()

    /**
     * Only reads the dialog's dispatcher and registers no callback.
     */
    @JvmStatic
    fun m(dialog: ComponentDialog): OnBackInvokedDispatcher =
        dialog.onBackInvokedDispatcher

    @JvmStatic
    fun m_4() = Unit
}
