/*
 * Bridges string-named calls to the TapTap SDK for initialization, login, logout, status and
 * cloud-save listing, download and upload, running the work as tasks posted to one main-thread
 * Handler. Every operation except status and logout must win the single pending slot through
 * begin, which arms a 120-second timeout; finish or fail later releases the slot, cancels timers
 * and deletes any temporary upload file. SDK callbacks re-enter the main thread through Request,
 * which checks that the call is still pending and the account unchanged, and may schedule up to
 * two delayed retries for reads. A cloud-save state listener can fail the pending call or block
 * later cloud calls.
 */
package cn.solrivik.game.godot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudModule extends Module {
    /**
     * Size cap of 10 * 1024 * 1024 = 10,485,760 bytes, applied both to downloaded archive bytes
     * and to the UTF-8 encoding of an upload payload.
     */
    static final int MAX = 10 * 1024 * 1024;
    /**
     * All fields below are read and written only from tasks run on this handler, which keeps their
     * updates in one order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The one in-flight Call; while non-null, other operations and logout are rejected with
     * CLOUD_BUSY.
     */
    private Call pending;
    /**
     * Set true only after the SDK reports init success, and not cleared anywhere in this class.
     */
    private boolean ready;
    /**
     * True once the timeout has already rejected the pending call, so a late result releases the
     * slot without answering a second time.
     */
    private boolean timedOut;
    /**
     * Set when the cloud-save listener reports 300002; signedIn refuses cloud calls until
     * initialize runs the SDK init again.
     */
    private boolean cloudInitFailed;
    private TapInitCallback initCallback;
    private TapCloudSaveCallback cloudCallback;
    private Runnable timeout;
    private Runnable retry;
    private File uploadFile;

    static boolean policyAccepted(Context context) {
        // Missing preference reads as false, so consent must have been stored before any
        // initialize or login succeeds.
        return context.getSharedPreferences(Keys.PREFS, Context.MODE_PRIVATE)
                .getBoolean(Keys.POLICY, false);
    }

    @Override
    void call(String method, Call call) {
        // Every known method is posted to the main handler; unknown names are rejected at once on
        // the calling thread.
        switch (method) {
            case "initialize":
                main.post(() -> initialize(call, false));
                return;
            case "login":
                main.post(() -> initialize(call, true));
                return;
            case "logout":
                main.post(() -> logout(call));
                return;
            case "status":
                main.post(() -> status(call));
                return;
            case "list":
                main.post(() -> {
                    // signedIn runs first so a signed-out caller is rejected without taking the
                    // pending slot; the list then starts at attempt 0.
                    if (signedIn(call) && begin(call)) {
                        readList(call, 0);
                    }
                });
                return;
            case "download":
                main.post(() -> download(call));
                return;
            case "upload":
                main.post(() -> upload(call));
                return;
            default:
                call.reject("SolrivikCloud 没有方法 " + method, "UNIMPLEMENTED");
        }
    }

    /**
     * Snapshot of login state; when the SDK is not ready the account is never queried and loggedIn
     * is false. Put errors are swallowed, so the object may be partial.
     */
    JSONObject account() {
        JSONObject result = new JSONObject();
        TapTapAccount account = ready ? TapTapLogin.getCurrentTapAccount() : null;
        try {
            result.put("loggedIn", account != null);
            result.put("initialized", ready);
            if (account != null) {
                result.put("openId", account.getOpenId());
                AccessToken token = account.getAccessToken();
                if (token != null) {
                    result.put("kid", token.getKid());
                    result.put("macKey", token.getMacKey());
                }
                result.put("name", account.getName());
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private JSONObject archive(ArchiveData data) {
        JSONObject item = new JSONObject();
        try {
            item.put("uuid", data.getUuid());
            item.put("fileId", data.getFileId());
            item.put("name", data.getName());
            item.put("summary", data.getSummary());
            item.put("extra", data.getExtra());
            item.put("modifiedTime", data.getModifiedTime());
            item.put("size", data.getSaveSize());
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * Single-flight gate: a second call is rejected without disturbing the first. On success the
     * call owns the slot until finish, fail, the timeout or onDestroy releases it.
     */
    private boolean begin(Call call) {
        if (pending != null) {
            call.reject("云存档请求仍在处理，请稍后重试", "CLOUD_BUSY");
            return false;
        }
        pending = call;
        timedOut = false;
        timeout = () -> {
            // The identity check makes a timer left over from an earlier call do nothing once
            // another call holds the slot.
            if (pending != call || timedOut) {
                return;
            }
            // If a request is still in flight, the slot stays held; its late result then reaches
            // finish, fail or current, which see timedOut and release silently.
            timedOut = true;
            call.reject("连接超时，本地存档未改变，请稍后重试", "CLOUD_TIMEOUT");
            // While a retry is only scheduled, nothing is in flight and the call can be released.
            if (retry != null) {
                clean();
                pending = null;
            }
        };
        main.postDelayed(timeout, 120_000);
        return true;
    }

    /**
     * Cancels both timers and deletes the temporary upload file, but leaves pending alone; each
     * caller clears pending right after.
     */
    private void clean() {
        if (timeout != null) {
            main.removeCallbacks(timeout);
        }
        timeout = null;
        if (retry != null) {
            main.removeCallbacks(retry);
        }
        retry = null;
        if (uploadFile != null) {
            uploadFile.delete();
            uploadFile = null;
        }
    }

    /**
     * Posted, so it runs after the current task; if the call was already released (timeout path,
     * cloud listener, onDestroy) it does nothing. accountChanged is emitted even for an expired
     * call, while the result itself is only sent when not timed out.
     */
    private void finish(Call call, JSONObject result) {
        main.post(() -> {
            if (pending != call) {
                return;
            }
            boolean expired = timedOut;
            clean();
            pending = null;
            host.emit("accountChanged", account());
            if (!expired) {
                call.resolve(result);
            }
        });
    }

    /**
     * Same release rules as finish, without the accountChanged event.
     */
    private void fail(Call call, String message, String code) {
        main.post(() -> {
            if (pending != call) {
                return;
            }
            boolean expired = timedOut;
            clean();
            pending = null;
            if (!expired) {
                call.reject(message, code);
            }
        });
    }

    private boolean signedIn(Call call) {
        // The login check comes first, so a signed-out user gets LOGIN_REQUIRED even when cloud
        // init has also failed.
        if (!ready || TapTapLogin.getCurrentTapAccount() == null) {
            call.reject("请先登录 TapTap", "LOGIN_REQUIRED");
            return false;
        }
        if (cloudInitFailed) {
            call.reject("TapTap 云存档初始化失败，请重新登录后重试", "CLOUD_INIT_300002");
            return false;
        }
        return true;
    }

    /**
     * Serves both initialize and login; promptLogin decides whether a missing account opens the
     * login flow or the call just reports the current state.
     */
    void initialize(Call call, boolean promptLogin) {
        Context activity = host.activity();
        if (activity == null || !policyAccepted(activity)) {
            call.reject("请先同意游戏隐私政策", "CONSENT_REQUIRED");
            return;
        }
        if (!begin(call)) {
            return;
        }
        // Registered before SDK init so a 300002 reported during init sets cloudInitFailed before
        // onInitSuccess checks it.
        listenForCloudState();
        // Already initialized and healthy: skip init and answer straight away.
        if (ready && !cloudInitFailed) {
            if (promptLogin) {
                doLogin(call);
            } else {
                finish(call, account());
            }
            return;
        }
        // Cleared so a fresh init can recover from an earlier 300002; the listener may set it
        // again.
        cloudInitFailed = false;
        initCallback = new TapInitCallback() {
            @Override
            public void onInitSuccess() {
                // Posted to the main handler so the shared fields change on the same thread as
                // everything else. ready is set even if this call has since timed out, letting the
                // next call skip init.
                main.post(() -> {
                    TapTapSdk.removeInitCallback(this);
                    initCallback = null;
                    ready = true;
                    if (pending != call) {
                        return;
                    }
                    if (cloudInitFailed) {
                        fail(call, "TapTap 云存档初始化失败，请稍后重新登录", "CLOUD_INIT_300002");
                    } else if (promptLogin) {
                        doLogin(call);
                    } else {
                        finish(call, account());
                    }
                });
            }

            @Override
            public void onInitFail(int code, String message) {
                // The SDK callback is detached before failing so a later init event cannot act on
                // this call.
                TapTapSdk.removeInitCallback(this);
                initCallback = null;
                fail(call, "TapTap 初始化失败（" + code + "）：" + message, "TAP_INIT_" + code);
            }
        };
        TapTapSdk.addInitCallback(initCallback);
        try {
            TapTapSdkOptions options = new TapTapSdkOptions(
                    Keys.CLIENT_ID, Keys.CLIENT_TOKEN, 0);
            options.setScreenOrientation(1);
            options.setEnableLog(false);
            options.setGameVersion(Keys.GAME_VERSION);
            TapTapSdk.init(activity.getApplicationContext(), options,
                    new TapTapComplianceOptions(true, false),
                    new TapTapAchievementOptions(true));
        } catch (Exception error) {
            // A synchronous throw from init never reaches the callbacks, so the callback is
            // removed here and the call failed directly.
            TapTapSdk.removeInitCallback(initCallback);
            initCallback = null;
            fail(call, "无法初始化 TapTap 服务", "TAP_INIT");
        }
    }

    private void doLogin(Call call) {
        // An existing session resolves immediately without opening the login UI.
        if (TapTapLogin.getCurrentTapAccount() != null) {
            finish(call, account());
            return;
        }
        TapTapLogin.loginWithScopes(host.activity(),
                new String[]{"public_profile"},
                new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount account) {
                        // The account passed in is not used; account() rebuilds the result from
                        // the SDK's current account.
                        finish(call, account());
                    }

                    @Override
                    public void onCancel() {
                        fail(call, "已取消登录，本地进度不受影响", "LOGIN_CANCELLED");
                    }

                    @Override
                    public void onFail(TapTapException error) {
                        fail(call, "TapTap 登录失败，请检查网络后重试", "LOGIN_FAILED");
                    }
                });
    }

    private void listenForCloudState() {
        // Registered once and kept until onDestroy, so repeated initialize calls do not stack
        // listeners.
        if (cloudCallback != null) {
            return;
        }
        cloudCallback = code -> main.post(() -> {
            // 300002 marks cloud init failed even when nothing is pending; with a pending call,
            // 300001 fails it as LOGIN_REQUIRED and 300002 as CLOUD_INIT_300002, and other codes
            // are ignored.
            if (code == 300002) {
                cloudInitFailed = true;
            }
            Call active = pending;
            if (active != null && (code == 300001 || code == 300002)) {
                fail(active, code == 300001 ? "TapTap 云存档登录状态失效，请重新登录"
                                : "TapTap 云存档初始化失败，请重新登录后重试",
                        code == 300001 ? "LOGIN_REQUIRED" : "CLOUD_INIT_300002");
            }
        });
        TapTapCloudSave.registerCloudSaveCallback(cloudCallback);
    }

    /**
     * Does not go through begin; it answers immediately and only refuses while another operation
     * holds the slot.
     */
    private void logout(Call call) {
        if (pending != null) {
            call.reject("请等待云存档操作结束", "CLOUD_BUSY");
            return;
        }
        if (ready) {
            TapTapLogin.logout();
        }
        host.emit("accountChanged", account());
        call.resolve(account());
    }

    /**
     * Reads state without begin, so it works while busy; busy reports whether a call holds the
     * slot.
     */
    void status(Call call) {
        JSONObject result = account();
        try {
            result.put("configured", true);
            result.put("busy", pending != null);
            result.put("version", Keys.GAME_VERSION);
        } catch (Exception ignored) {
        }
        call.resolve(result);
    }

    private void readList(Call call, int attempt) {
        // The retry consumer re-runs readList with the next attempt number, building a fresh
        // Request for each attempt.
        Request request = new Request(call, attempt, next -> readList(call, next)) {
            @Override
            public void onArchiveListResult(List<ArchiveData> list) {
                complete(() -> {
                    JSONArray archives = new JSONArray();
                    for (ArchiveData archive : list) {
                        // Only archives named solrivik_main are returned; an account with none
                        // yields an empty archives array.
                        if ("solrivik_main".equals(archive.getName())) {
                            archives.put(archive(archive));
                        }
                    }
                    JSONObject result = new JSONObject();
                    try {
                        result.put("archives", archives);
                    } catch (Exception ignored) {
                    }
                    finish(call, result);
                });
            }
        };
        try {
            TapTapCloudSave.getArchiveList(request);
        } catch (Exception error) {
            // A synchronous throw is routed through the error path as status -1, so its message
            // can also qualify for a connection-drop retry.
            request.onRequestError(-1, error.getMessage());
        }
    }

    private void download(Call call) {
        if (!signedIn(call) || !begin(call)) {
            return;
        }
        String uuid = call.getString("uuid", "");
        String fileId = call.getString("fileId", "");
        if (uuid.isEmpty() || fileId.isEmpty()) {
            // begin already succeeded, so fail is used to release the slot.
            fail(call, "云存档标识缺失", "ARCHIVE_INVALID");
            return;
        }
        readData(call, uuid, fileId, 0);
    }

    private void readData(Call call, String uuid, String fileId, int attempt) {
        Request request = new Request(call, attempt, next -> readData(call, uuid, fileId, next)) {
            @Override
            public void onArchiveDataResult(byte[] data) {
                complete(() -> {
                    // Rejects empty data and anything above MAX before decoding as UTF-8.
                    if (data.length == 0 || data.length > MAX) {
                        fail(call, "云存档文件大小异常，本地进度未改变", "CLOUD_SIZE");
                        return;
                    }
                    JSONObject result = new JSONObject();
                    try {
                        result.put("payload", new String(data, StandardCharsets.UTF_8));
                        // owner is the openId captured when this Request was built, returned next
                        // to the payload.
                        result.put("openId", owner);
                    } catch (Exception ignored) {
                    }
                    finish(call, result);
                });
            }
        };
        try {
            TapTapCloudSave.getArchiveData(uuid, fileId, request);
        } catch (Exception error) {
            request.onRequestError(-1, error.getMessage());
        }
    }

    private void upload(Call call) {
        if (!signedIn(call) || !begin(call)) {
            return;
        }
        try {
            String payload = call.getString("payload", "");
            byte[] data = payload.getBytes(StandardCharsets.UTF_8);
            // Checked on the encoded bytes, so a payload of multi-byte characters can exceed MAX
            // with fewer than MAX characters.
            if (data.length == 0 || data.length > MAX) {
                fail(call, "存档超过大小限制，未上传", "CLOUD_SIZE");
                return;
            }
            // Reject save files this game cannot interpret before creating a remote archive.
            JSONObject save = new JSONObject(payload);
            // A payload that is not JSON or has no S object throws here and ends as SAVE_EXPORT,
            // not SAVE_INVALID; e.g. "{}" throws, while {"S":{"v":2},"at":1} reaches SAVE_INVALID.
            JSONObject game = save.getJSONObject("S");
            if (game.optInt("v") != 1 || !game.has("farm") || !game.has("inv")
                    || !save.has("at")) {
                fail(call, "本地存档格式错误，未上传", "SAVE_INVALID");
                return;
            }
            // The SDK uploads from a file path, so the payload goes to a temporary file first.
            uploadFile = File.createTempFile("solrivik-cloud-", ".json",
                    host.activity().getCacheDir());
            try (FileOutputStream output = new FileOutputStream(uploadFile)) {
                output.write(data);
                // Forces the bytes to storage before the SDK opens the file by path.
                output.getFD().sync();
            }
            // Metadata carried with the archive: schema 1, the save's own "at" timestamp read as a
            // long, the game version and the uploader's openId.
            JSONObject extra = new JSONObject();
            extra.put("schema", 1);
            extra.put("savedAt", save.getLong("at"));
            extra.put("version", Keys.GAME_VERSION);
            extra.put("owner", TapTapLogin.getCurrentTapAccount().getOpenId());
            ArchiveMetadata metadata = new ArchiveMetadata.Builder()
                    .setName("solrivik_main")
                    .setSummary(call.getString("summary", "猫田小日子进度"))
                    .setExtra(extra.toString())
                    .setPlaytime(0)
                    .build();
            // A null retry consumer means upload errors are never retried, and a
            // dropped-connection message omits the retry note.
            Request callback = new Request(call, 0, null) {
                @Override
                public void onArchiveCreated(ArchiveData archive) {
                    complete(() -> finish(call, archive(archive)));
                }

                @Override
                public void onArchiveUpdated(ArchiveData archive) {
                    complete(() -> finish(call, archive(archive)));
                }
            };
            String uuid = call.getString("uuid", "");
            // No uuid creates a new archive; a given uuid updates that archive in place.
            if (uuid.isEmpty()) {
                TapTapCloudSave.createArchive(metadata, uploadFile.getAbsolutePath(), "",
                        callback);
            } else {
                TapTapCloudSave.updateArchive(uuid, metadata, uploadFile.getAbsolutePath(),
                        "", callback);
            }
        } catch (Exception error) {
            // Any failure above, including temp-file creation or JSON errors, lands here; fail
            // then runs clean, which deletes a temp file already created.
            fail(call, "本地存档无法导出，未上传", "SAVE_EXPORT");
        }
    }

    @Override
    void onDestroy() {
        // Both SDK callbacks are detached so none can act on this module after destruction.
        if (initCallback != null) {
            TapTapSdk.removeInitCallback(initCallback);
            initCallback = null;
        }
        if (cloudCallback != null) {
            TapTapCloudSave.unregisterCloudSaveCallback(cloudCallback);
            cloudCallback = null;
        }
        // Rejects synchronously instead of through fail, and clears pending so any finish or fail
        // posted later for this call is ignored.
        Call active = pending;
        if (active != null) {
            boolean expired = timedOut;
            clean();
            pending = null;
            if (!expired) {
                active.reject("游戏界面关闭，云存档操作已中止", "ACTIVITY_CLOSED");
            }
        }
    }

    boolean isReady() {
        return ready;
    }

    @Override
    String name() {
        return "SolrivikCloud";
    }

    /**
     * Base SDK callback for one cloud request. It captures the current openId at construction to
     * detect account switches, using an empty string when signed out. Subclasses override only the
     * result they expect; the others stay no-ops.
     */
    private abstract class Request implements TapCloudSaveRequestCallback {
        final Call call;
        final int attempt;
        final IntConsumer retryRead;
        final String owner;
        /**
         * Guards against the SDK delivering more than one result for the same request.
         */
        boolean completed;

        Request(Call call, int attempt, IntConsumer retryRead) {
            this.call = call;
            this.attempt = attempt;
            this.retryRead = retryRead;
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            this.owner = account == null ? "" : account.getOpenId();
        }

        /**
         * Returns true only while this call holds the slot, has not timed out and the same account
         * is still signed in; otherwise it releases or fails the call as needed.
         */
        boolean current() {
            if (pending != call) {
                return false;
            }
            // The caller was already told about the timeout; release the call silently.
            if (timedOut) {
                clean();
                pending = null;
                return false;
            }
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            // Also fails when the request was built while signed out, since the empty owner cannot
            // match a real openId.
            if (account == null || !owner.equals(account.getOpenId())) {
                fail(call, "TapTap 账号发生变化，已取消云存档操作", "ACCOUNT_CHANGED");
                return false;
            }
            return true;
        }

        void complete(Runnable runnable) {
            // Handle a result at most once, and only while this request is still the current one.
            main.post(() -> {
                if (completed) {
                    return;
                }
                // Set before current() so a result that arrives when the call is no longer current
                // is still consumed.
                completed = true;
                if (current()) {
                    runnable.run();
                }
            });
        }

        @Override
        public void onRequestError(int statusCode, String errorMessage) {
            main.post(() -> {
                String detail = errorMessage == null ? "" : errorMessage;
                String lower = detail.toLowerCase(Locale.ROOT);
                // Counts as a dropped connection only for status -1 with one of three phrases in
                // the message, matched case-insensitively.
                boolean connectionDropped = statusCode == -1
                        && (lower.contains("stream truncated") || lower.contains("unexpected eof")
                        || lower.contains("connection reset"));
                // Allows at most three attempts: attempt 0 fails and retries after 1,000 ms,
                // attempt 1 fails and retries after 2,500 ms, and a failure on attempt 2 falls
                // through to fail.
                if (retryRead != null && connectionDropped && attempt < 2) {
                    // Kept in the field so clean can cancel it and the timeout can tell that
                    // nothing is in flight.
                    retry = () -> {
                        // Cleared before re-running so the timeout treats the new attempt as in
                        // flight and keeps the slot.
                        retry = null;
                        if (current()) {
                            retryRead.accept(attempt + 1);
                        }
                    };
                    main.postDelayed(retry, attempt == 0 ? 1_000 : 2_500);
                    return;
                }
                String message = connectionDropped
                        ? "TapTap 云存档连接中断"
                                + (retryRead != null ? "，重试后仍未成功" : "")
                                + "，本地进度未改变。请稍后刷新或切换网络重试（"
                                + detail + "）"
                        : "云存档请求失败（" + statusCode + "）：" + detail;
                // The code carries the raw status, so a dropped connection reports CLOUD_-1.
                fail(call, message, "CLOUD_" + statusCode);
            });
        }

        @Override
        public void onArchiveListResult(List<ArchiveData> archives) {
        }

        @Override
        public void onArchiveCoverResult(byte[] bytes) {
        }

        @Override
        public void onArchiveDataResult(byte[] bytes) {
        }

        @Override
        public void onArchiveCreated(ArchiveData archive) {
        }

        @Override
        public void onArchiveUpdated(ArchiveData archive) {
        }

        @Override
        public void onArchiveDeleted(ArchiveData archive) {
        }
    }
}
