/*
 * Renders an analog clock into a home-screen app widget by drawing a background, dial and hands
 * onto an off-screen bitmap and pushing that bitmap through RemoteViews. On each onUpdate the
 * provider stores the context and seeds its degree fields from the current time. It then replaces
 * any pending tick on the shared Handler with a fresh one and redraws at once, and the tick
 * re-posts itself every second and redraws again. Each redraw rebuilds the views, drawables and
 * canvas in updateViews, reads wall-clock time and saved settings in onTimeChanged and
 * GetPrefrence, draws in onDrawClock, and hands the result to AppWidgetManager. Nearly all drawing
 * state lives in the companion object and is shared by every provider object, so onUpdate must set
 * mcontext before any tick or redraw runs.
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
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.background
import com.drameto.clock.digital.analog.live.wallpaper.Constants.date_of_month
import com.drameto.clock.digital.analog.live.wallpaper.Constants.day_of_week
import com.drameto.clock.digital.analog.live.wallpaper.Constants.dial_color_
import com.drameto.clock.digital.analog.live.wallpaper.Constants.double_tab
import com.drameto.clock.digital.analog.live.wallpaper.Constants.hour_needle_color
import com.drameto.clock.digital.analog.live.wallpaper.Constants.minuts_needle_color
import com.drameto.clock.digital.analog.live.wallpaper.Constants.month_of_year
import com.drameto.clock.digital.analog.live.wallpaper.Constants.secconds_needle_color
import com.drameto.clock.digital.analog.live.wallpaper.Constants.sharedPreferences
import com.drameto.clock.digital.analog.live.wallpaper.Constants.show_date
import com.drameto.clock.digital.analog.live.wallpaper.Constants.show_secconds_needle
import com.drameto.clock.digital.analog.live.wallpaper.Constants.time_format
import com.drameto.clock.digital.analog.live.wallpaper.Constants.vibrate_alarm
import com.drameto.clock.digital.analog.live.wallpaper.R
import com.drameto.clock.digital.analog.live.wallpaper.activity.SettingActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class widget2 : AppWidgetProvider() {
    /**
     * Turns a time of day into hand angles in degrees, with the hour measured on a 12-hour face
     * and mIsNight marking the afternoon half. For example, 15:30:00 sets mIsNight to true,
     * mHourDegree to 30 * (15 + 0.5 - 12) = 105 and mMinDegree to 6 * 30 = 180. Any argument out
     * of range leaves all four fields unchanged.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        if (hour < 24 && hour >= 0 &&
            min < 60 && min >= 0 && second < 60 && second >= 0
        ) {
            if (hour >= 12) {
                mIsNight = true
                mHourDegree =
                    30.0f * (hour + min * 1.0f / 60 + second * 1.0f / 3600 - 12)
            } else {
                mIsNight = false
                mHourDegree = 30.0f * (hour + min * 1.0f / 60 + second * 1.0f / 3600)
            }
            mMinDegree = 6.0f * (min + 1.0f * second / 60)
            mSecondDegree = 6.0f * second
        }
    }

    /**
     * Per-object hand angles. setTime seeds them and updateTimerThread advances them; onDrawClock
     * takes its angles from onTimeChanged instead.
     */
    private var mHourDegree = 0f
    private var mMinDegree = 0f
    private var mSecondDegree = 0f
    private var mIsNight = false

    // Tick interval in milliseconds and the runnable that advances the hands and redraws the widget
    private val sleepTime = 1000
    /**
     * Bound to this provider object, so it advances this object's degree fields even after the
     * system has moved on to a newer provider object.
     */
    private val updateTimerThread: Runnable = object : Runnable {
        override fun run() {
            // A field resets only when it equals 360f exactly. The seconds field starts as a
            // multiple of 6 and grows by 6, so it reaches 360 after 60 ticks.
            if (mSecondDegree == 360f) {
                mSecondDegree = 0f
            }
            if (mMinDegree == 360f) {
                mMinDegree = 0f
            }
            // An hour wrap means 12 hours have passed, so the half-day flag flips.
            if (mHourDegree == 360f) {
                mHourDegree = 0f
                mIsNight = !mIsNight
            }
            // With sleepTime = 1000 the step sizes are 6 degrees a second for the second hand, 0.1
            // for the minute hand (6 a minute) and about 0.00833 for the hour hand (30 an hour).
            mSecondDegree += sleepTime * 0.3f / 50
            mMinDegree += sleepTime * 0.005f / 50
            mHourDegree += sleepTime * 1.0f / 50 / 2400
            // Re-posting before the redraw keeps the one-second chain going.
            // removeCallbacksAndMessages in onUpdate and onDisabled is what stops it.
            customHandler.postDelayed(this, sleepTime.toLong())
            updateTime(mcontext)
        }
    }

    /**
     * Builds a new RemoteViews and reloads every drawable on each call. This must run before
     * onTimeChanged, which draws into b and writes into views.
     */
    private fun updateViews(context: Context): RemoteViews {
        val packageName = context.packageName
        views = RemoteViews(packageName, R.layout.widget_clock2)
        background_drawable = context.resources.getDrawable(R.drawable.circle_bg)
        val res = context.resources
        val resId = R.drawable.new_clock_2

        // The dial is decoded at reduced size so its bitmap is not much bigger than 400 by 400
        // pixels before it becomes a drawable.
        val bitmap = decodeSampledBitmapFromResource(res, resId, 400, 400)
        val d: Drawable = BitmapDrawable(res, bitmap)

        dial_drawable = d

        hour_drawable = context.resources.getDrawable(R.drawable.new_hand_1)
        minute_drawable = context.resources.getDrawable(R.drawable.new_hand_2)
        second_drawable = context.resources.getDrawable(R.drawable.new_hand_3)
        // The canvas and bitmap take the dial's intrinsic size, so the dial sets the frame that
        // every other layer is centred and scaled into.
        DISPLAYWIDTH = dial_drawable!!.intrinsicWidth
        DISPLAYHEIGHT = dial_drawable!!.intrinsicHeight
        b = Bitmap.createBitmap(DISPLAYWIDTH, DISPLAYHEIGHT, Bitmap.Config.ARGB_8888)
        dial_Canvas = Canvas(b!!)

        onTimeChanged()
        return views!!
    }

    /**
     * Decodes in two passes. The first pass reads only the image's size, which picks a
     * power-of-two sample factor, and the second pass decodes the pixels at that reduced size.
     */
    fun decodeSampledBitmapFromResource(
        res: Resources, resId: Int,
        reqWidth: Int, reqHeight: Int
    ): Bitmap {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, BitmapFactory fills outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeResource(res, resId, options)
    }

    /**
     * Returns the largest power of two that still leaves both halved dimensions at or above the
     * request. A 1600 by 1600 source with a 400 request gives 4, because 800/2 = 400 passes and
     * 800/4 = 200 fails, so it decodes at 400 by 400. A 1000 by 1000 source gives 2, so it decodes
     * at 500 by 500.
     */
    fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        // A source that already fits within the request keeps a factor of 1 and is decoded at full
        // size.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight
                && halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Publishes one fresh rendering to every placed instance of this provider, because the update
     * targets the component and not single widget ids.
     */
    private fun updateTime(context: Context) {
        val views = updateViews(context)
        val thisWidget = ComponentName(context, widget2::class.java)
        val manager = AppWidgetManager.getInstance(context)
        manager.updateAppWidget(thisWidget, views)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // This cancels the ticks that any provider object posted.
        customHandler.removeCallbacksAndMessages(null)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    /**
     * Called by the system for periodic and first updates, so it doubles as the starting point of
     * the per-second tick chain.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        mcontext = context

        setTime(
            Calendar.getInstance()[Calendar.HOUR_OF_DAY], Calendar.getInstance()[Calendar.MINUTE],
            Calendar.getInstance()[Calendar.SECOND]
        )
        // The Handler is shared, so clearing it first drops ticks posted by earlier provider
        // objects and leaves exactly one chain running.
        customHandler.removeCallbacksAndMessages(null)
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        // Draws at once so the widget does not stay blank until the first tick a second later.
        updateTime(context)
    }

    companion object {
        // Shared by every provider object, since each broadcast may reach a new one: onUpdate and
        // onDisabled clear the ticks that any of them posted.
        private val customHandler = Handler()
        /**
         * Size of the off-screen bitmap, taken from the dial drawable in updateViews.
         */
        var DISPLAYWIDTH = 0
        var DISPLAYHEIGHT = 0

        private var views: RemoteViews? = null

        private var second_drawable: Drawable? = null
        private var hour_drawable: Drawable? = null
        /**
         * Set by onTimeChanged before each draw, so onDrawClock recomputes every drawable's
         * centred bounds on every redraw.
         */
        private var mChanged = false
        private var background_drawable: Drawable? = null
        private var minute_drawable: Drawable? = null
        private var dial_Canvas: Canvas? = null

        private var dial_drawable: Drawable? = null
        private var b: Bitmap? = null
        private var mMinutes = 0f
        private var mHour = 0f
        private var mSecond = 0f
        /**
         * Wall-clock source for the hand angles that are drawn, read fresh by onTimeChanged on
         * each redraw.
         */
        protected var mCalendar: Time = Time()
        /**
         * Set only in onUpdate. A tick or redraw before that throws, because the property is
         * lateinit.
         */
        lateinit var mcontext: Context

        /**
         * Paints the layers in order: tinted background, dial, hour hand, minute hand and,
         * optionally, second hand. Each layer is centred on the canvas at its intrinsic size and
         * shrunk by the smaller of the two size ratios when it is larger than the canvas.
         */
        protected fun onDrawClock() {
            val changed = mChanged
            if (changed) {
                mChanged = false
            }
            Log.e("Inside onDraw", "Inside onDraw")
            var isMatrixScaled = false
            val mCenterX = DISPLAYWIDTH / 2
            val mCenterY = DISPLAYHEIGHT / 2
            val mCenterXF = mCenterX.toFloat()
            val mCenterYF = mCenterY.toFloat()
            // The date views are shown when show_date is false and hidden when it is true.
            if (!show_date) {
                views!!.setViewVisibility(R.id.day, View.VISIBLE)
                views!!.setViewVisibility(R.id.date, View.VISIBLE)
                views!!.setViewVisibility(R.id.month, View.VISIBLE)
                views!!.setTextViewText(R.id.day, day_of_week)
                views!!.setTextViewText(R.id.date, date_of_month)
                views!!.setTextViewText(R.id.month, month_of_year)
            } else {
                views!!.setViewVisibility(R.id.day, View.GONE)
                views!!.setViewVisibility(R.id.date, View.GONE)
                views!!.setViewVisibility(R.id.month, View.GONE)
            }

            // Tint the circular background
            val background_drawable = background_drawable
            // A stored colour of 0 means no tint. Any other colour recolours the drawable's opaque
            // pixels through SRC_IN, which keeps its shape and alpha.
            if (Constants.background != 0) {
                background_drawable!!.setColorFilter(
                    PorterDuffColorFilter(
                        Constants.background,
                        PorterDuff.Mode.SRC_IN
                    )
                )
            }
            val w1 = background_drawable!!.intrinsicWidth
            val h1 = background_drawable.intrinsicHeight
            // For example, a 500 by 400 drawable on a 400 by 400 canvas gives scale = min(0.8,
            // 1.0) = 0.8, applied about the centre.
            if (DISPLAYWIDTH < w1 || DISPLAYHEIGHT < h1) {
                val scale = Math.min(
                    DISPLAYWIDTH.toFloat() / w1.toFloat(),
                    DISPLAYHEIGHT.toFloat() / h1.toFloat()
                )
                dial_Canvas!!.save()
                dial_Canvas!!.scale(scale, scale, mCenterXF, mCenterYF)
                isMatrixScaled = true
            }
            if (changed) {
                val wPadding = w1 / 2
                val hPadding = h1 / 2
                background_drawable.setBounds(
                    mCenterX - wPadding,
                    mCenterY - hPadding,
                    mCenterX + wPadding,
                    mCenterY + hPadding
                )
            }
            background_drawable.draw(dial_Canvas!!)
            dial_Canvas!!.save()
            val dial_drawable = dial_drawable
            if (Constants.dial_color_ != 0) {
                dial_drawable!!.setColorFilter(
                    PorterDuffColorFilter(
                        Constants.dial_color_,
                        PorterDuff.Mode.SRC_IN
                    )
                )
            }
            val w2 = dial_drawable!!.intrinsicWidth
            val h2 = dial_drawable.intrinsicHeight
            if (DISPLAYWIDTH < w2 || DISPLAYHEIGHT < h2) {
                val scale = Math.min(
                    DISPLAYWIDTH.toFloat() / w2.toFloat(),
                    DISPLAYHEIGHT.toFloat() / h2.toFloat()
                )
                dial_Canvas!!.save()
                dial_Canvas!!.scale(scale, scale, mCenterXF, mCenterYF)
                isMatrixScaled = true
            }
            if (changed) {
                val wPadding = w2 / 2
                val hPadding = h2 / 2
                dial_drawable.setBounds(
                    mCenterX - wPadding,
                    mCenterY - hPadding,
                    mCenterX + wPadding,
                    mCenterY + hPadding
                )
            }
            dial_drawable.draw(dial_Canvas!!)
            dial_Canvas!!.save()
            // mHour runs from 0 to 24, so 15.5 gives 465 degrees, which points the same way as
            // 105.
            dial_Canvas!!.rotate(360f * (mHour / 12f), mCenterXF, mCenterYF)
            val hour_drawable = hour_drawable
            // GetPrefrence sets hour_needle_color to the dial colour when no hour colour is stored.
            if (hour_needle_color != 0) {
                hour_drawable!!.setColorFilter(
                    PorterDuffColorFilter(
                        hour_needle_color,
                        PorterDuff.Mode.SRC_IN
                    )
                )
            }
            if (changed) {
                val w = hour_drawable!!.intrinsicWidth
                val h = hour_drawable.intrinsicHeight
                val wPadding = w / 2
                val hPadding = h / 2
                hour_drawable.setBounds(
                    mCenterX - wPadding,
                    mCenterY - hPadding,
                    mCenterX + wPadding,
                    mCenterY + hPadding
                )
            }
            hour_drawable!!.draw(dial_Canvas!!)
            dial_Canvas!!.restore()
            dial_Canvas!!.save()
            // mMinutes includes the fraction of the current minute, so the minute hand moves
            // smoothly between marks.
            dial_Canvas!!.rotate(360f * (mMinutes / 60f), mCenterXF, mCenterYF)
            val minute_drawable = minute_drawable
            if (Constants.minuts_needle_color != 0) {
                minute_drawable!!.setColorFilter(
                    PorterDuffColorFilter(
                        Constants.minuts_needle_color,
                        PorterDuff.Mode.SRC_IN
                    )
                )
            }
            if (changed) {
                val w = minute_drawable!!.intrinsicWidth
                val h = minute_drawable.intrinsicHeight
                val wPadding = w / 2
                val hPadding = h / 2
                minute_drawable.setBounds(
                    mCenterX - wPadding,
                    mCenterY - hPadding,
                    mCenterX + wPadding,
                    mCenterY + hPadding
                )
            }
            minute_drawable!!.draw(dial_Canvas!!)
            dial_Canvas!!.restore()
            dial_Canvas!!.save()
            // mSecond is already a fraction of a minute, so the angle works out to 360 * mSecond.
            // For example, 15 seconds gives 0.25 and 90 degrees.
            dial_Canvas!!.rotate(360f * (mSecond / 60f) * 60f, mCenterXF, mCenterYF)
            // The second hand is drawn when show_secconds_needle is false.
            if (!show_secconds_needle) {
                val second_drawable = second_drawable
                if (Constants.secconds_needle_color != 0) {
                    second_drawable!!.setColorFilter(
                        PorterDuffColorFilter(
                            Constants.secconds_needle_color,
                            PorterDuff.Mode.SRC_IN
                        )
                    )
                }
                if (changed) {
                    val w = second_drawable!!.intrinsicWidth
                    val h = second_drawable.intrinsicHeight
                    val wPadding = w / 2
                    val hPadding = h / 2
                    second_drawable.setBounds(
                        mCenterX - wPadding,
                        mCenterY - hPadding,
                        mCenterX + wPadding,
                        mCenterY + hPadding
                    )
                }
                second_drawable!!.draw(dial_Canvas!!)
                dial_Canvas!!.restore()
                if (isMatrixScaled) {
                    dial_Canvas!!.restore()
                }
            }
        }

        /**
         * Builds one frame: reads the time, loads settings, draws into b, and attaches both the
         * bitmap and a tap action that opens SettingActivity.
         */
        protected fun onTimeChanged() {
            mCalendar.setToNow()
            val hour = mCalendar.hour
            val minute = mCalendar.minute
            // mSecond is stored as a fraction of a minute, and the minute and hour values build on
            // it. For example, 10:30:30 gives mSecond 0.5, mMinutes 30.5 and mHour about 10.508.
            mSecond = mCalendar.second / 60f
            mMinutes = minute + mSecond
            mHour = hour + mMinutes / 60f
            mChanged = true
            // Clears the previous frame so transparent areas of the new frame do not show old
            // hands.
            b!!.eraseColor(Color.TRANSPARENT)
            GetPrefrence()
            onDrawClock()
            views!!.setImageViewBitmap(R.id.clockDial, b)
            // NEW_TASK is set because the activity is started from outside an activity context.
            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across redraws.
            val intent = Intent(mcontext, SettingActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pending = PendingIntent.getActivity(
                mcontext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            views!!.setOnClickPendingIntent(R.id.clockDial, pending)
        }

        /**
         * Copies saved settings into the shared values in Constants. Each read defaults to the
         * value already held, so a missing key keeps the current setting.
         */
        fun GetPrefrence() {
            sharedPreferences = mcontext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            background = sharedPreferences!!.getInt(Constants.KEY_CLOCK_BACKGROUND, background)
            dial_color_ = sharedPreferences!!.getInt(Constants.KEY_DIAL_COLOR, dial_color_)
            secconds_needle_color = sharedPreferences!!.getInt(
                Constants.KEY_SECOND_NEEDLE_COLOR,
                secconds_needle_color
            )
            minuts_needle_color =
                sharedPreferences!!.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR, minuts_needle_color)
            // The hour colour is read with a default of 0, so when none is stored the hour hand
            // falls back to the dial colour.
            hour_needle_color = sharedPreferences!!.getInt(Constants.KEY_HOUR_NEEDLE_COLOR, 0)
            if (hour_needle_color == 0) hour_needle_color = dial_color_
            time_format = sharedPreferences!!.getString(Constants.KEY_TIME_FORMAT, time_format)!!
            double_tab = sharedPreferences!!.getBoolean(Constants.KEY_DOUBLR_TAB, double_tab)
            vibrate_alarm =
                sharedPreferences!!.getBoolean(Constants.KEY_VIBRATE_ON_ALARM, vibrate_alarm)
            show_date = sharedPreferences!!.getBoolean(Constants.KEY_SHOW_DATE, show_date)
            show_secconds_needle =
                sharedPreferences!!.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, show_secconds_needle)
            // Formats today in the default locale as month abbreviation, two-digit day and weekday
            // abbreviation, separated by commas, then splits on the commas into those three parts
            // in that order.
            val sdf = SimpleDateFormat("MMM,dd,EEE")
            val currentDate = sdf.format(Date())
            val date =
                currentDate.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            month_of_year = date[0]
            date_of_month = date[1]
            // Only the weekday is uppercased. The month and day keep the formatter's casing.
            day_of_week = date[2].uppercase(Locale.getDefault())
        }
    }
}
