/*
 * Takes a PNG sent as base64 (optionally wrapped in a data URL) through the savePng op and saves
 * it into a Pictures subfolder so the system gallery can show it. Checks run in a fixed order:
 * file name pattern, base64 decoding, the first two PNG signature bytes, then a 20 MB cap. Each
 * failed check rejects the call and returns before storage is touched. On API 29+ the bytes go
 * through a pending MediaStore entry. Older devices need the storage write permission and get a
 * plain file. Any exception thrown while writing becomes a WRITE_FAILED rejection.
 */
package cn.solrivik.game.godot;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 图片插件 SolrivikPhoto，只有一个方法 savePng。
 *
 * 传一张 PNG 的 base64（或整段 dataURL），
 * 写进「图片/猫田小日子」，系统相册里就看得到。
 *
 *     传入 → { name, data }
 *     返回 → { name, folder, uri, size }
 *
 * API 29+ 走 MediaStore，不用任何权限；更老的机器需要存储写权限。
 */
final class PhotoModule extends Module {

    /** 限制文件名只能是 [字母数字_-] + .png，防止路径注入。 */
    static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_\\-]{1,80}\\.png$");

    /**
     * Other modules look a module up by this string through host.module.
     */
    @Override
    String name() {
        return "SolrivikPhoto";
    }

    @Override
    void call(String op, Call call) {
        // Only savePng exists; any other op is rejected with UNIMPLEMENTED.
        if ("savePng".equals(op)) savePng(call);
        else call.reject("SolrivikPhoto 没有方法 " + op, "UNIMPLEMENTED");
    }

    private void savePng(Call call) {
        // A missing name becomes an empty string, which fails NAME, so the call is rejected with
        // BAD_NAME.
        String fileName = call.getString("name", "");
        String dataUrl = call.getString("data", "");

        // ── 校对文件名
        if (!NAME.matcher(fileName).matches()) {
            call.reject("文件名不合法", "BAD_NAME");
            return;
        }

        // ── 剥掉可能有的 dataURL 前缀「data:image/png;base64,」
        int comma = dataUrl.indexOf(',');
        // For "data:image/png;base64,iVBOR…" only the text after the first comma is kept. A string
        // that does not start with "data:" is decoded whole, even if it contains a comma.
        String base64 = (dataUrl.startsWith("data:") && comma >= 0)
                ? dataUrl.substring(comma + 1) : dataUrl;

        final byte[] bytes;
        try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input, which
            // this catch turns into BAD_DATA.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            call.reject("图片数据不对", "BAD_DATA");
            return;
        }
        // 只收 PNG —— 检查开头两个字节 89 50
        if (bytes.length < 8 || (bytes[0] & 0xFF) != 0x89 || bytes[1] != 0x50) {
            call.reject("图片数据不对", "BAD_DATA");
            return;
        }
        // The 20 * 1024 * 1024 = 20,971,520 byte limit applies to the decoded bytes, not to the
        // longer base64 text.
        if (bytes.length > 20 * 1024 * 1024) {         // 20MB 顶格
            call.reject("图片数据不对", "BAD_DATA");
            return;
        }

        // If this returns null, the first use of activity throws inside the try below, and the
        // call ends as WRITE_FAILED.
        Activity activity = host.activity();
        try {
            // uri is added to this object only after the bytes are written, just before resolve.
            JSONObject ok = new JSONObject();
            ok.put("name", fileName);
            ok.put("folder", "图片/猫田小日子");
            ok.put("size", bytes.length);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // ── API 29+：走 MediaStore，系统相册里一搜就有
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/猫田小日子");
                // IS_PENDING = 1 keeps the new entry hidden from other apps until it is cleared
                // after the write.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                Uri item = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // insert reports failure by returning null rather than throwing, so that case is
                // rejected here.
                if (item == null) {
                    call.reject("无法创建相册文件", "INSERT_FAILED");
                    return;
                }
                try {
                    OutputStream out = resolver.openOutputStream(item);
                    if (out == null) throw new IOException("openOutputStream null");
                    try {
                        out.write(bytes);
                        out.flush();
                    } finally {
                        // Closing in finally releases the stream even when write throws, before
                        // the catch deletes the entry.
                        out.close();
                    }
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Images.Media.IS_PENDING, 0);
                    // This runs only after the stream is closed, so the image is never visible
                    // half-written.
                    resolver.update(item, done, null, null);
                } catch (Exception e) {
                    // This also runs when the IS_PENDING update fails. The rethrow lets the outer
                    // catch report WRITE_FAILED.
                    resolver.delete(item, null, null);  // 写坏了就删掉，不留半截文件
                    throw e;
                }
                ok.put("uri", item.toString());
            } else {
                // ── 更老的机器：先有写权限才写。
                // 没权限就发起请求，并让用户授权后再点一次保存。
                if (activity.checkSelfPermission(
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    // The permission result is not awaited: this call is rejected at once with
                    // PERMISSION, and the user must trigger savePng again after granting.
                    activity.requestPermissions(
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            7313);
                    call.reject("请允许存储权限后再点一次保存", "PERMISSION");
                    return;
                }
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "猫田小日子");
                // mkdirs runs only when the folder is missing; a false result means it could not
                // be created.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    call.reject("无法创建相册文件夹", "MKDIR_FAILED");
                    return;
                }
                File dst = new File(dir, fileName);
                // FileOutputStream replaces any existing file with the same name in this folder.
                try (FileOutputStream out = new FileOutputStream(dst)) {
                    out.write(bytes);
                }
                ok.put("uri", Uri.fromFile(dst).toString());
            }
            call.resolve(ok);
        } catch (Exception e) {
            // getMessage may be null, which gives the text "写入相册失败：null".
            call.reject("写入相册失败：" + e.getMessage(), "WRITE_FAILED");
        }
    }
}
