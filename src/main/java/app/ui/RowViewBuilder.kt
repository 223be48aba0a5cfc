/*
 * Builds one tappable row for a list: a stroked cream RelativeLayout with a cached-asset icon on
 * the left, a centered title and, on the first row only, a small right-aligned label. The label
 * stays hidden unless the sign-in provider saved in PrefsStore matches the row's assetId in a
 * fixed table. A tap first passes the row to AppHelper.disableForDelay and then to the caller's
 * onClick.
 */
package app.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.sdk.core.LoginSession
import com.app.cache.AppHelper
import com.app.cache.AssetDecryptor
import com.app.cache.PrefsStore
import widget.ScreenUtils

object RowViewBuilder {
    fun createRowView(activity: Activity, assetId: String, title: String?, isFirst: Boolean, onClick: (View) -> Unit): View {
        val rowLayout = RelativeLayout(activity)
        // The height and margins go through ScreenUtils.scaleToScreen, so they
        // scale with the screen.
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(115))
        layoutParams.setMargins(ScreenUtils.scaleToScreen(88), 0, ScreenUtils.scaleToScreen(88), ScreenUtils.scaleToScreen(30))

        rowLayout.background = ScreenUtils.createStrokedCreamBackground()

        val iconView = ImageView(activity)
        val iconLayoutParams = RelativeLayout.LayoutParams(ScreenUtils.scaleToScreen(51), ScreenUtils.scaleToScreen(51))
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // The icon is vertically centered and inset 70 scaled units from the left. The title is
        // centered in the whole row, not placed beside the icon.
        iconLayoutParams.setMargins(ScreenUtils.scaleToScreen(70), 0, 0, 0)
        iconView.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, assetId)?.path))
        rowLayout.addView(iconView, iconLayoutParams)

        val titleTextView = TextView(activity)
        val titleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        titleTextView.text = title
        titleTextView.setTextColor(Color.parseColor("#333333"))
        // The size is in raw pixels from scaleToScreen, so it scales with the layout and not with
        // the system font scale.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat())
        rowLayout.addView(titleTextView, titleParams)

        if (isFirst) {
            val badgeView = TextView(activity)
            val badgeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            badgeParams.setMargins(0, ScreenUtils.scaleToScreen(10), ScreenUtils.scaleToScreen(20), 0)
            badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            val userInfo = LoginSession.getInstance().userInfo
            // The label text is userInfo entry "64", and the !! throws if userInfo is null.
            badgeView.text = userInfo!!["64"]
            badgeView.setTextColor(Color.parseColor("#333333"))
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(24).toFloat())
            rowLayout.addView(badgeView, badgeParams)
            badgeView.visibility = View.GONE
            // The provider is read under the key at keyNames index 39. Each known provider maps to
            // one assetId, e.g. "email" shows the label only on the row built with assetId "6".
            // Any other value, including null, matches no branch and leaves the label GONE.
            val provider = PrefsStore.getInstance().getString(LoginSession.getInstance().keyNames!![39])
            when (provider) {
                "google" -> if (assetId == "4") {
                    badgeView.visibility = View.VISIBLE
                }
                "guest" -> if (assetId == "10") {
                    badgeView.visibility = View.VISIBLE
                }
                "email" -> if (assetId == "6") {
                    badgeView.visibility = View.VISIBLE
                }
                "facebook" -> if (assetId == "5") {
                    badgeView.visibility = View.VISIBLE
                }
                "line" -> if (assetId == "11") {
                    badgeView.visibility = View.VISIBLE
                }
            }
        }
        // The params are set last and take effect when the caller adds the returned row to a
        // parent.
        rowLayout.layoutParams = layoutParams
        // The listener is set on rowLayout itself, so passing rowLayout gives disableForDelay and
        // onClick the same view as the click argument.
        rowLayout.setOnClickListener { view ->
            AppHelper.getInstance().disableForDelay(rowLayout)
            onClick(rowLayout)
        }
        return rowLayout
    }
}
