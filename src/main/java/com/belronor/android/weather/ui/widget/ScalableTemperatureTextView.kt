/*
 * Fits a temperature string into the view's width. The setters store the text or the largest size
 * and ask for a new layout. onMeasure then shrinks a copy of the paint one px at a time, starting
 * from that size, until the text fits the width less the compound padding. It applies the result
 * before TextView measures itself. The debug flag only adds a red outline of that padded box in
 * onDraw.
 */
package com.belronor.android.weather.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

import com.belronor.android.weather.R

/**
 * Shows a temperature in degrees at the desired font size, shrunk until it fits the view's width.
 */
class ScalableTemperatureTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    /**
     * Starts at the size set by the layout or theme, in px; setDesiredFontSize replaces it.
     */
    private var desiredFontSize = textSize
    private var debugMode = false
    private val debugPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.RED
    }

    fun setTemperature(temperature: Int) {
        text = context.getString(R.string.temperature_format, temperature)
        requestLayout()
    }

    /**
     * The largest text size, in sp.
     */
    fun setDesiredFontSize(size: Float) {
        // Converted to px here so that onMeasure compares px with px; e.g. 30 sp at density 2 and
        // font scale 1 gives 60 px.
        desiredFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics)
        requestLayout()
    }

    /**
     * When on, the box the text is fitted into is outlined.
     */
    fun setDebugMode(on: Boolean) {
        debugMode = on
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit (UNSPECIFIED), the current text size is kept as it is.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft - compoundPaddingRight
            val measurePaint = TextPaint(paint).apply { textSize = desiredFontSize }
            // A copy of the paint is used, so the view's own size changes at most once per
            // measure. E.g. with 50 px available and text 70 px wide at 60 px, the size steps down
            // until measureText is at most 50. It stops at 1 px even if the text still overflows.
            while (measurePaint.textSize > 1f && measurePaint.measureText(text.toString()) > availableWidth) {
                measurePaint.textSize -= 1f
            }
            // The view's size is written only when the fitted size differs from the current one.
            if (measurePaint.textSize != textSize) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, measurePaint.textSize)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The outline is drawn after the text, so it sits on top of it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (debugMode) {
            canvas.drawRect(
                compoundPaddingLeft.toFloat(), compoundPaddingTop.toFloat(),
                (width - compoundPaddingRight).toFloat(), (height - compoundPaddingBottom).toFloat(),
                debugPaint
            )
        }
    }
}
