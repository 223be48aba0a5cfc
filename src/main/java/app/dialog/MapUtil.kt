package app.dialog

// Returns the value stored under key; both the map and the value must be present.
fun <T : Any> HashMap<String, *>?.getOrThrow(key: String): T =
    @Suppress("UNCHECKED_CAST")
    (this!![key]!! as T)

object MapUtil {
    fun getValue(map: Map<String, *>?, key: String): Any? = map?.get(key)

    /** Like getValue, but a missing entry is logged. */
    fun getOrAlert(map: Map<String, *>?, key: String): Any? =
        getValue(map, key) ?: null.also { com.app.cache.DebugLog.log("missing text $key") }
}
