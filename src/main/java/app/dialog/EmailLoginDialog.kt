/*
 * Builds and submits the email login form inside the shared card. fill() adds the address and
 * password fields, the keep-password row with its reset link, the submit button and the register
 * link, then calls refreshFields() to load stored values. The checkbox keeps keepPassword current,
 * and onSubmitClick passes it to LoginSession.emailLogin with the checked address and password.
 */
package app.dialog

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.CheckBoxBuilder
import com.app.cache.AppHelper
import com.app.cache.PrefsStore
import com.sdk.core.LoginSession
import widget.ScreenUtils

/**
 * Email login: the saved address and password, a keep-password box, and links to the registration
 * and password-reset dialogs.
 */
class EmailLoginDialog(activity: Activity) : FormDialog(activity, "4") {

    /**
     * Both fields stay null until fill() runs from onCreate, so refreshFields() does nothing on
     * them before then.
     */
    var emailEdit: EditText? = null
    var passwordEdit: EditText? = null
    var keepPassword = true

    override fun fill() {
        emailEdit = input("28")
        passwordEdit = input("29", true)

        val options = LinearLayout(activity)
        options.gravity = Gravity.CENTER_VERTICAL
        // The box starts checked, as keepPassword does.
        val box = CheckBoxBuilder.createCheckBox(activity) { keepPassword = it }
        options.addView(box)
        val keepText = TextView(activity)
        // Tapping the label goes through the box's own click, so keepPassword changes just as on a
        // direct tap.
        keepText.setOnClickListener { box.performClick() }
        keepText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(34).toFloat())
        keepText.setTextColor(Color.parseColor("#666666"))
        keepText.text = text("30")
        // Width 0 with weight 1 gives the label the leftover width, pushing the reset link to the
        // row's right end.
        options.addView(keepText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            weight = 1f
            leftMargin = ScreenUtils.scaleToScreen(15)
        })
        options.addView(link("33") { DialogHelper.getInstance().showPasswordReset(activity) })
        column.addView(options, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(ScreenUtils.scaleToScreen(60), 0, ScreenUtils.scaleToScreen(60), ScreenUtils.scaleToScreen(10))
        })

        button("31") { onSubmitClick(it) }
        column.addView(link("32") { DialogHelper.getInstance().showRegister(activity) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        // Runs after the fields exist; a missing stored value leaves the field empty.
        refreshFields()
    }

    /** Puts the saved address and password (keyNames[29]/[30]) back in the fields. */
    fun refreshFields() {
        emailEdit?.setText(PrefsStore.getInstance().getString(keys[29]).orEmpty())
        passwordEdit?.setText(PrefsStore.getInstance().getString(keys[30]).orEmpty())
    }

    private fun onSubmitClick(view: View) {
        AppHelper.getInstance().disableForDelay(view)
        AppHelper.getInstance().hideKeyboard(this)
        // A null from email() means its toast is already shown. The password is not trimmed,
        // unlike the address.
        val email = email(emailEdit!!) ?: return
        val password = passwordEdit!!.text.toString()
        if (password.isEmpty()) return toast("37")
        LoginSession.getInstance().emailLogin(activity, hashMapOf(keys[63] to email, keys[89] to password), keepPassword)
    }
}
