package app.dialog

import android.app.Activity
import android.view.View
import app.ui.RowViewBuilder
import com.app.cache.AppHelper
import com.sdk.core.LoginSession

/**
 * Bind dialog: one row per sign-in method the account can bind, that is each switched-on method
 * other than the account's own. A row starts that sign-in in bind mode.
 */
class BindAccountDialog(activity: Activity) : FormDialog(activity, "25") {

    override fun fill() {
        addRow("google", "4", "3", GoogleBindAction)
        addRow("facebook", "5", "2", FacebookBindAction)
        addRow("line", "11", "8", LineBindAction)
    }

    private fun addRow(method: String, assetId: String, textKey: String, onClick: (View) -> Unit) {
        if (method != LoginSession.getInstance().guestMap[keys[67]] && AppHelper.getInstance().isLoginWayEnabled(method)) {
            column.addView(RowViewBuilder.createRowView(activity, assetId, text(textKey), false, onClick))
        }
    }
}
