/*
 * Connects a host SDK's billing and login interface to Google Play Billing and to Google sign-in
 * through Credential Manager, keeping all state in one process-wide instance. Sign-in sends a
 * credential request on a single executor, and the callback fills a map on LoginSession and then
 * posts a numbered message to its handler. Billing follows one chain: startPurchase queries
 * product details, and launchPayAsync opens the purchase flow. purchaseListener then stores the
 * order in PrefsStore and consumes it, and queryPendingOrders posts every stored order to the
 * handler. Any call that finds the client not yet connected returns early, and
 * billingStateListener resumes the work selected by payNotify, queryNotify and restorePending once
 * setup finishes. initialize must run before any credential or billing call, because it sets the
 * lateinit activity.
 */
package app.auth

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Message
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.app.cache.DebugLog
import com.app.cache.PrefsStore
import com.app.cache.ToastHelper
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sdk.core.LoginSession
import com.sdk.core.SdkBillingController
import java.lang.reflect.Type
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

/**
 * Holds the billing client, the product lists, the flags and the credential objects as public
 * mutable fields shared by every method, so each call sees whatever the previous call left behind.
 */
class PaymentManager : SdkBillingController {
    /**
     * Stays null until ensureBillingReady builds it, and is reset to null by releaseBilling, so
     * the next readiness check builds a fresh client.
     */
    var billingClient: BillingClient? = null
    /**
     * Holds the products sent to queryProductDetails; startPurchase replaces the whole list with a
     * single product each time.
     */
    var productList = ArrayList<QueryProductDetailsParams.Product>()
    /**
     * Holds the result of the last non-empty product query; launchPayAsync builds its flow
     * parameters from this list.
     */
    var productDetailsList = ArrayList<ProductDetails>()
    /**
     * Rebuilt from productDetailsList on the pay executor at every launch, and then passed whole
     * to launchBillingFlow.
     */
    var productParams = ArrayList<BillingFlowParams.ProductDetailsParams>()
    /**
     * Sets the type of the product that startPurchase queries and picks the subscription or
     * one-time branch in purchaseListener; no method in this class assigns it, so it stays INAPP
     * unless other code changes it.
     */
    var productType = BillingClient.ProductType.INAPP
    var profileId = ""
    /**
     * When true, a successful product query launches the purchase flow, and query failures are
     * reported as message 10011.
     */
    var payNotify = false
    /**
     * When true, product query results are reported as message 10013, with "1" or "0" under key
     * "0" for success or failure.
     */
    var queryNotify = false
    /**
     * Makes billingStateListener run restorePurchases again after a successful setup; only
     * restorePurchases sets it.
     */
    var restorePending = false
    /**
     * Created on first use in launchPayAsync and then kept, so every purchase launch runs on that
     * single thread in order.
     */
    var payExecutor: ExecutorService? = null
    // One thread for every credential request and clear, instead of a new thread each call
    private val credentialExecutor = Executors.newSingleThreadExecutor()

    /**
     * Set by initialize and by the purchase and refresh entry points; reading it before any of
     * them runs throws UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    var credentialManager: CredentialManager? = null
    var credentialRequest: GetCredentialRequest? = null
    /**
     * Shared by every credential request made through requestCredential.
     */
    var cancellationSignal: CancellationSignal? = null
    /**
     * Records the mode of the latest requestCredential call; the success path reads this field,
     * while the failure paths use the bind value captured by the callback.
     */
    var bindMode = false

    /**
     * Only this flag allows the empty-query error message; it is false by default, so an empty
     * product query is silent.
     */
    var showEmptyError = false

    /**
     * Builds the credential request once and stores it with the manager and signal for
     * requestCredential to reuse.
     */
    fun initialize(activity: Activity) {
        this.activity = activity
        // Offers every Google account on the device, not only ones used before, and lets the
        // system sign in without asking when auto-select applies; keyNames[21] serves as the
        // server client id.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(LoginSession.getInstance().keyNames!![21])
            .setAutoSelectEnabled(true)
            .build()
        credentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        credentialManager = CredentialManager.create(activity)
        // The listener only logs; cancelling this signal sends no message to the handler.
        cancellationSignal = CancellationSignal().apply {
            setOnCancelListener {
                DebugLog.log("credentials cancelled")
            }
        }
    }

