/*
 * Keeps one shared DialogHelper that opens, reuses and closes the login SDK's dialogs. Each show
 * method posts its work to the given activity's UI thread. Inside that post it either reuses a
 * cached dialog, when the dialog's ownerActivity is that same activity, or builds a new one and
 * stores it in its field. Most texts are read from LoginSession's userInfo by key. Button results
 * go back through callbacks that message the session handler, open settings, URLs or mail, end the
 * process, or answer a WebView SslErrorHandler.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.SslErrorHandler
import com.sdk.core.InterLoginFlow
import com.sdk.core.LoginSession
import com.app.cache.AppHelper
import com.app.cache.ToastHelper
import kotlin.system.exitProcess

/**
 * Serves as the session's InterLoginFlow. The session's request for a login dialog ends up in
 * showLoginMethods.
 */
class DialogHelper : InterLoginFlow {

    // The session's login flow (InterLoginFlow): its activity, key table and login dialog
    override var activity: Activity? = null
    override var keyNames: Array<String> = arrayOf()
    /**
     * Account and section are not used here. When activity is null, nothing is shown.
     */
    override fun showLoginDialog(account: String, section: String) {
        activity?.let { showLoginMethods(it) }
    }

    // All dialog instances
    var guideDialog: GuideDialog? = null
    var agreementDialog: NoticeDialog? = null
    var mainDialog: LoginMethodsDialog? = null
    var accountCentreDialog: AccountDialog? = null
    private var permissionDialog: ConfirmDialog? = null
    private var popupDialog: WebDialog? = null
    var bindDialog: BindAccountDialog? = null
    var loginDialog: EmailLoginDialog? = null
    private var exitDialog: ConfirmDialog? = null
    private var resetPasswordDialog: PasswordResetDialog? = null
    var passwordDialog: ChangePasswordDialog? = null
    var emailDialog: ConfirmDialog? = null
    private var limitDialog: ConfirmDialog? = null
    private var messageDialog: ConfirmDialog? = null
    var registerDialog: EmailRegisterDialog? = null
    private var sslDialog: ConfirmDialog? = null
    private var confirmDialog: ConfirmDialog? = null
    private var linkDialog: ConfirmDialog? = null
    /**
     * The cached link and message dialogs read these fields when a button is pressed. Before the
     * first showLink or showMessage they hold "" and 0, and with 0 the message button only
     * dismisses.
     */
    private var linkUrl = ""
    private var messageType = 0
    private var urlDialog: WebViewDialog? = null
    private var loadingDialog: LoadingDialog? = null

    // Other names AssetDecryptor clears on a language change, over the cached fields above

    // Singleton pattern
    @SuppressLint("StaticFieldLeak")
    companion object {
        /**
         * InstanceHolder is nested in this class, so it can read and set this private field.
         */
        private var instance: DialogHelper? = null

        /**
         * Created once with the companion, so the lock taken in getInstance is always this same
         * holder object.
         */
        val holder = InstanceHolder()
        fun getInstance() = holder.getInstance()
    }

