/*
 * Builds a dialog that cannot be cancelled, made of two same-sized panels stacked in one
 * RelativeLayout. The main panel shows a title, the login-method buttons at configured positions
 * 0..2, a row that reveals the overlay, and a bottom link whose action depends on whether the
 * session is logged in. The overlay panel starts hidden and holds the buttons at positions 3..4
 * plus a back button that hides it again. Each method button first reports its provider name to
 * the server, then starts that provider's login. The method order comes from the session's URL
 * config, or from a built-in list when that config is missing or unreadable.
 */
package app.dialog

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Message
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.auth.FacebookLoginManager
import app.auth.LineLoginManager
import app.auth.PaymentManager
import app.ui.RowViewBuilder
import com.app.cache.ApiClient
import com.app.cache.AppHelper
import com.app.cache.AssetDecryptor
import com.app.cache.DebugLog
import com.app.cache.PrefsStore
import com.sdk.core.LoginSession
import widget.ScreenUtils

/**
 * buildView runs from onCreate and assigns the three panel fields that the click handlers later
 * read.
 */
class LoginMethodsDialog(activity: Activity) : BaseDialog(activity) {

    /**
     * Parent of both panels; returned by buildView as the dialog's content view.
     */
    var rootLayout: RelativeLayout? = null
    var mainPanel: RelativeLayout? = null
    /**
     * Sits over mainPanel with the same size and position; the "7" row shows it and hideOverlay
     * hides it.
     */
    var overlayPanel: RelativeLayout? = null
    /**
     * Used as the context for every view, for building the report payload and for the dialogs
     * opened by the buttons.
     */
    var activity: Activity = activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildView())
        // With cancelling off, back presses and outside touches do not close the dialog, so the
        // close button's closeDialog is the only dismiss path here.
        setCancelable(false)
    }

    override fun show() {
        try {
            // Any exception from super.show is logged and swallowed, so the caller goes on with
            // the dialog not shown.
            super.show()
        } catch (e: Exception) {
            DebugLog.log("show() error " + e.message)
        }
    }

    /**
     * Sends a one-entry map that holds the provider name under keyNames[181], wrapped by
     * buildPayload, to the path built from 179; the reply goes to IgnoreStringBoolean, so its
     * result is dropped.
     */
    private fun reportLogin(provider: String) {
        val payload = HashMap<String, String>()
        payload[LoginSession.getInstance().keyNames!![181]] = provider
        ApiClient.getInstance().post(
            LoginSession.getInstance().buildPath(179),
            ApiClient.getInstance().buildPayload(activity, payload),
            IgnoreStringBoolean
        )
    }

    private fun closeDialog(view: View) {
        dismiss()
    }

    private fun startLoginFlow(view: View) {
        // When logged in this opens DialogHelper.showEmail; otherwise it hands off to
        // AppHelper.openRedirect.
        if (LoginSession.getInstance().isLoggedIn) {
            DialogHelper.getInstance().showEmail(activity)
        } else {
            AppHelper.getInstance().openRedirect(activity)
        }
    }

    private fun hideOverlay(view: View) {
        // GONE rather than INVISIBLE, so the main panel underneath is visible and receives touches
        // again.
        overlayPanel?.visibility = View.GONE
    }

    // Adds a button for each enabled method whose position in the configured list lies in startIndex..endIndex.
    fun addLoginButtons(container: LinearLayout, startIndex: Int, endIndex: Int) {
        val defaults = arrayOf("facebook", "google", "email", "guest", "line")
        // Any failure in this block, such as a null urlConfig hitting !! or a value of the wrong
        // JSON type, falls back to the whole default list.
        val listedMethods = try {
            val sdk = LoginSession.getInstance()
            val config = sdk.urlConfig!!
            if (config.has(sdk.keyNames!![166])) {
                val uiConfig = config.getJSONObject(sdk.keyNames!![166])
                if (uiConfig.has(sdk.keyNames!![204])) {
                    val methods = uiConfig.getJSONArray(sdk.keyNames!![204])
                    // An empty configured array yields an empty list, so neither panel gets any
                    // method buttons.
                    val configured = Array(methods.length()) { "" }
                    for (i in 0 until methods.length()) {
                        configured[i] = methods.getString(i)
                    }
                    configured
                } else defaults
            } else defaults
        } catch (e: Exception) {
            e.printStackTrace()
            defaults
        }

        var idx = 0
        for (method in listedMethods) {
            // The position advances for every listed entry, whether it is disabled or unknown, so
            // turning a method off never moves the others between panels.
            val position = idx++
            if (AppHelper.getInstance().isLoginWayEnabled(method) && position in startIndex..endIndex) {
                // Names that match no branch are skipped; a name listed twice gets two buttons if
                // both positions fall in the range.
                when (method) {
                    "google" -> container.addView(RowViewBuilder.createRowView(activity, "4", LoginSession.getInstance().userInfo!!["3"], true) {
                        reportLogin("google")
                        PaymentManager.getInstance().requestCredential(false)
                    })
                    "facebook" -> container.addView(RowViewBuilder.createRowView(activity, "5", LoginSession.getInstance().userInfo!!["2"], true) {
                        reportLogin("facebook")
                        FacebookLoginManager.getInstance().startLogin(false)
                    })
                    "line" -> container.addView(RowViewBuilder.createRowView(activity, "11", LoginSession.getInstance().userInfo!!["8"], true) {
                        reportLogin("line")
                        LineLoginManager.getInstance().startLogin(false)
                    })
                    "email" -> container.addView(RowViewBuilder.createRowView(activity, "6", LoginSession.getInstance().userInfo!!["4"], true) {
                        reportLogin("email")
                        DialogHelper.getInstance().showEmailLogin(activity)
                    })
                    "guest" -> container.addView(RowViewBuilder.createRowView(activity, "10", LoginSession.getInstance().userInfo!!["7"], true) {
                        reportLogin("guest")
                        val prefs = PrefsStore.getInstance()
                        // Both saved values must be non-empty for the direct path; if either is
                        // null or empty the agreement dialog is shown instead.
                        val username = prefs.getString(LoginSession.getInstance().keyNames!![42])
                        val password = prefs.getString(LoginSession.getInstance().keyNames!![43])
                        if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
                            val msg = Message()
                            // The bundle carries the username under "0", the password under "1"
                            // and false under "2" for the session handler's message 10025.
                            msg.what = 10025
                            val data = Bundle()
                            data.putString("0", username)
                            data.putString("1", password)
                            data.putBoolean("2", false)
                            msg.data = data
                            // sendMessage only queues the message, so the handler runs it later on
                            // its own looper thread, not within this click.
                            LoginSession.getInstance().handler.sendMessage(msg)
                        } else {
                            DialogHelper.getInstance().showAgreement(activity)
                        }
                    })
                }
            }
        }
    }

    fun buildView(): View {
        // Creates fresh views and overwrites the panel fields each time it is called.
        rootLayout = RelativeLayout(activity)
        // A clickable panel consumes taps on its empty area, so they do not fall through to the
        // root layout.
        mainPanel = RelativeLayout(activity).apply { isClickable = true }

        mainPanel?.let { panel ->
            val shape = GradientDrawable()
            val metrics = ScreenUtils.context?.resources?.displayMetrics
            // ScreenUtils.context must be set; a null context or display metrics throws at the !!.
            val screenSize = Math.min(metrics?.widthPixels!!, metrics?.heightPixels!!)
            // Radius scales from a 1080-pixel reference: a 1080 shorter side gives 5 px, and 720
            // gives 720/1080*5 = 3.33, truncated to 3.
            shape.cornerRadius = (screenSize / 1080.0 * 5).toInt().toFloat()
            shape.setColor(Color.parseColor("#FFFFFF"))
            panel.background = shape
        }

        // Main panel is 870 x 925 scaled units, centred; the overlay reuses these params at the
        // end so it covers the panel exactly.
        val mainParams = RelativeLayout.LayoutParams(ScreenUtils.scaleToScreen(870), ScreenUtils.scaleToScreen(925))
        mainParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        // Clickable, so taps on the visible overlay are consumed and do not reach the main panel
        // below.
        overlayPanel = RelativeLayout(activity).apply { isClickable = true }
        overlayPanel?.visibility = View.GONE
        overlayPanel?.background = ScreenUtils.createWhiteBackground()

        val closeBtn = LinearLayout(activity)
        // A 120-unit square at the top-right corner, inset 10 units from the top and right, gives
        // the small icon a larger touch area.
        val closeParams = RelativeLayout.LayoutParams(ScreenUtils.scaleToScreen(120), ScreenUtils.scaleToScreen(120))
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        closeParams.setMargins(0, ScreenUtils.scaleToScreen(10), ScreenUtils.scaleToScreen(10), 0)
        closeBtn.gravity = Gravity.CENTER
        closeBtn.setOnClickListener { closeDialog(it) }

        val closeIcon = ImageView(activity)
        closeIcon.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "3")?.path))
        closeBtn.addView(closeIcon, RelativeLayout.LayoutParams(ScreenUtils.scaleToScreen(26), ScreenUtils.scaleToScreen(26)))

        val mainContent = LinearLayout(activity)
        val contentParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        mainContent.orientation = LinearLayout.VERTICAL
        mainContent.gravity = Gravity.CENTER_HORIZONTAL

        val title = TextView(activity)
        title.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        val titleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        titleParams.setMargins(0, ScreenUtils.scaleToScreen(90), 0, ScreenUtils.scaleToScreen(50))
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(42).toFloat())
        title.setTextColor(Color.parseColor("#333333"))
        title.text = LoginSession.getInstance().userInfo!!["1"]

        mainPanel?.addView(closeBtn, closeParams)
        mainContent.addView(title, titleParams)
        // Main panel gets the methods at configured positions 0 to 2, placed directly under the
        // title.
        addLoginButtons(mainContent, 0, 2)

        // This row only reveals the overlay; it does not report a login or start one.
        mainContent.addView(RowViewBuilder.createRowView(activity, "7", LoginSession.getInstance().userInfo!!["5"], true) {
            overlayPanel?.visibility = View.VISIBLE
        })

        val bottomBar = ImageView(activity)
        bottomBar.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "9")?.path))
        // Bottom image, 128 units tall, pinned to the panel's bottom edge.
        val barParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(128))
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        mainPanel?.addView(bottomBar, barParams)

        // A centred icon and text row that runs startLoginFlow when clicked.
        val loginMethod = LinearLayout(activity)
        loginMethod.gravity = Gravity.CENTER
        val methodParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val emailIcon = ImageView(activity)
        emailIcon.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "8")?.path))
        val iconParams = LinearLayout.LayoutParams(ScreenUtils.scaleToScreen(41), ScreenUtils.scaleToScreen(34))
        iconParams.setMargins(0, 0, ScreenUtils.scaleToScreen(20), 0)
        loginMethod.addView(emailIcon, iconParams)

        val methodText = TextView(activity)
        methodText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(38).toFloat())
        methodText.setTextColor(Color.parseColor("#666666"))
        methodText.text = LoginSession.getInstance().userInfo!!["6"]
        loginMethod.addView(methodText)

        mainContent.addView(loginMethod, methodParams)
        loginMethod.setOnClickListener { startLoginFlow(it) }
        if (!AppHelper.getInstance().isConfigEnabled()) {
            // INVISIBLE rather than GONE, so the row still takes its space and the layout above it
            // stays the same.
            loginMethod.visibility = View.INVISIBLE
        }

        // mainContent fills the panel and is added after the close button and bottom bar, so it is
        // drawn over them.
        mainPanel?.addView(mainContent, contentParams)

        val guestContainer = LinearLayout(activity)
        guestContainer.orientation = LinearLayout.VERTICAL

        val hideBtn = LinearLayout(activity)
        hideBtn.gravity = Gravity.CENTER
        // Mirrors the close button, 120 units square with a 10-unit inset, but at the top-left and
        // it hides the overlay instead of dismissing.
        val hideParams = LinearLayout.LayoutParams(ScreenUtils.scaleToScreen(120), ScreenUtils.scaleToScreen(120))
        hideParams.setMargins(ScreenUtils.scaleToScreen(10), ScreenUtils.scaleToScreen(10), 0, 0)
        hideBtn.setOnClickListener { hideOverlay(it) }

        val hideIcon = ImageView(activity)
        hideIcon.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "12")?.path))
        hideBtn.addView(hideIcon, RelativeLayout.LayoutParams(ScreenUtils.scaleToScreen(18), ScreenUtils.scaleToScreen(35)))
        guestContainer.addView(hideBtn, hideParams)

        val guestTitle = TextView(activity)
        guestTitle.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        val guestTitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        guestTitleParams.gravity = Gravity.CENTER_HORIZONTAL
        guestTitleParams.setMargins(0, 0, 0, ScreenUtils.scaleToScreen(50))
        guestTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(42).toFloat())
        guestTitle.setTextColor(Color.parseColor("#333333"))
        guestTitle.text = LoginSession.getInstance().userInfo!!["5"]
        guestContainer.addView(guestTitle, guestTitleParams)

        // Overlay gets the methods at configured positions 3 and 4, under its title.
        addLoginButtons(guestContainer, 3, 4)
        overlayPanel?.addView(guestContainer, contentParams)

        val overlayBottomBar = ImageView(activity)
        // Same bottom image as the main panel, so the two panels look alike.
        overlayBottomBar.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "9")?.path))
        val overlayBarParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(128))
        overlayBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        overlayPanel?.addView(overlayBottomBar, overlayBarParams)

        rootLayout?.addView(mainPanel, mainParams)
        // Added after mainPanel with the same params, so the overlay is drawn on top whenever it
        // is visible.
        rootLayout?.addView(overlayPanel, mainParams)

        // rootLayout was assigned at the start of this method, so the !! cannot fail here.
        return rootLayout!!
    }
}
