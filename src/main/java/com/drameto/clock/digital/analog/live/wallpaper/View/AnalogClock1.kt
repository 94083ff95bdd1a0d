/*
 * Draws an analog clock: a tinted dial bitmap, then hour, minute and optional second hands as
 * coloured lines from a centre point, plus optional month, day and weekday text. config must run
 * first, because it stores the centre, time, caller's Paint and colours, and builds the scaled
 * dial and radius that onDraw reads. Until then paint is null and onDraw draws nothing. onDraw
 * changes the colour, style, stroke width and alignment of the caller's Paint as it goes, so those
 * settings stay on that Paint after each frame.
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

class AnalogClock1(context: Context) : View(context) {

    /**
     * Decoded from app resources once, when the view is built; config makes scaled copies from
     * these and leaves the originals unchanged.
     */
    private val clockDial: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.new_clock_1)
    private val clockSecondHand: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.new_hand_3)
    private val clockMinuteHand: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.new_hand_2)
    private val clockHourHand: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.new_hand_1)
    private var clockDialScaled: Bitmap? = null
    private var clockSecondScaled: Bitmap? = null
    private var clockMinuteScaled: Bitmap? = null
    private var clockHourScaled: Bitmap? = null
    /**
     * config rescales whenever the requested size differs from this value.
     */
    private val sizeScaled = -1
    /**
     * Holds the time passed to config; onDraw reads seconds, minutes and the 24-hour hour from it.
     */
    private val cal: Calendar = Calendar.getInstance()
    private var radius = 0
    private var colors: IntArray? = null
    private var paint: Paint? = null
    private var dial_color = 0
    private var hourcolor = 0
    private var minutcolor = 0
    private var secondcolor = 0
    /**
     * When false, onDraw writes the date text; when true, the text is skipped.
     */
    private var show_date = false
    /**
     * When false, the second hand is drawn; when true, it is left out.
     */
    private var displayHandSec = false
    internal var x = 0f
    internal var y = 0f
    /**
     * Must run before the first draw. size must be at least 3, because the hand bitmaps are scaled
     * to size / 3 and createScaledBitmap rejects a width or height of 0.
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

        if (size != sizeScaled) {
            clockDialScaled = Bitmap.createScaledBitmap(clockDial, size, size, false)
            clockSecondScaled = Bitmap.createScaledBitmap(clockSecondHand, 50, size, false)
            clockMinuteScaled =
                Bitmap.createScaledBitmap(clockMinuteHand, size / 3, size / 3, false)
            clockHourScaled = Bitmap.createScaledBitmap(clockHourHand, size / 3, size / 3, false)
            // For example, size 400 gives radius 200, so the dial's top-left corner is (x - 200, y
            // - 200) and hand lengths are fractions of 200.
            radius = size / 2
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // paint stays null until config runs, so draws before then produce nothing.
        if (paint != null) {
            val secVal = cal[Calendar.SECOND].toFloat()
            val minVal = cal[Calendar.MINUTE].toFloat()
            // HOUR_OF_DAY runs 0–23; the hour angle still lands correctly because cos and sin
            // repeat every 360°.
            val hourVal = cal[Calendar.HOUR_OF_DAY].toFloat()
            if (!show_date) {
                // Formats the current system time, not cal, in the default locale. The pattern
                // yields three comma-separated fields: month, day and weekday.
                val date =
                    SimpleDateFormat("MMM,dd,EEE").format(Date())
                val unfiltereds = Regex(",").split(date, 0)
                // Trailing empty parts are dropped, as String.split does
                val filtereds = unfiltereds.dropLastWhile { it.isEmpty() }.toTypedArray()
                paint!!.color = Color.WHITE
                paint!!.style = Paint.Style.FILL
                paint!!.textSize = 50f
                // Weekday at x = radius - 60, day at x + 50 and month at x + 125, all on baseline
                // y + 10.
                canvas.drawText(
                    filtereds[2],
                    (radius - 60).toFloat(),
                    y + 10,
                    paint!!
                )
                canvas.drawText(
                    filtereds[1],
                    x + 50,
                    y + 10,
                    paint!!
                )
                canvas.drawText(
                    filtereds[0],
                    x + 125,
                    y + 10,
                    paint!!
                )
                // These settings stay on the caller's Paint: STROKE is in effect for the hand
                // lines, and CENTER applies to any later text.
                paint!!.style = Paint.Style.STROKE
                paint!!.textAlign = Paint.Align.CENTER
            }
            val paint1 = Paint()
            // Multiplies each RGB channel of the dial by the matching channel of dial_color and
            // adds 1 to blue. This tints the dial through its own Paint, leaving the shared one
            // untouched.
            paint1.colorFilter = LightingColorFilter(dial_color, 1)
            canvas.drawBitmap(clockDialScaled!!, x - radius, y - radius, paint1)
            paint!!.color = hourcolor
            paint!!.strokeWidth = 10f


            // Hour hand, half the radius long. The angle is hour / 12 × 360 − 90, so 0 points up
            // because canvas y grows downward; hour 15 gives 360°, pointing right like 3 o'clock.
            // Minutes are not added, so the hand moves in whole-hour steps.
            canvas.drawLine(
                x,
                y,
                (x + radius * 0.5f * Math.cos(Math.toRadians((hourVal / 12F * 360F - 90f).toDouble()))).toFloat(),
                (y + radius * 0.5f * Math.sin(Math.toRadians((hourVal / 12F * 360F - 90f).toDouble()))).toFloat(),
                paint!!
            )
            canvas.save()
            paint!!.color = minutcolor
            paint!!.strokeWidth = 8f
            // Minute hand, 0.6 of the radius. Minute 30 gives 90°, so its end is (x, y + 0.6 ×
            // radius), straight down.
            canvas.drawLine(
                x,
                y,
                (x + radius * 0.6f * Math.cos(Math.toRadians((minVal / 60F * 360F - 90).toDouble()))).toFloat(),
                (y + radius * 0.6f * Math.sin(Math.toRadians((minVal / 60F * 360F - 90).toDouble()))).toFloat(),
                paint!!
            )
            canvas.save()
            // Second hand, 0.7 of the radius, with any shadow layer removed from the paint first.
            if (!displayHandSec) {
                paint!!.color = secondcolor
                paint!!.strokeWidth = 6f
                paint!!.clearShadowLayer()
                canvas.drawLine(
                    x,
                    y,
                    (x + radius * 0.7f * Math.cos(Math.toRadians((secVal / 60F * 360F - 90f).toDouble()))).toFloat(),
                    (y + radius * 0.7f * Math.sin(Math.toRadians((secVal / 60f * 360f - 90f).toDouble()))).toFloat(),
                    paint!!
                )

            }
            // A filled dot of radius 15 in dial_color covers the point where the hands meet. FILL
            // remains set on the paint for the next frame.
            paint!!.color = dial_color
            paint!!.style = Paint.Style.FILL
            canvas.drawCircle(x, y, 15f, paint!!)
        }
    }

    /**
     * Returns a box centred on x with 5 px of padding per side, spanning from baseline y plus the
     * font's top (negative) to y plus its bottom. For example, text 80 wide at x 100 gives left 55
     * and right 145.
     */
    private fun getTextBackgroundSize(
        x: Float,
        y: Float,
        text: String,
        textPaint: TextPaint
    ): Rect {
        val fountMetrics = textPaint.fontMetrics
        val halfTextLength = textPaint.measureText(text) / 2 + 5
        return Rect(
            (x - halfTextLength).toInt(), (y + fountMetrics.top).toInt(), (x + halfTextLength).toInt(),
            (y + fountMetrics.bottom).toInt()
        )
    }
}
