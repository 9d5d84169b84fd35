/*
 * Shared base for the Robolectric tests. Before each test it copies fixture JSON into a temporary
 * folder, writes a version.json and serves that folder from a StubServer, which is stopped
 * afterward. launch starts MainActivity through StartApp and waits until the main WebView's parent
 * holds at least four children. Helpers then find layer WebViews by their view structure, open a
 * layer the way a link tap would, and reach the AndroidApp JavaScript interface. Tests change the
 * served data through writeData, because the server reads from data.
 */
package com.belvadex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belvadex.stubs.StartApp;
import com.belvadex.stubs.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;

/** 测试共用：替身服务器（数据复制到临时目录）与按启动入口的方式启动应用 */
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected StubServer server;
    protected File data;

    @Before
    public void startStubServer() throws Exception {
        data = tmp.newFolder("data");
        // The fixtures are copied so that writeData can overwrite them per test without changing
        // stubs/data.
        for (String name : new String[]{"timeline.json", "tmt-keys.json"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
        }
        // The default serves version code 1. LaunchTest overwrites it with 2 to trigger the update
        // dialog.
        writeData("version.json", "{\"version_code\":1,\"download_url\":\"https://newsportal.example/download/app.apk\"}");
        server = new StubServer(data);
        server.start();
    }

    @After
    public void stopStubServer() {
        server.stop();
    }

    protected void writeData(String name, String content) throws Exception {
        Files.write(new File(data, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    protected MainActivity launch(Intent intent) throws Exception {
        MainActivity activity = StartApp.launch(intent);
        // Four children means the activity has added its layer views beside the main WebView. The
        // wait gives up after 3000 ms.
        StartApp.runUntil(() -> layers(activity).getChildCount() >= 4, 3000);
        return activity;
    }

    protected MainActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 5000 ms and returns runUntil's result, which callers assert.
        return StartApp.runUntil(condition, 5000);
    }

    protected static void run(long millis) throws InterruptedException {
        // The condition is never true, so this simply advances for the full duration.
        StartApp.runUntil(() -> false, millis);
    }

    protected static WebView mainWebView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** 主 WebView 所在的层容器：加载屏、外部页容器、进度条、二级页容器都加在这里 */
    protected static ViewGroup layers(MainActivity activity) {
        return (ViewGroup) mainWebView(activity).getParent();
    }

    /** 某个层（外部页或二级页）里的 WebView；没有则为 null */
    protected static WebView layerWebView(MainActivity activity, boolean external) {
        // Skips non-group children and the main WebView. A layer whose first child is not a
        // WebView is treated as having a top bar, which marks the external layer; level-2 layers
        // start with their WebView. Returns the first match in child order.
        ViewGroup parent = layers(activity);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child instanceof ViewGroup) || child == mainWebView(activity)) continue;
            ViewGroup layer = (ViewGroup) child;
            boolean hasTopBar = layer.getChildCount() > 0 && !(layer.getChildAt(0) instanceof WebView);
            for (int j = 0; j < layer.getChildCount(); j++) {
                if (layer.getChildAt(j) instanceof WebView && hasTopBar == external) return (WebView) layer.getChildAt(j);
            }
        }
        return null;
    }

    /** 主页面中点开一个链接，等它的层建好，并像网页引擎那样通知页面已提交 */
    protected static WebView openLayer(MainActivity activity, String url, boolean external) throws Exception {
        WebView main = mainWebView(activity);
        // The main client must claim the URL by returning true, meaning the app handles it instead
        // of loading it in the main WebView.
        assertTrue(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, url));
        assertTrue(until(() -> layerWebView(activity, external) != null));
        WebView layer = layerWebView(activity, external);
        shadowOf(layer).getWebViewClient().onPageCommitVisible(layer, url);
        return layer;
    }

    protected static MainActivity.WebAppInterface androidApp(WebView webView) {
        return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidApp");
    }
}
