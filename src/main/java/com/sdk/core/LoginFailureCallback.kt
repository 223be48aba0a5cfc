/*
 * Clears loggingIn, then on success stores the nested object as gameData, refreshes and broadcasts
 * the login and posts 10022; on failure it logs and reports false to loginCallback on the UI
 * thread.
 */
package com.sdk.core

import com.app.cache.DebugLog
import org.json.JSONObject

internal class LoginFailureCallback(
        private val session: LoginSession
) : (String, Boolean) -> Unit {

    override fun invoke(response: String, resp: Boolean) {
        session.loggingIn = false
        if (resp) {
            val json1 = JSONObject(response)
            session.gameData = json1.getJSONObject(session.keyNames!![86])
            session.refreshState()
            session.broadcastLogin()
            session.handler.sendEmptyMessage(10022)
        } else {
            DebugLog.log("login failure："+response)
            // If activity is null the whole block is skipped and loginCallback is never called.
            session.activity?.runOnUiThread {
                if (session.loginCallback != null) {
                    session.loginCallback!!.invoke(false,response,null)
                }
            }
        }
    }
}
