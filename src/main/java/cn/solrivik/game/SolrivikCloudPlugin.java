/*
 * Exposes TapTap login and a single cloud save slot to the web page as the SolrivikCloud Capacitor
 * plugin. Each entry point posts its work to the main thread through one Handler, so the shared
 * fields are read and written there, apart from the listener cleanup inside onInitFail. Login,
 * list, upload and download claim the slot through begin, which admits one call at a time and arms
 * a 120 second timer. SDK callbacks end the call through finish or fail, which drop calls no
 * longer pending and release the timer and temporary file. The SDK is initialized lazily by the
 * first login, and ready gates every later SDK query.
 */
package cn.solrivik.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "SolrivikCloud")
public class SolrivikCloudPlugin extends Plugin {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the upper bound for both the uploaded payload and
     * downloaded data.
     */
    private static final int MAX_BYTES = 10 * 1024 * 1024;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept so the init listener can be removed after it fires, after a failed init, or in
     * handleOnDestroy.
     */
    private TapInitCallback initCallback;
    /**
     * The single call in flight, or null when idle. status reports it as busy, and logout refuses
     * while it is set.
     */
    private PluginCall pending;
    private Runnable timeout;
    private File uploadFile;
    /**
     * Becomes true on the main thread once init succeeds; until then account and signedIn never
     * query the login SDK.
     */
    private boolean ready = false;

    @PluginMethod
    public void status(PluginCall call) {
        main.post(() -> {
            JSObject object = account();
            object.put("configured", !BuildConfig.TAP_CLIENT_TOKEN.isEmpty());
            object.put("busy", pending != null);
            object.put("version", BuildConfig.VERSION_NAME);
            call.resolve(object);
        });
    }

    private JSObject account() {
        JSObject object = new JSObject();
        // Before init, status and logout report loggedIn false with no openId or name.
        TapTapAccount account = ready ? TapTapLogin.getCurrentTapAccount() : null;
        object.put("loggedIn", account != null);
        object.put("initialized", ready);
        if (account != null) {
            object.put("openId", account.getOpenId());
            object.put("name", account.getName());
        }
        return object;
    }

    /** 只允许同时进行一个云存档请求，并在 120 秒后提示超时。 */
    private boolean begin(PluginCall call) {
        // A second request is rejected immediately and leaves the pending one untouched.
        if (pending != null) {
            call.reject("云存档请求仍在处理，请稍后重试", "CLOUD_BUSY");
            return false;
        }
        pending = call;
        // The timer rejects only if the same call still holds the slot. It does not clear pending,
        // the timer reference or uploadFile; only finish, fail or handleOnDestroy clear those.
        timeout = () -> {
            if (pending == call) call.reject("连接超时，本地存档未改变，请稍后重试", "CLOUD_TIMEOUT");
        };
        main.postDelayed(timeout, 120_000);
        return true;
    }

    private void finish(PluginCall call, JSObject object) {
        main.post(() -> {
            // The result is dropped if this call no longer holds the slot, for example a late SDK
            // callback after handleOnDestroy aborted it.
            if (pending != call) return;
            clean();
            pending = null;
            call.resolve(object);
        });
    }

    private void fail(PluginCall call, String message, String code) {
        main.post(() -> {
            // This is the same guard as in finish, so a failure reported after the call has ended
            // is ignored.
            if (pending != call) return;
            clean();
            pending = null;
            call.reject(message, code);
        });
    }

    private void clean() {
        // Without removeCallbacks, the posted timer would still run after the call had already
        // ended.
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        if (uploadFile != null) {
            //noinspection ResultOfMethodCallIgnored
            uploadFile.delete();
            uploadFile = null;
        }
    }

    private boolean signedIn(PluginCall call) {
        // ready is checked first so the login SDK is not queried before init. A rejection here
        // does not claim the pending slot.
        if (!ready || TapTapLogin.getCurrentTapAccount() == null) {
            call.reject("请先登录 TapTap", "LOGIN_REQUIRED");
            return false;
        }
        return true;
    }

