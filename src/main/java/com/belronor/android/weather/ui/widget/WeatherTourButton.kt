package com.belronor.android.weather.ui.widget

import android.content.Context
import android.graphics.Color
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ViewFlipper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronor.android.framework.app.WSIApp
import com.belronor.android.weather.R
import com.belronor.wxworks.dimen

/**
 * Base class for other weather tour button styles.
 * All the logic related to the button placed here.
 * Other classes must implement abstract methods for organizing custom animation behavior or changing button mode.
 */
abstract class WeatherTourButton(
    context: Context,
    private val parentContainer: ViewGroup
) : FrameLayout(context), LifecycleObserver {

    /**
     * TOP_Z lifts the button above sibling views. The two LOW_Z values keep it behind them while
     * it drops in, chosen by UI theme in the classic style.
     */
    companion object {
        const val TOP_Z = 1000f
        const val LOW_Z_CLASSIC = 1f
        const val LOW_Z_CAROUSEL = 0f
        const val INITIAL_ANIMATION_DELAY_MS = 2000L
        const val DEFAULT_DESIRED_MAX_TEXT_SIZE = 24f
        const val DEFAULT_TEXT_COLOR = Color.WHITE
        /**
         * In milliseconds, and an Int because ViewFlipper.flipInterval takes an Int.
         */
        const val DEFAULT_ANIMATION_INTERVAL_MS = 5000
    }

    interface Listener {
        fun onButtonClicked()
    }

    /**
     * Return the layout for the specific button implementation mode (layout
     * with the classic or carousel version of the button).
     */
    protected abstract val layoutId: Int

    /**
     * @return whether initial animation should be triggered.
     */
    protected abstract val shouldPlayInitialAnimation: Boolean

    /**
     * Keeps a second ON_START from restarting an animation already in progress. It is reset on
     * ON_STOP.
     */
    protected var isInitialAnimationPlaying = false

    protected val buttonPreferences = WeatherTourButtonPreferences(context)

    /**
     * Resolved once at construction and used only by performShortVibration.
     */
    private val vibrator = WSIApp.from(context).getSafeService<Vibrator>(
        Context.VIBRATOR_SERVICE
    )

    var listener: Listener? = null

    /**
     * Classic button can be in Active mode (the big one) (as well as Inactive mode (the small one)).
     * We need a condition for button style change in some cases.
     */
    protected open var isActive = true
        set(value) {
            field = value
            // Reassigning layoutParams below is what makes the view lay out again with the new
            // size. Inactive also raises z to TOP_Z and dims the frame to 80% opacity.
            if (isActive) {
                findViewById<FrameLayout>(R.id.buttonFrame).apply {
                    alpha = 1f
                    with(layoutParams){
                        width = this@WeatherTourButton.dimen(R.dimen.weather_tour_button_size).toInt()
                        height = this@WeatherTourButton.dimen(R.dimen.weather_tour_button_size).toInt()
                    }
                    layoutParams = layoutParams
                }
            } else {
                updateZ(TOP_Z)
                findViewById<FrameLayout>(R.id.buttonFrame).apply {
                    alpha = 0.8f
                    with(layoutParams){
                        width = this@WeatherTourButton.dimen(R.dimen.weather_tour_button_size_inactive).toInt()
                        height = this@WeatherTourButton.dimen(R.dimen.weather_tour_button_size_inactive).toInt()
                    }
                    layoutParams = layoutParams
                }
            }
        }

    init {
        View.inflate(context, layoutId, this)
        // The stored state is applied here and again on every ON_START, so a change made while
        // stopped is picked up.
        isActive = buttonPreferences.isButtonStateActive()

        findViewById<ScalableTemperatureTextView>(R.id.temperatureView).setDebugMode(false)
        findViewById<ScalableTemperatureTextView>(R.id.temperatureView).setTextColor(DEFAULT_TEXT_COLOR)
        findViewById<ScalableTemperatureTextView>(R.id.temperatureView).setDesiredFontSize(DEFAULT_DESIRED_MAX_TEXT_SIZE)

        findViewById<ViewFlipper>(R.id.flipper).apply {
            flipInterval = DEFAULT_ANIMATION_INTERVAL_MS
            // Flipping is started through isFlipping, not when the view is attached.
            isAutoStart = false
            setInAnimation(context, android.R.anim.fade_in)
            setOutAnimation(context, android.R.anim.fade_out)
        }
    }

    private fun showButton() {
        if (isInitialAnimationPlaying) {
            return
        }
        // Without an animation the button shows at once on top. With one, it becomes visible only
        // when the animator set starts.
        if (shouldPlayInitialAnimation) {
            isInitialAnimationPlaying = true
            playInitialAnimation()
        } else {
            isFlipping = true
            updateZ(TOP_Z)
            visibility = View.VISIBLE
        }
    }

    /**
     * Subclasses have to add code here for triggering specific animations for the case of cold or warm start.
     * Usually for animations can be used e.g ObjectAnimator.ofFloat(...).
     */
    protected abstract fun playInitialAnimation()

    /**
     * Subclasses can override this method to cancel ongoing animations.
     */
    open fun cancelAnimations() {}

    /**
     * Subclasses can handle ON_START lifeCycle event here
     */
    protected open fun onStartLifecycleEvent(){}

    /**
     * Subclasses can handle ON_STOP lifeCycle event here
     */
    protected open fun onStopLifecycleEvent(){}

    /**
     * Event is triggered when lifecycle is changed to STARTED.
     */
    @Suppress("UNUSED_PARAMETER")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun doOnStart() {
        isActive = buttonPreferences.isButtonStateActive()
        // Only VISIBLE goes through showButton. INVISIBLE or GONE is restored directly, with no
        // animation.
        if (buttonPreferences.getWeatherTourButtonVisibility() == View.VISIBLE) {
            showButton()
        } else {
            visibility = buttonPreferences.getWeatherTourButtonVisibility()
        }
        onStartLifecycleEvent()
    }

    /**
     * Event is triggered when lifecycle is changed to STOPPED.
     */
    @Suppress("UNUSED_PARAMETER")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun doOnStop() {

        isInitialAnimationPlaying = false

        // Update button visibility.
        // Do this on Lifecycle.Event.ON_STOP though.
        buttonPreferences.setWeatherTourButtonVisibility(visibility)

        onStopLifecycleEvent()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Every visibility change is persisted so that the next ON_START restores it.
        buttonPreferences.setWeatherTourButtonVisibility(visibility)
        if (visibility == View.VISIBLE) {
            isFlipping = true
        }
    }

    protected fun updateZ(z: Float) {
        // The parent container is raised too, otherwise the container's own z would decide its
        // order among its siblings.
        parentContainer.z = z
        this.z = z
        findViewById<FrameLayout>(R.id.buttonFrame).z = z
    }

    protected fun performShortVibration(){
        // Pattern: no wait, then 100 ms of vibration. A repeat index of -1 plays it once.
        vibrator.vibrate(longArrayOf(0L, 100), -1)
    }

    protected var isFlipping: Boolean = false
        set(value) {
            field = value
            findViewById<ViewFlipper>(R.id.flipper).apply {
                if (isFlipping != value) {
                    if (value) {
                        startFlipping()
                    } else {
                        stopFlipping()
                    }
                }
            }
        }

    var temperature = 0
        set(value) {
            field = value
            findViewById<ScalableTemperatureTextView>(R.id.temperatureView).setTemperature(value)
        }

    /**
     * -1 means no icon. Setting it leaves the current image in place.
     */
    var weatherIconResource: Int = -1
        set(value) {
            field = value

            if (value != -1) {
                findViewById<ImageView>(R.id.weatherConditionsImage).apply {
                    setImageResource(field)
                }
            }
        }

    /**
     * Uses the same two sizes the isActive setter applies.
     */
    fun getButtonHeight(): Int {
        return (if (isActive) {
            dimen(R.dimen.weather_tour_button_size)
        } else {
            dimen(R.dimen.weather_tour_button_size_inactive)
        }).toInt()
    }
}
