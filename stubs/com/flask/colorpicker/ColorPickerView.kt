// Part of a small replacement for a colour-picker library that is not served here.
// A row of `density` hue swatches, a lightness slider when asked for, and a preview of the
// picked colour. Every pick is reported to the listener.
package com.flask.colorpicker

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

class ColorPickerView(
    context: Context,
    initialColor: Int,
    density: Int,
    lightnessSlider: Boolean,
    private val listener: OnColorSelectedListener?
) : LinearLayout(context) {

    enum class WHEEL_TYPE { FLOWER, CIRCLE }

    private val hsv = FloatArray(3)
    private val preview = View(context)

    var selectedColor: Int = initialColor
        private set

    init {
        orientation = VERTICAL
        Color.colorToHSV(initialColor, hsv)
        // An unset (black or transparent) start would make every swatch black: start fully light.
        if (hsv[2] == 0f) hsv[2] = 1f
        val size = (40 * resources.displayMetrics.density).toInt()
        val swatches = LinearLayout(context)
        for (i in 0 until density) {
            val hue = 360f * i / density
            val swatch = View(context)
            swatch.setBackgroundColor(Color.HSVToColor(floatArrayOf(hue, 1f, 1f)))
            swatch.contentDescription = "hue ${hue.toInt()}"
            swatch.setOnClickListener {
                hsv[0] = hue
                hsv[1] = 1f
                pick()
            }
            swatches.addView(swatch, LayoutParams(0, size, 1f))
        }
        addView(swatches)
        if (lightnessSlider) {
            val slider = SeekBar(context)
            slider.contentDescription = "lightness"
            slider.max = 100
            slider.progress = (hsv[2] * 100).toInt()
            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    hsv[2] = progress / 100f
                    pick()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            addView(slider, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        preview.setBackgroundColor(initialColor)
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, size))
    }

    private fun pick() {
        selectedColor = Color.HSVToColor(hsv)
        preview.setBackgroundColor(selectedColor)
        listener?.onColorSelected(selectedColor)
    }
}
