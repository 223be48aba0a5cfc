/*
 * Keeps one overlay per process: getInstance lazily creates a single OverlayManager, and
 * showWithType and hide store the activity and then run on its UI thread. The first show caches
 * the content view, wraps a FloatingImageView in a RelativeLayout and adds it there. Later shows
 * only make that same view visible, so their type argument is not used. Hiding sets the view GONE
 * and leaves it attached.
 */
package com.app.cache

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.sdk.core.LoginSession
import com.google.gson.Gson

class OverlayManager {

    /**
     * The UI-thread helpers read this, and both public entry points assign it before posting to
     * them.
     */
    lateinit var activity: Activity
    var overlayLayout: RelativeLayout? = null
    var contentView: ViewGroup? = null
    var overlayView: FloatingImageView? = null

    // Hides the overlay view if it has already been created.
    fun hide(activity: Activity) {
        this.activity = activity
        activity.runOnUiThread { hideOnUiThread(this) }
    }

    fun showWithType(activity: Activity, type: Int) {
        this.activity = activity
        activity.runOnUiThread { showWithTypeOnUiThread(this, type) }
    }

    constructor()

    fun getZeroCode(): Int = 0
    fun getOneCode(): Int = 1
    fun getTwoCode(): Int = 2
    fun getThreeCode(): Int = 3
    fun getFourCode(): Int = 4
    fun getFiveCode(): Int = 5

    companion object {
        private var instance: OverlayManager? = null

        @JvmStatic
        fun getInstance(): OverlayManager {
            // The unsynchronized read is the fast path. The second check inside synchronized stops
            // two threads that both saw null from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: OverlayManager().also { instance = it }
            }
        }

        private fun showWithTypeOnUiThread(m: OverlayManager, type: Int) {
            if (m.contentView == null) {
                m.contentView = m.activity.findViewById(android.R.id.content)
            }

            if (m.overlayLayout == null) {
                m.overlayLayout = RelativeLayout(m.activity)
            }

            if (m.overlayView == null) {
                val contentViewRef = m.contentView!!
                // The content view's current size goes to the floating view. Before the first
                // layout pass both values are 0.
                val cw = contentViewRef.width
                val ch = contentViewRef.height
                // On true the callback hides the overlay. On false it stores the
                // move array as JSON under the key at keyNames index 27.
                val onHideCallback: (Boolean, IntArray) -> Unit = { shouldRefresh, move ->
                    if (shouldRefresh) {
                        m.hide(m.activity)
                    } else {
                        PrefsStore.getInstance().putString(LoginSession.getInstance().keyNames!![27], Gson().toJson(move))
                    }
                }

                m.overlayView = FloatingImageView(m.activity, type, cw, ch, onHideCallback).apply {
                    isClickable = true
                }

                m.overlayLayout?.addView(m.overlayView)
                m.contentView?.addView(m.overlayLayout)
            }
            m.overlayView!!.visibility = View.VISIBLE
        }

        private fun hideOnUiThread(m: OverlayManager) {
            m.overlayView?.visibility = View.GONE
        }
    }
}
