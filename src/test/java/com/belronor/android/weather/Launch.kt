/*
 * Builds an Intent from system properties, and setup() takes MainActivity through create, start
 * and resume. Idling the paused main looper for five seconds of fake time then runs the posted
 * animations to their end. After that the decor view is walked by the recursive print and drawn
 * onto a bitmap of its own size.
 */
package com.belronor.android.weather

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Robolectric stands in for the Android host. Starts MainActivity with
 * -DuiTheme and -Dtemperature, lets the intro play, prints the views on the screen and saves a
 * picture of it as target/screen.png. Surefire's normal run leaves it out (its name is no test's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("uiTheme", System.getProperty("uiTheme", "CLASSIC"))
            .putExtra("temperature", Integer.getInteger("temperature", 21))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        val screen = activity.window.decorView
        print(screen, "")
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    private fun print(view: View, indent: String) {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        // Views without a positive id print an empty name; other ids are looked up as resource
        // entry names.
        val id = if (view.id <= 0) "" else view.resources.getResourceEntryName(view.id)
        val visibility = mapOf(View.VISIBLE to "visible", View.INVISIBLE to "invisible", View.GONE to "gone")
        // textSize is reported in px.
        val text = (view as? TextView)?.let { " \"${it.text}\" at ${it.textSize}px" } ?: ""
        // Printed only when it is not 1, so the carousel wings' opening shows up in the output.
        val scale = if (view.scaleX != 1f) " scaleX ${view.scaleX}" else ""
        // One line per view, each level of children indented two more spaces, in child order.
        println("$indent${view.javaClass.simpleName} $id ${visibility[view.visibility]} " +
            "(${location[0]}, ${location[1]}) ${view.width}x${view.height}$scale$text")
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { print(group.getChildAt(it), "$indent  ") } }
    }
}
