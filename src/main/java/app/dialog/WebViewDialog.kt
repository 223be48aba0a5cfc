/*
 * Shows a dialog that hosts a web page, with a toolbar below it for back, forward, refresh and
 * close, and reacts to numeric commands the page sends back. onCreate builds the whole view tree
 * once through buildView. buildView creates the layouts, wires the toolbar clicks to the web view,
 * registers the command listener, and loads the URL after AppHelper.buildUrl combines it with a
 * payload map from ApiClient. The click handlers share the webView field with buildView and do
 * nothing while it is still null. Commands go either to LoginSession for logout and payment, or to
 * the activity as an intent.
 */
package app.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.ui.AppWebView
import com.app.cache.AppHelper
import com.app.cache.ApiClient
import com.app.cache.AssetDecryptor
import com.app.cache.PrefsStore
import com.sdk.core.LoginSession
import com.google.gson.Gson
import java.lang.reflect.Type
import widget.ScreenUtils

class WebViewDialog(
    activity: Activity,
    urlStr: String
) : BaseDialog(activity) {
    var contentLayout: LinearLayout? = null
    var rootLayout: RelativeLayout? = null
    /**
     * Stays null until buildView runs.
     */
    var webView: AppWebView? = null
    var activity: Activity = activity
    var url: String = urlStr

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildView())
        // The back key and outside taps cannot close the dialog. Only the close button or page
        // commands 0, 1, 4 and 5 dismiss it.
        setCancelable(false)
    }

    fun buildView(): View {
        rootLayout = RelativeLayout(activity)

        contentLayout = LinearLayout(activity)
        contentLayout?.orientation = LinearLayout.VERTICAL
        // Being clickable, the panel consumes touches on itself rather than letting them fall
        // through to rootLayout.
        contentLayout?.isClickable = true

        contentLayout?.apply {
            val shape = GradientDrawable()
            val metrics = ScreenUtils.context?.resources?.displayMetrics
            // If ScreenUtils.context is unset, the safe-call chain yields null and these !!
            // operators throw.
            val cornerBase = minOf(metrics?.widthPixels!!, metrics?.heightPixels!!)
            // The radius scales with the shorter screen side against a 1080 base. A 1080 side
            // gives 5, a 2160 side gives 10, and a 720 side gives 3.33, truncated to 3.
            shape.cornerRadius = (cornerBase.toDouble() / 1080 * 5).toInt().toFloat()
            shape.setColor(Color.parseColor("#FFFFFF"))
            background = shape
        }

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        val toolbar = RelativeLayout(activity)
        val toolbarParams = LinearLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            ScreenUtils.scaleToScreen(150)
        )
        toolbar.gravity = Gravity.CENTER_VERTICAL

        val backBtn = ImageView(activity)
        backBtn.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "22")?.path))
        val backParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(62),
            ScreenUtils.scaleToScreen(62)
        )
        // The back and forward buttons sit at the default left edge, offset by 100 and 262.
        // Refresh and close mirror them from the right edge with the same two margins.
        backParams.setMargins(ScreenUtils.scaleToScreen(100), 0, 0, 0)
        toolbar.addView(backBtn, backParams)
        backBtn.setOnClickListener { onBackClick(it) }

        val fwdBtn = ImageView(activity)
        fwdBtn.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "23")?.path))
        val fwdParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(62),
            ScreenUtils.scaleToScreen(62)
        )
        fwdParams.setMargins(ScreenUtils.scaleToScreen(262), 0, 0, 0)
        toolbar.addView(fwdBtn, fwdParams)
        fwdBtn.setOnClickListener { onForwardClick(it) }

        val refreshBtn = ImageView(activity)
        refreshBtn.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "24")?.path))
        val rParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(62),
            ScreenUtils.scaleToScreen(62)
        )
        rParams.setMargins(0, 0, ScreenUtils.scaleToScreen(262), 0)
        rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        toolbar.addView(refreshBtn, rParams)
        refreshBtn.setOnClickListener { onRefreshClick(it) }

        val closeBtn = ImageView(activity)
        closeBtn.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "25")?.path))
        val cParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(62),
            ScreenUtils.scaleToScreen(62)
        )
        cParams.setMargins(0, 0, ScreenUtils.scaleToScreen(100), 0)
        cParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        toolbar.addView(closeBtn, cParams)
        closeBtn.setOnClickListener { onCloseClick(it) }

        webView = AppWebView(activity)
        webView?.setBackgroundColor(Color.TRANSPARENT)
        val webParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0
        )
        // A zero height with weight 1 gives the web view all vertical space left after the
        // toolbar's fixed height.
        webParams.weight = 1f

        // Commands sent by the page, identified by their numeric code
        webView?.setResultListener(object : Function2<Any, Any, Unit> {
            override fun invoke(command: Any, result: Any) {
                // A command that is not a Number throws ClassCastException. Codes not matched
                // below are ignored.
                val c = (command as Number).toInt()
                val instance = LoginSession.getInstance()
                if (c == 0) {
                    dismiss()
                    instance.logout()
                } else if (c == 1) {
                    dismiss()
                } else if (c == 2) {
                    // The page's result must be a HashMap. The callback receives this dialog.
                    instance.pay(activity, result as HashMap<String, Any>, ReloadableWebCallback(this@WebViewDialog))
                } else if (c == 4) {
                    // Command 4 blanks one stored preference, and two more when the guest map
                    // marks a guest, before the same dismiss-and-logout as command 0.
                    val prefs = PrefsStore.getInstance()
                    prefs.putString(instance.keyNames!![39], "")
                    val cached = instance.guestMap
                    if (cached[instance.keyNames!![67]] == "guest") {
                        prefs.putString(instance.keyNames!![42], "")
                        prefs.putString(instance.keyNames!![43], "")
                    }
                    dismiss()
                    instance.logout()
                } else if (c == 5) {
                    dismiss()
                    // Pays with the session's stored login parameters. payCallback must already be
                    // non-null or this throws.
                    instance.pay(activity, instance.loginParams, instance.payCallback!!)
                } else if (c == 3) {
                    // The command value 3 doubles as the request code, so onActivityResult sees
                    // requestCode 3.
                    activity.startActivityForResult((result as Intent), c)
                }
            }
        })

        // The type token keeps the generic HashMap type, which Gson needs to build the map instead
        // of a raw object.
        val type: Type = HashMapTypeToken().type
        val payloadMap: HashMap<String?, String?> = Gson().fromJson(
            ApiClient.getInstance().buildPayload(activity, null),
            type
        )

        val finalUrl = AppHelper.getInstance().buildUrl(url, payloadMap)
        webView?.homeUrl = finalUrl
        webView?.loadUrl(finalUrl)

        // Adding the web view before the toolbar places the toolbar underneath it.
        contentLayout?.addView(webView, webParams)
        contentLayout?.addView(toolbar, toolbarParams)
        rootLayout?.addView(contentLayout, layoutParams)

        // Non-null, since rootLayout was assigned at the start of this method.
        return rootLayout!!
    }

    private fun onBackClick(unused: View) {
        webView?.goBack()
    }

    private fun onForwardClick(unused: View) {
        webView?.goForward()
    }

    private fun onRefreshClick(unused: View) {
        webView?.reload()
    }

    private fun onCloseClick(unused: View) {
        dismiss()
    }
}
