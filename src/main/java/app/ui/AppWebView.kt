package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.http.SslError
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.dialog.DialogHelper
import app.dialog.HashMapTypeToken
import com.google.gson.Gson

/**
 * The SDK's web view. The page sends commands through `sdk.post(code, text)`: code 2 carries a
 * JSON object of strings (handed on as a HashMap), code 3 an intent URI (handed on as an Intent),
 * other codes their text. Links with a scheme other than http(s) also go out as code 3.
 */
@SuppressLint("SetJavaScriptEnabled")
class AppWebView(val activity: Activity) : WebView(activity) {

    var homeUrl = ""
    private var listener: ((Any, Any) -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(Bridge(), "sdk")
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.url.scheme == "http" || request.url.scheme == "https") return false
                send(3, request.url.toString())
                return true
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                DialogHelper.getInstance().showSsl(activity, handler)
            }
        }
    }

    fun setWebCallBack(callback: (Int, Any) -> Unit) {
        listener = { type, data -> callback(type as Int, data) }
    }

    fun setResultListener(callback: (Any, Any) -> Unit) {
        listener = callback
    }

    inner class Bridge {
        /** Called by the page on a background thread. */
        @JavascriptInterface
        fun post(code: Int, text: String?) = send(code, text.orEmpty())
    }

    private fun send(code: Int, text: String) {
        activity.runOnUiThread {
            // A page that sends malformed JSON or a bad intent URI gets no answer.
            val value: Any = runCatching<Any?> {
                when (code) {
                    2 -> Gson().fromJson<HashMap<String, String>>(text, HashMapTypeToken().type)
                    3 -> Intent.parseUri(text, Intent.URI_INTENT_SCHEME)
                    else -> text
                }
            }.getOrNull() ?: return@runOnUiThread
            listener?.invoke(code, value)
        }
    }
}
