/*
 * Sends sign-up and purchase events to Firebase Analytics through one shared instance. Each log
 * method starts from buildEventBundle, adds its own fields and then calls analytics.logEvent. The
 * common parameter names come from LoginSession.keyNames, which must be non-null. analytics is
 * assigned from outside and must be set before any log call, or the lateinit read throws.
 */
package app.auth

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.sdk.core.LoginSession
import com.app.cache.ApiClient

class FirebaseAnalyticsHelper {

    lateinit var analytics: FirebaseAnalytics

    // Common parameters attached to every analytics event.
    fun buildEventBundle(): Bundle {
        return Bundle().apply {
            // If gameData is null, the safe calls store null for this parameter instead of
            // throwing.
            putString(
                LoginSession.instance.keyNames!![75],
                LoginSession.instance.gameData?.getJSONObject(LoginSession.instance.keyNames!![79])
                    ?.getString(LoginSession.instance.keyNames!![138])
            )
            putString(LoginSession.instance.keyNames!![76], LoginSession.instance.keyNames!![18])
            putString(LoginSession.instance.keyNames!![77], ApiClient.instance.getOrCreateDeviceId())
            putString(LoginSession.instance.keyNames!![78], LoginSession.instance.advertisingInfo?.id)
        }
    }

    fun logSignUp() {
        val bundle = buildEventBundle()
        // A missing guestMap entry still gives a string, because toString on null yields "null".
        bundle.putString(
            "method",
            LoginSession.instance.guestMap[LoginSession.instance.keyNames!![67]].toString()
        )
        analytics.logEvent("sign_up", bundle)
    }

    fun logPurchase(productId: String, amount: String, orderNo: String) {
        val bundle = buildEventBundle()
        bundle.putString("affiliation", "Google Store")
        bundle.putString("currency", LoginSession.instance.keyNames!![54])
        bundle.putString("item_id", productId)
        bundle.putDouble("value", amount.toDouble() / 100)
        bundle.putString("transaction_id", orderNo)
        analytics.logEvent("purchase", bundle)
    }

    companion object {
        private var instance: FirebaseAnalyticsHelper? = null

        /**
         * The instance is created on the first call; the second null check inside the lock stops a
         * thread that waited for the lock from creating another one.
         */
        fun getInstance(): FirebaseAnalyticsHelper {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FirebaseAnalyticsHelper()
                    }
                }
            }
            return instance!!
        }
    }
}
