/*
 * Logs an AppsFlyer request outcome under a label given at construction, so one class can serve
 * any event name.
 */
package app.auth

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.app.cache.DebugLog

/**
 * Uses label as the log label.
 */
internal class ElementEventListener (
    private val label: String
)
    : AppsFlyerRequestListener {

    override fun onSuccess() {
        DebugLog.log(label + " onSuccess")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        DebugLog.log(label + " onError：$errorCode：$errorDesc")
    }
}
