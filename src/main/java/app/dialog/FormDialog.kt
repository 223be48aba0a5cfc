package app.dialog

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.InputRowFactory
import com.app.cache.ApiClient
import com.app.cache.AppHelper
import com.app.cache.AssetDecryptor
import com.app.cache.ToastHelper
import com.sdk.core.LoginSession
import org.json.JSONObject
import widget.CountdownController
import widget.ScreenUtils

/**
 * The card the email and bind dialogs share: a back icon, the title userInfo[titleKey] and a
 * column that each dialog fills in fill(). Back key and outside taps do not close it.
 */
abstract class FormDialog(var activity: Activity, private val titleKey: String) : BaseDialog(activity) {

    val keys get() = LoginSession.getInstance().keyNames!!
    lateinit var column: LinearLayout

    abstract fun fill()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = RelativeLayout(activity)
        column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        column.isClickable = true
        column.background = ScreenUtils.createWhiteBackground()
        root.addView(column, RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(870), ScreenUtils.scaleToScreen(925)
        ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })

        val titleLayout = RelativeLayout(activity)
        val back = LinearLayout(activity)
        back.gravity = Gravity.CENTER
        back.setOnClickListener { dismiss() }
        titleLayout.addView(back, RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(120), ScreenUtils.scaleToScreen(150)
        ).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            setMargins(ScreenUtils.scaleToScreen(10), ScreenUtils.scaleToScreen(10), 0, 0)
        })
        val backIcon = ImageView(activity)
        backIcon.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "12")?.path))
        back.addView(backIcon, LinearLayout.LayoutParams(ScreenUtils.scaleToScreen(18), ScreenUtils.scaleToScreen(35)))
        val title = TextView(activity)
        title.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(48).toFloat())
        title.setTextColor(Color.parseColor("#333333"))
        title.text = text(titleKey)
        titleLayout.addView(title, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
        column.addView(titleLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        fill()
        setContentView(root)
        setCancelable(false)
    }

    fun text(key: String): String? = LoginSession.getInstance().userInfo[key]

    fun toast(key: String) = ToastHelper.getInstance().showToast(text(key).orEmpty())

    /** Adds an input row to the column and returns its field. */
    fun input(hintKey: String, password: Boolean = false): EditText {
        val row = InputRowFactory.createInputRow(activity, text(hintKey))
        column.addView(row)
        val edit = row.findViewWithTag<EditText>(keys[83])
        if (password) edit.transformationMethod = PasswordTransformationMethod.getInstance()
        return edit
    }

    /** The orange full-width button, added to the column. */
    fun button(textKey: String, onClick: (View) -> Unit): TextView {
        val button = TextView(activity)
        button.gravity = Gravity.CENTER
        button.background = ScreenUtils.createOrangeBackground()
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat())
        button.setTextColor(Color.parseColor("#FFFFFF"))
        button.text = text(textKey)
        button.setOnClickListener(onClick)
        column.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(124)).apply {
            setMargins(ScreenUtils.scaleToScreen(60), 0, ScreenUtils.scaleToScreen(60), 0)
        })
        return button
    }

    /** An orange text link; the caller places it. */
    fun link(textKey: String, onClick: (View) -> Unit): TextView {
        val link = TextView(activity)
        link.gravity = Gravity.CENTER
        link.setPadding(ScreenUtils.scaleToScreen(20), ScreenUtils.scaleToScreen(30), ScreenUtils.scaleToScreen(20), ScreenUtils.scaleToScreen(30))
        link.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(36).toFloat())
        link.setTextColor(Color.parseColor("#FF7E00"))
        link.text = text(textKey)
        link.setOnClickListener(onClick)
        return link
    }

    /** The typed address, or null after a toast when it is empty or malformed. */
    fun email(edit: EditText): String? {
        val email = edit.text.toString().trim()
        if (email.isEmpty()) toast("34")
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) toast("35")
        else return email
        return null
    }

    /**
     * Posts fields to buildPath(path) with the waiting dialog up. The reply body goes to onSuccess
     * on the UI thread; a failure's text is shown as a toast.
     */
    fun request(path: Int, fields: HashMap<String, String>, onSuccess: (String) -> Unit) {
        AppHelper.getInstance().hideKeyboard(this)
        DialogHelper.getInstance().showLoading(activity)
        val api = ApiClient.getInstance()
        api.post(LoginSession.getInstance().buildPath(path), api.buildPayload(activity, fields)) { reply, success ->
            DialogHelper.getInstance().dismissLoading(activity)
            if (success) activity.runOnUiThread { onSuccess(reply) } else ToastHelper.getInstance().showToast(reply)
        }
    }

    /**
     * The submit button of a code form: the email, then the code, then the password are checked,
     * each with its own message and no request; send gets the three values.
     */
    fun codeButton(emailEdit: EditText, codeEdit: EditText, passwordEdit: EditText, send: (String, String, String) -> Unit) =
        button("36") { view ->
            AppHelper.getInstance().disableForDelay(view)
            val email = email(emailEdit) ?: return@button
            val code = codeEdit.text.toString().trim()
            val password = passwordEdit.text.toString()
            if (code.isEmpty()) return@button toast("40")
            if (password.isEmpty()) return@button toast("37")
            send(email, code, password)
        }

    fun replyMessage(reply: String): String = JSONObject(reply).optString(keys[87])

    /**
     * Adds the code row with its send button (userInfo["44"]). A tap posts the address to
     * buildPath(248) once check() passes; an accepted send starts the 60 s countdown.
     */
    fun codeInput(emailEdit: EditText, check: () -> Boolean = { true }): EditText {
        val code = input("38")
        val send = TextView(activity)
        send.gravity = Gravity.CENTER
        send.setPadding(ScreenUtils.scaleToScreen(20), 0, ScreenUtils.scaleToScreen(30), 0)
        send.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(34).toFloat())
        send.setTextColor(Color.parseColor("#FF7E00"))
        send.text = text("44")
        (code.parent as LinearLayout).addView(send, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        val countdown = CountdownController(send)
        send.setOnClickListener {
            val email = email(emailEdit) ?: return@setOnClickListener
            if (!check()) return@setOnClickListener
            AppHelper.getInstance().disableForDelay(send)
            request(248, hashMapOf(keys[63] to email)) { reply ->
                ToastHelper.getInstance().showToast(replyMessage(reply))
                countdown.timer.start()
            }
        }
        return code
    }
}
