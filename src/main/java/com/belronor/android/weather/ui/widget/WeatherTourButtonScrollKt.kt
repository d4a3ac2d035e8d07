package com.belronor.android.weather.ui.widget

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

fun View.boundsContains(x: Int, y: Int): Boolean {
    val bounds = Rect()
    // Global visible rect is in screen coordinates, which is why callers test it against rawX and
    // rawY.
    getGlobalVisibleRect(bounds)
    return bounds.contains(x, y)
}

fun View.boundsContainsXY(event: MotionEvent): Boolean {
    // Raw coordinates are truncated to Int for Rect.contains.
    return boundsContains(event.rawX.toInt(), event.rawY.toInt())
}
