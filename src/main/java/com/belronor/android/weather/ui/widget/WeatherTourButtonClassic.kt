package com.belronor.android.weather.ui.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import com.belronor.android.framework.app.ui.UITheme
import com.belronor.android.weather.R
import com.belronor.wxworks.dimen

class WeatherTourButtonClassic(
    context: Context,
    parentContainer: ViewGroup
) : WeatherTourButton(context, parentContainer) {

    private var initialAnimatorSet: AnimatorSet? = null

    /**
     * Flag for e.g. the case when button is in the middle of animating, and at this time
     * something happens and we need to stop animations.
     * In other words, when animations are canceled and we need ensure that its properties
     * have the final values for the Active state.
     */
    private var forceCancelAnimations = false

    override val layoutId: Int
        get() = R.layout.weather_tour_button_view_classic

    /**
     * An inactive (small) button never plays the drop animation.
     */
    override val shouldPlayInitialAnimation: Boolean
        get() = isActive && buttonPreferences.getAnimateButtonOnColdOrWarmStart()

    /**
     * Must be set before the initial animation runs, because prepareForInitialAnimationActiveState
     * reads it.
     */
    lateinit var uiTheme: UITheme


    override fun playInitialAnimation() {
        prepareForInitialAnimationActiveState()

        // If cancelAnimations ran before the set existed, the flag is still set, so the button
        // jumps straight to its final state.
        if (forceCancelAnimations) {
            setViewsToFinalStepOfAnimations()
        } else {
            initialAnimatorSet?.start()
        }
    }

    override fun cancelAnimations() {
        // The flag must be set before cancel, because the cancel callback resets it through
        // setViewsToFinalStepOfAnimations.
        forceCancelAnimations = true
        initialAnimatorSet?.cancel()
    }

    /**
     * This method is responsible for handling button properties/behaviour in order to show bigger
     * but not fully visible button on the screen before starting the initial animation.
     */
    private fun prepareForInitialAnimationActiveState() {
        findViewById<FrameLayout>(R.id.buttonContainer).apply {
            with(layoutParams){
                height = this@WeatherTourButtonClassic.dimen(R.dimen.weather_tour_button_container_height_classic).toInt()
            }
            layoutParams = layoutParams
        }

        findViewById<FrameLayout>(R.id.buttonFrame).apply {
            with(layoutParams as LayoutParams){
                gravity = Gravity.END or Gravity.TOP
            }
            layoutParams = layoutParams
        }

        findViewById<TextHint>(R.id.buttonHint).apply {
            visibility = View.INVISIBLE
        }

        // Stays below neighbouring views while falling. It is raised to TOP_Z once the drop nears
        // the intermediate point.
        updateZ(if (uiTheme == UITheme.CLASSIC) LOW_Z_CLASSIC else LOW_Z_CAROUSEL)

        // We need to calculate two distinct translation points:
        // initial one is a drop from the top
        // intermediate one is to make the button fully visible
        // the final one is natural position and 0 degree rotation, so we don't need to calculate
        // initial and final states and keep them

        val translationYInitial = dimen(R.dimen.weather_tour_button_classic_initial_translation_y)
        val translationYIntermediate = dimen(R.dimen.weather_tour_button_classic_intermediate_translation_y)

        findViewById<FrameLayout>(R.id.buttonFrame).apply {
            translationY = translationYInitial
        }

        // the range reaches 30 px below the intermediate translation point
        val lowestPositionRange = translationYIntermediate - 30..translationYIntermediate

        val translationYAnimator = ObjectAnimator.ofFloat(
            findViewById<FrameLayout>(R.id.buttonFrame),
            "translationY",
            translationYInitial, translationYIntermediate, 0f
        ).apply {
            // The three values split the 600 ms into two segments, initial to intermediate and
            // intermediate to rest, shaped by one accelerate-decelerate curve over the whole run.
            duration = 600
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                if (forceCancelAnimations) {
                    initialAnimatorSet?.cancel()
                    return@addUpdateListener
                }

                val animatedValue = it.animatedValue as Float
                findViewById<FrameLayout>(R.id.buttonFrame).apply {
                    translationY = animatedValue
                }

                // This range sits at the intermediate point and the 30 px just above it, which is
                // where the drop turns back. The z raise, vibration and flipping start happen on
                // every frame whose value falls in it.
                if (animatedValue in lowestPositionRange) {
                    updateZ(TOP_Z)
                    performShortVibration()
                    isFlipping = true
                }
            }
        }

        val rotationAnimator =  ObjectAnimator.ofFloat(
            findViewById<FrameLayout>(R.id.buttonFrame),
            "rotation",
            -15f,-45f,45f,-15f,15f,0f)
            .apply {
                interpolator = LinearInterpolator()
                // Six values over 1000 ms with a linear curve give five 200 ms swings. Including
                // the 2000 ms set delay, 600 ms drop and 200 ms pause, the whole sequence lasts
                // 3800 ms.
                duration = 1000
                startDelay = 200
         }

        AnimatorSet().apply {
            startDelay = INITIAL_ANIMATION_DELAY_MS
            playSequentially(translationYAnimator, rotationAnimator)
        }.apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                    // Intentionally left blank.
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Intentionally left blank.
                }

                override fun onAnimationCancel(animation: Animator?) {
                    // Android ends a cancelled set too: dropping the listeners keeps the end
                    // listener below from applying the final state a second time.
                    animation?.removeAllListeners()
                    setViewsToFinalStepOfAnimations()
                }

                override fun onAnimationStart(animation: Animator?) {
                    // Visibility changes only after the 2000 ms start delay, not when start() is
                    // called.
                    visibility = View.VISIBLE
                }

            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                    // Intentionally left blank.
                }

                override fun onAnimationCancel(animation: Animator?) {
                    // Intentionally left blank.
                }

                override fun onAnimationStart(animation: Animator?) {
                    // Intentionally left blank.
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The final state is applied both on a normal end and on cancel, so the button
                    // never stays rotated or offset.
                    setViewsToFinalStepOfAnimations()
                }
            })
        }.also {
            initialAnimatorSet = it
        }
    }

    init {
        findViewById<FrameLayout>(R.id.buttonFrame).setOnClickListener {
            listener?.onButtonClicked()
            // A click counts as a visit and permanently suppresses the hint.
            buttonPreferences.markWeatherTourVisit()
            buttonPreferences.setShowHint(false)
        }
    }

    private fun setViewsToFinalStepOfAnimations() {
        forceCancelAnimations = false
        updateZ(TOP_Z)
        findViewById<FrameLayout>(R.id.buttonFrame).rotation = 0f
        findViewById<FrameLayout>(R.id.buttonFrame).translationY = 0f

        // Clearing this preference limits the drop animation to one play until it is set again.
        buttonPreferences.setAnimateButtonOnColdOrWarmStart(false)
        isInitialAnimationPlaying = false

        if (buttonPreferences.getShowHint()) {
            findViewById<TextHint>(R.id.buttonHint).apply {
                // Places the hint just below the button frame, looked up on the button and not in
                // the hint. The frame height is 0 if it has not been laid out yet.
                translationY = this@WeatherTourButtonClassic.findViewById<FrameLayout>(R.id.buttonFrame).height.toFloat()
            }

            findViewById<TextHint>(R.id.buttonHint).showWithAnimation()
        }
    }
}
