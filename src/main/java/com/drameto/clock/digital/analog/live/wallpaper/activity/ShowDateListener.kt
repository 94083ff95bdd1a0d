/*
 * Saves a toggle's state as the show-date setting through the shared editor in Constants, and
 * keeps Constants.show_date in step with it.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.widget.CompoundButton

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.editor

internal object ShowDateListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Inverted: checking stores false. Both branches set the stored key and
        // Constants.show_date to the same value.
        if (isChecked) {
            // The field is set before putBoolean because the field itself is what gets stored;
            // swapping these two lines would save the previous value instead.
            Constants.show_date = false
            editor!!.putBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            editor!!.commit()
        } else {
            Constants.show_date = true
            editor!!.putBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            editor!!.commit()
        }
    }
}
