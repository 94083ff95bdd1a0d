/*
 * Saves the inverse of a toggle's checked state under KEY_SHOW_SECOND_NEEDLE: checked stores false
 * and unchecked stores true.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.widget.CompoundButton

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.editor

internal object ShowSecondNeedleListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only the stored preference changes here; no Constants field is updated, and commit
        // writes the value before the call returns.
        if (isChecked) {
            editor!!.putBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, false)
            editor!!.commit()
        } else {
            editor!!.putBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, true)
            editor!!.commit()
        }
    }
}
