/*
 * Keeps app-wide settings and state in one mutable singleton: a SharedPreferences handle and
 * editor, the preference key strings, and cached setting values such as time format, needle
 * colours and clock size. Nothing here loads or saves anything, so callers must assign
 * sharedPreferences and editor before using them, and fill the cached fields from those
 * preferences themselves.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.content.SharedPreferences

import java.util.Calendar

object Constants {

    /**
     * Both start null, so every use needs a null check or an earlier assignment.
     */
    public var sharedPreferences : SharedPreferences? = null
    public var editor : SharedPreferences.Editor? = null


    var calendar: Calendar? = null
    var walpaper_no : Int = 0
    var hour_needle_color : Int = 0
    var minuts_needle_color : Int = 0

    public var PREFS_NAME = "filename"

    /**
     * The keys are var, so reassigning one changes which stored entry all readers and writers use.
     */
    public var KEY_CLOCK_SIZE = "clock_size"
    public var KEY_CLOCK_BACKGROUND = "new_clock_background"
    public var KEY_TIME_FORMAT = "time_format"
    public var KEY_SHOW_DATE = "show_date"
    public var KEY_SHOW_SECOND_NEEDLE = "second_needle"
    public var KEY_SHOW_MINUTE_NEEDLE = "minute_needle"
    public var KEY_SCREEN_SAVER = "screen_saver"
    public var KEY_DOUBLR_TAB = "double_tab"
    public var KEY_VIBRATE_ON_ALARM = "vibrate_alarm"
    public var KEY_HOUR_NEEDLE_COLOR = "hour_needle_color"
    public var KEY_SECOND_NEEDLE_COLOR = "second_needle_color"
    public var KEY_MINUTE_NEEDLE_COLOR = "minute_needle_color"
    public var KEY_DIAL_COLOR = "dial_color"

    var time_format : String = ""
    var show_date : Boolean= false
    var show_secconds_needle : Boolean= false
    var vibrate_alarm : Boolean= false
    var double_tab : Boolean= false
    var screensaver : Int = 0
    var secconds_needle_color : Int = 0
    var day_of_week : String? = null
    var date_of_month : String? = null
    var month_of_year : String? = null
    var dial_color_ : Int = 0

    var clocktimer1 : Boolean = false
    var clocktimer2 : Boolean = false
    var clocktimer3 : Boolean = false
    var clocktimer4 : Boolean = false
    var clocktimer5 : Boolean = false
    var clocktimer6 : Boolean = false

    /**
     * These hold compile-time drawable resource ids from R, not images.
     */
    var clock_1 : Int = R.drawable.new_clock_1
    var clock_2 : Int = R.drawable.new_clock_2
    var clock_3 : Int = R.drawable.new_clock_3
    var clock_4 : Int = R.drawable.new_clock_4
    var clock_5 : Int = R.drawable.new_clock_5
    var clock_6 : Int = R.drawable.new_clock_6
    var clock_size : Int = 0

    var min : Double = 0.0
    var max : Int = 0

    var background: Int = 0

    /**
     * The only non-zero numeric default here.
     */
    var text_size : Int = 20

}
