/*
 * Reports a finished login whatever Boolean it receives. On the UI thread it passes true, "login
 * success" and the map to loginCallback, then sets the session flags.
 */
package com.sdk.core

internal class LoginSuccessHandler(
    private val session: LoginSession,
    private val loginSuccessMap: HashMap<String, Any?>
) : Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
        postLoginSuccess()
    }

    fun postLoginSuccess() {
        session.activity!!.runOnUiThread { invokeLoginCallback(session, loginSuccessMap) }
    }

    companion object {
        private fun invokeLoginCallback(
            session: LoginSession,
            loginSuccessMap: HashMap<String, Any?>
        ) {
            session.loginCallback?.invoke(true, "login success", loginSuccessMap)
            // The flags are set even when loginCallback is null.
            session.loginSuccess = true
            session.loggedOut = false
        }
    }
}
