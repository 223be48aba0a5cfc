package app.dialog

/**
 * Callback for fire-and-forget posts; the content and the flag are both dropped.
 */
object IgnoreStringBoolean : (String, Boolean) -> Unit {
    override fun invoke(content: String, flag: Boolean) {
        // The response is not used.
    }
}
