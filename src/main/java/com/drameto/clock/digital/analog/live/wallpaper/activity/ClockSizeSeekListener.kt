/*
 * Saves the seek bar's progress as the clock size through the shared preferences editor held in
 * Constants, raising low values to Constants.min.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.widget.SeekBar

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Constants.editor

internal class ClockSizeSeekListener : SeekBar.OnSeekBarChangeListener {

    /**
     * Runs on every progress change, from the user or from code, since fromUser is never checked;
     * with a min of 10, progress 4 saves 10 and progress 25 saves 25.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Sizes at or below the minimum are stored as the minimum
        if (progress <= Constants.min) {
            editor!!.putInt(Constants.KEY_CLOCK_SIZE, Constants.min.toInt())
            editor!!.commit()
        } else {
            editor!!.putInt(Constants.KEY_CLOCK_SIZE, progress)
            editor!!.commit()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
