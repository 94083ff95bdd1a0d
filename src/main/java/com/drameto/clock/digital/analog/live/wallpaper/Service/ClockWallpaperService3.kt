/*
 * Runs an analog clock as a live wallpaper whose engine redraws the clock onto its surface every
 * 200 ms while visible and can speak the time. Each frame reloads the preference values into
 * shared Constants fields, derives fallback colors from them, and passes them with the surface
 * size and current time to AnalogClock3. Touch handling counts quick taps; two taps schedule
 * spoken time after the double-tap timeout, and any later tap-up cancels it. The draw loop starts
 * in the engine's init block and stops scheduling itself once the engine is not visible.
 */
package com.drameto.clock.digital.analog.live.wallpaper.Service

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.ViewConfiguration

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_CLOCK_BACKGROUND
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_DIAL_COLOR
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_DOUBLR_TAB
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_HOUR_NEEDLE_COLOR
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_MINUTE_NEEDLE_COLOR
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_SECOND_NEEDLE_COLOR
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_SHOW_DATE
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_SHOW_SECOND_NEEDLE
import com.drameto.clock.digital.analog.live.wallpaper.Constants.PREFS_NAME
import com.drameto.clock.digital.analog.live.wallpaper.Constants.background
import com.drameto.clock.digital.analog.live.wallpaper.Constants.dial_color_
import com.drameto.clock.digital.analog.live.wallpaper.Constants.double_tab
import com.drameto.clock.digital.analog.live.wallpaper.Constants.hour_needle_color
import com.drameto.clock.digital.analog.live.wallpaper.Constants.minuts_needle_color
import com.drameto.clock.digital.analog.live.wallpaper.Constants.secconds_needle_color
import com.drameto.clock.digital.analog.live.wallpaper.Constants.show_date
import com.drameto.clock.digital.analog.live.wallpaper.Constants.show_secconds_needle
import com.drameto.clock.digital.analog.live.wallpaper.View.AnalogClock3

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockWallpaperService3 : WallpaperService() {

    /**
     * The tap state lives on the service, not the engine, so every engine this service creates
     * shares one count.
     */
    internal var lastTapTimeMs: Long = 0
    internal var touchDownMs: Long = 0
    internal var numberOfTaps = 0

    override fun onCreateEngine(): Engine {
        return ClockWallpaperEngine()
    }

    inner class ClockWallpaperEngine() : Engine(),
        SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Drives the redraw loop; drawRunner is posted here and removed when visibility is lost.
         */
        private val handler: Handler = Handler()
        private val drawRunner = Runnable { draw() }
        private var visible = true
        private val prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        private val sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        private val paint: Paint
        private var width = 0
        private var height = 0
        private var colors: IntArray? = null
        private val clock: AnalogClock3
        lateinit var textToSpeech: TextToSpeech
        private var bgColor: Int
        private var hourcolor = 0
        private var minutcolor = 0
        private var displayHandSec = false
        private var dial_color = 0
        private var secondcolor = 0

        fun getPref() {
            // Each stored value defaults to the current Constants value, so a missing key keeps
            // what the global already holds; the globals are overwritten on every frame.
            show_secconds_needle = prefs.getBoolean(KEY_SHOW_SECOND_NEEDLE, show_secconds_needle)
            show_date = prefs.getBoolean(KEY_SHOW_DATE, show_date)
            double_tab = prefs.getBoolean(KEY_DOUBLR_TAB, double_tab)

            background = sharedPreferences.getInt(KEY_CLOCK_BACKGROUND, background)
            dial_color_ = sharedPreferences.getInt(KEY_DIAL_COLOR, dial_color_)
            hour_needle_color = sharedPreferences.getInt(KEY_HOUR_NEEDLE_COLOR, hour_needle_color)
            minuts_needle_color =
                sharedPreferences.getInt(KEY_MINUTE_NEEDLE_COLOR, minuts_needle_color)
            secconds_needle_color =
                sharedPreferences.getInt(KEY_SECOND_NEEDLE_COLOR, secconds_needle_color)

            // Zero means unset here, so a fully transparent color can never be chosen. For
            // example, stored dial 0 and hour 0 give a white dial and white hour hand, because the
            // hour hand falls back to the dial color.
            if (background != 0) {
                bgColor = background
            } else {
                bgColor = Color.BLACK
            }

            if (dial_color_ != 0) {
                dial_color = dial_color_
            } else {
                dial_color = Color.WHITE
            }

            if (hour_needle_color != 0) {
                hourcolor = hour_needle_color
            } else {
                hourcolor = dial_color
            }

            if (minuts_needle_color != 0) {
                minutcolor = minuts_needle_color
            } else {
                minutcolor = Color.WHITE
            }
            if (secconds_needle_color != 0) {
                secondcolor = secconds_needle_color
            } else {
                secondcolor = Color.RED
            }
        }

        // One handler for every event, so a later tap can cancel the speech an earlier one queued.
        private val tapHandler = Handler()

        override fun onTouchEvent(event: MotionEvent) {

            // Tap counting and speech run only when double_tab is false; otherwise events go
            // straight to the superclass.
            if (!double_tab) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownMs = System.currentTimeMillis()
                    }
                    MotionEvent.ACTION_UP -> {
                        // Every tap-up first cancels any speech still pending, which is how a
                        // third quick tap silences a queued announcement.
                        tapHandler.removeCallbacksAndMessages(null)
                        // A press held longer than the tap timeout resets the count instead of
                        // counting as a tap.
                        if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) { //it was not a tap
                            numberOfTaps = 0
                            lastTapTimeMs = 0
                        } else if (numberOfTaps > 0 && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1
                        } else {
                            numberOfTaps = 1
                        }
                        lastTapTimeMs = System.currentTimeMillis()
                        if (numberOfTaps == 3) {
                        } else if (numberOfTaps == 2) {
                            // Speaking is delayed by the double-tap timeout so a third tap can
                            // still cancel it.
                            tapHandler.postDelayed(object : Runnable {
                                override fun run() {
                                    // Formats as 12-hour hour, minute and AM/PM marker, for
                                    // example "02 05  PM", in the default locale.
                                    val simpleDateFormat = SimpleDateFormat("hh mm  aa")
                                    val strDate: String =
                                        simpleDateFormat.format(java.util.Date())
                                    textToSpeech.speak(strDate, TextToSpeech.QUEUE_FLUSH, null)

                                }
                            }, ViewConfiguration.getDoubleTapTimeout().toLong())
                        }
                    }
                    else -> {
                    }
                }
            }
            super.onTouchEvent(event)
        }


        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            // Removing the runnable when hidden stops the loop, since draw() reposts only while
            // visible.
            if (visible) handler.post(drawRunner) else handler.removeCallbacks(
                drawRunner
            )
        }

        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String?
        ) {
        }

        override fun onSurfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
            this.width = width
            this.height = height
            // Until this first runs, width and height are 0, so early frames configure the clock
            // with a zero center and size.
            super.onSurfaceChanged(holder, format, width, height)
        }

        override fun onDestroy() {
            super.onDestroy()
            // Shuts down the speech engine and unhooks the listener registered in init.
            textToSpeech.stop()
            textToSpeech.shutdown()
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        fun draw() {
            val holder = surfaceHolder
            var canvas: Canvas? = null
            try {
                // lockCanvas can return null, in which case nothing is drawn but the loop still
                // reschedules below.
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    draw(canvas)
                }
            } finally {
                // Make sure we don't leave the surface in an inconsistent state
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas)
                }
            }
            // Clearing pending posts before reposting keeps only one chain running, even if
            // onVisibilityChanged also posted drawRunner; 200 ms gives about five frames per
            // second.
            handler.removeCallbacks(drawRunner)
            if (visible) {
                handler.postDelayed(drawRunner, 200L)
            }
        }

        private fun draw(canvas: Canvas) {
            // Preferences are reread every frame, so changes show up within one frame even though
            // onSharedPreferenceChanged does nothing.
            getPref()
            canvas.drawColor(bgColor)
            // The clock is centered on the surface and passed 90% of the width as its size, e.g.
            // 972 for a 1080-pixel width.
            clock.config(
                width / 2f,
                height / 2f,
                (width * 0.9f).toInt(),
                Date(),
                paint, dial_color, hourcolor, minutcolor, secondcolor, show_date, show_secconds_needle
            )
            clock.draw(canvas)
        }

        init {
            setTouchEventsEnabled(true)
            paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            // getPref sets bgColor, but Kotlin still needs a direct assignment for the compiler;
            // this raw value lasts only until the first frame calls getPref again.
            getPref()
            bgColor = Constants.background
            clock = AnalogClock3(this@ClockWallpaperService3.applicationContext)
            prefs.registerOnSharedPreferenceChangeListener(this)
            // Starts the draw loop; the post runs on the handler after construction, by which
            // point textToSpeech is assigned.
            handler.post(drawRunner)

            textToSpeech = TextToSpeech(
                this@ClockWallpaperService3
            ) { i ->
                if (i != TextToSpeech.ERROR) {
                    // Runs asynchronously once the engine finishes starting up; the language is
                    // set only when initialization did not report an error.
                    textToSpeech.setLanguage(Locale.UK)
                }
            }

        }
    }
}
