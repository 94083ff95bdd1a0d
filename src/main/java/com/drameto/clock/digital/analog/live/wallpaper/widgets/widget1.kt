/*
 * Draws an analog clock into a bitmap and pushes it, with optional date text, to every home-screen
 * widget of this provider about once a second. onUpdate stores the context, seeds the hand angles,
 * starts a self-reposting Runnable on the shared Handler and draws at once. Each draw runs
 * updateTime, then updateViews, then onTimeChanged, which reads the time and the stored settings
 * into Constants and paints the layers through onDrawClock. The drawables, canvas, bitmap and
 * RemoteViews live in the companion object, so each step relies on the one before it having set
 * them. onDisabled stops the ticks.
 */
package com.drameto.clock.digital.analog.live.wallpaper.widgets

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
import android.view.View
import android.widget.RemoteViews

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.R
import com.drameto.clock.digital.analog.live.wallpaper.activity.SettingActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class widget1 : AppWidgetProvider() {

    /**
     * Tick interval in milliseconds, used both as the post delay and as the step size in
     * updateTimerThread.
     */
    private val sleepTime = 1000
    /**
     * Hand angles in degrees, seeded by setTime and advanced by updateTimerThread; onDrawClock
     * draws from the companion's mHour, mMinutes and mSecond instead.
     */
    private var mSecondDegree = 0f
    private var mMinDegree = 0f
    private var mHourDegree = 0f
    /**
     * True from 12:00 onward; flipped each time mHourDegree is reset at 360.
     */
    private var mIsNight = false

    /**
     * Converts a 24-hour time into hand angles. Any out-of-range field leaves all four fields
     * unchanged.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        if (hour < 24 && hour >= 0 && min < 60 && min >= 0 && second < 60 && second >= 0) {
            if (hour >= 12) {
                mIsNight = true
                // Subtracting 12 keeps the hour angle within one 360-degree turn: 15:30:00 gives
                // 30 × (15 + 0.5 − 12) = 105 degrees.
                mHourDegree = 30.0f * (hour + 1.0f * min / 60 + 1.0f * second / 3600 - 12)
            } else {
                mIsNight = false
                mHourDegree = 30.0f * (hour + 1.0f * min / 60 + 1.0f * second / 3600)
            }
            // Each minute is 6 degrees, and seconds add a fraction: 30 min 30 s gives 6 × 30.5 =
            // 183 degrees.
            mMinDegree = 6.0f * (min + 1.0f * second / 60)
            mSecondDegree = 6.0f * second
        }
    }

    companion object {
        // Shared by every provider object, since each broadcast may reach a new one: onUpdate and
        // onDisabled clear the ticks that any of them posted.
        private val customHandler = Handler()
        /**
         * Set by onUpdate; reading it before then throws UninitializedPropertyAccessException, so
         * onTimeChanged and GetPrefrence depend on onUpdate having run.
         */
        lateinit var mcontext: Context
        private var dial_drawable: Drawable? = null
        private var background_drawable: Drawable? = null
        private var dial_Canvas: Canvas? = null
        /**
         * Size of the bitmap b, taken from the dial drawable in updateViews; onDrawClock centres
         * everything on half of these values.
         */
        var DISPLAYWIDTH: Int = 0
        var DISPLAYHEIGHT: Int = 0
        private var views: RemoteViews? = null
        private var b: Bitmap? = null

        /**
         * Clock position in fractional units: mHour in hours (0 to under 24), mMinutes in minutes
         * (0 to under 60), mSecond as a fraction of a minute (0 to under 1).
         */
        private var mHour: Float = 0f
        private var mMinutes: Float = 0f
        private var mSecond: Float = 0f
        /**
         * Set by onTimeChanged and cleared by onDrawClock. While it is set, each drawable's bounds
         * are recentred before drawing.
         */
        private var mChanged: Boolean = false
        private var hour_drawable: Drawable? = null
        private var minute_drawable: Drawable? = null
        private var second_drawable: Drawable? = null
        protected var mCalendar = Time()


        /**
         * Paints the layers onto dial_Canvas in order: tinted background, dial, then the hour,
         * minute and second hands, each rotated about the centre. It also sets the date TextViews
         * on views.
         */
        protected fun onDrawClock() {
            // The day, date and month views are shown with the Constants text when show_date is
            // false and removed from the layout when it is true.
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

            val changed = mChanged
            if (changed) {
                mChanged = false
            }
            val availableWidth = DISPLAYWIDTH
            val availableHeight = DISPLAYHEIGHT

            val x = availableWidth / 2
            val y = availableHeight / 2

            val dial = background_drawable
            var scaled = false

            // SRC_IN recolours the drawable with the chosen colour but keeps its own alpha, so the
            // shape is preserved. A stored value of 0 skips the filter.
            if (Constants.background != 0) {
                dial!!.setColorFilter(PorterDuffColorFilter(Constants.background, PorterDuff.Mode.SRC_IN))
            }

            val w = dial!!.intrinsicWidth
            val h = dial.intrinsicHeight

            // Shrinks uniformly about the centre so the whole drawable fits. For example, a
            // 400×400 area and a 500×800 drawable give min(0.8, 0.5) = 0.5.
            if (availableWidth < w || availableHeight < h) {
                scaled = true
                val scale = Math.min(availableWidth.toFloat() / w.toFloat(), availableHeight.toFloat() / h.toFloat())
                dial_Canvas!!.save()
                dial_Canvas!!.scale(scale, scale, x.toFloat(), y.toFloat())
            }

            if (changed) {
                // Centres the drawable on (x, y) at its intrinsic size.
                dial.setBounds(x - w / 2, y - h / 2, x + w / 2, y + h / 2)
            }
            dial!!.draw(dial_Canvas!!)
            dial_Canvas!!.save()


            val dial_t = dial_drawable

            if (Constants.dial_color_ != 0) {
                dial_t!!.setColorFilter(PorterDuffColorFilter(Constants.dial_color_, PorterDuff.Mode.SRC_IN))
            }

            val w_t = dial_t!!.intrinsicWidth
            val h_t = dial_t.intrinsicHeight

            if (availableWidth < w_t || availableHeight < h_t) {
                scaled = true
                val scale_t = Math.min(availableWidth.toFloat() / w_t.toFloat(), availableHeight.toFloat() / h_t.toFloat())
                dial_Canvas!!.save()
                dial_Canvas!!.scale(scale_t, scale_t, x.toFloat(), y.toFloat())
            }

            if (changed) {
                dial_t.setBounds(x - w_t / 2, y - h_t / 2, x + w_t / 2, y + h_t / 2)
            }
            dial_t.draw(dial_Canvas!!)
            dial_Canvas!!.save()


            // Twelve hours make one full turn: mHour 15.5125 gives 465.375 degrees, which is the
            // same as 105.375.
            dial_Canvas!!.rotate(mHour / 12.0f * 360.0f, x.toFloat(), y.toFloat())

            val hour = hour_drawable

            if (Constants.hour_needle_color != 0) {
                hour!!.setColorFilter(PorterDuffColorFilter(Constants.hour_needle_color, PorterDuff.Mode.SRC_IN))
            }

            if (changed) {
                val w1 = hour!!.intrinsicWidth
                val h1 = hour.intrinsicHeight
                hour.setBounds(x - w1 / 2, y - h1 / 2, x + w1 / 2, y + h1 / 2)
            }
            hour_drawable!!.draw(dial_Canvas!!)

            dial_Canvas!!.restore()
            dial_Canvas!!.save()

            // Sixty minutes make one turn: mMinutes 30.75 gives 184.5 degrees.
            val degree = mMinutes / 60.0f * 360.0f
            dial_Canvas!!.rotate(degree, x.toFloat(), y.toFloat())

            val minute = minute_drawable

            if (Constants.minuts_needle_color != 0) {
                minute!!.setColorFilter(PorterDuffColorFilter(Constants.minuts_needle_color, PorterDuff.Mode.SRC_IN))
            }

            if (changed) {
                val w1 = minute!!.intrinsicWidth
                val h1 = minute.intrinsicHeight
                minute.setBounds(x - w1 / 2, y - h1 / 2, x + w1 / 2, y + h1 / 2)
            }
            minute_drawable!!.draw(dial_Canvas!!)

            dial_Canvas!!.restore()
            dial_Canvas!!.save()

            // This works out to mSecond × 360, so 45 s (mSecond 0.75) gives 270 degrees.
            dial_Canvas!!.rotate(mSecond / 60.0f * 60.0f * 360.0f, x.toFloat(), y.toFloat())


            // The second hand is drawn only when show_secconds_needle is false.
            if (!Constants.show_secconds_needle) {
                val second = second_drawable

                if (Constants.secconds_needle_color != 0) {
                    second!!.setColorFilter(PorterDuffColorFilter(Constants.secconds_needle_color, PorterDuff.Mode.SRC_IN))
                }

                if (changed) {
                    val w1 = second!!.intrinsicWidth
                    val h1 = second.intrinsicHeight
                    second.setBounds(x - w1 / 2, y - h1 / 2, x + w1 / 2, y + h1 / 2)
                }
                second_drawable!!.draw(dial_Canvas!!)

                dial_Canvas!!.restore()

                if (scaled) {
                    dial_Canvas!!.restore()
                }
            }

        }

        /**
         * Reads the current time, loads the settings, clears the bitmap, repaints it and attaches
         * it to views, along with a tap action. views, b and dial_Canvas must already exist, so it
         * runs only at the end of updateViews.
         */
        protected fun onTimeChanged() {
            mCalendar.setToNow()

            val hour = mCalendar.hour
            val minute = mCalendar.minute
            val second = mCalendar.second

            // At 15:30:45 this gives mSecond 0.75, mMinutes 30.75 and mHour 15.5125, so the hands
            // move smoothly between whole units.
            mSecond = second / 60.0f
            mMinutes = minute + second / 60.0f
            mHour = hour + mMinutes / 60.0f
            mChanged = true
            // The same bitmap is reused on every tick, so the previous frame is wiped before
            // drawing.
            b!!.eraseColor(Color.TRANSPARENT)
            // Settings are loaded before onDrawClock because the tint colours and visibility flags
            // are read from Constants there.
            GetPrefrence()
            onDrawClock()
            views!!.setImageViewBitmap(R.id.clockDial, b)
            val intent = Intent(mcontext, SettingActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // A tap on the dial opens SettingActivity. NEW_TASK is set because the start comes
            // from a context outside any activity, and FLAG_UPDATE_CURRENT reuses the same
            // PendingIntent slot on each tick.
            val pendingIntent = PendingIntent.getActivity(mcontext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            views!!.setOnClickPendingIntent(R.id.clockDial, pendingIntent)
        }

        /**
         * Copies the stored settings into Constants, using each field's current value as the
         * default. It also splits today's date into the month, day-of-month and weekday strings
         * that onDrawClock shows.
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
            // getString may return null, so a null result becomes an empty string.
            Constants.time_format = Constants.sharedPreferences!!.getString(Constants.KEY_TIME_FORMAT, Constants.time_format) ?: ""
            Constants.double_tab = Constants.sharedPreferences!!.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)
            Constants.vibrate_alarm = Constants.sharedPreferences!!.getBoolean(Constants.KEY_VIBRATE_ON_ALARM, Constants.vibrate_alarm)
            Constants.show_date = Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            Constants.show_secconds_needle = Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)

            // Formats the date with the default locale as three comma-separated fields:
            // abbreviated month, two-digit day and abbreviated weekday. The split yields them in
            // that order, and the weekday is upper-cased.
            val localTime = SimpleDateFormat("MMM,dd,EEE")
            val currentDateTimeString = localTime.format(Date())
            val value = currentDateTimeString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            Constants.month_of_year = value[0]
            Constants.date_of_month = value[1]
            Constants.day_of_week = value[2].toUpperCase()
        }
    }

    /**
     * Rebuilds all shared drawing state from resources on each call, then draws the current frame
     * and returns the filled views.
     */
    private fun updateViews(context: Context): RemoteViews {
        val widgetId = context.packageName
        views = RemoteViews(widgetId, R.layout.widget_clock1)
        background_drawable = context.resources.getDrawable(R.drawable.circle_bg)
        // The dial bitmap is decoded with subsampling aimed at about 400×400, so its final size
        // depends on the resource's own size.
        dial_drawable = BitmapDrawable(context.resources, decodeSampledBitmapFromResource(context.resources, R.drawable.new_clock_1, 400, 400))
        hour_drawable = context.resources.getDrawable(R.drawable.new_hand_1)
        minute_drawable = context.resources.getDrawable(R.drawable.new_hand_2)
        second_drawable = context.resources.getDrawable(R.drawable.new_hand_3)
        // The output bitmap takes the dial's size, so the dial fills it.
        DISPLAYWIDTH = dial_drawable!!.minimumWidth
        DISPLAYHEIGHT = dial_drawable!!.minimumHeight

        // The bitmap and canvas must exist before onTimeChanged, which erases and draws into them.
        b = Bitmap.createBitmap(DISPLAYWIDTH, DISPLAYHEIGHT, Bitmap.Config.ARGB_8888)
        dial_Canvas = Canvas(b!!)
        onTimeChanged()
        return views as RemoteViews
    }


    /**
     * Passing the ComponentName applies the same views to every placed instance of this widget.
     */
    private fun updateTime(context: Context) {
        val views = updateViews(context)
        val componentName = ComponentName(context, widget1::class.java)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(componentName, views)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Called when the last instance is removed. Clearing every message on the shared Handler
        // stops the self-reposting tick.
        customHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs about once a second on the Handler's thread. It resets any angle that equals exactly
     * 360, advances the angles, schedules itself again and redraws the widget.
     */
    private val updateTimerThread = object : Runnable {
        override fun run() {
            if (mSecondDegree == 360.0f) {
                mSecondDegree = 0.0f
            }
            if (mMinDegree == 360.0f) {
                mMinDegree = 0.0f
            }
            if (mHourDegree == 360.0f) {
                mHourDegree = 0.0f
                mIsNight = !mIsNight
            }
            // With sleepTime 1000 the steps are 6 degrees for the second hand, 0.1 degrees for the
            // minute hand and 1/120 degree for the hour hand. Over an hour, that is 360, 360 and
            // 30 degrees.
            mSecondDegree += sleepTime * 0.3f / 50.0f
            mMinDegree += sleepTime * 0.005f / 50.0f
            mHourDegree += sleepTime * 1f / 50.0f / 2400.0f
            // The next tick is posted before drawing, so the loop keeps its schedule even if
            // updateTime throws.
            customHandler.postDelayed(this, sleepTime.toLong())
            updateTime(mcontext)
        }
    }

    /**
     * Decodes in two passes. The first reads only the dimensions into options, and the second
     * decodes pixels using the computed sample size.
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
     * For example, a 1600×1600 image with a 400×400 request has halves of 800. The loop doubles
     * the factor to 2 (800/1 ≥ 400), then to 4 (800/2 ≥ 400), and stops at 800/4 = 200, returning
     * 4 for a 400×400 bitmap. Images no larger than the request return 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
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
     * Runs for each update broadcast from the system.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Stored for later ticks, which receive no context of their own.
        mcontext = context
        setTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND))
        // Clears any tick already pending on the shared Handler first, so repeated updates leave
        // only one running loop.
        customHandler.removeCallbacksAndMessages(null)
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        updateTime(context)
    }
}
