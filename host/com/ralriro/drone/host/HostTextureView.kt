// The host's TextureView surface (start command only): Robolectric gives a TextureView no layer, so
// nothing drawn on it is kept. Here what is drawn on the locked canvas stays in a bitmap of the
// view's size, and getBitmap returns a copy of it, as Android's surface does.
package com.ralriro.drone.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView

@Implements(TextureView::class)
class HostTextureView : ShadowTextureView() {

    @RealObject
    private lateinit var view: TextureView
    private var surface: Bitmap? = null

    @Implementation
    protected fun lockCanvas(): Canvas? {
        if (!view.isAvailable || view.width == 0 || view.height == 0) return null
        val bitmap = surface?.takeIf { it.width == view.width && it.height == view.height }
            ?: Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { surface = it }
        return Canvas(bitmap)
    }

    @Implementation
    protected fun unlockCanvasAndPost(canvas: Canvas) = Unit

    @Implementation
    protected fun getBitmap(): Bitmap? = surface?.copy(Bitmap.Config.ARGB_8888, false)
}
