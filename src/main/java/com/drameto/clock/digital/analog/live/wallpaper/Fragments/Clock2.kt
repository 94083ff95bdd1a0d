/*
 * Shows an analog clock face whose hands turn by a fixed step on each tick of a self-rescheduling
 * Handler runnable, styled from shared values in Constants, and can speak the time aloud on a
 * double tap. onViewCreated binds the lateinit views and must run before UpDateUI or any tick
 * touches them. onResume re-applies the styling, seeds the three hand angles from the current time
 * through setTime, creates the speech engine, starts ticking and attaches the tap listener.
 * onPause shuts the speech engine down and removes the pending tick, so each resume starts both
 * afresh.
 */
package com.drameto.clock.digital.analog.live.wallpaper.Fragments

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimerTask

class Clock2 : Fragment() {

    lateinit var day: TextView
    lateinit var date: TextView
    lateinit var month: TextView
    lateinit var minut: ImageView
    lateinit var second_: ImageView
    lateinit var hour_: ImageView
    lateinit var dial_layout: RelativeLayout
    lateinit var dial: ImageView
    lateinit var clock_background: View
    /**
     * True when the hour given to setTime is 12 or later; the tick flips it each time the hour
     * hand wraps.
     */
    var mIsNight = false
    var mSecondDegree = 0f
    var mMinDegree = 0f
    var mHourDegree = 0f
    /**
     * Milliseconds between ticks; the per-tick angle steps in the runnable scale with it, so the
     * hands keep real-time speed for any value.
     */
    var sleepTime: Int = 0
    internal var textToSpeech: TextToSpeech? = null
    val customHandler = Handler()
    lateinit var layout_description: RelativeLayout.LayoutParams
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_clock2, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        clock_background = view.findViewById<View>(R.id.childPanel)
        hour_ = view.findViewById<ImageView>(R.id.HandHour)
        minut = view.findViewById<ImageView>(R.id.HandMinut)
        second_ = view.findViewById<ImageView>(R.id.HandSecond)
        dial_layout = view.findViewById<RelativeLayout>(R.id.mainClock1)
        day = view.findViewById<TextView>(R.id.day)
        date = view.findViewById<TextView>(R.id.date)
        month = view.findViewById<TextView>(R.id.month)
        dial = view.findViewById<ImageView>(R.id.clockDial)

        // The dial bitmap is loaded through Glide with this fragment as the lifecycle owner.
        val clock2_dial2 = Glide.with(this).load(R.drawable.new_clock_2)
        clock2_dial2.into(dial)

        sleepTime = 1000

