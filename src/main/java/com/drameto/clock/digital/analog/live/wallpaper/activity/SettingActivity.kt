/*
 * Settings screen for the clock. It loads stored preferences into static fields of Constants,
 * shows them in a seek bar, switches, radio buttons and tinted colour swatches, and writes user
 * changes back through the editor held in Constants. onCreate binds every view, calls
 * UpdateSettings, and only then attaches the change listeners, so the initial view state does not
 * fire them. Each colour swatch opens a colour picker dialog whose OK button tints the swatch and
 * commits the colour, and a confirmation dialog overwrites every stored key. The screen also shows
 * banner ads when online and offers share, rate, more-apps and remove-ads actions.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.Toast

import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.R

class SettingActivity : BaseActivity() {
    internal var context: Context? = null
    /**
     * All lateinit views are bound in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var more_Apps: RelativeLayout
    lateinit var rate_us: RelativeLayout
    lateinit var remove_ads: RelativeLayout
    lateinit var share: RelativeLayout
    /**
     * The ImageView fields are colour swatches that are tinted with SRC_IN, by UpdateSettings on
     * load and by the matching picker's OK button; the *_layer layouts around them are the tap
     * targets that open the pickers.
     */
    lateinit var Background_color: ImageView
    lateinit var background_color_layer: RelativeLayout
    lateinit var dial_color: ImageView
    lateinit var dial_color_layer: RelativeLayout
    lateinit var hour_color: ImageView
    lateinit var hour_needle_layer: RelativeLayout
    lateinit var minute_color: ImageView
    lateinit var minute_needle_layer: RelativeLayout
    lateinit var second_needle_layer: RelativeLayout
    lateinit var seccond_color: ImageView
    lateinit var reset: Button
    lateinit var radio12: RadioButton
    lateinit var radio24: RadioButton
    lateinit var double_tab_switch: Switch
    lateinit var vibrate_on_switch: Switch
    lateinit var show_date_switch: Switch
    lateinit var show_seccond_check: CheckBox

    /**
     * Clock size control; its range comes from Constants.max and its position from the stored
     * clock size.
     */
    lateinit var seekBar: SeekBar

    /**
     * The three banner slots are always shown, loaded or hidden together.
     */
    lateinit var adView1: AdView
    lateinit var adView2: AdView
    lateinit var adView3: AdView

    /**
     * A connecting network counts as online. With no active network, activeNetworkInfo is null and
     * the result is false.
     */
    fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return if (netInfo != null && netInfo.isConnectedOrConnecting) {
            true
        } else false
    }

    /**
     * Returns 0 rather than a layout id; onCreate sets its own content view with activity_setting.
     */
    override fun getLayoutResourceId(): Int {
        return 0
    }

    /**
     * Only delegates. onOptionsItemSelected consumes the home item, so the toolbar arrow does not
     * reach this method.
     */
    override fun onSupportNavigateUp(): Boolean {
        return super.onSupportNavigateUp()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

         // supportActionBar!! throws NullPointerException if the activity's theme gives it no
         // action bar.
         supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle("Settings")

        // The preferences and the single editor are kept in Constants, so this screen and any
        // other reader of Constants share the same editor. Each onCreate replaces it.
        Constants.sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        Constants.editor = Constants.sharedPreferences!!.edit()


        background_color_layer = findViewById(R.id.clock_background_layer)
        dial_color_layer = findViewById(R.id.clock_dial_layer)
       second_needle_layer=findViewById(R.id.second_needle_layer)
        minute_needle_layer=findViewById(R.id.minute_needle_layer)
        hour_needle_layer=findViewById(R.id.hour_needle_layer)
        seekBar = findViewById(R.id.clock_size_seek_bar)
        Background_color = findViewById(R.id.clock_background_color)
        dial_color = findViewById(R.id.dial_background_color)
        seccond_color=findViewById(R.id.second_needle_color)
        minute_color=findViewById(R.id.minute_needle_color)
        hour_color=findViewById(R.id.hour_needle_color)
        double_tab_switch = findViewById(R.id.speek_on_off)
        vibrate_on_switch = findViewById(R.id.vibrate_on_off)
        show_date_switch = findViewById(R.id.date_on_off)
        radio12 = findViewById(R.id.format_12)
        radio24 = findViewById(R.id.format_24)
        show_seccond_check = findViewById(R.id.show_second_check)
        reset = findViewById(R.id.reset)

        // Banners are bound here but only made visible or gone further down, depending on network
        // and purchase state.
        adView1 = findViewById(R.id.adView1)
        adView2 = findViewById(R.id.adView2)
        adView3 = findViewById(R.id.adView3)
        // Each layer opens the picker for its part; the pickers read the Constants colour loaded
        // by UpdateSettings to choose their starting colour.
        background_color_layer.setOnClickListener {
            //show for colorPicker
            ShowForBackGround()
        }

        dial_color_layer.setOnClickListener {
            ShowForDial()
        }

        second_needle_layer.setOnClickListener{
            ShowForSeccond()
        }

        minute_needle_layer.setOnClickListener{
            ShowForMinut()
        }

        hour_needle_layer.setOnClickListener{
            ShowForHour()
        }
        rate_us=findViewById(R.id.rate_us)
        more_Apps=findViewById(R.id.moreapps)
        share=findViewById(R.id.share)

        remove_ads=findViewById(R.id.remove_ads)
        // max is set before UpdateSettings assigns progress, because SeekBar clamps progress to
        // the current max. Setting secondaryProgress to max fills the whole secondary track.
        seekBar.max = Constants.max
        seekBar.secondaryProgress = Constants.max
        // Constants.min is derived from max each time this screen is created; for example, a max
        // of 500 gives 500 / 2.5 = 200.0.
        Constants.min = Constants.max / 2.5

        // UpdateSettings runs before any listener below is attached, so setting progress and
        // isChecked from storage does not invoke them and cannot echo loaded values back into
        // storage.
        UpdateSettings()
        // Every progress step commits synchronously, sizes below Constants.min as the minimum.
        seekBar.setOnSeekBarChangeListener(ClockSizeSeekListener())
        // The vibrate switch matches its stored flag directly; UpdateSettings sets it to the same
        // boolean.
        vibrate_on_switch.setOnCheckedChangeListener(VibrateOnAlarmListener)

        // the following controls are shown inverted relative to their stored flags
        double_tab_switch.setOnCheckedChangeListener(DoubleTabListener)
        show_date_switch.setOnCheckedChangeListener(ShowDateListener)
        show_seccond_check.setOnCheckedChangeListener(ShowSecondNeedleListener)
        // Radio buttons use click listeners, which fire on user taps but not when UpdateSettings
        // sets isChecked.
        radio12.setOnClickListener(TimeFormat12Listener)
        radio24.setOnClickListener(TimeFormat24Listener)
        // Reset goes through a confirmation dialog before any stored value is overwritten.
        reset.setOnClickListener {
            //set message and show
            showAlert()
        }

        // Offline, all three banners are hidden without further checks; online, showBannerAd
        // decides.
        if (isOnline()) {
            showBannerAd()
        } else {
            adView1.visibility = View.GONE
            adView2.visibility = View.GONE
            adView3.visibility = View.GONE
        }

        share.setOnClickListener {
            try {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                val share = "\nTry This Application\n\n"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sendIntent.putExtra(Intent.EXTRA_TEXT, share + "market://details?id=" + packageName + "\n\n")
                startActivity(Intent.createChooser(sendIntent, "Choose One"))
            } catch (e: Exception) {
                // Any failure to start the chooser ends in this Toast instead of a crash.
                Toast.makeText(applicationContext, "Sorry, Something Went Wrong", Toast.LENGTH_SHORT).show()
            }
        }

        // If nothing can handle a market link, the ActivityNotFoundException is caught and the
        // tap does nothing.
        rate_us.setOnClickListener {
            val i = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")
            )
            try {
                startActivity(i)
            } catch (exception: ActivityNotFoundException) {
            }
        }

        // Opens a market search by publisher; if no app handles market links, the exception is
        // swallowed and the tap does nothing.
        more_Apps.setOnClickListener {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:Sample+Developer")
                    )
                )
            } catch (exception: ActivityNotFoundException) {
            }
        }

        remove_ads.setOnClickListener{
            // perchaseNow runs only while bp.isPurchased returns false for purchase_ad_key;
            // otherwise the tap does nothing.
            if (!bp.isPurchased(resources.getString(R.string.purchase_ad_key))) {
                perchaseNow()
            }
        }
    }


    /**
     * A background value of 0 means no colour stored. Color.TRANSPARENT is also 0, so both
     * branches open the picker at the same colour and differ only in their listener objects.
     */
    fun ShowForBackGround() {
        if (Constants.background == 0) {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .showLightnessSlider(true)
                .initialColor(Color.TRANSPARENT)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(BackgroundUnsetColorListener)
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    Background_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)

                    // commit writes synchronously. A picked value of 0 is stored as is, and
                    // UpdateSettings then treats it like an unset colour and leaves the swatch
                    // untinted.
                    Constants.editor!!.putInt(Constants.KEY_CLOCK_BACKGROUND, selectedColor)
                    Constants.editor!!.commit()
                    // Logs the colour as a signed decimal int, so opaque colours are negative:
                    // opaque white, 0xFFFFFFFF, logs as -1.
                    Log.d("color", selectedColor.toString())
                }
                .setNegativeButton("cancel", BackgroundUnsetCancelListener)
                .build()
                .show()
        } else {
            // With a non-zero stored background, the picker opens on that stored colour.
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .showLightnessSlider(true)
                .initialColor(Constants.background)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(BackgroundStoredColorListener)
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    Background_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)

                    Constants.editor!!.putInt(Constants.KEY_CLOCK_BACKGROUND, selectedColor)
                    Constants.editor!!.commit()
                }
                .setNegativeButton("cancel", BackgroundStoredCancelListener)
                .build()
                .show()
        }
    }

    fun ShowForDial() {
        // When the stored dial colour is 0, the picker opens at a fixed opaque starting colour
        // instead of the stored one. The same pattern is used for the second and minute needles.
        if (Constants.dial_color_ == 0) {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .showLightnessSlider(true)
                .initialColor(Color.WHITE)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(DialUnsetColorListener)
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    dial_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
                    // Written under KEY_DIAL_COLOR, the same key UpdateSettings reads on the next
                    // load.
                    Constants.editor!!.putInt(Constants.KEY_DIAL_COLOR, selectedColor)
                    Constants.editor!!.commit()
                }
                .setNegativeButton("cancel", DialUnsetCancelListener)
                .build()
                .show()
        } else {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .showLightnessSlider(true)
                .initialColor(Constants.dial_color_)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(DialStoredColorListener)
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    dial_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
                    Constants.editor!!.putInt(Constants.KEY_DIAL_COLOR, selectedColor)
                    Constants.editor!!.commit()
                }
                .setNegativeButton("cancel", DialStoredCancelListener)
                .build()
                .show()
        }
    }

    /**
     * An unset second-needle colour opens the picker at opaque red.
     */
    fun ShowForSeccond() {
        if (Constants.secconds_needle_color == 0) {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .showLightnessSlider(true)
                .initialColor(Color.RED)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(SecondNeedleUnsetColorListener)
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    seccond_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
                    // Only the swatch and storage change here; the Constants field that picks the
                    // start colour is refreshed by UpdateSettings.
                    Constants.editor!!.putInt(Constants.KEY_SECOND_NEEDLE_COLOR, selectedColor)
                    Constants.editor!!.commit()
                }
                .setNegativeButton("cancel", SecondNeedleUnsetCancelListener)
                .build()
                .show()
        } else {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .showLightnessSlider(true)
                .initialColor(Constants.secconds_needle_color)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(SecondNeedleStoredColorListener)
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    seccond_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
                    Constants.editor!!.putInt(Constants.KEY_SECOND_NEEDLE_COLOR, selectedColor)
                    Constants.editor!!.commit()
                }
                .setNegativeButton("cancel", SecondNeedleStoredCancelListener)
                .build()
                .show()
        }


    }

    fun ShowForMinut() {
        // An unset minute-needle colour opens the picker at opaque white, like the dial.
        if (Constants.minuts_needle_color == 0) {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .showLightnessSlider(true)
                .initialColor(Color.WHITE)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(MinuteNeedleUnsetColorListener)
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    minute_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
                    Constants.editor!!.putInt(Constants.KEY_MINUTE_NEEDLE_COLOR, selectedColor)
                    Constants.editor!!.commit()
                }
                .setNegativeButton("cancel", MinuteNeedleUnsetCancelListener)
                .build()
                .show()
        } else {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .showLightnessSlider(true)
                .initialColor(Constants.minuts_needle_color)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(MinuteNeedleStoredColorListener)
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    minute_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
                    Constants.editor!!.putInt(Constants.KEY_MINUTE_NEEDLE_COLOR, selectedColor)
                    Constants.editor!!.commit()
                }
                .setNegativeButton("cancel", MinuteNeedleStoredCancelListener)
                .build()
                .show()
        }
    }

    fun ShowForHour() {
        // An unset hour colour opens the picker at opaque white. This picker has no lightness
        // slider.
        ColorPickerDialogBuilder
            .with(this)
            .setTitle("Choose color")
            .initialColor(if (Constants.hour_needle_color != 0) Constants.hour_needle_color else Color.WHITE)
            .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
            .density(12)
            .setOnColorSelectedListener(HourNeedleColorListener)
            .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                hour_color.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)

                // Only the swatch and storage are updated here; Constants.hour_needle_color, which
                // chooses this picker's start colour, is refreshed by UpdateSettings.
                Constants.editor!!.putInt(Constants.KEY_HOUR_NEEDLE_COLOR, selectedColor)
                Constants.editor!!.commit()
            }
            .setNegativeButton("cancel", HourNeedleCancelListener)
            .build()
            .show()
    }

    /**
     * Each read uses the current Constants value as its default, so a key never written leaves
     * that field unchanged. A null string result becomes "" through the elvis operator.
     */
    fun UpdateSettings() {
        Constants.clock_size = Constants.sharedPreferences!!.getInt(Constants.KEY_CLOCK_SIZE, Constants.clock_size)
        Constants.background = Constants.sharedPreferences!!.getInt(Constants.KEY_CLOCK_BACKGROUND, Constants.background)
        Constants.dial_color_ = Constants.sharedPreferences!!.getInt(Constants.KEY_DIAL_COLOR, Constants.dial_color_)
        Constants.secconds_needle_color =
            Constants.sharedPreferences!!.getInt(Constants.KEY_SECOND_NEEDLE_COLOR, Constants.secconds_needle_color)
        Constants.minuts_needle_color =
            Constants.sharedPreferences!!.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Constants.minuts_needle_color)
        Constants.hour_needle_color =
            Constants.sharedPreferences!!.getInt(Constants.KEY_HOUR_NEEDLE_COLOR, Constants.hour_needle_color)
        Constants.time_format = Constants.sharedPreferences!!.getString(Constants.KEY_TIME_FORMAT, Constants.time_format) ?: ""
        Constants.double_tab = Constants.sharedPreferences!!.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)
        Constants.vibrate_alarm =
            Constants.sharedPreferences!!.getBoolean(Constants.KEY_VIBRATE_ON_ALARM, Constants.vibrate_alarm)
        Constants.show_date = Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)
        Constants.show_secconds_needle =
            Constants.sharedPreferences!!.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)

        // SeekBar clamps progress to 0..max, so a stored size above max shows as a full bar and a
        // reset size of 0 shows an empty one.
        seekBar.progress = Constants.clock_size
        // Zero is the unset marker for every colour. No filter is applied then, and the swatch
        // keeps the colours of its layout drawable.
        if (Constants.background != 0) {
            Background_color.setColorFilter(Constants.background, PorterDuff.Mode.SRC_IN)
        }
        if (Constants.dial_color_ != 0) {
            dial_color.setColorFilter(Constants.dial_color_, PorterDuff.Mode.SRC_IN)
        }
        if (Constants.secconds_needle_color != 0){
            seccond_color.setColorFilter(Constants.secconds_needle_color, PorterDuff.Mode.SRC_IN)
        }
        if (Constants.minuts_needle_color != 0){
            minute_color.setColorFilter(Constants.minuts_needle_color, PorterDuff.Mode.SRC_IN)
        }
        if (Constants.hour_needle_color != 0) {
            hour_color.setColorFilter(Constants.hour_needle_color, PorterDuff.Mode.SRC_IN)
        }

        // An empty format is treated as 12-hour: the in-memory value becomes "12" and radio12 is
        // checked, but nothing is written to storage. A stored "24" checks radio24.
        if (Constants.time_format != "" && Constants.time_format != null) {
            if (Constants.time_format == "24") {
                radio24.isChecked = true
            }
        } else {
            Constants.time_format = "12"
            radio12.isChecked = true
        }

        if (Constants.vibrate_alarm) {
            vibrate_on_switch.isChecked = true
        } else {
            vibrate_on_switch.isChecked = false
        }

        if (Constants.show_secconds_needle) {
            show_seccond_check.isChecked = false
        } else {
            show_seccond_check.isChecked = true
        }

        if (Constants.show_date) {
            show_date_switch.isChecked = false
        } else {
            show_date_switch.isChecked = true
        }
        if (Constants.double_tab) {
            double_tab_switch.isChecked = false
        } else {
            double_tab_switch.isChecked = true
        }
    }

    fun showAlert() {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure?\n do you want to reset new_clock.")
        // Yes resets storage only. The views on this screen and the Constants fields keep their
        // current values until UpdateSettings runs again in a later onCreate.
        builder.setPositiveButton("Yes") { dialog, id ->
            // OK button pressed
            resetPreferences()
            dialog.cancel()
        }
        builder.setNegativeButton("Cancel", CancelDialogListener)
        // Because the dialog is not cancelable, back or an outside tap cannot dismiss it; only Yes
        // or Cancel close it.
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Writes eleven keys, each followed by its own synchronous commit, so keys already committed
     * stay reset even if a later step fails. Colours and clock size go to 0, the unset marker.
     * Booleans go to false, which the inverted controls show as checked. The time format goes to
     * "12".
     */
    fun resetPreferences() {
        Constants.editor!!.putInt(Constants.KEY_CLOCK_SIZE, 0)
        Constants.editor!!.commit()
        Constants.editor!!.putInt(Constants.KEY_CLOCK_BACKGROUND, 0)
        Constants.editor!!.commit()
        Constants.editor!!.putInt(Constants.KEY_DIAL_COLOR, 0)
        Constants.editor!!.commit()
        Constants.editor!!.putBoolean(Constants.KEY_DOUBLR_TAB, false)
        Constants.editor!!.commit()
        Constants.editor!!.putString(Constants.KEY_TIME_FORMAT, "12")
        Constants.editor!!.commit()
        Constants.editor!!.putBoolean(Constants.KEY_VIBRATE_ON_ALARM, false)
        Constants.editor!!.commit()
        Constants.editor!!.putBoolean(Constants.KEY_SHOW_DATE, false)
        Constants.editor!!.commit()
        Constants.editor!!.putBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, false)
        Constants.editor!!.commit()
        Constants.editor!!.putInt(Constants.KEY_SECOND_NEEDLE_COLOR, 0)
        Constants.editor!!.commit()
        Constants.editor!!.putInt(Constants.KEY_MINUTE_NEEDLE_COLOR, 0)
        Constants.editor!!.commit()
        Constants.editor!!.putInt(Constants.KEY_HOUR_NEEDLE_COLOR, 0)
        Constants.editor!!.commit()
    }

    /**
     * When bp.isPurchased is false for purchase_ad_key, all three banners become visible and load
     * one shared AdRequest; otherwise all three are hidden.
     */
    private fun showBannerAd() {
        if (!bp.isPurchased(resources.getString(R.string.purchase_ad_key))) {
            adView1.visibility = View.VISIBLE

            adView2.visibility = View.VISIBLE
            adView3.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            adView1.loadAd(adRequest)
            adView2.loadAd(adRequest)
            adView3.loadAd(adRequest)
        } else {
            adView1.visibility = View.GONE
            adView2.visibility = View.GONE
            adView3.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow starts MainActivity and finishes this screen instead of
        // navigating up; other items fall through to the default handling.
        return if (item.itemId == android.R.id.home) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // After the default back handling, MainActivity is started explicitly, so back lands there
        // whatever was below this screen in the task.
        super.onBackPressed()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

}
