package com.sdk.core

/**
 * Discards both arguments, so passing it leaves a response unhandled.
 */
internal object NoopResponseCallback : Function2<String, Boolean, Unit> {
    override fun invoke(p1: String, p2: Boolean) {}
}
