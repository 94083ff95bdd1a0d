/*
 * Robolectric tests for the seven wallpaper services and the main screen's set-wallpaper button.
 * engine() starts a service and gives its engine a 400 x 800 surface, and frame() calls the
 * engine's private draw(Canvas) on a bitmap of the same size. The tests store preferences first,
 * then check exact pixel colours or what the activity or text-to-speech received. setUp clears
 * Constants before every test, so each engine reads the stored settings afresh.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService2
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService3
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService4
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService5
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService6
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService7
import com.drameto.clock.digital.analog.live.wallpaper.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {

    /**
     * The order is the rule: page i of the main screen's pager must offer services[i].
     */
    private val services = listOf(ClockWallpaperService::class.java, ClockWallpaperService2::class.java,
        ClockWallpaperService3::class.java, ClockWallpaperService4::class.java, ClockWallpaperService5::class.java,
        ClockWallpaperService6::class.java, ClockWallpaperService7::class.java)

    @Before
    fun setUp() = resetConstants()

    /** The engine as the wallpaper host creates it, on a 400 x 800 surface. */
    private fun engine(service: Class<out WallpaperService>): WallpaperService.Engine {
        // setupService runs the service's onCreate; onSurfaceChanged gives the engine the 400 x
        // 800 size that frame() draws into.
        val engine = Robolectric.setupService(service).onCreateEngine()
        engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, 400, 800)
        return engine
    }

    /** One frame, drawn as the engine draws into the surface's canvas. */
    private fun frame(engine: WallpaperService.Engine): Bitmap {
        val bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)
        // getDeclaredMethod searches only the engine's own class, so every engine class must
        // declare draw(Canvas) itself; an inherited one throws NoSuchMethodException.
        val draw = engine.javaClass.getDeclaredMethod("draw", Canvas::class.java)
        draw.isAccessible = true
        draw.invoke(engine, Canvas(bitmap))
        return bitmap
    }

    /**
     * Only exact ARGB matches count, so antialiased edges fall out; that is why the tests ask for
     * "more than N" pixels, not exact numbers.
     */
    private fun count(bitmap: Bitmap, color: Int): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.count { it == color }
    }

    @Test
    fun setWallpaperButtonOffersTheServiceOfEachPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.container)
        for ((page, service) in services.withIndex()) {
            // Without smooth scrolling the page changes at once, before the click.
            pager.setCurrentItem(page, false)
            activity.findViewById<View>(R.id.setwallpaper_).performClick()
            // nextStartedActivity removes the intent it returns, so each pass sees only its own
            // click.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
            assertEquals(ComponentName(activity, service),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
        }
        // From here on Robolectric throws ActivityNotFoundException for an intent that nothing
        // resolves, so this click must end in the toast instead.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<View>(R.id.setwallpaper_).performClick()
        assertEquals("Something Went Wrong.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everyEngineDrawsItsFaceWithTheStoredSettings() {
        // commit writes synchronously, so the values are stored before any engine is created
        // below.
        prefs().edit().putInt(Constants.KEY_CLOCK_BACKGROUND, Color.BLUE).putInt(Constants.KEY_DIAL_COLOR, Color.GREEN)
            .putInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Color.YELLOW).putInt(Constants.KEY_HOUR_NEEDLE_COLOR, Color.CYAN)
            .putBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, true).commit()
        for (service in services) {
            val bitmap = frame(engine(service))
            // Pixel (2, 2) lies outside the face and shows only the background colour.
            assertEquals(service.simpleName, Color.BLUE, bitmap.getPixel(2, 2))
            if (service == ClockWallpaperService7::class.java) {
                // the digital face: the time's text in the dial colour
                assertTrue(count(bitmap, Color.GREEN) > 100)
                continue
            }
            // the dial image under LightingColorFilter(GREEN, 1): red gone, green kept
            val dial = bitmap.getPixel(50, 400)
            assertEquals(service.simpleName, 0, Color.red(dial))
            assertTrue(service.simpleName, Color.green(dial) > 0)
            assertTrue(service.simpleName, count(bitmap, Color.YELLOW) > 50)
            assertTrue(service.simpleName, count(bitmap, Color.CYAN) > 0)
            assertEquals(service.simpleName, 0, count(bitmap, Color.RED))
        }
    }

    @Test
    fun unsetColoursFallBackAndTheSecondHandShows() {
        // Nothing is stored after the reset, so every colour here is a fallback: black background,
        // with red and white in the face.
        val bitmap = frame(engine(ClockWallpaperService::class.java))
        assertEquals(Color.BLACK, bitmap.getPixel(2, 2))
        assertTrue(count(bitmap, Color.RED) > 50)
        assertTrue(count(bitmap, Color.WHITE) > 50)
    }

    @Test
    fun doubleTapOnTheWallpaperSpeaksTheTimeUnlessSwitchedOff() {
        // One key serves both passes: false first, where speech is expected, then true, which must
        // keep it silent.
        for (silent in listOf(false, true)) {
            prefs().edit().putBoolean(Constants.KEY_DOUBLR_TAB, silent).commit()
            val engine = engine(ClockWallpaperService4::class.java)
            frame(engine)
            // mWindowFlags is private to WallpaperService.Engine; FLAG_NOT_TOUCHABLE being clear
            // shows the engine accepts touch events.
            val flags = WallpaperService.Engine::class.java.getDeclaredField("mWindowFlags")
            flags.isAccessible = true
            assertEquals(0, flags.getInt(engine) and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
            }
            // Runs every main-looper task due within the next second, so speech posted with a
            // delay up to that still happens.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
            // The spoken text is two digits, a space, two digits, two spaces and AM or PM, for
            // example "03 45  PM".
            if (silent) assertNull(spoken) else assertTrue(spoken.matches(Regex("\\d\\d \\d\\d  (AM|PM)")))
        }
    }
}
