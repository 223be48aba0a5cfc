/*
 * Acts as the process-wide session of a game SDK: it loads a key table from assets, sets up
 * storage, UI texts and trackers, then drives login, payment, product queries and role reports by
 * posting to server paths taken from that table. Server answers and UI events come back as
 * numbered messages on a main-looper handler, and onMessage dispatches them while moving the
 * session through loggingIn, loginPending and loginSuccess. init(Application) must run first
 * because nearly every method indexes keyNames. initActivity or initSdkSession then supplies the
 * activity that most posts and dialogs need. Billing goes through the shared PaymentManager
 * singleton, which pay and queryProducts reconfigure before each query.
 */
package com.sdk.core

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.auth.AppsFlyerTracker
import app.auth.ConversionEventListener
import app.auth.FacebookLoginManager
import app.auth.FirebaseAnalyticsHelper
import app.auth.IndexedEventListener
import app.auth.LineLoginManager
import app.auth.LoginListener
import app.auth.PaymentManager
import app.auth.SessionEventListener
import app.auth.TaggedEventListener
import app.auth.TutorialCompletionListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.app.cache.ApiClient
import com.app.cache.AppHelper
import com.app.cache.AssetDecryptor
import com.app.cache.OverlayManager
import com.app.cache.PrefsStore
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.facebook.FacebookSdk
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement
import com.sdk.core.i.RewardedAdManager
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import widget.CallbackHandler
import widget.ScreenUtils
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
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Session facade over storage, api, login flow and billing. Preference names, keys and log texts
 * are read by index from selfKeyNames, so the array must reach at least index 512. Instances come
 * only through getInstance; NestedSdkCoordinator builds the one session.
 */
