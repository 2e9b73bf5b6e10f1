/*
 * Has no fields, so it records only that an answer decoded.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.Serializable

@Serializable
internal class SendMessageResult
