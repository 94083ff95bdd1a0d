/*
 * Checks how the main and settings screens show ads, depending on the network and on whether the
 * remove-ads product is owned. Each test starts from reset constants and ends by clearing
 * BillingProcessor.owned, so a product added in one test never marks the next one as paid. The
 * tests read a toast "Ad" as a shown interstitial or gift ad. They read a toast starting "Purchase
 * unavailable:" as a refused request to buy the product.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import billing.BillingProcessor
import com.drameto.clock.digital.analog.live.wallpaper.activity.MainActivity
import com.drameto.clock.digital.analog.live.wallpaper.activity.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The remove-ads product id comes from the same string resource that BaseActivity.perchaseNow
     * buys, so the expected toast text always names it.
     */
    private val product get() = app.getString(R.string.purchase_ad_key)

    @Before
    fun setUp() = resetConstants()

    @After
    fun tearDown() = BillingProcessor.owned.clear()

    private fun launchMain(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun launchSettings() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private fun visibility(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun unpaidShowsBannersAndInterstitials() {
        val main = launchMain()
        assertEquals(View.VISIBLE, visibility(main, R.id.adView))
        assertEquals(View.VISIBLE, visibility(main, R.id.ad_remove))
        // No toast at launch: an unpaid start shows no interstitial on its own.
        assertNull(ShadowToast.getLatestToast())
        main.findViewById<View>(R.id.setting_).performClick()
        // Opening settings first shows an interstitial, seen here as the "Ad" toast.
        assertEquals("Ad", ShadowToast.getTextOfLatestToast())

        val settings = launchSettings()
        for (id in listOf(R.id.adView1, R.id.adView2, R.id.adView3)) assertEquals(View.VISIBLE, visibility(settings, id))
        settings.findViewById<View>(R.id.remove_ads).performClick()
        // Remove ads asks to buy the product, and the request ends in the unavailable toast.
        assertEquals("Purchase unavailable: $product", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removeAdsDialogAsksToBuyOrCloses() {
        val main = launchMain()
        main.findViewById<View>(R.id.ad_remove).performClick()
        // The latest AlertDialog must be the one ad_remove just opened, and it carries its own
        // banner.
        var dialog: Dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.adView1).visibility)
        dialog.findViewById<View>(R.id.cancel).performClick()
        assertFalse(dialog.isShowing)
        // Cancel closes the dialog without a purchase request, so no toast appears.
        assertNull(ShadowToast.getLatestToast())

        main.findViewById<View>(R.id.ad_remove).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.open).performClick()
        // Open both closes the dialog and asks to buy, which ends in the unavailable toast.
        assertFalse(dialog.isShowing)
        assertEquals("Purchase unavailable: $product", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ownedProductHidesBannersAndSkipsInterstitialsButNotTheGift() {
        // The product must be owned before launch, because the screens check it while they are set
        // up.
        BillingProcessor.owned.add(product)
        val main = launchMain()
        assertEquals(View.GONE, visibility(main, R.id.adView))
        assertEquals(View.GONE, visibility(main, R.id.ad_remove))
        main.findViewById<View>(R.id.setwallpaper_).performClick()
        // Zero toasts: for a paid user, setting the wallpaper skips the interstitial.
        assertEquals(0, ShadowToast.shownToastCount())
        main.findViewById<View>(R.id.ad).performClick()
        // The gift button still shows an ad, whether the product is owned or not.
        assertEquals("Ad", ShadowToast.getTextOfLatestToast())

        val settings = launchSettings()
        for (id in listOf(R.id.adView1, R.id.adView2, R.id.adView3)) assertEquals(View.GONE, visibility(settings, id))
        settings.findViewById<View>(R.id.remove_ads).performClick()
        // There is still one toast, the gift's, so remove_ads makes no purchase request once the
        // product is owned.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun offlineHidesTheBanners() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(View.GONE, visibility(launchMain(), R.id.adView))
        val settings = launchSettings()
        for (id in listOf(R.id.adView1, R.id.adView2, R.id.adView3)) assertEquals(View.GONE, visibility(settings, id))
    }
}
