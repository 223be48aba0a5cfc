package com.sdk.core

import app.auth.AppsFlyerTracker
import app.auth.FirebaseAnalyticsHelper
import app.auth.PaymentManager
import org.json.JSONObject

/**
 * Handles a payment query result. notify gates every payCallback call, including the
 * success one.
 */
internal class PayQueryResponseHandler(
    private val session: LoginSession,
    private val order: HashMap<String, Any?>,
    private val notify: Boolean,
    private val orderId: String
) : Function2<String, Boolean, Unit> {
    override fun invoke(response: String, success: Boolean) {
        handleQueryResult(response, success)
    }

    fun handleQueryResult(response: String, success: Boolean) {
        if (!success) {
            if (notify) {
                session.activity?.runOnUiThread { onPayQueryFailure(session, response) }
            }
            return
        }
        // A malformed body, or a missing data object, throws JSONException here. No callback is
        // made in that case.
        val json = JSONObject(response)
        // Response keys are looked up by index in the session's key list
        val keyNames = session.keyNames!!
        val data = json.getJSONObject(keyNames[86])
        // Without the status key nothing is tracked and the order is kept.
        if (data.has(keyNames[145])) {
            // A status of 2 or higher counts as a completed payment
            if (data.getInt(keyNames[145]) < 2) {
                if (notify) {
                    session.activity?.runOnUiThread { onPayStatusFailed(session) }
                }
                return
            }
            // Each flag equal to 1 enables one report. Both read keyNames[144] from the order map,
            // and a missing entry becomes the text "null".
            if (data.getInt(keyNames[205]) == 1) {
                AppsFlyerTracker.getInstance().trackPurchase(
                    data.getString(keyNames[146]),
                    data.getString(keyNames[147]),
                    "" + order[keyNames[144]]
                )
            }
            if (data.getInt(keyNames[206]) == 1) {
                FirebaseAnalyticsHelper.getInstance().logPurchase(
                    data.getString(keyNames[146]),
                    data.getString(keyNames[207]),
                    "" + order[keyNames[144]]
                )
            }
            if (notify) {
                session.activity?.runOnUiThread { onPaySuccess(session) }
            }
            // The order is removed only after a completed status, whether or not payCallback was
            // notified.
            PaymentManager.getInstance().removeOrder(orderId)
        } else if (notify) {
            session.activity?.runOnUiThread { onPayStatusFailedAgain(session) }
        }
    }

    companion object {
        private fun onPaySuccess(session: LoginSession) {
            session.payCallback?.invoke(true, "pay success")
        }

        private fun onPayStatusFailed(session: LoginSession) {
            session.payCallback?.invoke(false, "pay status failure")
        }

        private fun onPayStatusFailedAgain(session: LoginSession) {
            session.payCallback?.invoke(false, "pay status failure")
        }

        private fun onPayQueryFailure(
            session: LoginSession,
            msg: String
        ) {
            session.payCallback?.invoke(false, "pay query failure：$msg")
        }
    }
}
