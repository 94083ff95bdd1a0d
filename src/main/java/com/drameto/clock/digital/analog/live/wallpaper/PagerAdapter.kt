/*
 * Supplies pages to a ViewPager. Add_Fragments appends a fragment and a title to two parallel
 * lists, and getCount and getPageTitle read from those lists. getItem ignores the stored fragments
 * and builds a new Clock1 to Clock7 instance from the position alone. FragmentPagerAdapter calls
 * getItem only when it holds no fragment for that position yet.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock1
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock2
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock3
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock4
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock5
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock6
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock7

class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {


    /**
     * Kept index-aligned with tab_titles because every insertion adds one entry to each.
     */
    internal var fragments : ArrayList<Fragment> = ArrayList()

    internal var tab_titles : ArrayList<String> = ArrayList()


    /**
     * Call once per page before the adapter is attached; each call raises getCount by one.
     */
    fun Add_Fragments(fragments: Fragment, tab_titles: String) {
        this.fragments.add(fragments)
        this.tab_titles.add(tab_titles)
    }


    override fun getPageTitle(position: Int): CharSequence? {
        // Throws IndexOutOfBoundsException for a position with no added title.
        return tab_titles.get(position)
    }

    /**
     * Maps position to a fresh page, so position 3 gives a new Clock4. Positions outside 0 to 6,
     * or a caught constructor exception, fall through the when to the final return null.
     */
    override fun getItem(position: Int): Fragment? {
        when(position){

            0 -> try {
                return Clock1()
            }
            catch (e : Exception){
                e.printStackTrace()
            }

            1 -> try {
                return Clock2()
            }
            catch (e : Exception){
                e.printStackTrace()
            }

            2 -> try {
                return Clock3()
            }
            catch (e : Exception){
                e.printStackTrace()
            }

            3 -> try {
                return Clock4()
            }
            catch (e : Exception){
                e.printStackTrace()
            }

            4 -> try {
                return Clock5()
            }
            catch (e : Exception){
                e.printStackTrace()
            }
            5 -> try {
                return Clock6()
            }
            catch (e : Exception){
                e.printStackTrace()
            }
            6 -> try {
                return Clock7()
            }
            catch (e : Exception){
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Counts added fragments, so this number, not the seven cases in getItem, sets how many
     * positions the pager requests.
     */
    public override fun getCount(): Int {
        return fragments.size
    }

}
