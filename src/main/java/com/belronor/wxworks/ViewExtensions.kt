package com.belronor.wxworks

import android.view.View

/**
 * The dimension [id] in pixels.
 */
fun View.dimen(id: Int): Float = resources.getDimension(id)
