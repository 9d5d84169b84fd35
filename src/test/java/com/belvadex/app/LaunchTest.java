/*
 * Covers what MainActivity does on start for each entry path. These are the launcher start with
 * its loading screen and layers, the version check against version.json, history posting from item
 * extras, the allnet deep links for clearing cookies and for OAuth login, https deep links, and
 * the menu items injected into the page. Each test launches through AppTestBase.launch, sometimes
 * with a custom intent or rewritten server data. It then checks the WebView shadow, cookies,
 * toasts, dialogs and RecordingWebView's script log.
 */
package com.belvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void launchShowsSiteWithLoadingScreenLayersAndBridge() throws Exception {
        MainActivity activity = launch();
        WebView webView = mainWebView(activity);
        assertEquals("https://newsportal.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(androidApp(webView));

        ViewGroup layers = layers(activity);
        View loading = null, external = null, progress = null;
        // Layers are told apart by class: the FrameLayout is the loading screen, the LinearLayout
        // the external-page container and the ProgressBar the progress bar.
        for (int i = 0; i < layers.getChildCount(); i++) {
            View child = layers.getChildAt(i);
            if (child instanceof FrameLayout) loading = child;
            if (child instanceof LinearLayout) external = child;
            if (child instanceof ProgressBar) progress = child;
        }
        // Right after launch only the loading screen is visible; the external container and the
        // progress bar are hidden.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, external.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // 页面提交后加载屏隐藏
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "https://newsportal.example");
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void newerVersionShowsDialogAndRedDotInUserMenu() throws Exception {
        // Version code 2 is above the default 1, so launch must show the update dialog and put the
        // red-dot color into the page.
        writeData("version.json", "{\"version_code\":2,\"download_url\":\"https://newsportal.example/download/app.apk\"}");
        MainActivity activity = launch();
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("🚀 发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // #ff4d4f marks the red dot. userMenuItemsInjectedAfterPageFinished asserts its absence at
        // version 1.
        assertTrue(RecordingWebView.ran(mainWebView(activity), "#ff4d4f"));
    }

    @Test
    public void manualCheckToastsLatestVersionOrNetworkFailure() throws Exception {
        MainActivity activity = launch();
        androidApp(mainWebView(activity)).checkUpdateManual();
        // With version 1 served, a manual check toasts the current version name and opens no
        // dialog.
        assertTrue(until(() -> "已是最新版本 (v1.1.1)".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Stopping the server makes the next check fail with the network toast.
        server.stop();
        androidApp(mainWebView(activity)).checkUpdateManual();
        assertTrue(until(() -> "检查版本失败，请检查网络".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void historyFromIntentExtrasReachesServerAndPage() throws Exception {
        // A token cookie, so the posted history is filed under u1.
        CookieManager.getInstance().setCookie("https://newsportal.example", "token=u1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://newsportal.example/detail/1001"))
                .putExtra("extra_item_id", 1001L)
                .putExtra("extra_title", "国家统计局发布11月居民消费价格数据")
                .putExtra("extra_url", "https://newsportal.example/detail/1001")
                .putExtra("extra_image_url", "data:image/png;base64,iVBORw0KGgo=");
        MainActivity activity = launch(intent);
        // BridgeActivity.load() 也会把启动意图交给 onNewIntent，所以同一条历史会到两次
        assertTrue(until(() -> !server.history("u1").isEmpty()));
        // The first record is checked. Its image_url is expected to be empty even though a data:
        // image was passed in the extras.
        JSONObject posted = server.history("u1").get(0);
        assertEquals(1001, posted.getLong("item_id"));
        assertEquals("国家统计局发布11月居民消费价格数据", posted.getString("title"));
        assertEquals("https://newsportal.example/detail/1001", posted.getString("url"));
        assertEquals("", posted.getString("image_url"));
        // The page also receives the entry through window.saveBrowsingHistory.
        assertTrue(RecordingWebView.ran(mainWebView(activity), "window.saveBrowsingHistory(id, t, u, img)"));
    }

    @Test
    public void clearCookiesDeepLinkClearsAndReloadsHome() throws Exception {
        CookieManager.getInstance().setCookie("https://newsportal.example", "token=old; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        // The clear_cookies link removes the site cookies, clears the WebView cache, reloads the
        // site root and shows a toast.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("allnet://special/clear_cookies")));
        assertEquals("缓存已清理并修复", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://newsportal.example"));
        assertTrue(shadowOf(mainWebView(activity)).wasClearCacheCalled());
        assertEquals("https://newsportal.example", shadowOf(mainWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void oauthDeepLinkSetsLoginCookiesAndEmptyTokenIsIgnored() throws Exception {
        // An empty token must leave the site's cookies unset.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("allnet://oauth?token=")));
        assertNull(CookieManager.getInstance().getCookie("https://newsportal.example"));

        // A second launch in the same test; this one carries a real token.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("allnet://oauth?token=T42")));
        String cookies = CookieManager.getInstance().getCookie("https://newsportal.example");
        // Login sets both token and logged_in cookies and stores the token in the page's
        // localStorage.
        assertTrue(cookies.contains("token=T42") && cookies.contains("logged_in=1"));
        assertTrue(RecordingWebView.ran(mainWebView(activity), "localStorage.setItem('token', \"T42\")"));
    }

    @Test
    public void httpsDeepLinkOpensItsLayerAfterDelay() throws Exception {
        // An https deep link opens in a level-2 layer, but not immediately: the layer is absent
        // right after launch and appears within until's wait.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://newsportal.example/detail/1003")));
        assertNull(layerWebView(activity, false));
        assertTrue(until(() -> layerWebView(activity, false) != null));
        assertEquals("https://newsportal.example/detail/1003", shadowOf(layerWebView(activity, false)).getLastLoadedUrl());
    }

    @Test
    public void userMenuItemsInjectedAfterPageFinished() throws Exception {
        MainActivity activity = launch();
        WebView webView = mainWebView(activity);
        // The menu items are injected only after onPageFinished, and at version 1 without the red
        // dot.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://newsportal.example");
        assertTrue(RecordingWebView.ran(webView, "<span>桌面悬浮条</span>"));
        assertTrue(RecordingWebView.ran(webView, "<span>检查更新</span>"));
        assertFalse(RecordingWebView.ran(webView, "#ff4d4f"));
    }
}
