/*
 * Runs a 60-second countdown on a TextView, disabling it and showing the userInfo "44" text with
 * the remaining seconds, then re-enabling it and restoring that text.
 */
package widget

import android.os.CountDownTimer
import android.widget.TextView
import com.sdk.core.LoginSession

class CountdownController(val textView: TextView) {
    // 倒计时定时器
    val timer = TickTimer()

    inner class TickTimer : CountDownTimer(60 * 1000L, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            textView.isEnabled = false
            // Integer division truncates, so 59,500 ms shows as 59s.
            val countdownTime = millisUntilFinished / 1000
            textView.text = LoginSession.getInstance().userInfo!!["44"] + "（" + countdownTime + "s）"
        }

        override fun onFinish() {
            textView.isEnabled = true
            textView.text = LoginSession.getInstance().userInfo!!["44"]
        }
    }
}
