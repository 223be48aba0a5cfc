/*
 * Sets session.serverConfig from the response's nested object, or on failure from a fallback
 * object holding 0 and an empty string, then posts message 10022 in both cases.
 */
package com.sdk.core

import org.json.JSONObject

internal class GuestAccountCallback(
    private val session: LoginSession
) : (String, Boolean) -> Unit {

    override fun invoke(response: String, resp: Boolean) {
        if (resp) {
            val json1 = JSONObject(response)
            session.serverConfig = json1.getJSONObject(session.keyNames!![86])
        } else {
            val map0 = HashMap<Any,Any>()
            map0[session.keyNames!![190]] = 0
            map0[session.keyNames!![191]] = ""
            session.serverConfig = JSONObject(map0)
        }
        session.handler.sendEmptyMessage(10022)
    }
}
