/*
 * Shows a full-screen clock over the lock screen, and closes itself on a horizontal swipe, an
 * incoming call, a reported unlock or when stopped. onCreate binds the views, applies the style
 * held in Constants through UpDateUI, and seeds the hand angles from the current time with
 * setTime. It then starts a Timer whose task advances the angles and posts the rotations to the UI
 * thread. The keyguard is disabled on entry through a lock kept in the companion object, while an
 * intent extra kill equal to 1 re-enables it with that same lock. A TextToSpeech engine lives
 * between onResume and onPause and speaks the time on a double tap.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.annotation.TargetApi
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextClock
import android.widget.TextView

import com.bumptech.glide.Glide
import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.LockTask.LockUtils
import com.drameto.clock.digital.analog.live.wallpaper.R
import com.romainpiel.shimmer.Shimmer
import com.romainpiel.shimmer.ShimmerTextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

@Suppress("NAME_SHADOWING")
class LockScreenActivity : Activity(), LockUtils.OnLockStatusChangedListener {
    lateinit var digital_layout: RelativeLayout
    lateinit var textClock: TextClock
    lateinit var shimmerTextView: ShimmerTextView
    lateinit var parent: View
    lateinit var clock_background: View
    lateinit var hour_: ImageView
    lateinit var minut: ImageView
    lateinit var second_: ImageView
    lateinit var dial_layout: RelativeLayout
    lateinit var day_: TextView
    lateinit var date_: TextView
    lateinit var month_: TextView
    lateinit var year_: TextView
    lateinit var format_: TextView
    lateinit var month: TextView
    lateinit var date: TextView
    lateinit var day: TextView
    lateinit var dial: ImageView

    lateinit var typeface: Typeface
    internal var shimmer: Shimmer? = null
    private var mLockUtils: LockUtils? = null
    internal var layout_description: RelativeLayout.LayoutParams? = null
    /**
     * True while the hour hand is in the afternoon half of the day; setTime sets it from the hour,
     * and the timer task flips it each time the hour hand wraps at 360 degrees.
     */
    var mIsNight = false
    /**
     * Runs task on its own background thread; onDestroy cancels it.
     */
    private val mTimer = Timer()

    /**
     * Hand angles in degrees clockwise from twelve, as used for View.rotation; the hour hand
     * covers 360 degrees in twelve hours.
     */
    var mHourDegree: Float = 0f
    var mMinDegree: Float = 0f
    var mSecondDegree: Float = 0f
    /**
     * Tick period in milliseconds; the increments in task scale with it, so the hands keep real
     * speed for any period.
     */
    var sleepTime: Int = 0
    /**
     * Each tick advances the hands by sleepTime milliseconds of clock time. With sleepTime 1000
     * the second hand gains 0.3*1000/50 = 6 degrees, the minute hand 0.005*1000/50 = 0.1 degrees
     * and the hour hand 1000/50/2400, about 0.00833 degrees, which are 360 per minute, 360 per
     * hour and 30 per hour.
     */
    private val task = object : TimerTask() {
        override fun run() {

            // Each angle is reset to zero once it equals 360, before this tick's step is added.
            if (mSecondDegree == 360f) {
                mSecondDegree = 0f
            }

            if (mMinDegree == 360f) {

                mMinDegree = 0f

            }

            // A full turn of the hour hand is twelve hours, so the half of the day flips.
            if (mHourDegree == 360f) {
                mHourDegree = 0f
                mIsNight = !mIsNight
            }

            mSecondDegree += 0.3f * sleepTime / 50

            mMinDegree += 0.005f * sleepTime / 50

            mHourDegree += 1f * sleepTime / 50 / 2400f

            // The task runs on the Timer thread, and view properties must be set on the UI thread.
            runOnUiThread {
                hour_.rotation = mHourDegree
                minut.rotation = mMinDegree
               second_.rotation = mSecondDegree
            }

        }
    }

    companion object {
        /**
         * Minimum horizontal travel in pixels and fling speed in pixels per second that onFling
         * needs before it counts a swipe.
         */
        private val SWIPE_DISTANCE_THRESHOLD = 100
        private val SWIPE_VELOCITY_THRESHOLD = 100
        // The lock that disabled the keyguard; only the same lock can enable it again.
        private var keyguardLock: KeyguardManager.KeyguardLock? = null
    }

    private fun init() {

        mLockUtils = LockUtils()
    }


    /**
     * Converts a wall time to hand angles and ignores the call if any field is out of range. Hours
     * are folded to twelve, so 14:30:00 gives mIsNight true, hour (14 + 0.5 - 12) * 30 = 75
     * degrees, minute (30 + 0) * 6 = 180 degrees and second 0.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        if ((hour >= 24) || (hour < 0) || (min >= 60) || (min < 0) || (second >= 60) || (second < 0))
            return
        if (hour >= 12) {
            mIsNight = true
            mHourDegree = (hour + min * 1.0f / 60 + second * 1.0f / 3600 - 12) * 30
        } else {
            mIsNight = false
            mHourDegree = (hour + min * 1.0f / 60 + second * 1.0f / 3600) * 30
        }
        mMinDegree = (min + second * 1.0f / 60) * 6
       mSecondDegree = second * 1.0f * 6
    }

    /**
     * Schedules task at once and then every sleepTime milliseconds; java.util.Timer rejects a
     * period of zero or less, and a TimerTask can be scheduled only once, so this must run once
     * and after sleepTime is set.
     */
    fun start() {
        mTimer.schedule(task, 0, sleepTime.toLong())
    }

    override fun onAttachedToWindow() {
        // Lets the window show over the keyguard and dismiss it, cover the status bar and keep the
        // screen on while visible.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_FULLSCREEN
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        super.onAttachedToWindow()
    }

    /**
     * Created anew in each onResume and shut down in onPause and onDestroy.
     */
    internal var textToSpeech: TextToSpeech? = null
    /**
     * Closes the activity when the phone starts ringing; registered near the end of onCreate.
     */
    private val phoneStateListener = StateListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)

        parent = findViewById(R.id.parent)
        clock_background = findViewById(R.id.childPanel)
        hour_ = findViewById(R.id.HandHour)
        minut = findViewById(R.id.HandMinut)
        second_ = findViewById(R.id.HandSecond)
        dial_layout = findViewById(R.id.mainClock1)
        digital_layout = findViewById(R.id.digital_layout)
        day = findViewById(R.id.day)
        date = findViewById(R.id.date)
        month = findViewById(R.id.month)
        dial = findViewById(R.id.clockDial)
        day_ = findViewById(R.id.day_view)
        date_ = findViewById(R.id.date_view)
        month_ = findViewById(R.id.month_view)
        year_ = findViewById(R.id.year_view)
        format_ = findViewById(R.id.format_view)
        textClock = findViewById(R.id.text_clock)
        shimmerTextView = findViewById(R.id.shimer_tv)
        // Starts the shimmer effect; AnimateShimer toggles, so a second call would stop it.
        AnimateShimer()
        // Must be set before start, since it is the timer period.
        sleepTime = 1000
        UpDateUI()
        // Seeds the hand angles from the current time, so the first tick continues from there;
        // each field comes from its own Calendar instance.
        setTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND))
        start()

        // A horizontal fling across the clock panel in either direction closes the activity.
        clock_background.setOnTouchListener(object : OnSwipeTouchListener(this@LockScreenActivity) {
            override fun onSwipeRight() {
                unlockDevice()
            }

            override fun onSwipeLeft() {
                unlockDevice()
            }


        })
        // An intent carrying kill = 1 re-enables the keyguard and closes at once, skipping the
        // keyguard disable and the call listener below.
        if (intent != null && intent.hasExtra("kill")) {
            val extras = intent.extras
            val anInt = extras!!.getInt("kill")
            if (anInt == 1) {
                enableKeyguard()
                unlockHomeButton()
                return
            }
        }
        // Any exception here, for example from the telephony service, is dropped and the clock
        // stays up.
        try {
            disableKeyguard()
            lockHomeButton()
            // Close the lock screen when a call comes in
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (ex: Exception) {
        }
    }

    /**
     * Applies the style held in Constants. screensaver values 1 to 6 show the analog dial with the
     * matching image loaded through Glide, 7 switches to the digital layout and fills it through
     * UpDateUIForDig, and any other value leaves visibility as inflated.
     */
    fun UpDateUI() {

        if (Constants.screensaver == 1) {

            dial_layout.visibility = View.VISIBLE
            digital_layout.visibility = View.GONE
            Glide.with(this).load(R.drawable.new_clock_1).into(dial)

        } else if (Constants.screensaver == 2) {

            dial_layout.visibility = View.VISIBLE
            digital_layout.visibility = View.GONE
            Glide.with(this).load(R.drawable.new_clock_2).into(dial)

        } else if (Constants.screensaver == 3) {

            dial_layout.visibility = View.VISIBLE
            digital_layout.visibility = View.GONE
            Glide.with(this).load(R.drawable.new_clock_3).into(dial)

        } else if (Constants.screensaver == 4) {


            dial_layout.visibility = View.VISIBLE
            digital_layout.visibility = View.GONE
            Glide.with(this).load(R.drawable.new_clock_4).into(dial)

        } else if (Constants.screensaver == 5) {
            dial_layout.visibility = View.VISIBLE
            digital_layout.visibility = View.GONE
            Glide.with(this).load(R.drawable.new_clock_5).into(dial)

        } else if (Constants.screensaver == 6) {

            dial_layout.visibility = View.VISIBLE
            digital_layout.visibility = View.GONE
            Glide.with(this).load(R.drawable.new_clock_6).into(dial)

        } else if (Constants.screensaver == 7) {

            dial_layout.visibility = View.GONE
            digital_layout.visibility = View.VISIBLE
            UpDateUIForDig()
        }

        // Both gradient stops use the same colour, so the panel gets a solid Constants.background
        // with corners rounded by 10 pixels.
        val gd = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(Constants.background, Constants.background))
        gd.cornerRadius = 10f
        clock_background.background = gd

        // A colour of 0 leaves the image's own colours; any other value tints its opaque pixels
        // with SRC_IN.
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
        // These date labels take prepared strings from Constants rather than reading the clock
        // here.
        day.text = Constants.day_of_week
        date.text = Constants.date_of_month
        month.text = Constants.month_of_year
    }

    /**
     * Releases the speech engine, unregisters the call listener with LISTEN_NONE, stops the
     * shimmer and cancels the timer so the task stops touching views.
     */
    override fun onDestroy() {
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        shimmer?.cancel()
        super.onDestroy()
        mTimer.cancel()
    }

    /**
     * A fresh engine on each resume pairs with the shutdown in onPause.
     */
    override fun onResume() {
        super.onResume()
//Speech
        textToSpeech = TextToSpeech(this, TextToSpeech.OnInitListener { status ->
            if (status != TextToSpeech.ERROR) {
                // Sets British English once the engine reports anything other than ERROR.
                textToSpeech!!.language = Locale.UK
            }

        })
    }

    override fun onPause() {
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        super.onPause()
    }

    /**
     * Handles every key event without calling super, so the default routing to the window's views
     * and to onKeyDown does not run from here; volume and power report false, and among all keys
     * only KEYCODE_HOME reports true.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || event.keyCode == KeyEvent.KEYCODE_POWER) {
            false
        } else event.keyCode == KeyEvent.KEYCODE_HOME
    }


    /**
     * Turns touches on a view into swipe callbacks through a GestureDetector; subclasses override
     * onSwipeRight and onSwipeLeft.
     */
    open inner class OnSwipeTouchListener(ctx: Context) : View.OnTouchListener {

        private val gestureDetector: GestureDetector

        private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {

                // Speaks the time only when Constants.double_tab is false. With pattern hh mm  aa,
                // 2:05 in the afternoon is formatted as 02 05  PM and spoken, flushing any queued
                // speech.
                if(!Constants.double_tab) {
                    val simpleDateFormat = SimpleDateFormat("hh mm  aa")
                    val date = Date()
                    val hour = simpleDateFormat.format(date)
                    textToSpeech!!.speak(hour, TextToSpeech.QUEUE_FLUSH, null)
                }
                return super.onDoubleTap(e)
            }

            /**
             * Claiming the down event makes onTouch return true for it, so the view keeps
             * receiving the rest of the gesture and flings can be detected.
             */
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            /**
             * A fling counts as a swipe only when it is mostly horizontal and passes both
             * thresholds. Starting at x 100 and ending at x 300 with 20 pixels of vertical travel
             * at 500 pixels per second gives distanceX 200, so onSwipeRight runs.
             */
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Without a start event no distance can be measured, so the fling is not consumed.
                if (e1 == null) return false
                val distanceX = e2.x - e1.x
                val distanceY = e2.y - e1.y
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0)
                        onSwipeRight()
                    else
                        onSwipeLeft()
                    return true
                }
                return false
            }
        }

        init {
            gestureDetector = GestureDetector(ctx, GestureListener())
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        open fun onSwipeRight() {}

        open fun onSwipeLeft() {}

    }


    /**
     * Empty, so Back does not close the screen when this callback is reached.
     */
    override fun onBackPressed() {
    }

    /**
     * Volume, power, camera and home keys are reported handled; every other key reports false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_CAMERA) {
            true
        } else keyCode == KeyEvent.KEYCODE_HOME
    }

    private inner class StateListener : PhoneStateListener() {

        /**
         * Only the ringing state closes the activity; idle and off-hook are ignored.
         */
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            super.onCallStateChanged(state, incomingNumber)
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                unlockHomeButton()
            }
        }
    }

    fun lockHomeButton() {
    }


    /**
     * Closes the activity through unlockDevice; used by the kill intent, the call listener and
     * onStop.
     */
    fun unlockHomeButton() {
        unlockDevice()
    }

    /**
     * Closes the activity when the lock is reported released.
     */
    override fun onLockStatusChanged(isLocked: Boolean) {
        if (!isLocked) {
            unlockDevice()
        }
    }

    /**
     * Once the activity is no longer visible it is finished rather than kept in the back stack.
     */
    override fun onStop() {
        super.onStop()

        unlockHomeButton()
    }

    /**
     * Uses the shared companion lock, creating it on first use, so enableKeyguard in any later
     * instance works on the same lock that disabled the keyguard.
     */
    private fun disableKeyguard() {
        val mKM = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val mKL = keyguardLock ?: mKM.newKeyguardLock("IN").also { keyguardLock = it }
        mKL.disableKeyguard()
    }

    /**
     * Re-enabling goes through the shared companion lock; a new lock is created only if none
     * exists yet.
     */
    private fun enableKeyguard() {
        val mKM = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val mKL = keyguardLock ?: mKM.newKeyguardLock("IN").also { keyguardLock = it }
        mKL.reenableKeyguard()
    }

    /**
     * Finishing only closes this screen; it does not touch the keyguard.
     */
    fun unlockDevice() {
        finish()
    }


    /**
     * Toggles the shimmer: a running animation is cancelled, otherwise a new Shimmer starts on
     * shimmerTextView.
     */
    fun AnimateShimer() {
        if (shimmer != null && shimmer!!.isAnimating) {
            shimmer!!.cancel()
        } else {
            shimmer = Shimmer()
            shimmer!!.start(shimmerTextView)
        }

    }

    /**
     * TextClock and its format properties need API 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun UpDateUIForDig() {

        // Loads the digital font from assets on each call and applies it to all six digital
        // labels.
        typeface = Typeface.createFromAsset(assets, "font/digital_font.ttf")
        day_.typeface = typeface
        date_.typeface = typeface
        month_.typeface = typeface
        year_.typeface = typeface
        format_.typeface = typeface
        textClock.typeface = typeface


        // Formats in the default locale, for example Mar,07,Tuesday, which splits into month, day
        // of month and weekday at indices 0, 1 and 2; the weekday is shown in upper case.
        val df = SimpleDateFormat("MMM,dd,EEEE")
        val date = Date()

        val txt = df.format(date)

        val allResults = txt.split(",".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        val c = Calendar.getInstance()
        // Calendar.AM_PM is 0 before noon and 1 from noon on.
        val amPm = c.get(Calendar.AM_PM)
        val amPmText = amPm.toString()

        day_.text = allResults[2].toUpperCase()
        date_.text = allResults[1]
        month_.text = allResults[0]
        year_.text = c.get(Calendar.YEAR).toString()
        if (amPmText.equals("0")) {
            format_.text = "AM"
        } else if (amPmText.equals("1")) {
            format_.text = "PM"
        }

        // Setting both patterns makes the display independent of the system 24-hour setting:
        // time_format 12 gives hh, 01 to 12, and anything else gives HH, 00 to 23.
        if (Constants.time_format.equals("12")) {
            textClock.format12Hour = "hh:mm"
            textClock.format24Hour = "hh:mm"
        } else {
            textClock.format12Hour = "HH:mm"
            textClock.format24Hour = "HH:mm"
        }


        // A value of 0 falls back to black here, just as a dial colour of 0 falls back to white
        // text below.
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
}
