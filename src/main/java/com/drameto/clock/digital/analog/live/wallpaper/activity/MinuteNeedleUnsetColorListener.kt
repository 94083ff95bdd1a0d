/*
 * Receives a color chosen in the color picker and does nothing with it.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import com.flask.colorpicker.OnColorSelectedListener

internal object MinuteNeedleUnsetColorListener : OnColorSelectedListener {
    override fun onColorSelected(selectedColor: Int) {
    }
}
