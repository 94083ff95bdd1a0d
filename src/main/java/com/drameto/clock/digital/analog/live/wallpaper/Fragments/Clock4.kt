/*
 * Draws an analog clock whose hour, minute and second hands are image views rotated by angles
 * stored in this fragment's fields. onResume calls setTime to seed those angles from the current
 * time. A Handler runnable then adds a fixed step to each angle every sleepTime milliseconds and
 * applies the rotations on the UI thread, and onPause removes that runnable. UpDateUI copies size,
 * colors, visibility and date text from the shared Constants object onto the views. A touch
 * listener on the background speaks the time through TextToSpeech after a double tap.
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

class Clock4 : Fragment() {
    /**
     * These lateinit views are bound in onViewCreated, and UpDateUI and the tick runnable both use
     * them, so neither may run before that point.
     */
    lateinit var dial_layout: RelativeLayout
    lateinit var layout_description: RelativeLayout.LayoutParams
    lateinit var hour_: ImageView
    lateinit var minut: ImageView
    lateinit var second_: ImageView
    lateinit var dial: ImageView
    private var mHourDegree: Float = 0f//存放时钟指针的角度
    private var mMinDegree: Float = 0f//存放分钟指针的角度
    private var mSecondDegree: Float = 0f//存放秒针的角度
    private var mIsNight: Boolean = false//判断是否是上午还是下午
    lateinit var day: TextView
    lateinit var date: TextView
    lateinit var month: TextView
    lateinit var clock_background: View
    /**
     * Tick interval in milliseconds. It stays 0 until onViewCreated sets it, and the per-tick
     * angle steps in the runnable scale with it.
     */
    private var sleepTime: Int = 0
    private val customHandler = Handler()

    internal var textToSpeech: TextToSpeech? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_clock4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clock_background = view.findViewById(R.id.childPanel)
        hour_ = view.findViewById(R.id.HandHour)
        minut = view.findViewById(R.id.HandMinut)
        second_ = view.findViewById(R.id.HandSecond)
        dial_layout = view.findViewById(R.id.mainClock1)
        day = view.findViewById(R.id.day)
        date = view.findViewById(R.id.date)
        month = view.findViewById(R.id.month)
        dial = view.findViewById(R.id.clockDial)
        Glide
                .with(this)
                .load(R.drawable.new_clock_4)
                .into(dial)
        sleepTime = 1000;
        UpDateUI()

    }

    /**
     * Out-of-range input is ignored and leaves the old angles. The hour hand moves 30 degrees per
     * hour, counting fractions, on a 12-hour dial. For example, 15:30:00 gives (15 + 0.5 - 12) *
     * 30 = 105 degrees, and mIsNight is set to true.
     */
    fun setTime(hour: Int, min: Int, second: Int) {//处理时间
        if (hour >= 24 || hour < 0 || min >= 60 || min < 0 || second >= 60 || second < 0) {
            return
        }
        if (hour >= 12) {
            mIsNight = true
            mHourDegree = (hour + min * 1.0f / 60  + second * 1.0f / 3600 - 12) * 30
        } else {
            mIsNight = false
            mHourDegree = (hour + min * 1.0f / 60  + second * 1.0f / 3600) * 30
        }
        // The minute hand moves 6 degrees per minute and counts seconds as fractions, so 30:00
        // gives 180 degrees. The second hand steps a whole 6 degrees per second.
        mMinDegree = (min + 1.0f * second / 60) * 6
        mSecondDegree = second * 6.0f
    }

    /**
     * Each angle is checked for a full turn before the step is added. A second hand at 354 reaches
     * 360 on one tick and drops back to 0 + 6 on the next.
     */
    private val updateTimerThread = object : Runnable {
        override fun run() { // 重复定时操作
            if (mSecondDegree == 360f) { // 秒针走完一圈时归零
                mSecondDegree = 0.0f
            }
            if (mMinDegree == 360f) { // 分针走完一圈时归零
                mMinDegree = 0.0f
            }
            if (mHourDegree == 360f) { // 当时针针走完一圈时，时针变换上下午
                mHourDegree = 0.0f
                mIsNight = !mIsNight
            }
            // With sleepTime 1000, each tick adds 6 degrees to the second hand, 0.1 to the minute
            // hand and 1000 / 50 / 2400 ≈ 0.00833 to the hour hand. These are the real per-second
            // rates of 6, 6/60 and 30/3600 degrees.
            mSecondDegree += sleepTime * 0.3f / 50
            mMinDegree += sleepTime * 0.005f / 50
            mHourDegree += sleepTime * 1f / 50 / 2400
            // The angles are updated on the handler's thread, and only the view rotations are
            // posted to the activity's UI thread.
            activity!!.runOnUiThread(Runnable {
                hour_.rotation = mHourDegree
                minut.rotation = mMinDegree
                second_.rotation = mSecondDegree
            })


            // The runnable schedules itself again, so it keeps running until onPause removes it
            // from customHandler.
            customHandler.postDelayed(this, sleepTime.toLong())


        }

    }

    private val task = object : TimerTask() {
        override fun run() {
            if (mSecondDegree == 360f) { // 秒针走完一圈时归零
                mSecondDegree = 0.0f
            }
            if (mMinDegree == 360f) { // 分针走完一圈时归零
                mMinDegree = 0.0f
            }
            if (mHourDegree == 360f) { // 当时针针走完一圈时，时针变换上下午
                mHourDegree = 0.0f
                mIsNight = !mIsNight
            }
            mSecondDegree += sleepTime*0.3f/50
            mMinDegree += sleepTime * 0.005f / 50
            mHourDegree += sleepTime * 1f / 50 / 2400
            activity!!.runOnUiThread(Runnable {
                hour_.rotation = mHourDegree
                minut.rotation = mMinDegree
                second_.rotation = mSecondDegree
            })
        }
    }

    @Override
    override fun onDestroy() {
        super.onDestroy()
    }

    @Override
    override fun onPause() {

        // textToSpeech is null until the first onResume creates an engine. Each resume creates a
        // new engine, so each pause shuts the current one down.
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        customHandler.removeCallbacks(updateTimerThread)
        super.onPause()
    }

    fun UpDateUI() {

        // The dial container becomes a square of Constants.clock_size pixels centred in its
        // parent.
        layout_description = RelativeLayout.LayoutParams(Constants.clock_size, Constants.clock_size)
        layout_description.addRule(RelativeLayout.CENTER_IN_PARENT)
        dial_layout.layoutParams = layout_description
        // Both gradient stops use the same color, so the background is one solid color with
        // corners rounded by 10 px.
        val gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                intArrayOf(Constants.background, Constants.background))

        gradientDrawable.cornerRadius = 10f
        clock_background.background = gradientDrawable
        // SRC_IN replaces the color of the image's opaque pixels with the given color and keeps
        // its shape. A value of 0 leaves the image untinted.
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
        // TextView.setTextSize(float) reads the value in sp.
        day.textSize = Constants.text_size.toFloat()
        date.textSize = Constants.text_size.toFloat()
        month.textSize = Constants.text_size.toFloat()
    }

    @Override
    override fun onResume() {
        super.onResume()
        UpDateUI()
        // HOUR_OF_DAY gives 0–23, which matches the 24-hour range that setTime expects.
        setTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND));
        // The language is set to UK English only when the engine reports a status other than
        // ERROR.
        textToSpeech = TextToSpeech(activity, TextToSpeech.OnInitListener { status ->
            if (status != TextToSpeech.ERROR) {
                textToSpeech!!.language = Locale.UK
            }
        })
        // The first tick runs one interval after resume, and each later tick re-posts itself.
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        attachDoubleTapSpeech();

    }

    fun attachDoubleTapSpeech() {

        if (!Constants.double_tab) {
            // Tap timing and the pending speech callback live in this anonymous listener, so each
            // call to this method starts with a fresh count.
            clock_background.setOnTouchListener(object : View.OnTouchListener {
                internal var lastTapTimeMs: Long = 0
                internal var touchDownMs: Long = 0
                internal var numberOfTaps = 0
                internal var handler: Handler


                init {
                    handler = Handler()
                }

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {

                        MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                        MotionEvent.ACTION_UP -> {

                            // Any pending speech is cancelled on every release. A third quick tap
                            // therefore stops the speech that the second tap scheduled.
                            handler.removeCallbacksAndMessages(null)

                            // A press held longer than the tap timeout does not count as a tap and
                            // resets the count.
                            if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                                //it was not a tap

                                numberOfTaps = 0
                                lastTapTimeMs = 0
                            } else if (numberOfTaps > 0 && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()) {
                                // A quick tap inside the double-tap timeout after the previous one
                                // adds to the count. Otherwise, including right after a long
                                // press, counting restarts at 1.
                                numberOfTaps += 1
                            } else {
                                numberOfTaps = 1
                            }

                            lastTapTimeMs = System.currentTimeMillis()

                            // A count of 3 posts nothing, and its release has already removed the
                            // speech posted at 2.
                            if (numberOfTaps == 3) {

                                //triple tap is ignored

                            } else if (numberOfTaps == 2) {

                                //handle double tap: speak the current time
                                handler.postDelayed(Runnable {
                                    // This pattern gives 12-hour text such as "03 45  PM" for
                                    // 15:45, in the default locale, and it is spoken with
                                    // QUEUE_FLUSH so earlier speech is dropped.
                                    val dateFormat = SimpleDateFormat("hh mm  aa")
                                    val date = Date()
                                    val speak = dateFormat.format(date)
                                    textToSpeech!!.speak(speak, TextToSpeech.QUEUE_FLUSH, null)
                                }, ViewConfiguration.getDoubleTapTimeout().toLong())


                            }
                        }
                    }

                    // Every touch event is consumed, so the background view does no other handling
                    // of touches.
                    return true
                }
            })
        }

    }

}
