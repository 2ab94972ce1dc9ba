// Stand-in for MapLibre Android (a native map renderer whose tiles come from the internet).
package com.mapbox.mapboxsdk

import android.content.Context

object Mapbox {
    @JvmStatic
    fun getInstance(context: Context): Mapbox = this
}
