package com.taptap.sdk.relation.lite.internal.datastore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Lives as long as the process; one failing child does not cancel the others.
 */
val dataStoreScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
