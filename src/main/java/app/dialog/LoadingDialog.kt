/*
 * Shows a small rounded, half-transparent box with a white spinner and a label taken from
 * userInfo["63"], followed by 0 to 4 animated dots. onCreate builds the views and creates the dot
 * animator once. show() starts the animator only after BaseDialog.show() has run create(), so the
 * animator already exists even on the first show. onStop cancels the animator when the dialog is
 * dismissed, and the next show() restarts it.
 */
package app.dialog

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.sdk.core.LoginSession
import widget.ScreenUtils

/**
 * 加载对话框
 */
class LoadingDialog(var activity: Activity) : BaseDialog(activity) {

    /**
     * 消息视图
     */
    var messageView: TextView? = null

    /**
     * 动画器
     */
    var dotsAnimator: ValueAnimator? = null

    /**
     * @inheritDoc
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 容器
        val contentView = RelativeLayout(activity)

        // 布局
        val layoutView = LinearLayout(activity)
        layoutView.orientation = LinearLayout.VERTICAL
        layoutView.gravity = Gravity.CENTER
        layoutView.isClickable = true
        // #80000000 has an alpha of 0x80, which gives a black that is about half transparent
        // behind the spinner and text.
        layoutView.background = GradientDrawable().apply {
            cornerRadius = ScreenUtils.scaleToScreen(10).toFloat()
            setColor(Color.parseColor("#80000000"))
        }
        contentView.addView(layoutView, RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(350), ScreenUtils.scaleToScreen(260)
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })

        // 进度条
        val progressBar = ProgressBar(activity)
        // Tinting with white in SRC_IN mode replaces the spinner's own colors with solid white.
        progressBar.indeterminateTintList =
            activity.resources.getColorStateList(android.R.color.white, null)
        progressBar.indeterminateTintMode = PorterDuff.Mode.SRC_IN
        layoutView.addView(progressBar, LinearLayout.LayoutParams(
            ScreenUtils.scaleToScreen(100), ScreenUtils.scaleToScreen(100)
        ).apply {
            setMargins(0, 0, 0, ScreenUtils.scaleToScreen(15))
        })

        // 消息视图
        messageView = TextView(activity)
        messageView?.apply {
            gravity = Gravity.CENTER
            text = LoginSession.getInstance().userInfo!!["63"]
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(35).toFloat()
            )
            setTextColor(Color.parseColor("#FFFFFF"))
        }
        // messageView is kept in a field so that the animation listener can rewrite its text
        // later.
        layoutView.addView(messageView)
        setContentView(contentView)

        // The loading box cannot be dismissed with the back key. It closes only when code calls
        // dismiss().
        setCancelable(false)

        // This runs after messageView is set, so the listener never updates a view that does not
        // exist yet. The null check in ensureAnimator keeps a single animator with a single
        // listener.
        ensureAnimator()

    }

    /**
     * 显示对话框
     */
    override fun show() {

        super.show()

        // The animator is started after super.show() because create(), called inside it, is what
        // runs onCreate and builds the animator on the first show.
        dotsAnimator?.start()

    }

    /**
     * A dismissed dialog stops its animator; the next show() starts it again.
     */
    override fun onStop() {
        super.onStop()
        // Cancelling stops the animator from updating messageView after the dialog is gone.
        dotsAnimator?.cancel()
    }

    /**
     * 动画监听器
     */
    private val onAnimationUpdate: (ValueAnimator) -> Unit = { animation ->
        val dotCount = animation.animatedValue as Int

        val showText = ".".repeat(dotCount)

        messageView?.run {
            // The text is rebuilt from the base label each frame. The dots replace the previous
            // ones instead of piling up.
            text = "${LoginSession.getInstance().userInfo!!["63"]}$showText"
        }
    }

    /**
     * 确保动画初始化完成
     */
    fun ensureAnimator() {

        if (dotsAnimator == null) {
            // The animator's integer values run from 0 up to 4 over 1500 ms, then restart at 0
            // without end. This gives between zero and four dots after the label.
            dotsAnimator = ValueAnimator.ofInt(0, 4).apply {
                duration = 1500
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener(onAnimationUpdate)
            }
        }
    }

}
