/*
 * Analytics events are built with a fluent builder and sent through RelationLiteTracker. Each
 * concrete event subclass adds nothing but a Builder that starts from a fresh instance of itself.
 * The builder's setters fill the action, page and object type and the three string maps, build()
 * returns that same instance, and submit() passes all six values to the tracker.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

/**
 * One analytics event; submit() hands it to RelationLiteTracker.track.
 */
internal open class TrackEvent {
    var action = ""
    var page = ""
    var objectType = ""
    /**
     * ctx, args and extras are filled key by key, and a repeated key overwrites the earlier value.
     */
    val ctx = mutableMapOf<String, String>()
    val args = mutableMapOf<String, String>()
    val extras = mutableMapOf<String, String>()

    /**
     * The fields are read when submit runs, so any change made between build() and submit() is
     * sent.
     */
    fun submit() {
        RelationLiteTracker.track(action, page, objectType, ctx, args, extras)
    }
}

/**
 * Every setter mutates the wrapped event and returns the builder, so calls chain. The event is
 * held, not copied, so a builder used after build() keeps changing the event it already returned.
 */
internal open class TrackEventBuilder<E : TrackEvent>(private val event: E) {
    fun action(value: String) = apply { event.action = value }
    fun page(value: String) = apply { event.page = value }
    fun objectType(value: String) = apply { event.objectType = value }
    fun putCtx(key: String, value: String) = apply { event.ctx[key] = value }
    fun putArgs(key: String, value: String) = apply { event.args[key] = value }
    fun putExtras(key: String, value: String) = apply { event.extras[key] = value }
    fun build(): E = event
}

internal class InviteMessageSendSuccessEvent : TrackEvent() {
    /**
     * Each Builder starts from its own new event, and the subclasses differ only in their type.
     */
    class Builder : TrackEventBuilder<InviteMessageSendSuccessEvent>(InviteMessageSendSuccessEvent())
}

internal class InviteMessageSendFailEvent : TrackEvent() {
    class Builder : TrackEventBuilder<InviteMessageSendFailEvent>(InviteMessageSendFailEvent())
}

internal class UnfollowDialogCancelBtnClickEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UnfollowDialogCancelBtnClickEvent>(UnfollowDialogCancelBtnClickEvent())
}

internal class UnfollowDialogConfirmBtnClickEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UnfollowDialogConfirmBtnClickEvent>(UnfollowDialogConfirmBtnClickEvent())
}

internal class UnfollowDialogExposeEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UnfollowDialogExposeEvent>(UnfollowDialogExposeEvent())
}

internal class UnfollowEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UnfollowEvent>(UnfollowEvent())
}

internal class UserCardFollowBtnClickEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UserCardFollowBtnClickEvent>(UserCardFollowBtnClickEvent())
}

internal class UserCardFollowBtnExposeEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UserCardFollowBtnExposeEvent>(UserCardFollowBtnExposeEvent())
}

internal class UserCardInviteBtnClickEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UserCardInviteBtnClickEvent>(UserCardInviteBtnClickEvent())
}

internal class UserCardInviteBtnExposeEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UserCardInviteBtnExposeEvent>(UserCardInviteBtnExposeEvent())
}

internal class UserCardUnfollowBtnClickEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UserCardUnfollowBtnClickEvent>(UserCardUnfollowBtnClickEvent())
}

internal class UserCardUnfollowBtnExposeEvent : TrackEvent() {
    class Builder : TrackEventBuilder<UserCardUnfollowBtnExposeEvent>(UserCardUnfollowBtnExposeEvent())
}
