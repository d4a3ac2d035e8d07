/*
 * Names the two styles of weather tour button that MainActivity can show.
 */
package com.belronor.android.framework.app.ui

enum class UITheme {
    CLASSIC,
    CAROUSEL
}
