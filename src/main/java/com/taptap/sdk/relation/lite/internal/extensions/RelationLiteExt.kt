package com.taptap.sdk.relation.lite.internal.extensions

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.datastore.dataStoreScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun runAsync(block: suspend () -> Unit): Job = dataStoreScope.launch(Dispatchers.IO) { block() }

fun runOnMain(block: suspend () -> Unit): Job = dataStoreScope.launch(Dispatchers.Main) { block() }

/**
 * The exception's message, or [default] when it has none.
 */
fun TapTapException.getErrorMessage(default: String): String =
    message?.takeIf { it.isNotEmpty() } ?: default

/**
 * Adds the session placeholder the TapTap client fills in; the browser form carries it as a query.
 */
fun String.appendSessionPlaceholder(isBrowser: Boolean = false): String {
    val separator = if (contains("?")) "&" else "?"
    return if (isBrowser) "$this${separator}session_id={session_id}" else "$this${separator}session={session_id}"
}
