package com.belronor.android.weather.ui.widget

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

fun View.boundsContains(x: Int, y: Int): Boolean {
    val bounds = Rect()
    // Global visible rect is in window coordinates. It is moved by the window's place on the
    // screen, because callers test it against rawX and rawY.
    getGlobalVisibleRect(bounds)
    val onScreen = IntArray(2).also { getLocationOnScreen(it) }
    val inWindow = IntArray(2).also { getLocationInWindow(it) }
    bounds.offset(onScreen[0] - inWindow[0], onScreen[1] - inWindow[1])
    return bounds.contains(x, y)
}

fun View.boundsContainsXY(event: MotionEvent): Boolean {
    // Raw coordinates are truncated to Int for Rect.contains.
    return boundsContains(event.rawX.toInt(), event.rawY.toInt())
}
