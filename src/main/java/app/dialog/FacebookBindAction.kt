/*
 * Click handler that ignores its view and starts Facebook login with true.
 */
package app.dialog

import android.view.View
import app.auth.FacebookLoginManager

object FacebookBindAction : (View) -> Unit {
    override fun invoke(view: View) {
        FacebookLoginManager.getInstance().startLogin(true)
    }
}
