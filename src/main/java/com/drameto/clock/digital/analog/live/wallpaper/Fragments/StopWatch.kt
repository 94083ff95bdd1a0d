/*
 * Inflates the stopwatch layout and wires its reset, start and stop buttons to one Chronometer.
 * Each button's clickability and text colour show whether it can be used: black means usable, grey
 * means not. Only start is usable at first. Start locks itself and reset, unlocks stop, and counts
 * from zero. Stop freezes the count and unlocks start and reset. Reset zeroes the display and
 * locks itself again.
 */
package com.drameto.clock.digital.analog.live.wallpaper.Fragments

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Chronometer

import com.drameto.clock.digital.analog.live.wallpaper.R

class StopWatch : Fragment() {

    /**
     * Assigned in onViewCreated; reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chronometer: Chronometer
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.activity_stop_watch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        chronometer = view.findViewById(R.id.chronometer)
        val reset = view.findViewById<Button>(R.id.resetButton)
        // Reset and stop begin grey because neither can be used until the stopwatch has run.
        reset.setTextColor(Color.parseColor("#a6a6a6"))
        val start = view.findViewById<Button>(R.id.startButton)
        val stop: Button = view.findViewById(R.id.stopButton)
        stop.setTextColor(Color.parseColor("#a6a6a6"))

        reset.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                reset.isClickable = false
                reset.setTextColor(Color.parseColor("#8e8e8e"))
                // A base of now makes the display read zero; start stays usable, since only stop
                // unlocks reset.
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.stop()
            }
        })
        start.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                start.isClickable = false
                start.setTextColor(Color.parseColor("#a6a6a6"))
                reset.isClickable = false
                reset.setTextColor(Color.parseColor("#a6a6a6"))
                stop.isClickable = true
                stop.setTextColor(Color.parseColor("#000000"))
                // The base is reset on every start, so starting after a stop counts from zero
                // again rather than resuming: a watch stopped at 00:12 goes back to 00:00.
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.start()
            }
        })
        stop.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                start.isClickable = true
                start.setTextColor(Color.parseColor("#000000"))
                stop.isClickable = false
                stop.setTextColor(Color.parseColor("#a6a6a6"))
                reset.isClickable = true
                reset.setTextColor(Color.parseColor("#000000"))
                // Only the ticking stops; the base is kept, so the stopped time stays shown until
                // reset or start.
                chronometer.stop()
            }
        })
        // Turned off after the listeners, as registering a listener makes a view clickable.
        reset.isClickable = false
        stop.isClickable = false
    }

}
