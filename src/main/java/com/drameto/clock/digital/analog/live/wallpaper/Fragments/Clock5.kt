/*
 * Shows an analog clock face whose hand images are rotated by angles kept in degrees, with
 * optional day, date and month labels and a spoken time on double tap. onViewCreated looks up the
 * views, loads the dial image and sets the tick interval, then UpDateUI applies size, background,
 * tint colours, visibility and text from the shared Constants values. onResume reapplies those
 * settings, seeds the angles from the current time through setTime, creates the speech engine,
 * attaches the touch listener and starts updateTimerThread, which advances the angles each tick
 * and reposts itself. onPause stops that loop and shuts the speech engine down, so each resume
 * starts both again.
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

class Clock5 : Fragment() {
    internal var textToSpeech: TextToSpeech? = null
    /**
     * Hand angles in degrees, clockwise from twelve: 30 per hour, 6 per minute and 6 per second.
     */
    private var mHourDegree = 0f
    private var mMinDegree = 0f
    private var mSecondDegree = 0f
    /**
     * Set to true by setTime for hours 12 to 23, and flipped when the hour angle wraps at 360.
     */
    private var mIsNight = false
    lateinit var hour_: ImageView
    lateinit var minut: ImageView
    lateinit var second_: ImageView
    lateinit var clock_background: View
    lateinit var dial: ImageView
    lateinit var dial_layout: RelativeLayout
    lateinit var layout_description: RelativeLayout.LayoutParams
    lateinit var day: TextView
    lateinit var date: TextView
    lateinit var month: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_clock5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clock_background = view.findViewById(R.id.childPanel)
        this.hour_ = view.findViewById(R.id.HandHour)
        this.minut = view.findViewById(R.id.HandMinut)
        this.second_ = view.findViewById(R.id.HandSecond)
        this.dial_layout = view.findViewById(R.id.mainClock1)
        this.day = view.findViewById(R.id.day)
        this.date = view.findViewById(R.id.date)
        this.month = view.findViewById(R.id.month)
        dial = view.findViewById(R.id.clockDial)
        Glide.with(this).load(R.drawable.new_clock_5).into(dial)
        // Tick interval in milliseconds. It is set here because onViewCreated runs before
        // onResume, which schedules the first tick with this value.
        sleepTime = 1000
        UpDateUI()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        // Removing the pending runnable ends the self-reposting loop, so no tick runs while
        // paused.
        customHandler.removeCallbacks(updateTimerThread)
        super.onPause()
    }

    private var sleepTime: Int = 0
    fun UpDateUI() {
        // The dial container becomes a square of Constants.clock_size on each side, centred in its
        // parent.
        layout_description = RelativeLayout.LayoutParams(Constants.clock_size, Constants.clock_size)
        layout_description.addRule(RelativeLayout.CENTER_IN_PARENT)
        dial_layout.layoutParams = layout_description

        // Both gradient stops use the same colour, so the result is a solid fill with corners
        // rounded by a 10 pixel radius.
        val mColors = intArrayOf(Constants.background, Constants.background)
        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, mColors)
        gradientDrawable.cornerRadius = 10f
        clock_background.background = gradientDrawable

        // A colour value of zero means no tint is applied. SRC_IN keeps the image's alpha and
        // replaces its colour, so only the opaque parts of the dial or hand take the colour.
        if (Constants.dial_color_ != 0) {
            dial.setColorFilter(Constants.dial_color_, PorterDuff.Mode.SRC_IN)
        }
        if (Constants.secconds_needle_color != 0) {
            second_.setColorFilter(Constants.secconds_needle_color, PorterDuff.Mode.SRC_IN)
        }
        if (Constants.minuts_needle_color != 0) {
            minut.setColorFilter(Constants.minuts_needle_color, PorterDuff.Mode.SRC_IN)
        }
        if (Constants.hour_needle_color != 0) {
            hour_.setColorFilter(Constants.hour_needle_color, PorterDuff.Mode.SRC_IN)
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
        date.text = Constants.date_of_month
        month.text = Constants.month_of_year

        // TextView.setTextSize with a float is measured in scaled pixels.
        day.textSize = Constants.text_size.toFloat()
        date.textSize = Constants.text_size.toFloat()
        month.textSize = Constants.text_size.toFloat()

    }

    override fun onResume() {

        super.onResume()
        UpDateUI()
        // The angles are rebuilt from the wall clock on each resume, so time spent paused is not
        // lost.
        setTime(
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE),
                Calendar.getInstance().get(Calendar.SECOND))
        // The engine is recreated on each resume because onPause shuts it down. The UK locale is
        // set only if initialisation did not report ERROR.
        textToSpeech = TextToSpeech(activity) { i ->
            if (i != TextToSpeech.ERROR) {
                textToSpeech!!.language = Locale.UK
            }
        }
        attachDoubleTapSpeech()
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
    }

    fun setTime(hour: Int, min: Int, second: Int) {
        // Out-of-range input is ignored, and the previous angles are kept.
        if (hour < 24 && hour >= 0 && min < 60 && min >= 0 && second < 60 && second >= 0) {
            // Afternoon hours have 12 subtracted to fit the 12-hour dial. For example, 15:30:00
            // gives (15 + 0.5 - 12) * 30 = 105 degrees for the hour hand and 30 * 6 = 180 degrees
            // for the minute hand.
            if (hour >= 12) {
                mIsNight = true
                mHourDegree = (hour + 1.0f * min / 60 + 1.0f * second / 3600 - 12) * 30
            } else {
                mIsNight = false
                mHourDegree = (hour + 1.0f * min / 60 + 1.0f * second / 3600) * 30
            }
            // The minute hand moves with the seconds as well. For example, 10 minutes 30 seconds
            // gives (10 + 0.5) * 6 = 63 degrees.
            mMinDegree = (min + 1.0f * second / 60) * 6
            mSecondDegree = 1.0f * second * 6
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
            // With sleepTime 1000, each tick adds 6 degrees to the second hand, 0.1 degrees to the
            // minute hand (6 per minute) and 1000 / 50 / 2400 ≈ 0.0083 degrees to the hour hand
            // (30 per hour).
            mSecondDegree += (0.3f * sleepTime) / 50f
            mMinDegree += (0.005f * sleepTime) / 50f
            mHourDegree += (1f * sleepTime / 50f) / 2400f
            activity!!.runOnUiThread {
                hour_.rotation = mHourDegree
                minut.rotation = mMinDegree
                second_.rotation = mSecondDegree

            }
        }
    }

    internal var customHandler = android.os.Handler()
    private val updateTimerThread = object : Runnable {
        override fun run() {
            // The reset happens only when an angle equals 360 exactly.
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


            // Same step sizes as the task above. Between resumes the hands only advance by these
            // fixed amounts; onResume re-reads the angles from the clock through setTime.
            mSecondDegree += (0.3f * sleepTime) / 50f
            mMinDegree += (0.005f * sleepTime) / 50f
            mHourDegree += (1f * sleepTime / 50f) / 2400f
            // View rotation is set on the UI thread, whatever thread the handler delivers on.
            activity!!.runOnUiThread {
                hour_.rotation = mHourDegree
                minut.rotation = mMinDegree
                second_.rotation = mSecondDegree

            }
            // Reposting itself keeps the hands ticking every sleepTime milliseconds until onPause
            // removes the callback.
            customHandler.postDelayed(this, sleepTime.toLong())
        }
    }


    fun attachDoubleTapSpeech() {
        // The touch listener is attached only when Constants.double_tab is false.
        if (!Constants.double_tab) {
            clock_background.setOnTouchListener(object : View.OnTouchListener {
                // This handler holds only the delayed announcement, so clearing all of its
                // messages on each release cancels a pending one.
                internal var handler: Handler = Handler()
                internal var numberOfTaps = 0
                internal var lastTapTimeMs: Long = 0
                internal var touchDownMs: Long = 0

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                        MotionEvent.ACTION_UP -> {
                            handler.removeCallbacksAndMessages(null)

                            // A press held longer than the tap timeout resets the count. A quick
                            // release within the double-tap timeout of the previous one adds to
                            // the count, and any other quick release starts a new count at 1.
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

                            // Only an exact count of two schedules speech. For example, a third
                            // quick tap clears the pending announcement and raises the count to 3,
                            // so nothing is spoken.
                            if (numberOfTaps == 2) {
                                //handle double tap
                                handler.postDelayed({
                                    // The pattern gives a 12-hour hour, the minutes and the AM/PM
                                    // marker. For example, 3:07 in the afternoon reads as "03 07
                                    // PM".
                                    val SAY_TEXT = "hh mm  aa"
                                    val simpleDateFormat = SimpleDateFormat(SAY_TEXT)
                                    val s = simpleDateFormat.format(Date())
                                    textToSpeech!!.speak(s, TextToSpeech.QUEUE_FLUSH, null)
                                }, ViewConfiguration.getDoubleTapTimeout().toLong())
                                // delayed so that a further tap cancels the announcement
                            }
                        }
                    }
                    // Returning true consumes every touch event on the background view.
                    return true
                }
            })

        }
    }

}
