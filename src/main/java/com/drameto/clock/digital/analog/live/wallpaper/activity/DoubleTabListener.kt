/*
 * Stores the inverse of a toggle's checked state under KEY_DOUBLR_TAB and mirrors it in
 * Constants.double_tab, so checked means false.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.widget.CompoundButton

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.editor

internal object DoubleTabListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            editor!!.putBoolean(Constants.KEY_DOUBLR_TAB, false)
            editor!!.commit()
            // Keeps the in-memory flag equal to the stored value; Constants.editor must be set
            // before any toggle, or the !! throws.
            Constants.double_tab = false
        } else {
            editor!!.putBoolean(Constants.KEY_DOUBLR_TAB, true)
            editor!!.commit()
            Constants.double_tab = true
        }
    }
}
