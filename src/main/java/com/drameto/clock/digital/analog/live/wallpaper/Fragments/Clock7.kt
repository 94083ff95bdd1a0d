/*
 * A fragment that shows a digital clock face. After its layout is inflated, it binds the text
 * views, applies a font from assets, and fills in the day, date, month, year and AM/PM marker from
 * the current time, while the TextClock keeps its own time. UpDateUI reads colors and the
 * 12/24-hour choice from shared Constants fields, and it runs on view creation and again on every
 * resume. Each resume also builds a fresh TextToSpeech engine and, unless Constants.double_tab is
 * set, a touch listener that speaks the time after a double tap. Each pause stops the engine and
 * shuts it down.
 */
package com.drameto.clock.digital.analog.live.wallpaper.Fragments

import android.annotation.TargetApi
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextClock
import android.widget.TextView

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Clock7 : Fragment() {
    lateinit var day_: TextView
    lateinit var date_: TextView
    lateinit var month_: TextView
    lateinit var year_: TextView
    lateinit var format_: TextView
    lateinit var clock_background: View
    lateinit var typeface: Typeface
    lateinit var textClock: TextClock
    internal var textToSpeech: TextToSpeech? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_clock7, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        day_=view.findViewById(R.id.day_view)
        date_=view.findViewById(R.id.date_view)
        month_=view.findViewById(R.id.month_view)
        year_=view.findViewById(R.id.year_view)
        format_=view.findViewById(R.id.format_view)
        clock_background=view.findViewById(R.id.mainDig)
        textClock=view.findViewById(R.id.text_clock)

        // The !! throws if the fragment is not attached to an activity when its view is created.
        val activity = activity!!

        typeface = Typeface.createFromAsset(activity.assets, "font/digital_font.ttf")
        day_.typeface=typeface
        date_.typeface=typeface
        month_.typeface=typeface
        year_.typeface=typeface
        format_.typeface=typeface
        textClock.typeface=typeface

        UpDateUI()
    }

    override fun onPause() {
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        super.onPause()
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun UpDateUI() {
        // The pattern gives text such as "Mar,05,Tuesday" in the default locale, which splits into
        // month, day of month and weekday at indexes 0, 1 and 2.
        val dateText: String = SimpleDateFormat("MMM,dd,EEEE").format(Date())
        val splited = dateText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val c = Calendar.getInstance()
        // Calendar.AM_PM is 0 before noon and 1 after, so it is compared as the strings "0" and
        // "1".
        val ampm=c.get(Calendar.AM_PM).toString()


        day_.text= splited[2].toUpperCase()
        date_.text= splited[1]
        month_.text= splited[0]
        year_.text=c.get(Calendar.YEAR).toString()

        if (ampm == "0") {
            format_.text="AM"
        }else if (ampm == "1") {
            format_.text="PM"
        }


        // Both patterns are set to the same value, so the shown style does not depend on the
        // device's 24-hour setting: "hh" gives 01 to 12 and "HH" gives 00 to 23.
        if (Constants.time_format == "12") {
            textClock.format12Hour="hh:mm"
            textClock.format24Hour="hh:mm"
        } else {
            textClock.format12Hour="HH:mm"
            textClock.format24Hour="HH:mm"
        }




        // A value of 0 counts as unset and falls back to the default color, so a color whose int
        // value is 0 cannot be picked.
        if (Constants.background != 0) {
            clock_background.setBackgroundColor(Constants.background)
        } else {
           clock_background.setBackgroundColor(Color.BLACK)
        }

        if (Constants.dial_color_ != 0) {
            date_.setTextColor(Constants.dial_color_)
            day_.setTextColor(Constants.dial_color_)
            month_.setTextColor(Constants.dial_color_)
            year_.setTextColor(Constants.dial_color_)
            format_.setTextColor(Constants.dial_color_)
            textClock.setTextColor(Constants.dial_color_)
        } else {
            date_.setTextColor(Color.WHITE)
            day_.setTextColor(Color.WHITE)
            month_.setTextColor(Color.WHITE)
            year_.setTextColor(Color.WHITE)
            format_.setTextColor(Color.WHITE)
            textClock.setTextColor(Color.WHITE)
        }
    }

    override fun onResume() {
        super.onResume()
        UpDateUI()
        // A new engine is needed on each resume because onPause shuts down the previous one. The
        // language is set to UK English only when initialization did not report ERROR.
        textToSpeech = TextToSpeech(activity, TextToSpeech.OnInitListener { status ->
            if (status != TextToSpeech.ERROR) {
                textToSpeech!!.language = Locale.UK
            }
        })
        attachDoubleTapSpeech()
    }

    fun attachDoubleTapSpeech() {
        if (!Constants.double_tab) {
            clock_background.setOnTouchListener(object : View.OnTouchListener {
                // These counters live inside the listener object, so each attach starts counting
                // from zero.
                internal var numberOfTaps = 0
                internal var lastTapTimeMs: Long = 0
                internal var touchDownMs: Long = 0
                internal var handler = Handler()

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> touchDownMs = System.currentTimeMillis()
                        MotionEvent.ACTION_UP -> {
                            // Any pending spoken-time callback is cancelled on every tap release,
                            // so a third quick tap suppresses the speech queued by the second.
                            handler.removeCallbacksAndMessages(null)

                            // A press held longer than the tap timeout resets the count.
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

                            // The double-tap speech is delayed by the double-tap timeout, so a
                            // third tap can still cancel it.
                            if (numberOfTaps == 3) {
                                //handle triple tap
                            } else if (numberOfTaps == 2) {
                                //handle double tap
                                handler.postDelayed({
                                    // This pattern gives text such as "03 07  PM", with the hour
                                    // on a 12-hour clock.
                                    val timeFormat = SimpleDateFormat("hh mm  aa")
                                    val spokenTime = timeFormat.format(Date())
                                    // QUEUE_FLUSH discards any speech still queued before
                                    // speaking.
                                    textToSpeech!!.speak(spokenTime, TextToSpeech.QUEUE_FLUSH, null)
                                }, ViewConfiguration.getDoubleTapTimeout().toLong())
                            } else {
                                //handle a single tap
                            }
                        }
                    }
                    // Returning true consumes ACTION_DOWN, so the view keeps receiving the
                    // matching ACTION_UP.
                    return true
                }
            })
        }
    }
}
