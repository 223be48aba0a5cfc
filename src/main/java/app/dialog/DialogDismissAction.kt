package app.dialog

// Closes the helper's dialog once the callback fires.
class DialogDismissAction(
    private val helper: DialogHelper,
) : (Boolean) -> Unit {
    /**
     * The Boolean is ignored, and nothing happens when emailDialog is null.
     */
    override fun invoke(value: Boolean) {
        helper.emailDialog?.dismiss()
    }
}
