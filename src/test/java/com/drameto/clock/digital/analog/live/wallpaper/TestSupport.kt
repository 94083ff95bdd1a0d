package com.drameto.clock.digital.analog.live.wallpaper

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Constants is process-wide state that outlives each test: start every test from its defaults. */
fun resetConstants() {
    Constants.sharedPreferences = null
    Constants.editor = null
    Constants.walpaper_no = 0
    Constants.clock_size = 0
    Constants.background = 0
    Constants.dial_color_ = 0
    Constants.hour_needle_color = 0
    Constants.minuts_needle_color = 0
    Constants.secconds_needle_color = 0
    Constants.time_format = ""
    Constants.show_date = false
    Constants.show_secconds_needle = false
    Constants.vibrate_alarm = false
    Constants.double_tab = false
    Constants.screensaver = 0
    Constants.min = 0.0
    Constants.max = 0
    Constants.text_size = 20
}

/** The "filename" preferences the app stores its settings in. */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Two taps on the view, as a finger gives them. */
fun doubleTap(view: View) {
    val t = SystemClock.uptimeMillis()
    for ((time, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP,
            150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + time, action, 10f, 10f, 0))
    }
}
