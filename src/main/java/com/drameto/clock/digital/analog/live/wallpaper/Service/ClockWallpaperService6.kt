/*
 * Draws an analog clock as a live wallpaper and redraws it every 200 ms while it is visible. Each
 * frame first reloads the user's choices from shared preferences into the shared Constants fields
 * and then hands the current time, colours and surface size to AnalogClock6. A repeating Runnable
 * on the main Handler drives the drawing, and visibility and surface callbacks start or stop it.
 * When Constants.double_tab is false, a double tap on the wallpaper speaks the current time
 * through TextToSpeech.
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
import com.drameto.clock.digital.analog.live.wallpaper.View.AnalogClock6

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockWallpaperService6 : WallpaperService() {
    /**
     * The tap-tracking fields belong to the service rather than the engine, so every engine the
     * service creates shares one tap count.
     */
    internal var touchDownMs: Long = 0
    internal var numberOfTaps = 0
    internal var lastTapTimeMs: Long = 0

    override fun onCreateEngine(): Engine {
        return ClockWallpaperEngine()
    }

    inner class ClockWallpaperEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener  {
        private val handler = Handler()
        private val drawRunner = Runnable { draw() }
        private var visible = true
        private val prefs: SharedPreferences
        private val sharedPreferences: SharedPreferences
        private var dial_color: Int = 0
        private var hourcolor: Int = 0
        private var minutcolor: Int = 0
        private var secondcolor: Int = 0
        private val paint: Paint
        private var width: Int = 0
        private var height: Int = 0
        private var colors: IntArray? = null
        private var bgColor: Int = 0
        private val clock: AnalogClock6
        private var displayHandSec: Boolean = false
        lateinit var textToSpeech:TextToSpeech

        init {
            setTouchEventsEnabled(true)
            // Both preference fields open the same file with the same mode, so reads through
            // either one see the same values.
            prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            prefs.registerOnSharedPreferenceChangeListener(this)
            sharedPreferences = this@ClockWallpaperService6.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            getPref()
            paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            // getPref has already resolved bgColor, and draw calls getPref again on every frame,
            // so this value only lasts until the first frame.
            bgColor = Constants.background
                this@ClockWallpaperService6.applicationContext.let {
                    clock = AnalogClock6(it)
                }
            // This draws the first frame at once. Until onSurfaceChanged runs, width and height
            // are still 0.
            handler.post(drawRunner)
            textToSpeech =TextToSpeech(this@ClockWallpaperService6, TextToSpeech.OnInitListener { status ->
                if (status != TextToSpeech.ERROR) {
                    // The UK locale is set only when initialisation did not report ERROR.
                    // Otherwise the engine's default voice settings stay in place.
                    textToSpeech?.setLanguage(Locale.UK)
                }
            })

        }

        // One handler for every event, so a later tap can cancel the speech an earlier one queued.
        private val tapHandler = Handler()

        override fun onTouchEvent(event: MotionEvent) {
            if(!Constants.double_tab){
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        // Cancelling here means a tap that lands before a pending announcement
                        // fires drops that announcement.
                        tapHandler.removeCallbacksAndMessages(null)
                        // A press held longer than the tap timeout is not a tap and resets the
                        // count. Otherwise, with a double-tap timeout of 300 ms, taps 150 ms apart
                        // raise the count to 2.
                        if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                            numberOfTaps = 0
                            lastTapTimeMs = 0
                        } else if (numberOfTaps > 0 && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1
                        } else {
                            numberOfTaps = 1
                        }

                        lastTapTimeMs = System.currentTimeMillis()
                         when {
                             numberOfTaps == 3 -> {
                                 // a triple tap announces nothing
                             }
                             // The announcement waits one double-tap timeout so that a third quick
                             // tap can cancel it first.
                             numberOfTaps == 2 -> tapHandler.postDelayed({
                                 // The pattern gives a 12-hour hour, the minutes and the AM/PM
                                 // marker. For example, 14:05 becomes "02 05  PM".
                                 val   s = SimpleDateFormat("hh mm  aa").format(Date())
                                 textToSpeech?.speak(s, TextToSpeech.QUEUE_FLUSH, null)
                             }, ViewConfiguration.getDoubleTapTimeout().toLong())
                        }
                    }
                    MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                }
            }
            super.onTouchEvent(event)
        }



        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                // Drawing restarts immediately when the wallpaper becomes visible. The draw loop
                // stops rescheduling itself once visible is false.
                handler.post(drawRunner)
            } else {
                handler.removeCallbacks(drawRunner)
            }

        }

        override fun onDestroy() {
            super.onDestroy()
            if (textToSpeech != null) {
                textToSpeech?.stop();
                textToSpeech?.shutdown();

            }
        }
         fun getPref() {
             // Each read uses the current Constants value as its default, so a key that was never
             // stored keeps whatever value is already in memory.
             Constants.show_secconds_needle = prefs.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)
             Constants.show_date = prefs.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
             Constants.double_tab = prefs.getBoolean(Constants. KEY_DOUBLR_TAB , Constants.double_tab)
            Constants.background = sharedPreferences.getInt(Constants.KEY_CLOCK_BACKGROUND, Constants.background)
            Constants.dial_color_ = sharedPreferences.getInt(Constants.KEY_DIAL_COLOR, Constants.dial_color_)
            Constants.hour_needle_color = sharedPreferences.getInt(Constants.KEY_HOUR_NEEDLE_COLOR, Constants.hour_needle_color)
            Constants.minuts_needle_color = sharedPreferences.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Constants.minuts_needle_color)
            Constants.secconds_needle_color = sharedPreferences.getInt(Constants.KEY_SECOND_NEEDLE_COLOR, Constants.secconds_needle_color)

            // A stored 0, which is also fully transparent black, counts as unset and falls back to
            // a default colour.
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
            if (Constants.hour_needle_color != 0) {
                hourcolor = Constants.hour_needle_color
            } else {
                // Without its own colour, the hour hand uses the resolved dial colour, so it also
                // follows that colour's white fallback.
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
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?){

        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            visible = false
            handler.removeCallbacks(drawRunner)
            // Unregistering here pairs with the registration in init.
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            this.width = width
            this.height = height
            super.onSurfaceChanged(holder, format, width, height)
        }

        fun draw() {
            val holder = surfaceHolder
            var canvas: Canvas? = null
            try {
                // lockCanvas can return null when the surface is not ready. In that case nothing
                // is drawn or posted, and the finally block unlocks only a canvas that was
                // actually locked.
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    draw(canvas)
                }
            } finally {
                if (canvas != null) holder.unlockCanvasAndPost(canvas)
            }
            // Init, onVisibilityChanged and this loop all post drawRunner. Removing any pending
            // copy first keeps at most one scheduled frame.
            handler.removeCallbacks(drawRunner)
            if (visible) {
                handler.postDelayed(drawRunner, 200)
            }
        }

        private fun draw(canvas: Canvas) {
            // Preferences are re-read on every frame, so changes take effect within one 200 ms
            // frame.
            getPref()
            canvas.drawColor(bgColor)
            // The clock is centred on the surface and sized to 90% of its width. On a
            // 1080-pixel-wide surface that means a centre at x = 540 and a size of 972.
            clock.config(width / 2f, height / 2f, (width * 0.9f).toInt(), Date(), paint, dial_color, hourcolor, minutcolor, secondcolor,  Constants.show_date,  Constants.show_secconds_needle)
            clock.draw(canvas)
        }

    }

}
