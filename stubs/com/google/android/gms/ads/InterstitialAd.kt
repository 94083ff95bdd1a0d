// Stand-in for the Google Mobile Ads interstitial (not served here; ads are not rebuilt).
// A load is ready at once; showing it puts up a short "Ad" toast in place of the full-screen ad.
package com.google.android.gms.ads

import android.content.Context
import android.widget.Toast

class InterstitialAd(private val context: Context) {

    var adUnitId: String = ""

    var isLoaded: Boolean = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (isLoaded) {
            isLoaded = false
            Toast.makeText(context, "Ad", Toast.LENGTH_SHORT).show()
        }
    }
}
