package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.widget.CompoundButton

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.editor

internal object ShowDateListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Inverted: checking stores false. Only this branch also sets Constants.show_date;
        // unchecking changes the stored key alone.
        if (isChecked) {
            Constants.show_date = false
            editor!!.putBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
            editor!!.commit()
        } else {
            editor!!.putBoolean(Constants.KEY_SHOW_DATE, true)
            editor!!.commit()
        }
    }
}
