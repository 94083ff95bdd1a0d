/*
 * Draws an analog clock whose hand angles are seeded from the device time and then advanced by a
 * fixed step on a repeating handler, styled from shared values in Constants. onViewCreated binds
 * the views, loads the dial with Glide and sets the tick interval. onResume restyles the views,
 * reseeds the angles, creates a TextToSpeech engine, starts the updater and installs a touch
 * listener. onPause stops the updater and shuts speech down, so each resume and pause form a pair.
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

class Clock3 : Fragment(){

    lateinit var  date:TextView
    lateinit var  day:TextView
    lateinit var  month:TextView
    /**
     * Hand angles in degrees clockwise from twelve, fed to setRotation; the hour hand turns once
     * per twelve hours, so mIsNight tells the halves of the day apart.
     */
    private var mSecondDegree = 0f
    private var mMinDegree = 0f
    private var mHourDegree = 0f
    private var mIsNight: Boolean = false

    lateinit var layout_description:RelativeLayout.LayoutParams

    /**
     * Milliseconds between ticks, which also scales every angle step; onViewCreated sets it to
     * 1000 before onResume first posts the updater, since 0 would give zero-sized steps reposted
     * with no delay.
     */
    private var sleepTime:Int = 0
    val customHandler = Handler()
    internal var textToSpeech: TextToSpeech? = null

    lateinit var clock_background:View
    lateinit var second_:ImageView
    lateinit var  hour_:ImageView
    lateinit var minut:ImageView
    lateinit var dial:ImageView
    lateinit var dial_layout:RelativeLayout

    /**
     * Does the same single step as updateTimerThread but does not reschedule itself.
     */
    private val task = object : TimerTask() {
        override fun run() {

            // Each wrap test runs before the increment, so a second hand reaching exactly 360 is
            // drawn there once, then restarts at 0 plus one step.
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

            // With sleepTime 1000 the steps are 6°, 0.1° and 1000/50/2400 = 1/120° per tick, so
            // each hand turns once in 60, 3600 and 43200 ticks.
            mSecondDegree += 0.3f * sleepTime / 50
            mMinDegree += 0.005f * sleepTime / 50
            mHourDegree += 1F * sleepTime/ 50 / 2400F
            // Keeps view rotation on the main thread whichever thread runs this; getActivity()!!
            // throws if the fragment is detached.
            getActivity()!!.runOnUiThread(object : Runnable {
                override fun run() {
                    hour_.setRotation(mHourDegree)
                    minut.setRotation(mMinDegree)
                    second_.setRotation(mSecondDegree)
                }
            })
        }
    }

    /**
     * Repeating loop started by onResume: advances the angles, then reposts itself every sleepTime
     * ms until onPause removes it.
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

            mSecondDegree += 0.3f * sleepTime / 50
            mMinDegree += 0.005f * sleepTime / 50
            mHourDegree += 1F * sleepTime/ 50 / 2400F
            getActivity()!!.runOnUiThread(object : Runnable {
                override fun run() {
                    hour_.setRotation(mHourDegree)
                    minut.setRotation(mMinDegree)
                    second_.setRotation(mSecondDegree)
                }
            })
            // Without the removeCallbacks in onPause, each resume would add a second loop and the
            // hands would move at double speed.
            customHandler.postDelayed(this, sleepTime.toLong())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_clock3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clock_background=view.findViewById(R.id.childPanel)
        hour_= view.findViewById(R.id.HandHour)
        minut =view.findViewById(R.id.HandMinut)
        second_=view.findViewById(R.id.HandSecond)
        dial_layout=view.findViewById(R.id.mainClock1)

        day=view.findViewById(R.id.day)
        date=view.findViewById(R.id.date)
        month=view.findViewById(R.id.month)


        dial=view.findViewById(R.id.clockDial)
        Glide.with(this).load(R.drawable.new_clock_3).into(dial)

        sleepTime = 1000
        UpDateUI()

    }
    /**
     * Converts a 24-hour time to angles and silently ignores out-of-range input. Example: 15:30:00
     * gives mIsNight true, hour (15+0.5-12)*30 = 105°, minute 180°, second 0°.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        if (hour >= 24 || hour < 0 || min >= 60 || min < 0 || second >= 60 || second < 0) {
            return
        }

        if (hour >= 12) {
            mIsNight = true
            mHourDegree = (hour + min * 1F / 60 + second * 1F / 3600 - 12) * 30F
        } else {
            mIsNight = false
            mHourDegree = (hour + min * 1F / 60 + second * 1F / 3600) * 30F
        }
        // Includes the seconds fraction, so 10 min 30 s gives 10.5*6 = 63°.
        mMinDegree = (min + 1F * second / 60) * 6F
        mSecondDegree = second * 6F
    }


    override fun onDestroy() {
        super.onDestroy()
    }
    override fun onPause() {
        // textToSpeech stays null until the first onResume, which builds a fresh engine each time.
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        customHandler.removeCallbacks(updateTimerThread)
        super.onPause()
    }
    fun UpDateUI(){

        // Square of Constants.clock_size pixels, centered; rebuilt on each call so changed
        // settings apply on the next resume.
        layout_description= RelativeLayout.LayoutParams(Constants.clock_size,Constants.clock_size)
        layout_description.addRule(RelativeLayout.CENTER_IN_PARENT)
        dial_layout.setLayoutParams(layout_description)

        // Both gradient stops use one color, giving a solid fill with 10 px rounded corners.
        val gradientDrawable_description=  GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(Constants.background,Constants.background))
        gradientDrawable_description.cornerRadius = 10F
        clock_background.background=gradientDrawable_description

        // A color of 0 skips tinting; SRC_IN keeps the image's alpha shape and replaces its
        // colors.
        if(Constants.dial_color_!=0)
            dial.setColorFilter(Constants.dial_color_, android.graphics.PorterDuff.Mode.SRC_IN)

        if(Constants.secconds_needle_color!=0)
            second_.setColorFilter(Constants.secconds_needle_color, android.graphics.PorterDuff.Mode.SRC_IN)

        if(Constants.minuts_needle_color!=0)
            minut.setColorFilter(Constants.minuts_needle_color, android.graphics.PorterDuff.Mode.SRC_IN)

        if(Constants.hour_needle_color!=0)
            hour_.setColorFilter(Constants.hour_needle_color, android.graphics.PorterDuff.Mode.SRC_IN)


        // Shown when show_secconds_needle is false and GONE when it is true; the show_date test
        // below follows the same pattern.
        if (!Constants.show_secconds_needle) {
            second_.setVisibility(View.VISIBLE)
        } else {
            second_.setVisibility(View.GONE)
        }

        if (!Constants.show_date) {
            day.setVisibility(View.VISIBLE)
            month.setVisibility(View.VISIBLE)
            date.setVisibility(View.VISIBLE)
        } else {
            day.setVisibility(View.GONE)
            month.setVisibility(View.GONE)
            date.setVisibility(View.GONE)
        }


        day.text=Constants.day_of_week
        date.text=Constants.date_of_month
        month.text=Constants.month_of_year

        day.setTextSize(Constants.text_size.toFloat())
        date.setTextSize(Constants.text_size.toFloat())
        month.setTextSize(Constants.text_size.toFloat())


    }

    override fun onResume() {
        super.onResume()

        UpDateUI()
        // Reseeding from the wall clock on every resume makes up for time spent paused.
        setTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND))
        textToSpeech = TextToSpeech(getActivity(), TextToSpeech.OnInitListener { status ->
            if (status != TextToSpeech.ERROR) {
                textToSpeech!!.setLanguage(Locale.UK)
            }
        })
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        attachDoubleTapSpeech()

    }

    /**
     * Runs only when Constants.double_tab is false; setOnTouchListener replaces any earlier
     * listener, so tap counts start fresh on each resume.
     */
    fun attachDoubleTapSpeech(){
        if(!Constants.double_tab) {
            clock_background.setOnTouchListener(object : View.OnTouchListener {

                internal var lastTapTimeMs: Long = 0
                internal var touchDownMs: Long = 0
                internal var numberOfTaps: Int = 0
                internal var handler: Handler = Handler()

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Returning true for ACTION_DOWN makes the view deliver the matching
                            // ACTION_UP.
                            touchDownMs = System.currentTimeMillis()
                            return true
                        }

                        MotionEvent.ACTION_UP -> {
                            handler.removeCallbacksAndMessages(null)
                            // A press held past the tap timeout resets the count; a quick release
                            // within the double-tap timeout of the previous tap extends the
                            // series, otherwise a new series starts at 1.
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

                            // Example: two quick taps reach 2 and schedule speech after the
                            // double-tap timeout; a third tap before then cancels it at ACTION_UP
                            // and reaches 3, which does nothing.
                            if (numberOfTaps == 3) {

                            } else if (numberOfTaps == 2) {
                                // double tap: speak the current time
                                handler.postDelayed(object : Runnable {
                                    override fun run() {
                                        // Yields a 12-hour hour, minutes and an AM/PM marker, e.g.
                                        // 15:07 gives "03 07  PM" in an English locale;
                                        // QUEUE_FLUSH drops any utterance still queued.
                                        val spokenTime = SimpleDateFormat("hh mm  aa").format(Date())
                                        textToSpeech!!.speak(spokenTime, TextToSpeech.QUEUE_FLUSH, null)
                                    }
                                }, ViewConfiguration.getDoubleTapTimeout().toLong())
                            } else if (numberOfTaps == 1) {
                            }
                        }
                    }
                    return true
                }
            })
        }
    }
}
