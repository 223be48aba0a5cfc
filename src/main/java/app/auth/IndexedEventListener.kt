/*
 * Logs an AppsFlyer request outcome under the label at keyNames[55] followed by a one-based
 * number, so index 0 logs as 1.
 */
package app.auth

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.sdk.core.LoginSession
import com.app.cache.DebugLog

class IndexedEventListener (
    private val index: Int
) : AppsFlyerRequestListener {
    override fun onSuccess() {
        DebugLog.log(LoginSession.instance.keyNames!![55] + (index + 1) + " onSuccess")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        DebugLog.log(LoginSession.instance.keyNames!![55] + (index + 1) + " onError：$errorCode：$errorDesc")
    }
}
