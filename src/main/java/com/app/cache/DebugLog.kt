/*
 * Writes debug messages to Logcat under the class-name tag, with a global on/off switch and
 * splitting of long messages.
 */
package com.app.cache

import android.util.Log

object DebugLog {

    private val tag = javaClass.name
    var enabled = true
    private const val maxLength = 3900

    @JvmStatic
    fun print(enabled: Boolean) {
        this.enabled = enabled
    }

    fun log(message: String) {
        if (enabled) {
            // Messages are cut into 3900-character pieces; for example, 8000 characters log as
            // 3900, 3900 and 200.
            if (message.length > maxLength) {
                var longStr = message
                while (longStr.length > maxLength) {
                    var temp = longStr.substring(0, maxLength)
                    longStr = longStr.substring(maxLength)
                    Log.d(tag, temp)
                }
                Log.d(tag, longStr)
            } else {
                Log.d(tag, message)
            }
        }
    }

}
