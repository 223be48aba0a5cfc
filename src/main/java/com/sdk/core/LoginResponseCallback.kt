/*
 * Parses the login reply text, keeps the parsed object on the session, rebuilds the shared guest
 * map from it, persists two request parameters, then triggers the session's follow-up steps.
 */
package com.sdk.core

import com.google.gson.Gson
import com.app.cache.PrefsStore
import com.app.cache.ToastHelper
import org.json.JSONObject

/**
 * Handles the guest login response: on success it fills the session's guest map, stores the
 * login values and notifies the session's handler; on failure it passes the response on.
 */
class LoginResponseCallback(
    val session: LoginSession,
    val params: HashMap<String, Any>
) : (String, Boolean) -> Unit {
    override fun invoke(response: String, success: Boolean) {
        // A failed request shows the raw response as a toast and leaves session state unchanged.
        if (!success) {
            ToastHelper.getInstance().show(response)
        } else {
            val json: JSONObject = JSONObject(response)
            session.gameData = json.getJSONObject(session.keyNames!!.get(86))
            // Cleared first so entries from an earlier login don't remain; guestMap and loginMap
            // below are this same map.
            session.guestMap.clear()
            val guestMap: HashMap<String, Any> = session.guestMap
            val accountKey: String = session.keyNames!![66]
            val accountValue: String = session.gameData!!.getJSONObject(session.keyNames!!.get(79)).getString(session.keyNames!!.get(138))
            guestMap.put(accountKey, accountValue)
            session.guestMap.put(session.keyNames!!.get(67), "guest")
            val loginMap: HashMap<String, Any> = session.guestMap
            val dataKey: String = session.keyNames!![65]
            val gson: Gson = Gson()
            val userData: JSONObject = session.gameData!!.getJSONObject(session.keyNames!!.get(79))
            // Gson serializes the string value, so it is stored as a quoted, escaped JSON string.
            val dataJson: String = gson.toJson(userData.getString(session.keyNames!!.get(81)))
            loginMap.put(dataKey, dataJson)
            // These values come from the request params, not the response; a missing key is stored
            // as the text null.
            PrefsStore.getInstance().putString(session.keyNames!![42], "${params[session.keyNames!![133]]}")
            PrefsStore.getInstance().putString(session.keyNames!![43], "${params[session.keyNames!![89]]}")
            // Runs only after the map and preferences are written.
            LoginSession.onGuestLogin(session)
            session.fetchConfigAsync()
            session.handler.sendEmptyMessage(10022)
        }
    }
}
