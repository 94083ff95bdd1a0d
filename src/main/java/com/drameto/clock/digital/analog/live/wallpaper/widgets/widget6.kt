/*
 * Draws an analog clock face and hands into a bitmap and publishes it, with day, date and month
 * text, to every home-screen widget of this provider, then redraws once a second. onUpdate keeps
 * the context, seeds the instance degree fields, restarts a Handler loop and calls updateTime.
 * updateTime goes through updateViews, which loads the drawables and sizes a bitmap to the dial.
 * updateViews then calls onTimeChanged, which reads the clock and preferences, draws through
 * onDrawClock and attaches the bitmap and a click intent. All drawing state lives in the companion
 * object, so these steps must run in that order.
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
import com.drameto.clock.digital.analog.live.wallpaper.R
import com.drameto.clock.digital.analog.live.wallpaper.activity.SettingActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class widget6 : AppWidgetProvider() {
    companion object {
        // Shared by every provider object, since each broadcast may reach a new one: onUpdate and
        // onDisabled clear the ticks that any of them posted.
        private val customHandler = Handler()
        /**
         * Reused on every tick; setToNow overwrites it, so no value carries from one draw to the
         * next.
         */
        protected var mCalendar = Time()
        /**
         * Set by onTimeChanged and consumed by onDrawClock, which recomputes drawable bounds only
         * while it is true.
         */
        private var mChanged = false
        private var background_drawable: Drawable? = null
        private var minute_drawable: Drawable? = null
        private var second_drawable: Drawable? = null
        private var hour_drawable: Drawable? = null
        private var dial_drawable: Drawable? = null
        /**
         * Replaced with a new RemoteViews on every updateViews call, so each tick sends a complete
         * widget description.
         */
        private var views: RemoteViews? = null
        private var bb: Bitmap? = null
        /**
         * Target bitmap sized to the dial; dial_Canvas draws into it and it is attached to
         * R.id.clockDial.
         */
        private var b: Bitmap? = null
        /**
         * Hand positions in units of hours, minutes and minutes. mHour runs 0 to under 24,
         * mMinutes 0 to under 60, and mSecond is only the fraction of the current minute, 0 to
         * under 1.
         */
        private var mHour = 0f
        private var mMinutes = 0f
        private var mSecond = 0f
        private var dial_Canvas: Canvas? = null
        /**
         * Taken from the dial drawable's intrinsic size in updateViews and used as the canvas
         * size, so the dial itself never needs scaling.
         */
        var DISPLAYWIDTH = 0
        var DISPLAYHEIGHT = 0
        /**
         * Assigned in onUpdate. Reading it earlier, for example from the tick runnable, throws
         * because it is lateinit.
         */
        lateinit var mcontext: Context
        /**
         * Paints background, dial, hour, minute and optional second hand, in that order, onto
         * dial_Canvas, all centred on (x, y). It relies on updateViews having loaded every
         * drawable and on the canvas, and on onTimeChanged having set the hand values.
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
            // The date texts are shown when show_date is false and hidden when it is true.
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
            val d = background_drawable
            // A colour of 0 means no tint. Any other value recolours the drawable through SRC_IN,
            // which keeps only its alpha shape.
            if (Constants.background != 0) {
                d!!.colorFilter = PorterDuffColorFilter(Constants.background, PorterDuff.Mode.SRC_IN)
            }
            val drawableWidth = d!!.intrinsicWidth
            val drawableHeight = d.intrinsicHeight
            var scaled = false
            // The drawable is shrunk by the smaller ratio to fit, pivoting on the centre. For
            // example, a 600x500 drawable on a 400x400 canvas scales by min(0.667, 0.8) = 0.667.
            if (availableWidth < drawableWidth || availableHeight < drawableHeight) {
                scaled = true
                val scale =
                    (availableWidth.toFloat() / drawableWidth)
                    .coerceAtMost(availableHeight.toFloat() / drawableHeight)
                dial_Canvas!!.save()
                dial_Canvas!!.scale(scale, scale, x.toFloat(), y.toFloat())
            }
            // Centres the drawable on (x, y) using half its intrinsic size. For example, x = 200
            // and a width of 100 give left 150 and right 250.
            if (changed) {
                val dw = drawableWidth / 2
                val dh = drawableHeight / 2
                d.setBounds(x - dw, y - dh, x + dw, y + dh)
            }
            d.draw(dial_Canvas!!)
            dial_Canvas!!.save()
            val dialDraw = dial_drawable
            if (Constants.dial_color_ != 0) {
                dialDraw!!.colorFilter = PorterDuffColorFilter(Constants.dial_color_, PorterDuff.Mode.SRC_IN)
            }
            val dialDrawableWidth = dialDraw!!.intrinsicWidth
            val dialDrawableHeigth = dialDraw.intrinsicHeight
            if (availableWidth < dialDrawableWidth || availableHeight < dialDrawableHeigth) {
                scaled = true
                val scale =
                    (availableWidth.toFloat() / dialDrawableWidth)
                    .coerceAtMost(availableHeight.toFloat() / dialDrawableHeigth)
                dial_Canvas!!.save()
                dial_Canvas!!.scale(scale, scale, x.toFloat(), y.toFloat())
            }
            if (changed) {
                val dw = dialDrawableWidth / 2
                val dh = dialDrawableHeigth / 2
                dialDraw.setBounds(x - dw, y - dh, x + dw, y + dh)
            }
            dialDraw.draw(dial_Canvas!!)
            dial_Canvas!!.save()
            // mHour is on a 24-hour scale. The angle exceeds 360 after noon, but the rotation
            // lands where it would on a 12-hour dial: 15.5 gives 465°, the same as 105°.
            dial_Canvas!!.rotate((mHour / 12.0f * 360.0f), x.toFloat(), y.toFloat())
            val hourdraw = hour_drawable
            if (Constants.hour_needle_color != 0) {
                hourdraw!!.colorFilter = PorterDuffColorFilter(Constants.hour_needle_color, PorterDuff.Mode.SRC_IN)
            }
            if (changed) {
                val hw = hourdraw!!.intrinsicWidth
                val hh = hourdraw.intrinsicHeight
                val dw = hw / 2
                val dh = hh / 2
                hourdraw.setBounds(x - dw, y - dh, x + dw, y + dh)
            }
            hourdraw!!.draw(dial_Canvas!!)
            dial_Canvas!!.restore()
            dial_Canvas!!.save()
            // One degree per sixth of a minute. For example, 30.5 minutes rotates the hand 183°.
            dial_Canvas!!.rotate((mMinutes / 60.0f * 360.0f), x.toFloat(), y.toFloat())
            val minuteDrawable = minute_drawable
            if (Constants.minuts_needle_color != 0) {
                minuteDrawable!!.colorFilter = PorterDuffColorFilter(Constants.minuts_needle_color, PorterDuff.Mode.SRC_IN)
            }
            if (changed) {
                val mw = minuteDrawable!!.intrinsicWidth
                val mh = minuteDrawable.intrinsicHeight
                val dw = mw / 2
                val dh = mh / 2
                minuteDrawable.setBounds(x - dw, y - dh, x + dw, y + dh)
            }
            minuteDrawable!!.draw(dial_Canvas!!)
            dial_Canvas!!.restore()
            dial_Canvas!!.save()
            // Because mSecond is already a fraction of a minute, this amounts to mSecond × 360.
            // For example, 15 seconds gives 0.25 and 90°.
            dial_Canvas!!.rotate((mSecond / 60.0f * 60.0f * 360.0f), x.toFloat(), y.toFloat())
            // The second hand is drawn only when show_secconds_needle is false.
            if (!Constants.show_secconds_needle) {
                val secondsDrawable = second_drawable
                if (Constants.secconds_needle_color != 0) {
                    secondsDrawable!!.colorFilter = PorterDuffColorFilter(Constants.secconds_needle_color, PorterDuff.Mode.SRC_IN)
                }
                if (changed) {
                    val sw = secondsDrawable!!.intrinsicWidth
                    val sh = secondsDrawable.intrinsicHeight
                    val dw = sw / 2
                    val dh = sh / 2
                    secondsDrawable.setBounds(x - dw, y - dh, x + dw, y + dh)
                }
                secondsDrawable!!.draw(dial_Canvas!!)
                dial_Canvas!!.restore()
                // Undoes the scale save made for the background or dial; this happens only inside
                // the second-hand branch.
                if (scaled) {
                    dial_Canvas!!.restore()
                }
            }
        }

        /**
         * Takes a time snapshot, then clears the bitmap, reloads preferences, redraws and rebinds
         * the widget views. Erasing first stops the previous hand positions from showing through.
         */
        protected fun onTimeChanged() {
            mCalendar.setToNow()
            val hour = mCalendar.hour
            val minute = mCalendar.minute
            val second = mCalendar.second
            // Example for 15:30:15: mSecond = 0.25, mMinutes = 30.25, mHour = 15.504.
            mSecond = second / 60.0f
            mMinutes = minute + second / 60.0f
            mHour = hour + mMinutes / 60.0f
            mChanged = true
            b!!.eraseColor(Color.TRANSPARENT)
            GetPrefrence()
            onDrawClock()
            views!!.setImageViewBitmap(R.id.clockDial, b)
            // Tapping the dial opens SettingActivity. FLAG_UPDATE_CURRENT with request code 0
            // reuses one PendingIntent across ticks.
            val intent1 = Intent(mcontext, SettingActivity::class.java)
            intent1.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent = PendingIntent.getActivity(mcontext, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT)
            views!!.setOnClickPendingIntent(R.id.clockDial, pendingIntent)
        }

        /**
         * Copies every clock preference into Constants, keeping each current value as the default,
         * and fills the date strings. It runs on every tick, so changed settings appear within a
         * second.
         */
        fun GetPrefrence() {
            // get sharedPreferences
            Constants.sharedPreferences = mcontext.getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE
            )

            Constants.background = Constants.sharedPreferences!!.getInt(Constants.KEY_CLOCK_BACKGROUND, Constants.background)
            Constants.dial_color_ = Constants.sharedPreferences!!.getInt(Constants.KEY_DIAL_COLOR, Constants.dial_color_)
            Constants.secconds_needle_color = Constants.sharedPreferences!!.getInt(
                Constants.KEY_SECOND_NEEDLE_COLOR,
                Constants.secconds_needle_color
            )
            Constants.minuts_needle_color =
                Constants.sharedPreferences!!.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Constants.minuts_needle_color)
            // An unset hour colour follows the dial colour.
            Constants.hour_needle_color = Constants.sharedPreferences!!.getInt(Constants.KEY_HOUR_NEEDLE_COLOR, 0)
            if (Constants.hour_needle_color == 0) Constants.hour_needle_color = Constants.dial_color_
            Constants.time_format = Constants.sharedPreferences!!.getString(Constants.KEY_TIME_FORMAT, Constants.time_format)!!
            Constants.double_tab = Constants.sharedPreferences!!.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)
            Constants.vibrate_alarm = Constants.sharedPreferences!!.getBoolean(Constants.KEY_VIBRATE_ON_ALARM, Constants.vibrate_alarm)
            Constants.show_date = Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            // When the key is absent, the fallback is the current show_secconds_needle value.
            Constants.show_secconds_needle =
                Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)

            // The pattern uses the default locale, so the month and day names follow the device
            // language.
            val format = SimpleDateFormat("MMM,dd,EEE")
            val month_date = format.format(Date())
            // For example, "Mar,05,Tue" splits into month "Mar", date "05" and day "TUE" after the
            // uppercase below.
            val pieces = month_date.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            Constants.month_of_year = pieces[0]
            Constants.date_of_month = pieces[1]
            Constants.day_of_week = pieces[2].uppercase(Locale.getDefault())
        }
    }
    /**
     * Tick period in milliseconds; the degree steps in updateTimerThread are derived from it.
     */
    private val sleepTime = 1000
    /**
     * Hand angles in degrees on a 12-hour dial. setTime seeds them and the tick runnable advances
     * them.
     */
    private var mHourDegree = 0f
    private var mMinDegree = 0f
    private var mSecondDegree = 0f
    /**
     * True from 12:00 onward, and toggled each time the hour angle wraps at 360.
     */
    private var mIsNight = false
    /**
     * Converts a 24-hour time into hand angles. Out-of-range input returns silently, leaving the
     * previous angles.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        if (hour >= 24 || hour < 0 || min >= 60 || min < 0 || second >= 60 || second < 0) {
            return
        }
        // Afternoon hours are shifted down by 12. For example, 15:30:00 gives 30 × 3.5 = 105° with
        // mIsNight true, and mMinDegree = 180°.
        if (hour >= 12) {
            mIsNight = true
            mHourDegree =
                30 * (hour + min * 1.0f / 60 + second * 1.0f / 3600 - 12)
        } else {
            mIsNight = false
            mHourDegree = 30 * (hour + min * 1.0f / 60 + second * 1.0f / 3600)
        }
        // 6° per minute plus a share of seconds. The second hand is also 6° per whole second, for
        // example 45 s gives 270°.
        mMinDegree = 6 * (min + 1.0f * second / 60)
        mSecondDegree = 6 * second * 1.0f
    }

    /**
     * Two-pass decode: the first pass reads only the image size, and the second decodes at the
     * sample factor that calculateInSampleSize derives from it.
     */
    fun decodeSampledBitmapFromResource(
        res: Resources,
        resId: Int, reqWidth: Int, reqHeight: Int
    ): Bitmap {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // With this set, decodeResource fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeResource(res, resId, options)

    }

    /**
     * Returns the largest power of two that keeps the halved image at least the requested size.
     * Images already within the request get 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val inHeight = options.outHeight
        val inWidth = options.outWidth
        var inSampleSize = 1
        if (inHeight > reqHeight || inWidth > reqWidth) {
            val halfHeight = inHeight / 2
            val halfWidth = inWidth / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                // For example, 1600x1600 with a request of 400: half is 800, and the factor goes 1
                // → 2 → 4. 800/4 = 200 is below 400, so 4 is returned, giving 400x400.
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Rebuilds all drawing resources from scratch on each call. Drawables come first because the
     * dial fixes the canvas size, and the bitmap and canvas must exist before onTimeChanged draws.
     */
    private fun updateViews(context: Context): RemoteViews {
        val packageName = context.packageName
        views = RemoteViews(packageName, R.layout.widget_clock6)
        background_drawable = context.resources.getDrawable(R.drawable.circle_bg)
        // The dial is decoded down-sampled toward 400x400, which bounds the bitmap the widget has
        // to carry.
        dial_drawable = BitmapDrawable(
            context.resources,
            decodeSampledBitmapFromResource(
                context.resources,
                R.drawable.new_clock_6,
                400,
                400
            )
        )
        hour_drawable = context.resources.getDrawable(R.drawable.new_hand_1)
        minute_drawable = context.resources.getDrawable(R.drawable.new_hand_2)
        second_drawable = context.resources.getDrawable(R.drawable.new_hand_3)
        DISPLAYWIDTH = dial_drawable!!.intrinsicWidth
        DISPLAYHEIGHT = dial_drawable!!.intrinsicHeight
        b = Bitmap.createBitmap(DISPLAYWIDTH, DISPLAYHEIGHT, Bitmap.Config.ARGB_8888)
        dial_Canvas = Canvas(b!!)
        // Draws the current time into the new bitmap and binds it to views before they are
        // returned.
        onTimeChanged()
        return views!!
    }

    private fun updateTime(context: Context) {
        val updatedViews = updateViews(context)
        // Addressing the provider by ComponentName updates every placed instance of this widget
        // with the same views.
        val watchWidget = ComponentName(context, widget6::class.java)
        val manager = AppWidgetManager.getInstance(context)
        manager.updateAppWidget(watchWidget, updatedViews)
    }

    /**
     * Each run advances the instance angles by one second's worth and reposts itself, then redraws
     * the widget from the real clock. The loop continues until the handler's callbacks are
     * removed.
     */
    private val updateTimerThread = object : Runnable {
        override fun run() {
            // An angle is reset only when it equals exactly 360.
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
            // Per 1000 ms tick: second +6°, minute +0.1° and hour +1000/50/2400 ≈ 0.00833°, which
            // is 30° per 3600 s.
            mSecondDegree += sleepTime * 0.3f / 50
            mMinDegree += sleepTime * 0.005f / 50
            mHourDegree += sleepTime * 1.0f / 50 / 2400
            // The next tick is posted before redrawing, so the loop keeps its schedule even if
            // updateTime is slow.
            customHandler.postDelayed(this, sleepTime.toLong())
            updateTime(mcontext)
        }
    }

    /**
     * Stops the shared tick loop once no widget of this provider remains.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        customHandler.removeCallbacksAndMessages(null)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    /**
     * Each update restarts the clock. It stores the context the runnable will use, seeds the
     * angles from the device time and replaces any pending ticks, leaving a single chain.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        mcontext = context
        // Three separate Calendar instances are read, so a second boundary between the calls can
        // mix values from adjacent seconds.
        setTime(
            Calendar.getInstance()
                .get(Calendar.HOUR_OF_DAY), Calendar.getInstance()
                .get(Calendar.MINUTE), Calendar.getInstance()
                .get(Calendar.SECOND)
        )
        customHandler.removeCallbacksAndMessages(null)
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        // Draws immediately rather than waiting a second for the first tick.
        updateTime(context)
    }
}
