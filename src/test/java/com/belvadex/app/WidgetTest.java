/*
 * Robolectric tests for the hot news home screen widget. Adding a widget must fill its five title
 * rows and an update time. The bridge's pinWidget must either ask the system to pin the widget or,
 * where pinning is unsupported, explain the manual steps in a toast.
 */
package com.belvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.belvadex.app.widget.HotNewsWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase {

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    private static String text(int widgetId, int viewId) {
        return ((TextView) widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void addedWidgetIsFilledWithNewestFive() throws Exception {
        int id = widgets().createWidget(HotNewsWidgetProvider.class, R.layout.widget_hot_news);
        // The rows fill asynchronously, so the test waits on row 0 before checking row 4 directly.
        assertTrue(until(() -> "数字人民币试点范围继续扩大".equals(text(id, R.id.widget_title_0))));
        assertEquals("城市更新行动推进 老旧小区改造加速", text(id, R.id.widget_title_4));
        // Expects a two-digit clock time followed by 更新, such as "09:05 更新".
        assertTrue(text(id, R.id.widget_update_time).matches("\\d\\d:\\d\\d 更新"));
    }

    @Test
    public void pinWidgetRequestsPinOrExplainsManualSteps() throws Exception {
        MainActivity activity = launch();
        widgets().setRequestPinAppWidgetSupported(true);
        // pinWidget is called through the main WebView's bridge, the same path the page uses.
        androidApp(mainWebView(activity)).pinWidget();
        assertTrue(until(() -> "请在系统提示中点击【添加】放至桌面".equals(ShadowToast.getTextOfLatestToast())));

        // Turns off pin support on the same manager to reach the branch that explains the manual
        // steps.
        widgets().setRequestPinAppWidgetSupported(false);
        androidApp(mainWebView(activity)).pinWidget();
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast().contains("选择【微件/小组件】")));
    }
}
