package com.belronor.android.framework.app.settings

import android.content.Context

/**
 * Hands out one settings object per settings class, each made from the app's context on first use.
 */
class SettingsManager(private val context: Context) {

    /**
     * Keyed by class, so each settings type is built once and the same object is returned after
     * that.
     */
    private val settings = HashMap<Class<*>, Any>()

    /**
     * Each settings class needs a public constructor taking only a Context; without one,
     * getConstructor throws.
     */
    fun <T : Any> getSettings(type: Class<T>): T = type.cast(
        settings.getOrPut(type) { type.getConstructor(Context::class.java).newInstance(context) }
    )
}
