/*
 * Hosts a pager of seven clock fragments and a stopwatch screen, and turns the page the user is on
 * into a shared selection index in Constants that the wallpaper, screen-saver and settings actions
 * read. onCreate binds views, fills the pager, starts loading ads and wires every listener.
 * onResume then loads SharedPreferences into Constants and derives sizes and today's date strings,
 * so the listeners that read Constants.sharedPreferences rely on onResume having run. Swiping
 * updates Constants.walpaper_no, which picks the live wallpaper service to preview and the code
 * written under KEY_SCREEN_SAVER before LockService starts. Interstitial and banner ads are gated
 * on bp.isPurchased with the purchase_ad_key string.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock1
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock2
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock3
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock4
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock5
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock6
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.Clock7
import com.drameto.clock.digital.analog.live.wallpaper.Fragments.StopWatch
import com.drameto.clock.digital.analog.live.wallpaper.LockTask.LockService
import com.drameto.clock.digital.analog.live.wallpaper.PagerAdapter
import com.drameto.clock.digital.analog.live.wallpaper.R
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService2
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService3
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService4
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService5
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService6
import com.drameto.clock.digital.analog.live.wallpaper.Service.ClockWallpaperService7

import java.text.SimpleDateFormat
import java.util.Date

import me.relex.circleindicator.CircleIndicator

class MainActivity : BaseActivity() {
    /**
     * True while the layout is mirrored by the hud button; it is flipped together with
     * mainParent.scaleX so the two stay in step.
     */
    internal var make_hud = false
    override fun getLayoutResourceId(): Int {
        TODO("not implemented")
    }

    lateinit var ad: ImageView
    lateinit var remove_ad: ImageView
    lateinit var setscreenSaver: Button

    lateinit var mainParent: RelativeLayout
    lateinit var frame: RelativeLayout
    lateinit var containerToggle: FrameLayout
    lateinit var viewPager: ViewPager
    lateinit var indicator: CircleIndicator
    lateinit var adapter:PagerAdapter

    lateinit var seting: Button
    lateinit var hud: ImageView

    lateinit var wallpaperset: Button
    /**
     * These three are set by switchContent on each stopwatch switch; being lateinit, reading any
     * of them before the first switch throws.
     */
    lateinit var mCurrentLoadedFragment: Fragment
    lateinit var mFragmentManager: FragmentManager
    lateinit var mFragmentTransaction: FragmentTransaction
    private var mReceiver: BroadcastReceiver? = null

    /**
     * Returns true when an active network exists and is connected or still connecting;
     * getActiveNetworkInfo returns null when there is no active network, which yields false.
     * onCreate and showAlertDialogAdd use it to skip banner requests while offline.
     */
    fun isOnline():Boolean {
        val cm : ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.getActiveNetworkInfo()
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true
        }
        else
        {
            return false
        }
    }
    private var firebaseAnalytics: FirebaseAnalytics? = null
    lateinit var tittle:TextView
    lateinit var  bottomNavigationView: BottomNavigationView
    /**
     * In onCreate, preferences are touched only inside listeners, which run after onResume has
     * assigned Constants.sharedPreferences; nothing here reads them directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mainParent    = this.findViewById(R.id.mainParent)
        frame  = findViewById(R.id.frame)
        containerToggle = findViewById(R.id.containertoggle)
        viewPager = findViewById(R.id.container)
        indicator = findViewById(R.id.indicator)
        // Pages are added in this order, Clock1 first and Clock7 last; the page listener below
        // treats positions 0 to 6 as these seven faces.
        adapter = PagerAdapter(supportFragmentManager)

        adapter.Add_Fragments(Clock1(), "Clock1")
        adapter.Add_Fragments(Clock2(), "Clock2")
        adapter.Add_Fragments(Clock3(), "Clock3")
        adapter.Add_Fragments(Clock4(), "Clock4")
        adapter.Add_Fragments(Clock5(), "Clock5")
        adapter.Add_Fragments(Clock6(), "Clock6")
        adapter.Add_Fragments(Clock7(),"Clock7")



        viewPager.setAdapter(adapter)
        // Opens on the page held in Constants.walpaper_no, the value the page listener last wrote,
        // so the pager starts on the previously chosen face.
        viewPager.setCurrentItem(Constants.walpaper_no)
        // The indicator reads the pager's adapter when attached, so this call must follow
        // setAdapter to see the page count.
        indicator.setViewPager(viewPager)


        ad = findViewById(R.id.ad)
        remove_ad = findViewById(R.id.ad_remove)

        mAdView=  findViewById(R.id.adView)
        tittle = findViewById(R.id.tittle)
        seting = findViewById(R.id.setting_)
        hud = findViewById(R.id.hud)

        wallpaperset = findViewById(R.id.setwallpaper_)
        setscreenSaver = findViewById(R.id.setscreensaver)
        bottomNavigationView = findViewById(R.id.bottom_navigation)
        val context : Context = this

        // The interstitial is requested once here and requested again after each attempt to show
        // it, so a later tap can find one ready.
        mInterstitialAd = InterstitialAd(applicationContext)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_full_screen)
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)


        initializeBillingProcess(context)
        // Offline, the banner is hidden without making a request; online, showBannerAd decides
        // from the purchase state.
        if (isOnline())
        {
            showBannerAd()
        }
        else
        {
            mAdView.visibility = View.GONE

        }

        // The gift icon shows an interstitial regardless of purchase state, unlike the other
        // buttons, which go through showAdsFull.
        ad.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                showAdsFull_gift()
            }
        })

        // Opens the remove-ads dialog, which carries its own banner and a purchase button.
        remove_ad.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                showAlertDialogAdd()
            }
        })
        // After the ad attempt, starts SettingActivity and finishes this one, removing it from the
        // back stack; a new instance reloads the possibly changed preferences in onResume.
        seting.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                showAdsFull()
                var intent = Intent(this@MainActivity,SettingActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
        wallpaperset.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                showAdsFull()
                // Maps the selected page 0..6 to ClockWallpaperService through
                // ClockWallpaperService7; any other value does nothing beyond the ad attempt. For
                // example, walpaper_no 2 opens the preview for ClockWallpaperService3.
                if(Constants.walpaper_no == 0)
                {
                    // ACTION_CHANGE_LIVE_WALLPAPER with EXTRA_LIVE_WALLPAPER_COMPONENT asks the
                    // system to open its live wallpaper preview for the named service, where the
                    // user confirms the change.
                    val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this@MainActivity, ClockWallpaperService::class.java))
                    try {
                        startActivity(intent)
                    }
                    catch (ex: Exception) {
                        // Any exception from startActivity, such as no activity handling the
                        // action on this device, becomes a short toast instead of a crash.
                        Toast.makeText(this@MainActivity, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
                    }
                }
                else  if(Constants.walpaper_no == 1)
                {
                    var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this@MainActivity, ClockWallpaperService2::class.java))
                    try {
                        startActivity(intent)
                    }
                    catch (ex: Exception) {
                        Toast.makeText(this@MainActivity, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
                    }
                }
                else  if(Constants.walpaper_no == 2)
                {
                    var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this@MainActivity, ClockWallpaperService3::class.java))
                    try {
                        startActivity(intent)
                    }
                    catch (ex: Exception) {
                        Toast.makeText(this@MainActivity, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
                    }
                }
                else  if(Constants.walpaper_no == 3)
                {
                    var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this@MainActivity, ClockWallpaperService4::class.java))
                    try {
                        startActivity(intent)
                    }
                    catch (ex: Exception) {
                        Toast.makeText(this@MainActivity, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
                    }
                }
                else  if(Constants.walpaper_no == 4)
                {
                    var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this@MainActivity, ClockWallpaperService5::class.java))
                    try {
                        startActivity(intent)
                    }
                    catch (ex: Exception) {
                        Toast.makeText(this@MainActivity, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
                    }
                }
                else  if(Constants.walpaper_no == 5)
                {
                    var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this@MainActivity, ClockWallpaperService6::class.java))
                    try {
                        startActivity(intent)
                    }
                    catch (ex: Exception) {
                        Toast.makeText(this@MainActivity, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
                    }
                }
                else  if(Constants.walpaper_no == 6)
                {
                    var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this@MainActivity, ClockWallpaperService7::class.java))
                    try {
                        startActivity(intent)
                    }
                    catch (ex: Exception) {
                        Toast.makeText(this@MainActivity, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
        // Toggles the screen saver for the current page, using the button label itself as the
        // state that decides between starting and stopping.
        setscreenSaver.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                showAdsFull()
                // Because the visible text decides the branch, the label must match these literals
                // exactly; onPageScrolled rewrites it from the stored code so it reflects the
                // current page.
                if(setscreenSaver.text.toString()=="Set Screen Saver")
                {
                    // SetScreen stores walpaper_no + 1 and starts LockService; on page 3, for
                    // example, it stores 4.
                    SetScreen()

                    setscreenSaver.text = "Stop Screen Saver"
                }
                else
                {
                    // Stopping writes 0 under KEY_SCREEN_SAVER, a value that matches no page in
                    // the listener below, so every page then shows "Set Screen Saver".
                    setscreenSaver.text = "Set Screen Saver"
                    stopService(Intent(this@MainActivity, LockService::class.java))
                    Constants.editor = Constants.sharedPreferences!!.edit()
                    Constants.editor!!.putInt(Constants.KEY_SCREEN_SAVER, 0)
                    Constants.editor!!.commit()
                }
            }

        })
        viewPager.addOnPageChangeListener(object:ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            // ViewPager reports the leftmost visible page here on each scroll frame, so the
            // selection and the label follow the page while dragging; onPageSelected is left
            // empty.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                // Rereads the stored code on each call so a change made with the button shows up
                // at once; the value already in Constants is the fallback when the key is absent.
                Constants.screensaver = Constants.sharedPreferences!!.getInt(Constants.KEY_SCREEN_SAVER, Constants.screensaver)
                // Page n sets walpaper_no to n and shows "Stop Screen Saver" only when the stored
                // code is n + 1. Example: stored 3 with position 2 gives "Stop Screen Saver",
                // while position 4 gives "Set Screen Saver".
                when(position){
                    0->{
                        Constants.walpaper_no=0
                        if(Constants.screensaver == 1)
                        {
                            setscreenSaver.text = "Stop Screen Saver"
                        }
                        else
                        {
                            setscreenSaver.text = "Set Screen Saver"
                        }

                    }
                    1->{
                        Constants.walpaper_no=1
                        if(Constants.screensaver == 2)
                        {
                            setscreenSaver.text = "Stop Screen Saver"
                        }
                        else
                        {
                            setscreenSaver.text = "Set Screen Saver"
                        }

                    }
                    2->{
                        Constants.walpaper_no=2
                        if(Constants.screensaver == 3)
                        {
                            setscreenSaver.text = "Stop Screen Saver"
                        }
                        else
                        {
                            setscreenSaver.text = "Set Screen Saver"
                        }

                    }
                    3->{
                        Constants.walpaper_no=3
                        if(Constants.screensaver == 4)
                        {
                            setscreenSaver.text = "Stop Screen Saver"
                        }
                        else
                        {
                            setscreenSaver.text = "Set Screen Saver"
                        }

                    }
                    4->{
                        Constants.walpaper_no=4
                        if(Constants.screensaver == 5)
                        {
                            setscreenSaver.text = "Stop Screen Saver"
                        }
                        else
                        {
                            setscreenSaver.text = "Set Screen Saver"
                        }
                    }
                    5->{
                        Constants.walpaper_no=5
                        if(Constants.screensaver == 6)
                        {
                            setscreenSaver.text = "Stop Screen Saver"
                        }
                        else
                        {
                            setscreenSaver.text = "Set Screen Saver"
                        }
                    }
                    6->{
                        Constants.walpaper_no=6
                        if(Constants.screensaver == 7)
                        {
                            setscreenSaver.text = "Stop Screen Saver"
                        }
                        else
                        {
                            setscreenSaver.text = "Set Screen Saver"
                        }
                    }
                }            }

            override fun onPageSelected(position: Int) {

            }

        })


        // Checks only the tapped item by hand, then switches between the clock pager in frame and
        // the stopwatch in containertoggle.
        bottomNavigationView.setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {

                for(i in 0 until bottomNavigationView.menu.size())
                {
                    val menuItem = bottomNavigationView.menu.getItem(i)
                    menuItem.setChecked(menuItem.itemId == item.itemId)
                }

                when(item.itemId)
                {
                    // The clock item hides containertoggle without removing its fragment, so the
                    // last stopwatch fragment stays in place while hidden.
                    R.id.clock->{
                        showAdsFull()
                        containerToggle.visibility  = View.GONE
                        frame.visibility = View.VISIBLE
                        tittle.setText(" Smart Night Clock")
                    }
                    R.id.stopwatch->{
                        showAdsFull()
                        // A fresh StopWatch instance replaces whatever fragment the container held
                        // on each tap of this item.
                        switchContent(StopWatch())
                        frame.visibility = View.GONE
                        containerToggle.visibility = View.VISIBLE
                        tittle.setText("StopWatch")


                    }

                }
                // Returning true lets the navigation view treat the item as selected.
                return true
            }
        })

        // Mirrors the whole layout horizontally by flipping mainParent.scaleX between -1 and 1,
        // with make_hud recording which way it currently is.
        hud.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                if(!make_hud)
                {
                    mainParent.scaleX=-1f
                    make_hud = true
                }
                else
                {
                    mainParent.scaleX=1f
                    make_hud = false
                }
            }
        })

        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }
    /**
     * Replaces the fragment in containertoggle with the given one and keeps the fragment, manager
     * and transaction in fields.
     */
    fun switchContent(fragment: Fragment) {
        mCurrentLoadedFragment = fragment
        mFragmentManager = supportFragmentManager
        mFragmentTransaction = mFragmentManager!!.beginTransaction()
        mFragmentTransaction!!.replace(R.id.containertoggle, mCurrentLoadedFragment)
        // commitAllowingStateLoss lets the commit go ahead after the activity state has been saved
        // instead of throwing; the change can then be lost if the activity is restored.
        mFragmentTransaction!!.commitAllowingStateLoss()



    }



    /**
     * Assigns Constants.sharedPreferences before GetSaredPrefrence, which dereferences it with !!,
     * and before any listener set in onCreate can read it.
     */
    override fun onResume() {
        super.onResume()
        Constants.sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        GetSaredPrefrence()



    }




    override fun onPause() {
        super.onPause()

    }


    /**
     * Writes walpaper_no + 1 under KEY_SCREEN_SAVER and commits it synchronously before starting
     * LockService; the offset keeps 0 free to mean stopped. If walpaper_no is outside 0..6, an
     * editor is created but nothing is written and no service starts.
     */
    fun SetScreen()
    {
        Constants.editor = Constants.sharedPreferences!!.edit()
        if(Constants.walpaper_no == 0)
        {
            Constants.editor!!.putInt(Constants.KEY_SCREEN_SAVER, 1)
            Constants.editor!!.commit()
            startService(Intent(this, LockService::class.java))
        }
        else if(Constants.walpaper_no == 1)
        {
            Constants.editor!!.putInt(Constants.KEY_SCREEN_SAVER, 2)
            Constants.editor!!.commit()
            startService(Intent(this, LockService::class.java))
        }
        else if(Constants.walpaper_no == 2)
        {
            Constants.editor!!.putInt(Constants.KEY_SCREEN_SAVER, 3)
            Constants.editor!!.commit()
            startService(Intent(this, LockService::class.java))
        }
        else if(Constants.walpaper_no == 3)
        {
            Constants.editor!!.putInt(Constants.KEY_SCREEN_SAVER, 4)
            Constants.editor!!.commit()
            startService(Intent(this, LockService::class.java))
        }
        else if(Constants.walpaper_no == 4)
        {
            Constants.editor!!.putInt(Constants.KEY_SCREEN_SAVER, 5)
            Constants.editor!!.commit()
            startService(Intent(this, LockService::class.java))
        }
        else if(Constants.walpaper_no == 5)
        {
            Constants.editor!!.putInt(Constants.KEY_SCREEN_SAVER, 6)
            Constants.editor!!.commit()
            startService(Intent(this, LockService::class.java))
        }
        else if(Constants.walpaper_no == 6)
        {
            Constants.editor!!.putInt(Constants.KEY_SCREEN_SAVER, 7)
            Constants.editor!!.commit()
            startService(Intent(this, LockService::class.java))
        }

    }
    override fun onBackPressed() {
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * action_settings is consumed with no further action; other ids fall through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }
    /**
     * Copies the stored clock settings into Constants, derives clock and text sizes from the
     * screen height, and refreshes today's month, day-of-month and weekday strings on each resume.
     */
    fun GetSaredPrefrence()
    {
        val metrics = DisplayMetrics()
        val windowmanager = windowManager
        val display = windowmanager.defaultDisplay
        // Constants.max becomes the display height in pixels, which serves as the default for
        // clock_size.
        display.getMetrics(metrics)

        Constants.max = metrics.heightPixels
        Constants.clock_size = Constants.sharedPreferences!!.getInt(Constants.KEY_CLOCK_SIZE, Constants.clock_size)
        // clock_size 0 is treated as unset, so it is initialised to the screen height and saved.
        // Text size is 15 when clock_size equals the screen height or exceeds 800, and 8
        // otherwise. On a 1920-pixel screen, a stored 1920 or 900 gives 15, while a stored 600
        // gives 8.
        if (Constants.clock_size == 0) {
            Constants.clock_size = Constants.max
            Constants.editor = Constants.sharedPreferences!!.edit()
            Constants.editor!!.putInt(Constants.KEY_CLOCK_SIZE, Constants.clock_size)
            Constants.editor!!.commit()
            Constants.text_size = 15
        } else if (Constants.clock_size == Constants.max) {
            Constants.text_size = 15
        } else if (Constants.clock_size > 800) {
            Constants.text_size = 15
        } else {
            Constants.text_size = 8
        }
        Constants.background = Constants.sharedPreferences!!.getInt(Constants.KEY_CLOCK_BACKGROUND, Constants.background)


        // Each value falls back to what Constants already holds, so a missing key leaves the
        // current value unchanged.
        Constants.dial_color_ =  Constants.sharedPreferences!!.getInt(Constants.KEY_DIAL_COLOR, Constants.dial_color_)
        Constants.secconds_needle_color = Constants.sharedPreferences!!.getInt(Constants.KEY_SECOND_NEEDLE_COLOR, Constants.secconds_needle_color)
        Constants.minuts_needle_color = Constants.sharedPreferences!!.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Constants.minuts_needle_color)
        // An unset hour colour follows the dial colour.
        Constants.hour_needle_color = Constants.sharedPreferences!!.getInt(Constants.KEY_HOUR_NEEDLE_COLOR, 0)
        if (Constants.hour_needle_color == 0) Constants.hour_needle_color = Constants.dial_color_
        // getString may return null, which becomes an empty string here.
        Constants.time_format = Constants.sharedPreferences!!.getString(Constants.KEY_TIME_FORMAT, Constants.time_format) ?: ""

        // The flags below follow the same rule, keeping the current Constants value when a key is
        // absent.
        Constants.double_tab = Constants.sharedPreferences!!.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)

        Constants.vibrate_alarm = Constants.sharedPreferences!!.getBoolean(Constants.KEY_VIBRATE_ON_ALARM, Constants.vibrate_alarm)
        Constants.show_date = Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
        Constants.show_secconds_needle = Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)
        // The pattern yields the month abbreviation, the two-digit day and the weekday
        // abbreviation, joined by commas, in the default locale.
        val str = SimpleDateFormat("MMM,dd,EEE").format(Date())

        // Splitting on the commas gives those three parts in order; dropLastWhile removes any
        // trailing empty strings left by split, and the weekday is upper-cased.
        val result = str.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        Constants.month_of_year = result[0]
        Constants.date_of_month = result[1]
        Constants.day_of_week = result[2].toUpperCase()

    }
    /**
     * Shows and loads the main banner only when bp.isPurchased reports no purchase for
     * purchase_ad_key; otherwise it hides both the banner and the remove-ads icon.
     */
    private fun showBannerAd() {

        if (!bp.isPurchased(resources.getString(R.string.purchase_ad_key))) {
            // ad is not removed so lets display it
            mAdView.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        } else {
            remove_ad.visibility = View.GONE
            mAdView.visibility = View.GONE
        }
    }
    /**
     * Created and first loaded in onCreate, so showAdsFull and showAdsFull_gift depend on onCreate
     * having run.
     */
    lateinit var mInterstitialAd : InterstitialAd
    lateinit var mAdView: AdView
    /**
     * Returns 1 when purchase_ad_key is not purchased and 0 when it is.
     */
    fun check_purchase():Int
    {
        if (!bp.isPurchased(resources.getString(R.string.purchase_ad_key)))
            return 1
        else
            return 0
    }
    /**
     * Shows the interstitial only if it has finished loading, then requests a new one either way
     * so a later call has one on the way; there is no purchase check.
     */
    fun showAdsFull_gift() {
        if (mInterstitialAd.isLoaded)
            mInterstitialAd.show()
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Does the same show-then-reload as showAdsFull_gift, but skips everything, reload included,
     * once purchase_ad_key is purchased.
     */
    fun showAdsFull() {

        if (!bp.isPurchased(resources.getString(R.string.purchase_ad_key))) {

            // ad is not removed so lets display it
            if (mInterstitialAd.isLoaded)
                mInterstitialAd.show()
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd.loadAd(adRequest)

        }
    }
    /**
     * Builds the remove-ads dialog from custom_dialogue_ad; adView must be taken from the inflated
     * view before showBannerAdd or the offline branch reads it.
     */
    fun showAlertDialogAdd() {


        val context : Context = this
        val dialogView  = LayoutInflater.from(context).inflate(R.layout.custom_dialogue_ad,null)
        val adsDialog = AlertDialog.Builder(context).create()
        adsDialog.setView(dialogView)
        adsDialog.show()
        // Each call points adView at the newly shown dialog's banner, so later calls act on the
        // current dialog rather than an earlier one.
        adView =  dialogView.findViewById(R.id.adView1)
        val open : Button= dialogView.findViewById(R.id.open)
        val cancel : Button= dialogView.findViewById(R.id.cancel)
        if (isOnline())
        {
            showBannerAdd()
        }
        else
        {
            adView.visibility = View.GONE

        }
        open.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Dismisses the dialog and calls perchaseNow only while not purchased; once
                // purchased, this button does nothing and the dialog stays open.
                if (!bp.isPurchased(resources.getString(R.string.purchase_ad_key))) {
                    adsDialog.dismiss()
                    perchaseNow()
                }
            }
        })
        cancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                adsDialog.dismiss()
            }
        })
    }
    /**
     * The banner inside the remove-ads dialog; it is lateinit and set only by showAlertDialogAdd.
     */
    lateinit var adView : AdView


    /**
     * Works like showBannerAd but on the dialog banner, and leaves remove_ad untouched.
     */
    private fun showBannerAdd() {

        if (!bp.isPurchased(resources.getString(R.string.purchase_ad_key))) {
            // ad is not removed so lets display it
            adView.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)

        } else {

            adView.visibility = View.GONE

        }
    }


}
