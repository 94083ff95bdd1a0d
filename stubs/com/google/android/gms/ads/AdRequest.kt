// Stand-in for the Google Mobile Ads request (not served here; ads are not rebuilt).
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
