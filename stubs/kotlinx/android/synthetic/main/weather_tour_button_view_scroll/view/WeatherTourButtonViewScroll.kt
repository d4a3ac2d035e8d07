// Stand-in for the views that the Kotlin Android Extensions plugin generated from the layout
// weather_tour_button_view_scroll; that plugin does not run under kotlin-maven-plugin.
package kotlinx.android.synthetic.main.weather_tour_button_view_scroll.view

import android.view.View
import android.widget.FrameLayout

import com.belronor.android.weather.R
import com.belronor.android.weather.ui.widget.WeatherTourButtonWings

val View.wings: WeatherTourButtonWings get() = findViewById(R.id.wings)

val View.buttonFrame: FrameLayout get() = findViewById(R.id.buttonFrame)

val View.buttonContainer: FrameLayout get() = findViewById(R.id.buttonContainer)
