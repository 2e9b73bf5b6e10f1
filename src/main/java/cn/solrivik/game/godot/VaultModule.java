package cn.solrivik.game.godot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * SolrivikVault: keeps the player's save as a file the player picks. exportSave writes a save text
 * ({name, payload}) to a document the player creates and resolves {uri, size}; importSave reads one
 * from a document the player opens and resolves {payload, uri, size}.
 */
final class VaultModule extends Module {
    final Files files = new Files();

    @Override String name() { return "SolrivikVault"; }

    @Override
    void call(String method, Call call) {
        switch (method) {
            case "exportSave": {
                byte[] data = call.getString("payload", "").getBytes(StandardCharsets.UTF_8);
                if (data.length == 0 || data.length > CloudModule.MAX) {
                    call.reject("存档大小异常，未导出", "VAULT_SIZE");
                    return;
                }
                files.start(call, new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, call.getString("name", "solrivik-save.json")), data);
                return;
            }
            case "importSave":
                files.start(call, new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), null);
                return;
            default:
                call.reject("SolrivikVault 没有方法 " + method, "UNIMPLEMENTED");
        }
    }

    @Override
    void onDestroy() {
        files.finish(null, "游戏界面关闭，存档操作已中止", "ACTIVITY_CLOSED");
    }

    /**
     * Starts the system document activity for a result and answers the waiting call with the
     * document the player picked. One call waits at a time.
     */
    final class Files {
        static final int REQUEST = 7314;
        private Call waiting;
        /** The save text to write, or null when a document is being opened. */
        private byte[] export;

        void start(Call call, Intent intent, byte[] data) {
            host.ui(() -> {
                Activity activity = host.activity();
                if (activity == null) {
                    call.reject("界面已关闭", "ACTIVITY_CLOSED");
                    return;
                }
                if (waiting != null) {
                    call.reject("正在选择存档文件", "VAULT_BUSY");
                    return;
                }
                waiting = call;
                export = data;
                try {
                    activity.startActivityForResult(intent, REQUEST);
                } catch (Exception e) {
                    finish(null, "无法打开文件选择：" + e.getMessage(), "VAULT_IO");
                }
            });
        }

        void onActivityResult(int request, int result, Intent data) {
            if (request != REQUEST || waiting == null) return;
            Uri uri = data == null ? null : data.getData();
            if (result != Activity.RESULT_OK || uri == null) {
                finish(null, "已取消选择文件", "VAULT_CANCELLED");
                return;
            }
            try {
                JSONObject out = new JSONObject();
                out.put("uri", uri.toString());
                if (export != null) {
                    try (OutputStream stream = host.appContext().getContentResolver().openOutputStream(uri, "wt")) {
                        stream.write(export);
                    }
                    out.put("size", export.length);
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream stream = host.appContext().getContentResolver().openInputStream(uri)) {
                        byte[] buffer = new byte[8192];
                        // Stops once past the limit, so an oversized file is never read whole.
                        for (int n; bytes.size() <= CloudModule.MAX && (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    }
                    if (bytes.size() == 0 || bytes.size() > CloudModule.MAX) {
                        finish(null, "存档文件大小异常，未导入", "VAULT_SIZE");
                        return;
                    }
                    out.put("payload", bytes.toString("UTF-8"));
                    out.put("size", bytes.size());
                }
                finish(out, null, null);
            } catch (Exception e) {
                finish(null, "存档文件读写失败：" + e.getMessage(), "VAULT_IO");
            }
        }

        /** Frees the slot and answers the waiting call, if any: resolves with value, else rejects. */
        void finish(JSONObject value, String message, String code) {
            Call call = waiting;
            waiting = null;
            export = null;
            if (call == null) return;
            if (value != null) call.resolve(value);
            else call.reject(message, code);
        }
    }
}
