package com.sdk.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.edit
import app.dialog.DialogHelper
import com.app.cache.DebugLog
import com.app.cache.ToastHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Session facade over storage, api, login flow and billing. Preference names, keys and log texts
 * are read by index from selfKeyNames, so the array must reach at least index 512. Instances come
 * only through getInstance, since the constructor is private.
 */
class LoginSession private constructor(
    private var selfKeyNames: Array<String>,
    override val store: TypedStorage,
    override val api: InterApi,
    override val loginFlow: InterLoginFlow,
    private val billing: SdkBillingController,
    override var activity: Activity
) : InterSessionState {

    class HashMapTypeToken : TypeToken<HashMap<String, Any>>()

    companion object {
        private val holders: NestedSdkCoordinator = NestedSdkCoordinator.Companion.instance

        @JvmStatic
        fun getInstance(): LoginSession {
            return holders.loginSession
        }
    }

    /**
     * The new table goes to the billing processor too, so both sides index the same strings.
     */
    fun setServiceKeyNames(array: Array<String>) {
        selfKeyNames = array
        holders.billingProcessor.setBillingKeyNames(array)
    }

    /**
     * Each token goes to its own preference file under its own key. The getters read through
     * indexes 419/420 and 421/422, so those entries must name the same files and keys as 415/416
     * and 417/418, or reads miss the writes.
     */
    fun setGoogleOrderToken(activity2: Activity, staticOrderToken: String, googleOrderToken: String) {
        activity2.getSharedPreferences(selfKeyNames[415], Context.MODE_PRIVATE).edit {
            putString(selfKeyNames[416], googleOrderToken)
        }
        activity2.getSharedPreferences(selfKeyNames[417], Context.MODE_PRIVATE).edit {
            putString(selfKeyNames[418], staticOrderToken)
        }
    }

    /**
     * Null when nothing was stored or after clearOrderToken.
     */
    fun getGoogleOrderToken(): String? {
        return activity.getSharedPreferences(selfKeyNames[419], Context.MODE_PRIVATE)
            .getString(selfKeyNames[420], null)
    }

    fun getStaticOrderToken(): String? {
        return activity.getSharedPreferences(selfKeyNames[421], Context.MODE_PRIVATE)
            .getString(selfKeyNames[422], null)
    }

    /**
     * clear() wipes every entry in both files, not just the token keys.
     */
    fun clearOrderToken() {
        activity.getSharedPreferences(selfKeyNames[423], Context.MODE_PRIVATE).edit { clear() }
        activity.getSharedPreferences(selfKeyNames[424], Context.MODE_PRIVATE).edit { clear() }
    }

    fun initSdkSession(
        section: String,
        activity2: Activity,
        appKey: String,
        channelSn: String,
        onSuccess: () -> Unit
    ) {
        section.log()
        ConfigManager.getInstance().initConfig(activity2)
        ToastHelper.getInstance().initToastContext(activity2)
        // Mode 0 is Context.MODE_PRIVATE.
        activity2.getSharedPreferences(selfKeyNames[299], 0).edit {
            putString(selfKeyNames[300], selfKeyNames[301])
        }
        api.apiAppKey = appKey
        api.initInstance("", channelSn, false)
        this.activity = activity2
        ApplicationLister.getInstance().registerCallback(activity2, null)
        api.fetchApplicationConfig(2, section)
        PermissionsRequester.getInstance().initContext(activity2) {}
        loginFlow.activity = activity2
        loginFlow.showLoginDialog("", section)
        loginFlow.keyNames = selfKeyNames
        AdSdkManager.getInstance().init(section, activity2)
        // onSuccess runs only from the billing callback, after the purchase order token has been
        // requested. If billing never reports back, the caller is never notified.
        billing.initializeBillingProcessor(selfKeyNames, activity2) {
            api.getPurchaseOrderToken()
            onSuccess()
        }
    }

    fun setInternalActivity(activity2: Activity) {
        activity = activity2
    }

    fun initServiceConfig(activity2: Activity, serviceJson: String, sid: String) {
        val cw = api.getInstance()
        cw.fetchServiceConfiguration(activity2, selfKeyNames)
        val je = cw.decodeServiceConfiguration(activity2, sid, serviceJson, selfKeyNames)
        // Config is applied only when the decoded element is a JSON object. Key names and store
        // serials are still set and the application config is still fetched either way.
        if (je.isJsonObject) {
            init(activity, je)
            ConfigManager.getInstance().setJsonObject(je.asJsonObject)
        }
        if (selfKeyNames != null) {
            store.setGuestSn(selfKeyNames)
            store.setUserSn(selfKeyNames)
            selfKeyNames.applyKeyNames()
            billing.setPurchaseOrderToken(selfKeyNames!!)
        }
        api.fetchApplicationConfig(1, "")
    }

    fun queryPurchases(applicationActivity: Activity) {
        if (selfKeyNames != null) {
            PurchaseManager.getInstance().queryPurchases(applicationActivity, null, selfKeyNames)
        }
    }

    fun updateTokenWithLightweightRequest() {
        var account: GoogleSignInAccount? = null
        if (selfKeyNames == null) {
            selfKeyNames[497].log()
            return
        }
        // A false credential state stops the request after logging, so nothing is sent.
        if (!api.getCredentialState()) {
            selfKeyNames[498].log()
            return
        }
        selfKeyNames[499].log()
        val gson = Gson()
        val ese = SdkErrorEvent()
        val token = store.getSessionTokenValue(selfKeyNames[500], "")
        val sn = store.getSessionSerialNumValue(selfKeyNames[501])
        val trackInfo = TrackInfoUtils.getInstance().getTrackInfo(token)
        ese.setToken(token)
        ese.setSn(sn)
        // The event always goes out with an empty auth token.
        ese.setAuthToken("")
        ese.setTrackInfo(trackInfo.toString())
        val cipheredHost = selfKeyNames[502]
        val jsonPayload = gson.toJson(ese)
        var client: OkHttpClient = NestedSdkCoordinator.Companion.instance.createClient(selfKeyNames)
        val tag = selfKeyNames[503]
        val postRequest = client.newCall(
            postRequest(
                selfKeyNames,
                cipheredHost,
                jsonPayload,
                store.getSessionTokenValue(selfKeyNames[504], ""),
                store.getSessionTokenValue(selfKeyNames[505], ""),
                account
            )
        )
        // Only responses that parse to SdkErrorEvent are acted on. A 401 logs and shows a toast, a
        // 429 only logs, and other codes are ignored.
        client.postRequest(postRequest, selfKeyNames[506] + selfKeyNames[507], object : PostResponseCallback {
            override fun requestSuccess(obj: Any?) {
                val typedValue = (obj as String?)?.let { getInstance().getDataType(it) }
                if (typedValue is SdkErrorEvent) {
                    val toastText = api.processResponseData(typedValue, tag!!) + selfKeyNames[508]
                    if (typedValue.getError() == 401) {
                        selfKeyNames[509]
                        toastText.log()
                        val ctx = store.getSessionTokenValue(selfKeyNames[510], "")
                        client.showToast(ctx!!, toastText)
                    }
                    if (typedValue.getError() == 429) {
                        selfKeyNames[511]
                        toastText.log()
                    }
                }
            }

            override fun requestFailure() {
                selfKeyNames[512].log()
            }
        })
    }

    /**
     * An ApiException is turned into null and its status code is not kept.
     */
    fun onGoogleLoginResult(intent: Intent?): GoogleSignInAccount? {
        return try {
            GoogleSignIn.getSignedInAccountFromIntent(intent).result
        } catch (e: ApiException) {
            "signInResult:failed code=" + e.statusCode
            null
        }
    }

    fun handleGooglePlayLogin(activity2: Activity, url: String, serviceJson: String) {
        api.getInstance().handleGooglePlayLogin(activity2, null, url!!, serviceJson!!)
    }

    fun initializeSdkConfiguration(activity2: Activity) {
        this.activity = activity2
        api.getInstance().getInitialConfig()
    }

    fun sendFeedbackRequest(userContent: String) {
        var userContent: String? = userContent
        holders.ensureApiActivity(activity)
        // Content that differs from entry 385 is reported only if it is non-empty and ends with
        // one of two suffixes. Anything else is dropped without feedback.
        if (!selfKeyNames[385].equals(userContent)) {
            if (userContent != null && userContent!!.isNotEmpty() &&
                (userContent!!.endsWith(selfKeyNames[386]) || userContent.endsWith(selfKeyNames[387]))
            ) {
                val infoMap: MutableMap<String?, String?> = holders.reportRequestParams
                infoMap.put(selfKeyNames[388], userContent)
                api.feedbackReport(infoMap)
                selfKeyNames[389].log()
            }
            return
        }
        val alertDialog = AlertDialog.Builder(
            activity
        ).create()
        val textView = TextView(activity)
        textView.text = selfKeyNames[390]
        textView.gravity = Gravity.CENTER
        textView.setPadding(
            100, 100, 100, 100
        )
        alertDialog.setView(textView)
        alertDialog.show()
        // Handler() binds to the calling thread's looper, so this path must run on a looper thread
        // such as the main thread. The dialog closes after 2500 ms.
        Handler().postDelayed({ alertDialog.dismiss() }, 2500)
    }

    fun setIAPKeyNames(keyNames: Array<String>) {
        billing.setIAPKeyNames(keyNames)
    }

    fun startPurchase(
        activity2: Activity,
        str: String,
        keyNames2: Array<String>
    ) {
        billing.startPurchase(activity2, str, keyNames2)
    }

    fun refreshBilling(activity2: Activity) {
        billing.refreshBilling(activity2)
    }

    /**
     * A getter with a side effect: every read releases billing.
     */
    val releaseBilling: Unit
        get() {
            billing.releaseBilling()
        }

    /**
     * Callback that ignores both the text and the flag.
     */
    class NoOpCallback : (String, Boolean) -> Unit {
        override fun invoke(p1: String, p2: Boolean) {
        }
    }

    /**
     * Acts only when the flag is true and key 159 holds a non-empty string. Key 160 is then read
     * with getInt, which throws if it is absent or not numeric. The dialog is shown on the UI
     * thread.
     */
    class RewardResponseHandler(private val loginSession: LoginSession) : (String, Boolean) -> Unit {
        override fun invoke(
            response: String,
            bool: Boolean
        ) {
            DebugLog.log(response)
            if (bool) {
                val jsonObj = JSONObject(response)
                val keyNames = loginSession.selfKeyNames
                if (jsonObj.has(keyNames!![159])) {
                    val alertText = Ref.ObjectRef<Any?>()
                    alertText.element = jsonObj.getString(keyNames[159])
                    if (alertText.element != null && (alertText.element as String).isNotEmpty()) {
                        val isQuit = Ref.IntRef()
                        isQuit.element = jsonObj.getInt(keyNames[160])
                        val activity2 = loginSession.activity
                        activity2!!.runOnUiThread { showAlert(loginSession, alertText, isQuit) }
                        return
                    }
                    return
                }
                return
            }
        }

        companion object {
            fun showAlert(
                loginSession: LoginSession,
                alertText: Ref.ObjectRef<Any?>,
                isQuit: Ref.IntRef
            ) {
                val dialogHelper = DialogHelper.getInstance()
                val activity2 = loginSession.activity
                dialogHelper.showMessage(
                    activity2!!, alertText.element as String, isQuit.element
                )
            }
        }
    }

    /**
     * Shows the text as a toast only when the flag is false; success is ignored.
     */
    class FailureReporter : (String, Boolean) -> Unit {
        override fun invoke(p1: String, p2: Boolean) {
            if (!p2) {
                ToastHelper.getInstance().showToast(p1)
            }
        }
    }

    class FailureReporterAlt : (String, Boolean) -> Unit {
        override fun invoke(p1: String, p2: Boolean) {
            if (!p2) {
                ToastHelper.getInstance().showToast(p1)
            }
        }
    }
}
