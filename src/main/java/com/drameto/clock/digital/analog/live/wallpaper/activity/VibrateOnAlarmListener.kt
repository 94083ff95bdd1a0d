/*
 * Saves a toggle's checked state as-is under KEY_VIBRATE_ON_ALARM: checked stores true and
 * unchecked stores false, each committed at once.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.widget.CompoundButton

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.editor

internal object VibrateOnAlarmListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Unlike ShowDateListener and DoubleTabListener, this toggle is not inverted and touches
        // no Constants field.
        if (isChecked) {
            editor!!.putBoolean(Constants.KEY_VIBRATE_ON_ALARM, true)
            editor!!.commit()
        } else {
            editor!!.putBoolean(Constants.KEY_VIBRATE_ON_ALARM, false)
            editor!!.commit()
        }
    }
}
