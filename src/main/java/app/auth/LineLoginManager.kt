package app.auth

import android.app.Activity
import com.google.gson.Gson
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.sdk.core.LoginSession
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LineLoginManager {

    var apiClient: LineApiClient? = null
    // Request code used when starting the LINE login activity.
    val requestCode = 524163
    var activity: Activity? = null
    var pendingLogin = false
    /**
     * A single thread runs profile fetches and logouts one at a time, in submission order, off the
     * caller's thread.
     */
    var executor: ExecutorService? = Executors.newSingleThreadExecutor()

    companion object {
        private var instance: LineLoginManager? = null

        fun getInstance(): LineLoginManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = LineLoginManager()
                    }
                }
            }
            return instance!!
        }

        // Verifies the current token and stores the LINE profile for the SDK login flow.
        private fun fetchProfile(manager: LineLoginManager) {
            // apiClient must be set before requestProfile, or the !! on the result throws on the
            // executor thread.
            val result = manager.apiClient?.verifyToken()
            if (result!!.isSuccess) {
                // A failed profile request is reported as a failed login, like a failed verification.
                val responseData = manager.apiClient?.profile?.responseData
                    ?: run { LoginSession.instance.handler.sendEmptyMessage(10008); return }
                val session = LoginSession.instance
                // Cleared first so that no field from an earlier login survives into this one.
                val map = if (manager.pendingLogin) session.lineMap else session.guestMap
                map.clear()
                map.apply {
                    this[session.keyNames!![66]] = responseData.userId
                    this[session.keyNames!![67]] = "line"
                    this[session.keyNames!![62]] = responseData.displayName
                }

                // The profile JSON and the access token are packed into one JSON string, stored as
                // a single entry of that map.
                val tokenMap = HashMap<String, String>()
                tokenMap[session.keyNames!![80]] = Gson().toJson(responseData)
                tokenMap[session.keyNames!![81]] =
                    manager.apiClient?.currentAccessToken?.responseData!!.tokenString

                map.apply {
                    this[session.keyNames!![65]] = Gson().toJson(tokenMap)
                }
                // 10005 reports a LINE profile for a pending bind (kept in lineMap), 10006 a LINE
                // login (kept in guestMap), and 10008 that token verification or the profile failed.
                session.handler.sendEmptyMessage(if (manager.pendingLogin) 10005 else 10006)
            } else {
                LoginSession.instance.handler.sendEmptyMessage(10008)
            }
        }

        private fun performLogout(manager: LineLoginManager) {
            manager.apiClient?.logout()
        }
    }

    fun requestProfile() {
        // The executor is recreated when it has been cleared, so a call after that still runs.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
        executor!!.execute({ fetchProfile(this) })
    }

    fun requestLogout() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
        // Any exception from execute, such as a rejected task, is swallowed, and the logout is
        // then silently skipped.
        try {
            executor!!.execute({
                performLogout(this)
            })
        } catch (_: Exception) {
        }
    }

    /**
     * activity must be set first; requestCode is what the activity result is matched against.
     */
    fun startLogin(pending: Boolean) {
        pendingLogin = pending
        val channelId = LoginSession.instance.keyNames!![26]
        var intent = LineLoginApi.getLoginIntent(
            activity!!, channelId,
            LineAuthenticationParams.Builder().scopes(
                listOf(Scope.PROFILE)
            ).botPrompt(
                LineAuthenticationParams.BotPrompt.normal
            ).build()
        )
        activity!!.startActivityForResult(intent, requestCode)
    }

}
