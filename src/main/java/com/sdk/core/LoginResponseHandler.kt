package com.sdk.core

import android.os.Bundle
import android.os.Message
import app.auth.PaymentManager
import kotlin.jvm.internal.Ref

internal class LoginResponseHandler(
    private val autoLogin: Ref.BooleanRef,
    private val userId: Ref.ObjectRef<String>,
    private val session: LoginSession
) : Function2<String, Boolean, Unit> {
    override fun invoke(p1: String, p2: Boolean) {
        handleResponse(p1, p2)
    }

    fun handleResponse(response: String, success: Boolean) {
        // Only the exact response "success" with success true counts. Failures reach payCallback
        // only when autoLogin is set.
        if (!success || "success" != response) {
            if (autoLogin.element) {
                session.activity?.runOnUiThread { reportFailure(session, response) }
            }
            return
        }
        // In this branch key "1" is always true. Without autoLogin, the pending order for userId
        // is removed and no message is sent.
        if (autoLogin.element) {
            val msg = Message()
            msg.what = 10010
            val bundle = Bundle()
            bundle.putString("0", userId.element)
            bundle.putBoolean("1", autoLogin.element)
            msg.data = bundle
            session.handler.sendMessage(msg)
        } else {
            PaymentManager.getInstance().removeOrder(userId.element)
        }
    }

    companion object {
        private fun reportFailure(
            session: LoginSession,
            msg: String
        ) {
            session.payCallback?.invoke(false, msg)
        }
    }
}
