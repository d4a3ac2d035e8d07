/*
 * Drives a draggable weather tour button that plays an intro animation, reacts to taps and snaps
 * to one of three horizontal slots. prepareForInitialAnimation places the frame and builds the
 * animator that playInitialAnimation then starts. Either the end or the cancel of that animator
 * runs setViewsToFinalStepOfAnimation, which shows the wings when asked and clears the replay
 * preference. Touches on the clickable overlay go to a gesture detector until a long press sets
 * currentlyDragging; after that, moves drag the frame and release snaps it and saves the slot
 * index in buttonPreferences. isClickedOnButton ties a click to the next stop event, which hides
 * the wings and deactivates the button.
 */
package com.belronor.android.weather.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import com.belronor.android.framework.app.WSIApp
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings
import com.belronor.android.weather.R
import com.belronor.android.weather.utils.getScreenWidth
import com.belronor.wxworks.dimen
import kotlinx.android.synthetic.main.weather_tour_button_view_scroll.view.*
import org.joda.time.DateTime

class WeatherTourButtonScroll(context: Context,
                                 holder: ViewGroup): WeatherTourButton(context, holder) {

    /**
     * Slot indexes stored in buttonPreferences.buttonPosition; getButtonPointXBasedOnPosition
     * throws for any other value.
     */
    companion object {
        const val BUTTON_POSITION_LEFT = 0
        const val BUTTON_POSITION_CENTER = 1
        const val BUTTON_POSITION_RIGHT = 2
    }

    /**
     * Assigned in init; it only receives overlay touches while no drag is in progress.
     */
    private val gestureDetector: GestureDetector
    /**
     * The geometry methods pick the active or inactive width from isActive, so flipping isActive
     * changes where the frame is centred and snapped.
     */
    private val activeButtonWidth = dimen(R.dimen.weather_tour_button_size)
    private val inactiveButtonWidth = dimen(R.dimen.weather_tour_button_size_inactive)
    private val appUiSettings: WSIAppUiSettings = WSIApp
            .from(context)
            .settingsManager
            .getSettings(WSIAppUiSettings::class.java)

    /**
     * Routes overlay touches: false sends them to the gesture detector, true moves the frame
     * directly.
     */
    private var currentlyDragging = false
    /**
     * Stays null when the preferences ask for neither an active state nor wings, so starting or
     * cancelling it does nothing.
     */
    private var initialAnimator: Animator? = null
    /**
     * Set by a tap and consumed by onStopLifecycleEvent, so only a stop that follows a tap resets
     * the wings and the active state.
     */
    private var isClickedOnButton = false

    override var isActive: Boolean
        get() = super.isActive
        set(value) {
            // After the inherited state change, the button frame is pinned to the bottom of its
            // parent on every assignment, whether true or false.
            super.isActive = value

            val frame = findViewById<FrameLayout>(R.id.buttonFrame)
            val params = frame.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.BOTTOM
            frame.layoutParams = params
        }

    override val layoutId
        get() = R.layout.weather_tour_button_view_scroll

    /**
     * Becomes false once setViewsToFinalStepOfAnimation clears the preference.
     */
    override val shouldPlayInitialAnimation: Boolean
        get() = buttonPreferences.animateButtonOnColdOrWarmStart

    override fun playInitialAnimation() {
        // Must run first, because it builds the animator started below and places the frame at its
        // start point.
        prepareForInitialAnimation()

        isInitialAnimationPlaying = true
        initialAnimator?.start()
    }

    override fun onStartLifecycleEvent() {
        super.onStartLifecycleEvent()
        // Restores the active look after a restart while the wings are still on screen.
        if (wings.wingsVisible) {
            isActive = true
        }
    }

    override fun onStopLifecycleEvent() {
        super.onStopLifecycleEvent()
        if (isClickedOnButton) {
            wings.hideWings()
            isActive = false
            isClickedOnButton = false
        }
    }

    override fun cancelAnimations() {
        initialAnimator?.cancel()
    }

    /**
     * Shared by taps on the wings and taps on the button frame.
     */
    private fun onButtonClicked() {
        isClickedOnButton = true
        // Puts the frame back in its saved slot, which may differ from the centred spot used while
        // wings were shown.
        buttonFrame.x = getButtonPointX()
        buttonPreferences.markWeatherTourVisit()
        listener?.onButtonClicked()
    }

    private fun getButtonPointX(showWings: Boolean = false): Float {
        return if (showWings) {
            // With wings the frame is centred on the screen using the active width, because wings
            // always make the button active. Example: screen 1080, width 120 gives 480.
            context.getScreenWidth() / 2f - activeButtonWidth / 2
        } else {
            getButtonPointXBasedOnPosition(buttonPreferences.buttonPosition)
        }
    }

    private fun prepareForInitialAnimation() {
        visibility = View.VISIBLE
        updateZ(TOP_Z)
        // Wings start hidden; they are shown only at the end of the animation.
        wings.hideWings()

        val shouldShowWings = buttonPreferences.showWings
        buttonFrame.x = getButtonPointX(shouldShowWings)

        if (buttonPreferences.isButtonStateActive || shouldShowWings) {
            // Inside this branch the expression is always true, so the button is made active
            // before its entry.
            isActive = buttonPreferences.isButtonStateActive || shouldShowWings

            buttonFrame.translationY = dimen(R.dimen.weather_tour_button_scroll_initial_translation_y)

            // Bounce only for a plain active button; when wings will follow, the frame just slides
            // into place.
            val hasToBounce = buttonPreferences.isButtonStateActive && !shouldShowWings

            val animator = if (hasToBounce) {
                // Keyframes rise and fall three times with shrinking height, ending at 0 so the
                // frame rests at its layout position.
                ValueAnimator.ofFloat(buttonFrame.translationY, -100f, 0f,  -70f, 0f,  -25f, 0f)
            } else {
                ValueAnimator.ofFloat(buttonFrame.translationY, 0f)
            }.apply {
                // 1300 ms for the bounce, 500 ms for the straight slide.
                duration = if (hasToBounce) 1300 else 500
                interpolator =
                        if (hasToBounce) AccelerateDecelerateInterpolator()
                        else LinearInterpolator()
                startDelay = INITIAL_ANIMATION_DELAY_MS
                addUpdateListener { animation ->
                    buttonFrame.translationY = animation.animatedValue as Float
                }

                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    // A cancelled animation still puts the views in their final state, but any
                    // wings are shown without animation. Android ends a cancelled animation too,
                    // so the listeners are dropped first and the end listener below does not run.
                    override fun onAnimationCancel(animation: Animator?) {
                        animation?.removeAllListeners()
                        setViewsToFinalStepOfAnimation(shouldShowWings, false)
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })

                // Only reached on a normal finish, since the cancel listener removes this one
                // first; wings then appear animated.
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        setViewsToFinalStepOfAnimation(shouldShowWings, true)
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
            }
            initialAnimator = animator
        }
        else {
            // Nothing to animate: the frame sits at its resting height and no animator is kept.
            buttonFrame.translationY = 0f
            initialAnimator = null
        }
    }

    /**
     * Final state shared by the end and cancel paths, so a cancelled intro leaves the same layout
     * as a finished one.
     */
    private fun setViewsToFinalStepOfAnimation(showWings: Boolean, showWingsWithAnimation: Boolean) {
        updateZ(TOP_Z)

        isInitialAnimationPlaying = false
        isFlipping = true
        // Guarantees the resting height even when the animator was cancelled midway.
        buttonFrame.translationY = 0f
        // Clearing this flag makes shouldPlayInitialAnimation false, so the intro plays once
        // until the preference is set again.
        buttonPreferences.animateButtonOnColdOrWarmStart = false

        // show wings if needed
        if (showWings) {
            if (showWingsWithAnimation) {
                wings.animateWings()
            }
            else {
                wings.showWings()
            }

            // The wing counter and timestamp only grow once the first user experience flow has
            // passed, so wings shown during it are not counted.
            if (appUiSettings.isFirstUserExperienceFlowPassed) {
                // increase num of times when wings were shown
                buttonPreferences.showWingsCount += 1
                buttonPreferences.lastTimeWingsShown = DateTime.now().millis
            }
        }
    }

    private fun translateViewToPointX(view: View, pointX: Float) {
        // Animates from the view's current x, so a snap starts where the finger let go; it uses
        // the default interpolator over 400 ms.
        val tempAnim: ValueAnimator = ValueAnimator.ofFloat(view.x, pointX)
        tempAnim.duration = 400L
        tempAnim.addUpdateListener { valueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Float
            view.x = animatedValue
        }
        tempAnim.start()
    }

    /**
     * Method returns view position on X axis, depending on finger position
     */
    private fun getViewXBasedOnFingerPosition(event: MotionEvent): Float {
        val containerViewLeftX = buttonContainer.left.toFloat()
        val containerViewRightX = buttonContainer.right.toFloat()
        val currentViewWidth = (if (isActive) activeButtonWidth else inactiveButtonWidth)
        // Centres the button under the finger. Example: container 0..400, width 60, rawX 20 gives
        // -10, which is clamped to 0; rawX 390 gives 360, and 360 + 60 reaches 400, so it becomes
        // 340.
        var x = event.rawX - containerViewLeftX - currentViewWidth / 2
        if (x <= containerViewLeftX) {
            x = containerViewLeftX
        }
        else if (x + currentViewWidth >= containerViewRightX) {
            x = containerViewRightX - currentViewWidth
        }
        return x
    }

    /**
     * Method returns button X point to where button should be snapped
     */
    private fun getPointXToSnap(): Float {
        val containerViewX1 = buttonContainer.left.toFloat()
        val containerViewX2 = buttonContainer.right.toFloat()
        val containerViewHalfWidth = (containerViewX2 - containerViewX1) / 2
        val btnWidth = if (isActive) activeButtonWidth else inactiveButtonWidth
        var x: Float
        val buttonFrameCenterX =  buttonFrame.x + btnWidth / 2
        when {
            // Splits the container into quarters by the button centre. Example: container 0..400
            // and width 60 give a half width of 200; a centre below 100 snaps to 0, one above 300
            // snaps to 340, and any other snaps to 170.
            buttonFrameCenterX < containerViewHalfWidth / 2 -> {
                x = containerViewX1
            }
            buttonFrameCenterX > containerViewX2 - containerViewHalfWidth / 2 -> {
                x = containerViewX2 - btnWidth
            }
            else -> {
                x = containerViewHalfWidth - btnWidth / 2
            }
        }

        return x
    }

    /**
     * Method returns button position index, based on X position of button and button sizes
     */
    private fun getButtonPositionBasedOnPointX(pointX: Float): Int {
        // Always uses the active width, whatever isActive is. Example: container 400 and width 60
        // give 0..60 for left and 140..260 for centre, so 170 maps to centre and 340 maps to
        // right.
        val buttonWidth = activeButtonWidth.toInt()
        val containerHalfWidth = buttonContainer.width / 2
        val maxLeft = containerHalfWidth - activeButtonWidth.toInt()
        val maxRight = containerHalfWidth + activeButtonWidth.toInt()
        return when {
            pointX.toInt() in (0..buttonWidth) -> BUTTON_POSITION_LEFT
            pointX.toInt() in (maxLeft..maxRight) -> BUTTON_POSITION_CENTER
            else -> BUTTON_POSITION_RIGHT
        }
    }

    /**
     * Method returns X position of the button, depending on passed position index
     */
    private fun getButtonPointXBasedOnPosition(position: Int): Float {
        // Uses the screen width, not the container's measured width. Example: screen 1080 and
        // width 120 give 480 for centre and 960 for right.
        val containerWidth = buttonContainer.context.getScreenWidth()
        val buttonWidth = if (isActive) activeButtonWidth else inactiveButtonWidth
        return when (position) {
            BUTTON_POSITION_LEFT -> 0f
            BUTTON_POSITION_CENTER -> (containerWidth / 2 - buttonWidth / 2).toFloat()
            BUTTON_POSITION_RIGHT -> (containerWidth).toFloat() - buttonWidth
            else -> throw RuntimeException("Button position value should be 0, 1 or 2. Actual value: $position")
        }
    }

    // region ================== View Methods ===================

    init {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                if (e == null) {
                    return false
                }

                // check whether wings were clicked
                if (wings.wingsVisible && findViewById<WeatherTourButtonWings>(R.id.wings).boundsContainsXY(e)) {
                    // Wings are tested before the button frame, so a tap inside both counts once.
                    onButtonClicked()
                    return true
                }

                // check whether button was clicked
                if (findViewById<FrameLayout>(R.id.buttonFrame).boundsContainsXY(e)) {
                    onButtonClicked()
                    return true
                }

                return false
            }

            override fun onLongPress(e: MotionEvent?) {
                if (e == null) {
                    return
                }

                // start dragging the button when it is long pressed while wings are hidden
                if (!wings.wingsVisible && findViewById<FrameLayout>(R.id.buttonFrame).boundsContainsXY(e)) {
                    // From here the touch listener stops feeding the detector, so the remaining
                    // moves of the same gesture drag the frame.
                    currentlyDragging = true
                    performShortVibration()
                    return
                }
            }
        })

        // The wings view stays visible itself; showing or hiding the wings goes through the wings
        // calls instead.
        wings.visibility = View.VISIBLE

        findViewById<FrameLayout>(R.id.clickableOverlay).setOnTouchListener { v, event ->
            if (!currentlyDragging) {
                // The detector's result is returned as the listener's result, so taps that miss
                // both targets are not consumed.
                gestureDetector.onTouchEvent(event)
            }
            else {
                // move button with fingers
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        // Only x changes while dragging; the vertical position stays fixed.
                        findViewById<FrameLayout>(R.id.buttonFrame).x =
                                getViewXBasedOnFingerPosition(event)
                        true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // On release, or when the parent takes the gesture over, the button snaps
                        // to a point, the matching position index is saved, and the button animates
                        // there before dragging ends.
                        val buttonPointX = getPointXToSnap()
                        // The slot is stored before the animation runs, so it is saved even if the
                        // snap animation is interrupted.
                        buttonPreferences.buttonPosition = getButtonPositionBasedOnPointX(buttonPointX)
                        translateViewToPointX(findViewById<FrameLayout>(R.id.buttonFrame), buttonPointX)
                        currentlyDragging = false
                        true
                    }
                    else -> false
                }
            }
        }
    }

    // endregion
}

/**
 * A fresh Rect is filled on each call, so nothing is shared between calls.
 */
fun View.boundsContains(x: Int, y: Int): Boolean {
    val bounds = Rect()
    // Global visible rect is in window coordinates. It is moved by the window's place on the
    // screen, because callers test it against rawX and rawY.
    getGlobalVisibleRect(bounds)
    val onScreen = IntArray(2).also { getLocationOnScreen(it) }
    val inWindow = IntArray(2).also { getLocationInWindow(it) }
    // Example: a window whose top sits 100 px down the screen gives an offset of 100, moving the
    // rect onto screen coordinates.
    bounds.offset(onScreen[0] - inWindow[0], onScreen[1] - inWindow[1])
    return bounds.contains(x, y)
}

fun View.boundsContainsXY(event: MotionEvent): Boolean {
    // Raw coordinates are truncated to whole pixels before the test.
    return boundsContains(event.rawX.toInt(), event.rawY.toInt())
}
