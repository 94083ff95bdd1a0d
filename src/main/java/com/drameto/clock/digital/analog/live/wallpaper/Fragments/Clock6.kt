/*
 * Shows an analog clock whose hour, minute and second hand images are rotated on a timer, styled
 * from the shared Constants values, and can speak the current time on a double tap. onViewCreated
 * binds the views, sets the tick length and applies the styling. onResume restyles, seeds the
 * three angle fields from the system clock through setTime, creates the speech engine and posts
 * the tick loop. Each tick advances the shared angle fields and rotates the hands. onPause shuts
 * the speech engine and removes the loop, so each resume starts exactly one loop.
 */
package com.drameto.clock.digital.analog.live.wallpaper.Fragments

import android.graphics.PorterDuff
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

class Clock6 : Fragment() {

    /**
     * Created anew in each onResume and shut down in onPause; the double-tap handler speaks
     * through it.
     */
    internal var textToSpeech: TextToSpeech? = null
    /**
     * Hand angles in degrees, set by setTime and advanced by each tick; the second hand stays on
     * multiples of 6 when seeded from whole seconds.
     */
    private var mSecondDegree = 0f
    private var mMinDegree = 0f
    private var mHourDegree = 0f
    /**
     * Tick length in milliseconds; the per-tick increments scale with it, so hand speed does not
     * depend on its value.
     */
    private var sleepTime = 0
    lateinit var dial: ImageView
    lateinit var second_: ImageView
    lateinit var minut: ImageView
    lateinit var hour_: ImageView
    lateinit var dial_layout: RelativeLayout
    lateinit var layout_description: RelativeLayout.LayoutParams
    lateinit var clock_background: View
    lateinit var day: TextView
    lateinit var date: TextView
    lateinit var month: TextView
    private val customHandler = android.os.Handler()
    private var mIsNight: Boolean = false
    /**
     * One tick of the clock, which reposts itself at the end so the hands keep moving until
     * onPause removes it.
     */
    private val updateTimerThread = object : Runnable {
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
            // With sleepTime 1000 the second hand gains 1000*0.3/50 = 6 degrees per tick and the
            // minute hand gains 0.1 degrees, which is 6 degrees per 60 ticks. The hour hand gains
            // 1000/50/2400 ≈ 0.0083 degrees, which is 30 degrees per 3600 ticks.
            mSecondDegree += sleepTime * 0.3f / 50
            mMinDegree += sleepTime * 0.005f / 50
            mHourDegree += sleepTime * 1f / 50f / 2400f
            activity!!.runOnUiThread(Runnable {
                run {
                    hour_.setRotation(mHourDegree)
                    minut.setRotation(mMinDegree)
                    second_.setRotation(mSecondDegree)
                }
            })
            // The next tick is posted here rather than by a timer, so removeCallbacks in onPause
            // is enough to stop the loop.
            customHandler.postDelayed(this, sleepTime.toLong())
        }
    }

    private val task =
        object : TimerTask() {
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
                mSecondDegree += sleepTime * 0.3f / 50
                mMinDegree += sleepTime * 0.005f / 50
                mHourDegree += sleepTime * 1f / 50f / 2400f
                activity!!.runOnUiThread(Runnable {
                    run {
                        hour_.setRotation(mHourDegree)
                        minut.setRotation(mMinDegree)
                        second_.setRotation(mSecondDegree)
                    }
                })
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.frag_clock6, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init widget
        clock_background = view.findViewById<View>(R.id.childPanel)
        hour_ = view.findViewById<ImageView>(R.id.HandHour)
        minut = view.findViewById<ImageView>(R.id.HandMinut)
        second_ = view.findViewById<ImageView>(R.id.HandSecond)
        dial_layout = view.findViewById<RelativeLayout>(R.id.mainClock1)
        day = view.findViewById<TextView>(R.id.day)
        date = view.findViewById<TextView>(R.id.date)
        month = view.findViewById<TextView>(R.id.month)
        dial = view.findViewById<ImageView>(R.id.clockDial)
        Glide.with(this).load(R.drawable.new_clock_6).into(dial)
        // Must be set before onResume posts the loop, because a zero value would add nothing per
        // tick and would repost without delay.
        sleepTime = 1000
        UpDateUI()

    }

    /**
     * Converts a 24-hour time to hand angles: 30 degrees per hour on a 12-hour face and 6 degrees
     * per minute or second. For example, 15:30:00 gives an hour angle of (15+0.5-12)*30 = 105 and
     * a minute angle of 30*6 = 180. Any field out of range leaves all angles unchanged.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        if (hour < 24 && hour >= 0 && min < 60 && min >= 0 && second < 60 && second >= 0) {
            // Afternoon hours have 12 subtracted so the hour hand stays within one turn of the
            // face.
            if (hour >= 12) {
                mIsNight = true
                mHourDegree = (hour.toFloat() + min.toFloat() * 1f / 60 + second.toFloat() * 1f / 3600 - 12) * 30f
            } else {
                mIsNight = false
                mHourDegree = (hour.toFloat() + min.toFloat() * 1f / 60f + second.toFloat() * 1f / 3600) * 30f
            }
            // The minute hand includes the seconds fraction, so 10:20:30 gives (20+0.5)*6 = 123
            // degrees.
            mMinDegree = (min + second * 1f / 60) * 6f
            mSecondDegree = second * 6f
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        // Shutting the engine releases it, and onResume builds a fresh one.
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        customHandler.removeCallbacks(updateTimerThread)
        super.onPause()
    }

    fun UpDateUI() {
        // Makes the dial container a square of Constants.clock_size pixels, centred in its parent.
        layout_description = RelativeLayout.LayoutParams(Constants.clock_size, Constants.clock_size)
        layout_description.addRule(RelativeLayout.CENTER_IN_PARENT)
        dial_layout.setLayoutParams(layout_description)
        // Using the same colour at both ends gives a solid fill, with 10-pixel rounded corners.
        val gd = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(Constants.background, Constants.background))
        gd.cornerRadius = 10F
        clock_background.background = gd
        // A value of 0 skips the tint, so the image keeps its drawn colours or the last filter
        // applied.
        if (Constants.dial_color_ != 0) {
            dial.setColorFilter((Constants.dial_color_), PorterDuff.Mode.SRC_IN)
        }
        if (Constants.secconds_needle_color != 0) {
            second_.setColorFilter((Constants.secconds_needle_color), PorterDuff.Mode.SRC_IN)
        }
        if (Constants.minuts_needle_color != 0) {
            minut.setColorFilter((Constants.minuts_needle_color), PorterDuff.Mode.SRC_IN)
        }
        if (Constants.hour_needle_color != 0) {
            hour_.setColorFilter((Constants.hour_needle_color), PorterDuff.Mode.SRC_IN)
        }
        if (!Constants.show_secconds_needle) {
            second_.visibility = View.VISIBLE
        } else {
            second_.visibility = View.GONE
        }
        if (!Constants.show_date) {
            day.visibility = View.VISIBLE
            month.visibility = View.VISIBLE
            date.visibility = View.VISIBLE
        } else {
            day.visibility = View.GONE
            month.visibility = View.GONE
            date.visibility = View.GONE
        }
        day.text = Constants.day_of_week
        date.text = (Constants.date_of_month)
        month.text = Constants.month_of_year
        // TextView.setTextSize with a float is measured in scaled pixels.
        day.textSize = Constants.text_size.toFloat()
        date.textSize = Constants.text_size.toFloat()
        month.textSize = Constants.text_size.toFloat()
    }

    override fun onResume() {
        super.onResume()
        UpDateUI()
        // Seeds the hands from the current local time before the first tick runs, so the clock
        // shows the correct time after every resume.
        setTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND))
        // The language is set only once the engine reports a non-error status through the
        // callback.
        textToSpeech = TextToSpeech(activity, TextToSpeech.OnInitListener {
            if (it != TextToSpeech.ERROR) {
                textToSpeech!!.setLanguage(Locale.UK)
            }
        })

        // The first advance happens one tick after resume.
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        attachDoubleTapSpeech()
    }

    /**
     * Installs a touch listener on the background that counts quick taps. The listener is
     * installed only when Constants.double_tab is false.
     */
    fun attachDoubleTapSpeech() {
        if (!Constants.double_tab) {
            clock_background.setOnTouchListener(object : View.OnTouchListener {
                // These counters belong to this one listener instance and persist between touch
                // events.
                internal var handler = Handler()
                internal var numberOfTaps = 0
                internal var lastTapTimeMs: Long = 0
                internal var touchDownMs: Long = 0

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                        MotionEvent.ACTION_UP -> {
                            // Any release cancels a pending announcement, so a third quick tap
                            // stops the speech queued by the second.
                            handler.removeCallbacksAndMessages(null)

                            // A press held longer than the tap timeout is not counted and resets
                            // the sequence. A release within the double-tap timeout of the
                            // previous one extends the count, and any other release starts a new
                            // count at 1.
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
                                //triple tap is ignored
                            } else if (numberOfTaps == 2) {
                                //handle double tap: speak the current time

                                handler.postDelayed(object : Runnable {
                                    // Runs only if no other release arrives within the double-tap
                                    // timeout. At 3:07 PM the pattern yields something like "03 07
                                    // PM", which flushes anything already queued in the speech
                                    // engine.
                                    override fun run() {
                                        val currentDateTimeString =
                                            SimpleDateFormat("hh mm  aa").format(
                                                Date()
                                            )
                                                .toString()
                                        textToSpeech!!.speak(currentDateTimeString, TextToSpeech.QUEUE_FLUSH, null)
                                    }
                                }, ViewConfiguration.getDoubleTapTimeout().toLong())
                            }
                        }
                    }
                    // Consuming every event, including ACTION_DOWN, is what makes the view deliver
                    // the matching ACTION_UP to this listener.
                    return true
                }
            })
        }
    }
}
