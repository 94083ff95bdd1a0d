/*
 * Starts MainActivity as the launcher would. Checks that its pager holds seven clock faces. Checks
 * that the first page's date field shows today's day of the month as two digits, the way "dd"
 * formats it.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.content.Intent
import android.support.v4.view.ViewPager
import android.widget.TextView
import com.drameto.clock.digital.analog.live.wallpaper.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsMainActivityWithSevenFacesAndToday() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val pager = activity.findViewById<ViewPager>(R.id.container)
        // Seven pages, one per face.
        assertEquals(7, pager.adapter!!.count)
        val date = pager.getChildAt(0).findViewById<TextView>(R.id.date)
        assertEquals(SimpleDateFormat("dd").format(Date()), date.text.toString())
    }
}
