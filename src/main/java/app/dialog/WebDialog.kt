/*
 * Shows a rounded white panel that cannot be cancelled, centred on screen and filled by an
 * AppWebView. The web view loads a URL built from a serverConfig base address plus request
 * parameters. The page reports events through a typed callback that can close the dialog, log out,
 * run a pay request or start an activity.
 */
package app.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.sdk.core.LoginSession
import com.app.cache.ApiClient
import com.app.cache.AppHelper
import kotlin.math.min
import app.ui.AppWebView
import widget.ScreenUtils

class WebDialog(var activity: Activity) : BaseDialog(activity) {

    /**
     * Public and null until onCreate; ReloadableWebCallback reads webView to reload it.
     */
    var webContainer: RelativeLayout? = null
    var rootLayout: RelativeLayout? = null
    var webView: AppWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rootLayout = RelativeLayout(activity)

        webContainer = RelativeLayout(activity)
        webContainer!!.isClickable = true
        webContainer?.let { container ->
            val bg = GradientDrawable()
            val metrics = ScreenUtils.context!!.resources.displayMetrics
            val screenWidth = metrics.widthPixels
            val screenHeight = metrics.heightPixels
            // Radius is min(width, height) / 1080 * 5, truncated. A 1080x2340 screen gives 5, and
            // a 720x1280 screen gives 3.33, which truncates to 3.
            bg.cornerRadius = (min(screenWidth, screenHeight).toDouble() / 1080 * 5).toInt().toFloat()
            bg.setColor(Color.parseColor("#FFFFFF"))
            container.background = bg
        }
        val layoutParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(870),
            ScreenUtils.scaleToScreen(925)
        )
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)


        webView = AppWebView(activity)
        // A transparent background lets the container's rounded white drawable show through.
        webView!!.setBackgroundColor(Color.TRANSPARENT)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // 0 and 1 close the dialog, 2 runs a request and reloads on success, 3 starts an activity for result
        webView?.setWebCallBack { type: Int, data: Any ->
            when (type) {
                0 -> {
                    dismiss()
                    LoginSession.getInstance().logout()
                }

                1 -> {
                    dismiss()
                    // Sets serverConfig's keyNames[190] entry to 0 (skipped if serverConfig is
                    // null), then sends message 10022 to the session handler.
                    LoginSession.getInstance().serverConfig?.put(
                        LoginSession.getInstance().keyNames!![190],
                        0
                    )
                    LoginSession.getInstance().handler
                        .sendEmptyMessage(10022)
                }

                2 -> {
                    // ReloadableWebCallback(this) reloads this dialog's webView when the pay call
                    // reports success.
                    LoginSession.getInstance().pay(
                        activity,
                        data as HashMap<String, Any>,
                        ReloadableWebCallback(this)
                    )
                }

                // The request code is the callback type, so it is always 3.
                3 -> activity.startActivityForResult(
                    data as Intent,
                    type
                )
            }
        }


        // The payload built with no extra fields is parsed back into a map; `!!` throws if Gson
        // yields null.
        val requestFields: HashMap<String?, String?>? = Gson().fromJson(
            ApiClient.getInstance().buildPayload(activity, null),
            HashMapTypeToken().type
        )
        // Combines the serverConfig string under keyNames[191] with the parsed fields into the
        // page URL.
        val servicePath = AppHelper.getInstance().buildUrl(
            LoginSession.getInstance()
                .serverConfig?.getString(LoginSession.getInstance().keyNames!![191])!!, requestFields!!
        )
        // homeUrl is set to the same URL that is loaded.
        webView?.homeUrl = servicePath
        webView?.loadUrl(servicePath)


        webContainer?.addView(webView, params)

        rootLayout?.addView(webContainer, layoutParams)

        // The content view is set only after the web view is inside the container.
        setContentView(rootLayout!!)
        setCancelable(false)
    }
}
