package app.auth

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.app.cache.DebugLog
import kotlin.jvm.internal.Ref

/**
 * Reads valueRef.element when the callback runs, so later changes to the reference show in the
 * log.
 */
internal class ElementEventListener (
    private val valueRef: Ref.ObjectRef<String>
)
    : AppsFlyerRequestListener {

    override fun onSuccess() {
        DebugLog.log(valueRef.element + " onSuccess")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        DebugLog.log(valueRef.element + " onError：$errorCode：$errorDesc")
    }
}
