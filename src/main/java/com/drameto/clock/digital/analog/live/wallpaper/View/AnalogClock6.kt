/*
 * Renders an analog clock face onto a canvas: the new_clock_6 dial bitmap tinted with a color
 * filter, hour, minute and second hands as colored lines, optional date text and a center dot.
 * Callers must call config first. It records the center point, size, time, colors and a shared
 * Paint, and resizes the bitmaps. onDraw reads only that recorded state and leaves the caller's
 * Paint with whatever color, style, width and alignment it last set.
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

class AnalogClock6(context: Context) : View(context) {

    /**
     * Decoded from drawable resources once per view. config keeps resized copies in the Scaled
     * fields.
     */
    private val clockDial: Bitmap
    private val clockSecondHand: Bitmap
    private val clockMinuteHand: Bitmap
    private val clockHourHand: Bitmap
    private var clockDialScaled: Bitmap? = null
    private var clockSecondScaled: Bitmap? = null
    private var clockMinuteScaled: Bitmap? = null
    private var clockHourScaled: Bitmap? = null

    private var paint: Paint? = null
    /**
     * Center of the clock on the canvas. The dial is drawn with its corner at (x - radius, y -
     * radius), and every hand line starts here.
     */
    internal var x: Float = 0f
    internal var y: Float = 0f
    private val sizeScaled = -1
    private var colors: IntArray? = null
    private var dial_color: Int = 0
    private var hourcolor: Int = 0
    private val cal = Calendar.getInstance()
    private var minutcolor: Int = 0
    private var secondcolor: Int = 0
    private var show_date: Boolean = false
    /**
     * Computed as size / 2 with integer division, so size 401 gives 200. It drives the dial offset
     * and hand lengths.
     */
    private var radius = 0
    private var displayHandSec: Boolean = false

    init {
        clockDial = BitmapFactory.decodeResource(resources, R.drawable.new_clock_6)
        clockSecondHand = BitmapFactory.decodeResource(resources, R.drawable.new_hand_3)
        clockMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.new_hand_2)
        clockHourHand = BitmapFactory.decodeResource(resources, R.drawable.new_hand_1)
    }

    /**
     * Must be called before onDraw, since the dial draw there asserts clockDialScaled is non-null.
     * The Paint is stored by reference, not copied.
     */
    fun config(
        x: Float,
        y: Float,
        size: Int,
        date: Date,
        paint: Paint,
        dial_color: Int,
        hour_color: Int,
        minut_color: Int,
        second_color: Int,
        showdate: Boolean,
        displayHandSec: Boolean
    ) {
        this.x = x
        this.y = y
        this.paint = paint
        this.dial_color = dial_color
        hourcolor = hour_color
        minutcolor = minut_color
        secondcolor = second_color
        show_date = showdate
        this.displayHandSec = displayHandSec
        cal.time = date

        // With size 240, the dial becomes 240 x 240, the hour and minute images 80 x 80, the
        // second-hand image 50 x 240, and radius is 120.
        if (size != sizeScaled) {
            clockDialScaled =
                Bitmap.createScaledBitmap(clockDial, size, size, false)
            clockSecondScaled = Bitmap.createScaledBitmap(clockSecondHand, 50, size, false)
            clockMinuteScaled =
                Bitmap.createScaledBitmap(clockMinuteHand, size / 3, size / 3, false)
            clockHourScaled =
                Bitmap.createScaledBitmap(clockHourHand, size / 3, size / 3, false)
            radius = size / 2
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until config has provided a Paint.
        if (paint != null) {
            // Compute degrees and coordinates for the hands
            val sec = cal.get(Calendar.SECOND).toFloat()
            val min = cal.get(Calendar.MINUTE).toFloat()
            val hour = cal.get(Calendar.HOUR_OF_DAY).toFloat()

            if (!show_date) {
                // The format gives month abbreviation, day of month and weekday abbreviation,
                // split by commas into pieces[0..2]. The source is the current system time at draw
                // time.
                val mdy = SimpleDateFormat("MMM,dd,EEE")
                val currentDate = mdy.format(Date())
                val pieces = currentDate.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                paint!!.color = Color.WHITE
                paint!!.style = Paint.Style.FILL
                paint!!.textSize = 50f
                // Horizontal positions: the weekday at radius - 60, independent of x, the day at x
                // + 50 and the month at x + 125, all on baseline y + 10.
                canvas.drawText(pieces[2], (radius - 60).toFloat(), y + 10, paint!!)
                canvas.drawText(pieces[1], x + 50, y + 10, paint!!)
                canvas.drawText(pieces[0], x + 125, y + 10, paint!!)
                paint!!.style = Paint.Style.STROKE
                paint!!.textAlign = Paint.Align.CENTER
            }
            val dialPaint = Paint()
            // Each RGB channel of the dial image is multiplied by dial_color's channel, tinting
            // white to that color while black stays black. The add value 1 lifts blue by one.
            dialPaint.colorFilter =
                LightingColorFilter(dial_color, 1)
            canvas.drawBitmap(clockDialScaled!!, x - radius, y - radius, dialPaint)

            // Hour angle is hour/12 of 360 degrees minus 90, so zero points up on a y-down canvas.
            // Hour 6 gives 180 - 90 = 90 degrees, cos 0 and sin 1: the hand points down with
            // length radius * 0.5. Hours 12 to 23 wrap around through cos and sin.
            paint!!.color = hourcolor
            paint!!.strokeWidth = 10f
            canvas.drawLine(
                x,
                y,
                (x + radius * 0.5f * Math.cos(
                    Math.toRadians(
                        (hour / 12.0f * 360.0f).toDouble() - 90.0
                    )
                )).toFloat(),
                (y + radius * 0.5f * Math.sin(
                    Math.toRadians(
                        (hour / 12.0f * 360.0f).toDouble() - 90.0
                    )
                )).toFloat(),
                paint!!
            )
            canvas.save()

            // The minute hand uses 60 steps at 0.6 of the radius. Minute 45 gives 270 - 90 = 180
            // degrees, cos -1, so it points left.
            paint!!.color = minutcolor
            paint!!.strokeWidth = 8f
            canvas.drawLine(
                x,
                y,
                (x + radius * 0.6f * Math.cos(
                    Math.toRadians(
                        (min / 60.0f * 360.0f).toDouble() - 90.0
                    )
                )).toFloat(),
                (y + radius * 0.6f * Math.sin(
                    Math.toRadians(
                        (min / 60.0f * 360.0f).toDouble() - 90.0
                    )
                )).toFloat(),
                paint!!
            )
            canvas.save()

            // Shown only when displayHandSec is false, at 0.7 of the radius, with the shared
            // Paint's shadow layer cleared first.
            if (!displayHandSec) {
                paint!!.color = secondcolor
                paint!!.strokeWidth = 6f
                paint!!.clearShadowLayer()
                canvas.drawLine(
                    x,
                    y,
                    (x + radius * 0.7f * Math.cos(
                        Math.toRadians(
                            (sec / 60.0f * 360.0f).toDouble() - 90.0
                        )
                    )).toFloat(),
                    (y + radius * 0.7f * Math.sin(
                        Math.toRadians(
                            (sec / 60.0f * 360.0f).toDouble() - 90.0
                        )
                    )).toFloat(),
                    paint!!
                )

            }

            // Painted after the hands so the filled 15 px dot hides their common start point.
            paint!!.color = dial_color
            paint!!.style = Paint.Style.FILL
            canvas.drawCircle(x, y, 15f, paint!!)

        }
    }

    /**
     * Builds a rectangle centered on x, with width equal to the measured text plus a 5 px margin
     * per side and height from the font top to bottom around baseline y. Text 60 px wide at x 200
     * spans 165 to 235.
     */
    private fun getTextBackgroundSize(x: Float, y: Float, text: String, paint: TextPaint): Rect {
        val fontMetrics = paint.fontMetrics
        val margin = 5
        val halfTextLength = paint.measureText(text) / 2 + margin
        return Rect(
            (x - halfTextLength).toInt(),
            (y + fontMetrics.top).toInt(),
            (x + halfTextLength).toInt(),
            (y + fontMetrics.bottom).toInt()
        )
    }
}
