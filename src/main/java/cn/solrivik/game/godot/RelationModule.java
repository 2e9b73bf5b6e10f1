/*
 * Bridges the SolrivikRelation ops to the TapTap RelationLite SDK: paging the friend list,
 * re-login with the friend scope, and sending game or team invites. Before any op runs,
 * ensureCallbacks registers invite and relation-result listeners once per module instance. Those
 * listeners forward SDK pushes to scripts as relation_* events through host.emit. UI-bound SDK
 * calls go through runUi, which needs a live activity and rejects when anything thrown during the
 * run escapes. friends replies from the SDK callback, mapping SDK error codes to NEED_SCOPE,
 * NEED_LOGIN or REL_<code>.
 */
package cn.solrivik.game.godot;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.relation.lite.TapTapRelationLite;
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback;
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback;
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback;
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserInfo;
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友插件 SolrivikRelation，在 Java 层接 TapTap 好友 SDK（RelationLite）。
 *
 * 好友的授权范围比登录多一项 user_friends，所以要查好友得再授权一次（authorize）。
 */
final class RelationModule extends Module {

    /**
     * Set before registering, so a registration that throws is swallowed and never attempted
     * again.
     */
    private boolean registered = false;
    /**
     * Passed to loginWithScopes by the authorize op.
     */
    private static final String[] SCOPES = new String[]{"public_profile", "user_friends"};

    @Override
    String name() {
        return "SolrivikRelation";
    }

    /** 注册邀请回调与关系结果回调，只注册一次，收到后转成事件发给脚本 */
    private void ensureCallbacks() {
        if (registered) return;
        registered = true;
        try {
            // Each invite becomes relation_gameInvite {openId, unionId} or relation_teamInvite
            // {openId, unionId, teamId}. Emit failures are dropped so they do not escape into the
            // SDK.
            TapTapRelationLite.registerRelationLiteInviteCallback(new TapTapRelationLiteInviteCallback() {
                @Override
                public void onGameInviteReceived(String openId, String unionId) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("openId", openId);
                        event.put("unionId", unionId);
                        host.emit("relation_gameInvite", event);
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onTeamInviteReceived(String openId, String unionId, String teamId) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("openId", openId);
                        event.put("unionId", unionId);
                        event.put("teamId", teamId);
                        host.emit("relation_teamInvite", event);
                    } catch (Throwable ignored) {
                    }
                }
            });
            // Forwards each SDK result code as relation_result {code}.
            TapTapRelationLite.registerRelationLiteCallback(new TapTapRelationLiteCallback() {
                @Override
                public void onRelationLiteResult(int code) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("code", code);
                        host.emit("relation_result", event);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /** 把一个好友条目转成 JSON；没有用户信息就返回空对象 */
    private static JSONObject userJson(RelationLiteUserItem item) throws Exception {
        JSONObject json = new JSONObject();
        // A null item, or an item without user info, yields {}.
        RelationLiteUserInfo user = item == null ? null : item.getUser();
        if (user == null) return json;
        json.put("openId", user.getOpenId());
        json.put("name", user.getName());
        json.put("alias", user.getAlias());
        json.put("avatar", user.getAvatar());
        return json;
    }

    /** 在界面线程上执行任务，出错时 reject */
    private void runUi(Call call, Runnable task) {
        Activity activity = host.activity();
        // Without an activity the task never runs.
        if (activity == null) {
            call.reject("没有界面", "REL_NO_ACTIVITY");
            return;
        }
        // Only exceptions thrown while the task itself runs become REL_CRASH. Outcomes reported
        // later through SDK callbacks are handled by those callbacks.
        activity.runOnUiThread(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                call.reject("好友出错：" + t, "REL_CRASH");
            }
        });
    }

    @Override
    void call(String op, Call call) {
        try {
            // Runs on every op; after the first call it returns immediately.
            ensureCallbacks();
            switch (op) {
                case "friends": {
                    String cursor = call.getString("cursor", "");
                    TapTapRelationLite.getFriendsList(cursor != null ? cursor : "", new TapTapRelationRequestCallback() {
                        @Override
                        public void onFriendsListResult(List<RelationLiteUserItem> list, String next) {
                            try {
                                JSONArray arr = new JSONArray();
                                // A null list gives an empty array, and each entry goes through
                                // userJson.
                                if (list != null) for (RelationLiteUserItem item : list) arr.put(userJson(item));
                                JSONObject result = new JSONObject();
                                result.put("list", arr);
                                result.put("next", next == null ? "" : next);
                                call.resolve(result);
                            } catch (Throwable t) {
                                call.reject("好友出错：" + t, "REL_CRASH");
                            }
                        }

                        @Override
                        public void onRequestError(int code, String message) {
                            // 700002 缺好友授权范围，700001 未登录
                            String errorCode = code == 700002 ? "NEED_SCOPE"
                                    : code == 700001 ? "NEED_LOGIN" : "REL_" + code;
                            call.reject(message != null ? message : errorCode, errorCode);
                        }
                    });
                    return;
                }
                case "authorize": {
                    // 补授权：带上 user_friends 范围重新登录
                    runUi(call, () -> TapTapLogin.loginWithScopes(host.activity(), SCOPES,
                            new TapTapCallback<TapTapAccount>() {
                                @Override
                                public void onSuccess(TapTapAccount account) {
                                    call.resolve();
                                }

                                @Override
                                public void onCancel() {
                                    call.reject("取消了授权", "REL_CANCEL");
                                }

                                @Override
                                public void onFail(TapTapException e) {
                                    call.reject(e == null ? "授权失败" : String.valueOf(e.getMessage()), "REL_AUTH");
                                }
                            }));
                    return;
                }
                case "inviteGame": {
                    runUi(call, () -> {
                        // The call resolves as soon as inviteGame returns, without waiting for any
                        // invite outcome.
                        TapTapRelationLite.inviteGame();
                        call.resolve();
                    });
                    return;
                }
                case "inviteTeam": {
                    // Both a missing and an empty roomId are rejected before anything is posted to
                    // the UI thread.
                    String roomId = call.getString("roomId");
                    if (roomId == null || roomId.isEmpty()) {
                        call.reject("roomId 为空", "REL_ARGUMENT");
                        return;
                    }
                    runUi(call, () -> {
                        TapTapRelationLite.inviteTeam(roomId);
                        call.resolve();
                    });
                    return;
                }
                default:
                    call.reject("SolrivikRelation 没有方法 " + op, "UNIMPLEMENTED");
            }
        } catch (Throwable t) {
            // Catches anything thrown synchronously here, including from ensureCallbacks or
            // getFriendsList, as REL_CRASH.
            call.reject("好友出错：" + t, "REL_CRASH");
        }
    }
}
