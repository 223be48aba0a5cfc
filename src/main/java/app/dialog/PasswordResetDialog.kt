package app.dialog

import android.app.Activity
import com.app.cache.PrefsStore
import com.app.cache.ToastHelper

/**
 * Password reset by email code. On success the saved password is blanked and the email login
 * shows the address again.
 */
class PasswordResetDialog(activity: Activity) : FormDialog(activity, "33") {

    override fun fill() {
        val emailEdit = input("28")
        val codeEdit = codeInput(emailEdit)
        val passwordEdit = input("47", true)
        val confirmEdit = input("48", true)

        codeButton(emailEdit, codeEdit, passwordEdit) { email, code, password ->
            if (password != confirmEdit.text.toString()) return@codeButton toast("49")
            request(249, hashMapOf(keys[63] to email, keys[257] to code, keys[85] to password)) { reply ->
                ToastHelper.getInstance().showToast(replyMessage(reply))
                PrefsStore.getInstance().putString(keys[29], email)
                PrefsStore.getInstance().putString(keys[30], "")
                dismiss()
                DialogHelper.getInstance().showEmailLogin(activity)
            }
        }
    }
}
