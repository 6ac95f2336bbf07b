// Stand-in for the Adjust SDK (an ad-attribution service's client): trackEvent logs the event
// with everything set on it and sends nothing.
package com.adjust.sdk

import android.util.Log

object Adjust {
    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        Log.i("Adjust", "trackEvent $event")
    }
}
