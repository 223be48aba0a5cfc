/*
 * Generates a six-character alphanumeric captcha and draws it into a bitmap, one randomly colored
 * character at a time, keeping the text in captchaText for later comparison. The shared instance
 * holds only the latest text, so each call to createCaptchaBitmap replaces the previous value. All
 * sizes go through ScreenUtils.scaleToScreen, whose context must be set first.
 */
package app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.util.Random
import widget.ScreenUtils

class CaptchaGenerator {
    companion object {
        private var instance: CaptchaGenerator? = null

        fun getInstance(): CaptchaGenerator {
            // The second null check inside the lock keeps a thread that waited from replacing an
            // instance another thread just built.
            return instance ?: synchronized(this) {
                instance ?: CaptchaGenerator().also { instance = it }
            }
        }
    }

    val random = Random()
    var captchaText = ""

    fun createCaptchaBitmap(): Bitmap {
        val sb = StringBuilder()
        val chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        for (i in 0 until 6) {
            sb.append(chars[random.nextInt(chars.length)])
        }
        captchaText = sb.toString()

        val paint = Paint()
        paint.textSize = ScreenUtils.scaleToScreen(50).toFloat()
        paint.textAlign = Paint.Align.CENTER
        paint.isAntiAlias = true
        val width = ScreenUtils.scaleToScreen(200)
        val height = ScreenUtils.scaleToScreen(80)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Characters start 20 units in and step by 30, so six centered glyphs fit in the 200-unit
        // width: the last is centered at 20 + 5 × 30 = 170.
        var x = ScreenUtils.scaleToScreen(20).toFloat()
        for (c in captchaText) {
            paint.color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256))
            canvas.drawText(c.toString(), x, ScreenUtils.scaleToScreen(60).toFloat(), paint)
            x += ScreenUtils.scaleToScreen(30).toFloat()
        }
        return bitmap
    }
}
