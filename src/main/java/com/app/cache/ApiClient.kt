package com.app.cache

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sdk.core.ErrorLogCallback
import com.sdk.core.InterApi
import com.sdk.core.LoginSession
import com.sdk.core.SdkErrorEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

/**
 * Talks to the game server. Every reply is JSON: code (entry 84, 0 = success), message (entry 87)
 * and data (entry 86). The callback gets the whole reply on success and the message on failure,
 * on a background thread. The server address is the setting "sdk.server".
 */
class ApiClient : InterApi {
    private val client = OkHttpClient()
    override var apiAppKey = ""
    var channelSn = ""

    fun serverUrl(): String = LoginSession.getInstance().setting("sdk.server") ?: "http://127.0.0.1:8765/"

    fun post(path: String, payload: String, callback: (String, Boolean) -> Any?) {
        val request = Request.Builder().url(serverUrl() + path)
            .post(payload.toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = answer(callback, e.message.toString(), false)

            override fun onResponse(call: Call, response: Response) {
                val text = response.body?.string().orEmpty()
                val keys = LoginSession.getInstance().keyNames!!
                val json = try { JSONObject(text) } catch (e: Exception) { null }
                if (response.isSuccessful && json != null && json.optInt(keys[84], -1) == 0) {
                    answer(callback, text, true)
                } else {
                    answer(callback, json?.optString(keys[87], text) ?: text, false)
                }
            }
        })
    }

    private fun answer(callback: (String, Boolean) -> Any?, text: String, success: Boolean) {
        try {
            callback(text, success)
        } catch (e: Exception) {
            DebugLog.log("reply handling failed: $e")
        }
    }

    /** The map's entries as strings, plus the fields every request carries. */
    fun buildPayload(activity: Activity, map: Map<*, *>?): String {
        val keys = LoginSession.getInstance().keyNames!!
        val body = HashMap<String, String>()
        map?.forEach { (key, value) -> body[key.toString()] = value?.toString() ?: "" }
        body.putIfAbsent(keys[251], apiAppKey.ifEmpty { keys[18] })
        body.putIfAbsent(keys[252], getOrCreateDeviceId())
        body.putIfAbsent(keys[255], PrefsStore.getInstance().getString(keys[47]) ?: "")
        body.putIfAbsent(keys[256], (System.currentTimeMillis() / 1000).toString())
        LoginSession.getInstance().gameData?.optJSONObject(keys[79])?.let {
            body.putIfAbsent(keys[138], it.optString(keys[138]))
            body.putIfAbsent(keys[81], it.optString(keys[81]))
        }
        return Gson().toJson(body)
    }

    fun getOrCreateDeviceId(): String {
        val key = LoginSession.getInstance().keyNames!![259]
        val saved = PrefsStore.getInstance().getString(key)
        if (!saved.isNullOrEmpty()) {
            return saved
        }
        val id = UUID.randomUUID().toString()
        PrefsStore.getInstance().putString(key, id)
        return id
    }

    override fun initInstance(appId: String, channelSn: String, debug: Boolean) {
        this.channelSn = channelSn
    }

    /** Asks the session to fetch the init config (message 10002). */
    override fun fetchApplicationConfig(type: Int, section: String) {
        LoginSession.getInstance().handler.sendEmptyMessage(10002)
    }

    override fun getInitialConfig() = fetchApplicationConfig(1, "")

    override fun getPurchaseOrderToken(): String? = LoginSession.getInstance().getGoogleOrderToken()

    override fun getInstance(): ApiClient = this

    override fun fetchServiceConfiguration(activity: Activity, keys: Array<String>) {
        LoginSession.getInstance().setServiceKeyNames(keys)
    }

    override fun decodeServiceConfiguration(activity: Activity, sid: String, json: String, keys: Array<String>): JsonElement =
        JsonParser.parseString(json)

    override fun handleGooglePlayLogin(activity: Activity, intent: Any?, url: String, json: String) {
        app.auth.PaymentManager.getInstance().requestCredential(false)
    }

    override fun getCredentialState(): Boolean = LoginSession.getInstance().isLoggedIn

    override fun processResponseData(event: SdkErrorEvent, tag: String): String = "$tag ${event.getError()}"

    override fun feedbackReport(map: MutableMap<String?, String?>) {
        val session = LoginSession.getInstance()
        post(session.buildPath(250), buildPayload(session.activity!!, map), ErrorLogCallback.instance)
    }

    companion object {
        @JvmField
        val instance = ApiClient()

        fun getInstance(): ApiClient = instance
    }
}