        // Styling is applied here and again in onResume, so changes to Constants show up after the
        // fragment returns to the foreground.
        UpDateUI()

    }

    /**
     * Converts a time of day into hand angles, with 0 degrees at twelve o'clock; any out-of-range
     * field leaves all angles unchanged.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        if (hour >= 24 || hour < 0 || min >= 60 || min < 0 || second >= 60 || second < 0) {
            return
        } else {
            // Afternoon hours are shifted back by 12 so the hour angle stays below 360. For
            // example, 15:30:00 gives 30 * (15 + 0.5 - 12) = 105 degrees, the minute hand gets 6 *
            // 30 = 180 and the second hand 0.
            if (hour >= 12) {
                mIsNight = true
                mHourDegree = 30f * (hour.toFloat() + min.toFloat() * 1.0f / 60f + second.toFloat() * 1.0f / 3600f - 12)
            } else {
                mIsNight = false
                mHourDegree = 30f * (hour.toFloat() + min.toFloat() * 1.0f / 60f + second.toFloat() * 1.0f / 3600f)
            }
            mMinDegree = 6f * (min.toFloat() + second.toFloat() * 1.0f / 60f)
            mSecondDegree = 6f * second.toFloat()
        }
    }
    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onPause() {
        // The engine is shut down here, and onResume builds a new one.
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        // Stops the tick chain; without this the runnable would keep reposting itself while the
        // fragment is paused.
        customHandler.removeCallbacks(updateTimerThread)
        super.onPause()

    }

    fun UpDateUI() {

        // Sizes the dial container to a square of Constants.clock_size on each side, centred in
        // its parent.
        layout_description = RelativeLayout.LayoutParams(Constants.clock_size, Constants.clock_size)
        layout_description.addRule(RelativeLayout.CENTER_IN_PARENT)
        dial_layout.setLayoutParams(layout_description)

        // Both gradient stops use the same colour, so the panel is a solid Constants.background
        // with 10-pixel rounded corners.
        val gd = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, IntArray(2) { i -> Constants.background });
        gd.cornerRadius = 10f;
        clock_background.background = gd


        // A value of 0 leaves the drawable's own colours; any other value tints the image with
        // SRC_IN, keeping its alpha shape.
        if (Constants.dial_color_ != 0) {
            dial.setColorFilter(Constants.dial_color_, android.graphics.PorterDuff.Mode.SRC_IN)
        }
        if (Constants.secconds_needle_color != 0) {
            second_.setColorFilter(Constants.secconds_needle_color, android.graphics.PorterDuff.Mode.SRC_IN)
        }
        if (Constants.minuts_needle_color != 0) {
            minut.setColorFilter(Constants.minuts_needle_color, android.graphics.PorterDuff.Mode.SRC_IN)
        }
        if (Constants.hour_needle_color != 0) {
            hour_.setColorFilter(Constants.hour_needle_color, android.graphics.PorterDuff.Mode.SRC_IN)
        }

        if (Constants.show_secconds_needle == false) {
            second_.visibility = View.VISIBLE
        } else {
            second_.visibility = View.GONE
        }

        if (Constants.show_date == false) {
            day.visibility = View.VISIBLE
            month.visibility = View.VISIBLE
            date.visibility = View.VISIBLE
        } else {
            day.visibility = View.GONE
            month.visibility = View.GONE
            date.visibility = View.GONE
        }

        day.text = Constants.day_of_week
        date.text = Constants.date_of_month
        month.text = Constants.month_of_year
        day.textSize  = Constants.text_size.toFloat()
        date.textSize  = Constants.text_size.toFloat()
        month.textSize = Constants.text_size.toFloat()
    }

    override fun onResume() {
        super.onResume()

        UpDateUI()
        // Seeds the angles from the current time; the ticks then advance them by steps and do not
        // read the clock again.
        setTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE),
                Calendar.getInstance().get(Calendar.SECOND))
        // The language is set only when initialisation does not report ERROR; the listener runs
        // asynchronously after construction.
        textToSpeech = TextToSpeech(activity,
                TextToSpeech.OnInitListener { i ->
                    if (i != TextToSpeech.ERROR) {
                        textToSpeech!!.setLanguage(Locale.UK)
                    }
                })

        // The first tick fires one interval after resume, and each later tick is posted by the
        // runnable itself.
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())

        attachDoubleTapSpeech();
    }

    private val updateTimerThread = object : Runnable {
        override fun run() {

            // A hand resets to 0 only when its angle equals exactly 360; other values are passed
            // on to rotation as they are.
            if (mSecondDegree == 360f) {
                mSecondDegree = 0f
            }
            if (mMinDegree == 360f) {
                mMinDegree = 0f
            }
            if (mHourDegree == 360f) {
                mHourDegree = 0f
                mIsNight = !mIsNight
            }
            // With sleepTime 1000, the second hand gains 0.3 * 1000 / 50 = 6 degrees, the minute
            // hand 0.1 degrees and the hour hand 20 / 2400 ≈ 0.00833 degrees per tick. That is
            // 360, 6 and 30 degrees per 60, 60 and 3600 ticks.
            mSecondDegree += 0.3f * sleepTime / 50
            mMinDegree += 0.005f * sleepTime / 50
            mHourDegree += (1.0f * sleepTime / 50) / (60 * 40.0f)

            // The runnable is posted to a Handler built on the fragment's creating thread; the
            // rotations are still routed through the activity's UI thread.
            activity!!.runOnUiThread {
                hour_.rotation = mHourDegree
                minut.rotation = mMinDegree
                second_.rotation = mSecondDegree
            }
            customHandler.postDelayed(this, sleepTime.toLong())

        }
    }

    private val task = object : TimerTask() {
        override fun run() {

            if (mSecondDegree == 360f) {
                mSecondDegree = 0f
            }
            if (mMinDegree == 360f) {
                mMinDegree = 0f
            }
            if (mHourDegree == 360f) {
                mHourDegree = 0f
                mIsNight = !mIsNight
            }
            mSecondDegree += 0.3f * sleepTime / 50
            mMinDegree += 0.005f * sleepTime / 50
            mHourDegree += (1.0f * sleepTime / 50) / (60 * 40.0f)

            activity!!.runOnUiThread {
                hour_.rotation = mHourDegree
                minut.rotation = mMinDegree
                second_.rotation = mSecondDegree
            }
        }
    }

    fun attachDoubleTapSpeech() {
        // The listener is attached only when Constants.double_tab is false.
        if (!Constants.double_tab) {
            clock_background.setOnTouchListener(object : View.OnTouchListener {
                private var touchDownMs: Long = 0

                private var lastTapTimeMs: Long = 0


                private var numberOfTaps: Int = 0


                internal var handler = Handler()

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        // Records when the press began, so the up event can tell a tap from a long
                        // press.
                        MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                        MotionEvent.ACTION_UP -> {
                            // Each release cancels any pending announcement, so a third quick tap
                            // stops the speech that the second tap scheduled.
                            handler.removeCallbacksAndMessages(null)
                            // A press held longer than the tap timeout resets the count and the
                            // last tap time to 0.
                            if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                                numberOfTaps = 0
                                lastTapTimeMs = numberOfTaps.toLong()
                            }
                            // A tap within the double-tap timeout of the previous one extends the
                            // sequence; otherwise it starts a new count at 1.
                            if (numberOfTaps > 0
                                    && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()) {
                                numberOfTaps += 1
                            } else {
                                numberOfTaps = 1
                            }
                            lastTapTimeMs = System.currentTimeMillis()

                            // A double tap speaks the current time
                            when (numberOfTaps) {
                                3 -> {

                                }
                                // Speech waits one double-tap timeout so that a further tap can
                                // cancel it. The pattern gives a 12-hour hour, the minutes and the
                                // AM/PM marker in the default locale, for example "03 45  PM".
                                2 -> handler.postDelayed(object : Runnable {
                                    override fun run() {
                                        val format = SimpleDateFormat("hh mm  aa")
                                        val text = format.format(Date())
                                        textToSpeech!!.speak(text, TextToSpeech.QUEUE_FLUSH, null)
                                    }
                                }, ViewConfiguration.getDoubleTapTimeout().toLong())
                            }
                        }
                    }
                    // Every touch event is consumed, so no other listener on this view receives
                    // it.
                    return true

                }

            })
        }
    }


}
