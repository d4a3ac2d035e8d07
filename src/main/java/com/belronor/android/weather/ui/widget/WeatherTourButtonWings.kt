package com.belronor.android.weather.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The labelled wings that open on both sides of the centred carousel button. The view itself stays
 * VISIBLE: the wings open and close by scaling out from and back into its centre.
 */
class WeatherTourButtonWings(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var wingsVisible = false
        private set

    init {
        // Starts closed at scale 0, so the first open grows out from the centre.
        hideWings()
    }

    fun hideWings() {
        wingsVisible = false
        // Cancelling first stops a running open from overwriting the jump to 0.
        animate().cancel()
        scaleX = 0f
    }

    fun showWings() {
        wingsVisible = true
        animate().cancel()
        scaleX = 1f
    }

    fun animateWings() {
        wingsVisible = true
        // Scales from wherever the view stands now, up to 1 over 400 ms.
        animate().scaleX(1f).duration = 400
    }
}
