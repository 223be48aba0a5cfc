/*
 * Builds a notice dialog entirely in code. A centered white card holds a bold title, a scrolling
 * body and a row of two equal-width buttons. Every size goes through ScreenUtils.scaleToScreen.
 * The four texts are read from LoginSession.userInfo under keys "9" to "12", so userInfo must be
 * set before the dialog is created, or the !! reads throw. Cancel only dismisses. Confirm leaves
 * the dialog open, passes itself to AppHelper.disableForDelay and posts message 10021 to the
 * session handler.
 */
package app.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.sdk.core.LoginSession
import com.app.cache.AppHelper
import widget.ScreenUtils

class NoticeDialog(private val activity: Activity) : BaseDialog(activity) {

    fun createContentView(): View {
        val rootLayout = RelativeLayout(activity)
        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        // A clickable card consumes taps made inside it, so they do not fall through to the root
        // layout behind it.
        card.isClickable = true
        card.background = ScreenUtils.createWhiteBackground()
        // The card is 870 by 691 design units, and each is scaled for the current screen before
        // layout.
        val cardParams = RelativeLayout.LayoutParams(ScreenUtils.scaleToScreen(870), ScreenUtils.scaleToScreen(691))
        cardParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        rootLayout.addView(card, cardParams)

        val title = TextView(activity)
        // COMPLEX_UNIT_PX treats the scaled number as a raw pixel size, so no further sp scaling
        // is applied.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(44).toFloat())
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        title.setTextColor(Color.parseColor("#333333"))
        val titleParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        titleParams.setMargins(
            ScreenUtils.scaleToScreen(66),
            ScreenUtils.scaleToScreen(78),
            ScreenUtils.scaleToScreen(66),
            ScreenUtils.scaleToScreen(50)
        )
        title.text = LoginSession.instance.userInfo!!["9"]
        card.addView(title, titleParams)

        val body = TextView(activity)
        // The movement method lets text longer than the body's height scroll inside the view.
        body.movementMethod = ScrollingMovementMethod.getInstance()
        body.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(36).toFloat())
        body.setTextColor(Color.parseColor("#666666"))
        val bodyParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0
        )
        // A height of 0 with weight 1 gives the body all vertical space left after the title and
        // button row, so a long notice scrolls rather than pushing the buttons off the card.
        bodyParams.weight = 1f
        bodyParams.setMargins(
            ScreenUtils.scaleToScreen(66),
            0,
            ScreenUtils.scaleToScreen(66),
            0
        )
        body.text = LoginSession.instance.userInfo!!["10"]
        card.addView(body, bodyParams)

        val buttonRow = LinearLayout(activity)
        buttonRow.orientation = LinearLayout.HORIZONTAL
        val buttonRowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ScreenUtils.scaleToScreen(133)
        )
        buttonRowParams.setMargins(
            ScreenUtils.scaleToScreen(66),
            ScreenUtils.scaleToScreen(30),
            ScreenUtils.scaleToScreen(66),
            ScreenUtils.scaleToScreen(60)
        )
        card.addView(buttonRow, buttonRowParams)

        val cancelBtn = TextView(activity)
        cancelBtn.gravity = Gravity.CENTER
        cancelBtn.background = ScreenUtils.createStrokedOrangeWhiteBackground()
        cancelBtn.text = LoginSession.instance.userInfo!!["11"]
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat())
        cancelBtn.setTextColor(Color.parseColor("#98A1A9"))
        // Both buttons use width 0 with weight 1, so they split the row evenly once the confirm
        // button's 60-unit left margin is taken out.
        val cancelParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        cancelParams.weight = 1f
        buttonRow.addView(cancelBtn, cancelParams)
        cancelBtn.setOnClickListener { onCancelClick(it) }

        val confirmBtn = TextView(activity)
        confirmBtn.gravity = Gravity.CENTER
        confirmBtn.background = ScreenUtils.createOrangeBackground()
        confirmBtn.text = LoginSession.instance.userInfo!!["12"]
        confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat())
        confirmBtn.setTextColor(Color.parseColor("#FFFFFF"))
        val confirmParams =
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        confirmParams.setMargins(ScreenUtils.scaleToScreen(60), 0, 0, 0)
        confirmParams.weight = 1f
        confirmBtn.setOnClickListener { onConfirmClick(confirmBtn, it) }
        buttonRow.addView(confirmBtn, confirmParams)
        return rootLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(createContentView())
        // Back presses and outside touches do not close the dialog; only the cancel button's
        // dismiss does.
        setCancelable(false)
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    private fun onConfirmClick(
        confirmBtn: TextView,
        v: View
    ) {
        // The same confirm view is passed in so that it can be disabled; the dialog itself stays
        // open after the message is sent.
        AppHelper.getInstance().disableForDelay(confirmBtn)
        LoginSession.instance.handler.sendEmptyMessage(10021)
    }

}