    @PluginMethod
    public void login(PluginCall call) {
        main.post(() -> {
            SharedPreferences consent =
                getContext().getSharedPreferences("ads", Context.MODE_PRIVATE);
            // Login is refused until consent has been stored under policy1177 in the private "ads"
            // preferences; nothing is initialized before that.
            if (!consent.getBoolean("policy1177", false)) {
                call.reject("请先同意游戏隐私政策", "CONSENT_REQUIRED");
                return;
            }
            // These checks run before begin, so these rejections never mark the plugin busy.
            if (BuildConfig.TAP_CLIENT_ID.isEmpty() || BuildConfig.TAP_CLIENT_TOKEN.isEmpty()) {
                call.reject("TapTap 应用配置缺失", "CLOUD_CONFIG");
                return;
            }
            if (!begin(call)) return;
            // After a successful init, later logins go straight to doLogin.
            if (ready) {
                doLogin(call);
                return;
            }
            // Init reports its outcome through a registered listener, and that listener continues
            // the login for this same call.
            initCallback = new TapInitCallback() {
                @Override
                public void onInitSuccess() {
                    main.post(() -> {
                        TapTapSdk.removeInitCallback(this);
                        initCallback = null;
                        ready = true;
                        // If the call has meanwhile been aborted, the SDK becomes ready but no
                        // login flow is shown.
                        if (pending == call) doLogin(call);
                    });
                }

                @Override
                public void onInitFail(int code, String message) {
                    // Removing the listener lets a later login register a fresh one. fail posts to
                    // the main thread by itself.
                    TapTapSdk.removeInitCallback(this);
                    initCallback = null;
                    fail(call, "TapTap 初始化失败（" + code + "）：" + message, "TAP_INIT_" + code);
                }
            };
            TapTapSdk.addInitCallback(initCallback);
            try {
                TapTapSdkOptions options = new TapTapSdkOptions(
                    BuildConfig.TAP_CLIENT_ID,
                    BuildConfig.TAP_CLIENT_TOKEN,
                    0);
                options.setScreenOrientation(1);
                options.setEnableLog(BuildConfig.DEBUG);
                options.setGameVersion(BuildConfig.VERSION_NAME);
                TapTapSdk.init(getContext(), options);
            } catch (Exception error) {
                // A synchronous exception from init undoes the listener registration before the
                // call is failed.
                TapTapSdk.removeInitCallback(initCallback);
                initCallback = null;
                fail(call, "无法初始化 TapTap 服务", "TAP_INIT");
            }
        });
    }

    private void doLogin(PluginCall call) {
        // An account that is already signed in resolves at once without showing the login flow.
        if (TapTapLogin.getCurrentTapAccount() != null) {
            finish(call, account());
            return;
        }
        // Only the public_profile scope is requested, and each of the three outcomes ends the
        // pending call.
        TapTapLogin.loginWithScopes(getActivity(), new String[]{"public_profile"},
            new TapTapCallback<TapTapAccount>() {
                @Override
                public void onSuccess(TapTapAccount account) {
                    finish(call, account());
                }

                @Override
                public void onFail(TapTapException error) {
                    fail(call, "TapTap 登录失败，请检查网络后重试", "LOGIN_FAILED");
                }

                @Override
                public void onCancel() {
                    fail(call, "已取消登录，本地进度不受影响", "LOGIN_CANCELLED");
                }
            });
    }

    @PluginMethod
    public void logout(PluginCall call) {
        main.post(() -> {
            // Logout is refused while a request is in flight. Before init there is no SDK session,
            // so it only reports the logged-out state.
            if (pending != null) {
                call.reject("请等待云存档操作结束", "CLOUD_BUSY");
                return;
            }
            if (ready) TapTapLogin.logout();
            call.resolve(account());
        });
    }

