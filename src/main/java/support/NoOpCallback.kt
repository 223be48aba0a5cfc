/*
 * A two-argument callback taking a string and a flag that does nothing.
 */
package support

object NoOpCallback : (String, Boolean) -> Unit {
    override fun invoke(param1: String, param2: Boolean) {
        // Ignored
    }
}
