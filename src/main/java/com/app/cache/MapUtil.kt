package com.app.cache

object MapUtil {
    /** The value under key, or null when the map or the key is missing. */
    fun getValue(map: Map<String, *>?, key: String): Any? = map?.get(key)
}
