/*
 * Shows an analog clock face whose hour, minute and second hands are rotated to angles kept as
 * degree fields in the fragment. onResume applies the appearance settings from Constants and seeds
 * the angles from the current time with setTime. It then creates a TextToSpeech engine and posts
 * updateTimerThread, which advances the angles by a fixed step and reposts itself every sleepTime
 * milliseconds. onPause removes that runnable and shuts the engine down. A touch listener on the
 * background speaks the current time on a double tap and routes horizontal flings to swipe
 * callbacks.
 */
package com.drameto.clock.digital.analog.live.wallpaper.Fragments

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.support.v4.app.Fragment
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Clock1 : Fragment() {

    //    Main Layout Elements
    lateinit var mContext: Context
    lateinit var hour_: ImageView
    lateinit var minut: ImageView
    lateinit var second_: ImageView
    lateinit var clock_background: View
    lateinit var dial: ImageView
    lateinit var dial_layout: RelativeLayout
    lateinit var day: TextView
    lateinit var date: TextView
    lateinit var month: TextView
    /**
     * Hand angles in degrees; the hour angle spans 12 hours per turn, so mIsNight records which
     * half of the day it is in.
     */
    internal var mHourDegree: Float = 0f
    internal var mMinDegree: Float = 0f
    internal var mSecondDegree: Float = 0f

    internal var mIsNight: Boolean = false
    internal var handler: Handler = Handler()
    lateinit var layout_description: RelativeLayout.LayoutParams
    //    Handler
    internal val customHandler = Handler()
    /**
     * Tick interval in milliseconds, set to 1000 in onViewCreated; the per-tick increments scale
     * with it, so the hands keep real-time speed at any interval.
     */
    internal var sleepTime: Int = 0
    internal var textToSpeech: TextToSpeech? = null

    private val updateTimerThread = object : Runnable {

        override fun run() {
            // The wrap checks run before the increment and compare exactly with 360, so an angle
            // resets only when it lands on 360; an hour wrap also flips mIsNight.
            if (mSecondDegree == 360f) mSecondDegree = 0f
            if (mMinDegree == 360f) mMinDegree = 0f
            if (mHourDegree == 360f) {
                mHourDegree = 0f
                mIsNight = !mIsNight
            }
            // At 1000 ms the steps are 1000*0.3/50 = 6° for seconds, 1000*0.005/50 = 0.1° for
            // minutes and 1000/50/2400 ≈ 0.00833° for hours, which is 360° per minute, per hour
            // and per 12 hours.
            mSecondDegree += sleepTime * 0.3f / 50
            mMinDegree += sleepTime * 0.005f / 50
            mHourDegree += sleepTime * 1.0f / 50 / 2400
            // activity!! throws if the fragment is detached, which is why onPause removes this
            // runnable.
            activity!!.runOnUiThread {
                hour_.rotation = mHourDegree
                minut.rotation = mMinDegree
                second_.rotation = mSecondDegree

            }
            // The runnable reposts itself, so the chain runs until removeCallbacks in onPause.
            customHandler.postDelayed(this, sleepTime.toLong())
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_clock1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These lookups must happen before UpDateUI, which reads the lateinit views.
        mContext = activity!!
        clock_background = view.findViewById(R.id.childPanel)
        hour_ = view.findViewById(R.id.HandHour)
        minut = view.findViewById(R.id.HandMinut)
        second_ = view.findViewById(R.id.HandSecond)
        dial_layout = view.findViewById(R.id.mainClock1)
        day = view.findViewById(R.id.day)
        date = view.findViewById(R.id.date)
        month = view.findViewById(R.id.month)
        dial = view.findViewById(R.id.clockDial)

        Glide.with(this)
                .load(R.drawable.new_clock_1)
                .into(dial)
        sleepTime = 1000
        UpDateUI()
    }

    fun setTime(hour: Int, min: Int, second: Int) {
        // Out-of-range input returns early and leaves every angle and mIsNight unchanged.
        if (hour >= 24 || hour < 0 || min >= 60 || min < 0 || second >= 60 || second < 0)
            return
        if (hour >= 12) {
            mIsNight = true
            // For 14:30:15, the hour angle is 30*(14+0.5+0.00417-12) = 75.125°, the minute angle
            // is 6*(30+0.25) = 181.5° and the second angle is 90°.
            mHourDegree = 30 * (hour.toFloat() + min * 1.0f / 60 + second * 1.0f / 3600 - 12)
        } else {
            mIsNight = false
            mHourDegree = 30 * (hour.toFloat() + min * 1.0f / 60 + second * 1.0f / 3600)
        }
        mMinDegree = 6 * (min.toFloat() + second * 1.0f / 60)
        mSecondDegree = 6 * second.toFloat()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Releases the speech engine and stops the ticks; onResume creates both again.
     */
    override fun onPause() {
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        customHandler.removeCallbacks(updateTimerThread)
        super.onPause()
    }

    open inner class OnSwipeTouchListener(context: Context) : View.OnTouchListener {

        private val gestureDetector: GestureDetector

        init {
            gestureDetector = GestureDetector(context, GestureListener())
        }

        /**
         * For ACTION_DOWN this returns onDown's true, so the view keeps receiving the gesture.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Speaks only when Constants.double_tab is false. The pattern gives the 12-hour
                // hour, the minute and the AM/PM marker, and QUEUE_FLUSH drops anything still
                // queued. It relies on textToSpeech having been set in onResume.
                if (!Constants.double_tab) {
                    val formatter: DateFormat = SimpleDateFormat("hh mm  aa")
                    val dateFormatted = formatter.format(Date())
                    textToSpeech!!.speak(dateFormatted, TextToSpeech.QUEUE_FLUSH, null)
                }
                return super.onDoubleTap(e)
            }

            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null) return false
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // The fling counts only when it is mostly horizontal and exceeds both thresholds;
                // dx=150, dy=40 and vx=300 give onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight()
                    } else {
                        onSwipeLeft()
                    }
                    return true
                }
                return false
            }
        }

        open fun onSwipeRight() {}

        open fun onSwipeLeft() {}
    }

    //    Attach the swipe / double-tap listener to the clock background
    fun attachDoubleTapSpeech() {
        // Both swipe overrides are empty, so only the double tap has an effect.
        clock_background.setOnTouchListener(object : OnSwipeTouchListener(mContext) {
            override fun onSwipeRight() {
            }

            override fun onSwipeLeft() {
            }
        })
    }
    //    Update Ui Elemts When Chage Clock Ssetting
    fun UpDateUI() {
        // Makes the dial a clock_size square centred in its parent.
        layout_description = RelativeLayout.LayoutParams(Constants.clock_size, Constants.clock_size)
        layout_description.addRule(RelativeLayout.CENTER_IN_PARENT)
        dial_layout.setLayoutParams(layout_description)
        val gd = GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                intArrayOf(Constants.background, Constants.background))
        gd.cornerRadius = 10f
        clock_background.background = gd

        // A colour value of 0 keeps the current filter; SRC_IN tints only the opaque pixels of
        // each image.
        if (Constants.dial_color_ != 0)
            dial.setColorFilter(Constants.dial_color_, PorterDuff.Mode.SRC_IN)
        if (Constants.secconds_needle_color != 0)
            second_.setColorFilter(Constants.secconds_needle_color, PorterDuff.Mode.SRC_IN)
        if (Constants.minuts_needle_color != 0)
            minut.setColorFilter(Constants.minuts_needle_color, PorterDuff.Mode.SRC_IN)
        if (Constants.hour_needle_color != 0)
            hour_.setColorFilter(Constants.hour_needle_color, PorterDuff.Mode.SRC_IN)
        // The second hand is visible when show_secconds_needle is false and gone when it is true.
        if (!Constants.show_secconds_needle)
            second_.visibility = View.VISIBLE
        else
            second_.visibility = View.GONE

        // The date views follow the same inverted rule as the second hand.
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
        day.textSize = Constants.text_size.toFloat()
        date.textSize = Constants.text_size.toFloat()
        month.textSize = Constants.text_size.toFloat()


    }

    //    Start the clock updates
    override fun onResume() {
        super.onResume()
        UpDateUI()
        // Calendar.getInstance is called once per field, so each field comes from a separate
        // snapshot.
        setTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND))
//        TextToSpeech Speek
        textToSpeech = TextToSpeech(activity) { status ->
            if (status != TextToSpeech.ERROR) {
                textToSpeech!!.language = Locale.UK
            }
        }
        // The first tick comes one interval after resume.
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        attachDoubleTapSpeech()
    }

    companion object {

        /**
         * Distance is in pixels and velocity is in pixels per second, as GestureDetector reports
         * them.
         */
        private val SWIPE_DISTANCE_THRESHOLD = 100
        private val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
