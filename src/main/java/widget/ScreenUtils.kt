/*
 * Converts design sizes to pixels for the current screen and builds rounded GradientDrawable
 * backgrounds whose radius and stroke width go through that conversion. context must be assigned
 * before any method runs, because scaleToScreen dereferences its display metrics with !!. Each
 * factory returns a new drawable, so changing one leaves the others unaffected.
 */
package widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object ScreenUtils {
    @JvmField
    var context: Context? = null

    // Scales a size designed for a 1080-pixel screen to the shorter side of the current screen
    fun scaleToScreen(value: Int): Int {
        val metric = context?.resources?.displayMetrics
        val width = metric!!.widthPixels
        val height = metric.heightPixels
        // Using the shorter side keeps the ratio the same in portrait and landscape. For example,
        // a 720×1280 screen gives 720/1080 ≈ 0.667, so 50 becomes 33.
        val screenMinSize = Math.min(width, height)
        val designWidth = 1080
        val ratio = screenMinSize.toDouble() / designWidth.toDouble()
        // toInt truncates toward zero, so small values can reach 0 on small screens: 1 on a
        // 720-pixel side gives 0.
        return (value * ratio).toInt()
    }

    // 创建灰色边框的Drawable
    fun createGrayBorderDrawable(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = scaleToScreen(10).toFloat()
        drawable.setStroke(scaleToScreen(2), Color.parseColor("#999999")) // 灰色边框
        drawable.setColor(Color.parseColor("#FFFFFF")) // 白色填充
        return drawable
    }

    // 创建带边框的白色背景Drawable
    fun createStrokedOrangeWhiteBackground(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = scaleToScreen(5).toFloat()
        drawable.setStroke(scaleToScreen(2), Color.parseColor("#FF4E00")) // 橙色边框
        drawable.setColor(Color.parseColor("#FFFFFF")) // 白色填充
        return drawable
    }

    // 创建橙色背景Drawable
    fun createOrangeBackground(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = scaleToScreen(5).toFloat()
        drawable.setColor(Color.parseColor("#FF7E00"))
        return drawable
    }

    // 创建白色背景Drawable
    fun createWhiteBackground(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = scaleToScreen(5).toFloat()
        drawable.setColor(Color.parseColor("#FFFFFF"))
        return drawable
    }

    // 创建带描边的米色背景Drawable
    fun createStrokedCreamBackground(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = scaleToScreen(5).toFloat()
        drawable.setStroke(scaleToScreen(2), Color.parseColor("#FF4E00")) // 橙色边框
        drawable.setColor(Color.parseColor("#FDF9F8")) // 米色填充
        return drawable
    }

}
