/*
 * On success, reads a nested JSON object, copies two of its string fields plus a "true" flag into
 * PrefsStore, then logs one Firebase Analytics event and one AppsFlyer event; a failed response
 * does nothing.
 */
package com.sdk.core

import app.auth.AppsFlyerTracker
import app.auth.FirebaseAnalyticsHelper
import app.auth.InstallEventListener
import com.app.cache.PrefsStore
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

internal class AnalyticsCallback(
        private val session: LoginSession
) : (String, Boolean) -> Unit {

    override fun invoke(response: String, resp: Boolean) {
        if (resp) {
            // JSONObject, getJSONObject and getString throw JSONException on malformed JSON or a
            // missing key, and nothing in this method catches it.
            val json = JSONObject(response)
            val json1 = json.getJSONObject(session.keyNames!![86])

            PrefsStore.getInstance().putString(session.keyNames!![15],json1.getString(session.keyNames!![124]))
            PrefsStore.getInstance().putString(session.keyNames!![16],json1.getString(session.keyNames!![90]))
            PrefsStore.getInstance().putString(session.keyNames!![14],"true")

            //GA
            val helper = FirebaseAnalyticsHelper.getInstance()
            val firebaseAnalytics = helper.analytics
            // Event names here are read from LoginSession.getInstance(), not from the session
            // passed to the constructor.
            firebaseAnalytics.logEvent(LoginSession.getInstance().keyNames!![68], helper.buildEventBundle())

            //AF
            val helper1 = AppsFlyerTracker.getInstance()
            AppsFlyerLib.getInstance().logEvent(
                helper1.application!!,
                LoginSession.getInstance().keyNames!![48],
                helper1.buildEventParams(),
                InstallEventListener()
            )

        }
    }

}
