package com.sdk.core

import android.os.Bundle
import android.os.Message
import app.auth.PaymentManager

internal class OrderCheckResponseHandler(
    private val notify: Boolean,
    private val orderId: String,
    private val session: LoginSession
) : Function2<String, Boolean, Unit> {
    override fun invoke(response: String, success: Boolean) {
        handleResponse(response, success)
    }

    fun handleResponse(response: String, success: Boolean) {
        // Only the exact response "success" with success true counts. Failures reach payCallback
        // only when notify is set.
        if (!success || "success" != response) {
            if (notify) {
                session.activity?.runOnUiThread { reportFailure(session, response) }
            }
            return
        }
        // In this branch key "1" is always true. Without notify, the pending order for orderId
        // is removed and no message is sent.
        if (notify) {
            val msg = Message()
            msg.what = 10010
            val bundle = Bundle()
            bundle.putString("0", orderId)
            bundle.putBoolean("1", notify)
            msg.data = bundle
            session.handler.sendMessage(msg)
        } else {
            PaymentManager.getInstance().removeOrder(orderId)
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
