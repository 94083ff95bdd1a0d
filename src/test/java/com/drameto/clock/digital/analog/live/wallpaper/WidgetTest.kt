/*
 * Robolectric tests for the home-screen widget providers. hostUpdates puts a dynamic proxy in
 * place of AppWidgetManager's private service, and the proxy keeps the last RemoteViews sent for
 * each provider and counts the sends. place() runs a new provider's onUpdate, then inflates the
 * kept views into a FrameLayout, so the tests read real views and bitmaps. setUp must reset
 * Constants and install the proxy before any place call.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.drameto.clock.digital.analog.live.wallpaper.activity.SettingActivity
import com.drameto.clock.digital.analog.live.wallpaper.widgets.widget1
import com.drameto.clock.digital.analog.live.wallpaper.widgets.widget2
import com.drameto.clock.digital.analog.live.wallpaper.widgets.widget3
import com.drameto.clock.digital.analog.live.wallpaper.widgets.widget5
import com.drameto.clock.digital.analog.live.wallpaper.widgets.widget6
import com.drameto.clock.digital.analog.live.wallpaper.widgets.widget7
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {

    /**
     * A getter, not a stored value, so each test reads the application Robolectric built for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetConstants()
        hostUpdates()
    }

    /** What the providers send to the home screen, as the widget host receives it. */
    private val sent = HashMap<ComponentName, RemoteViews>()

    /**
     * Counts every update the host receives; a test sets it to 0 just before the span it measures.
     */
    private var updates = 0

    private fun hostUpdates() {
        // Only calls that return an object or nothing can pass through this proxy: its null for a
        // method with a primitive return throws NullPointerException on unboxing.
        val service = AppWidgetManager::class.java.getDeclaredField("mService")
        service.isAccessible = true
        service.set(AppWidgetManager.getInstance(app), Proxy.newProxyInstance(service.type.classLoader, arrayOf(service.type)) { _, method, args ->
            if (method.name == "updateAppWidgetProvider") {
                // A later send for the same provider replaces the earlier views.
                sent[args[0] as ComponentName] = args[1] as RemoteViews
                updates++
            }
            null
        })
    }

    /** A placed widget: the host calls the provider's onUpdate and shows the views it sends. */
    private fun place(provider: Class<out AppWidgetProvider>): View {
        // A fresh provider object with widget id 1 each time, as the system creates one per
        // broadcast.
        provider.getDeclaredConstructor().newInstance().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(1))
        // getValue throws when the provider sent nothing through updateAppWidget(ComponentName,
        // ...), the one update call the proxy records.
        return sent.getValue(ComponentName(app, provider)).apply(app, FrameLayout(app))
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The cast holds only when the image was set as a bitmap.
     */
    private fun bitmapOf(view: View, id: Int): Bitmap =
        (view.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    private fun count(bitmap: Bitmap, match: (Int) -> Boolean): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.count(match)
    }

    @Test
    fun analogWidgetsDrawTheClockInTheStoredColours() {
        prefs().edit().putInt(Constants.KEY_CLOCK_BACKGROUND, Color.BLUE).putInt(Constants.KEY_DIAL_COLOR, Color.GREEN)
            .putInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Color.YELLOW).putInt(Constants.KEY_SECOND_NEEDLE_COLOR, Color.MAGENTA)
            .putInt(Constants.KEY_HOUR_NEEDLE_COLOR, Color.CYAN)
            .putBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, true).putBoolean(Constants.KEY_SHOW_DATE, false).commit()
        // Two digits in the default zone and locale, such as "07", compared with the date text
        // below.
        val day = SimpleDateFormat("dd").format(Date())
        // widget7 is left out: it has a digital face.
        for (provider in listOf(widget1::class.java, widget2::class.java, widget3::class.java, widget5::class.java, widget6::class.java)) {
            val name = provider.simpleName
            val view = place(provider)
            val clock = bitmapOf(view, R.id.clockDial)
            assertTrue(name, count(clock) { it == Color.BLUE } > 100)
            assertTrue(name, count(clock) { it == Color.GREEN } > 1000)
            assertTrue(name, count(clock) { it == Color.YELLOW } > 100)
            assertTrue(name, count(clock) { it == Color.CYAN } > 100)
            // the background circle shows whole, around the middle of the picture
            for ((x, y) in listOf(5 to clock.height / 2, clock.width - 6 to clock.height / 2,
                    clock.width / 2 to 5, clock.width / 2 to clock.height - 6)) {
                assertEquals(name, Color.BLUE, clock.getPixel(x, y))
            }
            // The show-second flag is stored true, yet no magenta shows; the next test stores it
            // false and finds the second hand.
            assertEquals(name, 0, count(clock) { it == Color.MAGENTA })
            assertEquals(name, day, view.findViewById<TextView>(R.id.date).text.toString())
            assertEquals(name, View.VISIBLE, view.findViewById<View>(R.id.date).visibility)

            view.findViewById<View>(R.id.clockDial).performClick()
            // The dial's click must open SettingActivity.
            assertEquals(name, SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun hiddenDateAndShownSecondHand() {
        prefs().edit().putInt(Constants.KEY_SECOND_NEEDLE_COLOR, Color.MAGENTA)
            .putBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, false).putBoolean(Constants.KEY_SHOW_DATE, true).commit()
        val view = place(widget1::class.java)
        assertTrue(count(bitmapOf(view, R.id.clockDial)) { it == Color.MAGENTA } > 50)
        // KEY_SHOW_DATE stored true hides the day, date and month.
        assertEquals(View.GONE, view.findViewById<View>(R.id.day).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.date).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.month).visibility)
    }

    @Test
    fun widgetsTickOncePerSecondUntilTheLastIsRemoved() {
        // Each provider is placed twice and then runs 3500 ms: 3 updates, at 1, 2 and 3 s, not 6,
        // so a second placement adds no second tick.
        for (provider in listOf(widget1::class.java, widget2::class.java, widget3::class.java, widget5::class.java,
                widget6::class.java, widget7::class.java)) {
            // each broadcast reaches a new provider object, as the system delivers them
            place(provider)
            place(provider)
            updates = 0
            idleFor(3500)
            assertEquals(provider.simpleName, 3, updates)
            // A third, fresh object's onDisabled must stop the tick, so the ticking state is
            // shared between provider objects.
            provider.getDeclaredConstructor().newInstance().onDisabled(app)
            idleFor(3000)
            // 3000 ms later the count is still 3: no tick came after onDisabled.
            assertEquals(provider.simpleName, 3, updates)
        }
    }

    @Test
    fun digitalWidgetShowsTwelveForTheHourAtNoon() {
        val zone = TimeZone.getDefault()
        // Worked case: at 15 h UTC the offset is (12 - 15) * 3600000 = -10800000 ms, a zone where
        // it is 12 h; any UTC hour gives an offset within ±12 h.
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // a zone in which it is now 12 o'clock
        TimeZone.setDefault(SimpleTimeZone((12 - now[Calendar.HOUR_OF_DAY]) * 3600000, "noon"))
        try {
            val hours = bitmapOf(place(widget7::class.java), R.id.minut_view)
            // sameAs compares every pixel, so the hours must be drawn as exactly "12 :" in white
            // at size 50, and noon must not show as 0.
            assertTrue(hours.sameAs(widget7.getFontBitmap(app, "12 :", Color.WHITE, 50f)))
        } finally {
            // The default zone is JVM-wide; restoring it keeps later tests on the real zone.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun digitalWidgetDrawsItsTextsInTheDialColourOrWhite() {
        val white = place(widget7::class.java)
        for (id in listOf(R.id.date_view, R.id.month_view, R.id.day_view, R.id.minut_view, R.id.second_view, R.id.format_view, R.id.year_view)) {
            assertTrue(count(bitmapOf(white, id)) { it == Color.WHITE } > 0)
        }
        // Constants is not reset here, so the second placement must read the newly stored dial
        // colour.
        prefs().edit().putInt(Constants.KEY_DIAL_COLOR, Color.GREEN).commit()
        val green = place(widget7::class.java)
        val year = bitmapOf(green, R.id.year_view)
        assertTrue(count(year) { it == Color.GREEN } > 0)
        // No white pixel at all: the whole year text takes the dial colour.
        assertEquals(0, count(year) { it == Color.WHITE })
    }

    @Test
    fun sampleSizeKeepsTheDecodedDialAtLeastTheRequestedSize() {
        val options = BitmapFactory.Options()
        options.outWidth = 1600
        options.outHeight = 1600
        // Traced: 1600 / 4 = 400 meets the 400 asked; for 801 x 900 a size of 2 gives 400 x 450,
        // while 4 would give 200 x 225, too small; 400 needs no reduction.
        assertEquals(4, widget1().calculateInSampleSize(options, 400, 400))
        options.outWidth = 801
        options.outHeight = 900
        assertEquals(2, widget1().calculateInSampleSize(options, 400, 400))
        options.outWidth = 400
        options.outHeight = 400
        assertEquals(1, widget1().calculateInSampleSize(options, 400, 400))
    }
}
