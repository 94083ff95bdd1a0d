/*
 * Checks the screen saver: the main screen's button that sets or stops it for the current page,
 * LockService keeping the screen receiver registered, the receiver opening LockScreenActivity on
 * screen off and starting the service on boot, and the lock screen's double tap and swipe. The
 * stored KEY_SCREEN_SAVER number picks the face, and 0 means none is set. Lock screens are built
 * from the activity intent the receiver actually started, so they get whatever the receiver put
 * into it.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.content.Intent
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextClock
import android.widget.TextView
import com.drameto.clock.digital.analog.live.wallpaper.LockTask.LockScreenReceiver
import com.drameto.clock.digital.analog.live.wallpaper.LockTask.LockService
import com.drameto.clock.digital.analog.live.wallpaper.activity.LockScreenActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ScreenSaverTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetConstants()

    /**
     * Keeps receivers registered for both SCREEN_OFF and SCREEN_ON, the pair LockService
     * registers.
     */
    private fun screenSaverReceivers() = shadowOf(app).registeredReceivers.filter {
        it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) && it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)
    }

    /**
     * Stores the face number, sends SCREEN_OFF and builds the lock screen from the activity the
     * receiver started. A LockService must already be created in the test, because only its
     * registered receiver answers that broadcast.
     */
    private fun lockScreen(saver: Int): LockScreenActivity {
        prefs().edit().putInt(Constants.KEY_SCREEN_SAVER, saver).commit()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idleMain()
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(LockScreenActivity::class.java, intent).setup().get()
    }

    @Test
    fun buttonSetsAndStopsTheScreenSaverOfThePage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<Button>(R.id.setscreensaver)
        main.findViewById<ViewPager>(R.id.container).setCurrentItem(2, false)
        button.performClick()
        // Page index 2 stores face number 3, so the number is the page index plus one; setting the
        // saver leaves the needle colours unstored.
        assertEquals(3, prefs().getInt(Constants.KEY_SCREEN_SAVER, 0))
        assertFalse(prefs().contains(Constants.KEY_HOUR_NEEDLE_COLOR))
        assertEquals(LockService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        assertEquals("Stop Screen Saver", button.text)

        // The label follows the page: only the page whose face is stored shows Stop.
        main.findViewById<ViewPager>(R.id.container).setCurrentItem(1, false)
        assertEquals("Set Screen Saver", button.text)
        main.findViewById<ViewPager>(R.id.container).setCurrentItem(2, false)
        assertEquals("Stop Screen Saver", button.text)

        button.performClick()
        // Stopping stores 0 and stops the service.
        assertEquals(0, prefs().getInt(Constants.KEY_SCREEN_SAVER, -1))
        assertEquals(LockService::class.java.name, shadowOf(main).nextStoppedService.component!!.className)
        assertEquals("Set Screen Saver", button.text)
    }

    @Test
    fun serviceKeepsTheReceiverRegisteredWhileItRuns() {
        val service = Robolectric.buildService(LockService::class.java).create()
        // There is exactly one such receiver while the service exists, and destroy removes it.
        assertEquals(1, screenSaverReceivers().size)
        service.destroy()
        assertEquals(0, screenSaverReceivers().size)
    }

    @Test
    fun screenOffShowsTheChosenFaceOnlyWhenAScreenSaverIsSet() {
        Robolectric.buildService(LockService::class.java).create()
        // SCREEN_ON starts no lock screen.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idleMain()
        assertNull(shadowOf(app).nextStartedActivity)

        prefs().edit().putString(Constants.KEY_TIME_FORMAT, "24").commit()
        // Face 7 shows the digital layout and hides the analog one.
        val digital = lockScreen(7)
        assertEquals(View.VISIBLE, digital.findViewById<View>(R.id.digital_layout).visibility)
        assertEquals(View.GONE, digital.findViewById<View>(R.id.mainClock1).visibility)
        // the phone is in 12-hour mode (Robolectric's default): "24" still shows the 24-hour pattern
        assertTrue(Regex("\\d\\d:\\d\\d").matches(digital.findViewById<TextClock>(R.id.text_clock).text))

        // Face 3 shows the analog layout with today's day of the month.
        val analog = lockScreen(3)
        assertEquals(View.VISIBLE, analog.findViewById<View>(R.id.mainClock1).visibility)
        assertEquals(View.GONE, analog.findViewById<View>(R.id.digital_layout).visibility)
        assertEquals(SimpleDateFormat("dd").format(Date()), analog.findViewById<TextView>(R.id.date).text)
    }

    @Test
    fun bootStartsTheServiceOnlyWhenAScreenSaverIsSet() {
        // The receiver is called directly with the boot action; with no saver stored, it starts
        // nothing.
        LockScreenReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        prefs().edit().putInt(Constants.KEY_SCREEN_SAVER, 2).commit()
        // A non-zero face, 2 here, starts LockService on boot.
        LockScreenReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun doubleTapSpeaksAndASwipeCloses() {
        Robolectric.buildService(LockService::class.java).create()
        val lock = lockScreen(1)
        val panel = lock.findViewById<View>(R.id.childPanel)
        doubleTap(panel)
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
        assertTrue(spoken.matches(Regex("\\d\\d \\d\\d  (AM|PM)")))
        // A double tap speaks but does not close the lock screen.
        assertFalse(lock.isFinishing)

        // The swipe's times start a second past now, apart from the taps before it; it moves 250
        // px left at a constant y, from 300 to 50.
        val t = SystemClock.uptimeMillis() + 1000
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 200f, 0))
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200f, 200f, 0))
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50f, 200f, 0))
        // A leftward swipe finishes the lock screen.
        assertTrue(lock.isFinishing)
    }
}
