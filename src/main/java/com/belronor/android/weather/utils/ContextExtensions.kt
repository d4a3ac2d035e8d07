package com.belronor.android.weather.utils

import android.content.Context

/**
 * The screen's width in pixels.
 */
fun Context.getScreenWidth(): Int = resources.displayMetrics.widthPixels
