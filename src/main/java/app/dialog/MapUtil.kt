package app.dialog

// Returns the value stored under key; both the map and the value must be present.
fun <T : Any> HashMap<String, *>?.getOrThrow(key: String): T =
    @Suppress("UNCHECKED_CAST")
    (this!![key]!! as T)
