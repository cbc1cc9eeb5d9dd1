/*
 * Loads the stored preferences at process start, before any screen reads them.
 */
package com.jj.recharge

import android.app.Application
import com.jj.recharge.utils.Prefs

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
