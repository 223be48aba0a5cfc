package com.app.cache

import android.content.Context
import android.content.SharedPreferences
import com.sdk.core.LoginSession
import com.sdk.core.TypedStorage
import java.util.UUID

/**
 * The SDK's preference file. The session's key table names every key; the file name is entry 28.
 */
class PrefsStore : TypedStorage {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(LoginSession.getInstance().keyNames!![28], Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = prefs?.getString(key, null)

    fun putString(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    /** The guest serial is made once per install. */
    override fun setGuestSn(keys: Array<String>) {
        if (getString(keys[501]).isNullOrEmpty()) {
            putString(keys[501], UUID.randomUUID().toString())
        }
    }

    /** The user's token is the one of the account logged in now. */
    override fun setUserSn(keys: Array<String>) {
        val user = LoginSession.getInstance().gameData?.optJSONObject(keys[79]) ?: return
        putString(keys[500], user.optString(keys[81]))
    }

    override fun getSessionTokenValue(key: String, def: String): String? = getString(key) ?: def

    override fun getSessionSerialNumValue(key: String): String? = getString(key)

    companion object {
        @JvmField
        val instance = PrefsStore()

        @JvmStatic
        fun getInstance(): PrefsStore = instance
    }
}
