/*
 * Robolectric tests of MainActivity driven through the Page helper, whose log lines collect in
 * seen. They cover the system bars being hidden at start and again on focus, starting again over
 * existing app data, back going to the page before the exit dialog, and quit waiting for the
 * page's save before finishing.
 */
package cn.solrivik.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every line Page logs, in order; the tests read the last one.
     */
    private final List<String> seen = new ArrayList<>();
    private Page page;

    @Before
    public void start() {
        page = new Page(seen::add);
    }

    private WindowInsetsController bars() {
        return page.activity.getWindow().getInsetsController();
    }

    /**
     * The bars count as hidden when neither the status bar nor the navigation bar is requested
     * visible and the bars return only transiently on swipe.
     */
    private boolean barsHidden() {
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return (bars().getRequestedVisibleTypes() & bars) == 0
                && bars().getSystemBarsBehavior() == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
    }

    @Test
    public void startsFullscreenAndHidesTheBarsAgainOnFocus() {
        assertTrue(barsHidden());
        bars().show(WindowInsets.Type.systemBars());
        assertFalse(barsHidden());
        page.activity.onWindowFocusChanged(true);
        assertTrue(barsHidden());
    }

    @Test
    public void startsAgainInTheSameAppData() {
        // Destroys the first activity and builds a second one over the same app data, which must
        // still get a bridge and a WebView.
        page.destroy();
        Page again = new Page(seen::add);
        assertNotNull(((MainActivity) again.activity).getBridge());
        assertNotNull(again.webView);
    }

    @Test
    public void backGoesToThePageFirstThenToTheExitDialog() {
        page.back();
        assertEquals("page asked to run: Boolean(window.SolrivikAndroid && window.SolrivikAndroid.handleBack())",
                seen.get(seen.size() - 1));
        page.reply("true");                       // the page handled it
        assertFalse(seen.get(seen.size() - 1).startsWith("dialog"));

        page.back();
        page.reply("false");                      // no handler in the page
        assertEquals("dialog 退出游戏？ / 当前进度会在退出前保存。 [继续玩] [退出]", seen.get(seen.size() - 1));
        // The bars are shown first, so the check after the tap proves that dismissing the dialog
        // hides them again.
        bars().show(WindowInsets.Type.systemBars());
        assertTrue(page.tap("继续玩"));
        assertTrue(barsHidden());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void quitSavesThenFinishes() {
        page.back();
        // A null reply counts as no handler in the page, so the exit dialog appears.
        page.reply("null");
        assertTrue(page.tap("退出"));
        assertEquals("page asked to run: window.SolrivikAndroid && window.SolrivikAndroid.save()",
                seen.get(seen.size() - 1));
        assertFalse(page.activity.isFinishing());  // finishes only once the save has run
        page.reply("null");
        assertTrue(page.activity.isFinishing());
    }
}
