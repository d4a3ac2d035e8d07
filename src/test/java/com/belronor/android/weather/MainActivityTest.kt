/*
 * Drives MainActivity through Robolectric's ActivityController and checks the tour button through
 * its views, the shared WeatherTourButtonPreferences file and the shadow Vibrator and Toast. The
 * helpers find the button as the first child of the activity's container and advance the paused
 * main looper by fake time. They also send touch events to the button's clickable overlay at the
 * vertical centre of its frame. Several tests pause the Choreographer, so animations only move
 * when the looper is idled and intermediate frames can be sampled. Preferences written inside a
 * test shape each later start() in that test, since the file outlives each activity.
 */
package com.belronor.android.weather

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ViewFlipper

import java.time.Duration

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

import com.belronor.android.framework.app.ui.UITheme
import com.belronor.android.weather.ui.widget.ScalableTemperatureTextView
import com.belronor.android.weather.ui.widget.TextHint
import com.belronor.android.weather.ui.widget.WeatherTourButton
import com.belronor.android.weather.ui.widget.WeatherTourButtonClassic
import com.belronor.android.weather.ui.widget.WeatherTourButtonPreferences
import com.belronor.android.weather.ui.widget.WeatherTourButtonScroll
import com.belronor.android.weather.ui.widget.WeatherTourButtonWings

