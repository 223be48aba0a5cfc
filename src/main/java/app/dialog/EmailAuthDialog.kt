package app.dialog

import android.app.Activity
import com.app.cache.AppHelper
import com.app.cache.PrefsStore
import com.app.cache.ToastHelper

/**
 * Password reset by email code. On success the saved password is blanked and the email login
 * shows the address again.
 */
class EmailAuthDialog(activity: Activity) : FormDialog(activity, "33") {

    override fun fill() {
        val emailEdit = input("28")
        val codeEdit = codeInput(emailEdit)
        val passwordEdit = input("47", true)
        val confirmEdit = input("48", true)

        button("36") { view ->
            AppHelper.getInstance().disableForDelay(view)
            val email = email(emailEdit) ?: return@button
            val code = codeEdit.text.toString().trim()
            val password = passwordEdit.text.toString()
            if (code.isEmpty()) return@button toast("40")
            if (password.isEmpty()) return@button toast("37")
            if (password != confirmEdit.text.toString()) return@button toast("49")
            request(249, hashMapOf(keys[63] to email, keys[257] to code, keys[85] to password)) { reply ->
                ToastHelper.holder.getInstance().showToast(replyMessage(reply))
                PrefsStore.getInstance().putString(keys[29], email)
                PrefsStore.getInstance().putString(keys[30], "")
                dismiss()
                DialogHelper.getInstance().showSettings(activity)
            }
        }
    }
}