class LoginSession internal constructor(
    keyTable: Array<String>,
    override val store: TypedStorage,
    override val api: InterApi,
    override val loginFlow: InterLoginFlow,
    private val billing: SdkBillingController,
    override var activity: Activity?
) : InterSessionState {

    /**
     * Gson type token for reading JSON into HashMap<String, Any>, a generic type that a plain
     * Class object can't carry.
     */
    class HashMapTypeToken : TypeToken<HashMap<String, Any>>()

    companion object {
        /**
         * Resolved once when the companion initialises; the session itself is built by the
         * coordinator, so getInstance only hands out that one object.
         */
        private val holders: NestedSdkCoordinator = NestedSdkCoordinator.Companion.instance

        @JvmStatic
        fun getInstance(): LoginSession {
            return holders.loginSession
        }

        /**
         * Java callers reach this getter as sharedInstance(), because the default getter name
         * would clash with the static getInstance() above.
         */
        val instance: LoginSession
            @JvmName("sharedInstance") get() = getInstance()

        /** A new guest account is in: the guide card comes before the login finishes. */
        fun onGuestLogin(session: LoginSession) {
            // newGuest must be set before refreshState so that message 17 shows the guide card
            // instead of finishing the login at once; refreshState sets loginPending.
            session.newGuest = true
            session.refreshState()
            session.broadcastLogin()
            // Registration is reported to both trackers only on this guest path.
            AppsFlyerTracker.getInstance().trackRegistration()
            FirebaseAnalyticsHelper.getInstance().logSignUp()
        }

        /**
         * resetLoginState doesn't clear anything: it marks the login as pending, as refreshState
         * does.
         */
        fun resetLoginState(session: LoginSession) = session.refreshState()

        fun notifyLoginComplete(session: LoginSession) = session.broadcastLogin()
    }

    /** The key table; selfKeyNames is the same table as an array. */
    var keyNames: ArrayList<String>? = ArrayList(keyTable.asList())
    /**
     * Each read builds a fresh array copy of keyNames, and it throws if keyNames is null. The
     * setter replaces the list instead of changing it in place.
     */
    private var selfKeyNames: Array<String>
        get() = keyNames!!.toTypedArray()
        set(value) {
            keyNames = ArrayList(value.asList())
        }
    /**
     * Returns the same list object as keyNames, so changes made through it change the key table.
     */
    val params get() = keyNames

    /** UI texts "1".."77" of the current language. */
    var userInfo: HashMap<String, String> = HashMap()
    var isSpecialLocale = false
    var toastEnabled = true

    /** The account being logged in or bound: guestMap logs in, lineMap binds. */
    val guestMap = HashMap<String, Any>()
    val lineMap = HashMap<String, Any>()
    /**
     * The login result. Its user object, under table entry 79, feeds isVip, finishLogin and the ad
     * user id.
     */
    var gameData: JSONObject? = null
    var urlConfig: JSONObject? = null
    /**
     * When its field at entry 190 equals 1, message 17 shows the popup before the login finishes.
     */
    var serverConfig: JSONObject? = null
    /**
     * Filled by a background task in init. It stays null until that task ends, and also when the
     * lookup fails.
     */
    var advertisingInfo: AdvertisingIdClient.Info? = null

    var initialized = false
    var loggingIn = false
    var loginSuccess = false
    /**
     * Set by clearSession and cleared by refreshState. isLoggedIn needs loginSuccess and also
     * needs this flag to be false.
     */
    var loggedOut = false
    /**
     * These three flags decide message 17: loginPending lets it finish at all, newGuest chooses
     * the card, and popupShown makes sure the popup appears at most once per login.
     */
    private var loginPending = false
    private var newGuest = false
    private var popupShown = false
    val isLoggedIn get() = loginSuccess && !loggedOut
    /**
     * Gives false when gameData or the user object is missing, because null is compared with 1.
     */
    val isVip get() = gameData?.optJSONObject(keyNames!![79])?.optInt(keyNames!![258]) == 1

    /**
     * Each login, pay or query call replaces the stored callback, so only the latest caller of
     * each kind is answered.
     */
    var loginCallback: ((Boolean, String, HashMap<String, Any?>?) -> Unit)? = null
    var logoutCallback: ((Boolean) -> Unit)? = null
    var payCallback: ((Boolean, String) -> Unit)? = null
    var queryCallback: ((Boolean, String) -> Unit)? = null
    var loginParams = HashMap<String, Any>()
    private var appContext: Context? = null

    /**
     * Created on first use and bound to the main looper, so onMessage runs on the main thread
     * whichever thread sends the message.
     */
    val handler: CallbackHandler by lazy { CallbackHandler(::onMessage, Looper.getMainLooper()) }


    /**
     * A server path is simply entry n of the key table; an index past its end throws.
     */
    fun buildPath(n: Int): String = keyNames!![n]

    /** A setting: a system property of that name, else the manifest meta-data. */
    fun setting(name: String): String? = System.getProperty(name) ?: appContext?.let {
        it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData?.getString(name)
    }

    fun printDebug(enabled: Boolean) = DebugLog.print(enabled)

    /** Process start: key table, storage, texts and the trackers. */
    fun init(application: Application) {
        // Must be set first, so that setting() below can read the manifest meta-data.
        appContext = application
        ScreenUtils.context = application
        val table = application.assets.open("keynames.json").bufferedReader().use { it.readText() }
        // The key table has to be in place before any line below indexes keyNames;
        // setServiceKeyNames also hands it to the billing processor.
        setServiceKeyNames(Gson().fromJson(table, Array<String>::class.java))
        PrefsStore.instance.init(application)
        // The AES key has to be set before loadTexts decrypts the text asset.
        AssetDecryptor.aesKey = setting("sdk.aes_key").orEmpty()
        // The saved language is stored under entry 47; when nothing is stored, the empty string
        // selects the device language.
        loadTexts(application, PrefsStore.instance.getString(keyNames!![47]).orEmpty())
        // A tracker failure is only logged. init still goes on and starts the advertising id
        // lookup.
        try {
            FacebookSdk.sdkInitialize(application)
            FirebaseApp.initializeApp(application, FirebaseOptions.Builder().setApplicationId(setting("firebase.app_id").orEmpty())
                .setApiKey(setting("firebase.api_key").orEmpty()).setProjectId(setting("firebase.project_id").orEmpty()).build())
            FirebaseAnalyticsHelper.getInstance().analytics = FirebaseAnalytics.getInstance(application)
            AppsFlyerTracker.getInstance().application = application
            // The tracker key is table entry 19, and no conversion listener is attached.
            AppsFlyerLib.getInstance().init(keyNames!![19], null, application)
            AppsFlyerLib.getInstance().start(application)
        } catch (e: Exception) {
            DebugLog.log("tracker init failed: $e")
        }
        ExecutorHolder.instance().execute {
            // The lookup blocks, so it runs on the executor. Catching Throwable leaves the info
            // null when Play services can't answer.
            advertisingInfo = try { AdvertisingIdClient.getAdvertisingIdInfo(application) } catch (e: Throwable) { null }
        }
    }

    /** The texts of a language; "" picks the device language. */
    fun loadTexts(context: Context, language: String) {
        val json = AssetDecryptor.decryptAsset(context, language)
        // If parsing fails, the texts become an empty map rather than keeping the previous
        // language.
        userInfo = try { Gson().fromJson(json, app.dialog.HashMapTypeToken().type) } catch (e: Exception) { HashMap() }
    }

    /**
     * Falls back to the application context; it throws when neither an activity nor init has set
     * one.
     */
    fun updateLanguage(language: String) = loadTexts(activity ?: appContext!!, language)

    /** The bridge activity is up: start-up goes on with the update check. */
    fun initActivity(activity: Activity) {
        this.activity = activity
        ScreenUtils.context = activity
        ToastHelper.getInstance().initToastContext(activity)
        // The update check starts the rest of start-up; UpdateCheckResponseHandler goes on from
        // its answer.
        ApiClient.instance.post(buildPath(230), ApiClient.instance.buildPayload(activity, null), UpdateCheckResponseHandler(this))
    }

    fun login(activity: Activity, callback: (Boolean, String, HashMap<String, Any?>?) -> Unit, onLogout: (Boolean) -> Unit) {
        this.activity = activity
        loginCallback = callback
        logoutCallback = onLogout
        loggingIn = true
        // Without the init config only the callbacks and the flag are stored; message 10 in
        // onMessage shows the methods dialog later.
        if (urlConfig != null) {
            DialogHelper.getInstance().showLoginMethods(activity)
        }
    }

    fun logout() {
        // Session state is cleared before the UI and the providers. The logout callback always
        // reports true, and it isn't called at all when there is no activity.
        clearSession()
        activity?.let { DialogHelper.getInstance().dismissAll(it) }
        activity?.let { OverlayManager.getInstance().hide(it) }
        LineLoginManager.getInstance().requestLogout()
        PaymentManager.getInstance().clearCredentialState()
        activity?.runOnUiThread { logoutCallback?.invoke(true) }
    }

    /**
     * Resets every login flag and drops the account data. userInfo, urlConfig, serverConfig and
     * the stored callbacks are kept.
     */
    fun clearSession() {
        gameData = null
        guestMap.clear()
        lineMap.clear()
        loginSuccess = false
        loggedOut = true
        loggingIn = false
        loginPending = false
        newGuest = false
        popupShown = false
    }

    /** Login data is in; the login finishes on 10022. */
    fun refreshState() {
        // Marks the login as waiting, so that message 17 or 18 can finish it. setUserSn gets a
        // copy of the whole key table.
        loginPending = true
        loggedOut = false
        PrefsStore.instance.setUserSn(keyNames!!.toTypedArray())
    }

    fun broadcastLogin() {
        // Does nothing until init has given the tracker an application. The event name is entry
        // 260.
        val app = AppsFlyerTracker.getInstance().application ?: return
        AppsFlyerLib.getInstance().logEvent(app, keyNames!![260], AppsFlyerTracker.getInstance().buildEventParams(), LoginListener())
    }

    /** The server's post-login config (popup), answered by GuestAccountCallback. */
    fun fetchConfigAsync() {
        // Without an activity nothing is sent and no callback runs.
        val a = activity ?: return
        ApiClient.instance.post(buildPath(232), ApiClient.instance.buildPayload(a, null), GuestAccountCallback(this))
    }

    private fun finishLogin() {
        // The pending flags are cleared first, so a repeated 17 or 18 message can't finish the
        // same login twice.
        loginPending = false
        newGuest = false
        popupShown = false
        // Saves the guest account's entry 67 value under entry 39. When guestMap lacks that entry,
        // the text "null" is stored.
        PrefsStore.instance.putString(keyNames!![39], guestMap[keyNames!![67]].toString())
        activity?.let { DialogHelper.getInstance().dismissAll(it) }
        val user = gameData?.optJSONObject(keyNames!![79]) ?: JSONObject()
        val map = HashMap<String, Any?>()
        // Flattens the user object into strings. A nested object becomes its JSON text, and a
        // missing user object gives an empty map.
        user.keys().forEach { map[it] = user.get(it).toString() }
        LoginSuccessHandler(this, map).invoke(true)
    }

    fun emailLogin(activity: Activity, params: HashMap<String, Any?>, keepPassword: Boolean) {
        loggingIn = true
        DialogHelper.getInstance().showLoading(activity)
        val bundle = Bundle().apply {
            // Bundle key "2" carries "1" when the password is to be kept and "0" otherwise.
            putString("2", if (keepPassword) "1" else "0")
            putBoolean("3", false)
        }
        ApiClient.instance.post(buildPath(235), ApiClient.instance.buildPayload(activity, params),
            EmailLoginResponseHandler(this, params, bundle))
    }

    private fun onMessage(type: Int, data: Bundle?) {
        // Every message is dropped while there is no activity, and types without a branch are
        // ignored.
        val a = activity ?: return
        val api = ApiClient.instance
        when (type) {
            0 -> DialogHelper.getInstance().dismissPermission(a)
            1 -> api.post(buildPath(231), api.buildPayload(a, null), LoginSetupCallback(this))
            2 -> {
                // The analytics post is skipped only when entry 14 is stored as exactly "true";
                // the pending-order query runs either way.
                if (PrefsStore.instance.getString(keyNames!![14]) != "true") {
                    api.post(buildPath(237), api.buildPayload(a, null), AnalyticsCallback(this))
                }
                PaymentManager.getInstance().queryPendingOrders(null)
            }
            10 -> DialogHelper.getInstance().showLoginMethods(a)
            11 -> api.post(buildPath(236), api.buildPayload(a, lineMap), AccountUpdateCallback(this))
            12 -> {
                loggingIn = true
                // The account is read from bundle keys "0" and "1" and sent under entries 133 and
                // 89. A null bundle sends null values.
                val account = hashMapOf(keyNames!![133] to data?.getString("0"), keyNames!![89] to data?.getString("1"))
                api.post(buildPath(41), api.buildPayload(a, account), LoginResultCallback(this, data))
            }
            13 -> {
                loggingIn = true
                api.post(buildPath(234), api.buildPayload(a, guestMap), LoginFailureCallback(this))
            }
            14 -> ToastHelper.getInstance().showToast(data?.getString("1").orEmpty())
            15 -> loggingIn = false
            16 -> {
                DialogHelper.getInstance().showLoading(a)
                api.post(buildPath(233), api.buildPayload(a, null), SocialAccountCallback(this))
            }
            // Only acts while a login is pending. If the flag is 1 and no popup has been shown,
            // the popup opens once. If the flag is 1 and the popup was already shown, nothing
            // happens until message 18. If the flag isn't 1, a new guest sees the card, and anyone
            // else finishes the login.
            17 -> if (loginPending) {
                if (serverConfig?.optInt(keyNames!![190]) == 1) {
                    if (!popupShown) {
                        popupShown = true
                        DialogHelper.getInstance().showPopup(a)
                    }
                } else if (newGuest) {
                    DialogHelper.getInstance().showCard(a)
                } else {
                    finishLogin()
                }
            }
            // Finishes a pending login whatever the popup or card state is.
            18 -> if (loginPending) finishLogin()
            19 -> {
                val order = JSONObject(data?.getString("8").orEmpty())
                val orderId = order.optString(keyNames!![144])
                val check = OrderCheckResponseHandler(data?.getBoolean("9") == true, orderId, this)
                // On success the order handler gets only the entry 87 field of the reply; on
                // failure it gets the raw text.
                api.post(buildPath(238), api.buildPayload(a, jsonToMap(order))) { text, ok ->
                    check.invoke(if (ok) JSONObject(text).optString(keyNames!![87]) else text, ok)
                }
            }
            20 -> {
                val orderId = data?.getString("0").orEmpty()
                val order = hashMapOf<String, Any?>(keyNames!![144] to orderId)
                // Bundle "1" set to true is passed on as the handler's flag; a missing bundle
                // gives false and an empty order id.
                api.post(buildPath(239), api.buildPayload(a, order), PayQueryResponseHandler(this, order, data?.getBoolean("1") == true, orderId))
            }
            21 -> a.runOnUiThread { payCallback?.invoke(false, data?.getString("1").orEmpty()) }
            22 -> api.post(buildPath(245), api.buildPayload(a, bundleToMap(data))) { text, ok ->
                a.runOnUiThread { payCallback?.invoke(ok, if (ok) "pay success" else text) }
            }
            23 -> {
                // "0" equal to "1" means success. The text then comes from "2", otherwise from
                // "1".
                val ok = data?.getString("0") == "1"
                a.runOnUiThread { queryCallback?.invoke(ok, data?.getString(if (ok) "2" else "1").orEmpty()) }
            }
            30 -> api.post(buildPath(246), api.buildPayload(a, bundleToMap(data)), NoopResponseCallback)
        }
    }

    /**
     * A shallow copy: nested JSONObject or JSONArray values stay as they are.
     */
    private fun jsonToMap(json: JSONObject) = HashMap<String, Any?>().apply { json.keys().forEach { put(it, json.get(it)) } }

    /**
     * A null bundle gives an empty map.
     */
    private fun bundleToMap(data: Bundle?) = HashMap<String, Any?>().apply { data?.keySet()?.forEach { put(it, data.get(it)) } }

    /** Creates the order at the server, then bills it through PaymentManager. */
    fun pay(activity: Activity, params: HashMap<String, Any>, callback: (Boolean, String) -> Unit) {
        // The callback is stored so that messages 21 and 22 can answer later; a failed order
        // creation answers it directly on the UI thread.
        payCallback = callback
        loginParams = params
        val api = ApiClient.instance
        api.post(buildPath(240), api.buildPayload(activity, params)) { text, ok ->
            if (ok) {
                // The server's order id, found at entry 144 inside entry 86, becomes the billing
                // profile id. A missing "product_id" parameter becomes the text "null".
                val order = JSONObject(text).getJSONObject(keyNames!![86])
                val billing = PaymentManager.getInstance()
                billing.activity = activity
                billing.profileId = order.getString(keyNames!![144])
                billing.productType = BillingClient.ProductType.INAPP
                billing.productList.clear()
                billing.productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(params["product_id"].toString()).setProductType(BillingClient.ProductType.INAPP).build())
                // Pay mode notifies the pay side and shows an error on an empty result.
                // queryProducts sets these the other way round, so the last caller decides how the
                // shared PaymentManager reports.
                billing.payNotify = true
                billing.queryNotify = false
                billing.showEmptyError = true
                billing.queryProductDetails()
            } else {
                activity.runOnUiThread { callback(false, text) }
            }
        }
    }

    /**
     * Unlike pay, this doesn't set the billing activity; whatever activity PaymentManager already
     * holds is used.
     */
    fun queryProducts(ids: ArrayList<String>, type: String, callback: (Boolean, String) -> Unit) {
        queryCallback = callback
        val billing = PaymentManager.getInstance()
        billing.productType = type
        billing.productList.clear()
        ids.forEach { billing.productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()) }
        billing.queryNotify = true
        billing.payNotify = false
        billing.showEmptyError = false
        billing.queryProductDetails()
    }

    fun createRole(activity: Activity, role: HashMap<String, Any>) = reportRole(activity, role, 241, keyNames!![171], ConversionEventListener())

    fun loginRole(activity: Activity, role: HashMap<String, Any>) = reportRole(activity, role, 242, keyNames!![173], SessionEventListener())

    fun upgradeRole(activity: Activity, role: HashMap<String, Any>) {
        // role_level must be an Int; a missing or differently typed value throws. For level 5 the
        // event is entry 55 followed by "5", with listener index 4.
        val level = role["role_level"] as Int
        reportRole(activity, role, 243, keyNames!![55] + level, IndexedEventListener(level - 1))
    }

    /**
     * The server report and the tracker event run independently; the server reply only goes to
     * ErrorLogCallback.
     */
    private fun reportRole(activity: Activity, role: HashMap<String, Any>, path: Int, event: String, listener: AppsFlyerRequestListener) {
        ApiClient.instance.post(buildPath(path), ApiClient.instance.buildPayload(activity, role), ErrorLogCallback.instance)
        val params = AppsFlyerTracker.getInstance().buildEventParams()
        params.putAll(role)
        AppsFlyerLib.getInstance().logEvent(activity, event, params, listener)
    }

    fun reportTutorialComplete(type: String, name: String) {
        // Throws when no activity is set. Both events carry the same parameters; the second is
        // named entry 56, then "_", then the name.
        val a = activity!!
        val params = AppsFlyerTracker.getInstance().buildEventParams()
        params["af_success"] = true
        params["af_tutorial_id"] = type
        params["af_content"] = name
        AppsFlyerLib.getInstance().logEvent(a, "af_tutorial_completion", params, TutorialCompletionListener())
        AppsFlyerLib.getInstance().logEvent(a, keyNames!![56] + "_" + name, params, TaggedEventListener(name))
        ApiClient.instance.post(buildPath(244), ApiClient.instance.buildPayload(a, hashMapOf(keyNames!![261] to type, keyNames!![262] to name)), ErrorLogCallback.instance)
    }

    /**
     * Only type 0 gets an answer; for any other type the callback is never called.
     */
    fun checkWorkAvailable(type: Int, callback: (Boolean) -> Unit) = RewardedAdManager.getInstance().workIsAvailable(type, callback)

    fun setRewardedVideoListener(listener: LevelPlayRewardedVideoListener) {
        val ads = RewardedAdManager.getInstance()
        // The ad manager initialises only once, so this call does nothing after the first. The
        // video is shown right away, or as soon as initialisation succeeds.
        ads.init("", activity!!)
        ads.showRewardedVideo(listener) { code, data -> DebugLog.log("reward $code $data") }
    }

    /** Shows the float button at the given place. */
    fun requestPermission(activity: Activity, type: Int) = OverlayManager.getInstance().showWithType(activity, type)

    fun getCodeFour() = OverlayManager.getInstance().getFourCode()

    /** Customer service: the configured page, else the contact mail. */
    fun attachActivity(activity: Activity) {
        // An empty configured page string selects the email screen.
        val url = AppHelper.getInstance().getConfigString()
        if (url.isNotEmpty()) DialogHelper.getInstance().showUrl(activity, url) else DialogHelper.getInstance().showEmail(activity)
    }

    fun confirmExit() {
        activity?.let { DialogHelper.getInstance().showExitConfirm(it) }
    }

    fun onResume() {
        activity?.let { RewardedAdManager.getInstance().onResume(it) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook manager gets every result. LineLoginManager only acts when the request code
        // matches, and a cancelled or failed result sends message 10008.
        FacebookLoginManager.getInstance().callbackManager?.onActivityResult(requestCode, resultCode, data)
        val line = LineLoginManager.getInstance()
        if (requestCode == line.requestCode) {
            if (resultCode == Activity.RESULT_OK) line.requestProfile() else handler.sendEmptyMessage(10008)
        }
    }

    /** The float button keeps within the new screen. */
    fun onConfigurationChanged(configuration: Configuration) {
        val view = OverlayManager.getInstance().overlayView ?: return
        val content = OverlayManager.getInstance().contentView ?: return
        // Posting waits until the content view has been laid out for the new configuration, so the
        // width and height read are the new ones.
        content.post {
            view.screenWidth = content.width
            view.workFloatHeight = content.height
            view.updateLayout()
        }
    }

    /** The facade's config element becomes the init config. */
    fun init(activity: Activity?, config: JsonElement) {
        // The activity isn't used. Only urlConfig is replaced, and login checks it before showing
        // the methods dialog.
        urlConfig = JSONObject(config.toString())
    }

    /**
     * Malformed JSON gives null, so callers must check the type of the result.
     */
    fun getDataType(json: String): Any? = try { Gson().fromJson(json, SdkErrorEvent::class.java) } catch (e: Exception) { null }


    fun setServiceKeyNames(array: Array<String>) {
        selfKeyNames = array
        holders.billingProcessor.setBillingKeyNames(array)
    }

    fun setGoogleOrderToken(activity2: Activity, staticOrderToken: String, googleOrderToken: String) {
        // The tokens go to two separate preference files named by entries 415 and 417. The getters
        // read through entries 419 to 422, so they only find the data when those entries name the
        // same files and keys.
        activity2.getSharedPreferences(selfKeyNames[415], Context.MODE_PRIVATE).edit {
            putString(selfKeyNames[416], googleOrderToken)
        }
        activity2.getSharedPreferences(selfKeyNames[417], Context.MODE_PRIVATE).edit {
            putString(selfKeyNames[418], staticOrderToken)
        }
    }

    fun getGoogleOrderToken(): String? {
        return activity!!.getSharedPreferences(selfKeyNames[419], Context.MODE_PRIVATE)
            .getString(selfKeyNames[420], null)
    }

    fun getStaticOrderToken(): String? {
        return activity!!.getSharedPreferences(selfKeyNames[421], Context.MODE_PRIVATE)
            .getString(selfKeyNames[422], null)
    }

    fun clearOrderToken() {
        // Clears the whole of each file named by entries 423 and 424, not only the token keys.
        activity!!.getSharedPreferences(selfKeyNames[423], Context.MODE_PRIVATE).edit { clear() }
        activity!!.getSharedPreferences(selfKeyNames[424], Context.MODE_PRIVATE).edit { clear() }
    }

    /**
     * The billing processor is initialised last. onSuccess runs only inside its completion
     * callback, after the purchase order token is requested.
     */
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
        // Writes entry 301 under entry 300 in the preference file named by entry 299.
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
        // Before any login gameData is null, so the ad user id is empty; later calls don't
        // initialise the ad manager again.
        RewardedAdManager.getInstance().init(section, activity2)
        billing.initializeBillingProcessor(selfKeyNames, activity2) {
            api.getPurchaseOrderToken()
            onSuccess()
        }
    }

    fun setInternalActivity(activity2: Activity) {
        activity = activity2
    }

    fun initServiceConfig(activity2: Activity, serviceJson: String, sid: String) {
        // Only a decoded JSON object becomes the init config. The key table is then given to
        // storage and billing, and the config is fetched with type 1.
        val cw = api.getInstance()
        cw.fetchServiceConfiguration(activity2, selfKeyNames)
        val je = cw.decodeServiceConfiguration(activity2, sid, serviceJson, selfKeyNames)
        if (je.isJsonObject) {
            init(activity2, je)
            ConfigManager.getInstance().setJsonObject(je.asJsonObject)
        }
        if (selfKeyNames != null) {
            store.setGuestSn(selfKeyNames)
            store.setUserSn(selfKeyNames)
            selfKeyNames.applyKeyNames()
            billing.setPurchaseOrderToken(selfKeyNames)
        }
        api.fetchApplicationConfig(1, "")
    }

    fun queryPurchases(applicationActivity: Activity) {
        if (selfKeyNames != null) {
            PaymentManager.getInstance().queryPurchases(applicationActivity, null, selfKeyNames)
        }
    }

    /**
     * Returns early with a log line when the api reports no credential state. Otherwise it posts
     * the session token, serial number, an empty auth token and the track info to the host at
     * entry 502.
     */
    fun updateTokenWithLightweightRequest() {
        var account: GoogleSignInAccount? = null
        if (selfKeyNames == null) {
            selfKeyNames[497].log()
            return
        }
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
        client.postRequest(postRequest, selfKeyNames[506] + selfKeyNames[507], object : PostResponseCallback {
            override fun requestSuccess(obj: Any?) {
                // The reply is parsed back into SdkErrorEvent. A 401 error is logged and shown as
                // a toast, a 429 error is only logged, and other codes are ignored.
                val typedValue = (obj as String?)?.let { getInstance().getDataType(it) }
                if (typedValue is SdkErrorEvent) {
                    val toastText = api.processResponseData(typedValue, tag) + selfKeyNames[508]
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

    fun onGoogleLoginResult(intent: Intent?): GoogleSignInAccount? {
        return try {
            // Gives null when the sign-in result carries an ApiException; other exceptions are
            // passed to the caller.
            GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException::class.java)
        } catch (e: ApiException) {
            "signInResult:failed code=" + e.statusCode
            null
        }
    }

    fun handleGooglePlayLogin(activity2: Activity, url: String, serviceJson: String) {
        api.getInstance().handleGooglePlayLogin(activity2, null, url, serviceJson)
    }

    fun initializeSdkConfiguration(activity2: Activity) {
        this.activity = activity2
        api.getInstance().getInitialConfig()
    }

    fun sendFeedbackRequest(userContent: String) {
        var userContent: String? = userContent
        holders.ensureApiActivity(activity)
        // Unless the text equals entry 385, feedback is sent only when it is non-empty and ends
        // with entry 386 or 387; any other text does nothing.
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
        // This branch shows a centred text dialog that closes itself after 2500 ms. Handler()
        // binds to the calling thread's looper, so this must run on a looper thread such as the
        // main thread.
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
     * Each read of this property releases billing again.
     */
    val releaseBilling: Unit
        get() {
            billing.releaseBilling()
        }

    class NoOpCallback : (String, Boolean) -> Unit {
        override fun invoke(text: String, success: Boolean) {
        }
    }

    class RewardResponseHandler(private val loginSession: LoginSession) : (String, Boolean) -> Unit {
        override fun invoke(
            response: String,
            success: Boolean
        ) {
            DebugLog.log(response)
            // A failed request is only logged. An alert is shown only when entry 159 holds
            // non-empty text, and entry 160 decides whether the app quits.
            if (success) {
                val jsonObj = JSONObject(response)
                val keyNames = loginSession.selfKeyNames
                if (jsonObj.has(keyNames!![159])) {
                    val alertText = jsonObj.getString(keyNames[159])
                    if (alertText.isNotEmpty()) {
                        val isQuit = jsonObj.getInt(keyNames[160])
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
                alertText: String,
                isQuit: Int
            ) {
                val dialogHelper = DialogHelper.getInstance()
                val activity2 = loginSession.activity
                dialogHelper.showMessage(
                    activity2!!, alertText, isQuit
                )
            }
        }
    }

    class FailureReporter : (String, Boolean) -> Unit {
        override fun invoke(text: String, success: Boolean) {
            // A toast appears only on failure; a successful reply is ignored.
            if (!success) {
                ToastHelper.getInstance().showToast(text)
            }
        }
    }

    class FailureReporterAlt : (String, Boolean) -> Unit {
        override fun invoke(text: String, success: Boolean) {
            if (!success) {
                ToastHelper.getInstance().showToast(text)
            }
        }
    }
}
