/*
 * Shows a draggable floating icon in a RelativeLayout, using two images decrypted by
 * AssetDecryptor.cacheAsset from folders "1" and "2". It starts at a saved position or one of six
 * preset spots. Touch moves it inside screenWidth by workFloatHeight. A release that moved under
 * 10 px on both axes opens the account centre; otherwise the icon snaps to the nearer side edge.
 * Each release reports left and top through callback and schedules a delayed handler message,
 * which the next press cancels.
 */
package com.app.cache

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.RelativeLayout
import app.dialog.DialogHelper
import com.google.gson.Gson
import com.sdk.core.LoginSession
import java.io.File
import kotlin.math.abs
import kotlin.math.min
import widget.CallbackHandler

@SuppressLint("ViewConstructor")
class FloatingImageView(var activity: Activity,
                        var pos: Int,
                        var screenWidth: Int,
                        var workFloatHeight: Int,
                        var callback: (Boolean, IntArray) -> Unit) : ImageView(activity) {

    /**
     * The icon side is 13% of the smaller area dimension; for example, 1080 by 1920 gives 140 px.
     */
    private val iconSize: Int = (min(screenWidth.toDouble(), workFloatHeight.toDouble()) * 0.13).toInt()

    private val handler = CallbackHandler({ what, _ ->
        if (what == 101) {
            // Tuck the icon half behind the nearest side edge
            val params = layoutParams as RelativeLayout.LayoutParams
            // The nearer edge is judged by the icon centre. With width 1080 and icon 140, left 400
            // gives centre 470, which is under 540, so left becomes -70.
            if (left + iconSize / 2 <= screenWidth / 2) {
                left = 0 - iconSize / 2
            } else {
                left = screenWidth - iconSize / 2
            }
            params.setMargins(left, top, 0 - iconSize / 2, 0)
            layoutParams = params

            this.setImageBitmap(BitmapFactory.decodeFile(backupFile?.absolutePath))
        }
    }, Looper.getMainLooper())

    /**
     * Current top-left margins in pixels, kept in step with layoutParams.
     */
    private var left = 0
    private var top = 0

    /**
     * Raw pointer position and icon margins at ACTION_DOWN; moves are applied as offsets from
     * these, so the icon keeps its grab point.
     */
    private var downX = 0
    private var downY = 0
    private var startLeft = 0
    private var startTop = 0
    private var lastRawX = 0
    private var lastRawY = 0

    private var imageFile: File? = null
    private var backupFile: File? = null

    /**
     * Both images are decrypted into the cache before the first layout, and image "1" is shown
     * while the icon is active.
     */
    init {
        imageFile = AssetDecryptor.cacheAsset(activity, "1")
        backupFile = AssetDecryptor.cacheAsset(activity, "2")
        updateLayout()
        this.setImageBitmap(BitmapFactory.decodeFile(imageFile?.path))
        handler.sendEmptyMessageDelayed(20000, 2000)
    }

    /**
     * A saved IntArray JSON under keys[27] takes precedence over pos. Otherwise pos 0 to 2 place
     * the icon on the left edge at top, middle and bottom, and 3 to 5 on the right edge the same
     * way. Any other pos keeps the current left and top.
     */
    fun updateLayout() {
        val keys = LoginSession.instance.keyNames!!
        val json = PrefsStore.instance.getString(keys[27])
        if (!TextUtils.isEmpty(json)) {
            val array = Gson().fromJson(json, IntArray::class.java)
            left = array[0]
            top = array[1]
        } else {
            if (pos == 0) {
                left = 0
                top = 0
            } else if (pos== 1) {
                left = 0
                // Centred vertically; for example, height 1920 and icon 140 give top 890.
                top = workFloatHeight / 2 - iconSize / 2
            } else if (pos == 2) {
                left = 0
                top = workFloatHeight - iconSize
            } else if (pos== 3) {
                left = screenWidth - iconSize
                top = 0
            } else if (pos == 4) {
                left = screenWidth - iconSize
                top = workFloatHeight / 2 - iconSize / 2
            } else if (pos == 5) {
                left = screenWidth - iconSize
                top = workFloatHeight - iconSize

            }
        }

        // Margins measured from the parent's top-left corner position the icon, which is why both
        // align rules are added.
        val params = RelativeLayout.LayoutParams(iconSize, iconSize)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.setMargins(left, top, 0, 0)
        layoutParams = params
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event is still reported as consumed.
        if (event == null) {
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Cancels the pending delayed message so it cannot act during a drag.
                handler.removeMessages(20000)
                downX = event.rawX.toInt()
                downY = event.rawY.toInt()
                startLeft = left
                startTop = top

                this.setImageBitmap(BitmapFactory.decodeFile(imageFile?.path))
            }
            MotionEvent.ACTION_MOVE -> {
                lastRawX = event.rawX.toInt()
                lastRawY = event.rawY.toInt()
                val dx = event.rawX.toInt() - downX
                val dy = event.rawY.toInt() - downY
                left = startLeft + dx
                top = startTop + dy
                // Clamps the icon fully inside the area; for example, width 1080 and icon 140 cap
                // left at 940.
                if (left <= 0) {
                    left = 0
                }
                if (left + iconSize >= screenWidth) {
                    left = screenWidth - iconSize
                }
                if (top <= 0) {
                    top = 0
                }
                if (top + iconSize >= workFloatHeight) {
                    top = workFloatHeight - iconSize
                }
                val params = layoutParams as RelativeLayout.LayoutParams
                params.setMargins(left, top, 0, 0)
                layoutParams = params
            }
            MotionEvent.ACTION_UP -> {
                lastRawX = event.rawX.toInt()
                lastRawY = event.rawY.toInt()

                // A release within 10 px of the press on both axes counts as a tap.
                if (abs(downX - lastRawX) < 10 && abs(downY - lastRawY) < 10) {
                    DialogHelper.getInstance().showAccountCentre(activity)
                } else {
                    val params = layoutParams as RelativeLayout.LayoutParams
                    // Uses the same centre test as the handler, but the icon stays fully on screen
                    // at 0 or screenWidth minus iconSize.
                    left = if (left + iconSize / 2 <= screenWidth / 2) {
                        0
                    } else {
                        screenWidth - iconSize
                    }
                    params.setMargins(left, top, 0, 0)
                    this.layoutParams = params
                }

                handler.sendEmptyMessageDelayed(20000, 2000)
                // The first argument is always false here. The array holds the position after
                // snapping, or the unchanged position after a tap.
                callback.invoke(false, intArrayOf(left, top))
            }
        }
        return true
    }
}