    /**
     * Builds the object the page receives. Its uuid and fileId are the values that download needs
     * and that upload's update path takes.
     */
    private JSObject archive(ArchiveData data) {
        JSObject object = new JSObject();
        object.put("uuid", data.getUuid());
        object.put("fileId", data.getFileId());
        object.put("name", data.getName());
        object.put("summary", data.getSummary());
        object.put("extra", data.getExtra());
        object.put("modifiedTime", data.getModifiedTime());
        object.put("size", data.getSaveSize());
        return object;
    }

    @PluginMethod
    public void list(PluginCall call) {
        main.post(() -> {
            // signedIn runs before begin, so a signed-out call is rejected without claiming the
            // slot.
            if (!signedIn(call) || !begin(call)) return;
            TapTapCloudSave.getArchiveList(new Request(call) {
                @Override
                public void onArchiveListResult(List<ArchiveData> list) {
                    JSObject object = new JSObject();
                    JSONArray archives = new JSONArray();
                    for (ArchiveData data : list) {
                        // Only archives named "solrivik_main", the name upload writes, are
                        // returned. An empty list gives an empty array.
                        if (data.getName().equals("solrivik_main")) archives.put(archive(data));
                    }
                    object.put("archives", archives);
                    finish(call, object);
                }
            });
        });
    }

    @PluginMethod
    public void upload(PluginCall call) {
        main.post(() -> {
            if (!signedIn(call) || !begin(call)) return;
            try {
                // A missing payload becomes an empty string, which the size check then rejects.
                String payload = call.getString("payload", "");
                byte[] content = payload.getBytes(StandardCharsets.UTF_8);
                // Size is counted in UTF-8 bytes, not characters. For example, 5,000,000 two-byte
                // characters make 10,000,000 bytes and pass, while 4,000,000 three-byte characters
                // make 12,000,000 bytes and are refused.
                if (content.length == 0 || content.length > MAX_BYTES) {
                    fail(call, "存档超过大小限制，未上传", "CLOUD_SIZE");
                    return;
                }
                // Malformed JSON, or a missing or non-object S, throws here and ends in
                // SAVE_EXPORT rather than SAVE_INVALID.
                JSONObject envelope = new JSONObject(payload);
                JSONObject save = envelope.getJSONObject("S");
                // optInt yields 0 when v is absent, so a save without v counts as invalid.
                if (save.optInt("v") != 1 || !save.has("farm")
                    || !save.has("inv") || !envelope.has("at")) {
                    fail(call, "本地存档格式错误，未上传", "SAVE_INVALID");
                    return;
                }

                // The SDK uploads from a file path. Keeping the file in uploadFile lets clean
                // delete it when the call ends.
                uploadFile = File.createTempFile("solrivik-cloud-", ".json",
                    getContext().getCacheDir());
                try (FileOutputStream output = new FileOutputStream(uploadFile)) {
                    output.write(content);
                    // sync forces the bytes to storage before the SDK reads the file.
                    output.getFD().sync();
                }

                JSONObject extra = new JSONObject();
                extra.put("schema", 1);
                // getLong throws if at is not numeric, which ends in the catch as SAVE_EXPORT.
                extra.put("savedAt", envelope.getLong("at"));
                extra.put("version", BuildConfig.VERSION_NAME);
                extra.put("owner", TapTapLogin.getCurrentTapAccount().getOpenId());
                // Every upload is given the same name, and that is the name list filters on.
                ArchiveMetadata metadata = new ArchiveMetadata.Builder()
                    .setName("solrivik_main")
                    .setSummary(call.getString("summary", "猫田小日子进度"))
                    .setExtra(extra.toString())
                    .setPlaytime(0)
                    .build();

                // A successful create or update resolves with the same archive object, and errors
                // arrive through Request.onRequestError.
                Request done = new Request(call) {
                    @Override
                    public void onArchiveCreated(ArchiveData data) {
                        finish(call, archive(data));
                    }

                    @Override
                    public void onArchiveUpdated(ArchiveData data) {
                        finish(call, archive(data));
                    }
                };
                String uuid = call.getString("uuid", "");
                // Without a uuid a new archive is created; with one, that archive is updated.
                if (uuid.isEmpty()) {
                    TapTapCloudSave.createArchive(metadata, uploadFile.getAbsolutePath(), "", done);
                } else {
                    TapTapCloudSave.updateArchive(uuid, metadata, uploadFile.getAbsolutePath(), "", done);
                }
            } catch (Exception error) {
                // Any exception while parsing, writing the file or building the metadata fails the
                // call, and clean inside fail deletes any temporary file already made.
                fail(call, "本地存档无法导出，未上传", "SAVE_EXPORT");
            }
        });
    }

