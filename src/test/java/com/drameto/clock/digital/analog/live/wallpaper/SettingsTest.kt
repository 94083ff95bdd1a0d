/*
 * Checks SettingActivity: the colour pickers, switches, size seek bar, reset, share, rate, more
 * apps, remove ads and the way back to the main screen. Each test starts from reset constants and
 * opens settings the way the main screen's setting_ button does, with the intent that button
 * started. Most checks read what the controls wrote to prefs(), and a few relaunch MainActivity to
 * see the faces pick the values up. Several stored flags are inverted: a true double-tab key turns
 * speech off, and a true show-date or second-needle key hides that item.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock1
import com.drameto.clock.digital.analog.live.wallpaper.activity.MainActivity
import com.drameto.clock.digital.analog.live.wallpaper.activity.SettingActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = resetConstants()

    private fun launchMain(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Settings as the main screen's setting_ button opens them. */
    private fun openSettings(): SettingActivity {
        // The click must finish MainActivity and start settings, and that started intent is what
        // the settings are built from.
        val main = launchMain()
        main.findViewById<View>(R.id.setting_).performClick()
        assertTrue(main.isFinishing)
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
    }

    /**
     * Every dialog here is the platform AlertDialog, so the latest one is cast to reach its
     * buttons.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun pickedDialColourIsStoredAndShownOnTheFaces() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.clock_dial_layer).performClick()
        val picker = latestDialog()
        val swatches = ArrayList<View>()
        // Swatches are found by content description; exactly one must read hue 120, pure green,
        // and single() fails if there are none or several.
        picker.window!!.decorView.findViewsWithText(swatches, "hue 120", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        swatches.single().performClick()
        // Only the positive button stores the picked colour.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()

        assertEquals(Color.GREEN, prefs().getInt(Constants.KEY_DIAL_COLOR, 0))
        val tint = PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN)
        // The settings swatch takes the same SRC_IN tint.
        assertEquals(tint, settings.findViewById<ImageView>(R.id.dial_background_color).colorFilter)

        // Back leaves settings by starting MainActivity, and a fresh main screen then shows the
        // stored dial tint.
        settings.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        val face = launchMain().supportFragmentManager.fragments.filterIsInstance<Clock1>().first().view!!
        assertEquals(tint, face.findViewById<ImageView>(R.id.clockDial).colorFilter)
        // no hour colour stored: the hour hand follows the dial
        assertEquals(tint, face.findViewById<ImageView>(R.id.HandHour).colorFilter)
    }

    @Test
    fun pickersOpenedWithNoColourStoredGiveOpaqueColours() {
        val settings = openSettings()
        for ((layer, key) in listOf(R.id.clock_dial_layer to Constants.KEY_DIAL_COLOR,
                R.id.second_needle_layer to Constants.KEY_SECOND_NEEDLE_COLOR,
                R.id.minute_needle_layer to Constants.KEY_MINUTE_NEEDLE_COLOR,
                R.id.hour_needle_layer to Constants.KEY_HOUR_NEEDLE_COLOR)) {
            // Confirming without picking still stores a colour whose alpha is 255, so it is
            // opaque; the key serves as the failure message.
            settings.findViewById<View>(layer).performClick()
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleMain()
            assertEquals(key, 255, Color.alpha(prefs().getInt(key, 0)))
        }
    }

    @Test
    fun controlsStoreTheirValuesWithTheSizeKeptAboveTheMinimum() {
        val settings = openSettings()
        val seekBar = settings.findViewById<SeekBar>(R.id.clock_size_seek_bar)
        // Progress 10 is under the minimum, so Constants.min is stored; max − 1 is in range and is
        // stored unchanged.
        seekBar.progress = 10
        assertEquals(Constants.min.toInt(), prefs().getInt(Constants.KEY_CLOCK_SIZE, -1))
        seekBar.progress = Constants.max - 1
        assertEquals(Constants.max - 1, prefs().getInt(Constants.KEY_CLOCK_SIZE, -1))

        // nothing stored: speak, date and second hand show on, so turning them off stores true
        settings.findViewById<Switch>(R.id.speek_on_off).performClick()
        settings.findViewById<Switch>(R.id.date_on_off).performClick()
        // show_date is true right after the date switch is turned off.
        assertTrue(Constants.show_date)
        settings.findViewById<CheckBox>(R.id.show_second_check).performClick()
        settings.findViewById<Switch>(R.id.vibrate_on_off).performClick()
        settings.findViewById<RadioButton>(R.id.format_24).performClick()
        assertTrue(prefs().getBoolean(Constants.KEY_DOUBLR_TAB, false))
        assertTrue(Constants.double_tab)
        assertTrue(prefs().getBoolean(Constants.KEY_SHOW_DATE, false))
        assertTrue(prefs().getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, false))
        assertTrue(prefs().getBoolean(Constants.KEY_VIBRATE_ON_ALARM, false))
        assertEquals("24", prefs().getString(Constants.KEY_TIME_FORMAT, null))

        // Each control toggles: the date switch stores false again, and the 12-hour radio stores
        // "12".
        settings.findViewById<Switch>(R.id.date_on_off).performClick()
        assertFalse(prefs().getBoolean(Constants.KEY_SHOW_DATE, true))
        settings.findViewById<RadioButton>(R.id.format_12).performClick()
        assertEquals("12", prefs().getString(Constants.KEY_TIME_FORMAT, null))
    }

    @Test
    fun openingShowsStoredValuesWithoutWritingThem() {
        prefs().edit().putInt(Constants.KEY_CLOCK_SIZE, 300).putInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Color.RED)
            .putBoolean(Constants.KEY_DOUBLR_TAB, true).putBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, false)
            .putString(Constants.KEY_TIME_FORMAT, "24").commit()
        val settings = openSettings()

        assertEquals(300, settings.findViewById<SeekBar>(R.id.clock_size_seek_bar).progress)
        // Showing 300 on the bar leaves the stored 300 as it was.
        assertEquals(300, prefs().getInt(Constants.KEY_CLOCK_SIZE, -1))
        // Speak is off because double tab is stored true; the second check is on even though the
        // second-needle key is false.
        assertFalse(settings.findViewById<Switch>(R.id.speek_on_off).isChecked)
        assertTrue(settings.findViewById<CheckBox>(R.id.show_second_check).isChecked)
        assertTrue(settings.findViewById<RadioButton>(R.id.format_24).isChecked)
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
            settings.findViewById<ImageView>(R.id.minute_needle_color).colorFilter)
        // 0 means no colour chosen: the swatch keeps its own look
        assertNull(settings.findViewById<ImageView>(R.id.second_needle_color).colorFilter)
    }

    @Test
    fun resetAsksFirstAndOnlyYesResets() {
        prefs().edit().putInt(Constants.KEY_DIAL_COLOR, Color.BLUE).putString(Constants.KEY_TIME_FORMAT, "24").commit()
        val settings = openSettings()
        settings.findViewById<View>(R.id.reset).performClick()
        // No keeps the stored blue.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertEquals(Color.BLUE, prefs().getInt(Constants.KEY_DIAL_COLOR, 0))

        settings.findViewById<View>(R.id.reset).performClick()
        // Yes clears the settings: dial colour 0, clock size 0, the format back to "12" and double
        // tab false.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(0, prefs().getInt(Constants.KEY_DIAL_COLOR, -1))
        assertEquals(0, prefs().getInt(Constants.KEY_CLOCK_SIZE, -1))
        assertEquals("12", prefs().getString(Constants.KEY_TIME_FORMAT, null))
        assertFalse(prefs().getBoolean(Constants.KEY_DOUBLR_TAB, true))
    }

    @Test
    fun shareRateMoreAppsAndRemoveAds() {
        val settings = openSettings()
        val market = "market://details?id=" + settings.packageName
        settings.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(settings).nextStartedActivity
        // Share starts a chooser wrapping a send intent whose text holds the store link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(market))

        settings.findViewById<View>(R.id.rate_us).performClick()
        // Rate us opens the store link itself.
        assertEquals(market, shadowOf(settings).nextStartedActivity.dataString)

        // no market app here: the taps on rate and more apps are caught and do nothing
        shadowOf(settings.application).checkActivities(true)
        settings.findViewById<View>(R.id.rate_us).performClick()
        settings.findViewById<View>(R.id.moreapps).performClick()
        assertNull(shadowOf(settings).nextStartedActivity)

        settings.findViewById<View>(R.id.remove_ads).performClick()
        // Remove ads asks to buy the product, which ends in the unavailable toast.
        assertEquals("Purchase unavailable: " + settings.getString(R.string.purchase_ad_key), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun upArrowReturnsToTheMainScreen() {
        val settings = openSettings()
        // The home up arrow finishes settings and starts MainActivity, as back does.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}
