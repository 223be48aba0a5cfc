/*
 * Callback that reloads the target dialog's web view on success; the message argument is ignored.
 */
package app.dialog

class ReloadableWebCallback(val target: BaseDialog) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        if (success) {
            (if (target is WebDialog) target.webView else (target as WebViewDialog).webView)?.reload()
        }
    }
}
