/*
 * Checks how the app routes URLs and handles navigation UI. The main WebView's client chooses per
 * URL between a custom tab, DownloadManager, another app, a level-2 layer and an external layer. A
 * level-2 page can open an external layer, close itself or reload the main page. The external
 * layer's top bar offers the title, a share and open-with menu, and close. Back presses unwind
 * layers, a left-edge fling switches categories, and load errors render local error pages. @Before
 * launches the app and keeps the main WebView and its client.
 */
package com.belvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {
    private static final String THIRD_PARTY = "https://news.example.org/article/1";
    private MainActivity activity;
    private WebView main;
    private WebViewClient client;

    @Before
    public void launchApp() throws Exception {
        activity = launch();
        main = mainWebView(activity);
        client = shadowOf(main).getWebViewClient();
    }

    /**
     * The top bar is the first child of the layer that holds the external WebView. Tests address
     * its children by index: 2 is the title, 3 the menu and 5 close.
     */
    private static ViewGroup topBar(WebView external) {
        return (ViewGroup) ((ViewGroup) external.getParent()).getChildAt(0);
    }

    @Test
    public void mainWebViewRoutesLinksByKind() throws Exception {
        // OAuth URLs leave the WebView for a custom tab, which shows as a VIEW intent carrying the
        // session extra.
        assertTrue(client.shouldOverrideUrlLoading(main, "https://newsportal.example/auth/oauth/github"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://newsportal.example/auth/oauth/github", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // An .apk link on the site is queued with DownloadManager instead of being loaded.
        assertTrue(client.shouldOverrideUrlLoading(main, "https://newsportal.example/download/allnet.apk"));
        assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // Other schemes start a VIEW intent. With checkActivities on and no matching handler, the
        // app shows a toast instead of failing; checking is then turned off again.
        assertTrue(client.shouldOverrideUrlLoading(main, "magnet:?xt=urn:btih:abc"));
        assertEquals("magnet:?xt=urn:btih:abc", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(main, "magnet:?xt=urn:btih:def"));
        assertEquals("未找到支持该下载协议的应用", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).checkActivities(false);

        // Same-site pages open in a level-2 layer. Other hosts open in an external layer whose
        // container and top bar are visible.
        WebView level2 = openLayer(activity, "https://newsportal.example/detail/1001", false);
        assertEquals("https://newsportal.example/detail/1001", shadowOf(level2).getLastLoadedUrl());
        WebView external = openLayer(activity, THIRD_PARTY, true);
        assertEquals(THIRD_PARTY, shadowOf(external).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ((View) external.getParent()).getVisibility());
        assertEquals(View.VISIBLE, topBar(external).getVisibility());

        // 第三方页面只拿到注入脚本用到的 AndroidApp 方法
        Set<String> exposed = new TreeSet<>();
        // Only methods annotated with @JavascriptInterface are callable from page script, so this
        // set is exactly what a third-party page may call.
        for (Method method : shadowOf(external).getJavascriptInterface("AndroidApp").getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) exposed.add(method.getName());
        }
        assertEquals(new TreeSet<>(Arrays.asList("goBack", "saveBase64File", "translateBatch")), exposed);
    }

    @Test
    public void level2OpensThirdPartyClosesOnHomeAndRefreshesOnSkipOnboarding() throws Exception {
        WebView level2 = openLayer(activity, "https://newsportal.example/user/settings", false);
        WebViewClient level2Client = shadowOf(level2).getWebViewClient();
        // From level 2, a third-party link opens an external layer, and a link to the site root
        // closes level 2.
        assertTrue(level2Client.shouldOverrideUrlLoading(level2, THIRD_PARTY));
        assertTrue(until(() -> layerWebView(activity, true) != null));
        assertTrue(level2Client.shouldOverrideUrlLoading(level2, "https://newsportal.example/"));
        assertNull(layerWebView(activity, false));

        level2 = openLayer(activity, "https://newsportal.example/onboarding", false);
        // A root link carrying skip_onboarding is loaded in the main WebView with its query kept.
        shadowOf(level2).getWebViewClient().shouldOverrideUrlLoading(level2, "https://newsportal.example/?skip_onboarding=1");
        assertEquals("https://newsportal.example/?skip_onboarding=1", shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void externalPageTitleCloseAndShareMenu() throws Exception {
        WebView external = openLayer(activity, THIRD_PARTY, true);
        ViewGroup bar = topBar(external);
        shadowOf(external).getWebViewClient().onPageFinished(external, THIRD_PARTY);
        // The title falls back to the host when the page title is null or empty. The expectation
        // is computed the same way, because the shadow may report either.
        String title = external.getTitle() != null && !external.getTitle().isEmpty() ? external.getTitle() : "news.example.org";
        assertEquals(title, ((TextView) bar.getChildAt(2)).getText().toString());

        bar.getChildAt(3).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("页面操作", shadowOf(menu).getTitle().toString());
        // Item 0 shares the page; the send text ends with a newline and the page URL.
        shadowOf(menu).clickOnItem(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + THIRD_PARTY));

        // 关闭：回到历史中最近的本站页面，没有则关闭外部层
        shadowOf(external).pushEntryToHistory(THIRD_PARTY);
        shadowOf(external).pushEntryToHistory("https://newsportal.example/");
        shadowOf(external).pushEntryToHistory("https://news.example.org/article/2");
        // The history runs third-party article, site root, article 2, with article 2 current. The
        // first close steps back to the site root and keeps the layer. The second close starts on
        // the root, finds no site page before it and removes the layer.
        bar.getChildAt(5).performClick();
        android.webkit.WebBackForwardList history = external.copyBackForwardList();
        assertEquals("https://newsportal.example/", history.getItemAtIndex(history.getCurrentIndex()).getUrl());
        assertNotNull(layerWebView(activity, true));
        bar.getChildAt(5).performClick();
        assertNull(layerWebView(activity, true));
    }

    @Test
    public void openWithOtherAppListsBrowsersOrFallsBackToSystem() throws Exception {
        WebView external = openLayer(activity, THIRD_PARTY, true);
        topBar(external).getChildAt(3).performClick();
        // Item 1 with no browser installed falls straight back to a plain system VIEW intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent system = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(THIRD_PARTY, system.getDataString());

        // Registers a browser with a browsable https filter and a launcher filter, so the app
        // lists it in its selector.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, view);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(browser, launcher);

        topBar(external).getChildAt(3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择应用打开", shadowOf(selector).getTitle().toString());
        // The selector holds the registered browser plus the trailing "other apps" entry. Picking
        // item 0 targets that browser's package explicitly.
        assertEquals(2, shadowOf(selector).getItems().length);
        assertEquals("其他应用...", shadowOf(selector).getItems()[1].toString());
        shadowOf(selector).clickOnItem(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.browser", opened.getComponent().getPackageName());
        assertEquals(THIRD_PARTY, opened.getDataString());
    }

    @Test
    public void backClosesExternalThenLevel2ThenGoesBackInMain() throws Exception {
        openLayer(activity, "https://newsportal.example/detail/1001", false);
        openLayer(activity, THIRD_PARTY, true);
        // Each back press unwinds one level: the external layer first, then level 2, and then the
        // main WebView's history, which is used only when it can go back.
        activity.onBackPressed();
        assertNull(layerWebView(activity, true));
        assertNotNull(layerWebView(activity, false));
        activity.onBackPressed();
        assertNull(layerWebView(activity, false));
        shadowOf(main).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(main).getGoBackInvocations());
    }

    /**
     * Touch down at x 10 near the left edge, then move right to x 400 within 40 ms with about 4 px
     * of vertical drift.
     */
    private void flingFromLeftEdge() {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 402, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 404, 0));
    }

    @Test
    public void edgeFlingSwitchesCategoryOnHomeButNotOnSubscriptions() throws Exception {
        // canGoBack is true, yet on the subscriptions page the fling neither switches category nor
        // goes back.
        shadowOf(main).setCanGoBack(true);
        main.loadUrl("https://newsportal.example/subscriptions");
        flingFromLeftEdge();
        assertFalse(RecordingWebView.ran(main, "#mobileCategoryTabs"));
        assertEquals(0, shadowOf(main).getGoBackInvocations());

        main.loadUrl("https://newsportal.example");
        flingFromLeftEdge();
        // On the home page the fling moves the active category index by -1.
        assertTrue(RecordingWebView.ran(main, "var newIndex = activeIndex + -1;"));
    }

    /**
     * A minimal request marked as main frame, so the client treats the failure as the page's own.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void errorPagesForHttpNetworkAndSslErrors() throws Exception {
        // A 502 on the main frame replaces the page with local HTML that shows the status code.
        client.onReceivedHttpError(main, mainFrame("https://newsportal.example/"),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        assertTrue(shadowOf(main).getLastLoadDataWithBaseURL().data.contains("服务器响应异常 (502)"));

        client.onReceivedError(main, mainFrame("https://newsportal.example/"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "net::ERR_TIMED_OUT"; }
        });
        // A timeout maps to its own heading.
        assertTrue(shadowOf(main).getLastLoadDataWithBaseURL().data.contains("<h2>网络连接超时</h2>"));

        boolean[] cancelled = {false};
        // SSL errors cancel the load and show a toast. The SslError argument here is null, and the
        // client must still handle it.
        client.onReceivedSslError(main, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("检测到 SSL 证书错误，已停止加载", ShadowToast.getTextOfLatestToast());
    }
}
