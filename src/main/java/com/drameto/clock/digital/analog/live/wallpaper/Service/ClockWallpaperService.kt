/*
 * Draws an analog clock as a live wallpaper and speaks the time when the screen is double-tapped.
 * Each engine redraws on a handler loop every 200 ms while visible. On every frame it re-reads
 * preferences into the shared Constants fields, resolves colors with fallbacks, then calls config
 * before draw on AnalogClock1. Visibility and surface callbacks start and stop that loop. Tap
 * counts live on the service itself, so every engine it creates shares them.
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
import com.drameto.clock.digital.analog.live.wallpaper.View.AnalogClock1

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockWallpaperService : WallpaperService() {
    /**
     * Counts consecutive quick taps; it keeps growing past 3 while taps stay within the double-tap
     * timeout.
     */
    internal var numberOfTaps = 0
    internal var lastTapTimeMs: Long = 0
    internal var touchDownMs: Long = 0

    /**
     * Each call builds a fresh engine with its own handler, clock and speech engine.
     */
    override fun onCreateEngine(): Engine {
        return ClockWallpaperEngine()
    }

    inner class ClockWallpaperEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {
        private val handler = Handler()
        private val paint: Paint

        private val prefs: SharedPreferences
        private var visible = true
        private val clock: AnalogClock1
        /**
         * One Runnable instance is kept so removeCallbacks can find and cancel the exact object
         * that was posted.
         */
        private val drawRunner = Runnable { this.draw() }
        private var width: Int = 0
        private var height: Int = 0
        private var bgColor: Int = 0

        private var dial_color: Int = 0
        private var hourcolor: Int = 0
        private var minutcolor: Int = 0
        private var secondcolor: Int = 0
        private var displayHandSec = false
        private var colors: IntArray? = null
        private val sharedPreferences: SharedPreferences
        lateinit var textToSpeech: TextToSpeech

        /**
         * The order matters: getPref() reads both prefs and sharedPreferences, so both must be
         * assigned before it runs.
         */
        init {
            setTouchEventsEnabled(true)
            prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            prefs.registerOnSharedPreferenceChangeListener(this)
            sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            getPref()

            paint = Paint()

            paint.isAntiAlias = true // smoother edges

            paint.style = Paint.Style.STROKE // do not fill shapes

            paint.strokeWidth = 5f

            bgColor = Constants.background

            clock = AnalogClock1(getApplicationContext())

            // This first frame may come before a surface exists. lockCanvas then returns null,
            // drawing is skipped, and the loop still reschedules because visible starts true.
            handler.post(drawRunner)

            // The UK locale is applied only once initialisation reports anything other than ERROR.
            // The callback uses textToSpeech, which is assigned just below.
            val listener : TextToSpeech.OnInitListener = object : TextToSpeech.OnInitListener{
                override fun onInit(status: Int) {
                    if(status!=TextToSpeech.ERROR){
                        textToSpeech.language = Locale.UK
                    }
                }
            }
            textToSpeech = TextToSpeech(this@ClockWallpaperService, listener)
        }

        // One handler for every event, so a later tap can cancel the speech an earlier one queued.
        private val tapHandler = Handler()

        override fun onTouchEvent(event: MotionEvent) {
            // Taps are handled only while Constants.double_tab is false. getPref() loads that
            // value from KEY_DOUBLR_TAB.
            if (!Constants.double_tab) {
                when (event.action) {

                    MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                    MotionEvent.ACTION_UP -> {
                        // Each release cancels speech queued by the previous tap. A second quick
                        // tap schedules speech for one double-tap timeout later. A third tap
                        // before then removes it and sets the count to 3, so nothing is spoken.
                        tapHandler.removeCallbacksAndMessages(null)
                        // A press held longer than the tap timeout is not a tap: it clears the
                        // count, so the next quick tap starts again at 1.
                        if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                            numberOfTaps = 0
                            lastTapTimeMs = 0
                        } else if (numberOfTaps > 0 && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1
                        } else {
                            // This is either the first tap or one that came after the double-tap
                            // window closed.
                            numberOfTaps = 1
                        }
                        lastTapTimeMs = System.currentTimeMillis()

                        if (numberOfTaps == 3) {
                            // Triple tap does nothing
                        } else if (numberOfTaps == 2) {
                            // Double tap: speak the current time
                            tapHandler.postDelayed({
                                // The pattern gives a 12-hour hour, minutes and the AM/PM marker.
                                // For example, 2:05 PM becomes "02 05  PM". QUEUE_FLUSH drops
                                // anything already being spoken.
                                val talkspeech = SimpleDateFormat("hh mm  aa").format(Date())
                                textToSpeech.speak(talkspeech, TextToSpeech.QUEUE_FLUSH, null)
                            },
                                ViewConfiguration.getDoubleTapTimeout().toLong()
                            )
                        }
                    }
                    else -> {
                    }
                }
            }
            super.onTouchEvent(event)
        }

        /**
         * Hiding removes the pending frame, and draw() also checks visible before it reschedules.
         */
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
            textToSpeech.stop()
            textToSpeech.shutdown()
        }


        /**
         * Copies stored values into the shared Constants fields, all from the PREFS_NAME file.
         */
        fun getPref() {
            // Each key defaults to the value already in Constants, so a missing key leaves the
            // in-memory value as it is. Both prefs and sharedPreferences open the same PREFS_NAME
            // file.
            Constants.show_secconds_needle =
                prefs.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)
            Constants.show_date = prefs.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            Constants.double_tab =prefs.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)
            Constants.background = sharedPreferences.getInt(Constants.KEY_CLOCK_BACKGROUND,
                Constants.background)
            Constants.dial_color_ = sharedPreferences.getInt(
                Constants.KEY_DIAL_COLOR,
                Constants.dial_color_)
            Constants.hour_needle_color = sharedPreferences.getInt(
                Constants.KEY_HOUR_NEEDLE_COLOR,
                Constants.hour_needle_color)
            Constants.minuts_needle_color = sharedPreferences.getInt(
                Constants.KEY_MINUTE_NEEDLE_COLOR,
                Constants.minuts_needle_color)
            Constants.secconds_needle_color = sharedPreferences.getInt(
                Constants.KEY_SECOND_NEEDLE_COLOR,
                Constants.secconds_needle_color)
            // A stored 0 counts as unset and takes a fallback. For example, a background of 0
            // gives Color.BLACK and a dial of 0 gives Color.WHITE.
            if (Constants.background != 0  ) {
                bgColor = Constants.background
            } else {
                bgColor = Color.BLACK
            }
            if (Constants.dial_color_ != 0) {
                dial_color = Constants.dial_color_
            } else {
                dial_color = Color.WHITE
            }
            // The hour hand falls back to the resolved dial color, so dial_color must be set
            // before this line.
            hourcolor = if (Constants.hour_needle_color != 0) {
                Constants.hour_needle_color
            } else {
                dial_color
            }
            if (Constants.minuts_needle_color != 0) {
                minutcolor = Constants.minuts_needle_color
            } else {
                minutcolor = Color.WHITE
            }
            if (Constants.secconds_needle_color != 0) {
                secondcolor = Constants.secconds_needle_color
            } else {
                secondcolor = Color.RED
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            visible = false
            handler.removeCallbacks(drawRunner)
            // This pairs with the registration in init.
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // The draw step uses these sizes for the clock center and diameter.
            this.width = width
            this.height = height
            super.onSurfaceChanged(holder, format, width, height)
        }

        internal fun draw() {
            var c: Canvas? = null
            val holder = surfaceHolder
            try {
                // The finally block unlocks and posts the canvas even if drawing throws, so the
                // surface is not left locked.
                c = holder.lockCanvas()
                if (c != null) {
                    draw(c)
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c)
                }
            }
            // Removing first means at most one frame is ever pending, even if both init and a
            // visibility change posted drawRunner.
            handler.removeCallbacks(drawRunner)
            if (visible) {
                // A 200 ms delay gives about five frames per second while visible.
                handler.postDelayed(drawRunner, 200)
            }
        }

        private fun draw(canvas: Canvas) {
            // Preferences are reloaded every frame, so a changed setting shows on the next frame.
            // The clock is sized to 90% of the width: a 1080 px wide surface gives 972.
            getPref()
            canvas.drawColor(bgColor)
            clock.config(
                width / 2f,
                height / 2f,
                (width * 0.90f).toInt(),
                Date(),
                paint,
                dial_color,
                hourcolor,
                minutcolor,
                secondcolor,
                Constants.show_date,
                Constants.show_secconds_needle
            )
            clock.draw(canvas)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            // Preferences are re-read on every frame in draw()
        }
    }
}
