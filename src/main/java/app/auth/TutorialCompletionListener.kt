/*
 * Writes the success or error code of an AppsFlyer af_tutorial_completion request to DebugLog and
 * takes no other action.
 */
package app.auth

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.app.cache.DebugLog

class TutorialCompletionListener : AppsFlyerRequestListener {
    override fun onSuccess() {
        DebugLog.log("af_tutorial_completion onSuccess")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        DebugLog.log("af_tutorial_completion onError：$errorCode：$errorDesc")
    }
}
