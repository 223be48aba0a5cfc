/*
 * Completes a guest login: on success it stores gameData, rebuilds guestMap from three values,
 * refreshes, broadcasts and posts 10022; on failure, on the UI thread, the bundle decides between
 * showing login methods and reporting the error.
 */
package com.sdk.core

import android.os.Bundle
import app.dialog.DialogHelper
import com.app.cache.DebugLog
import com.google.gson.Gson
import org.json.JSONObject

internal class LoginResultCallback(
        private val session: LoginSession,
        private val bundle: Bundle?
) : (String, Boolean) -> Unit {

    override fun invoke(response: String, resp: Boolean) {
        session.loggingIn = false
        if (resp) {
            val json1 = JSONObject(response)
            session.gameData = json1.getJSONObject(session.keyNames!![86])
            // guestMap is emptied first so no entries from an earlier account remain beside the
            // three new ones.
            session.guestMap.clear()
            session.guestMap[session.keyNames!![66]] = session.gameData!!.getJSONObject(session.keyNames!![79]).getString(session.keyNames!![138])
            session.guestMap[session.keyNames!![67]] = "guest"
            // Gson serializes a String here, so the stored value is a JSON string literal with
            // surrounding quotes and escapes.
            session.guestMap[session.keyNames!![65]] = Gson().toJson(session.gameData!!.getJSONObject(session.keyNames!![79]).getString(session.keyNames!![81]))
            session.refreshState()
            session.broadcastLogin()
            session.handler.sendEmptyMessage(10022)

        } else {
            session.activity?.runOnUiThread { handleLoginResult(bundle, session,response) }
        }
    }

    private fun handleLoginResult(bundle: Bundle?, session: LoginSession,response: String) {
        // Requires a non-null bundle: with null the safe call yields null and the !! throws.
        if (bundle?.getBoolean("2")!!) {
            DialogHelper.getInstance().showLoginMethods(session.activity!!)
        }else{
            DebugLog.log("login failure："+response)
            if (session.loginCallback != null) {
                session.loginCallback!!.invoke(false,"login failure："+response,null)
            }
        }
    }

}
