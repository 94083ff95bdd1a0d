/*
 * Checks the clock pages inside MainActivity: stored settings reaching the first analog face and
 * the digital face, hands following the real clock across a pause, double-tap speech, the
 * stopwatch tab, the mirrored view, clock size and Clock1.setTime. Each test starts from reset
 * constants. Settings go into prefs() before launch, so the activity reads them while it is set
 * up. Views are read from a fragment found by type, so that fragment must be attached before its
 * view is used.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextClock
import android.widget.TextView
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock1
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock7
import com.drameto.clock.digital.analog.live.wallpaper.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ClockPagesTest {

    @Before
    fun setUp() = resetConstants()

    private fun launch(): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Returns the first attached fragment of type T; first() throws if there is none, which is why
     * Clock7 is looked up only after moving the pager to it and idling.
     */
    private inline fun <reified T> fragment(activity: MainActivity): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().first()

    /**
     * This is the tint the faces are expected to apply: the colour drawn over the image's own
     * shape with SRC_IN.
     */
    private fun tint(color: Int) = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @Test
    fun pagesShowTheStoredSettings() {
        // The flags read backwards: a stored true for show date hides the date, and a stored false
        // for the second needle still shows the hand.
        prefs().edit().putInt(Constants.KEY_CLOCK_SIZE, 400).putInt(Constants.KEY_CLOCK_BACKGROUND, Color.BLUE)
            .putInt(Constants.KEY_DIAL_COLOR, Color.GREEN).putInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Color.YELLOW)
            .putInt(Constants.KEY_SECOND_NEEDLE_COLOR, Color.RED).putInt(Constants.KEY_HOUR_NEEDLE_COLOR, Color.CYAN)
            .putBoolean(Constants.KEY_SHOW_DATE, true)
            .putBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, false)
            .putString(Constants.KEY_TIME_FORMAT, "24").commit()
        val activity = launch().get()
        val page = fragment<Clock1>(activity).view!!

        assertEquals(400, page.findViewById<View>(R.id.mainClock1).layoutParams.width)
        assertEquals(Color.BLUE, (page.findViewById<View>(R.id.childPanel).background as GradientDrawable).colors!![0])
        assertEquals(tint(Color.GREEN), page.findViewById<ImageView>(R.id.clockDial).colorFilter)
        assertEquals(tint(Color.CYAN), page.findViewById<ImageView>(R.id.HandHour).colorFilter)
        assertEquals(tint(Color.YELLOW), page.findViewById<ImageView>(R.id.HandMinut).colorFilter)
        assertEquals(tint(Color.RED), page.findViewById<ImageView>(R.id.HandSecond).colorFilter)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.HandSecond).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.date).visibility)

        // Item 6 is the seventh page, the digital face; idling lets the pager attach its fragment.
        activity.findViewById<ViewPager>(R.id.container).currentItem = 6
        idleMain()
        val digital = fragment<Clock7>(activity).view!!
        val textClock = digital.findViewById<TextClock>(R.id.text_clock)
        // the phone is in 12-hour mode (Robolectric's default): "24" still shows the 24-hour pattern
        assertTrue(Regex("\\d\\d:\\d\\d").matches(textClock.text))
        // The digital time takes the dial colour, green here.
        assertEquals(Color.GREEN, textClock.currentTextColor)
        assertEquals(SimpleDateFormat("EEEE").format(Date()).uppercase(), digital.findViewById<TextView>(R.id.day_view).text)
        assertEquals(SimpleDateFormat("yyyy").format(Date()), digital.findViewById<TextView>(R.id.year_view).text)
    }

    @Test
    fun handsFollowTheClockAlsoAfterAPause() {
        val controller = launch()
        val clock = fragment<Clock1>(controller.get())
        // The angle is set out of range, so only a recomputation on resume can bring it back.
        clock.mHourDegree = 999f
        controller.pause().resume()

        val now = Calendar.getInstance()
        // Expected hour angle is 30° per hour plus the fraction from minutes and seconds, with
        // HOUR as the 12-hour field; for example, 3:30:00 gives 30 × 3.5 = 105. The 0.5° tolerance
        // covers the time between resume and this read, and one second moves the hand about
        // 0.008°.
        val hour = 30 * (now[Calendar.HOUR] + now[Calendar.MINUTE] / 60f + now[Calendar.SECOND] / 3600f)
        assertEquals(hour, clock.mHourDegree, 0.5f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a one-second tick, the hour hand's rotation equals the stored angle.
        assertEquals(clock.mHourDegree, clock.view!!.findViewById<View>(R.id.HandHour).rotation, 0.01f)
    }

    @Test
    fun doubleTapSpeaksTheTimeAfterAPauseUnlessSwitchedOff() {
        val controller = launch()
        // Speech must still work after a pause and resume.
        controller.pause().resume()
        val clock = fragment<Clock1>(controller.get())
        val tts = shadowOf(clock.textToSpeech)
        doubleTap(clock.view!!.findViewById(R.id.childPanel))
        assertFalse(tts.isShutdown)
        // The spoken form is a two-digit hour, a two-digit minute, two spaces, then AM or PM.
        assertTrue(tts.lastSpokenText.matches(Regex("\\d\\d \\d\\d  (AM|PM)")))

        tts.clearLastSpokenText()
        // Setting double_tab true switches speech off; SettingsTest shows the speak switch storing
        // true when it is turned off.
        Constants.double_tab = true
        doubleTap(clock.view!!.findViewById(R.id.childPanel))
        assertNull(tts.lastSpokenText)
    }

    @Test
    fun stopwatchTabCountsStopsAndResetsThenClockTabReturnsToThePage() {
        val activity = launch().get()
        val pager = activity.findViewById<ViewPager>(R.id.container)
        // Page 2 is set so the clock tab can later be checked to return to it.
        pager.currentItem = 2
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        navigation.selectedItemId = R.id.stopwatch
        idleMain()
        // The stopwatch tab hides the clock frame and retitles the screen.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.frame).visibility)
        assertEquals("StopWatch", activity.findViewById<TextView>(R.id.tittle).text)

        val chronometer = activity.findViewById<Chronometer>(R.id.chronometer)
        // Robolectric leaves the window hidden; a shown window is what lets a Chronometer tick
        activity.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
        activity.findViewById<Button>(R.id.startButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        // 3.1 s of running shows as 00:03, because the display counts whole seconds.
        assertEquals("00:03", chronometer.text.toString())
        activity.findViewById<Button>(R.id.stopButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Once stopped, two more seconds change nothing.
        assertEquals("00:03", chronometer.text.toString())
        activity.findViewById<Button>(R.id.resetButton).performClick()
        assertEquals("00:00", chronometer.text.toString())

        navigation.selectedItemId = R.id.clock
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frame).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containertoggle).visibility)
        // Back on the clock tab, the frame returns, the toggle container is hidden and the pager
        // is still on page 2.
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun hudMirrorsTheScreenAndBack() {
        val activity = launch().get()
        val hud = activity.findViewById<View>(R.id.hud)
        hud.performClick()
        // The first tap mirrors the whole layout horizontally with scaleX −1, and a second tap
        // restores 1.
        assertEquals(-1f, activity.findViewById<View>(R.id.mainParent).scaleX)
        hud.performClick()
        assertEquals(1f, activity.findViewById<View>(R.id.mainParent).scaleX)
    }

    @Test
    fun setTimeTurnsTheHandsAndIgnoresTimesOutOfRange() {
        val clock = Clock1()
        // 15:30:00 gives hour 30 × (15 − 12 + 30/60) = 105°, minute 6 × 30 = 180° and second 0°,
        // and it counts as night.
        clock.setTime(15, 30, 0)
        assertEquals(105f, clock.mHourDegree)
        assertEquals(180f, clock.mMinDegree)
        assertEquals(0f, clock.mSecondDegree)
        assertTrue(clock.mIsNight)
        // Each call has one field out of range (hour 24, minute 60, second −1); the unchanged 105°
        // shows all three are ignored.
        clock.setTime(24, 0, 0)
        clock.setTime(3, 60, 0)
        clock.setTime(3, 0, -1)
        assertEquals(105f, clock.mHourDegree)
    }

    @Test
    fun unsetColoursLeaveTheFaceUntinted() {
        val page = fragment<Clock1>(launch().get()).view!!
        // With no colour stored, none of the four images gets a filter.
        assertNull(page.findViewById<ImageView>(R.id.clockDial).colorFilter)
        assertNull(page.findViewById<ImageView>(R.id.HandHour).colorFilter)
        assertNull(page.findViewById<ImageView>(R.id.HandMinut).colorFilter)
        assertNull(page.findViewById<ImageView>(R.id.HandSecond).colorFilter)
    }

    @Test
    fun clockSizeDefaultsToTheScreenHeightAndSetsTheTextSize() {
        val activity = launch().get()
        val height = activity.resources.displayMetrics.heightPixels
        // On first launch the size defaults to the display height and is written back to prefs; at
        // that height text_size is 15.
        assertEquals(height, Constants.clock_size)
        assertEquals(height, prefs().getInt(Constants.KEY_CLOCK_SIZE, 0))
        assertEquals(15, Constants.text_size)

        prefs().edit().putInt(Constants.KEY_CLOCK_SIZE, 600).commit()
        val page = fragment<Clock1>(launch().get()).view!!
        // A stored 600 gives text_size 8, which the day label uses in sp, that is 8 ×
        // scaledDensity pixels.
        assertEquals(8, Constants.text_size)
        assertEquals(8f * activity.resources.displayMetrics.scaledDensity, page.findViewById<TextView>(R.id.day).textSize)
    }
}
