package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ActivityLabel(val text: String = "")
