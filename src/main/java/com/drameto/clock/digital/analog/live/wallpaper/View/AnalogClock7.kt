package com.drameto.clock.digital.analog.live.wallpaper.View

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

import com.drameto.clock.digital.analog.live.wallpaper.Constants

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The seventh face is digital: the time in the asset font, with the date below it, both in the
 * dial colour. The config signature matches AnalogClock1-6 so the wallpaper service drives it the
 * same way; the needle colours and the second-hand switch have nothing to draw here.
 */
class AnalogClock7(context: Context) : View(context) {

    private val typeface: Typeface = Typeface.createFromAsset(context.assets, "font/digital_font.ttf")
    private var paint: Paint? = null
    private var date = Date()
    private var size = 0
    private var dial_color = 0
    private var show_date = false
    internal var x = 0f
    internal var y = 0f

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
        this.size = size
        this.date = date
        this.paint = paint
        this.dial_color = dial_color
        show_date = showdate
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = paint ?: return
        paint.typeface = typeface
        paint.color = dial_color
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        val pattern = if (Constants.time_format == "24") "HH:mm" else "hh:mm"
        paint.textSize = size / 4f
        canvas.drawText(SimpleDateFormat(pattern).format(date), x, y, paint)
        // As on the other faces, a true show_date hides the date.
        if (!show_date) {
            paint.textSize = size / 12f
            canvas.drawText(SimpleDateFormat("EEE dd MMM yyyy").format(date).uppercase(), x, y + size / 6f, paint)
        }
    }
}
