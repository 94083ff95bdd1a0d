/*
 * Draws an analog clock as a live wallpaper, redrawing it every 200 ms, and speaks the current
 * time after a double tap when Constants.double_tab is false. The service creates one engine per
 * wallpaper instance, but the tap-counting fields belong to the service, so all its engines share
 * them. On each frame the engine reloads preferences into Constants, replaces zero colours with
 * defaults, and passes the colours and surface size to AnalogClock4. One Handler runs the redraw
 * loop: draw() posts itself again while the wallpaper is visible, and hiding the wallpaper or
 * destroying its surface removes the pending post.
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
import com.drameto.clock.digital.analog.live.wallpaper.View.AnalogClock4

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockWallpaperService4 : WallpaperService() {
    /**
     * Counts quick successive taps. A long press sets it to 0, and a tap that comes after the
     * double-tap timeout sets it to 1.
     */
    internal var numberOfTaps = 0
    internal var lastTapTimeMs: Long = 0
    /**
     * Set on ACTION_DOWN and checked on ACTION_UP to tell a tap from a press held longer than the
     * tap timeout.
     */
    internal var touchDownMs: Long = 0


    override fun onCreateEngine(): Engine {
        return ClockWallpaperEngine()
    }


    inner class ClockWallpaperEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Created while the engine is being constructed, so drawRunner and the redraw loop run on
         * that thread's looper.
         */
        private val handler = Handler()
        private val drawRunner = Runnable { draw() }
        private var visible = true
        private val prefs: SharedPreferences
        private val sharedPreferences: SharedPreferences
        private val paint: Paint
        private var bgColor: Int = 0
        private var dial_color: Int = 0
        private var hourcolor: Int = 0
        private var minutcolor: Int = 0
        private var secondcolor: Int = 0
        private val clock: AnalogClock4
        private var colors: IntArray? = null
        private val displayHandSec = false
        private var width: Int = 0
        private var height: Int = 0
        lateinit var textToSpeech: TextToSpeech


        init {
            setTouchEventsEnabled(true)
            prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            prefs.registerOnSharedPreferenceChangeListener(this)
            sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            getPref()
            paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5.0f
            bgColor = Constants.background
            clock = AnalogClock4(getApplicationContext())
            // Posts the first frame. Every later frame is posted again by draw().
            handler.post(drawRunner)
            val listener = TextToSpeech.OnInitListener { status ->
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.UK)
                }
            }
            // The engine starts TextToSpeech asynchronously. The listener sets UK English only
            // when initialisation did not report ERROR.
            textToSpeech = TextToSpeech(this@ClockWallpaperService4, listener)

        }


        // One handler for every event, so a later tap can cancel the speech an earlier one queued.
        private val tapHandler = Handler()

        /**
         * Worked case: a tap releases within the tap timeout and sets the count to 1. A second tap
         * inside the double-tap timeout raises it to 2 and queues speech for one double-tap
         * timeout later. A third quick tap clears that queued speech on ACTION_UP and reaches 3,
         * which does nothing.
         */
        override fun onTouchEvent(event: MotionEvent) {
            if (!Constants.double_tab) {
                val handler1 = tapHandler
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                    MotionEvent.ACTION_UP -> {
                        handler1.removeCallbacksAndMessages(null)

                        // A press held too long resets the count, yet the code below still stamps
                        // lastTapTimeMs. With the count at 0, the next tap starts again at 1.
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

                        if (numberOfTaps == 3) {

                        } else if (numberOfTaps == 2) {
                            //handle double tap: speak the current time

                            handler1.postDelayed({
                                // Formats a 12-hour hour, the minutes and the AM/PM marker in the
                                // default locale. For example, 3:07 in the afternoon becomes "03
                                // 07  PM". QUEUE_FLUSH drops any speech already playing.
                                var time = SimpleDateFormat("hh mm  aa")
                                val spokenTime = time.format(Date())
                                textToSpeech.speak(spokenTime, TextToSpeech.QUEUE_FLUSH, null)

                            }, ViewConfiguration.getDoubleTapTimeout().toLong())

                        }
                    }
                    else -> {
                    }
                }
            }
            // Every event goes to super, whether or not tap handling ran.
            super.onTouchEvent(event)

        }


        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                handler.post(drawRunner)
            } else {
                handler.removeCallbacks(drawRunner)
            }
        }

        /**
         * Stops any speech and frees the TextToSpeech engine when the wallpaper engine is
         * destroyed.
         */
        override fun onDestroy() {
            super.onDestroy()
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
        }


        /**
         * Reads from the same preferences file through two handles and writes the values into the
         * global Constants fields, so other code that reads Constants sees them. A stored 0 counts
         * as unset for every colour.
         */
        fun getPref() {
            Constants.show_secconds_needle = prefs.getBoolean(
                Constants.KEY_SHOW_SECOND_NEEDLE,
                Constants.show_secconds_needle
            )
            Constants.show_date = prefs.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            Constants.double_tab = prefs.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)
            Constants.background =
                sharedPreferences.getInt(Constants.KEY_CLOCK_BACKGROUND, Constants.background)
            Constants.dial_color_ =
                sharedPreferences.getInt(Constants.KEY_DIAL_COLOR, Constants.dial_color_)
            Constants.hour_needle_color = sharedPreferences.getInt(
                Constants.KEY_HOUR_NEEDLE_COLOR,
                Constants.hour_needle_color
            )
            Constants.minuts_needle_color = sharedPreferences.getInt(
                Constants.KEY_MINUTE_NEEDLE_COLOR,
                Constants.minuts_needle_color
            )
            Constants.secconds_needle_color = sharedPreferences.getInt(
                Constants.KEY_SECOND_NEEDLE_COLOR,
                Constants.secconds_needle_color
            )

            if (Constants.background != 0) {
                bgColor = Constants.background
            } else {
                bgColor = Color.BLACK
            }
            if (Constants.dial_color_ != 0) {
                dial_color = Constants.dial_color_
            } else {
                dial_color = Color.WHITE
            }
            // When both the hour colour and the dial colour are 0, the hour colour falls back to
            // the dial colour, so both become white.
            if (Constants.hour_needle_color != 0) {
                hourcolor = Constants.hour_needle_color
            } else {
                hourcolor = dial_color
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

        /**
         * The listener does nothing. Changed preferences still take effect because draw(Canvas)
         * calls getPref() on every frame.
         */
        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String?
        ) {

        }

        /**
         * Stops the redraw loop and unregisters the preference listener that the init block
         * registered.
         */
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
            // Keeps the surface size so draw(Canvas) can centre and scale the clock.
            this.width = width
            this.height = height
            super.onSurfaceChanged(holder, format, width, height)

        }

        fun draw() {
            val holder = surfaceHolder
            var c: Canvas? = null
            try {
                // lockCanvas may return null while the surface is not ready. In that case no frame
                // is drawn, but the loop below still reschedules.
                c = holder.lockCanvas()
                if (c != null) {
                    draw(c)
                }
            } finally {
                // The finally block posts the canvas even if drawing throws, so the surface is
                // never left locked.
                if (c != null) holder.unlockCanvasAndPost(c)
            }

            // Removes any pending post before adding a new one. This stops onVisibilityChanged and
            // this loop from running two redraw chains at once.
            handler.removeCallbacks(drawRunner)
            if (visible) {
                handler.postDelayed(drawRunner, 200)
            }
        }

        private fun draw(c: Canvas) {
            getPref()
            c.drawColor(bgColor)
            // Centres the clock on the surface and passes 90% of the width as the size. For
            // example, a 1080×1920 surface gives the centre (540, 960) and size 972.
            clock.config(
                width / 2f,
                height / 2f,
                (width * 0.90F).toInt(),
                Date(),
                paint,
                dial_color,
                hourcolor,
                minutcolor,
                secondcolor,
                Constants.show_date,
                Constants.show_secconds_needle
            )
            clock.draw(c)
        }


    }
}
