package app.ui

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import com.sdk.core.LoginSession
import widget.ScreenUtils

object InputRowFactory {
    /**
     * One bordered input row; its EditText carries the tag keyNames[83], so a dialog finds it with
     * findViewWithTag. Callers may add a button after the field.
     */
    fun createInputRow(activity: Activity, hint: String?): LinearLayout {
        val row = LinearLayout(activity)
        row.gravity = Gravity.CENTER_VERTICAL
        row.background = ScreenUtils.createGrayBorderDrawable()
        row.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(115)).apply {
            setMargins(ScreenUtils.scaleToScreen(60), 0, ScreenUtils.scaleToScreen(60), ScreenUtils.scaleToScreen(30))
        }
        val edit = EditText(activity)
        edit.tag = LoginSession.getInstance().keyNames!![83]
        edit.hint = hint
        edit.background = null
        edit.isSingleLine = true
        edit.setPadding(ScreenUtils.scaleToScreen(30), 0, ScreenUtils.scaleToScreen(30), 0)
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(38).toFloat())
        edit.setTextColor(Color.parseColor("#333333"))
        edit.setHintTextColor(Color.parseColor("#999999"))
        row.addView(edit, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT).apply { weight = 1f })
        return row
    }
}
