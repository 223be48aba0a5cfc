/*
 * Writes the outcome of an AppsFlyer request to DebugLog, prefixed by the label held at
 * keyNames[52] in LoginSession.
 */
package app.auth

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.sdk.core.LoginSession
import com.app.cache.DebugLog

class ShareEventListener : AppsFlyerRequestListener {
    override fun onSuccess() {
        DebugLog.log(LoginSession.instance.keyNames!![52] + " onSuccess")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        DebugLog.log(LoginSession.instance.keyNames!![52] + " onError：$errorCode：$errorDesc")
    }
}
