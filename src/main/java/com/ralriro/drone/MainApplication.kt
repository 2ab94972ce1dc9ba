package com.ralriro.drone

import android.app.Application
import android.content.Context
import com.cySdkyc.clx.Helper

class MainApplication : Application() {

    override fun attachBaseContext(base: Context) {
        // The helper is installed only after super.attachBaseContext has set the base context.
        super.attachBaseContext(base)
        // Installed with the application itself as soon as the base context is attached.
        Helper.install(this)
    }
}
