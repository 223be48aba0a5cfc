package app.auth

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.sdk.core.SdkMain
import com.app.cache.ApiClient

class FirebaseAnalyticsHelper {

    /**
     * This must be assigned before any log call, or the call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var analytics: FirebaseAnalytics

    // Common parameters attached to every analytics event.
    fun buildEventBundle(): Bundle {
        // A null gameData leaves a null value here; a missing key inside it makes getString throw
        // a JSONException.
        return Bundle().apply {
            putString(
                SdkMain.instance.keyNames!![75],
                SdkMain.instance.gameData?.getJSONObject(SdkMain.instance.keyNames!![79])
                    ?.getString(SdkMain.instance.keyNames!![138])
            )
            putString(SdkMain.instance.keyNames!![76], SdkMain.instance.keyNames!![18])
            putString(SdkMain.instance.keyNames!![77], ApiClient.instance.getOrCreateDeviceId())
            putString(SdkMain.instance.keyNames!![78], SdkMain.instance.advertisingInfo?.id)
        }
    }

    fun logSignUp() {
        val bundle = buildEventBundle()
        bundle.putString(
            "method",
            SdkMain.instance.guestMap[SdkMain.instance.keyNames!![67]].toString()
        )
        analytics.logEvent("sign_up", bundle)
    }

    fun logPurchase(productId: String, amount: String, orderNo: String) {
        val bundle = buildEventBundle()
        bundle.putString("affiliation", "Google Store")
        bundle.putString("currency", SdkMain.instance.keyNames!![54])
        bundle.putString("item_id", productId)
        // amount is taken in hundredths, so "1999" is logged as 19.99; text that is not numeric
        // throws NumberFormatException.
        bundle.putDouble("value", amount.toDouble() / 100)
        bundle.putString("transaction_id", orderNo)
        analytics.logEvent("purchase", bundle)
    }

    companion object {
        private var instance: FirebaseAnalyticsHelper? = null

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
