/*
 * Builds a panel that cannot be cancelled. All of its text comes from LoginSession: userInfo
 * entries for the title, the notice and the button labels, plus a message made from a userInfo
 * prefix and a value found in gameData. The main button passes the activity to
 * DialogHelper.handleGuideClick. The text button below it disables itself for a while and then
 * sends an empty message to the LoginSession handler. A bottom image is decoded from a file that
 * AssetDecryptor caches. The text column is added to the panel after the image, so it is drawn on
 * top of it.
 */
package app.dialog

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.sdk.core.LoginSession
import com.app.cache.AssetDecryptor
import com.app.cache.AppHelper
import widget.ScreenUtils

/**
 * 指引对话框
 */
class GuideDialog(var activity: Activity) : BaseDialog(activity) {

    /**
     * 按钮点击
     */
    private val onBindClick: (View) -> Unit = { view ->
        DialogHelper.getInstance().handleGuideClick(activity)
    }

    /**
     * 按钮点击
     */
    private val onNextClick: (View) -> Unit = { view ->
        AppHelper.getInstance().disableForDelay(view)
        LoginSession.getInstance().handler.sendEmptyMessage(10023)
    }

    /**
     * 填充视图
     */
    fun buildContentView(): View {
        // 容器
        val contentView = RelativeLayout(activity)
        // 浮窗
        val windowView = RelativeLayout(activity)
        windowView.isClickable = true
        windowView.background = ScreenUtils.createWhiteBackground()
        // The panel is 870 by 925 design units, centered, and clickable so that touches on it are
        // consumed there.
        contentView.addView(windowView, RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(870), ScreenUtils.scaleToScreen(925)
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })
        // 布局
        val layoutView = LinearLayout(activity)
        layoutView.orientation = LinearLayout.VERTICAL
        // 标题
        val titleView = TextView(activity)
        titleView.gravity = Gravity.CENTER_HORIZONTAL
        // userInfo is asserted non-null with !!, so building the view throws if LoginSession has
        // no userInfo yet. The same holds for every userInfo lookup below.
        titleView.text = LoginSession.getInstance().userInfo!!["13"]
        titleView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        layoutView.addView(titleView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(
                0, ScreenUtils.scaleToScreen(90), 0, ScreenUtils.scaleToScreen(60)
            )
        })
        titleView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(42).toFloat()
        )
        titleView.setTextColor(Color.parseColor("#333333"))
        // 前缀文字与配置值拼接，配置值部分单独着色
        val messageLabel = LoginSession.getInstance().userInfo!!["14"]
        // The text is messageLabel followed by the configured value; the color span below starts
        // at the prefix length.
        val gameData = LoginSession.getInstance().gameData
        // The value is looked up in two steps: an object named by keyNames[79] in gameData, then
        // the string named by keyNames[138] inside it. When either level is absent, the branch
        // yields null instead of reading further.
        val realMessage = (if (gameData != null) {
            val data = gameData.getJSONObject(
                LoginSession.getInstance().keyNames!![79]
            )
            if (data != null) {
                data.getString(LoginSession.getInstance().keyNames!![138])
            }
            else {
                null
            }
        }
        else {
            null
        }).let { "$messageLabel$it" }
        // 消息
        val messageView = TextView(activity)
        messageView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat()
        )
        messageView.setTextColor(Color.parseColor("#999999"))
        // The span starts at the prefix's length and runs to the end, so only the appended value
        // gets the darker #333333. The prefix keeps the view's #999999. For a 5-character prefix
        // followed by a 3-character value, the span covers indices 5 to 8.
        messageView.text = SpannableString(realMessage).apply {
            setSpan(
                ForegroundColorSpan(Color.parseColor("#333333")), messageLabel!!.length, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // No layout params are given here, so the vertical LinearLayout's defaults apply: full
        // width and wrapped height.
        layoutView.addView(messageView)
        // 说明
        val noticeView = TextView(activity)
        noticeView.setLineSpacing(
            ScreenUtils.scaleToScreen(6).toFloat(), 1f
        )
        layoutView.addView(noticeView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(
                0, ScreenUtils.scaleToScreen(60), 0, ScreenUtils.scaleToScreen(120)
            )
        })
        noticeView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(40).toFloat()
        )
        noticeView.setTextColor(Color.parseColor("#313131"))
        noticeView.text = LoginSession.getInstance().userInfo!!["15"]
        // 按钮
        val bindButton = TextView(activity)
        bindButton.text = LoginSession.getInstance().userInfo!!["16"]
        bindButton.background = ScreenUtils.createOrangeBackground()
        bindButton.gravity = Gravity.CENTER
        // The bind button fills the column's width at a fixed 115 units high.
        layoutView.addView(bindButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(115)
        ))
        bindButton.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(42).toFloat()
        )
        bindButton.setTextColor(Color.parseColor("#FFFFFF"))
        bindButton.setOnClickListener(onBindClick)
        // 按钮（下一步）
        val nextBtn = TextView(activity)
        nextBtn.text = LoginSession.getInstance().userInfo!!["17"]
        nextBtn.gravity = Gravity.CENTER_HORIZONTAL
        // The 30-unit padding on every side makes the touch area of the small text button larger
        // than its text.
        nextBtn.setPadding(
            ScreenUtils.scaleToScreen(30), ScreenUtils.scaleToScreen(30),
            ScreenUtils.scaleToScreen(30), ScreenUtils.scaleToScreen(30)
        )
        layoutView.addView(nextBtn)
        nextBtn.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(42).toFloat()
        )
        nextBtn.setTextColor(Color.parseColor("#FF7E00"))
        nextBtn.setOnClickListener(onNextClick)
        // 底部图片
        val logoView = ImageView(activity)
        // The image comes from the file that AssetDecryptor.cacheAsset returns for this activity.
        // If that call returns null, the path passed to decodeFile is null.
        logoView.setImageBitmap(
            BitmapFactory.decodeFile(
                AssetDecryptor.cacheAsset(activity, "9")?.path
            )
        )
        // The image is 128 units high and pinned to the panel's bottom edge. It is added before
        // the column, so the column draws over it.
        windowView.addView(logoView, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(128)
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        // 布局置于图片之上
        windowView.addView(layoutView, RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(650), ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        })
        return contentView
    }

    /**
     * @inheritDoc
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(buildContentView())

        // Since the dialog cannot be cancelled, it can be left only through what the two buttons
        // trigger.
        setCancelable(false)
    }

}
