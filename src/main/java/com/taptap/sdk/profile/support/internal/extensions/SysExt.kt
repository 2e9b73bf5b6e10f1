/*
 * Coroutine helpers built on one lazily created scope whose default dispatcher is a single named
 * thread. Each launch helper names its own dispatcher, IO or Main, so the block runs there rather
 * than on that thread. dispatchMain switches to Main inside an existing coroutine.
 */
package com.taptap.sdk.profile.support.internal.extensions

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * 单线程的异步协程作用域
 */
val profileScope: CoroutineScope by lazy {
    val executor = Executors.newSingleThreadExecutor {
        Thread(it, "tap_relation")
    }
    CoroutineScope(executor.asCoroutineDispatcher())
}

/**
 * 在异步线程中执行
 */
fun runAsync(block: suspend () -> Unit): Job =
    profileScope.launch(Dispatchers.IO) {
        block()
    }

/**
 * 在主线程中执行
 */
fun runOnMain(block: suspend () -> Unit): Job = runOnMainWithDelay(0L, block)

/**
 * 在主线程中执行，带有延迟
 */
fun runOnMainWithDelay(delayMillis: Long = 0L, block: suspend () -> Unit): Job =
    profileScope.launch(Dispatchers.Main) {
        // delay(0) returns at once, but runOnMain still runs later through the Main dispatcher,
        // not inline with the caller.
        delay(delayMillis)
        block()
    }

suspend fun dispatchMain(block: suspend () -> Unit) {
    // Suspends the caller until block finishes on Main, unlike runOnMain, which returns a Job at
    // once.
    withContext(Dispatchers.Main) {
        block()
    }
}
