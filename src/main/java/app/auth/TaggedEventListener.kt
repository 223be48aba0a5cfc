/*
 * Logs an AppsFlyer request outcome as the label at keyNames[56], an underscore and the given tag,
 * e.g. "label_x onSuccess".
 */
package app.auth

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.sdk.core.LoginSession
import com.app.cache.DebugLog

class TaggedEventListener (
    private val tag: String
)
    : AppsFlyerRequestListener {
    override fun onSuccess() {
        DebugLog.log(LoginSession.instance.keyNames!![56] + "_" + tag + " onSuccess")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        DebugLog.log(LoginSession.instance.keyNames!![56] + "_" + tag + " onError：$errorCode：$errorDesc")
    }
}
