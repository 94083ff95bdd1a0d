/*
 * Draws an analog clock face into a bitmap and pushes it to every home-screen widget of this
 * provider, redrawing about once a second. onUpdate stores the context, seeds angle fields and
 * starts a self-reposting runnable on the shared handler. Both onUpdate and each tick call
 * updateTime, which has updateViews reload the views, drawables, bitmap and canvas into companion
 * fields. onTimeChanged then reads the clock, loads saved settings into Constants through
 * GetPrefrence, and has onDrawClock paint background, dial and hands. mcontext must be set by
 * onUpdate before any tick or preference read, and onDisabled stops the ticking.
 */
package com.drameto.clock.digital.analog.live.wallpaper.widgets

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.format.Time
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.R
import com.drameto.clock.digital.analog.live.wallpaper.activity.SettingActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Implementation of App Widget functionality.
 */
 class widget5 : AppWidgetProvider() {
    /**
     * Stores the context for the timer and companion code and seeds the angle fields from the wall
     * clock. It then clears every tick any provider object posted, so only one chain runs, starts
     * a new chain one period later and redraws at once.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        mcontext = context
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val calendar = Calendar.getInstance()
        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        val secconds = calendar.get(Calendar.SECOND)
        setTime(hours, minutes, secconds)
        customHandler.removeCallbacksAndMessages(null)
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        updateTime(context)
    }

    /**
     * Tick period in milliseconds; it sets both the handler delay and the size of each angle step
     * in the runnable.
     */
    private val sleepTime = 1000
    /**
     * Converts a 24-hour time to angles at 30° per hour and 6° per minute or second; out-of-range
     * input leaves every field as it was. For 15:30:00 it sets mIsNight, an hour angle of 30 × (3
     * + 0.5) = 105, a minute angle of 180 and a second angle of 0.
     */
    fun setTime(hour: Int, min: Int, sec: Int) {
        if (hour >= 24 || hour < 0 || min >= 60 || min < 0 || sec >= 60 || sec < 0) {
            return
        }
        if (hour >= 12) {
            mIsNight = true
            mHourDegree = 30.0f * ((hour - 12).toFloat() + min.toFloat() * 1.0f / 60.0f + sec.toFloat() * 1.0f / 3600.0f)
        } else {
            mIsNight = false
            mHourDegree = 30.0f * (hour.toFloat() + min.toFloat() * 1.0f / 60.0f + sec.toFloat() * 1.0f / 3600.0f)
        }
        mMinDegree = 6.0f * (min.toFloat() + sec.toFloat() * 1.0f / 60.0f)
        mSecondDegree = sec.toFloat() * 6.0f
    }

    /**
     * Builds fresh RemoteViews, reloads each drawable into the companion fields and sizes the
     * shared bitmap to the dial's intrinsic size, then has onTimeChanged paint it. onDrawClock
     * depends on these fields being set here first. The dial is decoded downsampled toward 400 ×
     * 400.
     */
    private fun updateViews(context: Context): RemoteViews {
        val packageName = context.packageName
        views = RemoteViews(packageName, R.layout.widget_clock5)
        background_drawable = context.resources.getDrawable(R.drawable.circle_bg)
        dial_drawable = BitmapDrawable(context.resources, decodeSampledBitmapFromResource(context.resources, R.drawable.new_clock_5, 400, 400))
        hour_drawable = context.resources.getDrawable(R.drawable.new_hand_1)
        minute_drawable = context.resources.getDrawable(R.drawable.new_hand_2)
        second_drawable = context.resources.getDrawable(R.drawable.new_hand_3)
        DISPLAYWIDTH = dial_drawable!!.intrinsicWidth
        DISPLAYHEIGHT = dial_drawable!!.intrinsicHeight
        b = Bitmap.createBitmap(DISPLAYWIDTH, DISPLAYHEIGHT, Bitmap.Config.ARGB_8888)
        dial_Canvas = Canvas(b!!)
        onTimeChanged()
        return views as RemoteViews
    }

    /**
     * The ComponentName names the provider class, not single widget ids, so one call updates every
     * widget of this provider.
     */
    private fun updateTime(context: Context) {
        val views = updateViews(context)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context, widget5::class.java)
        appWidgetManager.updateAppWidget(thisWidget, views)
    }

    /**
     * Decodes twice: the bounds-only pass fills in the size that picks the sample size, and the
     * second pass decodes pixels at that reduced size.
     */
    fun decodeSampledBitmapFromResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeResource(res, resId, options)
    }

    /**
     * Doubles the size while both halved dimensions, divided by it, still reach the request,
     * giving the largest power of two that keeps both sides at least the requested size. 1600 ×
     * 1600 for 400 × 400 goes 2, then 4, and stops because 800 / 4 = 200 < 400, giving 400 × 400.
     * 1000 × 1000 gives 2. Images no larger than the request give 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    /**
     * Runs when the last widget of this provider is removed; dropping all pending ticks ends the
     * redraw loop.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        customHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Angles in degrees set by setTime and advanced by each tick; drawing reads mHour, mMinutes
     * and mSecond instead.
     */
    private var mSecondDegree = 0f
    private var mMinDegree = 0f
    private var mHourDegree = 0f
    /**
     * True for hours 12 to 23; the runnable flips it each time the hour angle wraps.
     */
    private var mIsNight = false
    /**
     * Reposts itself before redrawing, so the chain runs every sleepTime ms until the handler is
     * cleared. With 1000 ms, each run adds 6° to the second angle, 0.1° to the minute angle and
     * 1/120° to the hour angle.
     */
    private val updateTimerThread = object : Runnable {
        override fun run() {
            // An angle resets only when it equals exactly 360, and before that run's step is
            // added, so the new angle equals the step.
            if (mSecondDegree == 360f) {
                mSecondDegree = 0.0f
            }
            if (mMinDegree == 360f) {
                mMinDegree = 0.0f
            }
            if (mHourDegree == 360f) {
                mIsNight = !mIsNight
                mHourDegree = 0.0f
            }
            mSecondDegree = mSecondDegree + sleepTime.toFloat() * 0.3f / 50.0f
            mMinDegree = mMinDegree + sleepTime.toFloat() * 0.005f / 50.0f
            mHourDegree = mHourDegree + sleepTime.toFloat() * 1.0f / 50.0f / 2400.0f
            customHandler.postDelayed(this, sleepTime.toLong())
            updateTime(mcontext)
        }
    }

    companion object {
        // Shared by every provider object, since each broadcast may reach a new one: onUpdate and
        // onDisabled clear the ticks that any of them posted.
        private val customHandler = Handler()
        /**
         * Set by onTimeChanged and cleared by onDrawClock; while set, each drawable's bounds are
         * recentred on the dial.
         */
        private var mChanged = false

        /**
         * Views, drawables, bitmap and canvas are replaced on each updateViews call and read by
         * onTimeChanged and onDrawClock.
         */
        @SuppressLint("StaticFieldLeak")
        private var views: RemoteViews? = null
        private var dial_drawable: Drawable? = null
        private var hour_drawable: Drawable? = null
        private var minute_drawable: Drawable? = null
        private var second_drawable: Drawable? = null
        private var background_drawable: Drawable? = null
        private var b: Bitmap? = null
        private var dial_Canvas: Canvas? = null


        /**
         * Dial drawable size, which also sizes the bitmap; its centre is the pivot for all scaling
         * and rotation.
         */
        var DISPLAYWIDTH = 0
        var DISPLAYHEIGHT = 0
        protected var mCalendar: Time = Time()
        lateinit var mcontext: Context
        /**
         * Time from onTimeChanged in hours, minutes and minutes with fractions; 15:30:45 gives
         * mSecond 0.75, mMinutes 30.75 and mHour 15.5125.
         */
        private var mHour = 0f
        private var mMinutes = 0f
        private var mSecond = 0f
        /**
         * Paints background, dial and hands onto dial_Canvas and sets the date texts, so views and
         * every drawable must already be loaded. The date views show when Constants.show_date is
         * false and are hidden when it is true.
         */
        protected fun onDrawClock() {
            val changed = mChanged
            if (changed) {
                mChanged = false
            }
            Log.e("Inside onDraw", "Inside onDraw")
            val availableWidth = DISPLAYWIDTH
            val availableHeight = DISPLAYHEIGHT
            val x = availableWidth / 2
            val y = availableHeight / 2
            if (!Constants.show_date) {
                views!!.setViewVisibility(R.id.day, View.VISIBLE)
                views!!.setViewVisibility(R.id.date, View.VISIBLE)
                views!!.setViewVisibility(R.id.month, View.VISIBLE)
                views!!.setTextViewText(R.id.day, Constants.day_of_week)
                views!!.setTextViewText(R.id.date, Constants.date_of_month)
                views!!.setTextViewText(R.id.month, Constants.month_of_year)
            } else {
                views!!.setViewVisibility(R.id.day, View.GONE)
                views!!.setViewVisibility(R.id.date, View.GONE)
                views!!.setViewVisibility(R.id.month, View.GONE)
            }
            val d = background_drawable!!
            // A nonzero colour tints the drawable with SRC_IN, which keeps its shape but replaces
            // its colours; zero adds no filter.
            if (Constants.background != 0) d.setColorFilter(PorterDuffColorFilter(Constants.background, PorterDuff.Mode.SRC_IN))
            val w = d.intrinsicWidth
            val h = d.intrinsicHeight
            var scaled = false
            // Shrinks the canvas about the centre when the drawable is larger than the dial area,
            // by the smaller ratio so it fits both ways. A 500 × 400 drawable on a 400 × 400 dial
            // gives min(0.8, 1.0) = 0.8.
            if (availableWidth < w || availableHeight < h) {
                scaled = true
                val scale = Math.min(availableWidth.toFloat() / w.toFloat(),
                        availableHeight.toFloat() / h.toFloat())
                dial_Canvas!!.save()
                dial_Canvas!!.scale(scale, scale, x.toFloat(), y.toFloat())
            }
            if (changed) {
                // Centres the drawable on (x, y); halving with integers makes an odd size 401 span
                // 400 pixels.
                d.setBounds(x - w / 2, y - h / 2, x + w / 2,
                        y + h / 2)
            }
            d.draw(dial_Canvas!!)
            dial_Canvas!!.save()

            val d1 = dial_drawable!!
            if (Constants.dial_color_ != 0) d1.setColorFilter(PorterDuffColorFilter(Constants.dial_color_, PorterDuff.Mode.SRC_IN))
            val w1 = d1.intrinsicWidth
            val h1 = d1.intrinsicHeight

            if (availableWidth < w1 || availableHeight < h1) {
                scaled = true
                val scale = Math.min(availableWidth.toFloat() / w1.toFloat(),
                        availableHeight.toFloat() / h1.toFloat())
                dial_Canvas!!.save()
                dial_Canvas!!.scale(scale, scale, x.toFloat(), y.toFloat())
            }
            if (changed) {
                d1.setBounds(x - w1 / 2, y - h1 / 2, x + w1 / 2,
                        y + h1 / 2)
            }
            d1.draw(dial_Canvas!!)
            // Each hand rotates from the state saved here and is restored before the next save, so
            // rotations do not add up. The hour hand turns mHour / 12 × 360, so 15.5125 gives
            // 465.375°, the same as 105.375°.
            dial_Canvas!!.save()

//--------------Needle-1
            dial_Canvas!!.rotate(mHour / 12.0f * 360.0f, x.toFloat(), y.toFloat())
            val d2 = hour_drawable
            if (Constants.hour_needle_color != 0) d2!!.setColorFilter(PorterDuffColorFilter(Constants.hour_needle_color, PorterDuff.Mode.SRC_IN))
            if (changed) {
                d2!!.setBounds(x - d2.intrinsicWidth / 2, y - d2.intrinsicHeight / 2, x + d2.intrinsicWidth / 2,
                        y + d2.intrinsicHeight / 2)
            }
            d2!!.draw(dial_Canvas!!)
            dial_Canvas!!.restore()
            // The minute hand turns mMinutes / 60 × 360, so 30.75 gives 184.5°.
            dial_Canvas!!.save()

//--------------Needle-2
            dial_Canvas!!.rotate(mMinutes / 60.0f * 360.0f, x.toFloat(), y.toFloat())
            val d3 = minute_drawable
            if (Constants.minuts_needle_color != 0) d3!!.setColorFilter(PorterDuffColorFilter(Constants.minuts_needle_color, PorterDuff.Mode.SRC_IN))
            if (changed) {
                d3!!.setBounds(x - d3.intrinsicWidth / 2, y - d3.intrinsicHeight / 2, x + d3.intrinsicWidth / 2,
                        y + d3.intrinsicHeight / 2)
            }
            d3!!.draw(dial_Canvas!!)
            dial_Canvas!!.restore()
            // The second rotation mSecond / 60 × 60 × 360 reduces to mSecond × 360, so 0.75 (45 s)
            // gives 270°.
            dial_Canvas!!.save()


//--------------Needle-3
            dial_Canvas!!.rotate(mSecond / 60.0f * 60.0f * 360.0f, x.toFloat(), y.toFloat())
            // The second hand is drawn only when Constants.show_secconds_needle is false, and only
            // then are the last restores made.
            if (!Constants.show_secconds_needle) {
                val d4 = second_drawable
                if (Constants.secconds_needle_color != 0) d4!!.setColorFilter(PorterDuffColorFilter(Constants.secconds_needle_color, PorterDuff.Mode.SRC_IN))
                if (changed) {
                    d4!!.setBounds(x - d4.intrinsicWidth / 2, y - d4.intrinsicHeight / 2, x + d4.intrinsicWidth / 2,
                            y + d4.intrinsicHeight / 2)
                }
                d4!!.draw(dial_Canvas!!)
                dial_Canvas!!.restore()
                if (scaled) {
                    dial_Canvas!!.restore()
                }
            }
        }

        /**
         * The bitmap is cleared and settings are loaded into Constants before painting, because
         * onDrawClock reads those colours and date texts.
         */
        protected fun onTimeChanged() {
            mCalendar.setToNow()
            val hour = mCalendar.hour
            val minute = mCalendar.minute
            mSecond = mCalendar.second / 60f
            mMinutes = mSecond + minute
            mHour = mMinutes / 60f + hour
            mChanged = true
            b!!.eraseColor(Color.TRANSPARENT)
            GetPrefrence() // get shared prefrence
            onDrawClock()
            views!!.setImageViewBitmap(R.id.clockDial, b)
            // Tapping the dial opens SettingActivity. NEW_TASK is needed to start an activity from
            // a non-activity context, and request code 0 with FLAG_UPDATE_CURRENT matches the same
            // PendingIntent on each redraw.
            val intent = Intent(mcontext, SettingActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent = PendingIntent.getActivity(mcontext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            views!!.setOnClickPendingIntent(R.id.clockDial, pendingIntent)
        }

        /**
         * Copies saved settings into Constants, each read with the current Constants value as
         * default, so unset keys keep what is already there; it needs mcontext.
         */
        fun GetPrefrence() {
            Constants.sharedPreferences = mcontext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            Constants.background = Constants.sharedPreferences!!.getInt(Constants.KEY_CLOCK_BACKGROUND, Constants.background)
            Constants.dial_color_ = Constants.sharedPreferences!!.getInt(Constants.KEY_DIAL_COLOR, Constants.dial_color_)
            Constants.secconds_needle_color = Constants.sharedPreferences!!.getInt(Constants.KEY_SECOND_NEEDLE_COLOR, Constants.secconds_needle_color)
            Constants.minuts_needle_color = Constants.sharedPreferences!!.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Constants.minuts_needle_color)
            // An unset hour colour follows the dial colour.
            Constants.hour_needle_color = Constants.sharedPreferences!!.getInt(Constants.KEY_HOUR_NEEDLE_COLOR, 0)
            if (Constants.hour_needle_color == 0) Constants.hour_needle_color = Constants.dial_color_
            // A null result becomes an empty string.
            Constants.time_format = Constants.sharedPreferences!!.getString(Constants.KEY_TIME_FORMAT, Constants.time_format!!) ?: ""
            Constants.double_tab = Constants.sharedPreferences!!.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)
            Constants.vibrate_alarm = Constants.sharedPreferences!!.getBoolean(Constants.KEY_VIBRATE_ON_ALARM, Constants.vibrate_alarm)
            Constants.show_date = Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            Constants.show_secconds_needle = Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)
            // Gives text such as "Mar,05,Tue" in the default locale. The parts fill month_of_year,
            // date_of_month and day_of_week in that order, and the last is upper-cased to "TUE".
            val dateAndTime = SimpleDateFormat("MMM,dd,EEE").format(Date())
            // dropLastWhile strips trailing empty pieces before the three parts are indexed.
            val split = dateAndTime.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            Constants.month_of_year = split[0]
            Constants.date_of_month = split[1]
            Constants.day_of_week = split[2].toUpperCase()
        }
    }
}
