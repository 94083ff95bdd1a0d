/*
 * Runs a live wallpaper that draws an analog clock about five times a second and, unless
 * Constants.double_tab is set, speaks the time after a double tap. The service makes a new engine
 * for each wallpaper instance. The engine's init loads the settings, builds the paint and clock
 * view, and posts the first frame. Every frame re-reads the settings into the shared Constants
 * fields, swaps unset (zero) colors for defaults, and passes them to AnalogClock2. The frame loop
 * reposts itself every 200 ms while visible. The tap counters live on the service, so all its
 * engines share them.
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
import com.drameto.clock.digital.analog.live.wallpaper.View.AnalogClock2

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockWallpaperService2 : WallpaperService() {

    override fun onCreateEngine(): Engine {
        return ClockWallpaperEngine()
    }

    inner class ClockWallpaperEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {

        private val prefs: SharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        private val sharedPreferences: SharedPreferences

        private val handler = Handler()
        private val drawRunner = Runnable { draw() }
        private val paint: Paint
        private var bgColor = 0
        private val clock: AnalogClock2
        private var visible = true

        private var height = 0
        private var width = 0
        private var colors: IntArray? = null
        private var displayHandSec = false
        private var hourcolor = 0
        private var minutcolor = 0
        private var secondcolor = 0
        private var dial_color = 0


        lateinit var textToSpeech: TextToSpeech

        // One handler for every event, so a later tap can cancel the speech an earlier one queued.
        private val tapHandler = Handler()

        /**
         * A release counts as a tap only if it comes within getTapTimeout of the press. A tap
         * within getDoubleTapTimeout of the previous release adds to the count; any other tap
         * starts it again at 1. The second tap schedules speech one double-tap timeout later, and
         * every release first clears that pending speech. With a 300 ms timeout, taps released at
         * 0 and 150 ms queue speech; a third tap at 250 ms cancels it, and the count of 3 speaks
         * nothing.
         */
        override fun onTouchEvent(event: MotionEvent) {
            if (!Constants.double_tab) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                    MotionEvent.ACTION_UP -> {
                        tapHandler.removeCallbacksAndMessages(null)
                        if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                            //it was not a tap
                            numberOfTaps = 0
                            lastTapTimeMs = 0
                        } else if (numberOfTaps > 0 && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1
                        } else {
                            numberOfTaps = 1
                        }
                        // Stamped after every release, including a reset, so the next tap is
                        // measured from this one.
                        lastTapTimeMs = System.currentTimeMillis()
                        if (numberOfTaps != 3 && numberOfTaps == 2) {
                            // Double tap: speak the current time
                            tapHandler.postDelayed(object : Runnable {
                                override fun run() {
                                    val date = Date()
                                    // hh is the 12-hour hour and aa the AM/PM marker, so 14:05
                                    // becomes "02 05  PM"; QUEUE_FLUSH drops any speech still
                                    // playing.
                                    val formatter = SimpleDateFormat("hh mm  aa")
                                    val output = formatter.format(date)
                                    textToSpeech.speak(output, TextToSpeech.QUEUE_FLUSH, null)
                                }
                            }, ViewConfiguration.getDoubleTapTimeout().toLong())
                        }
                    }
                }
            }
            super.onTouchEvent(event)
        }

        /**
         * Posting the runnable restarts the self-reposting frame loop, and removing it stops the
         * loop while the wallpaper is hidden.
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
            if (textToSpeech != null) {
                textToSpeech.stop()
                textToSpeech.shutdown()
            }
        }

        /**
         * Each stored value falls back to the current Constants value, so a missing key keeps the
         * value already held.
         */
        fun getPref() {
            Constants.show_secconds_needle = prefs.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)
            Constants.show_date = prefs.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            Constants.double_tab = prefs.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)
            Constants.background = sharedPreferences.getInt(Constants.KEY_CLOCK_BACKGROUND, Constants.background)
            Constants.dial_color_ = sharedPreferences.getInt(Constants.KEY_DIAL_COLOR, Constants.dial_color_)
            Constants.hour_needle_color = sharedPreferences.getInt(Constants.KEY_HOUR_NEEDLE_COLOR, Constants.hour_needle_color)
            Constants.minuts_needle_color = sharedPreferences.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Constants.minuts_needle_color)
            Constants.secconds_needle_color = sharedPreferences.getInt(Constants.KEY_SECOND_NEEDLE_COLOR, Constants.secconds_needle_color)

            // Zero counts as unset.
            if (Constants.background != 0) bgColor = Constants.background
            else bgColor = Color.BLACK

            if (Constants.dial_color_ != 0) dial_color =Constants.dial_color_
            else dial_color = Color.WHITE

            // The hour hand falls back to the dial color, not a fixed one, so the dial color must
            // be resolved first.
            if (Constants.hour_needle_color != 0) hourcolor = Constants.hour_needle_color
            else hourcolor = dial_color

            if (Constants.minuts_needle_color != 0) minutcolor = Constants.minuts_needle_color
            else minutcolor = Color.WHITE


            if (Constants.secconds_needle_color != 0) secondcolor = Constants.secconds_needle_color
            else secondcolor = Color.RED
        }

        /**
         * Stops drawing before the surface goes away, so draw() cannot lock a destroyed surface.
         */
        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            visible = false
            handler.removeCallbacks(drawRunner)
            this.prefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {

        }

        /**
         * Kept for draw(), which centres the clock and sizes it from these values.
         */
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            this.width = width
            this.height = height

            super.onSurfaceChanged(holder, format, width, height)
        }

        /**
         * lockCanvas can return null when the surface is not ready, and that frame is then
         * skipped. The finally block posts the canvas even if drawing throws, so the surface is
         * not left locked.
         */
        fun draw() {
            val holder = surfaceHolder
            var canvas: Canvas? = null
            try {
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    draw(canvas)
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas)
                }
            }

            // Clearing any pending run before reposting keeps a single frame queued when
            // onVisibilityChanged also posts one.
            handler.removeCallbacks(drawRunner)
            if (visible) {
                handler.postDelayed(drawRunner, 200)
            }
        }

        private fun draw(canvas: Canvas) {
            getPref()

            canvas.drawColor(bgColor)
            // For a 1080×1920 surface the clock is centred at (540, 960) and sized 972, which is
            // 90% of the width.
            clock.config(width / 2f, height / 2f, (width * .9f).toInt(), Date(), paint, dial_color, hourcolor, minutcolor, secondcolor, Constants.show_date, Constants.show_secconds_needle)
            clock.draw(canvas)
        }

        init {
            setTouchEventsEnabled(true)
            prefs.registerOnSharedPreferenceChangeListener(this)

            sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            getPref()

            paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            bgColor = Constants.background
            clock = AnalogClock2(applicationContext)
            // visible starts true, so the loop runs from creation until a visibility change or
            // surface loss stops it.
            handler.post(drawRunner)

            // Text-to-speech starts asynchronously, and UK English is set only if that start did
            // not report ERROR.
            textToSpeech = TextToSpeech(this@ClockWallpaperService2, TextToSpeech.OnInitListener { i -> if (i != TextToSpeech.ERROR) textToSpeech.language = Locale.UK })
        }
    }

    /**
     * These are held on the service rather than the engine, so taps on any engine of this service
     * share one count.
     */
    internal var numberOfTaps = 0
    internal var lastTapTimeMs: Long = 0
    internal var touchDownMs: Long = 0
}
