/*
 * Drives FloatingBarService directly. @Before creates it, takes the first view it added to the
 * window manager as the card, and waits until row 1 shows the newest fixture title, so every test
 * starts after the first fetch. Views are looked up by resource name, rows are numbered from 1
 * with row 0 hidden, and card bounds are read back from the service's shared preferences. The
 * tests cover the foreground notification and rows, the periodic refresh that marks new and seen
 * rows, favorites against the stub server, dragging and resizing, and tap, share and close.
 */
package com.belvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvadex.app.floating.FloatingBarService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingBarTest extends AppTestBase {
    /**
     * Title expected in row 1 after the first fetch from timeline.json.
     */
    private static final String NEWEST = "数字人民币试点范围继续扩大";
    private ServiceController<FloatingBarService> controller;
    private View card;
    private WindowManager.LayoutParams window;

    @Before
    public void startCard() throws Exception {
        controller = Robolectric.buildService(FloatingBarService.class).create();
        card = ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        window = (WindowManager.LayoutParams) card.getLayoutParams();
        assertTrue(until(() -> NEWEST.equals(title(1).getText().toString())));
    }

    @After
    public void stopCard() {
        controller.destroy();
    }

    /**
     * Ids are resolved by name at run time, so names such as floating_title_3 can be built from a
     * row number.
     */
    private View view(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return card.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
    }

    private TextView title(int row) {
        return (TextView) view("floating_title_" + row);
    }

    /**
     * The preferences file the service writes bounds to after a drag or a resize, under the keys
     * x, y, width and height.
     */
    private SharedPreferences bounds() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("allnet_floating_prefs", Context.MODE_PRIVATE);
    }

    /**
     * One down, one move and one up from the same start point, so the gesture has exactly one move
     * of (dx, dy) before release.
     */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void firstFetchFillsTwentyRowsUnderNotification() throws Exception {
        assertEquals("全网热点悬浮卡片运行中",
                shadowOf(shadowOf(controller.get()).getLastForegroundNotification()).getContentTitle().toString());
        assertTrue(((TextView) view("floating_tv_update_time")).getText().toString().matches("\\d\\d:\\d\\d 更新"));
        // Row 0 stays hidden while row 20 is shown, so the first fetch fills rows 1 to 20.
        assertEquals(View.GONE, view("floating_item_0").getVisibility());
        assertEquals(View.VISIBLE, view("floating_item_20").getVisibility());
        assertEquals("全国主要江河进入枯水期", title(3).getText().toString());
    }

    @Test
    public void newerItemSlidesInFreshAndOlderRowsTurnSeen() throws Exception {
        File timeline = new File(data, "timeline.json");
        JSONArray items = new JSONArray(new String(Files.readAllBytes(timeline.toPath()), StandardCharsets.UTF_8));
        // Appended at the end of the fixture array, yet the test expects it in row 1 after the
        // next refresh.
        items.put(new JSONObject().put("id", 2000).put("title", "刚刚发布的热点").put("url", "https://newsportal.example/detail/2000"));
        writeData("timeline.json", items.toString());

        // Advancing the main looper by 60 seconds triggers the periodic refetch, which reads the
        // rewritten file through the stub server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(until(() -> "刚刚发布的热点".equals(title(1).getText().toString())));
        // The new row is bold white, while the former newest row moves to row 2 and turns grey
        // (0xFFB0B0B0) as seen.
        assertEquals(Typeface.DEFAULT_BOLD, title(1).getTypeface());
        assertEquals(0xFFFFFFFF, title(1).getCurrentTextColor());
        assertEquals(NEWEST, title(2).getText().toString());
        assertEquals(0xFFB0B0B0, title(2).getCurrentTextColor());
    }

    @Test
    public void favoriteActionTogglesOnServer() throws Exception {
        // A long press opens the action menu for that row, titled with the row's title.
        view("floating_item_1").performLongClick();
        assertEquals(View.VISIBLE, view("floating_action_menu").getVisibility());
        assertEquals(NEWEST, ((TextView) view("floating_menu_title")).getText().toString());
        view("floating_action_favorite").performClick();
        assertTrue(until(() -> "🌟 已添加到收藏".equals(ShadowToast.getTextOfLatestToast())));
        view("floating_item_1").performLongClick();
        view("floating_action_favorite").performClick();
        assertTrue(until(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast())));
        // With the server stopped, the third favorite toggle fails and shows the network toast.
        server.stop();
        view("floating_item_1").performLongClick();
        view("floating_action_favorite").performClick();
        assertTrue(until(() -> "收藏失败，请检查网络".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void dragMovesCardAndResizeKeepsBounds() {
        // The starting position and size, used to compute the expected values.
        int x = window.x, y = window.y, width = window.width, height = window.height;
        drag(view("floating_header"), 50, 80);
        assertEquals(x + 50, bounds().getInt("x", 0));
        assertEquals(y + 80, bounds().getInt("y", 0));

        // A resize of (1000, 30) keeps the width and grows the height by 30. A resize of (40,
        // -1000) then grows the width by 40 and keeps the height. A change that would push one
        // axis out of range leaves that axis as it was, while the other axis still applies.
        drag(view("floating_resize_handle"), 1000, 30);
        assertEquals(width, bounds().getInt("width", 0));
        assertEquals(height + 30, bounds().getInt("height", 0));
        drag(view("floating_resize_handle"), 40, -1000);
        assertEquals(width + 40, window.width);
        assertEquals(height + 30, window.height);
    }

    @Test
    public void tapOpensAppAtItemShareAndClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A tap starts MainActivity with the item URL as data and its id and title as extras, and
        // posts a history record to the stub server.
        view("floating_item_1").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://newsportal.example/detail/1025", opened.getDataString());
        assertEquals(1025L, opened.getLongExtra("extra_item_id", 0));
        assertEquals(NEWEST, opened.getStringExtra("extra_title"));
        // Records are looked up under the empty key here, because this test sets no login cookie.
        assertTrue(until(() -> !server.history("").isEmpty()));

        view("floating_item_2").performLongClick();
        view("floating_action_share").performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("分享热点", chooser.getStringExtra(Intent.EXTRA_TITLE));

        // The close button makes the service stop itself.
        view("floating_btn_close").performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
