// Stand-in for the DJI SDK's application helper, which loads its native code; here it does nothing.
package com.cySdkyc.clx

import android.app.Application

object Helper {
    @JvmStatic
    fun install(app: Application) = Unit
}