/**
 * The jobs, each run from MainActivity as the app starts, then the rules of the buttons that they
 * rest on. The screen is 320 px wide; the button is 72 px active and 48 px inactive.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /**
     * Both point at the same file the button uses, so writes here set up the next start and reads
     * check what the button stored.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    private val preferences = WeatherTourButtonPreferences(app)

    /**
     * setup() runs create, start and resume, so ON_START has reached the button before this
     * returns.
     */
    private fun start(theme: UITheme, temperature: Int = 21): ActivityController<MainActivity> =
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("uiTheme", theme.name).putExtra("temperature", temperature)
        ).setup()

    /**
     * Runs the tasks and animation frames that fall due on the main looper within ms of fake time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Goes from content to MainActivity's FrameLayout to the button, which onCreate adds as its
     * only child.
     */
    private val ActivityController<MainActivity>.button
        get() = (get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WeatherTourButton

    private fun <T : View> ActivityController<MainActivity>.view(id: Int): T = get().findViewById(id)

    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    /**
     * x and y are put into the event as given; y is the frame's centre in screen coordinates, so
     * callers also pass screen x values.
     */
    private fun touch(button: View, action: Int, x: Float, downTime: Long) {
        val frame = button.findViewById<View>(R.id.buttonFrame)
        val y = IntArray(2).also { frame.getLocationOnScreen(it) }[1] + frame.height / 2f
        button.findViewById<View>(R.id.clickableOverlay)
            .dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /**
     * E.g. a 72 px frame at screen x 124 gives 160, the middle of the 320 px screen.
     */
    private fun buttonCenterX(button: View): Float {
        val frame = button.findViewById<View>(R.id.buttonFrame)
        return IntArray(2).also { frame.getLocationOnScreen(it) }[0] + frame.width / 2f
    }

    /**
     * Down and up share one downTime, so they make one gesture; the 400 ms idle lets the click and
     * any move animation settle.
     */
    private fun tap(button: View, x: Float) {
        val downTime = SystemClock.uptimeMillis()
        touch(button, MotionEvent.ACTION_DOWN, x, downTime)
        touch(button, MotionEvent.ACTION_UP, x, downTime)
        idle(400)
    }

    /**
     * Presses at the button's centre and holds for 1 s, long enough for a long press. It then
     * moves to toX and ends with end (UP or CANCEL), and gives the snap 1 s to settle.
     */
    private fun drag(controller: ActivityController<MainActivity>, toX: Float, end: Int = MotionEvent.ACTION_UP) {
        val downTime = SystemClock.uptimeMillis()
        touch(controller.button, MotionEvent.ACTION_DOWN, buttonCenterX(controller.button), downTime)
        idle(1000)
        touch(controller.button, MotionEvent.ACTION_MOVE, toX, downTime)
        touch(controller.button, end, toX, downTime)
        idle(1000)
    }

    /** Wings are no longer due, but the tour is not visited: the carousel stays big. */
    private fun wingsShownForGood() {
        // At the maximum count getShowWings turns false while isButtonStateActive stays true.
        preferences.showWingsCount = WeatherTourButtonPreferences.MAX_WINGS_SHOW_COUNT
    }

    @Test
    fun startShowsTheChosenStyleWithItsTemperatureAndIcon() {
        val classic = start(UITheme.CLASSIC, 21)
        assertTrue(classic.button is WeatherTourButtonClassic)
        assertEquals("21°", classic.view<ScalableTemperatureTextView>(R.id.temperatureView).text.toString())
        val icon = classic.view<ImageView>(R.id.weatherConditionsImage).drawable
        assertTrue(icon != null)
        // ON_START reached the button: its intro ran and cleared the flag.
        assertFalse(preferences.animateButtonOnColdOrWarmStart)

        // A resource id of -1 is expected to leave the current drawable in place.
        classic.button.weatherIconResource = -1
        assertSame(icon, classic.view<ImageView>(R.id.weatherConditionsImage).drawable)

        assertTrue(start(UITheme.CAROUSEL).button is WeatherTourButtonScroll)
    }

    @Test
    fun flipperAlternatesIconAndTemperatureEveryInterval() {
        val controller = start(UITheme.CLASSIC, -40)
        val flipper = controller.view<ViewFlipper>(R.id.flipper)
        var flips = 0
        var shown = flipper.displayedChild
        // Samples the displayed child once a second for 10 s and counts the changes. E.g. an
        // interval of 2000 ms is expected to give 5 flips.
        repeat(10) {
            idle(1000)
            if (flipper.displayedChild != shown) flips++
            shown = flipper.displayedChild
        }
        assertEquals(10000 / WeatherTourButton.DEFAULT_ANIMATION_INTERVAL_MS, flips)
    }

    @Test
    fun temperatureTooWideForTheSmallButtonIsDrawnSmaller() {
        // A visited tour makes the button small, so "-40°" has to shrink to fit it.
        preferences.markWeatherTourVisit()
        val controller = start(UITheme.CLASSIC, -40)
        val temperature = controller.view<ScalableTemperatureTextView>(R.id.temperatureView)
        // One interval lets the flipper bring the temperature into view, laid out at its fitted
        // size.
        idle(WeatherTourButton.DEFAULT_ANIMATION_INTERVAL_MS + 100L)
        assertEquals(View.VISIBLE, temperature.visibility)
        assertTrue(temperature.textSize < WeatherTourButton.DEFAULT_DESIRED_MAX_TEXT_SIZE)
        // This is the same available width that onMeasure fits the text into.
        val available = temperature.width - temperature.compoundPaddingLeft - temperature.compoundPaddingRight
        assertTrue(temperature.paint.measureText("-40°") <= available)
    }

    @Test
    fun buttonIsBigUntilVisitedAndSmallOnEveryStartAfter() {
        val controller = start(UITheme.CLASSIC)
        val frame = controller.view<FrameLayout>(R.id.buttonFrame)
        // An active button is 72 px, at full alpha.
        assertEquals(72, frame.width)
        assertEquals(72, controller.button.getButtonHeight())
        assertEquals(1f, frame.alpha)

        preferences.markWeatherTourVisit()
        // The restart cycle sends ON_STOP and ON_START again; the button is expected to read the
        // visited flag anew and become 48 px at 0.8 alpha.
        controller.pause().stop().restart().start().resume()
        idle(100)
        assertEquals(48, frame.width)
        assertEquals(48, controller.button.getButtonHeight())
        assertEquals(0.8f, frame.alpha)
    }

    @Test
    fun visibilityIsKeptForTheNextStart() {
        // The visibility set on one button is expected to be stored, so the next activity's button
        // starts GONE.
        start(UITheme.CLASSIC).button.visibility = View.GONE
        assertEquals(View.GONE, start(UITheme.CLASSIC).button.visibility)
    }

    @Test
    fun classicIntroDropsInVibratesSwingsAndShowsTheHint() {
        // With the Choreographer paused, frames only advance when the looper is idled, so each 20
        // ms step below can be sampled.
        ShadowChoreographer.setPaused(true)
        val controller = start(UITheme.CLASSIC)
        val frame = controller.view<FrameLayout>(R.id.buttonFrame)
        val hint = controller.view<TextHint>(R.id.buttonHint)
        idle(1000)
        // Waiting behind its neighbours, above its place.
        assertEquals(-60f, frame.translationY)
        assertEquals(WeatherTourButton.LOW_Z_CLASSIC, frame.z)
        assertFalse(vibrator.isVibrating)
        // The flag is still set while the intro waits; it is cleared only once the intro
        // completes.
        assertTrue(preferences.animateButtonOnColdOrWarmStart)

        // Then drops in: raised to the top with a short vibration where it turns, then swings.
        var translationYAtVibration: Float? = null
        var swung = false
        // 300 steps of 20 ms give 6 s of fake time. The first step that shows a vibration pattern
        // records translationY at that moment.
        repeat(300) {
            idle(20)
            if (translationYAtVibration == null && vibrator.pattern != null) {
                translationYAtVibration = frame.translationY
                assertEquals(WeatherTourButton.TOP_Z, frame.z)
                assertTrue(controller.view<ViewFlipper>(R.id.flipper).isFlipping)
            }
            swung = swung || frame.rotation != 0f
        }
        // A single pulse: no delay, then 100 ms on.
        assertArrayEquals(longArrayOf(0L, 100), vibrator.pattern)
        // The vibration comes near the bottom of the drop, between 10 px above and 20 px below the
        // frame's place.
        assertTrue(translationYAtVibration!! in -10f..20f)
        assertTrue(swung)
        assertEquals(0f, frame.rotation)
        assertEquals(0f, frame.translationY)
        assertFalse(preferences.animateButtonOnColdOrWarmStart)
        assertEquals(View.VISIBLE, hint.visibility)
        // The hint is moved down by the frame's height, so it sits under the button.
        assertEquals(frame.height.toFloat(), hint.translationY)
    }

    @Test
    fun stopCancelsEitherStyleIntoItsFinalStateAtOnce() {
        ShadowChoreographer.setPaused(true)
        val classic = start(UITheme.CLASSIC)
        idle(1000)
        // Stopping in the middle of the intro must jump to its end state: the frame in place, the
        // hint shown and the flag cleared.
        classic.pause().stop()
        assertEquals(0f, classic.view<View>(R.id.buttonFrame).translationY)
        assertEquals(View.VISIBLE, classic.view<View>(R.id.buttonHint).visibility)
        assertFalse(preferences.animateButtonOnColdOrWarmStart)

        val carousel = start(UITheme.CAROUSEL)
        idle(1000)
        carousel.pause().stop()
        assertEquals(0f, carousel.view<View>(R.id.buttonFrame).translationY)
        // For the carousel, the end state is the wings fully open, at scale 1.
        assertEquals(1f, carousel.view<View>(R.id.wings).scaleX)
        assertTrue(carousel.view<WeatherTourButtonWings>(R.id.wings).wingsVisible)
    }

    @Test
    fun classicTapOpensTheTourAndMakesTheButtonSmallForGood() {
        val controller = start(UITheme.CLASSIC)
        // The classic style answers a plain click on the frame, with no touch gesture.
        controller.view<View>(R.id.buttonFrame).performClick()
        assertEquals(app.getString(R.string.weather_tour_opened), ShadowToast.getTextOfLatestToast())
        assertFalse(preferences.isButtonStateActive)
        assertFalse(preferences.showHint)

        // A new start reads the visit and the cleared hint flag, giving a small frame and a hidden
        // hint.
        val next = start(UITheme.CLASSIC)
        assertEquals(48, next.view<View>(R.id.buttonFrame).width)
        assertEquals(View.INVISIBLE, next.view<View>(R.id.buttonHint).visibility)
    }

    @Test
    fun carouselIntroCentresTheButtonAndOpensTheWings() {
        val controller = start(UITheme.CAROUSEL)
        val wings = controller.view<WeatherTourButtonWings>(R.id.wings)
        idle(1000)
        // 124 = (320 - 72) / 2, which is the active button centred on the 320 px screen.
        assertEquals(124f, controller.view<View>(R.id.buttonFrame).x)
        assertTrue(wings.wingsVisible)
        assertEquals(1f, wings.scaleX)
        // Not counted before the first user experience flow is passed.
        assertEquals(0, preferences.showWingsCount)

        // Writes the key that WSIAppUiSettings reads. Once it is true, the next carousel start
        // counts one wings show and stamps its time.
        app.getSharedPreferences("wsi_app_ui_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("first_user_experience_flow_passed", true).apply()
        start(UITheme.CAROUSEL)
        assertEquals(1, preferences.showWingsCount)
        // The stamp must fall within the last minute of wall-clock time.
        assertTrue(System.currentTimeMillis() - preferences.lastTimeWingsShown < 60000)
    }

    @Test
    fun carouselBouncesOnlyWithoutWings() {
        // The first pass runs with wings due, the second with wings no longer due; the
        // Choreographer is paused again for each start.
        for (wingsDue in listOf(true, false)) {
            if (!wingsDue) wingsShownForGood()
            ShadowChoreographer.setPaused(true)
            val frame = start(UITheme.CAROUSEL).view<View>(R.id.buttonFrame)
            // Tracks the smallest translationY over 4 s; a negative value means the frame rose
            // above its place, that is, it bounced.
            var highest = Float.MAX_VALUE
            repeat(400) {
                idle(10)
                highest = minOf(highest, frame.translationY)
            }
            assertEquals(wingsDue, highest >= 0f)
            assertEquals(0f, frame.translationY)
        }
    }

    @Test
    fun carouselTapOnTheOpenWingsOpensTheTourAndTheNextStopClosesThem() {
        val controller = start(UITheme.CAROUSEL)
        idle(1000)
        // x 20 lies on the left wing, away from the centred button.
        tap(controller.button, 20f)
        assertEquals(app.getString(R.string.weather_tour_opened), ShadowToast.getTextOfLatestToast())
        assertFalse(preferences.isButtonStateActive)
        // Back from the centre to its saved place, on the right.
        assertEquals(248f, controller.view<View>(R.id.buttonFrame).x)

        controller.pause().stop()
        assertFalse(controller.view<WeatherTourButtonWings>(R.id.wings).wingsVisible)
        // Only after the stop does the frame take the inactive 48 px width.
        assertEquals(48, controller.view<View>(R.id.buttonFrame).layoutParams.width)
    }

    @Test
    fun withClosedWingsOnlyATapOnTheButtonOpensTheTour() {
        wingsShownForGood()
        val controller = start(UITheme.CAROUSEL)
        // With the wings closed, a tap at x 20 falls beside the button and is ignored.
        tap(controller.button, 20f)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(preferences.isButtonStateActive)

        tap(controller.button, buttonCenterX(controller.button))
        assertEquals(app.getString(R.string.weather_tour_opened), ShadowToast.getTextOfLatestToast())

        // In a window away from the screen's origin, a tap is tested on the screen too.
        val activity = controller.get()
        val popupContent = FrameLayout(activity)
        val popupButton = WeatherTourButtonScroll(activity, popupContent).apply { listener = controller.button.listener }
        popupContent.addView(popupButton)
        // The 320 x 72 popup sits 300 px from the top, so the button's screen y and window y
        // differ by 300.
        PopupWindow(popupContent, 320, 72).showAtLocation(activity.window.decorView, Gravity.TOP or Gravity.START, 0, 300)
        idle(10)
        // Clears the earlier toast so that the assert below sees only this tap's toast.
        ShadowToast.reset()
        tap(popupButton, buttonCenterX(popupButton))
        assertEquals(app.getString(R.string.weather_tour_opened), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun carouselDragSnapsSavesAndPlacesTheButtonOnTheNextStart() {
        wingsShownForGood()
        val controller = start(UITheme.CAROUSEL)
        val frame = controller.view<View>(R.id.buttonFrame)
        // Maps finger x on the 320 px screen to the expected stored position and frame x. 150
        // snaps to the centre (124), 10 to the left (0) and 310 to the right (248 = 320 - 72).
        val snaps = listOf(
            150f to WeatherTourButtonScroll.BUTTON_POSITION_CENTER to 124f,
            10f to WeatherTourButtonScroll.BUTTON_POSITION_LEFT to 0f,
            310f to WeatherTourButtonScroll.BUTTON_POSITION_RIGHT to 248f
        )
        for ((fingerAndPosition, x) in snaps) {
            drag(controller, fingerAndPosition.first)
            assertEquals(fingerAndPosition.second, preferences.buttonPosition)
            assertEquals(x, frame.x)
        }
        // The last vibration is the same single 100 ms pulse.
        assertArrayEquals(longArrayOf(0L, 100), vibrator.pattern)

        drag(controller, 10f)
        // The left position is read back on a fresh carousel start.
        assertEquals(0f, start(UITheme.CAROUSEL).view<View>(R.id.buttonFrame).x)

        // A drag that its parent takes over ends too: the next tap opens the tour.
        drag(controller, 150f, MotionEvent.ACTION_CANCEL)
        tap(controller.button, buttonCenterX(controller.button))
        assertEquals(app.getString(R.string.weather_tour_opened), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressWithOpenWingsStartsNoDrag() {
        val controller = start(UITheme.CAROUSEL)
        idle(1000)
        // With the wings open, a long press and a move do nothing: no vibration, the position
        // stays RIGHT and the frame stays centred at 124.
        drag(controller, 10f)
        assertFalse(vibrator.isVibrating)
        assertEquals(WeatherTourButtonScroll.BUTTON_POSITION_RIGHT, preferences.buttonPosition)
        assertEquals(124f, controller.view<View>(R.id.buttonFrame).x)
    }

    @Test(expected = RuntimeException::class)
    fun storedPositionOutsideTheThreeFailsTheCarouselStart() {
        wingsShownForGood()
        // Any stored value outside the three positions, here 3, is expected to make the start
        // throw.
        preferences.buttonPosition = 3
        start(UITheme.CAROUSEL)
    }
}
