// Stand-in for the Google Mobile Ads banner (not served here; ads are not rebuilt).
// An empty view that takes the banner's place in the layouts and loads nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun loadAd(request: AdRequest) {
    }
}
