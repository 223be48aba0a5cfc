/*
 * On a successful setup response it stores urlConfig, initializes payments, binds the Facebook
 * login manager and the LINE API client to the current activity, starts the async config fetch and
 * FCM token request, and posts 10004 if loggingIn is set. On failure it posts 10002 after 100 ms.
 */
package com.sdk.core

import app.auth.FacebookLoginCallback
import app.auth.FacebookLoginManager
import app.auth.LineLoginManager
import app.auth.PaymentManager
import com.app.cache.AppHelper
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.linecorp.linesdk.api.LineApiClientBuilder
import org.json.JSONObject

internal class LoginSetupCallback(
    private val session: LoginSession
) : (String, Boolean) -> Unit {

    override fun invoke(response: String, resp: Boolean) {
        if (resp) {
            val json1 = JSONObject(response)
            session.urlConfig = json1.getJSONObject(session.keyNames!![86])

            PaymentManager.getInstance().initialize(session.activity!!)

            //FB
            val facebook = FacebookLoginManager.getInstance()
            facebook.activity = session.activity!!
            facebook.callbackManager = CallbackManager.Factory.create()
            facebook.loginManager = LoginManager.getInstance()
            // registerCallback uses the CallbackManager created just above, so both fields must be
            // assigned before this call.
            facebook.loginManager.registerCallback(facebook.callbackManager, FacebookLoginCallback(facebook))

            //LINE
            val line = LineLoginManager.getInstance()
            line.activity = session.activity!!
            // The LINE client is built from line.activity, which is assigned on the line above, so
            // those two steps must stay in this order.
            line.apiClient = LineApiClientBuilder(
                line.activity!!,
                LoginSession.getInstance().keyNames!![26]
            ).build()
            session.fetchConfigAsync()


            AppHelper.getInstance().requestFcmToken()

            if (session.loggingIn) {
                session.handler.sendEmptyMessage(10004)
            }

        } else {
            session.handler.sendEmptyMessageDelayed(10002, 100)
        }
    }
}
