/*
 * On any click, saves the text "24" as the time format through the shared editor in Constants and
 * commits at once; a null editor throws.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.view.View

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.editor

internal object TimeFormat24Listener : View.OnClickListener {
    override fun onClick(v: View?) {
        editor!!.putString(Constants.KEY_TIME_FORMAT, "24")
        editor!!.commit()
    }
}
