package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * 错误响应
 *
 * @property code 错误码
 * @property msg 错误信息
 */
@Serializable
data class ErrorResponse(
    val code: Int = 0,
    val msg: String = "",
)
