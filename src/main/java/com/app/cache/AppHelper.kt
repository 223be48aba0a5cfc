/*
 * Collects small app-wide tasks behind one lazily created AppHelper. These include opening URLs,
 * reading flags and strings from the remote JSON config held by LoginSession, sending the FCM
 * token to the server, hiding the soft keyboard, briefly disabling views, building query strings
 * and copying text to the clipboard. Config lookups index the keyNames list on LoginSession for
 * their JSON keys. A missing key or failed lookup falls back to a default instead of throwing.
 * Token reporting is asynchronous: requestFcmToken's listener calls reportToken only on success.
 */
package com.app.cache

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sdk.core.LoginSession
import org.json.JSONObject
import java.lang.reflect.Type
import java.net.URLEncoder

/**
 * Holds no fields, so every method works on LoginSession state or its arguments; callers reach it
 * through getInstance.
 */
class AppHelper {

    /**
     * Failures, such as ActivityNotFoundException when no app handles the URI or a malformed URL,
     * are only logged through DebugLog.
     */
    fun openUrl(activity: Activity, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        } catch (ex: Exception) {
            DebugLog.log(ex.message.toString())
        }
    }

    /**
     * The token arrives later on the listener, so this returns at once; an unsuccessful task is
     * dropped without a retry.
     */
    fun requestFcmToken() {
        try {
            FirebaseMessaging.getInstance()
                .token
                .addOnCompleteListener(this::onTokenComplete)
        } catch (e: Exception) {
            // Ignored
        }
    }

    private fun onTokenComplete(task: Task<String>) {
        if (task.isSuccessful) {
            reportToken(task.result)
        }
    }

    /**
     * Walks three nested levels of urlConfig using keyNames entries 166, 169 and 170, and returns
     * the innermost string. Any missing level yields the empty string. So does a null urlConfig or
     * keyNames, whose NullPointerException from !! is caught, or a value of the wrong JSON type.
     */
    fun getConfigString(): String {
        try {
            val urlConfig: JSONObject? = LoginSession.getInstance().urlConfig
            if (urlConfig!!.has(LoginSession.getInstance().keyNames!![166])) {
                val configObj =
                    urlConfig.getJSONObject(LoginSession.getInstance().keyNames!![166])
                if (configObj.has(LoginSession.getInstance().keyNames!![169])) {
                    val noObj =
                        configObj.getJSONObject(LoginSession.getInstance().keyNames!![169])
                    if (noObj.has(LoginSession.getInstance().keyNames!![170])) {
                        return noObj.getString(LoginSession.getInstance().keyNames!![170])
                    }
                }
            }
        } catch (e: Exception) {
            // Ignored
        }
        return ""
    }

    /**
     * Sends a one-entry map keyed by keyNames[101], wrapped by buildPayload, to the path from
     * buildPath(12). The reply goes to a no-op callback. Any exception, including a null session
     * activity, is swallowed.
     */
    fun reportToken(token: String) {
        try {
            val params: HashMap<String?, String?> = HashMap<String?, String?>()
            params[LoginSession.getInstance().keyNames!![101]] = token
            ApiClient.getInstance().post(
                LoginSession.getInstance().buildPath(12),
                ApiClient.getInstance().buildPayload(LoginSession.getInstance().activity!!, params),
                EmptyResponseCallback.instance
            )
        } catch (ex: Exception) {
            // Ignored
        }
    }

    /**
     * Matches the (response, success) callback shape ApiClient.post takes and ignores both; the
     * shared instance avoids allocating one per call.
     */
    class EmptyResponseCallback : Function2<String, Boolean, Unit> {
        override fun invoke(response: String, success: Boolean): Unit {
        }

        companion object {
            val instance: EmptyResponseCallback = EmptyResponseCallback()
        }
    }

    /**
     * Without gameData, opens the config URL at keyNames[98], falling back to keyNames[99]. With
     * gameData, opens keyNames[100] with the default payload appended as a query string.
     */
    fun openRedirect(activity: Activity) {
        try {
            val data: JSONObject? = LoginSession.getInstance().gameData
            val config: JSONObject = LoginSession.getInstance().urlConfig!!
            if (data == null) {
                try {
                    val playStoreIntent = Intent(Intent.ACTION_VIEW)
                    playStoreIntent.data = Uri.parse(
                        config.getString(
                            LoginSession.getInstance().keyNames!![98]
                        )
                    )
                    activity.startActivity(playStoreIntent)
                } catch (e: ActivityNotFoundException) {
                    val fallbackIntent: Intent = Intent(Intent.ACTION_VIEW)
                    fallbackIntent.data =
                        Uri.parse(
                            config.getString(
                                LoginSession.getInstance().keyNames!![99]
                            )
                        )
                    activity.startActivity(fallbackIntent)
                }
            } else {
                val intent: Intent = Intent(Intent.ACTION_VIEW)
                // The TypeToken keeps the generic map type so Gson can turn the payload's JSON
                // object into string keys and values.
                val type: Type = object : TypeToken<HashMap<String?, String?>?>() {}.type
                val defaultPayload: Map<String?, String?> =
                    Gson().fromJson<MutableMap<String?, String?>>(
                        ApiClient.getInstance().buildPayload(activity, null),
                        type
                    )
                val url: String =
                    config.getString(LoginSession.getInstance().keyNames!![100])
                // Because the declared type is HashMap, Gson builds a HashMap and the cast holds;
                // a JSON null payload gives null, and the cast then throws into the outer catch.
                intent.data = Uri.parse(buildUrl(url, defaultPayload as HashMap<String?, String?>))
                activity.startActivity(intent)
            }
        } catch (e: Exception) {
            DebugLog.log(e.message.toString())
        }
    }

    /**
     * On API 30 and later, hides the IME through the window's insets controller. Earlier versions
     * need the focused view's window token, so nothing happens when no view has focus.
     */
    fun hideKeyboard(activity: Activity) {
        if (activity.window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (activity.window != null) {
                    val controller = activity.window.insetsController
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.ime())
                    }
                }
            } else {
                val focused = activity.currentFocus
                if (focused != null) {
                    val manager: InputMethodManager? = activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as? InputMethodManager
                    manager?.hideSoftInputFromWindow(focused.windowToken, 0)
                }
            }
        }
    }

    /**
     * Same two paths as the Activity version; the input method service comes from the dialog's
     * context.
     */
    fun hideKeyboard(dialog: Dialog) {
        if (dialog.window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (dialog.window != null) {
                    val controller = dialog.window!!.insetsController
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.ime())
                    }
                }
            } else {
                val focused = dialog.currentFocus
                if (focused != null) {
                    val manager: InputMethodManager? = dialog.context.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as? InputMethodManager
                    manager?.hideSoftInputFromWindow(focused.windowToken, 0)
                }
            }
        }
    }

    /**
     * The view stays disabled for 2000 ms, so taps in that window do nothing. The runnable always
     * runs on the main looper, whatever thread calls this.
     */
    fun disableForDelay(view: View) {
        view.isEnabled = false
        Handler(Looper.getMainLooper()).postDelayed(Runnable { enableView(view) }, 2000L)
    }

    /**
     * Reads loginWay from the object at keyNames[181]; only the value 1 enables it. Missing
     * config, object or key counts as enabled. For example, {"google":0} returns false, while an
     * absent "google" returns true. A non-numeric value makes getInt throw, and that is not caught
     * here.
     */
    fun isLoginWayEnabled(loginWay: String): Boolean {
        val config: JSONObject? = LoginSession.getInstance().urlConfig
        if (config != null) {
            if (config.has(LoginSession.getInstance().keyNames!![181])) {
                val noObj = config.getJSONObject(LoginSession.getInstance().keyNames!![181])
                if (noObj.has(loginWay)) {
                    return noObj.getInt(loginWay) == 1
                }
            }
        }
        return true
    }

    /**
     * Follows the same path as getConfigString with keys 167 and 168, but any nonzero int means
     * enabled, so 2 returns true. A missing level or any exception also returns true.
     */
    fun isConfigEnabled(): Boolean {
        try {
            val urlConfig: JSONObject? = LoginSession.getInstance().urlConfig
            if (urlConfig!!.has(LoginSession.getInstance().keyNames!![166])) {
                val configObj =
                    urlConfig.getJSONObject(LoginSession.getInstance().keyNames!![166])
                if (configObj.has(LoginSession.getInstance().keyNames!![167])) {
                    val noObj =
                        configObj.getJSONObject(LoginSession.getInstance().keyNames!![167])
                    if (noObj.has(LoginSession.getInstance().keyNames!![168])) {
                        return noObj.getInt(LoginSession.getInstance().keyNames!![168]) != 0
                    }
                }
            }
        } catch (e: Exception) {
            // Ignored; enabled by default
        }
        return true
    }

    /**
     * Pairs follow HashMap iteration order, not insertion order. URLEncoder turns spaces into '+'.
     * For example, base "p?x=1" with {k: "a b"} gives "p?x=1&k=a+b".
     */
    fun buildUrl(baseUrl: String, paramsMap: HashMap<String?, String?>): String {
        if (paramsMap.isEmpty()) {
            return baseUrl
        }

        val queryBuilder = StringBuilder()

        for ((key, value) in paramsMap.entries) {
            // Puts a separator before every pair except the first.
            if (queryBuilder.length > 0) {
                queryBuilder.append("&")
            }

            queryBuilder.append(URLEncoder.encode(key, java.nio.charset.StandardCharsets.UTF_8.toString()))
                .append("=")
                .append(URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8.toString()))
        }

        // Extends an existing query with '&'; otherwise it starts one with '?'.
        return if (baseUrl.contains("?")) {
            "$baseUrl&$queryBuilder"
        } else {
            "$baseUrl?$queryBuilder"
        }
    }

    /**
     * The clip label comes from keyNames[209]. When toastEnabled is set, userInfo entry "73" is
     * shown on success and "74" when no clipboard service is available.
     */
    fun copyToClipboard(context: Context, text: String) {
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

        if (clipboardManager != null) {
            val clipData: ClipData = ClipData.newPlainText(LoginSession.getInstance().keyNames!![209], text)
            clipboardManager.setPrimaryClip(clipData)

            // Show a toast message if needed
            if (LoginSession.getInstance().toastEnabled) {
                ToastHelper.getInstance()
                    .showToast(LoginSession.getInstance().userInfo["73"])
            }
        } else {
            if (LoginSession.getInstance().toastEnabled) {
                ToastHelper.getInstance()
                    .showToast(LoginSession.getInstance().userInfo["74"])
            }
        }
    }

    /**
     * Double-checked creation: the unlocked check skips locking once an instance exists, and the
     * locked recheck stops two threads from both creating one.
     */
    companion object {
        @JvmField
        var instance: AppHelper? = null

        fun getInstance(): AppHelper {
            if (AppHelper.Companion.instance == null) {
                synchronized(this) {
                    if (AppHelper.Companion.instance == null) {
                        AppHelper.Companion.instance = AppHelper()
                    }
                }
            }
            return AppHelper.Companion.instance!!
        }

        /**
         * Lives on the companion so the delayed runnable in disableForDelay can call it without an
         * AppHelper reference.
         */
        fun enableView(view: View) {
            view.isEnabled = true
        }
    }
}
