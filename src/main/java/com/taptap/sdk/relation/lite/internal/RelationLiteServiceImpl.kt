/*
 * Sends a game invitation to one user as a shared message and reports the outcome both on screen
 * and to event tracking. The invite payload is serialized to JSON text and wrapped in a share
 * request together with a freshly generated send id. That request goes to the repository with a
 * callback. Success and failure each show a toast and submit their own tracking event, built by
 * the two private helpers.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendFailEvent
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendSuccessEvent

import java.util.UUID

import kotlinx.serialization.encodeToString

internal class RelationLiteServiceImpl : RelationLiteService {
    override fun inviteGame(userId: String) {
        // The random id is made before the request is sent. The failure event carries it, so a
        // failed send can still be matched to this attempt even though no server message id
        // exists.
        val sendId = UUID.randomUUID().toString()
        val req = MessageSharingReq(
            messageParams = MessageParams(
                objType = "game_invite",
                objId = TapRelationLiteInternal.tapAppId
            )
        )
        // If serialization throws, the error is logged and the message text falls back to a fixed
        // placeholder. The request is still sent instead of the invite being dropped.
        val msgText = try {
            TapJson.json.encodeToString(req)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        RelationLiteRepository.sendSharingMessage(
            MessageShareRequest(
                userId,
                "user",
                "",
                msgText ?: "json convert error",
                sendId
            ),
            object : TapTapCallback<SendSharingMessageResult> {
                override fun onSuccess(result: SendSharingMessageResult) {
                    // One success event is submitted per item in the result list, each with the
                    // message id the server assigned. An empty list still shows the toast but
                    // tracks nothing.
                    result.list.forEach {
                        inviteMessageSendSuccessEvent(userId, it.messageId)
                    }
                    showToast("邀请成功")
                }

                override fun onFail(exception: TapTapException) {
                    showToast(exception.getErrorMessage("邀请失败"))
                    // An exception without a message is tracked with an empty failure reason.
                    inviteMessageSendFailEvent(userId, sendId, exception.message ?: "")
                }

            })
    }

    /**
     * Builds and submits the event at once. The UI style is read from the tracker at submit time,
     * and the follow-button flag is always recorded as "0".
     */
    private fun inviteMessageSendSuccessEvent(sdkUserId: String, messageId: String) {
        InviteMessageSendSuccessEvent.Builder()
            .action("messageSendSuccess")
            .page("user_card")
            .objectType("invite_game_online_btn")
            .putCtx("ui_style_type", RelationLiteTracker.uiStyle)
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("message_id", messageId)
            .putExtras("game_id", TapRelationLiteInternal.tapAppId)
            .build()
            .submit()
    }

    /**
     * Mirrors the success event, but records the failure reason as an argument and the locally
     * generated send id in place of a server message id.
     */
    private fun inviteMessageSendFailEvent(sdkUserId: String, sendId: String, errorMsg: String) {
        InviteMessageSendFailEvent.Builder()
            .action("messageSendFail")
            .page("user_card")
            .objectType("invite_game_online_btn")
            .putArgs("failed_reason", errorMsg)
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .putExtras("game_id", TapRelationLiteInternal.tapAppId)
            .build()
            .submit()
    }
}
