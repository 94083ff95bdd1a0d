/*
 * Renders a clock face from the new_clock_4 dial image, tinted and centered on (x, y), with line
 * hands computed from a stored Calendar and a center dot on top. An optional month/day/weekday row
 * is drawn first. config supplies all state, including a shared Paint whose settings onDraw
 * changes in place. onDraw reads that state in a fixed order: text, then dial, hour, minute and
 * second hands, then the dot, so each later item paints over the earlier ones.
 */
package com.drameto.clock.digital.analog.live.wallpaper.View

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View

import com.drameto.clock.digital.analog.live.wallpaper.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class AnalogClock4 : View {
    internal var x = 0f
    internal var y = 0f
    /**
     * Set to size/2 in config, using integer division; a size of 400 gives 200, which puts the
     * dial's top-left corner at (x-200, y-200).
     */
    private var radius: Int = 0
    private var dial_color: Int = 0
    private var hourcolor: Int = 0
    private var minutcolor: Int = 0
    private var secondcolor: Int = 0

    private var displayHandSec: Boolean = false
    private var show_date: Boolean = false

    private var colors: IntArray? = null

    private val clockDial: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_clock_4)
    private var clockDialScaled: Bitmap? = null

    private val clockSecondHand: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_hand_3)
    private var clockSecondScaled: Bitmap? = null

    private val clockMinuteHand: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_hand_2)
    private var clockMinuteScaled: Bitmap? = null

    private val clockHourHand: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_hand_1)
    private var clockHourScaled: Bitmap? = null

    private var paint: Paint? = null
    /**
     * Because this never changes from -1, any real size passes the check in config, and all four
     * bitmaps are scaled again each time.
     */
    private val sizeScaled = -1
    /**
     * The hands read their time from here, not from the clock, so they only advance when config
     * passes a new Date.
     */
    private val cal: Calendar

    constructor(context: Context) : super(context) {
        cal = Calendar.getInstance()
    }

    /**
     * Every argument overwrites its field; the Paint is not copied, so onDraw's changes to it are
     * visible to whoever passed it in.
     */
    fun config(x: Float, y: Float, size: Int, date: Date, paint: Paint, dial_color: Int, hour_color: Int, minut_color: Int, second_color: Int, showdate: Boolean, displayHandSec: Boolean) {
        this.x = x
        this.y = y
        this.paint = paint
        this.dial_color = dial_color
        this.hourcolor = hour_color
        this.minutcolor = minut_color
        this.secondcolor = second_color
        this.show_date = showdate
        this.displayHandSec = displayHandSec

        cal.time = date
        if (size != sizeScaled) {
            clockDialScaled = Bitmap.createScaledBitmap(clockDial, size, size, false)

            // The second-hand image is scaled to 50 px wide by the full size in height.
            clockSecondScaled = Bitmap.createScaledBitmap(clockSecondHand, 50, size, false)

            clockMinuteScaled = Bitmap.createScaledBitmap(clockMinuteHand, size / 3, size / 3, false)

            clockHourScaled = Bitmap.createScaledBitmap(clockHourHand, size / 3, size / 3, false)
            radius = size / 2
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // A null paint means config has not run yet, and the whole face is skipped.
        if (paint != null) {
            val sec = cal.get(Calendar.SECOND).toFloat()
            val min = cal.get(Calendar.MINUTE).toFloat()
            val hour = cal.get(Calendar.HOUR_OF_DAY).toFloat()


            // This runs only when show_date is false, and it uses Date() for the current moment
            // rather than cal.
            if (!show_date) {
                var dateFormat = SimpleDateFormat("MMM,dd,EEE")
                var currentDate: Date = Date()
                var dateString: String = dateFormat.format(currentDate)

                val a = arrayOf(",")
                var separated:List<String> = dateString.split(*a)
                // drop trailing empty parts
                separated = separated.dropLastWhile { it.isEmpty() }

                var strlist = separated.toTypedArray()


                paint!!.color = Color.WHITE
                paint!!.style = Paint.Style.FILL

                paint!!.setTextSize(50f)
                // The baseline is y+10; the weekday starts at radius-60, the day at x+50 and the
                // month at x+125.
                canvas!!.drawText(strlist[2], (radius-60).toFloat(), y+10f, paint!!)
                canvas!!.drawText(strlist[1], x+50, y+10f, paint!!)

                canvas!!.drawText(strlist[0], x+125, y+10f, paint!!)

                paint!!.style = Paint.Style.STROKE
                // The fill style and white color are replaced before the hands are drawn, but the
                // center alignment stays on the paint.
                paint!!.textAlign = Paint.Align.CENTER
            }

            val p = Paint()
            // The LightingColorFilter multiplier tints the dial bitmap toward dial_color without
            // changing the shared paint.
            p.colorFilter = LightingColorFilter(dial_color,1)
            canvas!!.drawBitmap(clockDialScaled!!, x - radius, y - radius, p)

            paint!!.color = hourcolor
            paint!!.strokeWidth = 10f
            // Subtracting 90 degrees turns 0 to twelve o'clock; hour 6 gives 180-90=90 degrees, so
            // the end point lies 0.5*radius straight below the center.
            canvas!!.drawLine(x, y, (x + 0.5f * radius * Math.cos(Math.toRadians((hour / 12f * 360f - 90).toDouble()))).toFloat(), (y + 0.5f * radius * Math.sin(Math.toRadians((hour / 12f * 360f - 90).toDouble()))).toFloat(), paint!!)

            canvas!!.save()
            paint!!.color = minutcolor
            paint!!.strokeWidth = 8f
            // Minute 30 gives 180-90=90 degrees; with radius 200 the line ends 120 px below the
            // center, at 0.6 of the radius.
            canvas.drawLine(x, y, (x + 0.6f * radius * Math.cos(Math.toRadians((min / 60f * 360f - 90).toDouble()))).toFloat(), (y + 0.6f * radius * Math.sin(Math.toRadians((min / 60f * 360f - 90).toDouble()))).toFloat(), paint!!)

            canvas!!.save()
            // This hand is skipped when displayHandSec is true; otherwise it is 6 px wide and 0.7
            // of the radius long, drawn with the shadow layer cleared.
            if (!displayHandSec) {
                paint!!.color = secondcolor
                paint!!.strokeWidth = 6f
                paint!!.clearShadowLayer()
                canvas!!.drawLine(x, y, (x + 0.7f * radius * Math.cos(Math.toRadians((sec / 60f * 360f - 90).toDouble()))).toFloat(), (y + 0.7f * radius * Math.sin(Math.toRadians((sec / 60f * 360f - 90).toDouble()))).toFloat(), paint!!)
            }

            paint!!.color = dial_color
            paint!!.style = Paint.Style.FILL
            // The dot is drawn last, so it sits on top of all three hand roots.
            canvas!!.drawCircle(x, y, 15f, paint!!)


        }

    }

    /**
     * This returns a box whose half-width is the text width over 2 plus 5 px, centered on xPos;
     * its vertical span runs from yPos plus metrics.top, which is negative, down to yPos plus
     * metrics.bottom.
     */
    private fun getTextBackgroundSize(xPos: Float, yPos: Float, text: String, paint: TextPaint): Rect {
        val metrics = paint.fontMetrics
        val m = paint.measureText(text)
        val offset = m / 2 + 5
        return Rect(
                (xPos - offset).toInt(),
                (metrics.top + yPos).toInt(),
                (xPos + offset).toInt(),
                (yPos + metrics.bottom).toInt()
        )
    }


}
