package app.dialog

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import app.ui.CaptchaGenerator
import com.sdk.core.LoginSession
import widget.ScreenUtils

/**
 * Registration by email: the picture code guards the mail with the email code; an accepted
 * registration logs in with the new address and password.
 */
class EmailRegisterDialog(activity: Activity) : FormDialog(activity, "32") {

    override fun fill() {
        val emailEdit = input("28")
        val captchaEdit = input("39")
        val generator = CaptchaGenerator.getInstance()
        val captcha = ImageView(activity)
        captcha.setImageBitmap(generator.createCaptchaBitmap())
        captcha.setOnClickListener { captcha.setImageBitmap(generator.createCaptchaBitmap()) }
        (captchaEdit.parent as LinearLayout).addView(captcha, LinearLayout.LayoutParams(
            ScreenUtils.scaleToScreen(200), ScreenUtils.scaleToScreen(80)
        ))
        val codeEdit = codeInput(emailEdit) {
            // A wrong picture code sends no mail and draws a new picture.
            val ok = captchaEdit.text.toString().equals(generator.captchaText, ignoreCase = true)
            if (!ok) {
                toast("41")
                captcha.setImageBitmap(generator.createCaptchaBitmap())
            }
            ok
        }
        val passwordEdit = input("29", true)

        codeButton(emailEdit, codeEdit, passwordEdit) { email, code, password ->
            request(247, hashMapOf(keys[63] to email, keys[89] to password, keys[257] to code)) {
                dismiss()
                LoginSession.getInstance().emailLogin(activity, hashMapOf(keys[63] to email, keys[89] to password), true)
            }
        }
    }
}
