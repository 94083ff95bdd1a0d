// Part of a small replacement for a colour-picker library that is not served here.
package com.flask.colorpicker

fun interface OnColorSelectedListener {
    fun onColorSelected(selectedColor: Int)
}
