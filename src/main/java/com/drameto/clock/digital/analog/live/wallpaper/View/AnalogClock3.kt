/*
 * Draws an analog clock on a canvas: a tinted dial bitmap centered on (x, y), hour, minute and
 * second hands as straight lines, a center dot, and optionally a row of month, day and weekday
 * text. config must run before drawing. It stores the position, a caller-owned Paint, the colors,
 * the two flags and the time, and it rescales the bitmaps. onDraw then reads only those fields,
 * and draws nothing while paint is still null.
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

class AnalogClock3 : View {
    internal var x = 0f
    internal var y = 0f
    /**
     * Half of the last size given to config, using integer division, so size 301 gives 150; the
     * hand lengths and the dial's top-left offset come from it.
     */
    private var radius: Int = 0
    private var dial_color: Int = 0
    private var hourcolor: Int = 0
    private var minutcolor: Int = 0
    private var secondcolor: Int = 0

    private var displayHandSec: Boolean = false
    private var show_date: Boolean = false

    private var colors: IntArray? = null

    private val clockDial: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_clock_3)
    private var clockDialScaled: Bitmap? = null

    private val clockSecondHand: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_hand_3)
    private var clockSecondScaled: Bitmap? = null

    private val clockMinuteHand: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_hand_2)
    private var clockMinuteScaled: Bitmap? = null

    private val clockHourHand: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_hand_1)
    private var clockHourScaled: Bitmap? = null

    private var paint: Paint? = null
    /**
     * This is a constant -1, so the check in config is true for every size except -1, and the
     * bitmaps are rescaled on each call.
     */
    private val sizeScaled = -1
    /**
     * Holds the time the hands show; only config sets it, so the hands stay still until config is
     * called again.
     */
    private val cal: Calendar

    constructor(context: Context) : super(context) {
        cal = Calendar.getInstance()
    }

    /**
     * The Paint is kept by reference, so the color, style, width and alignment changes made in
     * onDraw land on the caller's object and carry into the next frame.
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
            // The dial becomes a size-by-size square, matching the 2*radius span it covers when
            // drawn around (x, y).
            clockDialScaled = Bitmap.createScaledBitmap(clockDial, size, size, false)

            clockSecondScaled = Bitmap.createScaledBitmap(clockSecondHand, 50, size, false)

            clockMinuteScaled = Bitmap.createScaledBitmap(clockMinuteHand, size / 3, size / 3, false)

            clockHourScaled = Bitmap.createScaledBitmap(clockHourHand, size / 3, size / 3, false)
            radius = size / 2
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Before config has run, paint is null and only the View's own background is drawn.
        if (paint != null) {
            val sec = cal.get(Calendar.SECOND).toFloat()
            val min = cal.get(Calendar.MINUTE).toFloat()
            val hour = cal.get(Calendar.HOUR_OF_DAY).toFloat()


            // The text row is drawn when show_date is false; it formats the current system time,
            // not cal, so it can disagree with the hands.
            if (!show_date) {
                var dateFormat = SimpleDateFormat("MMM,dd,EEE")
                var currentDate: Date = Date()
                var dateString: String = dateFormat.format(currentDate)

                val a = arrayOf(",")
                // Splitting the "MMM,dd,EEE" output on commas yields month, day and weekday in
                // that order, with names in the default locale.
                var separated:List<String> = dateString.split(*a)
                // drop trailing empty parts
                separated = separated.dropLastWhile { it.isEmpty() }

                var strlist = separated.toTypedArray()


                paint!!.color = Color.WHITE
                paint!!.style = Paint.Style.FILL

                paint!!.setTextSize(50f)
                // The weekday is placed from radius rather than x, and day and month at fixed
                // offsets right of x, all on a baseline 10 px below the center.
                canvas!!.drawText(strlist[2], (radius-60).toFloat(), y+10f, paint!!)
                canvas!!.drawText(strlist[1], x+50, y+10f, paint!!)

                canvas!!.drawText(strlist[0], x+125, y+10f, paint!!)

                paint!!.style = Paint.Style.STROKE
                // These stay on the shared paint, so the hands below are stroked and the next
                // frame's text is centered on its x.
                paint!!.textAlign = Paint.Align.CENTER
            }

            val p = Paint()
            // Multiplies each color channel of the dial image by dial_color to tint it.
            p.colorFilter = LightingColorFilter(dial_color,1)
            canvas!!.drawBitmap(clockDialScaled!!, x - radius, y - radius, p)

            paint!!.color = hourcolor
            paint!!.strokeWidth = 10f
            // The angle is hour/12*360 minus 90 so that 0 points up on a y-down canvas;
            // HOUR_OF_DAY 15 gives 450-90=360 degrees, pointing right like 3. Minutes are not
            // added, so this hand moves once per hour. Its length is half the radius.
            canvas!!.drawLine(x, y, (x + 0.5f * radius * Math.cos(Math.toRadians((hour / 12f * 360f - 90).toDouble()))).toFloat(), (y + 0.5f * radius * Math.sin(Math.toRadians((hour / 12f * 360f - 90).toDouble()))).toFloat(), paint!!)

            canvas!!.save()
            paint!!.color = minutcolor
            paint!!.strokeWidth = 8f
            // The same mapping over 60: with radius 150 and minute 15 the angle is 0, so the hand
            // ends at (x+90, y).
            canvas.drawLine(x, y, (x + 0.6f * radius * Math.cos(Math.toRadians((min / 60f * 360f - 90).toDouble()))).toFloat(), (y + 0.6f * radius * Math.sin(Math.toRadians((min / 60f * 360f - 90).toDouble()))).toFloat(), paint!!)

            canvas!!.save()
            // The second hand is drawn only when displayHandSec is false, at 0.7 of the radius;
            // clearing the shadow layer affects this stroke and everything later drawn with the
            // paint.
            if (!displayHandSec) {
                paint!!.color = secondcolor
                paint!!.strokeWidth = 6f
                paint!!.clearShadowLayer()
                canvas!!.drawLine(x, y, (x + 0.7f * radius * Math.cos(Math.toRadians((sec / 60f * 360f - 90).toDouble()))).toFloat(), (y + 0.7f * radius * Math.sin(Math.toRadians((sec / 60f * 360f - 90).toDouble()))).toFloat(), paint!!)
            }

            paint!!.color = dial_color
            paint!!.style = Paint.Style.FILL
            // A filled 15 px dot in the dial color covers the point where the hands meet.
            canvas!!.drawCircle(x, y, 15f, paint!!)


        }

    }

    /**
     * Gives a box around text centered on xPos with its baseline at yPos. The half-width is half
     * the measured width plus 5 px, so 80 px of text at xPos 100 spans 55 to 145. Top and bottom
     * come from the font metrics, where top is negative.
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
