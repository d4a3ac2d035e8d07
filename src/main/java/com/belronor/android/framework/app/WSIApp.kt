package com.belronor.android.framework.app

import android.app.Application
import android.content.Context

import com.belronor.android.framework.app.settings.SettingsManager

/**
 * The app's Application: hands out system services and the app's settings.
 */
class WSIApp : Application() {

    companion object {
        /**
         * Throws ClassCastException when the application context is not a WSIApp.
         */
        fun from(context: Context): WSIApp = context.applicationContext as WSIApp
    }

    /**
     * Built on first access, so no settings are read until something asks for them.
     */
    val settingsManager by lazy { SettingsManager(this) }

    /**
     * Returns the system service [name] as the asked type, failing at once when it is of another.
     */
    inline fun <reified T> getSafeService(name: String): T = getSystemService(name) as T
}
