/*
 * Toasts the response text only when a request failed, ignores success, and exposes one shared
 * instance.
 */
package com.sdk.core

import com.app.cache.ToastHelper

internal class ErrorLogCallback : (String, Boolean) -> Unit {

    override fun invoke(response: String, success: Boolean) {
        if (!success) {
            ToastHelper.getInstance().showToast(response)
        }
    }

    companion object {
        val instance: ErrorLogCallback = ErrorLogCallback()
    }
}
