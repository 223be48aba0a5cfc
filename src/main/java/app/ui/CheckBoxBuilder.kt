/*
 * Builds a square toggle view: a LinearLayout that shows a rounded background in color #FF7E00
 * with a check icon when checked, and a gray-bordered background with the icon hidden when not.
 * The first render and each tap apply the same two steps, background and then icon visibility. A
 * tap then passes the new state to the caller's callback.
 */
package app.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.sdk.core.LoginSession
import com.app.cache.AssetDecryptor
import widget.ScreenUtils

object CheckBoxBuilder {
    /**
     * The checked state lives in the local checked, which the click listener captures. It
     * starts true and flips on each tap.
     */
    fun createCheckBox(activity: Activity, onCheckedChange: (Boolean) -> Unit): LinearLayout {
        var checked = true
        val checkBoxLayout = LinearLayout(activity)
        checkBoxLayout.gravity = Gravity.CENTER
        checkBoxLayout.background = if (checked) {
            val background = GradientDrawable()
            // Corner radius is the shorter screen side scaled from a 1080 baseline to 10 px, then
            // truncated: 1080x2340 gives 10, and 720x1280 gives 720/1080*10 = 6.67, so 6. The !!
            // throws if ScreenUtils.context or its metrics are null.
            background.cornerRadius = (ScreenUtils.context?.resources?.displayMetrics?.let { metrics ->
                val width = metrics.widthPixels
                val height = metrics.heightPixels
                if (width > height) height else width
            }!!.toDouble() / 1080 * 10).toInt().toFloat()
            background.setColor(Color.parseColor("#FF7E00"))
            background
        } else {
            ScreenUtils.createGrayBorderDrawable()
        }
        checkBoxLayout.layoutParams = LinearLayout.LayoutParams(ScreenUtils.scaleToScreen(33), ScreenUtils.scaleToScreen(33))

        val checkIcon = ImageView(activity)
        // The tag is the entry at keyNames index 82, and the !! throws if keyNames is null.
        checkIcon.tag = LoginSession.getInstance().keyNames!![82]
        // The icon is decoded from the file that AssetDecryptor.cacheAsset returns for asset "19".
        checkIcon.setImageBitmap(BitmapFactory.decodeFile(AssetDecryptor.cacheAsset(activity, "19")?.path))
        checkIcon.visibility = View.GONE
        val layoutParams = LinearLayout.LayoutParams(ScreenUtils.scaleToScreen(29), ScreenUtils.scaleToScreen(21))
        checkBoxLayout.addView(checkIcon, layoutParams)

        if (checked) {
            checkIcon.visibility = View.VISIBLE
        } else {
            checkIcon.visibility = View.GONE
        }
        // The listener changes the captured checked, so the state lasts between taps without a
        // field. The callback runs after the view is redrawn and gets the new value.
        checkBoxLayout.setOnClickListener { view ->
            checked = !checked
            checkBoxLayout.background = if (checked) {
                val background = GradientDrawable()
                background.cornerRadius = (ScreenUtils.context?.resources?.displayMetrics?.let { metrics ->
                    val width = metrics.widthPixels
                    val height = metrics.heightPixels
                    if (width > height) height else width
                }!!.toDouble() / 1080 * 10).toInt().toFloat()
                background.setColor(Color.parseColor("#FF7E00"))
                background
            } else {
                ScreenUtils.createGrayBorderDrawable()
            }

            if (checked) {
                checkIcon.visibility = View.VISIBLE
            } else {
                checkIcon.visibility = View.GONE
            }
            onCheckedChange(checked)
        }
        return checkBoxLayout
    }
}
