/*
 * Runs a live wallpaper that draws an analog clock and, when the double_tab flag is off, speaks
 * the time after a double tap. Each engine redraws through a handler loop every 200 ms while
 * visible. Each frame first calls getPref, which copies the stored switches and colours into
 * shared Constants fields and into the engine's own colour fields, and then passes them to
 * AnalogClock7. Tap counters live on the service, so every engine it creates shares them.
 */
package com.drameto.clock.digital.analog.live.wallpaper.Service

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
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
import com.drameto.clock.digital.analog.live.wallpaper.View.AnalogClock7

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockWallpaperService7: WallpaperService() {
    /**
     * Tap state on the service rather than the engine: numberOfTaps counts quick taps in a row,
     * lastTapTimeMs is when the last counted tap ended, and touchDownMs is when the current press
     * began.
     */
    internal var numberOfTaps = 0
    internal var lastTapTimeMs: Long = 0
    internal var touchDownMs: Long = 0
    override fun onCreateEngine(): Engine {
        return ClockWallpaperEngine()
    }

    private inner class ClockWallpaperEngine: Engine(),
        OnSharedPreferenceChangeListener {
        /**
         * A no-argument Handler posts to the looper of the thread that built the engine, so draw
         * runs on that thread.
         */
        private val handler: Handler = Handler()
        private val drawRunner =
            Runnable { draw() }
        private var visible: Boolean = true
        private val prefs: SharedPreferences
        private val sharedPreferences: SharedPreferences
        private val paint: Paint
        private val clock: AnalogClock7
        private var colors: IntArray? = null
        private var width = 0
        private var height = 0

        /**
         * Assigned in init; the init listener reads it, so it must be set before any speech is
         * queued.
         */
        lateinit var textToSpeech: TextToSpeech
        private var bgColor = 0
        private var dial_color = 0
        private var hourcolor = 0
        private var minutcolor = 0
        private var secondcolor = 0
        private var displayHandSec = false

        init {
            // Without this the engine never receives the onTouchEvent calls that drive the spoken
            // time.
            setTouchEventsEnabled(true)
            // Switches and colours both come from the Constants.PREFS_NAME file.
            prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            prefs.registerOnSharedPreferenceChangeListener(this)
            sharedPreferences =
                getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            getPref()
            paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            bgColor = Constants.background
            clock = AnalogClock7(applicationContext)
            handler.post(drawRunner)
            // The UK language is applied only when initialisation does not report ERROR; otherwise
            // the engine's default voice settings stay in place.
            textToSpeech = TextToSpeech(
                this@ClockWallpaperService7,
                TextToSpeech.OnInitListener { status ->
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.language = Locale.UK
                    }
                })
        }

        // One handler for every event, so a later tap can cancel the speech an earlier one queued.
        private val tapHandler = Handler()

        /**
         * A press counts as a tap only when ACTION_UP comes within the tap timeout of ACTION_DOWN.
         * Each ACTION_UP first cancels any pending speech, so a third quick tap silences the
         * speech queued by the second. For example, with a 300 ms double-tap timeout, taps ending
         * at 0 and 150 ms give a count of 2 and schedule speech for 450 ms. A third tap ending at
         * 350 ms cancels it, and a count of 3 queues nothing.
         */
        override fun onTouchEvent(event: MotionEvent) {
            if (!Constants.double_tab) {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        tapHandler.removeCallbacksAndMessages(null)
                        if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                            //it was not a click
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
                            tapHandler.postDelayed(
                                object : Runnable {
                                    override fun run() {
                                        // The pattern gives a 12-hour hour, the minutes and the
                                        // AM/PM marker, such as "03 07  PM", in the default
                                        // locale. QUEUE_FLUSH replaces any speech that is still
                                        // playing.
                                        val sdf = SimpleDateFormat("hh mm  aa")
                                        val currentDate = sdf.format(Date())
                                        textToSpeech.speak(currentDate, TextToSpeech.QUEUE_FLUSH, null)
                                    }
                                },
                                ViewConfiguration.getDoubleTapTimeout().toLong()
                            )
                        }
                    }
                    MotionEvent.ACTION_DOWN -> {
                        touchDownMs = System.currentTimeMillis()
                    }
                }
            }
            super.onTouchEvent(event);
        }

        /**
         * Posting on show and removing on hide keeps the 200 ms loop running only while the
         * wallpaper can be seen.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                handler.post(drawRunner)
            } else {
                handler.removeCallbacks(drawRunner)
            }
        }

        /**
         * Stops speech and releases the engine, so textToSpeech must not be used after this.
         */
        override fun onDestroy() {
            super.onDestroy()
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        /**
         * Reads each value using the current Constants value as the default, then maps 0 to a
         * fallback. A stored background of 0 becomes black, an unset dial becomes white, an unset
         * hour hand takes the dial colour, an unset minute hand is white and an unset second hand
         * is red. A deliberate colour value of 0, which is fully transparent, therefore cannot be
         * chosen.
         */
        fun getPref() {
            Constants.show_secconds_needle = prefs.getBoolean(
                Constants.KEY_SHOW_SECOND_NEEDLE,
                Constants.show_secconds_needle
            )
            Constants.show_date = prefs.getBoolean(
                Constants.KEY_SHOW_DATE,
                Constants.show_date
            )
            Constants.double_tab = prefs.getBoolean(
                Constants.KEY_DOUBLR_TAB,
                Constants.double_tab
            )

            Constants.background=sharedPreferences.getInt(Constants.KEY_CLOCK_BACKGROUND,Constants.background)
            Constants.dial_color_=sharedPreferences.getInt(Constants.KEY_DIAL_COLOR,Constants.dial_color_)
            Constants.hour_needle_color=sharedPreferences.getInt(Constants.KEY_HOUR_NEEDLE_COLOR,Constants.hour_needle_color)
            Constants.minuts_needle_color=sharedPreferences.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR,Constants.minuts_needle_color)
            Constants.secconds_needle_color=sharedPreferences.getInt(Constants.KEY_SECOND_NEEDLE_COLOR,Constants.secconds_needle_color)

            if (Constants.background!=0) {
                bgColor=Constants.background
            } else bgColor=Color.BLACK
            if (Constants.dial_color_!=0) {
                dial_color=Constants.dial_color_
            } else dial_color=Color.WHITE
            if (Constants.hour_needle_color!=0) {
                hourcolor=Constants.hour_needle_color
            }else hourcolor=dial_color
            if (Constants.minuts_needle_color!=0) {
                minutcolor=Constants.minuts_needle_color
            }else minutcolor=Color.WHITE
            if (Constants.secconds_needle_color!=0) {
                secondcolor=Constants.secconds_needle_color
            }else secondcolor=Color.RED

        }

        /**
         * Marks the engine as not visible and drops any queued frame, so draw will not repost
         * itself. It also stops listening for preference changes.
         */
        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            visible = false
            handler.removeCallbacks(drawRunner)
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        /**
         * Stores the size that draw(canvas) uses for the clock centre and radius.
         */
        override fun onSurfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
            this.width = width
            this.height = height
            super.onSurfaceChanged(holder, format, width, height)
        }

        /**
         * The canvas is unlocked in finally only when the lock succeeded. Existing callbacks are
         * removed before reposting because init, onVisibilityChanged and this method all post
         * drawRunner, and without the removal duplicate loops could stack up.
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
            handler.removeCallbacks(drawRunner)
            if (visible) {
                handler.postDelayed(drawRunner, 200)
            }
        }

        /**
         * Preferences are re-read on every frame, so changed settings show up within about 200 ms.
         */
        private fun draw(canvas: Canvas) {
            getPref()
            canvas.drawColor(bgColor)
            // The clock is centred on the surface and sized to 90% of its width. For example, a
            // 1080-pixel-wide surface gives 972.
            clock.config(
                width / 2f,
                height / 2f,
                (width * 0.9f).toInt(),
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

        /**
         * Left empty; changes are picked up instead by the getPref call at the start of each
         * frame.
         */
        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String?
        ) {
        }

    }
}
