/*
 * Writes the success or error code of an AppsFlyer af_login request to DebugLog and does nothing
 * more.
 */
package app.auth

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.app.cache.DebugLog

class LoginListener : AppsFlyerRequestListener {
    override fun onSuccess() {
        DebugLog.log("af_login onSuccess")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        DebugLog.log("af_login onError：$errorCode：$errorDesc")
    }
}
