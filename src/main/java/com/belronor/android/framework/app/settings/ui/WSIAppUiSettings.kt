package com.belronor.android.framework.app.settings.ui

import android.content.Context

/**
 * The app's UI settings, read from its stored settings.
 */
class WSIAppUiSettings(context: Context) {

    /**
     * The tests write "first_user_experience_flow_passed" into this same file to mark the flow as
     * passed.
     */
    private val preferences = context.getSharedPreferences("wsi_app_ui_settings", Context.MODE_PRIVATE)

    /**
     * False until the first user experience flow has been stored as passed.
     */
    val isFirstUserExperienceFlowPassed: Boolean
        get() = preferences.getBoolean("first_user_experience_flow_passed", false)
}
