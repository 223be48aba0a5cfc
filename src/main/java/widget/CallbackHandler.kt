/*
 * Receives messages on the given looper's thread and forwards each recognized message code, with
 * its data bundle, to the callback as a smaller type code.
 */
package widget

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

class CallbackHandler(var callback: (Int, Bundle?) -> Unit, looper: Looper) : Handler(looper) {
    // Maps incoming message codes to the type codes passed to the callback
    override fun handleMessage(msg: Message) {
        // Unlisted codes are dropped without any call. For example, what = 10009 produces nothing,
        // while 10010 becomes callback(20, data). Because callback is a var, a replacement takes
        // effect from the next message.
        when (msg.what) {
            1009 -> callback(19, msg.data)
            20000 -> callback(101, msg.data)
            10001 -> callback(0, msg.data)
            10002 -> callback(1, msg.data)
            10003 -> callback(2, msg.data)
            10004 -> callback(10, msg.data)
            10005 -> callback(11, msg.data)
            10006 -> callback(13, msg.data)
            10007 -> callback(14, msg.data)
            10008 -> callback(15, msg.data)
            10010 -> callback(20, msg.data)
            10011 -> callback(21, msg.data)
            10012 -> callback(22, msg.data)
            10013 -> callback(23, msg.data)
            10020 -> callback(30, msg.data)
            10021 -> callback(16, msg.data)
            10022 -> callback(17, msg.data)
            10023 -> callback(18, msg.data)
            10024 -> callback(40, msg.data)
            10025 -> callback(12, msg.data)
        }
    }

}
