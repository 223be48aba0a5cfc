/*
 * Runs a Facebook login and copies the resulting profile into LoginSession. startLogin records
 * whether this is a registration and opens the login with public_profile and email permissions.
 * requestProfile then asks the Graph API for profile fields without blocking. When the reply
 * arrives, handleProfileResponse fills lineMap when registering or guestMap otherwise, and then
 * signals LoginSession's handler with 10005 or 10006. Both activity and loginManager are lateinit
 * and must be set before startLogin.
 */
package app.auth

import android.app.Activity
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.sdk.core.LoginSession
import org.json.JSONObject

class FacebookLoginManager {
    lateinit var activity: Activity
    /**
     * Set by startLogin and read when the Graph reply arrives, which links the two steps; a new
     * startLogin before that reply changes which map gets it.
     */
    private var registering = false
    var callbackManager: CallbackManager? = null
    lateinit var loginManager: LoginManager

    fun startLogin(registering: Boolean) {
        this.registering = registering
        loginManager.logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    fun requestProfile(token: AccessToken) {
        // The callback runs when the request completes; data is null on failure, and that case is
        // handled below.
        val request = GraphRequest.newMeRequest(token) { data, response ->
            handleProfileResponse(token, data, response)
        }

        val parameters = Bundle()
        parameters.putString(
            "fields",
            "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,last_name"
        )
        request.parameters = parameters
        request.executeAsync()
    }

    private fun handleProfileResponse(token: AccessToken, data: JSONObject?, response: GraphResponse?) {
        // Both branches write the same keys and differ only in the target map and the message
        // code.
        if (registering) {
            // Cleared first so that values from an earlier login do not remain when the new reply
            // lacks them.
            LoginSession.instance.lineMap.clear()
            if (data != null) {
                // The field is copied only when present, because getString would throw for an
                // absent key.
                if (data.has(LoginSession.instance.keyNames!![61])) {
                    LoginSession.instance.lineMap[LoginSession.instance.keyNames!![62]] =
                        data.getString(LoginSession.instance.keyNames!![61])
                }
                if (data.has(LoginSession.instance.keyNames!![63])) {
                    LoginSession.instance.lineMap[LoginSession.instance.keyNames!![64]] =
                        data.getString(LoginSession.instance.keyNames!![63])
                }
                LoginSession.instance.lineMap[LoginSession.instance.keyNames!![65]] =
                    Gson().toJson(data)
            } else {
                // Without profile data the token itself is serialized, so key [65] always holds
                // something.
                LoginSession.instance.lineMap[LoginSession.instance.keyNames!![65]] =
                    Gson().toJson(token)
            }
            LoginSession.instance.lineMap[LoginSession.instance.keyNames!![66]] =
                token.userId
            LoginSession.instance.lineMap[LoginSession.instance.keyNames!![67]] = "facebook"
            // Sent only after the map is filled, so whatever the handler does with it sees
            // complete data.
            LoginSession.instance.handler.sendEmptyMessage(10005)
        } else {
            LoginSession.instance.guestMap.clear()
            if (data != null) {
                if (data.has(LoginSession.instance.keyNames!![61])) {
                    LoginSession.instance.guestMap[LoginSession.instance.keyNames!![62]] =
                        data.getString(LoginSession.instance.keyNames!![61])
                }
                if (data.has(LoginSession.instance.keyNames!![63])) {
                    LoginSession.instance.guestMap[LoginSession.instance.keyNames!![64]] =
                        data.getString(LoginSession.instance.keyNames!![63])
                }
                LoginSession.instance.guestMap[LoginSession.instance.keyNames!![65]] =
                    Gson().toJson(data)
            } else {
                LoginSession.instance.guestMap[LoginSession.instance.keyNames!![65]] =
                    Gson().toJson(token)
            }
            LoginSession.instance.guestMap[LoginSession.instance.keyNames!![66]] =
                token.userId
            LoginSession.instance.guestMap[LoginSession.instance.keyNames!![67]] = "facebook"
            LoginSession.instance.handler.sendEmptyMessage(10006)
        }
    }

    companion object {
        private var sharedInstance: FacebookLoginManager? = null

        @JvmName("getManager")
        fun getInstance() = instance

        val instance: FacebookLoginManager
            get() {
                if (sharedInstance == null) {
                    synchronized(this) {
                        if (sharedInstance == null) {
                            sharedInstance = FacebookLoginManager()
                        }
                    }
                }
                return sharedInstance!!
            }
    }
}
