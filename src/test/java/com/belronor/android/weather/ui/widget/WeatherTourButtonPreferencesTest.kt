/*
 * Checks WeatherTourButtonPreferences against Robolectric's application context. It covers the
 * defaults of a fresh file, and shows that a visit makes the button inactive and so stops the
 * wings. It then checks the count and interval conditions of getShowWings at their edges.
 */
package com.belronor.android.weather.ui.widget

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeatherTourButtonPreferencesTest {

    /**
     * Kotlin property syntax maps onto the Java getters and setters, e.g. showWingsCount to
     * getShowWingsCount and setShowWingsCount.
     */
    private val preferences = WeatherTourButtonPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun defaultsShowABigVisibleButtonWithIntroAndHintOnTheRight() {
        assertTrue(preferences.isButtonStateActive)
        assertEquals(View.VISIBLE, preferences.weatherTourButtonVisibility)
        assertTrue(preferences.animateButtonOnColdOrWarmStart)
        assertTrue(preferences.showHint)
        assertEquals(WeatherTourButtonScroll.BUTTON_POSITION_RIGHT, preferences.buttonPosition)
        assertEquals(0, preferences.showWingsCount)
        // The default last show time of 0 is far more than a day ago, so the wings are due.
        assertTrue(preferences.showWings)
    }

    @Test
    fun aVisitMakesTheButtonInactiveAndEndsTheWings() {
        preferences.markWeatherTourVisit()
        assertFalse(preferences.isButtonStateActive)
        assertFalse(preferences.showWings)
    }

    @Test
    fun wingsAreDueAfterADayUntilTheyHaveBeenShownTheMostTimes() {
        val day = WeatherTourButtonPreferences.MIN_WINGS_SHOW_INTERVAL_MS
        preferences.showWingsCount = WeatherTourButtonPreferences.MAX_WINGS_SHOW_COUNT - 1
        // The count is one under the maximum, but the last show is a minute short of a day old, so
        // the wings are not yet due.
        preferences.lastTimeWingsShown = System.currentTimeMillis() - day + 60000
        assertFalse(preferences.showWings)

        // Exactly a day meets the >= bound; the later currentTimeMillis inside getShowWings can
        // only make the gap larger.
        preferences.lastTimeWingsShown = System.currentTimeMillis() - day
        assertTrue(preferences.showWings)

        // At the maximum count the wings are off even though the interval is met.
        preferences.showWingsCount = WeatherTourButtonPreferences.MAX_WINGS_SHOW_COUNT
        assertFalse(preferences.showWings)
    }
}
