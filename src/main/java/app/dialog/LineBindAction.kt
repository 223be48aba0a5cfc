/*
 * Click handler that ignores its view and starts LineLoginManager login with true.
 */
package app.dialog

import android.view.View
import app.auth.LineLoginManager

object LineBindAction : (View) -> Unit {
    override fun invoke(view: View) {
        LineLoginManager.getInstance().startLogin(true)
    }
}
