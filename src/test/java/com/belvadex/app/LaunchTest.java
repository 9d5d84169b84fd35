package com.belvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        for (int i = 0; i < layers.getChildCount(); i++) {
            View child = layers.getChildAt(i);
            if (child instanceof FrameLayout) loading = child;
            if (child instanceof LinearLayout) external = child;
            if (child instanceof ProgressBar) progress = child;
        }
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, external.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // 页面提交后加载屏隐藏
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "https://newsportal.example");
        assertEquals(View.GONE, loading.getVisibility());
    }
}
