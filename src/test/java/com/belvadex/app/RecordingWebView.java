/*
 * Records every script passed to a WebView's evaluateJavascript, so tests can ask whether any
 * earlier script contained a given fragment, not only the latest one. ran reads the list kept by
 * the shadow attached to that WebView.
 */
package com.belvadex.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** 记下 WebView 执行过的每段脚本（Robolectric 只留最后一段） */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    static boolean ran(WebView webView, String part) {
        // The cast throws ClassCastException unless this class is the active shadow for the given
        // WebView.
        for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
            if (script.contains(part)) return true;
        }
        return false;
    }
}
