/*
 * Handles the reply to an update check. On failure the permission dialog is dismissed on the UI
 * thread. On success it is shown, and title, description and download link are read from the data
 * object, each defaulting to an empty string. A non-empty link opens the link dialog and stops.
 * Without one, the first such reply marks the session initialized and sends messages 10002 and
 * 10003.
 */
package com.sdk.core

import android.text.TextUtils
import app.dialog.DialogHelper
import org.json.JSONObject

internal class UpdateCheckResponseHandler(
    private val session: LoginSession
) : Function2<String, Boolean, Unit> {
    override fun invoke(response: String, success: Boolean) {
        handleUpdateResponse(response, success)
    }

    fun handleUpdateResponse(response: String, success: Boolean) {
        if (!success) {
            session.activity?.runOnUiThread { dismissPermissionDialog(session) }
            return
        }
        // This is posted before parsing, so the dialog still appears if the JSON below throws.
        session.activity?.runOnUiThread { showPermissionDialog(session) }
        val json = JSONObject(response)
        val keyNames = session.keyNames!!
        val data = json.getJSONObject(keyNames[86])
        // Description keeps this empty value when its key is absent.
        var description = ""
        val title = if (data.has(keyNames[130])) data.getString(keyNames[130]) else ""
        description =
            if (data.has(keyNames[131])) data.getString(keyNames[131]) else description
        val downloadUrl =
            if (data.has(keyNames[132])) data.getString(keyNames[132]) else ""
        // A missing key yields "" here, which TextUtils.isEmpty treats as empty.
        if (!TextUtils.isEmpty(downloadUrl)) {
            session.activity?.runOnUiThread {
                showUpdateDialog(
                    session,
                    title,
                    description,
                    downloadUrl
                )
            }
            // Returning skips the start-up block, so initialized stays unchanged and neither
            // message is sent.
            return
        }
        // No download link: continue start-up once
        if (!session.initialized) {
            // Setting the flag before sending means later replies without a link send nothing.
            session.initialized = true
            session.handler.sendEmptyMessage(10002)
            session.handler.sendEmptyMessage(10003)
        }
    }

    companion object {
        private fun showPermissionDialog(session: LoginSession) {
            DialogHelper.getInstance().showPermission(session.activity!!)
        }

        private fun showUpdateDialog(
            session: LoginSession,
            title: String,
            description: String,
            downloadUrl: String
        ) {
            DialogHelper.getInstance().showLink(session.activity!!, title, description, downloadUrl)
        }

        private fun dismissPermissionDialog(session: LoginSession) {
            DialogHelper.getInstance().dismissPermission(session.activity!!)
        }
    }
}
