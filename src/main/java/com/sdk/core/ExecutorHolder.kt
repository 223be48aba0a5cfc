/*
 * Each invoke creates a new single-thread executor, so callers sharing this instance still get
 * separate executors.
 */
package com.sdk.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ExecutorHolder : () -> ExecutorService {
    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }

    companion object {
        val instance = ExecutorHolder()
    }
}
