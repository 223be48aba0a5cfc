/*
 * Reports registration and purchase events to AppsFlyer, each carrying a shared set of parameters
 * drawn from the LoginSession and ApiClient singletons. Both track methods start from
 * buildEventParams, add their own fields, then call logEvent with the application field, so
 * application must be assigned first or the !! throws. The request outcome is only written to
 * DebugLog by the nested listeners. Callers reach one lazily created tracker through the
 * companion.
 */
package app.auth

import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.sdk.core.LoginSession
import com.app.cache.ApiClient
import com.app.cache.DebugLog

class AppsFlyerTracker {
    var application: Application? = null

    fun trackRegistration() {
        val params = buildEventParams()

        // The registration method is read from guestMap under keyNames[49]; a missing entry
        // becomes the text "null" rather than failing.
        params["af_registration_method"] = LoginSession.instance.guestMap[LoginSession.instance.keyNames!![49]].toString()

        AppsFlyerLib.getInstance().logEvent(application!!, "af_complete_registration", params, RegistrationListener())
    }

    fun buildEventParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        // The safe calls stop at a null gameData, and toString then stores the text "null" as the
        // value.
        params[LoginSession.instance.keyNames!![57]] =
            (LoginSession.instance.gameData?.getJSONObject("userentity")?.getString("openid")).toString()
        params[LoginSession.instance.keyNames!![58]] =
            LoginSession.instance.keyNames!![18]
        params[LoginSession.instance.keyNames!![59]] =
            ApiClient.instance.getOrCreateDeviceId()
        params[LoginSession.instance.keyNames!![60]] =
            LoginSession.instance.advertisingInfo?.id.toString()
        return params
    }

    fun trackPurchase(productId: String, amount: String, orderNo: String) {
        val params = buildEventParams()

        params["af_currency"] = LoginSession.instance.keyNames!![54]
        params["af_order_id"] = orderNo
        // The amount arrives in hundredths, so "1999" is sent as 19.99; text that is not a number
        // throws NumberFormatException here.
        params["af_revenue"] = amount.toDouble() / 100
        params["af_content_id"] = productId

        AppsFlyerLib.getInstance().logEvent(application!!, "af_purchase", params, PurchaseListener())
    }

    class RegistrationListener : AppsFlyerRequestListener {
        override fun onSuccess() {
            DebugLog.log("af_complete_registration onSuccess")
        }

        override fun onError(errorCode: Int, errorDesc: String) {
            DebugLog.log("af_complete_registration onError：$errorCode：$errorDesc")
        }
    }

    class PurchaseListener : AppsFlyerRequestListener {
        override fun onSuccess() {
            DebugLog.log("af_purchase onSuccess")
        }

        override fun onError(errorCode: Int, errorDesc: String) {
            DebugLog.log("af_purchase onError：$errorCode：$errorDesc")
        }
    }

    companion object {
        private var sharedInstance: AppsFlyerTracker? = null

        /**
         * Renamed for the JVM because the instance property already produces a getter named
         * getInstance; both return the same object.
         */
        @JvmName("getTracker")
        fun getInstance() = instance

        val instance: AppsFlyerTracker
            get() {
                if (sharedInstance == null) {
                    synchronized(this) {
                        // Checked again under the lock so a caller that waited on it does not
                        // replace an instance made meanwhile.
                        if (sharedInstance == null) {
                            sharedInstance = AppsFlyerTracker()
                        }
                    }
                }
                return sharedInstance!!
            }
    }
}
