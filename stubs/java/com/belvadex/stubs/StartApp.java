package com.belvadex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvadex.app.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * 启动入口，代替安卓设备：Robolectric 充当系统，这里只做设备的那一份——声明已安装的 WebView，
 * 像桌面启动器（或一个链接、悬浮卡片）那样启动 MainActivity，让主线程运行若干秒（其间按空白页面回答
 * 带回调的脚本），再打印屏幕上的内容。
 * 应用访问的外部主机由 StubServer 代答。不是测试：
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *   [-Dapp.data=链接] [-Dapp.extra_item_id=… -Dapp.extra_title=… -Dapp.extra_url=… -Dapp.extra_image_url=…] [-Dapp.seconds=3]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final Set<ValueCallback<String>> ANSWERED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static MainActivity current;

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File("stubs/data"));
        server.start();
        try {
            Intent intent;
            String data = System.getProperty("app.data");
            if (data == null) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            }
            String itemId = System.getProperty("app.extra_item_id");
            if (itemId != null) intent.putExtra("extra_item_id", Long.parseLong(itemId));
            for (String extra : new String[]{"extra_title", "extra_url", "extra_image_url"}) {
                if (System.getProperty("app." + extra) != null) intent.putExtra(extra, System.getProperty("app." + extra));
            }
            MainActivity activity = launch(intent);
            runUntil(() -> false, Long.getLong("app.seconds", 3) * 1000);
            System.out.println(screen(activity));
        } finally {
            server.stop();
        }
    }

    /** 设备的一份：声明已安装的系统 WebView，然后启动 MainActivity */
    public static MainActivity launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A device matches the intent against apps' intent filters and may offer a chooser. Here
        // setClass sends it to MainActivity whatever its action or data.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        current = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return current;
    }

    /** 设备上的网页引擎会回答带回调的 evaluateJavascript；这里按空白页面回答（没有 data-theme，结果为空串） */
    private static void answerScripts(View view) {
        if (view instanceof WebView) {
            // A real engine answers every evaluateJavascript callback, but the shadow keeps only
            // the last one per WebView. An earlier script that is followed by another before the
            // next poll never gets an answer here.
            ValueCallback<String> callback = shadowOf((WebView) view).getLastEvaluatedJavascriptCallback();
            if (callback != null && ANSWERED.add(callback)) callback.onReceiveValue("\"\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) answerScripts(((ViewGroup) view).getChildAt(i));
        }
    }

    /** 让主线程与后台线程一同运行，直到条件成立或时间用完 */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            if (current != null) answerScripts(current.getWindow().getDecorView());
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder("===== 屏幕 =====\n");
        describe(activity.getWindow().getDecorView(), sb);
        // On a device a toast disappears after its duration, but here the latest toast's text is
        // still reported however long ago it was shown.
        if (ShadowToast.getTextOfLatestToast() != null) sb.append("提示: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("对话框: ").append(shadowOf(dialog).getTitle()).append('\n');
            CharSequence[] items = dialog.getListView() != null ? shadowOf(dialog).getItems() : null;
            for (int i = 0; items != null && i < items.length; i++) sb.append("  - ").append(items[i]).append('\n');
        }
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view instanceof WebView) {
            sb.append("WebView ").append(((WebView) view).getUrl()).append(view.isShown() ? " [显示]" : " [隐藏]").append('\n');
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            sb.append("文字: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
