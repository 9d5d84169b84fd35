/*
 * Exercises the AndroidApp bridge and the download listener of a freshly launched main WebView.
 * The tests cover downloads by URL kind, share, clipboard and theme, logout, auth-status changes
 * and the floating bar toggle. Effects are read back through Robolectric shadows: queued
 * DownloadManager requests, started intents and services, toasts, the clipboard, and scripts
 * recorded by RecordingWebView.
 */
package com.belvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.belvadex.app.floating.FloatingBarService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest extends AppTestBase {
    /**
     * A cookie attribute with an expiry far ahead, so CookieManager keeps the cookie and returns
     * it on lookup.
     */
    private static final String FUTURE = "; Expires=Fri, 01 Jan 2100 00:00:00 GMT";
    private MainActivity activity;
    private WebView main;

    @Before
    public void launchApp() throws Exception {
        activity = launch();
        main = mainWebView(activity);
    }

    @Test
    public void downloadsByUrlKind() throws Exception {
        // Covers three URL kinds. http(s) downloads are queued with DownloadManager, carrying the
        // site cookie and the user agent as headers. data: URLs are decoded and written straight
        // to the public Downloads folder. blob: URLs are read by injected script, which passes
        // base64 back through saveBase64File.
        DownloadListener downloads = shadowOf(main).getDownloadListener();
        CookieManager.getInstance().setCookie("https://files.example.net", "sid=abc" + FUTURE);
        downloads.onDownloadStart("https://files.example.net/docs/report.pdf?v=2", "TestAgent/1.0", null, "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // The title is the last path segment with the query dropped: "report.pdf?v=2" becomes
        // "report.pdf".
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent/1.0")));

        downloads.onDownloadStart("data:text/plain;base64,5L2g5aW9LCBkYXRh", "TestAgent/1.0", null, "text/plain", 12);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Only one file exists at this point, so saved[0] is the data: download. The http download
        // was only queued, not written.
        assertEquals(1, saved.length);
        assertEquals("你好, data", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        // The leading "../../" must not escape the folder: the file is expected beside the earlier
        // download under the plain name escape.txt.
        androidApp(main).saveBase64File("data:text/plain;base64,5L2g5aW9", "text/plain", "../../escape.txt");
        assertEquals("你好", new String(Files.readAllBytes(new File(saved[0].getParentFile(), "escape.txt").toPath()), "UTF-8"));

        downloads.onDownloadStart("blob:https://newsportal.example/5f0c", "TestAgent/1.0", null, "application/zip", 0);
        // The injected XHR must target the exact blob URL, and its result must be handed to
        // saveBase64File with the blob's type.
        assertTrue(RecordingWebView.ran(main, "xhr.open('GET', 'blob:https://newsportal.example/5f0c', true);"));
        assertTrue(RecordingWebView.ran(main, "window.AndroidApp.saveBase64File(base64data, blob.type"));
        assertEquals("正在准备下载...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareCopyAndThemeCalls() throws Exception {
        MainActivity.WebAppInterface app = androidApp(main);
        // Shares through a chooser that wraps a send intent; its text is the title and the URL on
        // two lines.
        app.share("标题", "https://newsportal.example/detail/1001");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("标题\nhttps://newsportal.example/detail/1001", send.getStringExtra(Intent.EXTRA_TEXT));

        app.copyToClipboard("复制这段");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制这段", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        app.setTheme("dark");
        // The theme reaches the page asynchronously, so the test waits for the recorded script,
        // where the name appears as a JSON string literal.
        assertTrue(until(() -> RecordingWebView.ran(main, "document.documentElement.setAttribute('data-theme', \"dark\")")));
    }

    @Test
    public void logoutClearsTokenAndReloadsHome() throws Exception {
        main.loadUrl("https://newsportal.example/me");
        androidApp(main).logout();
        // Logout reloads the site root asynchronously, hence the wait.
        assertTrue(until(() -> "https://newsportal.example".equals(shadowOf(main).getLastLoadedUrl())));
        // Robolectric 的 CookieManager 不处理过期的 Set-Cookie，这里看页面存储里的 token 被清掉
        assertTrue(RecordingWebView.ran(main, "localStorage.removeItem('token')"));
    }

    @Test
    public void authChangeClosesLevel2OnceHomeHasFinished() throws Exception {
        WebView level2 = openLayer(activity, "https://newsportal.example/login", false);
        androidApp(level2).notifyAuthStatusChanged();
        // After 300 ms the main page has been reloaded, but the level-2 layer stays until the main
        // client reports the page finished. Only then does the layer disappear.
        run(300);
        assertEquals("https://newsportal.example", shadowOf(main).getLastLoadedUrl());
        assertNotNull(layerWebView(activity, false));
        shadowOf(main).getWebViewClient().onPageFinished(main, "https://newsportal.example");
        assertNull(layerWebView(activity, false));
    }

    @Test
    public void floatingBarToggleChecksPermissionThenStartsAndStops() throws Exception {
        // Without overlay permission, the toggle opens the system permission screen and shows a
        // toast instead of starting the service.
        ShadowSettings.setCanDrawOverlays(false);
        androidApp(main).toggleFloatingBar();
        run(100);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请开启【显示在其他应用上层】权限"));

        ShadowSettings.setCanDrawOverlays(true);
        androidApp(main).toggleFloatingBar();
        run(100);
        assertEquals(FloatingBarService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Creating the service makes it count as running, so the next toggle stops it instead of
        // starting it again. It is destroyed at the end of the test.
        ServiceController<FloatingBarService> running = Robolectric.buildService(FloatingBarService.class).create();
        androidApp(main).toggleFloatingBar();
        run(100);
        assertEquals(FloatingBarService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals("热点悬浮窗已关闭", ShadowToast.getTextOfLatestToast());
        running.destroy();
    }
}
