/*
 * Dismisses the loading dialog, then, if the response's nested object has both required fields,
 * posts them as a new request answered by LoginResponseCallback; if either field is missing it
 * stops without notice, and on failure it toasts the response.
 */
package com.sdk.core

import app.dialog.DialogHelper
import com.app.cache.ApiClient
import com.app.cache.ToastHelper
import org.json.JSONObject

internal class SocialAccountCallback(
        private val session: LoginSession
) : (String, Boolean) -> Unit {

    override fun invoke(response: String, resp: Boolean) {
        // Dismissing before checking resp closes the loading dialog on both success and failure.
        DialogHelper.getInstance().dismissLoading(session.activity!!)
        if (resp) {
            val json1 = JSONObject(response)
            val json2 = json1.getJSONObject(session.keyNames!![86])
            if (json2.has(session.keyNames!![133])) {
                if (json2.has(session.keyNames!![89])) {
                    val params = HashMap<String, Any>()
                    params[session.keyNames!![133]] = json2.getString(session.keyNames!![133])
                    params[session.keyNames!![89]] = json2.getString(session.keyNames!![89])

                    ApiClient.getInstance().post(
                        session.buildPath(41),
                        ApiClient.getInstance().buildPayload(session.activity!!, params),
                        LoginResponseCallback(session, params)
                    )
                }
            }
        } else {
            ToastHelper.getInstance().showToast(response)
        }
    }

}
