/*
 * Lazily created singleton that shows short toasts on the UI thread of the activity passed to
 * initToastContext, which must be called first.
 */
package com.app.cache

import android.app.Activity
import android.widget.Toast

class ToastHelper {

    companion object {
        private var instance : ToastHelper? = null
        val holder = InstanceHolder()

        fun getInstance(): ToastHelper = holder.getInstance()
    }

    class InstanceHolder {
        fun getInstance() : ToastHelper {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ToastHelper()
                    }
                }
            }
            return instance!!
        }
    }

    var activity: Activity? = null

    fun initToastContext(activity: Activity) {
        this.activity = activity
    }

    fun show(message: String?) = showToast(message)

    fun showToast(message: String?) {
        // Calls made before initToastContext, and null or empty messages, are dropped silently.
        // The activity reference is kept until it is replaced.
        if (activity == null || message.isNullOrEmpty()) {
            return
        }
        activity?.runOnUiThread {
            Toast.makeText(activity!!, message, Toast.LENGTH_SHORT).show()
        }
    }

}
