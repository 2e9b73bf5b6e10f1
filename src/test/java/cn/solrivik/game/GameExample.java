package cn.solrivik.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric and plays the page and the player from a script file
 * (-Dscript=examples/...), printing every answer the page receives and every dialog shown.
 * Script lines: "call Plugin.method {json}" ("$key" in the JSON stands for that key of the last
 * answer's data), "back", "js <value>" (the page's answer to the script it
 * was asked to run), "tap <button text>", "pause", "resume", "wait <ms>", "shot <file.png>".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {

    @Test
    public void run() throws Exception {
        Page page = new Page(s -> System.out.println("  <- " + s));
        JSONObject last = new JSONObject();   // "$key" in a call's JSON takes this value of the last answer
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split(" ", 2);
            String arg = w.length > 1 ? w[1].trim() : "";
            switch (w[0]) {
                case "call": {
                    String[] p = arg.split(" ", 2);
                    int dot = p[0].indexOf('.');
                    String options = p.length > 1 ? p[1] : "{}";
                    for (String key : last.keySet()) options = options.replace("$" + key, last.optString(key));
                    String id = page.send(p[0].substring(0, dot), p[0].substring(dot + 1), options);
                    if (p[0].endsWith(".addListener")) {
                        page.pump(50);
                    } else if (page.answer(id) != null && page.answer(id).has("data")) {
                        last = page.answer(id).getJSONObject("data");
                    }
                    break;
                }
                case "back": page.back(); break;
                case "js": page.reply(arg); break;
                case "tap": if (!page.tap(arg)) System.out.println("  (no button " + arg + ")"); break;
                case "pause": page.controller.pause(); page.pump(50); break;
                case "resume": page.controller.resume(); page.pump(50); break;
                case "wait": page.advance(Long.parseLong(arg)); break;
                case "shot": shot(page, arg); break;
                default: System.out.println("  (unknown step)");
            }
        }
        System.out.println("activity finishing: " + page.activity.isFinishing());
    }

    /** Draws the shown dialog, or else the activity's window, into a PNG. */
    private static void shot(Page page, String file) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.getWindow().getDecorView() : page.activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + file + " " + b.getWidth() + "x" + b.getHeight());
    }
}
