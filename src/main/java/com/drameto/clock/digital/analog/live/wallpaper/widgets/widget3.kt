/*
 * Draws an analog clock for a home-screen widget: a background, a dial and three hands are painted
 * onto a bitmap, which is sent to the widget through RemoteViews. onUpdate stores the context,
 * seeds the hand angles and starts a Handler loop that repeats every second. Each tick calls
 * updateTime, then updateViews, then onTimeChanged, which reads the clock, loads preferences with
 * GetPrefrence, paints with onDrawClock and attaches the bitmap together with a tap intent. All
 * drawing state lives in the companion object, so every provider instance shares it, and
 * onDisabled cancels the pending ticks.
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

import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_CLOCK_BACKGROUND
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_DIAL_COLOR
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_DOUBLR_TAB
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_HOUR_NEEDLE_COLOR
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_MINUTE_NEEDLE_COLOR
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_SECOND_NEEDLE_COLOR
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_SHOW_DATE
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_SHOW_SECOND_NEEDLE
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_TIME_FORMAT
import com.drameto.clock.digital.analog.live.wallpaper.Constants.KEY_VIBRATE_ON_ALARM
import com.drameto.clock.digital.analog.live.wallpaper.Constants.PREFS_NAME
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

class widget3 :  AppWidgetProvider() {
    /**
     * Set by setTime when the hour is 12 or later, and flipped each time updateTimerThread wraps
     * mHourDegree at 360.
     */
    private var mIsNight = false
    /**
     * Hand angles in degrees clockwise from twelve, seeded by setTime and advanced by
     * updateTimerThread; onDrawClock rotates by the companion's mHour, mMinutes and mSecond
     * instead.
     */
    private var mSecondDegree = 0f
    private var mMinDegree = 0f
    private var mHourDegree = 0f
    /**
     * Tick interval in milliseconds; it is also the factor in updateTimerThread's per-tick angle
     * steps.
     */
    private val sleepTime: Int = 1000


    /**
     * Turns a 24-hour time into angles on a 12-hour dial, at 30 degrees per hour and 6 degrees per
     * minute or second.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        // Any value out of range returns silently and leaves every field unchanged.
        if (hour >= 24 || hour < 0) return
        if (min >= 60 || min < 0) return
        if(second>=60||second<0) return

        // Example: 15:30:00 sets mIsNight true and gives (15 + 0.5 + 0 - 12) * 30 = 105 degrees.
        if (hour >= 12) {
            mIsNight = true
            mHourDegree = (hour + min * 1.0f / 60 + second * 1.0f / 3600 - 12) * 30f
        } else {
            mIsNight = false
            mHourDegree = (hour + min * 1.0f / 60 + second * 1.0f / 3600 ) * 30f
        }

        // Seconds add a fraction of a minute, so 30 min 45 s gives (0.75 + 30) * 6 = 184.5
        // degrees.
        mMinDegree = (second * 1.0f / 60 + min) * 6f
        mSecondDegree =second*6f
    }



    /**
     * Self-reposting tick that advances the stored angles and then redraws the widget with
     * mcontext, which onUpdate must assign before the first post.
     */
    private val updateTimerThread: Runnable = object : Runnable {
        override fun run() {

            // Each angle resets only when it equals exactly 360, and this check runs before the
            // increment.
            if (mSecondDegree == 360f)
                mSecondDegree = 0f
            if (mMinDegree == 360f)
                mMinDegree = 0f
            if (mHourDegree == 360f) {
                mHourDegree = 0f
                mIsNight = !mIsNight
            }
            // With sleepTime 1000 the steps are 1000 * 0.3 / 50 = 6, 1000 * 0.005 / 50 = 0.1 and
            // (1000 / 50) / 2400 ≈ 0.00833 degrees per tick.
            mSecondDegree=mSecondDegree+(sleepTime*0.3f/ 50  )
            mMinDegree=mMinDegree+(sleepTime*0.005f/ 50  )
            mHourDegree=mHourDegree+(sleepTime*1.0f/ 50f  )/2400f
            // The next tick is queued before redrawing, so the loop keeps running until
            // removeCallbacksAndMessages clears customHandler.
            customHandler.postDelayed(this, sleepTime.toLong())
            updateTime(mcontext)
        }
    }

    /**
     * Decodes a drawable resource scaled down to roughly the requested size.
     */

    fun decodeSampledBitmapFromResource(res: Resources, resId: Int,
                                        reqWidth: Int, reqHeight: Int): Bitmap {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // This pass only fills outWidth and outHeight and returns no bitmap, so the sample size
        // can be worked out before any pixels are allocated.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        // Second pass decodes for real, with each side divided by inSampleSize.
        return BitmapFactory.decodeResource(res, resId, options)
    }

    /**
     * Returns the largest power of two that keeps both halved sides at or above the requested
     * size; an image no larger than the request gives 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options,
                              reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // Example: 1600x1600 with a 400x400 request gives halves of 800; 800/1 and 800/2 pass,
        // 800/4 = 200 fails, so the result is 4 and the decode is 400x400.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Builds a fresh RemoteViews on every call and reloads every drawable, then paints into a
     * newly allocated bitmap.
     */
    private fun updateViews(context: Context): RemoteViews {
        val pkg = context.getPackageName()
        views = RemoteViews(pkg, R.layout.widget_clock3)

        // Background and hands load at their full resource size; only the dial is downsampled.
        background_drawable =
                context.getResources().getDrawable(R.drawable.circle_bg)

        dial_drawable = BitmapDrawable(
                context.getResources(),
                decodeSampledBitmapFromResource(
                        context.getResources(), R.drawable.new_clock_3, 400, 400)
        )
        hour_drawable =
                context.getResources().getDrawable(R.drawable.new_hand_1)
        minute_drawable =
                context.getResources().getDrawable(R.drawable.new_hand_2)
        second_drawable =
                context.getResources().getDrawable(R.drawable.new_hand_3)


        // The canvas takes the dial drawable's intrinsic size, and onDrawClock centres everything
        // on half of these values.
        DISPLAYWIDTH = dial_drawable!!.intrinsicWidth
        DISPLAYHEIGHT = dial_drawable!!.intrinsicHeight
        b = Bitmap.createBitmap(DISPLAYWIDTH, DISPLAYHEIGHT, Bitmap.Config.ARGB_8888)
        dial_Canvas = Canvas(b!!)

        // Must run after b, dial_Canvas and the drawables are assigned, because onDrawClock
        // dereferences them all with !!.
        onTimeChanged()

        // views was assigned above and onTimeChanged only fills it, so the cast does not fail
        // here.
        return views as RemoteViews
    }

    private fun updateTime(context: Context) {
        // A ComponentName update sends the same views to every placed instance of this provider,
        // not to one appWidgetId.
        val views = updateViews(context)
        // The component name for our widget
        val thisWidget: ComponentName = ComponentName(context,
                widget3::class.java)

        // Get the App Widget Manager
        val gm: AppWidgetManager =
                AppWidgetManager.getInstance(context)

        // Push the new views to the widget
        gm.updateAppWidget(thisWidget, views)
    }

    /**
     * Clears every queued tick on the shared handler, which ends the redraw loop.
     */
    override fun onDisabled(context: Context) {
        // Stop the timer when the widget is removed
        super.onDisabled(context)
        customHandler.removeCallbacksAndMessages(null)

    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)

    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Assigned before any tick is posted; otherwise the runnable and GetPrefrence would read
        // an uninitialised lateinit.
        mcontext = context
        setTime(Calendar.getInstance().get( Calendar.HOUR_OF_DAY), Calendar.getInstance().get( Calendar.MINUTE), Calendar.getInstance().get( Calendar.SECOND))
        // Removing earlier ticks first means repeated onUpdate broadcasts restart one loop instead
        // of stacking several.
        customHandler.removeCallbacksAndMessages(null)
        customHandler.postDelayed(updateTimerThread, sleepTime.toLong())
        // Draws at once so the widget does not wait a full second for its first frame.
        updateTime(context)



    }

    /**
     * Holds all drawing state; customHandler is created with no Looper argument, so it runs on the
     * thread that first initialises the companion.
     */
    companion object {
        // Shared by every provider object, since each broadcast may reach a new one: onUpdate and
        // onDisabled clear the ticks that any of them posted.
        private val customHandler = Handler()
        /**
         * Raised by onTimeChanged and consumed by onDrawClock, where it controls whether drawable
         * bounds are recomputed.
         */
        private var mChanged = false
        private var background_drawable: Drawable? = null
        private var hour_drawable: Drawable? = null
        private var minute_drawable: Drawable? = null
        private var second_drawable: Drawable? = null
        private var views: RemoteViews? = null
        private var dial_drawable: Drawable? = null
        /**
         * Clock time in units of minutes, seconds and hours, each carrying the smaller units as a
         * fraction; onDrawClock turns them into rotations.
         */
        private var mMinutes = 0f
        private var mSecond = 0f
        private var mHour = 0f
        /**
         * Refreshed from the current time and zone on each onTimeChanged.
         */
        protected var mCalendar: Time = Time()
        /**
         * Wraps the bitmap b; both are replaced on every updateViews call.
         */
        private var dial_Canvas: Canvas? = null
        private var b: Bitmap? = null
        var DISPLAYWIDTH = 0
        var DISPLAYHEIGHT = 0
        lateinit public var mcontext: Context


        /**
         * Draws the background, the dial and the hands onto the dial bitmap.
         */
        protected fun onDrawClock() {
            // On the path through onTimeChanged this is always true, so bounds are set on every
            // frame.
            val changed = mChanged
            if (changed) mChanged = false

            Log.e("Inside onDraw", "Inside onDraw")

            // get clock dimensions
            val w_h: Int = DISPLAYHEIGHT
            val w_w: Int = DISPLAYWIDTH
            var scaled = false
            val cc_x = w_w / 2
            val cc_y = w_h / 2

            // The date texts are made visible when show_date is false and hidden when it is true.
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

            // Draw PATTERN BACKGROUND
            val r: Drawable? = background_drawable
            // draw with custom background color
            if (background != 0) {
                // SRC_IN keeps the drawable's alpha but paints every visible pixel in the chosen
                // colour; a stored 0 leaves the drawable untinted.
                r!!.setColorFilter(PorterDuffColorFilter(background,
                        PorterDuff.Mode.SRC_IN))
            }
            val r_w: Int = r!!.intrinsicWidth
            val r_h: Int = r.intrinsicHeight
            // Scales uniformly about the centre to fit; for example a 400x400 canvas and an
            // 800x600 drawable give min(0.5, 0.667) = 0.5.
            if (w_w < r_w || w_h < r_h) {
                val sx = Math.min(w_w.toFloat() / r_w, w_h.toFloat() / r_h)
                dial_Canvas!!.save()
                dial_Canvas!!.scale(sx, sx, cc_x.toFloat(), cc_y.toFloat())
                scaled = true
            }
            if (changed) {
                // Centres the drawable on the canvas at its intrinsic size, using integer halves.
                r.setBounds(
                        cc_x - (r_w / 2),
                        cc_y - (r_h / 2), cc_x + (r_w / 2),
                        cc_y + (r_h / 2))
            }
            r.draw(dial_Canvas!!)

            // Each draw runs on a fresh canvas from updateViews, so its save stack starts empty
            // each frame.
            dial_Canvas!!.save()

            // DRAW clock dial
            // get dial "drawable"
            val d: Drawable? = dial_drawable
            // draw with custom dial color
            if (dial_color_ != 0) {
                d!!.setColorFilter(PorterDuffColorFilter(dial_color_,
                        PorterDuff.Mode.SRC_IN))
            }
            // get new size
            val d_w: Int = d!!.intrinsicWidth
            val d_h: Int = d.intrinsicHeight
            // check if we need to scale bitmap
            if (w_w < d_w || w_h < d_h) {
                val sx = Math.min(w_w.toFloat() / d_w, w_h.toFloat() / d_h)
                dial_Canvas!!.save()
                dial_Canvas!!.scale(sx, sx, cc_x.toFloat(), cc_y.toFloat())
                scaled = true
            }

            // setBounds if necessary
            if (changed) {
                d.setBounds(
                        cc_x - (d_w / 2), cc_y - (d_h / 2),
                        cc_x + (d_w / 2), cc_y + (d_h / 2))
            }
            // draw dial
            d.draw(dial_Canvas!!)
            // The hour hand then turns by mHour / 12 * 360; at 15.5125 hours that is 465.375, the
            // same as 105.375 degrees.
            dial_Canvas!!.save()

            // DRAW HOUR
            dial_Canvas!!.rotate(mHour / 12.0f * 360.0f, cc_x.toFloat(), cc_y.toFloat())
            val h: Drawable? = hour_drawable
            if (hour_needle_color != 0) {
                h!!.setColorFilter(PorterDuffColorFilter(hour_needle_color,
                        PorterDuff.Mode.SRC_IN))
            }
            if (changed) {
                val hw_w: Int = h!!.intrinsicWidth
                val hw_h: Int = h.intrinsicHeight
                h.setBounds(
                        cc_x - (hw_w / 2), cc_y - (hw_h / 2),
                        cc_x + (hw_w / 2), cc_y + (hw_h / 2))
            }
            h!!.draw(dial_Canvas!!)
            dial_Canvas!!.restore()

            // DRAW MINUTE
            dial_Canvas!!.save()
            // At 30.75 minutes the minute hand turns 30.75 / 60 * 360 = 184.5 degrees.
            dial_Canvas!!.rotate(mMinutes / 60.0f * 360.0f, cc_x.toFloat(), cc_y.toFloat())
            val m: Drawable? = minute_drawable
            if (minuts_needle_color != 0) {
                m!!.setColorFilter(PorterDuffColorFilter(minuts_needle_color,
                        PorterDuff.Mode.SRC_IN))
            }
            if (changed) {
                val mw_w: Int = m!!.intrinsicWidth
                val mw_h: Int = m.intrinsicHeight
                m.setBounds(
                        cc_x - (mw_w / 2), cc_y - (mw_h / 2),
                        cc_x + (mw_w / 2), cc_y + (mw_h / 2))
            }
            m!!.draw(dial_Canvas!!)
            dial_Canvas!!.restore()

            // DRAW SECOND
            dial_Canvas!!.save()
            // mSecond is already a fraction of a minute, so the angle works out to mSecond * 360;
            // 45 s gives 0.75 * 360 = 270 degrees.
            dial_Canvas!!.rotate(mSecond / 60.0f * 60.0f * 360.0f,
                    cc_x.toFloat(), cc_y.toFloat())
            // The second hand is drawn only when show_secconds_needle is false.
            if (!show_secconds_needle) {
                val s: Drawable? = second_drawable
                if (secconds_needle_color != 0) {
                    s!!.setColorFilter(PorterDuffColorFilter(secconds_needle_color,
                            PorterDuff.Mode.SRC_IN))
                }
                if (changed) {
                    val w: Int = s!!.intrinsicWidth
                    val h: Int = s.intrinsicHeight
                    s.setBounds(
                            cc_x - (w / 2), cc_y - (h / 2),
                            cc_x + (w / 2), cc_y + (h / 2))
                }
                s!!.draw(dial_Canvas!!)
                dial_Canvas!!.restore()

                // Undoes the extra save made when the background or dial had to be scaled down.
                if (scaled) {
                    dial_Canvas!!.restore()
                }
            }
        }

        /**
         * Called when the time changed.
         */
        protected fun onTimeChanged() {

            // Time.hour is on a 0–23 scale, and the hour rotation relies on wrapping past 360.
            mCalendar.setToNow()
            val h = mCalendar.hour
            val min = mCalendar.minute
            val s = mCalendar.second
            // Example: 15:30:45 gives mSecond 0.75, mMinutes 30.75 and mHour 15.5125.
            mSecond = s / 60f
            mMinutes = min + mSecond
            mHour = h + mMinutes / 60f
            mChanged = true
            // Clears the bitmap so that pixels outside the drawn shapes stay see-through in the
            // widget.
            b!!.eraseColor(Color.TRANSPARENT)
            GetPrefrence()
            onDrawClock()

            views!!.setImageViewBitmap(R.id.clockDial, b)
            val intent =Intent(mcontext, SettingActivity::class.java)
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every tick
            // instead of creating new ones.
            val  pIntent =PendingIntent.getActivity(mcontext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // Open the settings when the dial is tapped
           views!!.setOnClickPendingIntent(R.id.clockDial,pIntent)

        }


        fun GetPrefrence() {

            // Mode 0 is MODE_PRIVATE; the instance is stored in the shared Constants field that
            // the reads below use.
            sharedPreferences = mcontext.getSharedPreferences(
                    PREFS_NAME,
                    0
            )

            // Each read falls back to the current Constants value, so keys that were never stored
            // keep whatever those fields already hold.
            background = sharedPreferences!!.getInt(KEY_CLOCK_BACKGROUND, background)

            dial_color_ = sharedPreferences!!.getInt(KEY_DIAL_COLOR, dial_color_)

            secconds_needle_color = sharedPreferences!!.getInt(KEY_SECOND_NEEDLE_COLOR, secconds_needle_color)

            minuts_needle_color = sharedPreferences!!.getInt(KEY_MINUTE_NEEDLE_COLOR, minuts_needle_color)

            // An unset hour colour follows the dial colour.
            hour_needle_color = sharedPreferences!!.getInt(KEY_HOUR_NEEDLE_COLOR, 0)
            if (hour_needle_color == 0) hour_needle_color = dial_color_

            // A null string from the store becomes an empty string.
            time_format = sharedPreferences!!.getString(KEY_TIME_FORMAT, time_format) ?: ""

            double_tab = sharedPreferences!!.getBoolean(KEY_DOUBLR_TAB, double_tab)

            vibrate_alarm = sharedPreferences!!.getBoolean(KEY_VIBRATE_ON_ALARM, vibrate_alarm)

            show_date = sharedPreferences!!.getBoolean(KEY_SHOW_DATE, show_date)
            show_secconds_needle = sharedPreferences!!.getBoolean(KEY_SHOW_SECOND_NEEDLE, show_secconds_needle)

            // Formats today in the default locale as abbreviated month, two-digit day and
            // abbreviated weekday, joined by commas so that split can take them apart.
            val actual_formt_= "MMM,dd,EEE"
            val stringDate = SimpleDateFormat(actual_formt_).format(Date())
            val x1 = stringDate.toString().split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Index 0 is the month, 1 the day of the month and 2 the weekday, which is then
            // upper-cased in the default locale.
            month_of_year = x1[0]
            date_of_month = x1[1]
            day_of_week = x1[2].toUpperCase()

        }


    }

}