    class InstanceHolder {
        /**
         * Double-checked: the outer test skips the lock once the instance exists. The inner test
         * stops two threads that both saw null from each building a DialogHelper.
         */
        fun getInstance(): DialogHelper {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = DialogHelper()
                    }
                }
            }
            return instance!!
        }
    }

    // ===================== showCard =====================
    fun showCard(activity: Activity) {
        activity.runOnUiThread {
            // Example: a first call with activity A builds GuideDialog(A), and a second call with
            // A shows that same object. A call with activity B builds a new one and replaces the
            // field.
            if (guideDialog?.ownerActivity != activity) {
                guideDialog = GuideDialog(activity)
            }
            guideDialog?.show()
        }
    }

    // ===================== showAgreement =====================
    fun showAgreement(activity: Activity) {
        activity.runOnUiThread {
            if (agreementDialog?.ownerActivity != activity) {
                agreementDialog = NoticeDialog(activity)
            }
            agreementDialog?.show()
        }
    }

    // ===================== showLoginMethods =====================
    fun showLoginMethods(activity: Activity) {
        activity.runOnUiThread {
            // Reuse also applies here, but the views are rebuilt, as the else branch below shows.
            if (mainDialog?.ownerActivity != activity) {
                mainDialog = LoginMethodsDialog(activity)
            } else {
                // Clears the old views and sets a freshly built view tree, so a reused dialog
                // shows current content rather than what it had when created.
                mainDialog!!.rootLayout?.removeAllViews()
                mainDialog!!.setContentView(mainDialog!!.buildView())
            }
            mainDialog?.show()
        }
    }

    // ===================== showAccountCentre =====================
    fun showAccountCentre(activity: Activity) {
        activity.runOnUiThread {
            // A new instance is made each call; the old one is dismissed first, so none is left
            // on screen out of dismissAll's reach.
            accountCentreDialog?.dismiss()
            accountCentreDialog = AccountDialog(activity)
            accountCentreDialog?.show()
        }
    }

    // ===================== showPermission =====================
    fun showPermission(activity: Activity) {
        activity.runOnUiThread {
            // The texts are read from userInfo only when the dialog is built, so a reused dialog
            // keeps the texts from its first build.
            if (permissionDialog?.ownerActivity != activity) {
                permissionDialog = ConfirmDialog(
                    activity,
                    title = LoginSession.getInstance().userInfo.getValue("18"),
                    message = LoginSession.getInstance().userInfo.getValue("19"),
                    confirmText = LoginSession.getInstance().userInfo.getValue("20"),
                    cancelText = LoginSession.getInstance().userInfo.getValue("21"),
                    onConfirm = { confirmed ->
                        if (confirmed) {
                            // A confirmed result only sends the empty message 10001. Any follow-up
                            // is left to the session handler.
                            LoginSession.getInstance().handler.sendEmptyMessage(10001)
                        } else {
                            // The other result opens the system app-details settings screen for
                            // this app's package.
                            val intent = Intent()
                            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                            intent.addCategory("android.intent.category.DEFAULT")
                            intent.data = Uri.parse("package:${activity.packageName}")
                            // NEW_TASK starts settings in its own task, and NO_HISTORY keeps that
                            // screen out of the back stack once the user leaves it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            activity.startActivity(intent)
                        }
                    }
                )
            }
            permissionDialog?.show()
        }
    }

    // ===================== dismissPermission =====================
    fun dismissPermission(activity: Activity) {
        activity.runOnUiThread {
            // The field is kept, so the next showPermission with the same activity shows this same
            // dialog again.
            permissionDialog?.dismiss()
        }
    }

    // ===================== showPopup =====================
    fun showPopup(activity: Activity) {
        activity.runOnUiThread {
            // Unlike the cached dialogs, this one is built new on every call, and the field keeps
            // only the latest instance.
            popupDialog = WebDialog(activity)
            popupDialog?.show()
        }
    }

    // ===================== showBindAccount =====================
    fun showBindAccount(activity: Activity) {
        activity.runOnUiThread {
            // Built new on every call, so the bind dialog always starts from a fresh instance.
            bindDialog = BindAccountDialog(activity)
            bindDialog?.show()
        }
    }

    // The guest card's bind button opens the bind dialog over the card.
    fun handleGuideClick(activity: Activity) = showBindAccount(activity)

    // ===================== showEmailLogin =====================
    fun showEmailLogin(activity: Activity) {
        activity.runOnUiThread {
            if (loginDialog?.ownerActivity != activity) {
                loginDialog = EmailLoginDialog(activity)
            } else {
                // On reuse (same activity) only the fields are refreshed.
                loginDialog!!.refreshFields()
            }
            loginDialog?.show()
        }
    }

    // ===================== showExitConfirm =====================
    fun showExitConfirm(activity: Activity) {
        activity.runOnUiThread {
            if (exitDialog?.ownerActivity != activity) {
                exitDialog = ConfirmDialog(
                    activity,
                    title = LoginSession.getInstance().userInfo.getValue("13"),
                    message = LoginSession.getInstance().userInfo.getValue("61"),
                    confirmText = LoginSession.getInstance().userInfo.getValue("11"),
                    cancelText = LoginSession.getInstance().userInfo.getValue("12"),
                    cancelable = false,
                    onConfirm = { confirmed ->
                        if (confirmed) {
                            // finish() closes the activity, then exitProcess(0) ends the whole
                            // process. The other result only dismisses.
                            activity.finish()
                            exitProcess(0)
                        } else {
                            exitDialog?.dismiss()
                        }
                    }
                )
            }
            exitDialog?.show()
        }
    }

    // ===================== showPasswordReset =====================
    fun showPasswordReset(activity: Activity) {
        activity.runOnUiThread {
            resetPasswordDialog = PasswordResetDialog(activity)
            resetPasswordDialog?.show()
        }
    }

    // ===================== showChangePassword =====================
    fun showChangePassword(activity: Activity) {
        activity.runOnUiThread {
            passwordDialog = ChangePasswordDialog(activity)
            passwordDialog?.show()
        }
    }

    // ===================== showEmail =====================
    fun showEmail(activity: Activity) {
        // These values are read on the calling thread before the UI post, and the !! throws if
        // urlConfig or keyNames is null.
        val urlInfo = LoginSession.getInstance().urlConfig!!
        val keyNames = LoginSession.getInstance().keyNames!!
        // The email is taken from urlConfig under the name at keyNames[210]. If keyNames is too
        // short, the out-of-range index throws on the calling thread.
        val email = urlInfo.getString(keyNames[210])

        activity.runOnUiThread {
            if (emailDialog?.ownerActivity != activity) {
                // Built once per activity, so the address shown and sent is the one read on its
                // first call.
                emailDialog = ConfirmDialog(
                    activity,
                    title = LoginSession.getInstance().userInfo.getValue("6"),
                    message = email,
                    confirmText = LoginSession.getInstance().userInfo.getValue("75"),
                    cancelText = LoginSession.getInstance().userInfo.getValue("76"),
                    cancelable = true,
                    onConfirm = { confirmed ->
                        if (confirmed) {
                            // The URI is keyNames[211] + email + "?" + keyNames[212] + "=" +
                            // encoded text. That text is the app string resource named by
                            // keyNames[213], wrapped in 《》 and passed through Uri.encode. The
                            // session's activity is used here, not the one passed in.
                            val intent = Intent(
                                Intent.ACTION_SENDTO,
                                Uri.parse("${LoginSession.getInstance().keyNames!![211]}$email?${LoginSession.getInstance().keyNames!![212]}=" +
                                        Uri.encode("《${LoginSession.getInstance().activity!!.getString(
                                            LoginSession.getInstance().activity!!.resources.getIdentifier(
                                                LoginSession.getInstance().keyNames!![213].toString(),
                                                "string",
                                                LoginSession.getInstance().activity!!.packageName
                                            ))}》"))
                            )
                            // startActivity throws when no app handles the intent. The catch turns
                            // that into a toast with the exception message, and the dialog stays
                            // open.
                            try {
                                LoginSession.getInstance().activity!!.startActivity(intent)
                                emailDialog?.dismiss()
                            } catch (e: Exception) {
                                ToastHelper.getInstance().showToast(e.message.toString())
                            }
                        } else {
                            emailDialog?.dismiss()
                        }
                    }
                )
            }
            emailDialog?.show()
        }
    }

    // ===================== showLimit =====================
    fun showLimit(activity: Activity, limitHint: String) {
        activity.runOnUiThread {
            if (limitDialog?.ownerActivity != activity) {
                // Built once per activity; on reuse the message becomes this call's limitHint. Only a
                // confirmed result closes it, and the cancel path does nothing here.
                limitDialog = ConfirmDialog(
                    activity,
                    title = LoginSession.getInstance().userInfo.getValue("6"),
                    message = limitHint,
                    confirmText = "",
                    cancelText = LoginSession.getInstance().userInfo.getValue("12"),
                    cancelable = false,
                    onConfirm = { confirmed ->
                        if (confirmed) limitDialog?.dismiss()
                    }
                )
            } else {
                // Only the message changes. The text is set first and then the content is rebuilt,
                // so the new hint appears while the title and buttons stay as first built.
                limitDialog!!.text = limitHint
                limitDialog!!.setContentView(limitDialog!!.buildContentView())
            }
            limitDialog?.show()
        }
    }

    // ===================== dismissLoading =====================
    fun dismissLoading(activity: Activity) {
        activity.runOnUiThread {
            loadingDialog?.dismiss()
        }
    }

    // ===================== showMessage =====================
    fun showMessage(activity: Activity, content: String, type: Int) {
        activity.runOnUiThread {
            // The button reads the type of the latest call; a reused dialog shows its content.
            messageType = type
            if (messageDialog?.ownerActivity != activity) {
                messageDialog = ConfirmDialog(
                    activity,
                    title = LoginSession.getInstance().userInfo.getValue("13"),
                    message = content,
                    confirmText = "",
                    cancelText = LoginSession.getInstance().userInfo.getValue("12"),
                    cancelable = false,
                    onConfirm = { confirmed ->
                        if (messageType != 0) {
                            // The lambda does not look at confirmed, so for any nonzero type
                            // either button ends the process. Example: type 1 exits, while type 0
                            // only dismisses.
                            activity.finish()
                            exitProcess(0)
                        } else {
                            messageDialog?.dismiss()
                        }
                    }
                )
            } else {
                messageDialog!!.text = content
                messageDialog!!.setContentView(messageDialog!!.buildContentView())
            }
            messageDialog?.show()
        }
    }

    // ===================== showRegister =====================
    fun showRegister(activity: Activity) {
        activity.runOnUiThread {
            registerDialog = EmailRegisterDialog(activity)
            registerDialog?.show()
        }
    }

    // ===================== showSsl =====================
    fun showSsl(activity: Activity, handler: SslErrorHandler) {
        activity.runOnUiThread {
            // An earlier SSL dialog still open is answered with cancel, which also closes it,
            // before one is built for this handler, so two SSL prompts never stack on screen.
            if (sslDialog?.isShowing == true) sslDialog!!.callback(false)
            // The variable is declared before assignment so the lambda can refer to its own
            // dialog. Each prompt's buttons then answer only the handler it was built with.
            var currentDialog: ConfirmDialog? = null
            currentDialog = ConfirmDialog(
                activity,
                title = LoginSession.getInstance().userInfo.getValue("13"),
                message = LoginSession.getInstance().userInfo.getValue("65"),
                confirmText = LoginSession.getInstance().userInfo.getValue("11"),
                cancelText = LoginSession.getInstance().userInfo.getValue("12"),
                cancelable = false,
                onConfirm = { confirmed ->
                    if (confirmed) {
                        // proceed() lets the WebView continue the load despite the SSL error, and
                        // cancel() below stops it. Both paths then close this prompt.
                        handler.proceed()
                        currentDialog?.dismiss()
                    } else {
                        handler.cancel()
                        currentDialog?.dismiss()
                    }
                }
            )
            sslDialog = currentDialog
            sslDialog?.show()
        }
    }

    // ===================== showConfirm =====================
    fun showConfirm(
        activity: Activity,
        title: String,
        content: String,
        url: String,
        canClose: String,
        callback: (Boolean) -> Unit
    ) {
        activity.runOnUiThread {
            // As in showSsl, the lambda below closes the very dialog it belongs to.
            var currentDialog: ConfirmDialog? = null
            currentDialog = ConfirmDialog(
                activity,
                title = title,
                message = content,
                confirmText = "",
                cancelText = LoginSession.getInstance().userInfo.getValue("12"),
                cancelable = false,
                onConfirm = { confirmed ->
                    if (url.isNotEmpty()) {
                        // The URL opens on every button press, whatever the result, as long as it
                        // is non-empty.
                        AppHelper.getInstance().openUrl(activity, url)
                    }
                    if (canClose == "1") {
                        // Only the exact string "1" closes the dialog and reports true. With any
                        // other value, such as "0", the dialog stays up and the callback is never
                        // invoked.
                        currentDialog?.dismiss()
                        callback.invoke(true)
                    }
                }
            )
            confirmDialog = currentDialog
            confirmDialog?.show()
        }
    }

    // ===================== showLink =====================
    fun showLink(activity: Activity, title: String, content: String, url: String) {
        activity.runOnUiThread {
            // The button opens the url of the latest call; a reused dialog shows its texts.
            linkUrl = url
            if (linkDialog?.ownerActivity != activity) {
                linkDialog = ConfirmDialog(
                    activity,
                    title = title,
                    message = content,
                    confirmText = "",
                    cancelText = LoginSession.getInstance().userInfo.getValue("12"),
                    cancelable = false,
                    onConfirm = { confirmed ->
                        AppHelper.getInstance().openUrl(activity, linkUrl)
                    }
                )
            } else {
                // On reuse the title and message are replaced and the content is rebuilt. The
                // button picks up the new URL through linkUrl.
                linkDialog!!.titleTxt = title
                linkDialog!!.text = content
                linkDialog!!.setContentView(linkDialog!!.buildContentView())
            }
            linkDialog?.show()
        }
    }

    // ===================== showUrl =====================
    fun showUrl(activity: Activity, urlStr: String) {
        activity.runOnUiThread {
            // The URL is fixed at construction, so each call builds a new WebViewDialog for its
            // urlStr.
            urlDialog = WebViewDialog(activity, urlStr)
            urlDialog?.show()
        }
    }

    // ===================== showLoading =====================
    fun showLoading(activity: Activity) {
        // With 0 the branch below never runs, so the dialog stays until dismissLoading closes it.
        val delay = 0L
        activity.runOnUiThread {
            // Reused per activity, so repeated showLoading calls show the same dialog. One
            // dismissLoading closes it.
            if (loadingDialog?.ownerActivity != activity) {
                loadingDialog = LoadingDialog(activity)
            }
            loadingDialog?.show()
            // Auto-dismiss only when a positive delay is given
            if (delay > 0L) {
                // The main looper runs the dismiss on the UI thread, and the delay is in
                // milliseconds.
                Handler(Looper.getMainLooper()).postDelayed({ loadingDialog?.dismiss() }, delay)
            }
        }
    }

    // ===================== dismissAll =====================
    fun dismissAll(activity: Activity) {
        // Permission, popup, exit, email, message, ssl, confirm, link, url and loading dialogs are
        // not closed here. Fields are not cleared, so cached dialogs come back on the next show.
        activity.runOnUiThread {
            // Each dismiss is null-safe, so dialogs never built are skipped.
            guideDialog?.dismiss()
            agreementDialog?.dismiss()
            mainDialog?.dismiss()
            accountCentreDialog?.dismiss()
            bindDialog?.dismiss()
            registerDialog?.dismiss()
            loginDialog?.dismiss()
            resetPasswordDialog?.dismiss()
            passwordDialog?.dismiss()
            limitDialog?.dismiss()
        }
    }
}
