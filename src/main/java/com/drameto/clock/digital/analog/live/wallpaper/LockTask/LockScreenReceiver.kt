/*
 * Handles boot and screen on/off broadcasts for the lock screen feature. Each path first reloads
 * the screensaver flag from shared preferences into the global Constants object, and any non-zero
 * value counts as enabled. On boot it starts LockService. On a screen event it copies the clock's
 * appearance settings and today's date texts into Constants, then opens LockScreenActivity in a
 * new task. A failure on either path is shown as a short toast and does not end the receiver.
 */
package com.drameto.clock.digital.analog.live.wallpaper.LockTask

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.drameto.clock.digital.analog.live.wallpaper.Constants
import com.drameto.clock.digital.analog.live.wallpaper.activity.LockScreenActivity

import java.text.SimpleDateFormat
import java.util.Date

class LockScreenReceiver : BroadcastReceiver() {


    /**
     * Replaced by the context of each broadcast as it arrives.
     */
    lateinit var context: Context
    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Constants.sharedPreferences = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            // The value already held in Constants is the fallback when the key has never been
            // saved.
            Constants.screensaver = Constants.sharedPreferences?.getInt(Constants.KEY_SCREEN_SAVER, Constants.screensaver)!!;
            // Zero means the screensaver is off, so boot starts nothing.
            if (Constants.screensaver != 0) {
                try {
                    context.startService(Intent(context, LockService::class.java))
                } catch (e: Exception) {
                    Toast.makeText(context, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (intent.action == Intent.ACTION_SCREEN_OFF || intent.action == Intent.ACTION_SCREEN_ON) {
            try {

                start_lockscreen(context)
            } catch (e: Exception) {
                Toast.makeText(context, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
            }

        }
    }


    private fun start_lockscreen(context: Context) {
        Constants.sharedPreferences = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        Constants.screensaver = Constants.sharedPreferences?.getInt(Constants.KEY_SCREEN_SAVER, Constants.screensaver)!!;

        if (Constants.screensaver != 0) {
            // Runs before startActivity so that Constants hold fresh settings and the current date
            // when the activity opens.
            GetSaredPrefrence();
            val intent = Intent(context, LockScreenActivity::class.java)
            // This flag is needed because a receiver's context is not an activity, so the activity
            // must start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (err: Exception) {
                Toast.makeText(context, "Something Went Wrong.", Toast.LENGTH_SHORT).show()
            }

        }
    }
    fun GetSaredPrefrence() {
        // Each read falls back to the value already in Constants, so a missing key keeps the
        // current setting.
        Constants.background = Constants.sharedPreferences?.getInt(Constants.KEY_CLOCK_BACKGROUND, Constants.background)!!;
        Constants.dial_color_ = Constants.sharedPreferences?.getInt(Constants.KEY_DIAL_COLOR, Constants.dial_color_)!!;
        Constants.secconds_needle_color = Constants.sharedPreferences?.getInt(Constants.KEY_SECOND_NEEDLE_COLOR, Constants.secconds_needle_color)!!;
        Constants.minuts_needle_color = Constants.sharedPreferences?.getInt(Constants.KEY_MINUTE_NEEDLE_COLOR, Constants.minuts_needle_color)!!;
        // An unset hour colour follows the dial colour.
        Constants.hour_needle_color = Constants.sharedPreferences?.getInt(Constants.KEY_HOUR_NEEDLE_COLOR, 0)!!;
        // A stored colour of exactly 0, which is fully transparent black, is also treated as unset
        // and replaced by the dial colour.
        if (Constants.hour_needle_color == 0) Constants.hour_needle_color = Constants.dial_color_;

        Constants.time_format = Constants.sharedPreferences?.getString(Constants.KEY_TIME_FORMAT, Constants.time_format)!!;
        Constants.double_tab = Constants.sharedPreferences?.getBoolean(Constants.KEY_DOUBLR_TAB, Constants.double_tab)!!;
        Constants.vibrate_alarm = Constants.sharedPreferences?.getBoolean(Constants.KEY_VIBRATE_ON_ALARM, Constants.vibrate_alarm)!!;

        Constants.show_date = Constants.sharedPreferences?.getBoolean(Constants.KEY_SHOW_DATE, Constants.show_date)!!;
        Constants.show_secconds_needle = Constants.sharedPreferences?.getBoolean(Constants.KEY_SHOW_SECOND_NEEDLE, Constants.show_secconds_needle)!!;

        // SimpleDateFormat uses the default locale here, so month and weekday names follow the
        // device language.
        var pattern = "MMM,dd,EEE";

        // month, day of month and weekday, trailing empty parts dropped
        var d = SimpleDateFormat(pattern).format(Date());
        // A date such as "Mar,05,Tue" splits into the three parts "Mar", "05" and "Tue".
        var split = d.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray();

        // These indexes expect exactly three parts, in the order month, day of month, weekday.
        Constants.month_of_year = split[0];
        Constants.date_of_month = split[1];
        // Only the weekday is upper-cased, so "Tue" becomes "TUE" while the month keeps its case.
        Constants.day_of_week = split[2].toUpperCase();
    }
}