    @PluginMethod
    public void download(PluginCall call) {
        main.post(() -> {
            if (!signedIn(call) || !begin(call)) return;
            String uuid = call.getString("uuid", "");
            String fileId = call.getString("fileId", "");
            // Both identifiers come from list. This check runs after begin, so it is fail that
            // releases the slot here.
            if (uuid.isEmpty() || fileId.isEmpty()) {
                fail(call, "云存档标识缺失", "ARCHIVE_INVALID");
                return;
            }
            TapTapCloudSave.getArchiveData(uuid, fileId, new Request(call) {
                @Override
                public void onArchiveDataResult(byte[] data) {
                    // The downloaded bytes must fall within the same range as uploads, 1 to
                    // 10,485,760 bytes.
                    if (data.length == 0 || data.length > MAX_BYTES) {
                        fail(call, "云存档文件大小异常，本地进度未改变", "CLOUD_SIZE");
                        return;
                    }
                    JSObject object = new JSObject();
                    // The bytes are decoded as UTF-8, matching how upload encoded the payload.
                    object.put("payload", new String(data, StandardCharsets.UTF_8));
                    object.put("openId", TapTapLogin.getCurrentTapAccount().getOpenId());
                    finish(call, object);
                }
            });
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Removing the listener keeps a late init result from acting on a destroyed plugin.
        if (initCallback != null) {
            TapTapSdk.removeInitCallback(initCallback);
            initCallback = null;
        }
        // The call in flight is rejected directly rather than through fail, which would only post
        // the rejection. Clearing pending also makes any later SDK callback for this call a no-op.
        PluginCall call = pending;
        if (call != null) {
            clean();
            pending = null;
            call.reject("游戏界面关闭，云存档操作已中止", "ACTIVITY_CLOSED");
        }
        super.handleOnDestroy();
    }

    /** 云存档回调基类：请求出错时统一以失败结束当前调用。 */
    private abstract class Request implements TapCloudSaveRequestCallback {
        /**
         * This is the call that every callback of the request ends, and it is the value finish and
         * fail compare against pending.
         */
        final PluginCall call;

        Request(PluginCall call) {
            this.call = call;
        }

        @Override
        public void onRequestError(int code, String message) {
            // The SDK error code is carried into the rejection code, so code 5 becomes CLOUD_5.
            fail(call, "云存档请求失败（" + code + "）：" + message, "CLOUD_" + code);
        }

        /**
         * These empty defaults let each request override only the result it expects. Any other
         * result does nothing and leaves the call to its timer.
         */
        @Override
        public void onArchiveListResult(List<ArchiveData> list) {
        }

        @Override
        public void onArchiveDataResult(byte[] data) {
        }

        @Override
        public void onArchiveCoverResult(byte[] data) {
        }

        @Override
        public void onArchiveCreated(ArchiveData data) {
        }

        @Override
        public void onArchiveUpdated(ArchiveData data) {
        }

        @Override
        public void onArchiveDeleted(ArchiveData data) {
        }
    }
}
