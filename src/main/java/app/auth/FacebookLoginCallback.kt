/*
 * Receives the Facebook SDK's login result. A cancel or an error is posted to the LoginSession
 * handler as message 10007, with a text under bundle key "1". A success passes the access token to
 * the manager's requestProfile for the next step.
 */
package app.auth

import android.os.Bundle
import android.os.Message
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.sdk.core.LoginSession
import com.app.cache.DebugLog

class FacebookLoginCallback(private val manager: FacebookLoginManager) :
    FacebookCallback<LoginResult> {

    override fun onCancel() {
        DebugLog.log("facebook onCancel: ")
        // Report the unfinished login back to the SDK handler.
        Message().apply {
            what = 10007
            data = Bundle().apply {
                putString("1", "cancel login")
            }
            LoginSession.instance.handler.sendMessage(this)
        }
    }

    override fun onError(error: FacebookException) {
        DebugLog.log("facebook onError: $error")
        Message().apply {
            what = 10007
            data = Bundle().apply {
                // The error text is built with a string template, so an error with no message
                // shows the word null.
                putString("1", "login failure：${error.message}")
            }
            LoginSession.instance.handler.sendMessage(this)
        }
    }

    override fun onSuccess(result: LoginResult) {
        DebugLog.log("facebook onSuccess: $result")
        manager.requestProfile(result.accessToken)
    }

}
