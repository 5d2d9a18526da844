/*
 * Copies the optional string pairs into a Bundle and logs it under the given event name through
 * Firebase Analytics.
 */
package com.telvavo.apparellat

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseController {
    fun log(firebaseAnalytics: FirebaseAnalytics, event: String, data: List<Pair<String, String>>? = null) {
        val bundle = Bundle()
        data?.forEach {
            bundle.putString(it.first, it.second)
        }

        firebaseAnalytics.logEvent(event, bundle)
    }
}
