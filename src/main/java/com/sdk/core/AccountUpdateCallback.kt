/*
 * Finishes an account update: on success it merges lineMap into guestMap, toasts, blanks two
 * stored preferences, then either calls dismissAll on the UI thread or posts message 10023,
 * depending on loginSuccess; on failure it toasts the response and clears the session.
 */
package com.sdk.core

import app.dialog.DialogHelper
import com.app.cache.PrefsStore
import com.app.cache.ToastHelper

internal class AccountUpdateCallback(
    private val session: LoginSession
) : (String, Boolean) -> Unit {

    override fun invoke(response: String, resp: Boolean) {
        if (resp) {

            session.guestMap.putAll(session.lineMap)

            ToastHelper.getInstance().showToast("success")
            (PrefsStore.getInstance()).putString(session.keyNames!![42],"")
            (PrefsStore.getInstance()).putString(session.keyNames!![43],"")

            if (session.loginSuccess) {
                (PrefsStore.getInstance()).putString(session.keyNames!![39],session.guestMap[session.keyNames!![67]].toString())
                session.activity!!.runOnUiThread { showOnUi(session) }
            }else{
                session.handler.sendEmptyMessage(10023)
            }

        } else {
            ToastHelper.getInstance().showToast(response)
            session.clearSession()
        }
    }

    private fun showOnUi(session: LoginSession) {
        DialogHelper.getInstance().dismissAll(session.activity!!)
    }

}
