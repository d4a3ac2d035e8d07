package com.belronor.android.weather

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.belronor.android.framework.app.ui.UITheme
import com.belronor.android.weather.ui.widget.WeatherTourButton
import com.belronor.android.weather.ui.widget.WeatherTourButtonClassic
import com.belronor.android.weather.ui.widget.WeatherTourButtonPreferences
import com.belronor.android.weather.ui.widget.WeatherTourButtonScroll

/**
 * The home screen: shows the weather tour button in the style that the Intent's "uiTheme" extra
 * names (CLASSIC when absent), with the Intent's "temperature", and drives the button's lifecycle.
 */
class MainActivity : Activity(), LifecycleOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private lateinit var button: WeatherTourButton

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container spans the screen's width, as the carousel's positions assume.
        val container = FrameLayout(this)
        setContentView(container)

        // valueOf is case-sensitive and throws IllegalArgumentException on an unknown name; only
        // an absent extra falls back to CLASSIC.
        val uiTheme = UITheme.valueOf(intent.getStringExtra("uiTheme") ?: UITheme.CLASSIC.name)
        button = when (uiTheme) {
            UITheme.CLASSIC -> WeatherTourButtonClassic(this, container).also { it.uiTheme = uiTheme }
            UITheme.CAROUSEL -> WeatherTourButtonScroll(this, container)
        }
        // An absent "temperature" extra shows 0.
        button.temperature = intent.getIntExtra("temperature", 0)
        button.weatherIconResource = R.drawable.weather_icon_placeholder
        // The weather tour screen is not part of this code: the tap is answered with a short note.
        button.listener = object : WeatherTourButton.Listener {
            override fun onButtonClicked() {
                Toast.makeText(this@MainActivity, R.string.weather_tour_opened, Toast.LENGTH_SHORT).show()
            }
        }
        // The button is the container's first child; the tests find it at that index.
        container.addView(
            button,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        )

        // Each creation is a cold or warm start, which plays the button's intro.
        WeatherTourButtonPreferences(this).animateButtonOnColdOrWarmStart = true
        // The observer is added before ON_CREATE, so the button receives every event from the
        // first one on.
        lifecycleRegistry.addObserver(button)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        // Animations are cancelled before ON_STOP reaches the button, so a stop during the intro
        // leaves the button in its final state at once.
        button.cancelAnimations()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        // Events go out after super on the way up and before super on the way down, so observers
        // always see a live activity.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
