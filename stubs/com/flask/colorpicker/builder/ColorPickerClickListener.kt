// Part of a small replacement for a colour-picker library that is not served here.
package com.flask.colorpicker.builder

import android.content.DialogInterface

fun interface ColorPickerClickListener {
    fun onClick(dialog: DialogInterface, selectedColor: Int, allColors: Array<Int>?)
}
