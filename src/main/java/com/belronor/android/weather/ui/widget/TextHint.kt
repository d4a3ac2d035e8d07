package com.belronor.android.weather.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * The hint bubble under the classic weather tour button. Its text comes from the layout.
 */
class TextHint(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    fun showWithAnimation() {
        // Alpha is zeroed before the view turns visible, so the hint fades in instead of flashing
        // at full opacity.
        alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).duration = 300
    }
}
