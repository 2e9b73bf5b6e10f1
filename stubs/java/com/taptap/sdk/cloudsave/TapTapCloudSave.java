// Stand-in for the SDK cloud save module and its service (not served): the signed-in player's archives
// live under the app's files dir, one folder per player and archive (meta.json plus the save file).
// Errors answer through onRequestError: 401 no player signed in, 404 unknown archive or file, 400 an
// unreadable save file. A request before init or with nobody signed in also tells the registered
// state callbacks 300002 or 300001. Only a test's own call (answerNextRequests) makes requests fail
// otherwise or go unanswered.
package com.taptap.sdk.cloudsave;

import android.content.Context;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class TapTapCloudSave {
    private static final List<TapCloudSaveCallback> callbacks = new CopyOnWriteArrayList<>();
    private static int failing;
    private static int failCode;
    private static String failMessage;

    private TapTapCloudSave() {
    }

    public static void registerCloudSaveCallback(TapCloudSaveCallback callback) {
        callbacks.add(callback);
    }

    public static void unregisterCloudSaveCallback(TapCloudSaveCallback callback) {
        callbacks.remove(callback);
    }

    /** For a test: the next count requests answer onRequestError(code, message), or nothing when message is null. */
    public static void answerNextRequests(int count, int code, String message) {
        failing = count;
        failCode = code;
        failMessage = message;
    }

    /** The signed-in player's folder, or null when the request is already answered (401, a test's error) or dropped. */
    private static File playerDir(TapCloudSaveRequestCallback callback) {
        Context context = TapTapSdk.getContext();
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (failing > 0) {
            failing--;
            if (failMessage != null) callback.onRequestError(failCode, failMessage);
            return null;
        }
        if (context == null || account == null) {
            for (TapCloudSaveCallback c : callbacks) c.onResult(context == null ? 300002 : 300001);
            callback.onRequestError(401, "not logged in");
            return null;
        }
        return new File(context.getFilesDir(), "tap_cloudsave/" + account.getOpenId());
    }

    public static void getArchiveList(TapCloudSaveRequestCallback callback) {
        File dir = playerDir(callback);
        if (dir == null) return;
        List<ArchiveData> list = new ArrayList<>();
        File[] archives = dir.listFiles();
        try {
            if (archives != null) {
                for (File archive : archives) list.add(read(archive));
            }
        } catch (Exception e) {
            callback.onRequestError(400, String.valueOf(e.getMessage()));
            return;
        }
        callback.onArchiveListResult(list);
    }

    public static void createArchive(ArchiveMetadata metadata, String path, String coverPath,
                                     TapCloudSaveRequestCallback callback) {
        File dir = playerDir(callback);
        if (dir == null) return;
        ArchiveData data = write(new File(dir, UUID.randomUUID().toString()), metadata, path, callback);
        if (data != null) callback.onArchiveCreated(data);
    }

    public static void updateArchive(String uuid, ArchiveMetadata metadata, String path, String coverPath,
                                     TapCloudSaveRequestCallback callback) {
        File dir = playerDir(callback);
        if (dir == null) return;
        File archive = new File(dir, uuid);
        if (!new File(archive, "meta.json").isFile()) {
            callback.onRequestError(404, "archive not found: " + uuid);
            return;
        }
        ArchiveData data = write(archive, metadata, path, callback);
        if (data != null) callback.onArchiveUpdated(data);
    }

    public static void getArchiveData(String uuid, String fileId, TapCloudSaveRequestCallback callback) {
        File dir = playerDir(callback);
        if (dir == null) return;
        File file = new File(new File(dir, uuid), fileId);
        if (fileId.contains("/") || !file.isFile()) {
            callback.onRequestError(404, "archive file not found: " + uuid + "/" + fileId);
            return;
        }
        try {
            callback.onArchiveDataResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            callback.onRequestError(400, String.valueOf(e.getMessage()));
        }
    }

    private static ArchiveData read(File archive) throws Exception {
        byte[] meta = Files.readAllBytes(new File(archive, "meta.json").toPath());
        return new ArchiveData(new JSONObject(new String(meta, StandardCharsets.UTF_8)));
    }

    /** Copies the save file in under a new file id, replacing the archive's old one. */
    private static ArchiveData write(File archive, ArchiveMetadata metadata, String path,
                                     TapCloudSaveRequestCallback callback) {
        try {
            byte[] content = Files.readAllBytes(new File(path).toPath());
            File[] old = archive.listFiles();
            if (old != null) for (File f : old) f.delete();
            archive.mkdirs();
            String fileId = UUID.randomUUID().toString();
            Files.write(new File(archive, fileId).toPath(), content);
            ArchiveData data = ArchiveData.of(archive.getName(), fileId, metadata, content.length);
            Files.write(new File(archive, "meta.json").toPath(),
                    data.json().toString().getBytes(StandardCharsets.UTF_8));
            return data;
        } catch (Exception e) {
            callback.onRequestError(400, "cannot read save file: " + e.getMessage());
            return null;
        }
    }
}
