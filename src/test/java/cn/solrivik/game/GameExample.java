package cn.solrivik.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric and plays the page and the player from a script file
 * (-Dscript=examples/...), printing every answer the page receives and every dialog shown.
 * Script lines: "call Plugin.method {json}" ("$key" in the JSON stands for that key of the latest
 * answer's data that had it), "back", "js <value>" (the page's answer to the script it
 * was asked to run), "tap <text>", "pause", "resume", "wait <ms>", "shot <file.png>".
 * A first line "godot" plays the Godot host instead, for the plugin the manifest names: calls go to
 * it as "call Module.method {json}", and it prints every signal; "pick <file>" (or "pick" alone to
 * cancel) answers the system document picker, "destroy" ends the activity, "dir <name>" makes a
 * directory in the app's data dir (as an earlier version of the app left it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")));
        boolean godot = lines.stream().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .findFirst().orElse("").equals("godot");
        Page page = new Page(s -> System.out.println("  <- " + s), godot);
        JSONObject last = new JSONObject();   // "$key" in a call's JSON takes the latest answer's value of it
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String arg = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "call": {
                    String[] parts = arg.split(" ", 2);
                    int dot = parts[0].indexOf('.');
                    String options = parts.length > 1 ? parts[1] : "{}";
                    for (String key : last.keySet()) if (!key.isEmpty()) options = options.replace("$" + key, last.optString(key));
                    String id = dot < 0 ? page.send(parts[0], "", options)
                            : page.send(parts[0].substring(0, dot), parts[0].substring(dot + 1), options);
                    if (parts[0].endsWith(".addListener")) {
                        page.pump(50);
                        break;
                    }
                    JSONObject answer = page.answer(id);
                    if (answer == null) {
                        System.out.println("  (no answer yet)");
                    } else if (answer.has("data")) {
                        JSONObject data = answer.getJSONObject("data");
                        for (String key : data.keySet()) last.put(key, data.get(key));
                    }
                    break;
                }
                case "back": page.back(); break;
                case "js": page.reply(arg); break;
                case "tap": if (!page.tap(arg)) System.out.println("  (nothing to tap: " + arg + ")"); break;
                case "dir": new File(page.activity.getDataDir(), arg).mkdirs(); break;
                case "godot": break;
                case "pause": page.pause(); break;
                case "resume": page.resume(); break;
                case "destroy": page.destroy(); break;
                case "pick": page.pick(arg.isEmpty() ? null : arg); break;
                case "wait": page.advance(Long.parseLong(arg)); break;
                case "shot": shot(page, arg); break;
                default: System.out.println("  (unknown step)");
            }
        }
        System.out.println("activity finishing: " + page.activity.isFinishing());
    }

    /** Draws the shown dialog, or else the activity's window, into a PNG. */
    private static void shot(Page page, String file) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : page.top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
