/*
 * Builds a centered white confirmation panel with a title, a scrollable message and a bar of one
 * or two buttons. Each button first disables its view for a while through AppHelper, then reports
 * false (left) or true (right) to callback. Neither click handler dismisses the dialog itself. The
 * view tree is built in onCreate, after BaseDialog has set up the window. At that same point
 * canCancel decides whether the back key and outside taps may dismiss the dialog.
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
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.cache.AppHelper
import widget.ScreenUtils

/**
 * 确认对话框
 */
class ConfirmDialog(
    var activity: Activity,
    var titleTxt: String,
    var text: String,
    var no: String,
    var ok: String,
    var callback: (Boolean) -> Unit
) : BaseDialog(activity) {

    /**
     * This is read only in onCreate. Dialog runs onCreate once per instance, so a change made
     * after the first show() has no effect.
     */
    var canCancel = false

    /**
     * The form DialogHelper uses: confirmText labels the left button (reports false, hidden when
     * empty), cancelText the right one (reports true).
     */
    constructor(
        activity: Activity, title: String, message: String, confirmText: String, cancelText: String,
        cancelable: Boolean = false, onConfirm: (Boolean) -> Unit
    ) : this(activity, title, message, confirmText, cancelText, onConfirm) {
        // This assignment runs after the primary constructor but well before onCreate, so it takes
        // effect.
        canCancel = cancelable
    }

    /**
     * 取消按钮点击
     */
    private val onCancelClick: (View) -> Unit = { view ->
        AppHelper.getInstance().disableForDelay(view)
        callback(false)
    }

    /**
     * 确认按钮点击
     */
    private val onOkClick: (View) -> Unit = { view ->
        AppHelper.getInstance().disableForDelay(view)
        callback(true)
    }

    /**
     * 填充视图
     */
    fun buildContentView(): View {
        // 容器
        val contentView = RelativeLayout(activity)
        // 浮窗
        val windowView = RelativeLayout(activity)
        // A clickable panel consumes touches that land on it, so they do not pass through to the
        // full-screen container behind it.
        windowView.isClickable = true
        windowView.background = ScreenUtils.createWhiteBackground()
        // All sizes are design units scaled by ScreenUtils.scaleToScreen. The panel is 870 by 758
        // and centered on screen.
        contentView.addView(windowView, RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(870), ScreenUtils.scaleToScreen(758)
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })
        // 布局
        val layoutView = LinearLayout(activity)
        // The column is 650 wide and centered in the 870 panel, leaving 110 units on each side. It
        // is as tall as the panel, so its weighted child takes up the leftover height.
        windowView.addView(layoutView, RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(650), ScreenUtils.scaleToScreen(758)
        ).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        })
        layoutView.orientation = LinearLayout.VERTICAL
        // 标题
        val titleView = TextView(activity)
        titleView.text = titleTxt
        titleView.setTextColor(Color.parseColor("#333333"))
        titleView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(48).toFloat()
        )
        titleView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        layoutView.addView(titleView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(
                0, ScreenUtils.scaleToScreen(79), 0, ScreenUtils.scaleToScreen(70)
            )
        })
        // 消息
        val messageView = TextView(activity)
        messageView.text = text
        messageView.setTextColor(Color.parseColor("#666666"))
        messageView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(38).toFloat()
        )
        // This adds 6 scaled pixels to each line and also multiplies the line height by 1.4.
        messageView.setLineSpacing(
            ScreenUtils.scaleToScreen(6).toFloat(), 1.4f
        )
        // With this movement method, a message longer than its weighted height scrolls inside the
        // TextView instead of pushing the button bar off the panel.
        messageView.movementMethod = ScrollingMovementMethod.getInstance()
        // A height of 0 with weight 1 gives the message whatever is left of 758. That is 758 − 79
        // − 70 − 66 − 133 − 66 = 344 units, less the title's own height.
        layoutView.addView(messageView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, 0
        ).apply {
            weight = 1f
        })
        // 分栏
        val barView = LinearLayout(activity)
        layoutView.addView(barView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(133)
        ).apply {
            setMargins(
                0, ScreenUtils.scaleToScreen(66), 0, ScreenUtils.scaleToScreen(66)
            )
        })
        barView.orientation = LinearLayout.HORIZONTAL
        // 取消按钮
        if (no.isNotEmpty()) {
            val cancelBtn = TextView(activity).also { button ->
                button.gravity = Gravity.CENTER
                button.background = ScreenUtils.createStrokedOrangeWhiteBackground()
                button.text = no
                button.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat()
                )
                button.setTextColor(Color.parseColor("#98A1A9"))
            }
            barView.addView(cancelBtn, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                setMargins(0, 0, ScreenUtils.scaleToScreen(60), 0)
                weight = 1f
            })
            cancelBtn.setOnClickListener {
                onCancelClick(
                    cancelBtn
                )
            }
        }
        // 确认按钮
        val okBtn = TextView(activity).also { button ->
            button.gravity = Gravity.CENTER
            button.background = ScreenUtils.createOrangeBackground()
            button.text = ok
            button.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat()
            )
            button.setTextColor(Color.parseColor("#FFFFFF"))
        }
        barView.addView(okBtn, LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            weight = 1f
        })
        // The right button always exists, so callback(true) can always be reached. callback(false)
        // can be reached only through the left button, or not at all when that button is hidden.
        okBtn.setOnClickListener { onOkClick(okBtn) }
        return contentView
    }

    /**
     * @inheritDoc
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The content is built after super.onCreate, so the window features are already requested
        // before any view is attached.
        setContentView(buildContentView())

        // Back key and outside taps dismiss only when canCancel is set; otherwise a choice reaches
        // callback only through the buttons.
        setCancelable(canCancel)
    }

}
