/*
 * Builds and runs a change-password dialog that cannot be cancelled. It shows a centred panel with
 * a cancel row, a bold title, a tip line, three masked password rows and a submit button. Every
 * visible string is looked up in LoginSession.userInfo by key, while widget tags and request field
 * names come from keyNames by index. buildView captures the three EditTexts and hands them to
 * onSubmitClick. That method validates them in order and posts the old and new passwords. On
 * success it shows the server's message, blanks one stored preference and logs out.
 */
package app.dialog

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.sdk.core.LoginSession
import com.app.cache.ApiClient
import com.app.cache.AppHelper
import com.app.cache.AssetDecryptor
import com.app.cache.PrefsStore
import com.app.cache.ToastHelper
import org.json.JSONObject
import app.ui.InputRowFactory
import widget.ScreenUtils

class ChangePasswordDialog(var activity: Activity) : BaseDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildView())
        // Back presses and outside taps do not close the dialog, so closing depends on the cancel
        // row calling dismiss.
        setCancelable(false)
    }

    /**
     * Returns a full-screen RelativeLayout holding the centred panel. The password fields found
     * here are captured by the submit listener, so they must be looked up before that listener is
     * set.
     */
    fun buildView(): View {
        val root = RelativeLayout(activity)

        val panel = LinearLayout(activity)
        panel.orientation = LinearLayout.VERTICAL
        // Being clickable, the panel consumes taps on itself instead of letting them reach the
        // root behind it.
        panel.isClickable = true
        panel.background = ScreenUtils.createWhiteBackground()
        // Sizes pass through ScreenUtils.scaleToScreen. WebDialog uses the same 870 by 925 panel.
        val panelParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(870),
            ScreenUtils.scaleToScreen(925)
        )
        panelParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        root.addView(panel, panelParams)

        val titleLayout = RelativeLayout(activity)
        val titleLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        val cancelLayout = LinearLayout(activity)
        cancelLayout.gravity = Gravity.CENTER
        val cancelLayoutParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(120),
            ScreenUtils.scaleToScreen(150)
        )
        // The cancel row sits at the left edge of the title row, centred vertically, with small
        // top and left margins.
        cancelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        cancelLayoutParams.setMargins(ScreenUtils.scaleToScreen(10), ScreenUtils.scaleToScreen(10), 0, 0)
        cancelLayout.setOnClickListener { onCancelClick(it) }
        titleLayout.addView(cancelLayout, cancelLayoutParams)

        val cancelIcon = ImageView(activity)
        val assetPath = AssetDecryptor.cacheAsset(activity, "12")
        // When cacheAsset returns null, the `?.` hands a null path to decodeFile.
        cancelIcon.setImageBitmap(BitmapFactory.decodeFile(assetPath?.path))
        cancelLayout.addView(cancelIcon, RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(18),
            ScreenUtils.scaleToScreen(35)
        ))

        val titleTv = TextView(activity)
        titleTv.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        val titleTvParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Centring in the parent keeps the title in the middle of the row whatever the cancel
        // row's width.
        titleTvParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(48).toFloat())
        titleTv.setTextColor(Color.parseColor("#333333"))
        val session = LoginSession.getInstance()
        // The userInfo map must already be loaded, or this `!!` throws while the view is being
        // built.
        titleTv.setText(session.userInfo!!["24"])
        titleLayout.addView(titleTv, titleTvParams)

        panel.addView(titleLayout, titleLayoutParams)

        val msgPrefix = session.userInfo!!["59"]
        // The message is the prefix plus the guestMap value found under keyNames[64]; a null
        // lookup is written into the template as the letters null. For example, a 5-character
        // prefix and a 4-character value give 9 characters, and the span below covers 5 to 9.
        val msg = "$msgPrefix${session.guestMap[session.keyNames!![64]]}"
        val spannable = SpannableString(msg)
        // Only the appended value is drawn in the darker colour
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#333333")),
            msgPrefix!!.length,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val tipTv = TextView(activity)
        val tipTvParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        tipTvParams.setMargins(ScreenUtils.scaleToScreen(60), ScreenUtils.scaleToScreen(20), ScreenUtils.scaleToScreen(60), ScreenUtils.scaleToScreen(20))
        tipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat())
        tipTv.setTextColor(Color.parseColor("#999999"))
        tipTv.setText(spannable)
        panel.addView(tipTv, tipTvParams)

        val oldPwdCard = InputRowFactory.createInputRow(activity, session.userInfo!!["60"])
        // All three rows use the same tag, keyNames[83], but findViewWithTag searches only the
        // card it is called on, so each lookup returns that row's own field.
        val oldPawEdit = oldPwdCard.findViewWithTag<EditText>(session.keyNames!![83])
        oldPawEdit?.transformationMethod = PasswordTransformationMethod.getInstance()
        panel.addView(oldPwdCard)

        val newPwdCard = InputRowFactory.createInputRow(activity, session.userInfo!!["47"])
        val newPawEdit = newPwdCard.findViewWithTag<EditText>(session.keyNames!![83])
        newPawEdit?.transformationMethod = PasswordTransformationMethod.getInstance()
        panel.addView(newPwdCard)

        val confirmPwdCard = InputRowFactory.createInputRow(activity, session.userInfo!!["48"])
        val confirmNewPawEdit = confirmPwdCard.findViewWithTag<EditText>(session.keyNames!![83])
        confirmNewPawEdit?.transformationMethod = PasswordTransformationMethod.getInstance()
        panel.addView(confirmPwdCard)

        val nextBtn = TextView(activity)
        nextBtn.gravity = Gravity.CENTER
        nextBtn.background = ScreenUtils.createOrangeBackground()
        val submitBtnParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ScreenUtils.scaleToScreen(124)
        )
        submitBtnParams.setMargins(ScreenUtils.scaleToScreen(60), 0, ScreenUtils.scaleToScreen(60), 0)
        nextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat())
        nextBtn.setTextColor(Color.parseColor("#FFFFFF"))
        nextBtn.setText(session.userInfo!!["36"])
        panel.addView(nextBtn, submitBtnParams)
        // The listener receives the button and the three fields captured above.
        nextBtn.setOnClickListener { onSubmitClick(nextBtn, oldPawEdit, newPawEdit, confirmNewPawEdit, it) }

        return root
    }

    /**
     * The clicked view is ignored; any tap on the cancel row just dismisses.
     */
    private fun onCancelClick(view: View?) {
        dismiss()
    }

    /**
     * disableForDelay is applied before any check, so it also runs when validation fails. The
     * checks run in order (old empty, new empty, confirm empty, mismatch), and the first failure
     * shows a toast and returns. Outside the special locale, each empty-field toast uses the same
     * userInfo key as that row's label ("60", "47", "48").
     */
    private fun onSubmitClick(nextBtn: View, oldPawEdit: EditText, newPawEdit: EditText, confirmNewPawEdit: EditText, view: View?) {
        AppHelper.getInstance().disableForDelay(nextBtn)
        if (oldPawEdit.text.isNullOrEmpty()) {
            ToastHelper.getInstance().showToast(LoginSession.getInstance().userInfo!![if (LoginSession.getInstance().isSpecialLocale) "71" else "60"])
            return
        }
        if (newPawEdit.text.isNullOrEmpty()) {
            ToastHelper.getInstance().showToast(LoginSession.getInstance().userInfo!![if (LoginSession.getInstance().isSpecialLocale) "53" else "47"])
            return
        }
        if (confirmNewPawEdit.text.isNullOrEmpty()) {
            ToastHelper.getInstance().showToast(LoginSession.getInstance().userInfo!![if (LoginSession.getInstance().isSpecialLocale) "70" else "48"])
            return
        }
        // An exact, case-sensitive text comparison. The confirm field is used only here and is
        // never sent.
        if (newPawEdit.text.toString() != confirmNewPawEdit.text.toString()) {
            ToastHelper.getInstance().showToast(LoginSession.getInstance().userInfo!!["49"])
            return
        }
        val session = LoginSession.getInstance()
        val requestFields = HashMap<String, String>()
        // Only the old and new passwords go into the request, under keyNames[92] and keyNames[85].
        requestFields.put(session.keyNames!![92], oldPawEdit.text.toString())
        requestFields.put(session.keyNames!![85], newPawEdit.text.toString())
        // Posts to the path from buildPath(45) with the payload built by ApiClient from these
        // fields. The callback receives the response text and a success flag.
        ApiClient.getInstance().post(session.buildPath(45), ApiClient.getInstance().buildPayload(activity, requestFields)) { response, success ->
            if (success) {
                // The response must be a JSON object holding keyNames[87]; otherwise JSONObject or
                // getString throws a JSONException.
                ToastHelper.getInstance().showToast(JSONObject(response).getString(LoginSession.getInstance().keyNames!![87]))
                // The preference write, logout and keyboard hiding are posted to the UI thread,
                // while the toast above is called directly from the callback.
                activity.runOnUiThread {
                    // The stored value under keyNames[30] is overwritten with an empty string
                    // before logout.
                    PrefsStore.getInstance().putString(LoginSession.getInstance().keyNames!![30], "")
                    LoginSession.getInstance().logout()
                    AppHelper.getInstance().hideKeyboard(this)
                }
            } else {
                // On failure the raw response text is shown as the toast.
                ToastHelper.getInstance().showToast(response)
            }
        }
    }
}
