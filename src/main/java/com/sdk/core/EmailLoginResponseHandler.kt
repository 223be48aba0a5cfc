/*
 * Handles the reply to an email login. Both outcomes clear loggingIn and dismiss the loading
 * dialog. On failure, bundle flag "3" picks between the login-methods dialog and a toast of the
 * raw response. On success, the JSON data goes into gameData and guestMap, two PrefsStore entries
 * are written, and the session is reset, notified and sent message 10022.
 */
package com.sdk.core

import android.os.Bundle
import app.dialog.DialogHelper
import com.app.cache.PrefsStore
import com.app.cache.ToastHelper
import com.google.gson.Gson
import org.json.JSONObject

internal class EmailLoginResponseHandler(
    private val session: LoginSession,
    private val params: HashMap<String, Any?>,
    private val bundle: Bundle?
) : Function2<String, Boolean, Unit> {
    override fun invoke(response: String, success: Boolean) {
        handleLoginResponse(response, success)
    }

    fun handleLoginResponse(response: String, success: Boolean) {
        // loggingIn is cleared and the loading dialog dismissed before success is checked, so both
        // also happen on failure.
        session.loggingIn = false
        DialogHelper.getInstance().dismissLoading(session.activity!!)
        if (!success) {
            // The failure message shown is the raw response string.
            session.activity?.runOnUiThread { handleAccountResult(bundle, session, response) }
            return
        }
        val json = JSONObject(response)
        val keyNames = session.keyNames!!
        // getJSONObject throws JSONException when the key is missing, so a reply without this
        // object stops before guestMap is touched.
        session.gameData = json.getJSONObject(keyNames[86])
        // Clearing first means no entry from an earlier login survives next to the four written
        // below.
        session.guestMap.clear()
        session.guestMap[keyNames[66]] =
            session.gameData!!.getJSONObject(keyNames[79]).getString(keyNames[138])
        session.guestMap[keyNames[67]] = "email"
        // Gson serialises the string as a JSON string literal, so abc is stored with surrounding
        // quotes and any escaping.
        session.guestMap[keyNames[65]] = Gson().toJson(session.gameData!!.getJSONObject(keyNames[79]).getString(keyNames[81]))
        // The !! throws NullPointerException when params has no value for this key.
        session.guestMap[keyNames[64]] = params[keyNames[63]]!!
        // A null bundle or a missing "2" entry throws NullPointerException here.
        val string = bundle?.getString("2")!!
        // Both branches store the same keyNames[29] value. Only "1" stores the keyNames[89] param
        // under keyNames[30], and any other value clears it to an empty string.
        if ("1" == string) {
            PrefsStore.getInstance().putString(
                keyNames[29], "${params[keyNames[63]]}"
            )
            PrefsStore.getInstance().putString(
                keyNames[30], "${params[keyNames[89]]}"
            )
        } else {
            PrefsStore.getInstance().putString(
                keyNames[29], "${params[keyNames[63]]}"
            )
            PrefsStore.getInstance()
                .putString(keyNames[30], "")
        }
        // These three steps run only after guestMap and both preferences are written.
        LoginSession.resetLoginState(session)
        LoginSession.notifyLoginComplete(session)
        session.handler.sendEmptyMessage(10022)
    }

    companion object {
        private fun handleAccountResult(
            bundle: Bundle?,
            session: LoginSession,
            msg: String
        ) {
            // A null bundle or a missing "3" entry throws NullPointerException, as with key "2"
            // above.
            val issue = bundle?.getBoolean("3")!!
            if (issue) {
                DialogHelper.getInstance().showLoginMethods(session.activity!!)
            } else {
                ToastHelper.getInstance().showToast(msg)
            }
        }
    }
}
