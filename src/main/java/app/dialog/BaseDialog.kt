/*
 * Shows each subclass as a full-screen, see-through window with the system bars hidden. onCreate
 * sets up the window: transparent background, no title, a 50% dim, zero decor padding and
 * MATCH_PARENT size. Subclasses call super.onCreate before setContentView, so requestFeature still
 * runs before any content is added. show() forces create() first, so the window is set up before
 * the bars are hidden and the dialog appears.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets

/**
 * 基础对话框
 */
open class BaseDialog(activity: Activity) : Dialog(activity) {

    /**
     * 对话框窗口
     */
    var dialogWindow: Window? = null

    init {
        // DialogHelper rebuilds a cached dialog when it is shown for another activity
        setOwnerActivity(activity)
    }

    /**
     * @inheritDoc
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window is cached here so that show() can reach it. It stays null until onCreate has
        // run.
        dialogWindow = window

        dialogWindow?.let {
            // 背景透明 
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 取消标题 
            it.requestFeature(Window.FEATURE_NO_TITLE)
            // 半透明遮罩 
            it.setDimAmount(0.5f)

            val contentView = it.decorView
            // Clearing the decor padding lets the subclass's root view reach the screen edges.
            contentView?.setPadding(0, 0, 0, 0)

            val attributes = it.attributes
            // A full-screen window lets each subclass center its own panel inside a full-size
            // container.
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.setAttributes(attributes)
        }

    }

    /**
     * @inheritDoc
     */
    public override fun show() {
        // onCreate sets dialogWindow, so it runs before the bars are hidden, on the first show too
        create()

        // On API 30 and later the WindowInsetsController hides the bars. Older releases use the
        // systemUiVisibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialogWindow?.insetsController?.hide(WindowInsets.Type.systemBars())
        }
        else {
            val contentView = dialogWindow?.decorView
            // IMMERSIVE_STICKY lets a swipe show the bars briefly, and then they hide again by
            // themselves.
            contentView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        // The bars are hidden before the dialog becomes visible, so it never flashes with them
        // showing.
        super.show()
    }

}
