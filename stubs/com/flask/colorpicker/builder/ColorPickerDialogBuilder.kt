// Part of a small replacement for a colour-picker library that is not served here.
// Builds an AlertDialog around a ColorPickerView; the positive button reports the picked colour.
package com.flask.colorpicker.builder

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.OnColorSelectedListener

class ColorPickerDialogBuilder private constructor(private val context: Context) {

    private var title: String? = null
    private var lightnessSlider = false
    private var initialColor = 0
    private var density = 10
    private var selectedListener: OnColorSelectedListener? = null
    private var positiveText: CharSequence? = null
    private var positiveListener: ColorPickerClickListener? = null
    private var negativeText: CharSequence? = null
    private var negativeListener: DialogInterface.OnClickListener? = null

    fun setTitle(title: String) = apply { this.title = title }

    fun showLightnessSlider(show: Boolean) = apply { lightnessSlider = show }

    fun initialColor(color: Int) = apply { initialColor = color }

    /** Every wheel type is shown as the same row of swatches. */
    fun wheelType(type: ColorPickerView.WHEEL_TYPE) = this

    fun density(density: Int) = apply { this.density = density }

    fun setOnColorSelectedListener(listener: OnColorSelectedListener) = apply { selectedListener = listener }

    fun setPositiveButton(text: CharSequence, listener: ColorPickerClickListener) = apply {
        positiveText = text
        positiveListener = listener
    }

    fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener) = apply {
        negativeText = text
        negativeListener = listener
    }

    fun build(): AlertDialog {
        val picker = ColorPickerView(context, initialColor, density, lightnessSlider, selectedListener)
        val builder = AlertDialog.Builder(context).setTitle(title).setView(picker)
        // The positive button passes null for all colours, where the library's builder passes the
        // colours of its picker.
        positiveListener?.let { listener ->
            builder.setPositiveButton(positiveText) { dialog, _ -> listener.onClick(dialog, picker.selectedColor, null) }
        }
        negativeListener?.let { builder.setNegativeButton(negativeText, it) }
        return builder.create()
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = ColorPickerDialogBuilder(context)
    }
}