    /**
     * The callback runs on the shared credential executor, off the main thread.
     */
    fun requestCredential(bind: Boolean) {
        // Stored before the request starts, because the success callback reads it from the manager
        // and not from its own field.
        bindMode = bind
        // The safe call skips the whole request, arguments included, when initialize has not run
        // and credentialManager is still null.
        credentialManager?.getCredentialAsync(
            activity,
            credentialRequest!!,
            cancellationSignal,
            credentialExecutor,
            GoogleLoginCallback(bind, this)
        )
    }

    /**
     * Turns the credential result into handler messages; bind is fixed when the callback is
     * created, but manager.bindMode can change if another request starts first.
     */
    class GoogleLoginCallback(private val bind: Boolean, private val manager: PaymentManager) :
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
            // Only a Google ID token credential is handled; any other credential type falls
            // through, and no message or toast is sent.
            if (result.credential is CustomCredential &&
                result.credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                // Reads the ID token, the id and the profile fields from the credential's data
                // bundle.
                val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
                if (credential != null) {
                    // Collects every credential field under keys from keyNames, and is serialized
                    // with Gson as one JSON string in the maps below.
                    val userEntity = HashMap<Any, Any?>()
                    userEntity[LoginSession.getInstance().keyNames!![197]] = credential.idToken
                    userEntity[LoginSession.getInstance().keyNames!![198]] = credential.id
                    userEntity[LoginSession.getInstance().keyNames!![199]] = credential.displayName
                    userEntity[LoginSession.getInstance().keyNames!![200]] = credential.familyName
                    userEntity[LoginSession.getInstance().keyNames!![201]] = credential.givenName
                    userEntity[LoginSession.getInstance().keyNames!![202]] = credential.phoneNumber
                    userEntity[LoginSession.getInstance().keyNames!![203]] = credential.profilePictureUri
                    userEntity[LoginSession.getInstance().keyNames!![86]] = credential.data.toString()
                    userEntity[LoginSession.getInstance().keyNames!![140]] = credential.type
                    // Bind mode fills lineMap and posts message 10005; otherwise guestMap is
                    // filled and 10006 is posted. Both maps get the same keys.
                    if (manager.bindMode) {
                        // Cleared first so no entry from an earlier login is left beside the new
                        // values.
                        LoginSession.getInstance().lineMap.clear()
                        LoginSession.getInstance().lineMap[LoginSession.getInstance().keyNames!![66]] = credential.id
                        LoginSession.getInstance().lineMap[LoginSession.getInstance().keyNames!![67]] = "google"
                        LoginSession.getInstance().lineMap[LoginSession.getInstance().keyNames!![65]] = Gson().toJson(userEntity)
                        // orEmpty stores "" when the account has no display name, so the map never
                        // gets a null there.
                        LoginSession.getInstance().lineMap[LoginSession.getInstance().keyNames!![62]] = credential.displayName.orEmpty()
                        LoginSession.getInstance().lineMap[LoginSession.getInstance().keyNames!![64]] = credential.id
                        // Stores the same keyNames[21] value that initialize passed as the server
                        // client id.
                        LoginSession.getInstance().lineMap[LoginSession.getInstance().keyNames!![182]] = LoginSession.getInstance().keyNames!![21]
                        LoginSession.getInstance().handler.sendEmptyMessage(10005)
                    } else {
                        LoginSession.getInstance().guestMap.clear()
                        LoginSession.getInstance().guestMap[LoginSession.getInstance().keyNames!![66]] = credential.id
                        LoginSession.getInstance().guestMap[LoginSession.getInstance().keyNames!![67]] = "google"
                        LoginSession.getInstance().guestMap[LoginSession.getInstance().keyNames!![65]] = Gson().toJson(userEntity)
                        LoginSession.getInstance().guestMap[LoginSession.getInstance().keyNames!![62]] = credential.displayName.orEmpty()
                        LoginSession.getInstance().guestMap[LoginSession.getInstance().keyNames!![64]] = credential.id
                        LoginSession.getInstance().guestMap[LoginSession.getInstance().keyNames!![182]] = LoginSession.getInstance().keyNames!![21]
                        LoginSession.getInstance().handler.sendEmptyMessage(10006)
                    }
                } else {
                    // Chosen by the bind value captured at creation; bind mode only shows a toast.
                    if (bind) {
                        ToastHelper.getInstance().showToast("bind error")
                    } else {
                        // Login failure is two messages: 10007 with the reason under key "1", then
                        // 10008 with no data.
                        val message = Message()
                        message.what = 10007
                        val bundle = Bundle()
                        bundle.putString("1", "google login failure：idToken is null")
                        message.data = bundle
                        LoginSession.getInstance().handler.sendMessage(message)
                        LoginSession.getInstance().handler.sendEmptyMessage(10008)
                    }
                }
            }
        }

        /**
         * Same split as the null-credential case, with the exception's errorMessage put in the
         * toast or in message 10007.
         */
        override fun onError(e: GetCredentialException) {
            if (bind) {
                ToastHelper.getInstance().showToast("bind error: ${e.errorMessage}")
            } else {
                val message = Message()
                message.what = 10007
                val bundle = Bundle()
                bundle.putString("1", "google login failure：${e.errorMessage}")
                message.data = bundle
                LoginSession.getInstance().handler.sendMessage(message)
                LoginSession.getInstance().handler.sendEmptyMessage(10008)
            }
        }
    }

    /**
     * Returns true only when a client exists and is connected; otherwise it builds and/or connects
     * the client and returns false. Callers then return, and billingStateListener resumes them.
     * Example: the first startPurchase finds the client null, builds it, starts the connection and
     * gets false; after setup returns OK, payNotify makes queryProductDetails run again, now with
     * a ready client.
     */
    fun ensureBillingReady(): Boolean {
        val client = billingClient
        return when {
            client == null -> {
                // Checks the field again, not the local copy, before building.
                if (billingClient == null) {
                    // Allows pending purchases for one-time products and prepaid plans.
                    val params = PendingPurchasesParams.newBuilder()
                        .enablePrepaidPlans()
                        .enableOneTimeProducts()
                        .build()
                    billingClient = BillingClient.newBuilder(activity)
                        .enablePendingPurchases(params)
                        .setListener(purchaseListener)
                        .build()
                }
                // A freshly built client is never ready, so the connection always starts here.
                if (!billingClient!!.isReady) {
                    billingClient!!.startConnection(billingStateListener)
                }
                false
            }
            // An existing but disconnected client, for example after the service drops, reconnects
            // with the same listener.
            !client.isReady -> {
                billingClient!!.startConnection(billingStateListener)
                false
            }
            else -> true
        }
    }

    /**
     * Receives the result of every billing flow; OK with purchases routes by productType, and
     * every other outcome becomes message 10011 with a text, except an already-owned item.
     */
    var purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null && purchases.size > 0) {
                    DebugLog.log("pay success：${Gson().toJson(purchases)}")
                    // Subscriptions are not stored or consumed; only message 10012 is sent, with
                    // the product id, its trailing digits and profileId.
                    if (productType == BillingClient.ProductType.SUBS) {
                        val message = Message()
                        val bundle = Bundle()
                        // Only the first purchase and its first product are read, even if more
                        // purchases arrive.
                        val productId = purchases[0].products[0]
                        bundle.putString("0", productId)
                        // trailing digits of the product id
                        val pattern = Pattern.compile("\\d+$")
                        val matcher = pattern.matcher(productId)
                        // Example: "vip_12" puts "12" under key "1"; "gold" has no trailing digits
                        // and puts "".
                        val month = if (matcher.find()) {
                            matcher.group()
                        } else {
                            ""
                        }
                        bundle.putString("1", month)
                        bundle.putString("2", profileId)
                        message.what = 10012
                        message.data = bundle
                        LoginSession.getInstance().handler.sendMessage(message)
                    } else {
                        // Builds the order record from the purchase JSON, profileId and a finished
                        // flag of true, and stores it under profileId.
                        val orders = HashMap<Any, Any>()
                        orders[LoginSession.getInstance().keyNames!![163]] = purchases[0].originalJson
                        orders[LoginSession.getInstance().keyNames!![144]] = "$profileId"
                        orders[LoginSession.getInstance().keyNames!![165]] = true
                        val orderJson = Gson().toJson(orders)
                        val orderId = "$profileId"
                        // saveOrder keeps an existing key, so a second order under the same
                        // profileId is not stored while the first one is still saved.
                        saveOrder(orderId, orderJson)
                        // The consume result reaches consumeListener, which posts the stored
                        // orders again with the flag forced to true.
                        billingClient?.consumeAsync(
                            ConsumeParams.newBuilder().setPurchaseToken(purchases[0].purchaseToken).build(),
                            consumeListener
                        )
                        // Posts every stored order at once with its stored flag, before the
                        // consume finishes.
                        queryPendingOrders(false)
                    }
                } else {
                    // An OK result with a null or empty purchase list is reported as a failure.
                    val message = Message()
                    message.what = 10011
                    val bundle = Bundle()
                    bundle.putString("1", "pay info isEmpty")
                    message.data = bundle
                    LoginSession.getInstance().handler.sendMessage(message)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val message = Message()
                message.what = 10011
                val bundle = Bundle()
                bundle.putString("1", "pay cancel")
                message.data = bundle
                LoginSession.getInstance().handler.sendMessage(message)
            }
            // An owned one-time item is handled through the restore path, which stores and
            // consumes it.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                restorePurchases()
            }
            else -> {
                val message = Message()
                message.what = 10011
                val bundle = Bundle()
                bundle.putString("1", "pay error code：${billingResult.responseCode}")
                message.data = bundle
                LoginSession.getInstance().handler.sendMessage(message)
            }
        }
    }

    /**
     * On success, every stored order is posted with its finished flag forced to true; failure is
     * only logged, and no message goes to the handler.
     */
    var consumeListener = ConsumeResponseListener { billingResult, _ ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            DebugLog.log("InAppConsume success")
            queryPendingOrders(true)
        } else {
            DebugLog.log("InAppConsume failed code：${billingResult.responseCode} & msg：${billingResult.debugMessage}")
        }
    }

    /**
     * Resumes deferred work once the connection is set up and reconnects when the service drops.
     */
    private var billingStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // onReady runs once, whatever the result code, and is cleared so a later reconnect
            // does not call it again.
            onReady?.invoke()
            onReady = null
            // Deferred work resumes only on OK; after a failed setup, the flags stay set until the
            // next successful setup.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Either flag leads to the same query, and the query result then checks both flags
                // itself.
                if (payNotify) {
                    queryProductDetails()
                }
                if (queryNotify) {
                    queryProductDetails()
                }
                if (restorePending) {
                    restorePurchases()
                }
            }
        }

        // Reconnects at once; after releaseBilling the client is null, and the safe call stops the
        // loop.
        override fun onBillingServiceDisconnected() {
            billingClient?.startConnection(this)
        }
    }

    // Gson type of the stored order maps
    val orderMapType: Type = object : TypeToken<HashMap<String, Any>>() {}.type

    /**
     * Fetches details for productList; it returns early when billing is not connected, and the
     * flags then make the setup listener call it again.
     */
    fun queryProductDetails() {
        try {
            if (!ensureBillingReady()) {
                return
            }
            val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()
            billingClient?.queryProductDetailsAsync(queryParams) { billingResult, details ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only a non-empty result replaces productDetailsList; an empty one leaves the
                    // earlier details in place.
                    if (details.size > 0) {
                        productDetailsList.clear()
                        productDetailsList.addAll(details)
                        if (payNotify) {
                            launchPayAsync()
                        }
                        if (queryNotify) {
                            val message = Message().apply {
                                what = 10013
                                val bundle = Bundle()
                                bundle.putString("0", "1")
                                bundle.putString("1", "success")
                                bundle.putString("2", Gson().toJson(details))
                                data = bundle
                            }
                            LoginSession.getInstance().handler.sendMessage(message)
                        }
                    } else {
                        if (showEmptyError) {
                            // The empty-result message is posted from the UI thread, and only when
                            // showEmptyError is set.
                            activity.runOnUiThread {
                                val message = Message()
                                message.what = 10011
                                val bundle = Bundle()
                                bundle.putString("1", "pay failure：query product is empty")
                                message.data = bundle
                                LoginSession.getInstance().handler.sendMessage(message)
                            }
                        }
                    }
                } else {
                    // A failed query can send both the pay and the query failure messages, one for
                    // each flag that is set.
                    if (payNotify) {
                        val message = Message()
                        message.what = 10011
                        val bundle = Bundle()
                        bundle.putString("1", "pay failure code：${billingResult.responseCode} = msg：${billingResult.debugMessage}")
                        message.data = bundle
                        LoginSession.getInstance().handler.sendMessage(message)
                    }
                    if (queryNotify) {
                        val message = Message()
                        message.what = 10013
                        val bundle = Bundle()
                        bundle.putString("0", "0")
                        bundle.putString("1", "query product detailList failure code：${billingResult.responseCode} = msg：${billingResult.debugMessage}")
                        message.data = bundle
                        LoginSession.getInstance().handler.sendMessage(message)
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown while starting the query are reported like a failed result code,
            // with the exception message in place of the code.
            if (payNotify) {
                val message = Message()
                message.what = 10011
                val bundle = Bundle()
                bundle.putString("1", "pay failure e：${e.message}")
                message.data = bundle
                LoginSession.getInstance().handler.sendMessage(message)
            }
            if (queryNotify) {
                val message = Message()
                message.what = 10013
                val bundle = Bundle()
                bundle.putString("0", "0")
                bundle.putString("1", "query product detailList failure e：${e.message}")
                message.data = bundle
                LoginSession.getInstance().handler.sendMessage(message)
            }
        }
    }

    /**
     * Clears both notify flags, so a setup that finishes later only restores; nothing in this
     * class sets restorePending back to false, so every later successful setup restores again.
     */
    fun restorePurchases() {
        restorePending = true
        payNotify = false
        queryNotify = false
        if (!ensureBillingReady()) {
            return
        }
        // Only one-time purchases are queried; subscriptions are never restored here.
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // The response code is ignored; only the returned list decides whether anything is
        // processed.
        billingClient?.queryPurchasesAsync(queryPurchasesParams) { _, purchases ->
            if (purchases.size <= 0) {
                return@queryPurchasesAsync
            }
            for (purchase in purchases) {
                val orders = HashMap<Any, Any>()
                orders[LoginSession.getInstance().keyNames!![163]] = purchase.originalJson
                // String templates turn a missing profile id into the text "null", which then also
                // serves as the order key.
                orders[LoginSession.getInstance().keyNames!![144]] = "${purchase.accountIdentifiers?.obfuscatedProfileId}"
                // Restored orders are saved with the finished flag false, unlike new purchases,
                // which are saved with true.
                orders[LoginSession.getInstance().keyNames!![165]] = false
                val orderJson = Gson().toJson(orders)
                val orderId = "${purchase.accountIdentifiers?.obfuscatedProfileId}"
                saveOrder(orderId, orderJson)
                billingClient!!.consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                    consumeListener
                )
                // Runs inside the loop, so every stored order is posted once for each restored
                // purchase.
                queryPendingOrders(false)
            }
        }
    }

    /**
     * Builds the flow parameters, reports each product's price and opens the purchase screen on
     * the single pay thread.
     */
    fun launchPayAsync() {
        try {
            if (payExecutor == null) {
                payExecutor = Executors.newSingleThreadExecutor()
            }
            // The surrounding catch covers only creating the executor and handing it the task;
            // exceptions inside the task happen on the pay thread.
            payExecutor?.execute {
                productParams.clear()
                for (productDetail in productDetailsList) {
                    // A product without price details is reported with 0 micros and an empty
                    // currency.
                    var priceAmountMicros = 0L
                    var priceCurrencyCode = ""
                    when (productDetail.productType) {
                        BillingClient.ProductType.INAPP -> {
                            productParams.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail)
                                    .build()
                            )
                            try {
                                // A missing one-time offer throws here, and the empty catch keeps
                                // the defaults.
                                priceAmountMicros = productDetail.oneTimePurchaseOfferDetails!!.priceAmountMicros
                                priceCurrencyCode = productDetail.oneTimePurchaseOfferDetails!!.priceCurrencyCode
                            } catch (e: Exception) {
                            }
                        }

                        // Subscriptions use the first offer's token; a null offer list throws
                        // before the product is added.
                        BillingClient.ProductType.SUBS -> {
                            productParams.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail)
                                    .setOfferToken(productDetail.subscriptionOfferDetails!![0].offerToken)
                                    .build()
                            )
                            try {
                                // last paid pricing phase of the first offer
                                for (phase in productDetail.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList) {
                                    // Example: phases priced 0 (a trial) and then 4990000 report
                                    // 4990000; if several phases are paid, the last one wins.
                                    if (phase.priceAmountMicros > 0L) {
                                        priceAmountMicros = phase.priceAmountMicros
                                        priceCurrencyCode = phase.priceCurrencyCode
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                    // One 10020 message per product, with micros under "0", currency under "1" and
                    // profileId under "2".
                    val message = Message().apply {
                        what = 10020
                        val bundle = Bundle()
                        bundle.putLong("0", priceAmountMicros)
                        bundle.putString("1", priceCurrencyCode)
                        bundle.putString("2", profileId)
                        data = bundle
                    }
                    LoginSession.getInstance().handler.sendMessage(message)
                }
                // Account id comes from gameData's "userentity" object, field "openid"; any null
                // along the path becomes the text "null".
                billingClient?.let { client ->
                    client.launchBillingFlow(
                        activity,
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productParams)
                            .setObfuscatedAccountId("${LoginSession.getInstance().gameData?.getJSONObject("userentity")?.getString("openid")}")
                            .setObfuscatedProfileId("$profileId")
                            .setIsOfferPersonalized(true)
                            .build()
                    )
                }
            }
        } catch (e: Exception) {
            DebugLog.log("Google launch pay error：${e.message}")
            val message = Message().apply {
                what = 10011
                val bundle = Bundle()
                bundle.putString("1", "pay failure e：${e.message}")
                data = bundle
            }
            LoginSession.getInstance().handler.sendMessage(message)
        }
    }

    /**
     * Clears the stored sign-in state on the shared credential executor; any exception thrown
     * while starting is swallowed.
     */
    fun clearCredentialState() {
        try {
            if (credentialManager != null && credentialManager != null) {
                credentialManager!!.clearCredentialStateAsync(
                    ClearCredentialStateRequest(),
                    CancellationSignal(),
                    credentialExecutor,
                    ClearCredentialCallback()
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Ignores both outcomes, so the caller never learns whether the clear worked.
     */
    class ClearCredentialCallback : CredentialManagerCallback<Void?, ClearCredentialException> {
        override fun onResult(result: Void?) {}
        override fun onError(e: ClearCredentialException) {}
    }

    /**
     * Keeps every order as a JSON map in PrefsStore under keyNames[164], from order id to order
     * JSON. Example: an empty store plus ("p1", json) becomes {"p1": json}; saving "p1" again
     * changes nothing and writes nothing.
     */
    fun saveOrder(orderId: String, orderJson: String) {
        val saveJson = PrefsStore.getInstance().getString(LoginSession.getInstance().keyNames!![164])
        val orderList: HashMap<String, Any>
        if (saveJson != null && saveJson.isNotEmpty()) {
            orderList = Gson().fromJson(saveJson, orderMapType)
        } else {
            orderList = HashMap()
        }
        if (!orderList.containsKey(orderId)) {
            DebugLog.log("存储订单信息：$orderId  $orderJson")
            orderList[orderId] = orderJson
            PrefsStore.getInstance().putString(LoginSession.getInstance().keyNames!![164], Gson().toJson(orderList))
        }
    }

    /**
     * Loads, removes and writes the map back; a missing key or an empty store leaves the saved
     * data as it was.
     */
    fun removeOrder(key: String) {
        DebugLog.log("删除订单数据：$key")
        val saveJson = PrefsStore.getInstance().getString(LoginSession.getInstance().keyNames!![164])
        DebugLog.log("orderJson：$saveJson")
        if (saveJson != null && saveJson.isNotEmpty()) {
            val orderList: HashMap<String, Any> = Gson().fromJson(saveJson, orderMapType)
            DebugLog.log("orderList：$orderList")
            orderList.remove(key)
            PrefsStore.getInstance().putString(LoginSession.getInstance().keyNames!![164], Gson().toJson(orderList))
        }
    }

    /**
     * Posts one message 1009 for each stored order, after 500 ms, with the order JSON under "8"
     * and a finished flag under "9". A non-null notify replaces the stored flag: a stored false
     * with notify true posts true. Passing null keeps each stored flag.
     */
    fun queryPendingOrders(notify: Boolean?) {
        val pendingJson = PrefsStore.getInstance().getString(LoginSession.getInstance().keyNames!![164])
        if (pendingJson != null && pendingJson.isNotEmpty()) {
            // Values are the JSON strings written by saveOrder, so each one is parsed again below.
            val pendingList: HashMap<String, String> = Gson().fromJson(pendingJson, orderMapType)
            for (pending in pendingList.entries) {
                DebugLog.log("发送查询订单：${pending.key}  ${pending.value}")
                val message = Message()
                val bundle = Bundle()
                bundle.putString("8", pending.value)
                val userOrder: HashMap<String, Any> = Gson().fromJson(pending.value, orderMapType)
                // The cast throws when the record has no boolean under keyNames[165].
                var isFinished = userOrder[LoginSession.getInstance().keyNames!![165]] as Boolean
                if (notify != null) {
                    isFinished = notify
                }
                bundle.putBoolean("9", isFinished)
                message.what = 1009
                message.data = bundle
                LoginSession.getInstance().handler.sendMessageDelayed(message, 500)
            }
        }
    }

    /**
     * All three key setters write this array.
     */
    private var billingKeys: Array<String> = arrayOf()
    /**
     * Set by initializeBillingProcessor and cleared after the first finished setup.
     */
    private var onReady: (() -> Unit)? = null

    override fun setBillingKeyNames(keys: Array<String>) {
        billingKeys = keys
    }

    /**
     * Same as setBillingKeyNames.
     */
    override fun setIAPKeyNames(keys: Array<String>) = setBillingKeyNames(keys)

    /**
     * Same as setBillingKeyNames.
     */
    override fun setPurchaseOrderToken(keys: Array<String>) = setBillingKeyNames(keys)

    /** Connects billing; onReady runs once the service answers the set-up. */
    override fun initializeBillingProcessor(keys: Array<String>, activity: Activity, onReady: () -> Unit) {
        // The order matters: initialize sets activity, which the client builder needs, and onReady
        // is stored before the connection starts so the setup callback can find it.
        setBillingKeyNames(keys)
        initialize(activity)
        this.onReady = onReady
        ensureBillingReady()
    }

    /**
     * Queries one product of productType in pay mode; when not connected, the query waits for
     * setup, and payNotify then resumes it.
     */
    override fun startPurchase(activity: Activity, productId: String, keys: Array<String>) {
        this.activity = activity
        productList.clear()
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build())
        payNotify = true
        queryNotify = false
        queryProductDetails()
    }

    /**
     * Points later calls at the new activity and reconnects if needed; it does not replay deferred
     * work by itself.
     */
    override fun refreshBilling(activity: Activity) {
        this.activity = activity
        ensureBillingReady()
    }

    /**
     * Ends the connection and drops the client, so the next readiness check builds a new one.
     */
    override fun releaseBilling() {
        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * Switches to the given activity and runs the restore path.
     */
    fun queryPurchases(activity: Activity, unused: Any?, keys: Array<String>) {
        this.activity = activity
        restorePurchases()
    }

    companion object {
        private var instance: PaymentManager? = null

        /**
         * Creates the shared instance on first call, rechecking inside the lock so that only one
         * instance is stored.
         */
        fun getInstance(): PaymentManager {
            return instance ?: synchronized(this) {
                instance ?: PaymentManager().also {
                    instance = it
                }
            }
        }
    }
}
