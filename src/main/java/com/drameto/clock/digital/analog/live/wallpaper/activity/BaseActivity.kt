package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.content.Context
import android.support.v7.app.AppCompatActivity

import billing.BillingProcessor
import com.drameto.clock.digital.analog.live.wallpaper.R

/**
 * Base of the app's AppCompat screens: holds the billing client that the ad checks and the
 * remove-ads purchase go through. Subclasses set their own content view.
 */
abstract class BaseActivity : AppCompatActivity() {

    private var billing: BillingProcessor? = null

    /**
     * Usable before initializeBillingProcess, which SettingActivity never calls.
     */
    val bp: BillingProcessor
        get() = billing ?: BillingProcessor(this).also { billing = it }

    abstract fun getLayoutResourceId(): Int

    fun initializeBillingProcess(context: Context) {
        billing = BillingProcessor(context)
    }

    /**
     * Asks the store to buy the remove-ads product.
     */
    fun perchaseNow() {
        bp.purchase(this, getString(R.string.purchase_ad_key))
    }
}
