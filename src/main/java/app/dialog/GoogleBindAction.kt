/*
 * Click handler that ignores its view and requests a credential with true.
 */
package app.dialog

import android.view.View
import app.auth.PaymentManager

object GoogleBindAction : (View) -> Unit {
    override fun invoke(view: View) {
        PaymentManager.getInstance().requestCredential(true)
    }
}
