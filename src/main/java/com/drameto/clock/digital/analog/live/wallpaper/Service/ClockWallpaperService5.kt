/*
 * Draws an analog clock live wallpaper and speaks the current time after a double tap. Each engine
 * redraws on a Handler loop every 200 ms while visible; each frame first re-reads the preference
 * file, writes the values into the shared Constants fields and resolves them into the colours
 * passed to AnalogClock5.config before AnalogClock5.draw. Touch handling counts quick taps in
 * fields held by the service, and a count of exactly two queues a delayed TextToSpeech utterance
 * that any later tap cancels. The loop stops when the wallpaper is hidden or its surface is
 * destroyed.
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
import com.drameto.clock.digital.analog.live.wallpaper.View.AnalogClock5

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockWallpaperService5 : WallpaperService() {
    /**
     * The tap-tracking state lives on the service, not the engine, so every engine this service
     * creates reads and writes the same counters.
     */
    internal var lastTapTimeMs = 0L
    internal var touchDownMs = 0L
    internal var numberOfTaps = 0

    override fun onCreateEngine(): WallpaperService.Engine = ClockWallpaperEngine()

    private inner class ClockWallpaperEngine : WallpaperService.Engine(),
        SharedPreferences.OnSharedPreferenceChangeListener {
        private val handler: Handler
        private val drawRunner: Runnable
        private var visible: Boolean
        private val prefs: SharedPreferences
        private val sharedPreferences: SharedPreferences
        private val paint: Paint
        private val clock: AnalogClock5
        private var height: Int = 0
        private var minutcolor: Int = 0
        private var width: Int = 0
        private var hourcolor: Int = 0
        private var secondcolor: Int = 0
        private var displayHandSec: Boolean = false

        private var bgColor: Int = 0
        private var colors: IntArray? = null

        private var dial_color: Int = 0
        lateinit var textToSpeech: TextToSpeech

        // Runs when onCreateEngine builds the engine. The no-argument Handler binds to the looper
        // of the creating thread, so drawRunner and the tap callbacks run on that thread.
        init {
            setTouchEventsEnabled(true)
            this.handler = Handler()
            this.drawRunner = Runnable { draw() }
            this.visible = true
            this.prefs =
                getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).apply {
                    registerOnSharedPreferenceChangeListener(
                        this@ClockWallpaperEngine
                    )
                }

            // Mode 0 equals Context.MODE_PRIVATE, so this opens the same file as prefs above.
            sharedPreferences = getSharedPreferences(
                PREFS_NAME, 0
            )
            getPref()
            paint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                strokeWidth = 5f

            }
            // draw calls getPref before every frame, so this raw value only lasts until the first
            // frame replaces it with the resolved colour.
            bgColor = background

            clock = AnalogClock5(applicationContext)
            // Posts the first frame at once; draw then keeps rescheduling itself.
            handler.post(drawRunner)
            // Initialisation is asynchronous, so the UK language is set only in the callback and
            // only when the status is not ERROR.
            textToSpeech = TextToSpeech(
                this@ClockWallpaperService5,
                TextToSpeech.OnInitListener { status ->
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(Locale.UK)
                    }
                })
        }

        // One handler for every event, so a later tap can cancel the speech an earlier one queued.
        private val tapHandler = Handler()

        override fun onTouchEvent(event: MotionEvent) {

            // Double-tap speech is active only while double_tab is false; otherwise the event goes
            // straight to super.
            if (!double_tab) {
                val doubletTabHandler = tapHandler

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownMs = System.currentTimeMillis()
                    }
                    MotionEvent.ACTION_UP -> {

                        // Each release first drops any speech still waiting, so a third quick tap
                        // stops the time from being spoken.
                        doubletTabHandler.removeCallbacksAndMessages(null)
                        // A press held longer than the tap timeout is not a tap and resets the
                        // count. lastTapTimeMs is still stamped below, but with a count of zero
                        // the next tap starts again at 1.
                        if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                            //it was not a tap
                            numberOfTaps = 0
                            lastTapTimeMs = 0
                        } else if (numberOfTaps > 0 && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1
                        } else {
                            numberOfTaps = 1
                        }

                        lastTapTimeMs = System.currentTimeMillis()

                        // Only a count of exactly 2 schedules speech; 3, 4 and higher do nothing.
                        if (numberOfTaps == 3) {
                            // a triple tap does nothing
                        } else if (numberOfTaps == 2) {
                            //handle double tap
                            doubletTabHandler.postDelayed(object : Runnable {
                                override fun run() {
                                    // Uses the default locale with a 12-hour pattern, e.g. 14:05
                                    // gives "02 05  PM" in English.
                                    val date =
                                        SimpleDateFormat("hh mm  aa").format(Date())
                                    // QUEUE_FLUSH drops anything still being spoken before this
                                    // utterance.
                                    textToSpeech.speak(date, TextToSpeech.QUEUE_FLUSH, null)


                                }
                            }, ViewConfiguration.getDoubleTapTimeout().toLong())

                        }
                    }
                }
            }
            super.onTouchEvent(event)
        }

        // Posting on show restarts the loop; draw removes pending callbacks before reposting, so
        // repeated shows still leave only one scheduled frame.
        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                handler.post(drawRunner)
            } else {
                handler.removeCallbacks(drawRunner)
            }
        }

        override fun onDestroy() {
            super.onDestroy()
            if (textToSpeech != null) {
                textToSpeech.stop()
                textToSpeech.shutdown()
            }
        }

        // Switches and colours both come from the PREFS_NAME file. The
        // current Constants values serve as defaults, so a missing key keeps the last value. The
        // results are written back into the shared Constants fields.
        fun getPref() {

            show_secconds_needle =
                prefs.getBoolean(KEY_SHOW_SECOND_NEEDLE, show_secconds_needle)
            show_date = prefs.getBoolean(KEY_SHOW_DATE, show_date)
            double_tab = prefs.getBoolean(KEY_DOUBLR_TAB, double_tab)
            background =
                sharedPreferences.getInt(KEY_CLOCK_BACKGROUND, background)
            dial_color_ =
                sharedPreferences.getInt(KEY_DIAL_COLOR, dial_color_)
            hour_needle_color = sharedPreferences.getInt(
                KEY_HOUR_NEEDLE_COLOR,
                hour_needle_color
            )
            minuts_needle_color = sharedPreferences.getInt(
                KEY_MINUTE_NEEDLE_COLOR,
                minuts_needle_color
            )
            secconds_needle_color = sharedPreferences.getInt(
                KEY_SECOND_NEEDLE_COLOR,
                secconds_needle_color
            )


            // A stored value of 0 counts as unset and falls back to a fixed colour. The hour hand
            // falls back to the already resolved dial colour, so with both unset it is white; dial
            // must therefore be resolved before hour.
            if (background != 0) {
                bgColor = Constants.background
            } else {
                bgColor = Color.BLACK
            }
            if (dial_color_ != 0) {
                dial_color = Constants.dial_color_

            } else {
                dial_color = Color.WHITE
            }
            if (hour_needle_color != 0) {
                hourcolor = hour_needle_color
            } else {
                hourcolor = dial_color
            }
            if (minuts_needle_color != 0) {
                minutcolor = Constants.minuts_needle_color
            } else {
                minutcolor = Color.WHITE
            }
            if (secconds_needle_color != 0) {
                secondcolor = Constants.secconds_needle_color
            } else {
                secondcolor = Color.RED
            }

        }



        // Clearing visible stops a frame already running from posting the next one after the
        // callbacks are removed.
        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            visible = false
            handler.removeCallbacks(drawRunner)
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onSurfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {

            // Kept for draw, which centres the clock and sizes it from these values.
            this.width = width
            this.height = height
            super.onSurfaceChanged(holder, format, width, height)
        }


        // lockCanvas can return null, so drawing and unlocking happen only when a canvas was
        // obtained. The finally block posts the frame even if drawing throws.
        fun draw() {
            val holder = surfaceHolder
            var c: Canvas? = null
            try {
                c = holder.lockCanvas()
                if (c != null) {
                    draw(c)
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c)
                }
            }
            // Removing before posting leaves at most one pending frame, about five per second
            // while visible.
            handler.removeCallbacks(drawRunner)
            if (visible) {
                handler.postDelayed(drawRunner, 200)
            }
        }

        private fun draw(canvas: Canvas) {
            // Reading preferences on every frame makes a changed setting appear within about 200
            // ms.
            getPref()

            canvas.drawColor(bgColor)
            // Centre is half the surface size, and the third argument is 90% of the width, e.g.
            // 972 for a 1080-pixel-wide surface.
            clock.config(
                width / 2f,
                height / 2f,
                (width * 0.9f).toInt(),
                Date(),
                paint,
                dial_color,
                hourcolor,
                minutcolor,
                secondcolor, show_date, show_secconds_needle
            )
            clock.draw(canvas)
        }

        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String?
        ) {

        }

    }
}
