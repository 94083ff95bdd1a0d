/*
 * Draws an analog clock onto a canvas. The clock is a bitmap dial tinted by a color filter, with
 * three colored line hands from the center, an optional row of date text and a filled center dot.
 * config stores the center, size, time, colors and a caller-owned Paint and rescales the bitmaps.
 * onDraw then draws from that stored state. The Paint's color, style, stroke width and alignment
 * stay changed after drawing.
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

class AnalogClock5(context: Context) : View(context) {

    /**
     * Full-size images are decoded once at construction. The Scaled fields below hold copies
     * resized in config.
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
     * Clock center in canvas coordinates. The dial's top-left corner goes at (x - radius, y -
     * radius), and every hand starts here.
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
     * Half of config's size, using integer division, so size 401 gives 200. It sets the dial
     * position and all hand lengths.
     */
    private var radius = 0
    private var displayHandSec: Boolean = false

    init {
        clockDial = BitmapFactory.decodeResource(resources, R.drawable.new_clock_5)
        clockSecondHand = BitmapFactory.decodeResource(resources, R.drawable.new_hand_3)
        clockMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.new_hand_2)
        clockHourHand = BitmapFactory.decodeResource(resources, R.drawable.new_hand_1)
    }

    /**
     * Must run before onDraw, whose dial draw asserts clockDialScaled is non-null. The Paint is
     * kept by reference, so onDraw mutates the caller's object.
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

        // For example, size 300 gives a 300 px dial, 100 px square hand images, a 50 x 300
        // second-hand image and radius 150.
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
        // Until config supplies a Paint, nothing is drawn.
        if (paint != null) {
            // Compute degrees and coordinates for the hands
            val sec = cal.get(Calendar.SECOND).toFloat()
            val min = cal.get(Calendar.MINUTE).toFloat()
            val hour = cal.get(Calendar.HOUR_OF_DAY).toFloat()

            if (!show_date) {
                // The pattern yields month abbreviation, day of month and weekday abbreviation as
                // pieces[0], [1] and [2]. They are formatted from a new Date() at draw time.
                val mdy = SimpleDateFormat("MMM,dd,EEE")
                val currentDate = mdy.format(Date())
                val pieces = currentDate.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                paint!!.color = Color.WHITE
                paint!!.style = Paint.Style.FILL
                paint!!.textSize = 50f
                // The weekday x is radius - 60, not relative to x. Day and month sit 50 and 125 px
                // right of the center, all on baseline y + 10.
                canvas.drawText(pieces[2], (radius - 60).toFloat(), y + 10, paint!!)
                canvas.drawText(pieces[1], x + 50, y + 10, paint!!)
                canvas.drawText(pieces[0], x + 125, y + 10, paint!!)
                paint!!.style = Paint.Style.STROKE
                paint!!.textAlign = Paint.Align.CENTER
            }
            val dialPaint = Paint()
            // Multiplies each RGB channel of the dial by dial_color's matching channel, so white
            // areas take that color. The add color 1 raises only blue by one.
            dialPaint.colorFilter =
                LightingColorFilter(dial_color, 1)
            canvas.drawBitmap(clockDialScaled!!, x - radius, y - radius, dialPaint)

            paint!!.color = hourcolor
            paint!!.strokeWidth = 10f
            // Angle is hour/12 of a turn minus 90 degrees, so 0 points up on a y-down canvas. Hour
            // 15 gives 450 - 90 = 360 degrees, cos 1 and sin 0: the hand points at 3 o'clock with
            // length radius * 0.5. Whole hours only are used.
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

            paint!!.color = minutcolor
            paint!!.strokeWidth = 8f
            // Uses the same scheme over 60 minutes at 0.6 of the radius. Minute 30 gives 90
            // degrees, sin 1, so the line ends straight below the center.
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

            // Drawn only when displayHandSec is false, at 0.7 of the radius, after any shadow
            // layer is cleared from the shared Paint.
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

            // Drawn last so the 15 px dot covers where the hands meet.
            paint!!.color = dial_color
            paint!!.style = Paint.Style.FILL
            canvas.drawCircle(x, y, 15f, paint!!)

        }
    }

    /**
     * Returns a box centered on x, as wide as the text plus 5 px each side, spanning the font's
     * top to bottom around baseline y. Text 80 px wide at x 100 gives left 55 and right 145.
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
