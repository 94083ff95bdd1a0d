/*
 * Renders a digital clock widget by drawing each piece of date and time text into its own bitmap
 * with a bundled font, then pushing them as RemoteViews to every placed instance of this provider.
 * onEnabled and onUpdate store the context, clear pending ticks and post a runnable on the shared
 * handler; the runnable reposts itself every second. Each tick rereads the color preferences,
 * rebuilds the views and applies them to all instances. onDisabled stops the ticks. Text is drawn
 * in Constants.dial_color_, or in white when that value is 0.
 */
package com.drameto.clock.digital.analog.live.wallpaper.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.util.TypedValue
import android.widget.RemoteViews
import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class widget7 : AppWidgetProvider() {

    /**
     * Size in dp for the date, month, weekday, year and AM/PM bitmaps; hours and minutes use a
     * fixed 50.
     */
    internal var font_size = 20

    lateinit var typeface: Typeface


    private val updateTimerThread: Runnable =
        object : Runnable {
            override fun run() {
                // Posting before drawing schedules the next tick first, so the one-second delay
                // counts from the start of this tick.
                customHandler.postDelayed(this, 1000)
                // This reads mcontext, which onEnabled and onUpdate set before they schedule a tick.
                updateTime(mcontext)
            }
        }


    private fun updateTime(context: Context) {

        // Preferences are reread on every tick, so a newly saved color appears within about a
        // second; this reads mcontext, which must already be set.
        GetPrefrence()
        val views = updateViews(context)


        // Updating by ComponentName applies the same views to every instance of this widget, not
        // just particular ids.
        val thisWidget = ComponentName(context, widget7::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        appWidgetManager.updateAppWidget(thisWidget, views)
    }


    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // This drops every pending tick, whichever provider object posted it.
        customHandler.removeCallbacksAndMessages(null)
    }


    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        typeface = Typeface.createFromAsset(context.assets, "font/digital_font.ttf")
        mcontext = context
        // Clearing first keeps a single chain of ticks; repeated onEnabled or onUpdate calls would
        // otherwise stack chains, each redrawing once a second.
        customHandler.removeCallbacksAndMessages(null)
        customHandler.postDelayed(updateTimerThread, 1000)
    }


    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        mcontext = context
        customHandler.removeCallbacksAndMessages(null)
        customHandler.postDelayed(updateTimerThread, 1000)
        // Draws at once instead of waiting a second for the first tick.
        updateTime(context)
    }

    private fun updateViews(context: Context): RemoteViews {
        views = RemoteViews(context.packageName, R.layout.widget_clock7)

        // Month, day of month and weekday
        val mDate_ = SimpleDateFormat("MMM,dd,EEEE")
        val date_compleat: String = mDate_.format(Date())
        // For example, "Mar,05,Tuesday" gives [Mar, 05, Tuesday], so index 0 is the month, 1 the
        // day and 2 the weekday.
        val date = date_compleat.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()

        val mCalendar = Calendar.getInstance()
        // AM_PM is 0 for AM and 1 for PM; it is kept as a string and compared with "0" and "1"
        // below.
        val amPm = mCalendar[Calendar.AM_PM].toString()
        // HOUR is the 12-hour field, from 0 to 11; 0 is shown as 12.
        var hours = mCalendar[Calendar.HOUR]
        if (hours == 0) hours = 12
        var minutes = mCalendar[Calendar.MINUTE]


        // Only minutes are padded: 7 becomes "07" and 42 stays "42", while hours appear as, e.g.,
        // "9 :".
        val paddedMinutes = (if (minutes < 10) "0$minutes" else minutes.toString())

        // A value of 0 means no color is set, and the else branch draws everything in white.
        if (Constants.dial_color_ != 0) {
            val dial_color = Constants.dial_color_
            views!!.setImageViewBitmap(
                R.id.date_view,
                getFontBitmap(context, date[1], dial_color, font_size.toFloat())
            )
            views!!.setImageViewBitmap(
                R.id.month_view,
                getFontBitmap(context, date[0], dial_color, font_size.toFloat())
            )
            views!!.setImageViewBitmap(
                R.id.day_view,
                getFontBitmap(context, date[2], dial_color, font_size.toFloat())
            )
            // minut_view shows the hours with a colon, and second_view shows the minutes.
            views!!.setImageViewBitmap(
                R.id.minut_view,
                getFontBitmap(context, "$hours :", dial_color, 50f)
            )
            views!!.setImageViewBitmap(
                R.id.second_view,
                getFontBitmap(context, paddedMinutes, dial_color, 50f)
            )

            if (amPm == "0") views!!.setImageViewBitmap(
                R.id.format_view, getFontBitmap(context, "AM", dial_color, font_size.toFloat())
            ) else if (amPm == "1") views!!.setImageViewBitmap(
                R.id.format_view, getFontBitmap(context, "PM", dial_color, font_size.toFloat())
            )
            views!!.setImageViewBitmap(
                R.id.year_view,
                getFontBitmap(context, mCalendar[Calendar.YEAR].toString(), dial_color, font_size.toFloat())
            )

        } else {
            views!!.setImageViewBitmap(
                R.id.date_view,
                getFontBitmap(context, date[1], Color.WHITE, font_size.toFloat())
            )
            views!!.setImageViewBitmap(
                R.id.month_view,
                getFontBitmap(context, date[0], Color.WHITE, font_size.toFloat())
            )
            views!!.setImageViewBitmap(
                R.id.day_view,
                getFontBitmap(context, date[2], Color.WHITE, font_size.toFloat())
            )
            views!!.setImageViewBitmap(
                R.id.minut_view,
                getFontBitmap(context, "$hours :", Color.WHITE, 50f)
            )
            views!!.setImageViewBitmap(
                R.id.second_view,
                getFontBitmap(context, paddedMinutes, Color.WHITE, 50f)
            )


            if(amPm == "0") views!!.setImageViewBitmap(
                R.id.format_view, getFontBitmap(context, "AM", Color.WHITE, font_size.toFloat())
            ) else if (amPm == "1") views!!.setImageViewBitmap(
                R.id.format_view, getFontBitmap(context, "PM", Color.WHITE, font_size.toFloat())
            )

            views!!.setImageViewBitmap(
                R.id.year_view,
                getFontBitmap(
                    context,
                    mCalendar[Calendar.YEAR].toString(),
                    Color.WHITE,
                    font_size.toFloat()
                )
            )
        }
        return views as RemoteViews

    }


    companion object {
        // Shared by every provider object, since each broadcast may reach a new one: onUpdate and
        // onDisabled clear the ticks that any of them posted.
        private val customHandler = Handler()

        /**
         * Holds the RemoteViews most recently built; each updateViews call replaces it.
         */
        private var views: RemoteViews? = null

        /**
         * Set by onEnabled and onUpdate; reading it before either has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mcontext: Context
        fun getFontBitmap(context: Context, text: String, color: Int, fontSizeSP: Float): Bitmap {
            // At density 2.0, a size of 20 gives 40 px, a pad of 4 and a bitmap height of 53.
            val fontSizePX = convertDiptoPix(context, fontSizeSP)
            val pad = (fontSizePX / 9).toInt()
            val paint = Paint()

            val typeface = Typeface.createFromAsset(context.assets, "font/digital_font.ttf")

            paint.isAntiAlias = true
            paint.typeface = typeface
            paint.color = color
            paint.textSize = fontSizePX.toFloat()

            // Width is the measured text plus the pad on both sides, so the glyphs are not clipped
            // at the edges.
            val textWidth = paint.measureText(text) + pad * 2
            // The baseline sits at y = fontSizePX, and the extra height (px / 0.75) leaves room
            // below it for descenders.
            val height = (fontSizePX / 0.75).toInt()
            val image = Bitmap.createBitmap(textWidth.toInt(), height, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(image)

            // Draw the text onto the bitmap
            canvas.drawText(text, pad.toFloat(), fontSizePX.toFloat(), paint)
            return image
        }


        /**
         * Multiplies by the display density and truncates, so fractional pixels are dropped.
         */
        fun convertDiptoPix(context: Context, dip: Float): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                context.resources.displayMetrics
            ).toInt()
        }


        fun GetPrefrence() {
            // The current Constants values are passed as defaults, so a key that is not stored
            // leaves the matching value unchanged.
            Constants.sharedPreferences = mcontext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            Constants.background = Constants.sharedPreferences!!.getInt(
                Constants.KEY_CLOCK_BACKGROUND,
                Constants.background
            )
            Constants.dial_color_ = Constants.sharedPreferences!!.getInt(
                Constants.KEY_DIAL_COLOR,
                Constants.dial_color_
            )
        }

    }


}
