/*
 * A callback that ignores every response and success flag.
 */
package com.sdk.core

internal object NoopResponseCallback : Function2<String, Boolean, Unit> {
    override fun invoke(response: String, success: Boolean) {}
}
