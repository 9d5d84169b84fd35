/*
 * Hosts the web UI in a Capacitor bridge WebView and stacks two native overlays over it: a
 * full-screen level-2 WebView for same-site subpages, and an external container with a native
 * toolbar and its own WebView for third-party pages. URL tests in each WebViewClient decide
 * whether a navigation stays in place, moves to an overlay, opens in Custom Tabs or becomes a
 * download. Back handling, edge swipes and most closers act on the visible external layer first,
 * then level 2, then the main WebView. Page scripts call native code through the AndroidApp
 * interface for sharing, translation, theming, logout and closing overlays.
 */
package com.belvadex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overlay views and the progress bar are added to the main WebView's parent, so their stacking
 * follows insertion order: loading screen, external container, progress bar, then the lazily
 * created level-2 container. Code that needs an older layer above a newer one calls bringToFront.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Created in onCreate only when the bridge WebView exists. dispatchTouchEvent feeds it every
     * touch event, so onFling sees complete gestures even while this activity swallows the moves.
     */
    private GestureDetector gestureDetector;
    /**
     * Becomes true only after a move crosses the lock distance, mostly sideways, starting inside a
     * 35 dp screen edge. It is the condition that lets dispatchTouchEvent start swallowing the
     * gesture.
     */
    private boolean isHorizontalSwipe = false;
    /**
     * Together with touchStartY, these hold the raw ACTION_DOWN coordinates in pixels. ACTION_MOVE
     * measures drift from them and tests the start point against the edge zones and
     * topAreaHeightPx.
     */
    private float touchStartX;
    private float touchStartY;
    
    /**
     * Measured in raw pixels, not dp. A finger must move more than 30 px on either axis before the
     * gesture's direction is decided, once, for the rest of that touch.
     */
    private static final float SWIPE_LOCK_THRESHOLD = 30;
    /**
     * Makes the direction test run once per gesture. Later moves keep whatever the first
     * qualifying move decided until UP or CANCEL resets it.
     */
    private boolean isSwipeLocked = false;
    /**
     * Once set, every later MOVE and the final UP or CANCEL are consumed without reaching the
     * WebView. The page therefore neither scrolls nor receives a click from an edge swipe.
     */
    private boolean shouldIntercept = false;

    /**
     * Turns a completed fling into navigation on whichever layer is visible. It only reports
     * whether it acted; dispatchTouchEvent separately decides whether the page still receives the
     * touches.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * These three values are pixel distances and a pixel-per-second speed. A fling must travel
         * more than 200 px sideways at more than 400 px/s, and its direction is only classified
         * once the total travel exceeds 50 px.
         */
        private static final int SWIPE_THRESHOLD = 200;
        private static final int SWIPE_VELOCITY_THRESHOLD = 400;
        private static final int DIRECTION_LOCK_THRESHOLD = 50;
        /**
         * Reset to null before every return, so nothing carries over from one fling to the next.
         */
        private String lockedDirection = null; // "horizontal", "vertical", or null

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // GestureDetector can report a fling without its starting event, so nothing is done
            // unless both ends are present.
            if (e1 == null || e2 == null) return false;
            // Flings that start or end inside the top 120 dp band are left to the page. Before
            // onCreate sets the band its height is 0, and nothing is excluded.
            if (e1.getY() < topAreaHeightPx || e2.getY() < topAreaHeightPx) return false;

            // Uses the same layer order as onBackPressed: the external container if visible, then
            // level 2, then the main WebView. The URL chosen here only feeds the subscription
            // opt-out and the home-page test.
            String currentUrl = "";
            
            if (externalContainer != null && externalContainer.getVisibility() == View.VISIBLE && externalWebView != null) {
                currentUrl = externalWebView.getUrl();
            } else if (level2Container != null && level2Container.getVisibility() == View.VISIBLE && level2WebView != null) {
                currentUrl = level2WebView.getUrl();
            } else if (webView != null) {
                currentUrl = webView.getUrl();
            }

            // Subscription pages opt out of all swipe navigation.
            if (isSwipeBackDisabledPage(currentUrl)) return false;

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            float absDiffX = Math.abs(diffX);
            float absDiffY = Math.abs(diffY);
            // Straight-line travel. For example, dx = 240 and dy = 100 give 260 px, past the 50 px
            // lock; since 240 > 100 × 1.5 the fling counts as horizontal, and it also clears the
            // 200 px distance test below.
            float distance = (float) Math.sqrt(absDiffX * absDiffX + absDiffY * absDiffY);
            if (distance > DIRECTION_LOCK_THRESHOLD) {
                // The 1.5 ratio keeps only flings within about 34 degrees of horizontal. A steeper
                // fling, or any fling under 50 px, is left vertical or unclassified and ends as
                // not handled.
                if (absDiffX > absDiffY * 1.5f) {
                    lockedDirection = "horizontal";
                } else {
                    lockedDirection = "vertical";
                }
            }
            if (lockedDirection == "horizontal") {
                if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // Edge zones are 35 dp wide and depend on direction. On a 1080 px screen at
                    // density 3 the zone is 105 px: a start at x = 50 moving right is a left-edge
                    // swipe, and a start at x = 1000 moving left is a right-edge swipe because
                    // 1000 > 975.
                    int edgeThreshold = dpToPx(35);
                    boolean isLeftEdge = e1.getX() < edgeThreshold && diffX > 0;
                    boolean isRightEdge = e1.getX() > screenWidth - edgeThreshold && diffX < 0;

                    // Horizontal flings that begin mid-screen never navigate; they are reported as
                    // unhandled.
                    if (!isLeftEdge && !isRightEdge) {
                        lockedDirection = null;
                        return false;
                    }
                    
                    // On the external layer, a right swipe goes back in its history, or closes the
                    // layer when only a blank start entry remains, and a left swipe goes forward
                    // when possible. A fling slower than 400 px/s falls through and is reported
                    // unhandled.
                    if (externalContainer != null && externalContainer.getVisibility() == View.VISIBLE) {
                        if (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                if (canGoBackInExternalWebView()) {
                                    if (externalWebView != null) {
                                        isGoingBack = true;
                                        externalWebView.goBack();
                                    }
                                } else {
                                    closeExternalPage(); 
                                }
                                lockedDirection = null;
                                return true;
                            } else {
                                if (externalWebView != null && externalWebView.canGoForward()) {
                                    externalWebView.goForward();
                                }
                                lockedDirection = null;
                                return true;
                            }
                        }
                    } else if (level2Container != null && level2Container.getVisibility() == View.VISIBLE) {
                        if (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                if (level2WebView != null && level2WebView.canGoBack()) {
                                    level2WebView.goBack();
                                } else {
                                    closeLevel2Page(); 
                                }
                                lockedDirection = null;
                                return true;
                            } else {
                                if (level2WebView != null && level2WebView.canGoForward()) {
                                    level2WebView.goForward();
                                }
                                lockedDirection = null;
                                return true;
                            }
                        }
                    } else {
                        // On the main layer at a home URL, a right swipe selects the previous
                        // category tab and a left swipe the next, through switchCategory. Away
                        // from the home page, either direction calls goBack when history allows.
                        boolean isHome = isHomePageUrl(currentUrl);
                        if (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                if (isHome) {
                                    switchCategory(-1);
                                } else if (webView != null && webView.canGoBack()) {
                                    webView.goBack();
                                }
                                lockedDirection = null;
                                return true;
                            } else {
                                if (isHome) {
                                    switchCategory(1);
                                } else if (webView != null && webView.canGoBack()) {
                                    webView.goBack();
                                }
                                lockedDirection = null;
                                return true;
                            }
                        }
                    }
                }
            }

            // Reached by slow flings, short flings and non-horizontal flings alike.
            lockedDirection = null;
            return false;
        }
    }

    /**
     * Along with isExternalPage, recomputed by CustomWebViewClient from the main WebView's URL on
     * page start, page finish and history updates. Both are forced false on main-frame errors.
     */
    private boolean isOnHomePage = true;
    private boolean isExternalPage = false; 

    /**
     * Created once by createLoadingScreen and hidden permanently by hideLoadingScreen.
     */
    private FrameLayout loadingScreen;
    /**
     * Vertical stack with a fixed child order: toolbar at index 0, divider at index 1, external
     * WebView at index 2. Theme and visibility updates fetch the divider with getChildAt(1).
     */
    private LinearLayout externalContainer;
    private LinearLayout topNavBar;
    private ImageButton backButton;
    private ImageButton refreshButton; 
    private TextView titleTextView;
    private ImageButton shareButton;
    private ImageButton closeButton;
    private WebView externalWebView;
    /**
     * One progress bar shared by all three layers. Each layer's chrome client writes its progress
     * here and raises the bar to the front.
     */
    private ProgressBar homeProgressBar;
    
    /**
     * Set just before a fresh third-party load. The external client's doUpdateVisitedHistory
     * consumes it once and clears the history, so back from that first page closes the layer
     * rather than returning to anything earlier.
     */
    private boolean needClearHistory = false;
    private boolean isGoingBack = false;

    private ImageButton translateButton;
    /**
     * Each translateBatch call runs as one task, so at most three batches translate at once and
     * any further batches queue.
     */
    private final java.util.concurrent.ExecutorService translationExecutor = java.util.concurrent.Executors.newFixedThreadPool(3);
    /**
     * Keys join the text, target language and engine with colons, e.g. "Hello:zh-CN:google". Only
     * non-empty successful translations are stored, so a failed text is requested again next time.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, String> translationCache = new java.util.concurrent.ConcurrentHashMap<>();
    
    private WebView webView;
    private long loadStartTime = 0;
    /**
     * Keeps hideLoadingScreen one-shot even though many callbacks call it.
     */
    private boolean isHidingStarted = false;
    /**
     * Set to 120 dp in onCreate. Touches that start above it never trigger swipe navigation, in
     * either dispatchTouchEvent or onFling.
     */
    private int topAreaHeightPx = 0;
    /**
     * Fixed toolbar height of 44 dp, set when the external container is built.
     */
    private int navBarHeightPx = 0;
    
    /**
     * Written by the JS setTheme bridge method on the WebView's bridge thread and by
     * checkMainDomainTheme's callback. Read when overlay WebViews are built and when dark styles
     * are injected.
     */
    private boolean isCurrentThemeDark = false;
    private WebView level2WebView;
    private LinearLayout level2Container;

    /**
     * Set when the main WebView starts reloading behind an open level-2 overlay. Whichever comes
     * first, the main onPageFinished or a fallback timer, clears it and tears the overlay down, so
     * the teardown happens once. Being volatile, a write from one thread is seen by readers on any
     * other.
     */
    private volatile boolean isWaitingLoginRenderToCloseLevel2 = false;

    /**
     * Rounds to the nearest pixel: 35 dp at density 2.75 is 96.25, plus 0.5 gives 96.75, which
     * truncates to 96.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Helper to record browsing history to the server via the active WebView
     */
    private void recordBrowsingHistoryInWebView(long itemId, String title, String targetUrl, String imageUrl) {
        // Nothing is recorded without a positive item id and a non-empty title.
        if (itemId <= 0 || title == null || title.isEmpty()) return;
        // Always targets the main WebView, whichever layer is on screen. It hops to the UI thread
        // because WebView calls must run there.
        runOnUiThread(() -> {
            if (webView != null) {
                try {
                    // JSONObject.quote produces a double-quoted, escaped JavaScript string
                    // literal, so quotes or backslashes in the title or URLs cannot end the
                    // literal early. Null URLs become empty strings.
                    String safeTitle = JSONObject.quote(title);
                    String safeUrl = JSONObject.quote(targetUrl != null ? targetUrl : "");
                    String safeImg = JSONObject.quote(imageUrl != null ? imageUrl : "");
                    // Prefers a saveBrowsingHistory function if the page defines one. Otherwise it
                    // posts JSON to the history endpoint relative to the current document's
                    // origin, with same-origin credentials and type 0, and only logs a failed
                    // fetch.
                    String js = "(function() {" +
                            "  var id = " + itemId + ";" +
                            "  var t = " + safeTitle + ";" +
                            "  var u = " + safeUrl + ";" +
                            "  var img = " + safeImg + ";" +
                            "  if (typeof window.saveBrowsingHistory === 'function') {" +
                            "    window.saveBrowsingHistory(id, t, u, img);" +
                            "  } else {" +
                            "    fetch('/api/history/add', {" +
                            "      method: 'POST'," +
                            "      headers: { 'Content-Type': 'application/json' }," +
                            "      credentials: 'same-origin'," +
                            "      body: JSON.stringify({ item_id: id, title: t, url: u, image_url: img, type: 0 })" +
                            "    }).catch(function(e){ console.error('add history error', e); });" +
                            "  }" +
                            "})();";
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recordBrowsingHistoryFromIntent(intent);
        handleDeepLinkIntent(intent);
    }

    /**
     * Checks three kinds of data URI in order: the custom clear-cookies command, the custom OAuth
     * callback carrying a token, and plain web links. Anything else, or an intent without data, is
     * ignored.
     */
    private void handleDeepLinkIntent(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();

        // 1. 处理特殊指令 allnet://special/clear_cookies
        if ("allnet".equalsIgnoreCase(data.getScheme())
                && "special".equalsIgnoreCase(data.getHost())
                && "/clear_cookies".equalsIgnoreCase(data.getPath())) {
            // removeAllCookies runs asynchronously with no callback; flush then writes the cookie
            // store to disk.
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
            if (webView != null) {
                webView.clearCache(true);
                // The storage clear runs in the document the main WebView currently holds, so it
                // only reaches that document's origin, before the reload at the site root.
                webView.evaluateJavascript("try{localStorage.clear();sessionStorage.clear();}catch(e){}", null);
                webView.loadUrl("https://newsportal.example");
            }
            Toast.makeText(this, "缓存已清理并修复", Toast.LENGTH_SHORT).show();
            return;
        }

        // 2. 处理 OAuth 回调 allnet://oauth?token=...
        if ("allnet".equalsIgnoreCase(data.getScheme()) && "oauth".equalsIgnoreCase(data.getHost())) {
            // A missing or empty token falls through to the web-link check. That check never
            // matches this custom scheme, so the intent is then ignored.
            String token = data.getQueryParameter("token");
            if (token != null && !token.isEmpty()) {
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Both cookies are scoped to the site root with path / and a Max-Age of 2592000
                // seconds, which is 30 days. logged_in is a plain flag set alongside the token.
                cookieManager.setCookie("https://newsportal.example", "token=" + token + "; Path=/; Max-Age=2592000");
                cookieManager.setCookie("https://newsportal.example", "logged_in=1; Path=/; Max-Age=2592000");
                cookieManager.flush();

                // Any open level-2 overlay is hidden and destroyed before the main WebView
                // reloads.
                if (level2Container != null) level2Container.setVisibility(android.view.View.GONE);
                destroyLevel2WebView();

                if (webView != null) {
                    // The cache is cleared and the token is copied, as a quoted literal, into
                    // localStorage of the current main document. The reload is posted 300 ms
                    // later, giving the asynchronous storage script time to run before navigation
                    // replaces the document.
                    webView.clearCache(true);
                    webView.evaluateJavascript("try { localStorage.setItem('token', " + JSONObject.quote(token) + "); } catch(e) {}", null);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (webView != null) webView.loadUrl("https://newsportal.example");
                    }, 300);
                }
                return;
            }
        }

        // 3. 处理 http/https 链接，非首页时延迟打开
        if ("http".equalsIgnoreCase(data.getScheme()) || "https".equalsIgnoreCase(data.getScheme())) {
            String targetUrl = data.toString();
            if (!isHomePageUrl(targetUrl)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openExternalPage(targetUrl);
                    }
                }, 300);
            }
        }
    }

    /**
     * Records the browsing history carried by the intent, both via the WebView and directly via the API
     */
    private void recordBrowsingHistoryFromIntent(Intent intent) {
        // Launch and new intents may carry extra_item_id, extra_title, extra_url and
        // extra_image_url. A visit is recorded only with a positive id and a non-empty title, and
        // it is sent twice: once through the main WebView script and once by a direct HTTP POST
        // from a new thread.
        if (intent == null) return;
        long itemId = intent.getLongExtra("extra_item_id", 0);
        String title = intent.getStringExtra("extra_title");
        String url = intent.getStringExtra("extra_url");
        String imageUrl = intent.getStringExtra("extra_image_url");
        if (itemId > 0 && title != null && !title.isEmpty()) {
            // Record visit logic just like when clicking inside the webview
            recordBrowsingHistoryInWebView(itemId, title, url, imageUrl);
            
            // Also post directly to the API via HTTP request
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // An interrupt just ends the half-second wait early; the request is
                            // still sent.
                            Thread.sleep(500); // Wait 0.5s before sending
                        } catch (InterruptedException e) {
                        }
                        // Cookies stored for the site root are copied onto the request, so the
                        // server sees the same session as the WebView. With no cookies, the header
                        // is left out.
                        String cookies = android.webkit.CookieManager.getInstance().getCookie("https://newsportal.example");
                        java.net.URL addUrl = new java.net.URL("https://newsportal.example/api/history/add");
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) addUrl.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(6000);
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        if (cookies != null && !cookies.isEmpty()) {
                            conn.setRequestProperty("Cookie", cookies);
                        }
                        
                        org.json.JSONObject jsonBody = new org.json.JSONObject();
                        jsonBody.put("item_id", itemId);
                        jsonBody.put("title", title);
                        jsonBody.put("url", url != null ? url : "");
                        
                        // Exclude data-URI images and overlong image URLs from the request
                        String safeImg = imageUrl != null ? imageUrl : "";
                        // Only this direct request filters the image; the WebView path sends it as
                        // given. A data:image URI, or any value longer than 900 characters, is
                        // sent as an empty string, so a 1200-character image URL becomes "".
                        if (safeImg.startsWith("data:image") || safeImg.length() > 900) {
                            safeImg = "";
                        }
                        jsonBody.put("image_url", safeImg);
                        
                        conn.setDoOutput(true);
                        java.io.OutputStream os = conn.getOutputStream();
                        os.write(jsonBody.toString().getBytes("UTF-8"));
                        os.flush();
                        os.close();
                        // getResponseCode sends the body and waits for the status. The response
                        // body is never read, and the status is only logged.
                        int code = conn.getResponseCode();
                        android.util.Log.d("MainActivity", "recordBrowsingHistoryFromIntent response: " + code);
                        conn.disconnect();
                    } catch (Exception e) {
                        android.util.Log.e("MainActivity", "recordBrowsingHistoryFromIntent error", e);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = getBridge().getWebView();

        // Record visit history carried by the launch intent
        recordBrowsingHistoryFromIntent(getIntent());
        // Runs on its own thread. With isManual false it shows something only when a newer version
        // exists.
        checkAppVersionUpdate(false);
        
        if (webView != null) {
            // --- 注册下载监听器，拦截 Blob 和直接下载文件 ---
            setupDownloadListener(webView);

            loadStartTime = System.currentTimeMillis();

            // The custom client extends BridgeWebViewClient and falls back to its super methods,
            // so the routing added here runs before the bridge's own handling.
            webView.setWebViewClient(new CustomWebViewClient(getBridge()));

            // homeProgressBar is created later in a posted task, so progress updates arriving
            // before then are dropped.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if (homeProgressBar != null) {
                        homeProgressBar.setProgress(newProgress);
                        if (newProgress >= 100) {
                            homeProgressBar.setVisibility(View.GONE);
                        } else {
                            homeProgressBar.setVisibility(View.VISIBLE);
                            homeProgressBar.bringToFront();
                        }
                    }
                }
            });

            // 开启硬件加速层级（LAYER_TYPE_HARDWARE）
            webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);

            WebSettings settings = webView.getSettings();
            // DOM storage must be on because the app reads and writes localStorage keys such as
            // token and theme in the main page.
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setDomStorageEnabled(true); 
            settings.setDatabaseEnabled(true);
            settings.setLoadsImagesAutomatically(true); // 开启自动加载图片
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            // Removes the markers that identify an embedded WebView. For example "...Build/X; wv)
            // AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/..." becomes "...Build/X)
            // AppleWebKit/537.36 (KHTML, like Gecko) Chrome/...", and the main WebView sends that
            // string with every request.
            String userAgent = settings.getUserAgentString();
            if (userAgent != null) {
                userAgent = userAgent.replace("Version/4.0 ", "");
                userAgent = userAgent.replace("; wv", "");
                userAgent = userAgent.replace(" wv", "");
                settings.setUserAgentString(userAgent);
            }

            // Returning true consumes long presses, so the main page gets no system text selection
            // or context menu. The view is kept long-clickable so this listener keeps receiving
            // them.
            webView.setOnLongClickListener(view -> true);
            webView.setLongClickable(true);
            webView.setHapticFeedbackEnabled(false);
            // Exposed to the main page as window.AndroidApp. Both overlays reuse the same name, so
            // injected scripts find a bridge under it in every layer.
            webView.addJavascriptInterface(new WebAppInterface(), "AndroidApp");

            // Long-press detection is off, so the detector never reports long presses while it
            // watches every event for flings.
            gestureDetector = new GestureDetector(this, new GestureListener());
            gestureDetector.setIsLongpressEnabled(false);
            
            // Posted so it runs after onCreate returns, once the WebView sits in its parent. Posts
            // run in order, so the loading screen is added before the external container and the
            // progress bar.
            webView.post(this::createLoadingScreen);
            
            // --- 超时保底：15 秒后强制隐藏加载屏幕 ---
            webView.postDelayed(this::hideLoadingScreen, 15000);
            
            // 120 dp at density 3 is 360 px; touches starting above that line are left to the
            // page.
            topAreaHeightPx = dpToPx(120);

            webView.post(this::createExternalContainer);
            
            // Handle deep links or OAuth redirects passed directly on activity creation
            webView.post(() -> handleDeepLinkIntent(getIntent()));
        }
        
        // --- 同步小组件数据 ---
        try {
            // Widget data is refreshed every time the activity is created, but only if at least
            // one widget from this provider is placed. Any failure is printed and ignored.
            android.appwidget.AppWidgetManager appWidgetManager = android.appwidget.AppWidgetManager.getInstance(this);
            int[] activeIds = appWidgetManager.getAppWidgetIds(new android.content.ComponentName(this, com.belvadex.app.widget.HotNewsWidgetProvider.class));
            if (activeIds != null && activeIds.length > 0) {
                com.belvadex.app.widget.WidgetUpdateHelper.fetchAndUpdateWidgets(this, activeIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the splash once: a title, an indeterminate spinner and a caption centered in a
     * full-screen FrameLayout. If the WebView has no parent yet, the view is created but never
     * attached, and later calls skip creating it again.
     */
    private void createLoadingScreen() {
        if (loadingScreen == null) {
            loadingScreen = new FrameLayout(this);
            loadingScreen.setBackgroundColor(Color.parseColor("#FFFFFF"));

            LinearLayout contentLayout = new LinearLayout(this);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            contentParams.gravity = Gravity.CENTER;
            contentLayout.setLayoutParams(contentParams);

            TextView titleText = new TextView(this);
            titleText.setText("全网热点");
            titleText.setTextSize(28);
            titleText.setTextColor(Color.parseColor("#FF6600"));
            titleText.setTypeface(Typeface.DEFAULT_BOLD);
            titleText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            titleParams.bottomMargin = dpToPx(32);
            titleText.setLayoutParams(titleParams);

            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                dpToPx(48),
                dpToPx(48)
            );
            progressParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(progressParams);

            TextView loadingText = new TextView(this);
            loadingText.setText("正在加载...");
            loadingText.setTextSize(14);
            loadingText.setTextColor(Color.parseColor("#999999"));
            loadingText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            loadingParams.topMargin = dpToPx(16);
            loadingText.setLayoutParams(loadingParams);

            contentLayout.addView(titleText);
            contentLayout.addView(progressBar);
            contentLayout.addView(loadingText);
            loadingScreen.addView(contentLayout);
            
            // The splash joins the WebView's parent rather than the WebView, so it covers the page
            // and can be hidden without touching the WebView.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.addView(loadingScreen, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
        }
    }

    private void hideLoadingScreen() {
        // Hides only once. The first caller flips isHidingStarted, and later calls, including the
        // 15 s fallback, do nothing.
        if (loadingScreen != null && loadingScreen.getVisibility() != View.GONE && !isHidingStarted) {
            isHidingStarted = true;
            loadingScreen.setVisibility(View.GONE);
        }
    }

    /**
     * 清理本地登录凭证 (cookies 和 storage) 并重新加载主界面
     */
    private void performLogoutReset() {
        try {
            // 1. 清除 CookieManager 中的 Token 和 Logged_in 标记
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            // Both cookies are overwritten with empty values, Max-Age=0 and a past expiry, which
            // removes them for the site root. Other cookies are kept.
            cookieManager.setCookie("https://newsportal.example", "token=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            cookieManager.setCookie("https://newsportal.example", "logged_in=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            cookieManager.flush(); // 同步强制写入磁盘

            // 2. 关闭 Level 2 层级容器
            if (level2Container != null) {
                level2Container.setVisibility(View.GONE);
            }
            destroyLevel2WebView();

            // 3. 在主 WebView 上清除 localStorage/sessionStorage 数据
            if (webView != null) {
                // Only the token and user keys leave localStorage, while sessionStorage is wiped
                // entirely. The script runs in whatever document the main WebView holds before the
                // reload.
                String clearJs = "try { localStorage.removeItem('token'); localStorage.removeItem('user'); sessionStorage.clear(); } catch(e){}";
                webView.evaluateJavascript(clearJs, null);

                // 重新加载远程首页
                webView.loadUrl("https://newsportal.example");
            }

            // 重置顶部进度条显示
            if (homeProgressBar != null) {
                homeProgressBar.setProgress(0);
                homeProgressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "performLogoutReset error", e);
        }
    }

    /**
     * Bridge object exposed as window.AndroidApp on the main and level-2 WebViews. JavaScript
     * interface methods are called on a WebView background thread, so methods that touch views or
     * navigation post to the UI thread, while a few lightweight ones call through directly.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void share(String title, String url) {
            // With a URL, the shared text becomes "title\nurl" and the title doubles as the
            // subject. shareText passes a null URL, so only the text is sent.
            shareContent(title, url);
        }

        @JavascriptInterface
        public void shareText(String text) {
            shareContent(text, null);
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            MainActivity.this.copyToClipboard(text);
            Toast.makeText(MainActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        }
        
        @JavascriptInterface
        public void vibrate() {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // A single 50 ms pulse, skipped on devices without a vibrator.
                vibrator.vibrate(50);
            }
        }

        @JavascriptInterface
        public void translateBatch(String jsonTexts, String targetLang, String callbackId) {
            // Returns at once. Results arrive later, item by item, through
            // window.onTranslationReceived in the external WebView only.
            translateBatchOnBackground(jsonTexts, targetLang, callbackId);
        }

        @JavascriptInterface
        public void cancelLongPress() {
            if (webView != null) {
                // Clears a page-global longPressTimer if the page defines one. dispatchTouchEvent
                // runs the same script when an edge swipe starts.
                String js = "if (typeof longPressTimer !== 'undefined' && longPressTimer) { " +
                            "clearTimeout(longPressTimer); " +
                            "longPressTimer = null; " +
                            "}";
                webView.evaluateJavascript(js, null);
            }
        }

        @JavascriptInterface
        public void goBack() {
            // Sends page-initiated back through onBackPressed, so the layer order and history
            // checks there apply. The history.back hooks injected into external pages end up here
            // too.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void checkUpdateManual() {
            // A manual check reports "already latest" or a network failure with a toast; the
            // automatic startup check never does.
            checkAppVersionUpdate(true);
        }

        @JavascriptInterface
        public void toggleFloatingBar() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread because it may open the permission screen or start
                    // and stop a service.
                    MainActivity.this.toggleFloatingBar();
                }
            });
        }

        @JavascriptInterface
        public void pinWidget() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.pinWidgetToHomeScreen();
                }
            });
        }

        @JavascriptInterface
        public void saveBase64File(String base64Data, String mimeType, String filename) {
            // saveBase64File posts its own work to the UI thread, so it can be called straight
            // from the bridge thread.
            MainActivity.this.saveBase64File(base64Data, mimeType, filename);
        }

        @JavascriptInterface
        public void setTheme(final String theme) {
            // The field is set on the bridge thread before the UI post, so the runnable reads the
            // latest value when it runs. Only the string "dark", in any letter case, counts as
            // dark.
            isCurrentThemeDark = "dark".equalsIgnoreCase(theme);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyDarkModeToExternalWebView(isCurrentThemeDark);
                    if (webView != null) {
                        // Quote the value so it is passed as a JS string literal
                        String quotedTheme = JSONObject.quote(theme);
                        // The quoted value is used three times: passed to the page's setTheme when
                        // it exists, written to the data-theme attribute, and stored under
                        // localStorage "theme". For "dark" the page receives setTheme("dark").
                        String js = String.format("(function() {" +
                                "  if (typeof setTheme === 'function') { setTheme(%s); }" +
                                "  document.documentElement.setAttribute('data-theme', %s);" +
                                "  localStorage.setItem('theme', %s);" +
                                "})();", quotedTheme, quotedTheme, quotedTheme);
                        webView.evaluateJavascript(js, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void closeExternalPage() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (externalContainer != null && externalContainer.getVisibility() == View.VISIBLE) {
                        MainActivity.this.closeExternalPage();
                    } else if (level2Container != null && level2Container.getVisibility() == View.VISIBLE) {
                        MainActivity.this.closeLevel2Page();
                    }
                }
            });
        }

        @JavascriptInterface
        public void closeLevel2Page() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Tears level 2 down whether or not it is currently visible.
                    MainActivity.this.closeLevel2Page();
                }
            });
        }

        @JavascriptInterface
        public void closeLevel2PageAndRefresh(String targetUrl) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty target falls back to the site root inside
                    // closeLevel2PageAndRefreshHome.
                    closeLevel2PageAndRefreshHome(targetUrl);
                }
            });
        }

        @JavascriptInterface
        public void openExternalOAuth(String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openOAuthViaCustomTabs(url);
                }
            });
        }

        @JavascriptInterface
        public void notifyAuthStatusChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cookies written by the page are flushed to disk first. The overlay close and
                    // home reload follow 150 ms later, with the new auth state.
                    android.webkit.CookieManager.getInstance().flush();

                    // 延迟 150ms 后关闭二级页面并刷新首页
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the no-argument overload, so the main WebView reloads the site
                            // root.
                            closeLevel2PageAndRefreshHome();
                        }
                    }, 150);
                }
            });
        }

        @JavascriptInterface
        public void logout() {
            // 延迟 150ms 后执行登出清理
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    performLogoutReset();
                }
            }, 150);
        }
    }

    /**
     * 第三方外部页只拿到注入脚本用到的方法：history.back 拦截（goBack）、translator.js（translateBatch）
     * 与 blob 下载（saveBase64File）
     */
    public class ExternalPageInterface {
        private final WebAppInterface app = new WebAppInterface();

        @JavascriptInterface
        public void goBack() {
            app.goBack();
        }

        @JavascriptInterface
        public void translateBatch(String jsonTexts, String targetLang, String callbackId) {
            app.translateBatch(jsonTexts, targetLang, callbackId);
        }

        @JavascriptInterface
        public void saveBase64File(String base64Data, String mimeType, String filename) {
            app.saveBase64File(base64Data, mimeType, filename);
        }
    }

    /**
     * Any failure, such as no activity accepting the chooser, shows a toast instead of throwing.
     */
    private void shareContent(String shareText, String extraUrl) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // If there's an extra URL, combine them
            if (extraUrl != null && !extraUrl.isEmpty()) {
                String fullText = shareText + "\n" + extraUrl;
                shareIntent.putExtra(Intent.EXTRA_TEXT, fullText);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }

            // NEW_TASK lets the chooser start even when the caller's context is not an activity
            // task.
            Intent chooserIntent = Intent.createChooser(shareIntent, "分享到");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooserIntent);
        } catch (Exception e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Opens the current page's actual URL with a third-party app selection dialog
     */
    private void openWithOtherApp() {
        String currentUrl;
        
        // Determine which WebView is active and get its current URL
        if (externalContainer != null && externalContainer.getVisibility() == View.VISIBLE && externalWebView != null) {
            // External page is displayed
            currentUrl = externalWebView.getUrl();
        } else if (webView != null) {
            // Main WebView is displayed
            currentUrl = webView.getUrl();
        } else {
            currentUrl = null;
        }
        
        if (currentUrl == null) {
            Toast.makeText(this, "无法获取当前页面地址", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Open with app selector dialog
        openUrlWithAppSelector(currentUrl);
    }

    /**
     * Opens a URL with installed third-party app selection dialog
     * @param url The URL to open
     */
    private void openUrlWithAppSelector(String url) {
        AppSchemeHelper helper = new AppSchemeHelper(this);
        java.util.List<AppSchemeHelper.AppInfo> installedBrowsers = helper.getInstalledBrowsers();
        
        if (installedBrowsers.isEmpty()) {
            // No browsers found, use system chooser as fallback
            showSystemChooser(url);
            return;
        }
        
        // Build app list for dialog
        String[] appNames = new String[installedBrowsers.size() + 1];
        for (int i = 0; i < installedBrowsers.size(); i++) {
            appNames[i] = installedBrowsers.get(i).name;
        }
        // Appended after the browsers, so its index always equals the browser count.
        appNames[installedBrowsers.size()] = "其他应用...";
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("选择应用打开");
        builder.setItems(appNames, (dialog, which) -> {
            if (which < installedBrowsers.size()) {
                // Open with selected app
                AppSchemeHelper.AppInfo app = installedBrowsers.get(which);
                openWithPackage(app.packageName, url);
            } else {
                // Open with system chooser
                showSystemChooser(url);
            }
        });
        builder.show();
    }

    /**
     * Opens URL with specific package
     * @param packageName The package name of the app
     * @param url The URL to open
     */
    private void openWithPackage(String packageName, String url) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Idempotent. Builds the vertical container of toolbar, 1 dp divider and, later, the WebView,
     * hides it, and adds it over the main WebView's parent. The shared progress bar is created
     * afterwards so it draws above the container.
     */
    private void createExternalContainer() {
        if (externalContainer != null) return;

        getStatusBarHeight();
        // 44 dp at density 3 is 132 px, used as the toolbar's fixed height.
        navBarHeightPx = dpToPx(44); 

        externalContainer = new LinearLayout(this);
        externalContainer.setOrientation(LinearLayout.VERTICAL);
        externalContainer.setBackgroundColor(Color.WHITE);

        topNavBar = new LinearLayout(this);
        topNavBar.setOrientation(LinearLayout.HORIZONTAL);
        topNavBar.setGravity(Gravity.CENTER_VERTICAL);
        
        int padding = dpToPx(8);
        int paddingSmall = dpToPx(6);
        topNavBar.setPadding(paddingSmall, padding, paddingSmall, padding);
        topNavBar.setBackgroundColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams navBarParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            navBarHeightPx 
        );
        topNavBar.setLayoutParams(navBarParams);

        // Back Button
        backButton = new ImageButton(this);
        // getIdentifier returns 0 when the drawable is not packaged, so each button falls back to
        // a platform icon.
        int backDrawableId = getResources().getIdentifier("ic_back_modern", "drawable", getPackageName());
        if (backDrawableId != 0) {
            backButton.setImageResource(backDrawableId);
        } else {
            // Fallback to system icon if custom icon not found
            backButton.setImageResource(android.R.drawable.ic_menu_revert);
        }
        backButton.setColorFilter(Color.parseColor("#1A1A1A")); 
        int iconPadding = dpToPx(12);
        backButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        // Goes back only when the previous history entry is a real page. Otherwise it closes and
        // destroys the whole external layer.
        backButton.setOnClickListener(v -> {
            if (canGoBackInExternalWebView()) {
                if (externalWebView != null) {
                    isGoingBack = true;
                    externalWebView.goBack();
                }
            } else {
                closeExternalPage();
            }
        });

        // Refresh Button Setup - Use existing icon
        refreshButton = new ImageButton(this);
        int refreshDrawableId = getResources().getIdentifier("ic_refresh_modern", "drawable", getPackageName());
        if (refreshDrawableId != 0) {
            refreshButton.setImageResource(refreshDrawableId);
        } else {
            // Fallback to system refresh icon
            refreshButton.setImageResource(android.R.drawable.ic_menu_rotate);
        }
        refreshButton.setColorFilter(Color.parseColor("#1A1A1A"));
        refreshButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        refreshButton.setBackgroundColor(Color.TRANSPARENT);
        // Reloads only the external WebView. The spin animation runs even when there is no WebView
        // to reload.
        refreshButton.setOnClickListener(v -> {
            // Add a smooth rotation animation for visual feedback
            v.animate().rotationBy(360).setDuration(500).start();
            
            // Refresh the external WebView
            if (externalWebView != null) {
                externalWebView.reload();
                Toast.makeText(this, "正在刷新页面...", Toast.LENGTH_SHORT).show();
            }
        });

        titleTextView = new TextView(this);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextSize(16);
        titleTextView.setTextColor(Color.parseColor("#1A1A1A"));
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        titleTextView.setText("加载中...");
        // Zero width with weight 1 lets the title take all the space left between the buttons,
        // with an ellipsis at the end.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        titleParams.leftMargin = dpToPx(8);
        titleParams.rightMargin = dpToPx(8);
        titleTextView.setLayoutParams(titleParams);

        // Share Button (using existing icon)
        shareButton = new ImageButton(this);
        int shareDrawableId = getResources().getIdentifier("ic_share_modern", "drawable", getPackageName());
        if (shareDrawableId != 0) {
            shareButton.setImageResource(shareDrawableId);
        } else {
            shareButton.setImageResource(android.R.drawable.ic_menu_share);
        }
        shareButton.setColorFilter(Color.parseColor("#1A1A1A"));
        shareButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        shareButton.setBackgroundColor(Color.TRANSPARENT);
        shareButton.setOnClickListener(v -> showExternalPageActionMenu());

        // External Close Button (using existing icon)
        closeButton = new ImageButton(this);
        int closeDrawableId = getResources().getIdentifier("ic_close_modern", "drawable", getPackageName());
        if (closeDrawableId != 0) {
            closeButton.setImageResource(closeDrawableId);
        } else {
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        closeButton.setColorFilter(Color.parseColor("#1A1A1A"));
        closeButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // On any non-home page, the close button first searches back for the nearest history entry
        // that is a home URL and not blank, then jumps straight there. With history [blank, A,
        // home, B] and B current, index 2 matches and goBackOrForward(-1) is used; with no match,
        // the layer is closed.
        closeButton.setOnClickListener(v -> {
            // 当前为外部页面时，回退到历史中最近的非外部页面；找不到则直接关闭容器
            if (externalWebView != null && isExternalPageUrl(externalWebView.getUrl())) {
                android.webkit.WebBackForwardList backForwardList = externalWebView.copyBackForwardList();
                if (backForwardList != null) {
                    int currentIndex = backForwardList.getCurrentIndex();
                    int targetIndex = -1;
                    for (int i = currentIndex - 1; i >= 0; i--) {
                        android.webkit.WebHistoryItem item = backForwardList.getItemAtIndex(i);
                        if (item != null) {
                            String backUrl = item.getUrl();
                            if (!isExternalPageUrl(backUrl) && !backUrl.equals("about:blank")) {
                                targetIndex = i;
                                break;
                            }
                        }
                    }
                    if (targetIndex != -1) {
                        isGoingBack = true;
                        // The offset, target minus current, is negative, so one call can skip
                        // several entries at once.
                        externalWebView.goBackOrForward(targetIndex - currentIndex);
                        return;
                    }
                }
            }
            closeExternalPage();
        });

        // Translate Button (using existing icon)
        translateButton = new ImageButton(this);
        int transDrawableId = getResources().getIdentifier("ic_translate_modern", "drawable", getPackageName());
        if (transDrawableId != 0) {
            translateButton.setImageResource(transDrawableId);
        } else {
            translateButton.setImageResource(android.R.drawable.ic_menu_help);
        }
        translateButton.setColorFilter(Color.parseColor("#1A1A1A"));
        translateButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        translateButton.setBackgroundColor(Color.TRANSPARENT);
        translateButton.setOnClickListener(v -> showTranslateSettingsDialog());

        topNavBar.addView(backButton);
        topNavBar.addView(refreshButton); // Add refresh button between back and title
        topNavBar.addView(titleTextView);
        topNavBar.addView(shareButton);
        topNavBar.addView(translateButton);
        topNavBar.addView(closeButton);
        
        // Applies the cached theme before the container is first shown.
        updateTopNavBarTheme(isCurrentThemeDark);

        externalContainer.addView(topNavBar);

        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#EAEAEA"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            dpToPx(1)
        );
        // Must stay the second child, because updateTopNavBarTheme and updateTopNavBarVisibility
        // look it up with getChildAt(1).
        externalContainer.addView(divider, dividerParams);

        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.addView(externalContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        // Stays hidden until the external WebView starts a page or passes 40% progress.
        externalContainer.setVisibility(View.GONE);
        
        createProgressBar();
    }

    /**
     * Creates the 3 dp bar only once, and only when the main WebView has a parent. The max of 100
     * matches WebChromeClient's 0 to 100 progress scale.
     */
    private void createProgressBar() {
        if (homeProgressBar == null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                homeProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                homeProgressBar.getProgressDrawable().setColorFilter(Color.parseColor("#FF6600"), PorterDuff.Mode.SRC_IN);
                
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(3)
                );
                params.gravity = Gravity.TOP;
                homeProgressBar.setLayoutParams(params);
                
                homeProgressBar.setMax(100);
                homeProgressBar.setProgress(0);
                homeProgressBar.setVisibility(View.GONE);
                parent.addView(homeProgressBar);
            }
        }
    }

    // --- WebView Initialization & Lifecycle Management ---

    private void initExternalWebView() {
        if (externalWebView != null) {
            destroyExternalWebView();
        }

        externalWebView = new WebView(this);
        externalWebView.setBackgroundColor(isCurrentThemeDark ? Color.parseColor("#121212") : Color.WHITE); // Match theme
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            0,
            1.0f
        );
        externalWebView.setLayoutParams(webViewParams);

        WebSettings settings = externalWebView.getSettings();
        // JavaScript is switched on explicitly because a newly created WebView starts with it off,
        // and every injected script here needs it.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true); // 允许访问 file:// 本地文件


        settings.setLoadsImagesAutomatically(true); // 开启自动加载图片
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // HTTPS pages may not load HTTP subresources in this view.
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Themable rendering
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(isCurrentThemeDark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
            try {
                java.lang.reflect.Method setForceDarkStrategyMethod = settings.getClass().getMethod("setForceDarkStrategy", int.class);
                int strategy = isCurrentThemeDark ? 2 : 0;
                setForceDarkStrategyMethod.invoke(settings, strategy);
            } catch (Throwable e) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+ (API 33)
            try {
                java.lang.reflect.Method setAlgorithmicDarkeningAllowedMethod = settings.getClass().getMethod("setAlgorithmicDarkeningAllowed", boolean.class);
                setAlgorithmicDarkeningAllowedMethod.invoke(settings, isCurrentThemeDark);
            } catch (Throwable e) {}
        }

        // Enable cookies for third party login session
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(externalWebView, true);

        // Add JavaScript Interface bridge to third party page (only what the injected scripts call)
        externalWebView.addJavascriptInterface(new ExternalPageInterface(), "AndroidApp");

        // Keep default long press handling
        externalWebView.setOnLongClickListener(null);
        externalWebView.setLongClickable(true);
        
        // --- 注册外链内容页面的下载监听 ---
        setupDownloadListener(externalWebView);

        // Both shouldOverrideUrlLoading overloads apply the same order: downloadable URLs become
        // downloads, special schemes go to handleSpecialUri, a home-page URL closes the external
        // layer, and anything else loads in place.
        externalWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    String urlStr = request.getUrl().toString();
                    // Intercept downloads
                    if (isDownloadableUrl(urlStr)) {
                        String userAgent = (view != null && view.getSettings() != null) ? view.getSettings().getUserAgentString() : null;
                        // Intercepted links carry no content disposition or MIME type, so the file
                        // name is guessed from the URL alone.
                        handleDownload(urlStr, userAgent, null, null, 0);
                        return true;
                    }
                    if (handleSpecialUri(urlStr)) return true;
                    if (isHomePageUrl(urlStr)) {
                        closeExternalPage();
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isDownloadableUrl(url)) {
                    String userAgent = (view != null && view.getSettings() != null) ? view.getSettings().getUserAgentString() : null;
                    handleDownload(url, userAgent, null, null, 0);
                    return true;
                }
                if (handleSpecialUri(url)) return true;
                if (isHomePageUrl(url)) {
                    closeExternalPage();
                    return true;
                }
                return false;
            }

            // onPageStarted, onPageCommitVisible, onPageFinished and doUpdateVisitedHistory all
            // close the layer on about:blank, so a blank document never stays on screen. Each also
            // re-injects dark styles and the history hook, and both scripts skip a second run
            // within the same document.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                injectDarkModeScript(view);
                if (url != null && url.equals("about:blank")) {
                    closeExternalPage();
                    return;
                }
                // The container is revealed on the first page start, with the toolbar shown only
                // for third-party URLs.
                if (externalContainer != null && externalContainer.getVisibility() != View.VISIBLE) {
                    updateTopNavBarVisibility(url);
                    externalContainer.setVisibility(View.VISIBLE);
                }
                // titleTextView already exists because openThirdPartyLevel3Page builds the
                // container before this WebView.
                titleTextView.setText("加载中...");
                if (homeProgressBar != null) {
                    homeProgressBar.setVisibility(View.VISIBLE);
                    homeProgressBar.setProgress(0);
                    homeProgressBar.bringToFront();
                }
                injectBackInterceptor(view); // Intercept JS history API
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                injectDarkModeScript(view);
                if (url != null && url.equals("about:blank")) {
                    closeExternalPage();
                    return;
                }
                // Ensure the external container is visible
                if (externalContainer != null && externalContainer.getVisibility() != View.VISIBLE) {
                    updateTopNavBarVisibility(url);
                    externalContainer.setVisibility(View.VISIBLE);
                }
                injectBackInterceptor(view); // Intercept JS history API
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                injectDarkModeScript(view);
                if (url != null && url.equals("about:blank")) {
                    closeExternalPage();
                    return;
                }
                isGoingBack = false; // 页面加载完成，结束回退状态记录
                updateTopNavBarVisibility(url);
                // On page finished, ensure the external container is visible
                if (externalContainer != null && externalContainer.getVisibility() != View.VISIBLE) {
                    externalContainer.setVisibility(View.VISIBLE);
                }
                if (homeProgressBar != null) {
                    homeProgressBar.setVisibility(View.GONE);
                }
                // Uses the document title unless it is empty or "about:blank". Otherwise it shows
                // the URL's host, or 网页详情 if parsing throws.
                String htmlTitle = view.getTitle();
                if (htmlTitle != null && !htmlTitle.isEmpty() && !htmlTitle.equals("about:blank")) {
                    titleTextView.setText(htmlTitle);
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        titleTextView.setText(uri.getHost());
                    } catch (Exception e) {
                        titleTextView.setText("网页详情");
                    }
                }
                // Inject translator JS script
                injectTranslatorScript();
                // The translator script is injected on every finished load and then given the
                // saved switch and target language. The defaults are off and "zh-CN".
                android.content.SharedPreferences prefs = MainActivity.this.getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE);
                boolean isTranslateOn = prefs.getBoolean("enable_translate", false);
                String targetTrans = prefs.getString("translate_target_lang", "zh-CN");
                updateTranslationStateInWebView(isTranslateOn, targetTrans);
                injectBackInterceptor(view); // Intercept JS history API
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed load also hides the shared progress bar, since no finish callback will
                // do it.
                isGoingBack = false; // 加载发生错误时重置回退状态
                if (homeProgressBar != null) {
                    homeProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (url != null && url.equals("about:blank")) {
                    closeExternalPage();
                    return;
                }
                updateTopNavBarVisibility(url);
                // One-shot: the first history update after a fresh load clears every entry before
                // the current one. canGoBackInExternalWebView then reports false, and back closes
                // the layer.
                if (needClearHistory) {
                    needClearHistory = false;
                    view.clearHistory(); // 剔除空白重定向页面历史记录
                }
                injectBackInterceptor(view); // Intercept JS history API
            }
        });

        externalWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                String url = view.getUrl();
                if (url != null && url.equals("about:blank")) {
                    closeExternalPage();
                    return;
                }
                // Show the external container once loading reaches 40%
                if (newProgress >= 40 && externalContainer != null && externalContainer.getVisibility() != View.VISIBLE) {
                    updateTopNavBarVisibility(url);
                    externalContainer.setVisibility(View.VISIBLE);
                }
                if (homeProgressBar != null) {
                    homeProgressBar.setProgress(newProgress);
                    // 进度大于等于 100% 时隐藏进度条
                    if (newProgress >= 100) {
                        homeProgressBar.setVisibility(View.GONE);
                    } else {
                        homeProgressBar.setVisibility(View.VISIBLE);
                        homeProgressBar.bringToFront();
                    }
                }
                injectBackInterceptor(view); // Intercept JS history API
            }
        });

        // Added last, so it becomes child index 2 after the toolbar and divider.
        externalContainer.addView(externalWebView);
    }

    /**
     * Detaches the view before stopLoading and destroy. Exceptions are printed and the field is
     * cleared regardless, so callers can always create a new view afterwards.
     */
    private void destroyExternalWebView() {
        if (externalWebView != null) {
            try {
                if (externalContainer != null) {
                    externalContainer.removeView(externalWebView);
                }
                externalWebView.stopLoading();
                externalWebView.removeAllViews();
                externalWebView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            externalWebView = null;
        }
    }

    /**
     * Injects customized JS hooks into the page to intercept history.back() or history.go(-1)
     */
    private void injectBackInterceptor(WebView view) {
        if (view == null) return;

        // Inject selection unlocker if this WebView is displaying an external page
        String currentUrl = view.getUrl();
        if (isExternalPageUrl(currentUrl)) {
            injectCopyUnlockerScript(view);
        }

        // Inject JS hooks to intercept history.back / history.go and redirect them to AndroidApp.goBack
        String js = "(function() {\n" +
                "    if (window._backOverridden) return;\n" +
                "    window._backOverridden = true;\n" +
                "    var originalBack = window.history.back;\n" +
                "    window.history.back = function() {\n" +
                "        if (window.AndroidApp && typeof window.AndroidApp.goBack === 'function') {\n" +
                "            window.AndroidApp.goBack();\n" +
                "        } else {\n" +
                "            originalBack.apply(window.history);\n" +
                "        }\n" +
                "    };\n" +
                "    var originalGo = window.history.go;\n" +
                "    window.history.go = function(delta) {\n" +
                "        if (delta === -1 && window.AndroidApp && typeof window.AndroidApp.goBack === 'function') {\n" +
                "            window.AndroidApp.goBack();\n" +
                "        } else {\n" +
                "            originalGo.apply(window.history, arguments);\n" +
                "        }\n" +
                "    };\n" +
                "})();";
        // The window._backOverridden flag turns repeat injections within one document into no-ops.
        // Each new document starts without it and is hooked again.
        view.evaluateJavascript(js, null);
    }

    /**
     * Injects script to bypass listeners blocking copying, selecting, or dragging
     */
    private void injectCopyUnlockerScript(WebView view) {
        // The style element is looked up by id and recreated if the page removed it. The listeners
        // and the handler reset run once per document, guarded by window._copyUnlocked.
        if (view == null) return;
        // Force text selection and stop page handlers from blocking copy, select and context menu
        String css = "* { " +
                "-webkit-user-select: text !important; " +
                "-khtml-user-select: text !important; " +
                "-moz-user-select: text !important; " +
                "-ms-user-select: text !important; " +
                "user-select: text !important; " +
                "-webkit-touch-callout: default !important; " +
                "}";
        
        // Listeners are added on document in the capture phase and stop propagation, so copy, cut,
        // contextmenu, selectstart and select handlers on descendant elements are not reached.
        // Default actions are left as they are.
        String js = "(function() {\n" +
                "    try {\n" +
                "        var style = document.getElementById('_unlock_selection_style');\n" +
                "        if (!style) {\n" +
                "            style = document.createElement('style');\n" +
                "            style.id = '_unlock_selection_style';\n" +
                "            style.innerHTML = '" + css + "';\n" +
                "            (document.head || document.documentElement).appendChild(style);\n" +
                "        }\n" +
                "    } catch(e) {}\n" +
                "    if (window._copyUnlocked) return;\n" +
                "    window._copyUnlocked = true;\n" +
                "    var allowEvents = ['copy', 'cut', 'contextmenu', 'selectstart', 'select'];\n" +
                "    allowEvents.forEach(function(eventType) {\n" +
                "        document.addEventListener(eventType, function(e) {\n" +
                "            e.stopPropagation();\n" +
                "        }, true);\n" +
                "    });\n" +
                "    try {\n" +
                "        document.oncontextmenu = null;\n" +
                "        document.onselectstart = null;\n" +
                "        document.ondragstart = null;\n" +
                "        document.oncopy = null;\n" +
                "        if (document.body) {\n" +
                "            document.body.oncontextmenu = null;\n" +
                "            document.body.onselectstart = null;\n" +
                "            document.body.ondragstart = null;\n" +
                "            document.body.oncopy = null;\n" +
                "        }\n" +
                "    } catch(e) {}\n" +
                "})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * Reads the main page's data-theme (or the system night mode) into isCurrentThemeDark, then runs the callback
     */
    private void checkMainDomainTheme(Runnable onFinished) {
        if (webView != null) {
            webView.evaluateJavascript(
                "(function() { return document.documentElement.getAttribute('data-theme') || localStorage.getItem('theme') || ''; })()",
                new android.webkit.ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        boolean detectedDark = false;
                        if (value != null && (value.contains("dark") || value.contains("\"dark\""))) {
                            detectedDark = true;
                        } else if ((value == null || value.equals("null") || value.isEmpty() || value.equals("\"\"")) && 
                                   (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                            detectedDark = true;
                        }
                        // Any explicit non-dark value such as "light" yields false, even when the
                        // system is in night mode.
                        isCurrentThemeDark = detectedDark;
                        if (onFinished != null) {
                            onFinished.run();
                        }
                    }
                }
            );
        } else {
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }

    /**
     * Colors the container, toolbar, buttons, title and divider together. The divider is fetched
     * as child index 1 and skipped if the container has fewer than two children.
     */
    private void updateTopNavBarTheme(boolean isDark) {
        int bgColor = Color.parseColor(isDark ? "#181816" : "#FFFFFF");
        int textColor = Color.parseColor(isDark ? "#D8D3C5" : "#1A1A1A");
        int dividerColor = Color.parseColor(isDark ? "#2B2A26" : "#EAEAEA");

        if (externalContainer != null) {
            externalContainer.setBackgroundColor(bgColor);
        }
        if (topNavBar != null) {
            topNavBar.setBackgroundColor(bgColor);
        }
        if (backButton != null) {
            backButton.setColorFilter(textColor);
        }
        if (refreshButton != null) {
            refreshButton.setColorFilter(textColor);
        }
        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }
        if (shareButton != null) {
            shareButton.setColorFilter(textColor);
        }
        if (translateButton != null) {
            translateButton.setColorFilter(textColor);
        }
        if (closeButton != null) {
            closeButton.setColorFilter(textColor);
        }
        // Update the bottom divider line in externalContainer
        if (externalContainer != null && externalContainer.getChildCount() > 1) {
            View bottomDivider = externalContainer.getChildAt(1); // Index 1 is the divider line
            if (bottomDivider != null) {
                bottomDivider.setBackgroundColor(dividerColor);
            }
        }
    }

    /**
     * Apply dynamic CSS variables or automatic WebView modes for non-themed HTTP links
     */
    private void applyDarkModeToExternalWebView(boolean isDark) {
        if (externalWebView != null) {
            try {
                // Update top nav colors
                updateTopNavBarTheme(isDark);
                
                // The background is set before the page paints, so a dark theme shows no white
                // flash behind a loading document.
                externalWebView.setBackgroundColor(isDark ? Color.parseColor("#181816") : Color.WHITE);
                WebSettings settings = externalWebView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    settings.setForceDark(isDark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
                    try {
                        java.lang.reflect.Method setForceDarkStrategyMethod = settings.getClass().getMethod("setForceDarkStrategy", int.class);
                        int strategy = isDark ? 2 : 0;
                        setForceDarkStrategyMethod.invoke(settings, strategy);
                    } catch (Throwable e) {}
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        java.lang.reflect.Method setAlgorithmicDarkeningAllowedMethod = settings.getClass().getMethod("setAlgorithmicDarkeningAllowed", boolean.class);
                        setAlgorithmicDarkeningAllowedMethod.invoke(settings, isDark);
                    } catch (Throwable e) {}
                }
                
                // If dark mode is on, inject universal dark-mode CSS
                if (isDark) {
                    injectDarkModeScript(externalWebView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only while the cached theme is dark. The style id check means the repeated calls from
     * several page callbacks add just one stylesheet per document.
     */
    private void injectDarkModeScript(WebView view) {
        if (view != null && isCurrentThemeDark) {
            // Force dark mode colors via an injected stylesheet
            String js = "(function() {" +
                    "    if (document.getElementById('__app_via_engine__')) return;" +
                    "    var style = document.createElement('style');" +
                    "    style.id = '__app_via_engine__';" +
                    "    style.textContent = '" +
                    "        :root { color-scheme: dark !important; }" +
                    "        html, body { background-color: #181816 !important; color: #d8d3c5 !important; }" +
                    "        div, section, article, main, header, footer, nav, aside, table, tr, td, th, form, ul, li, ol, dl, dt, dd {" +
                    "            background-color: #181816 !important; color: #d8d3c5 !important; border-color: #2b2a26 !important;" +
                    "        }" +
                    "        p, span, label, h1, h2, h3, h4, h5, h6, b, strong, i, em { color: #d8d3c5 !important; }" +
                    "        a, a * { color: #7fb4ca !important; text-decoration-color: #7fb4ca !important; }" +
                    "        input, textarea, select, button { background-color: #242320 !important; color: #dcd7ca !important; border: 1px solid #36342e !important; }" +
                    "        [style*=\"opacity\"], .modal-backdrop, .overlay, .mask, [class*=\"mask\"], [class*=\"overlay\"] { background-color: transparent !important; }" +
                    "        img, video, canvas, picture, svg { background-color: transparent !important; opacity: 0.9 !important; filter: brightness(0.88) contrast(0.96) !important; }" +
                    "    ';" +
                    "    (document.head || document.documentElement).appendChild(style);" +
                    "})();";
            view.evaluateJavascript(js, null);
        }
    }

    /**
     * Created once and added last to the main WebView's parent, so it covers the loading screen,
     * external container and progress bar until one of those calls bringToFront.
     */
    private void createLevel2Container() {
        if (level2Container != null) return;
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            level2Container = new LinearLayout(this);
            level2Container.setOrientation(LinearLayout.VERTICAL);
            level2Container.setBackgroundColor(isCurrentThemeDark ? Color.parseColor("#181816") : Color.WHITE);
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            level2Container.setLayoutParams(containerParams);
            level2Container.setVisibility(View.GONE);
            parent.addView(level2Container);
        }
    }

    /**
     * Mirrors the external WebView's settings but exposes the full WebAppInterface and consumes
     * long presses. Multiple-window support is enabled, so window.open and target=_blank reach
     * onCreateWindow instead of loading in place.
     */
    private void initLevel2WebView() {
        if (level2WebView != null) {
            destroyLevel2WebView();
        }
        level2WebView = new WebView(this);
        level2WebView.setBackgroundColor(isCurrentThemeDark ? Color.parseColor("#181816") : Color.WHITE);
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        level2WebView.setLayoutParams(webViewParams);

        WebSettings settings = level2WebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(level2WebView, true);

        // Add JavaScript Interface bridge
        level2WebView.addJavascriptInterface(new WebAppInterface(), "AndroidApp");

        // Disable long press menu
        level2WebView.setOnLongClickListener(v -> true);
        
        // --- 注册二级浮层页面的下载监听 ---
        setupDownloadListener(level2WebView);

        // Enable child window support (target="_blank")
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        
        level2WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The overlay becomes visible and moves to the front once loading passes 25%, or
                // the page commits or finishes, whichever comes first.
                if (newProgress >= 25 && level2Container != null && level2Container.getVisibility() != View.VISIBLE) {
                    level2Container.setVisibility(View.VISIBLE);
                    level2Container.bringToFront();
                }
                if (homeProgressBar != null) {
                    homeProgressBar.setProgress(newProgress);
                    if (newProgress >= 100) {
                        homeProgressBar.setVisibility(View.GONE);
                    } else {
                        homeProgressBar.setVisibility(View.VISIBLE);
                        homeProgressBar.bringToFront();
                    }
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Intercept all window.open / target="_blank" requests
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                final WebView tempWebView = new WebView(view.getContext());
                
                tempWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String targetUrl = request.getUrl().toString();
                        if (isOAuthUrl(targetUrl)) {
                            openOAuthViaCustomTabs(targetUrl);
                        } else if (isExternalPageUrl(targetUrl)) {
                            openExternalPage(targetUrl);
                        } else {
                            openOAuthViaCustomTabs(targetUrl);
                        }
                        // Destruction is posted to the next main-loop turn, so it happens after
                        // this callback of the throwaway view has returned.
                        new Handler(Looper.getMainLooper()).post(tempWebView::destroy); // 临时窗口用完即销毁
                        return true;
                    }
                    
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                        if (isOAuthUrl(targetUrl)) {
                            openOAuthViaCustomTabs(targetUrl);
                        } else if (isExternalPageUrl(targetUrl)) {
                            openExternalPage(targetUrl);
                        } else {
                            openOAuthViaCustomTabs(targetUrl);
                        }
                        new Handler(Looper.getMainLooper()).post(tempWebView::destroy); // 临时窗口用完即销毁
                        return true;
                    }
                });
                
                // Sending resultMsg completes window creation with the throwaway view, and
                // returning true tells the WebView that a window was supplied.
                transport.setWebView(tempWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // Level-2 routing: downloads first, then third-party URLs open the external layer on top,
        // then a home URL either reloads the main WebView with that URL when it contains
        // skip_onboarding, or just closes the overlay. Everything else stays in the overlay.
        // Custom schemes are not passed to handleSpecialUri here.
        level2WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    String urlStr = request.getUrl().toString();
                    // Intercept downloads
                    if (isDownloadableUrl(urlStr)) {
                        String userAgent = (view != null && view.getSettings() != null) ? view.getSettings().getUserAgentString() : null;
                        handleDownload(urlStr, userAgent, null, null, 0);
                        return true;
                    }
                    if (isThirdPartyUrl(urlStr)) {
                        openExternalPage(urlStr);
                        return true;
                    }
                    if (isHomePageUrl(urlStr)) {
                        if (urlStr.contains("skip_onboarding")) {
                            closeLevel2PageAndRefreshHome(urlStr);
                        } else {
                            closeLevel2Page();
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isDownloadableUrl(url)) {
                    String userAgent = (view != null && view.getSettings() != null) ? view.getSettings().getUserAgentString() : null;
                    handleDownload(url, userAgent, null, null, 0);
                    return true;
                }
                if (isThirdPartyUrl(url)) {
                    openExternalPage(url);
                    return true;
                }
                if (isHomePageUrl(url)) {
                    if (url.contains("skip_onboarding")) {
                        closeLevel2PageAndRefreshHome(url);
                    } else {
                        closeLevel2Page();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (level2Container != null && level2Container.getVisibility() != View.VISIBLE) {
                    level2Container.setVisibility(View.VISIBLE);
                    level2Container.bringToFront();
                }
                if (homeProgressBar != null && homeProgressBar.getVisibility() == View.VISIBLE) {
                    homeProgressBar.bringToFront();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The splash is also hidden when a level-2 page finishes.
                hideLoadingScreen();
                // 加载完成后确保二级容器可见
                if (level2Container != null && level2Container.getVisibility() != View.VISIBLE) {
                    level2Container.setVisibility(View.VISIBLE);
                    level2Container.bringToFront();
                }
                // After Level 2 layer finishes loading, inject current data-theme state
                if (level2WebView != null) {
                    // The theme is injected as the literal 'dark' or 'light' into setTheme, the
                    // data-theme attribute and localStorage, matching what the main page was
                    // given.
                    String js = String.format("(function() {" +
                            "  if (typeof setTheme === 'function') { setTheme('%s'); }" +
                            "  document.documentElement.setAttribute('data-theme', '%s');" +
                            "  localStorage.setItem('theme', '%s');" +
                            "})();", isCurrentThemeDark ? "dark" : "light", isCurrentThemeDark ? "dark" : "light", isCurrentThemeDark ? "dark" : "light");
                    level2WebView.evaluateJavascript(js, null);
                }
                // Inject the red-dot reminder into the user-menu-grid
                injectRedDotToUserMenu();
            }
        });
        if (level2Container != null) {
            level2Container.addView(level2WebView);
        }
    }

    /**
     * Opens a second-level page in a full-screen overlay container
     */
    private void openLevel2Page(String url) {
        if (level2Container == null) {
            createLevel2Container();
        }
        
        checkMainDomainTheme(new Runnable() {
            @Override
            public void run() {
                // Destroy followed by init always yields a fresh view with empty history, even if
                // the previous overlay was never closed.
                destroyLevel2WebView();
                initLevel2WebView();
                if (level2Container != null) {
                    level2Container.setVisibility(View.GONE);
                }
                if (level2WebView != null) {
                    level2WebView.loadUrl(url);
                }
                if (homeProgressBar != null) {
                    homeProgressBar.setProgress(0);
                    homeProgressBar.setVisibility(View.VISIBLE);
                    homeProgressBar.bringToFront();
                }
            }
        });
    }

    /**
     * Closes and destroys the second-level browser container
     */
    private void closeLevel2Page() {
        if (level2Container != null) {
            level2Container.setVisibility(View.GONE);
        }
        destroyLevel2WebView();
    }

    /**
     * Closes the level 2 window and reloads the home page, with a 2 second fallback close.
     */
    private void closeLevel2PageAndRefreshHome() {
        closeLevel2PageAndRefreshHome(null);
    }

    /**
     * Closes the level 2 window, syncs cookies to system layer, cleans cache to clear auth gate,
     * and reloads home page with auth state.
     */
    private void closeLevel2PageAndRefreshHome(final String urlToLoad) {
        // 1. Sync cookies set by JS in the popup WebView to system CookieManager
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        String currentCookies = cookieManager.getCookie("https://newsportal.example");
        if (currentCookies != null && !currentCookies.isEmpty()) {
            // The cookie string read for the site root is written straight back before the flush.
            // Nothing is written when no cookies exist.
            cookieManager.setCookie("https://newsportal.example", currentCookies);
        }
        cookieManager.flush(); // Write to disk

        // 2. MARK main WebView as waiting to apply style/data. Only close level 2 when onPageFinished triggers!
        isWaitingLoginRenderToCloseLevel2 = true;

        // 3. Silently load home page under popup
        if (webView != null) {
            webView.clearCache(true); // Flush HTTP cache to resolve stale pages
            // A null or empty target loads the site root.
            String finalUrl = (urlToLoad == null || urlToLoad.isEmpty()) ? "https://newsportal.example" : urlToLoad;
            webView.loadUrl(finalUrl);
        }

        // 4. Fallback close timer (2 seconds max to prevent UI blocking if load gets stuck)
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isWaitingLoginRenderToCloseLevel2) {
                    isWaitingLoginRenderToCloseLevel2 = false;
                    if (level2Container != null) {
                        level2Container.setVisibility(View.GONE);
                    }
                    destroyLevel2WebView();
                }
            }
        }, 2000);
    }

    /**
     * Cleanly destroys the Level 2 WebView to prevent memory leaks
     */
    private void destroyLevel2WebView() {
        if (level2WebView != null) {
            if (level2Container != null) {
                level2Container.removeView(level2WebView);
            }
            level2WebView.stopLoading();
            level2WebView.loadUrl("about:blank"); // 清空页面内容
            level2WebView.destroy();
            level2WebView = null;
        }
    }

    // --- OAuth and External navigation link openings / Unified Custom Tabs & Deep Links ---

    private boolean isOAuthUrl(String urlStr) {
        if (urlStr == null) return false;
        String lower = urlStr.toLowerCase();
        return lower.contains("/auth/oauth/") 
            || lower.contains("accounts.google.com") 
            || lower.contains("github.com/login/oauth") 
            || lower.contains("connect.linux.do")
            || lower.contains("api.twitter.com/oauth")
            || lower.contains("twitter.com/i/oauth");
    }

    /**
     * Relative paths get the site root as prefix. The URL opens in a Custom Tab with a dark
     * toolbar and no share action; if that throws, a plain ACTION_VIEW intent is tried, and false
     * is returned only when both fail.
     */
    private boolean openOAuthViaCustomTabs(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            if (url.startsWith("/")) {
                url = "https://newsportal.example" + url;
            }
            androidx.browser.customtabs.CustomTabColorSchemeParams colorParams = 
                new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor("#181816")) // 初始大背景
                    .setNavigationBarColor(Color.parseColor("#181816"))
                    .build();
            
            // Build custom tab intent with native share controls removed
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = 
                new androidx.browser.customtabs.CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(colorParams)
                    .setShareState(androidx.browser.customtabs.CustomTabsIntent.SHARE_STATE_OFF)
                    .build();
            
            Intent intent = customTabsIntent.intent;
            intent.setData(Uri.parse(url));
            // NEW_TASK lets the browser open in its own task, apart from this activity's back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Central router. OAuth URLs go to Custom Tabs and stop there if the launch works, otherwise
     * they fall through. Third-party URLs open the external layer, same-site URLs other than the
     * home page open level 2, and home URLs and blanks are ignored.
     */
    private void openExternalPage(String url) {
        if (url == null || url.isEmpty() || url.equals("about:blank")) return;

        // 1. Intercept external OAuth login links
        if (isOAuthUrl(url)) {
            // If both launch attempts fail, the OAuth URL continues through the third-party and
            // level-2 checks below.
            if (openOAuthViaCustomTabs(url)) {
                return; // Launched native browser tabs successfully
            }
        }

        // 2. Handle third-level pages and dynamic collapsing top nav bar for third-party links
        if (isThirdPartyUrl(url)) {
            openThirdPartyLevel3Page(url);
            return;
        }

        // 3. Internal Level 2 pages
        if (!isHomePageUrl(url)) {
            openLevel2Page(url);
        }
    }

    /**
     * Opens a third-party link completely clean, destroying old webviews, freshly initializing
     * and injecting themes before pushing up
     */
    private void openThirdPartyLevel3Page(String url) {
        if (externalContainer == null) {
            createExternalContainer();
        }

        checkMainDomainTheme(new Runnable() {
            @Override
            public void run() {
                // 1. Completely clean destroy old WebView / removes history
                destroyExternalWebView();

                // 2. Create a fresh WebView
                initExternalWebView();

                // 3. Apply night/day theme
                applyDarkModeToExternalWebView(isCurrentThemeDark);

                // 4. Sync layout visibility and bring to front immediately!
                if (externalContainer != null) {
                    updateTopNavBarVisibility(url);
                    externalContainer.setVisibility(View.VISIBLE);
                    externalContainer.bringToFront();
                }

                // 5. Load URL on the fresh WebView
                if (externalWebView != null) {
                    needClearHistory = true; // 消除重定向产生的空白 about:blank 历史记录
                    externalWebView.loadUrl(url);
                }

                // Reset progress bar
                if (homeProgressBar != null) {
                    homeProgressBar.setProgress(0);
                    homeProgressBar.setVisibility(View.VISIBLE);
                    homeProgressBar.bringToFront();
                }
            }
        });
    }

    /**
     * Called from many places, including the external WebView's own callbacks. Hiding, the
     * progress reset and destroy all tolerate null, so repeated calls change nothing further.
     */
    private void closeExternalPage() {
        if (externalContainer != null) {
            externalContainer.setVisibility(View.GONE);
        }
        if (homeProgressBar != null) {
            homeProgressBar.setVisibility(View.GONE);
            homeProgressBar.setProgress(0);
        }
        destroyExternalWebView();
    }

    /**
     * Loads and injects translator JS content from assets into the current WebView
     */
    private void injectTranslatorScript() {
        if (externalWebView == null) return;
        try {
            java.io.InputStream is = getAssets().open("translator.js");
            // available() is taken as the whole asset length and the buffer is filled by a single
            // read. The script is re-read from assets on every call, and errors leave the page
            // untranslated.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String jsCode = new String(buffer, "UTF-8");
            externalWebView.evaluateJavascript(jsCode, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the translation overlay state inside the current WebView
     */
    private void updateTranslationStateInWebView(boolean enabled, String targetLang) {
        if (externalWebView != null) {
            String js = String.format("if (window.setTranslationEnabled) { window.setTranslationEnabled(%b, '%s'); }", enabled, targetLang);
            externalWebView.evaluateJavascript(js, null);
        }
    }

    /**
     * Offloads batch translation to ExecutorService,
     * and communicates translated results back to JavaScript bridge
     */
    private void translateBatchOnBackground(String jsonTexts, String targetLang, String callbackId) {
        translationExecutor.execute(() -> {
            try {
                org.json.JSONArray jsonArray = new org.json.JSONArray(jsonTexts);
                for (int i = 0; i < jsonArray.length(); i++) {
                    org.json.JSONObject item = jsonArray.getJSONObject(i);
                    // getString throws when id or text is missing, which ends the rest of the
                    // batch.
                    String id = item.getString("id");
                    String text = item.getString("text");
                    
                    String translatedText = translateSingleTextWithRetry(text, targetLang);
                    
                    // Dispatch to main thread to evaluate JS again
                    runOnUiThread(() -> {
                        // A result is dropped if the external layer was closed in the meantime.
                        if (externalWebView != null) {
                            try {
                                // Prepare JSON format output: [{"id": "0-5", "text": "翻译结果"}]
                                org.json.JSONArray resultArray = new org.json.JSONArray();
                                org.json.JSONObject resultObj = new org.json.JSONObject();
                                resultObj.put("id", id);
                                resultObj.put("text", translatedText);
                                resultArray.put(resultObj);
                                
                                // Pass the JSON result, quoted as a JS string, back to the JS global listener
                                String resultStr = resultArray.toString();
                                String js = String.format("if (window.onTranslationReceived) {" +
                                        " window.onTranslationReceived(%s, '%s');" +
                                        "}", JSONObject.quote(resultStr), callbackId);
                                externalWebView.evaluateJavascript(js, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Wait 200ms between translation items
                    if (i < jsonArray.length() - 1) {
                        try { Thread.sleep(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Retry wrapper for translating single texts
     */
    private String translateSingleTextWithRetry(String text, String targetLang) {
        int maxRetries = 2;
        for (int i = 0; i <= maxRetries; i++) {
            String result = translateSingleText(text, targetLang);
            if (result != null) {
                return result;
            }
            if (i < maxRetries) {
                try { Thread.sleep(300 + i * 200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
        return text; // fallback to raw text
    }

    /**
     * Translates a single text by calling Google Translate API or Tencent TMT API
     */
    private String translateSingleText(String text, String targetLang) {
        android.content.SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        String engine = prefs.getString("translate_engine", "google");
        
        String cacheKey = text + ":" + targetLang + ":" + engine;
        if (translationCache.containsKey(cacheKey)) {
            return translationCache.get(cacheKey);
        }

        if ("tencent".equals(engine)) {
            String secretId = prefs.getString("tencent_secret_id", "");
            String secretKey = prefs.getString("tencent_secret_key", "");
            // The Tencent engine needs both credentials. With either one blank, or on an empty
            // result, null is returned and the retry wrapper tries again.
            if (!secretId.isEmpty() && !secretKey.isEmpty()) {
                String result = translateViaTencent(text, targetLang, secretId, secretKey);
                if (result != null && !result.isEmpty()) {
                    translationCache.put(cacheKey, result);
                    return result;
                }
            }
            return null;
        } else {
            // === Google Translate API ===
            HttpURLConnection urlConnection = null;
            try {
                String encodedText = URLEncoder.encode(text, "UTF-8");
                // Calls the public gtx endpoint with automatic source detection. Only the text is
                // URL-encoded; the target code is inserted as given.
                String query = String.format("client=gtx&sl=auto&tl=%s&dt=t&q=%s", targetLang, encodedText);
                URL url = new URL("https://translate.googleapis.com/translate_a/single?" + query);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                // A desktop browser user agent is sent with each request.
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                
                int responseCode = urlConnection.getResponseCode();
                // Any status other than 200 yields null without reading the body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Parsing Google JSON response:
                    // [[["译文","原文",null,null,1]],null,"en"]
                    JSONArray jsonArray = new JSONArray(response.toString());
                    // Longer input comes back split into segments, each an array whose first
                    // element is translated text, and these are joined. For [[["Hallo. ","Hello.
                    // "],["Welt","World"]],null,"en"] the result is "Hallo. Welt". An empty join
                    // is not cached and yields null.
                    if (jsonArray.length() > 0) {
                        JSONArray firstLayer = jsonArray.getJSONArray(0);
                        StringBuilder translated = new StringBuilder();
                        for (int i = 0; i < firstLayer.length(); i++) {
                            JSONArray layerItem = firstLayer.getJSONArray(i);
                            if (layerItem.length() > 0) {
                                translated.append(layerItem.getString(0));
                            }
                        }
                        String res = translated.toString();
                        if (!res.isEmpty()) {
                            translationCache.put(cacheKey, res);
                            return res;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Translates a single text using Tencent TMT API V3 signature specification
     */
    private String translateViaTencent(String text, String targetLang, String secretId, String secretKey) {
        HttpURLConnection urlConnection = null;
        try {
            String mappedTarget = mapLangToTencent(targetLang);
            // Seconds since the epoch, as the signature scheme and the timestamp header both
            // expect.
            long timestamp = System.currentTimeMillis() / 1000L;
            
            // Get YYYY-MM-DD date in UTC
            java.util.TimeZone tz = java.util.TimeZone.getTimeZone("UTC");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(tz);
            // Formats that same timestamp rather than reading the clock again, so the date and the
            // timestamp cannot disagree around midnight.
            String dateStr = sdf.format(new java.util.Date(timestamp * 1000L));
            
            // 1. Build Payload Body
            JSONObject reqBody = new JSONObject();
            reqBody.put("SourceText", text);
            reqBody.put("Source", "auto");
            reqBody.put("Target", mappedTarget);
            // ProjectId 0 is sent with every request.
            reqBody.put("ProjectId", 0);
            String payloadStr = reqBody.toString();

            // 2. Step 1: Concatenate CanonicalRequest
            String canonicalHeaders = "content-type:application/json; charset=utf-8\n" +
                    "host:tmt.tencentcloudapi.com\n";
            String signedHeaders = "content-type;host";
            // Canonical request: the method, path "/", an empty query, lowercase headers each
            // ending in a newline, a blank separator line, the signed header list, and the hex
            // SHA-256 of the exact body bytes written below.
            String canonicalRequest = "POST\n" +
                    "/\n" +
                    "\n" +
                    canonicalHeaders + "\n" +
                    signedHeaders + "\n" +
                    sha256Hex(payloadStr);

            // 3. Step 2: StringToSign
            String credentialScope = dateStr + "/tmt/tc3_request";
            String stringToSign = "TC3-HMAC-SHA256\n" +
                    timestamp + "\n" +
                    credentialScope + "\n" +
                    sha256Hex(canonicalRequest);

            // 4. Step 3: Calculate Signature
            byte[] secretDate = hmac256(("TC3" + secretKey).getBytes("UTF-8"), dateStr);
            byte[] secretService = hmac256(secretDate, "tmt");
            byte[] secretSigning = hmac256(secretService, "tc3_request");
            String signatureHex = byteToHex(hmac256(secretSigning, stringToSign));

            // 5. Step 4: Concatenate full Authorization Header
            String authorization = "TC3-HMAC-SHA256 Credential=" + secretId + "/" + credentialScope + ", " +
                    "SignedHeaders=" + signedHeaders + ", " +
                    "Signature=" + signatureHex;

            // 6. Execute Request
            URL url = new URL("https://tmt.tencentcloudapi.com");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty("Authorization", authorization);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The Host header is set to the same host named in the signed canonical headers.
            urlConnection.setRequestProperty("Host", "tmt.tencentcloudapi.com");
            urlConnection.setRequestProperty("X-TC-Action", "TextTranslate");
            urlConnection.setRequestProperty("X-TC-Version", "2018-03-21");
            urlConnection.setRequestProperty("X-TC-Timestamp", String.valueOf(timestamp));
            urlConnection.setRequestProperty("X-TC-Region", "ap-guangzhou");

            java.io.OutputStream os = urlConnection.getOutputStream();
            os.write(payloadStr.getBytes("UTF-8"));
            os.flush();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject resJson = new JSONObject(response.toString());
                // A 200 reply can still carry Response.Error. Its message and code are printed and
                // null is returned.
                if (resJson.has("Response")) {
                    JSONObject responseObj = resJson.getJSONObject("Response");
                    if (responseObj.has("TargetText")) {
                        return responseObj.getString("TargetText");
                    } else if (responseObj.has("Error")) {
                        JSONObject err = responseObj.getJSONObject("Error");
                        System.out.println("Tencent TMT Error: " + err.getString("Message") + " (" + err.getString("Code") + ")");
                    }
                }
            } else {
                // Non-200 bodies are read from the error stream only so they can be printed.
                InputStream is = urlConnection.getErrorStream();
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    System.out.println("Tencent HTTP Error response: " + response.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Converts the app's language codes to the service's: "ja" becomes "jp", "ko" becomes "kr" and
     * "zh-CN" becomes "zh". Null, or any code not listed, falls back to "zh".
     */
    private String mapLangToTencent(String lang) {
        if (lang == null) return "zh";
        switch (lang) {
            case "zh-CN": return "zh";
            case "zh-TW": return "zh-TW";
            case "en": return "en";
            case "ja": return "jp";
            case "ko": return "kr";
            default: return "zh";
        }
    }

    /**
     * Fresh Mac per call, keyed with the raw bytes given and applied to the UTF-8 bytes of the
     * message.
     */
    private byte[] hmac256(byte[] key, String msg) throws Exception {
        javax.crypto.Mac sha256_HMAC = javax.crypto.Mac.getInstance("HmacSHA256");
        javax.crypto.spec.SecretKeySpec secret_key = new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256");
        sha256_HMAC.init(secret_key);
        return sha256_HMAC.doFinal(msg.getBytes("UTF-8"));
    }

    /**
     * Lowercase hex, two digits per byte. A byte of 0x0A gives "a", padded to "0a"; the 0xFF mask
     * turns a negative byte such as -1 into "ff".
     */
    private String sha256Hex(String s) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Same lowercase, zero-padded hex encoding as sha256Hex, used for raw HMAC output.
     */
    private String byteToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Shows translation setting dialog
     */
    private void showTranslateSettingsDialog() {
        android.content.SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enable_translate", false);
        String engine = prefs.getString("translate_engine", "google");
        String target = prefs.getString("translate_target_lang", "zh-CN");
        String tencentId = prefs.getString("tencent_secret_id", "");
        String tencentKey = prefs.getString("tencent_secret_key", "");

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("沉浸式对照翻译");

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(20);
        layout.setPadding(pad, pad, pad, pad);
        scrollView.addView(layout);

        // Toggle switch
        Switch toggleSwitch = new Switch(this);
        toggleSwitch.setText("开启对照翻译");
        toggleSwitch.setChecked(enabled);
        toggleSwitch.setTextSize(16);
        LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchParams.bottomMargin = dpToPx(15);
        toggleSwitch.setLayoutParams(switchParams);
        layout.addView(toggleSwitch);

        // Engine label & RadioGroup
        TextView engineLabel = new TextView(this);
        engineLabel.setText("选择翻译引擎：");
        engineLabel.setTextSize(14);
        engineLabel.setTextColor(Color.parseColor("#666666"));
        LinearLayout.LayoutParams engineLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        engineLabelParams.bottomMargin = dpToPx(6);
        engineLabel.setLayoutParams(engineLabelParams);
        layout.addView(engineLabel);

        RadioGroup engineGroup = new RadioGroup(this);
        engineGroup.setOrientation(RadioGroup.HORIZONTAL);
        
        RadioButton googleRadio = new RadioButton(this);
        // Generated ids let the RadioGroup keep exactly one engine checked.
        googleRadio.setId(View.generateViewId());
        googleRadio.setText("Google");
        googleRadio.setTextSize(14);
        engineGroup.addView(googleRadio);

        RadioButton tencentRadio = new RadioButton(this);
        tencentRadio.setId(View.generateViewId());
        tencentRadio.setText("腾讯翻译");
        tencentRadio.setTextSize(14);
        LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioParams.leftMargin = dpToPx(15);
        tencentRadio.setLayoutParams(radioParams);
        engineGroup.addView(tencentRadio);

        if ("tencent".equals(engine)) {
            tencentRadio.setChecked(true);
        } else {
            googleRadio.setChecked(true);
        }
        layout.addView(engineGroup);

        // Tencent Credential Input Layout
        LinearLayout tencentLayout = new LinearLayout(this);
        tencentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tencentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tencentParams.topMargin = dpToPx(10);
        tencentParams.bottomMargin = dpToPx(10);
        tencentLayout.setLayoutParams(tencentParams);

        EditText secretIdInput = new EditText(this);
        secretIdInput.setHint("请输入 腾讯云 SecretId");
        secretIdInput.setText(tencentId);
        secretIdInput.setTextSize(14);
        tencentLayout.addView(secretIdInput);

        EditText secretKeyInput = new EditText(this);
        secretKeyInput.setHint("请输入 腾讯云 SecretKey");
        secretKeyInput.setText(tencentKey);
        secretKeyInput.setTextSize(14);
        // Password input type masks the key while it is typed.
        secretKeyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tencentLayout.addView(secretKeyInput);

        layout.addView(tencentLayout);

        // Show/hide tencent credential layout based on selection
        if ("tencent".equals(engine)) {
            tencentLayout.setVisibility(View.VISIBLE);
        } else {
            tencentLayout.setVisibility(View.GONE);
        }

        // The credential fields are shown only while the Tencent engine is picked. Their contents
        // are still read and saved on confirm either way.
        googleRadio.setOnClickListener(v -> tencentLayout.setVisibility(View.GONE));
        tencentRadio.setOnClickListener(v -> tencentLayout.setVisibility(View.VISIBLE));

        // Target Language Label & RadioGroup
        TextView langLabel = new TextView(this);
        langLabel.setText("选择翻译后的目标语言：");
        langLabel.setTextSize(14);
        langLabel.setTextColor(Color.parseColor("#666666"));
        LinearLayout.LayoutParams langLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        langLabelParams.topMargin = dpToPx(10);
        langLabelParams.bottomMargin = dpToPx(6);
        langLabel.setLayoutParams(langLabelParams);
        layout.addView(langLabel);

        RadioGroup langGroup = new RadioGroup(this);
        String[] langNames = {"中文 (简体)", "中文 (繁体)", "English", "日本語", "한국어"};
        String[] langCodes = {"zh-CN", "zh-TW", "en", "ja", "ko"};
        
        // A saved target not in the list leaves index 0, simplified Chinese, checked.
        int checkedIndex = 0;
        for (int i = 0; i < langCodes.length; i++) {
            if (langCodes[i].equals(target)) {
                checkedIndex = i;
                break;
            }
        }

        for (int i = 0; i < langNames.length; i++) {
            RadioButton rb = new RadioButton(this);
            // Each language button's id equals its index, so getCheckedRadioButtonId maps straight
            // back into langCodes on confirm; checking 日本語 gives id 3 and "ja".
            rb.setId(i);
            rb.setText(langNames[i]);
            rb.setTextSize(14);
            langGroup.addView(rb);
        }
        langGroup.check(checkedIndex);
        layout.addView(langGroup);

        // Warning / tips text
        TextView tip = new TextView(this);
        tip.setText("温馨提示：腾讯云翻译接口国内直连。SecretId 和 SecretKey 可前往【腾讯云控制台】免费注册获取，个人用户每月享有 500 万字符完全免费额度。");
        tip.setTextSize(12);
        tip.setTextColor(Color.parseColor("#888888"));
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParams.topMargin = dpToPx(15);
        tip.setLayoutParams(tipParams);
        layout.addView(tip);

        builder.setView(scrollView);
        builder.setPositiveButton("确定", (dialog, which) -> {
            boolean newEnabled = toggleSwitch.isChecked();
            boolean isTencent = tencentRadio.isChecked();
            String newEngine = isTencent ? "tencent" : "google";
            
            int selectedId = langGroup.getCheckedRadioButtonId();
            String newTarget = langCodes[selectedId];

            String newTencentId = secretIdInput.getText().toString().trim();
            String newTencentKey = secretKeyInput.getText().toString().trim();

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enable_translate", newEnabled);
            editor.putString("translate_engine", newEngine);
            editor.putString("translate_target_lang", newTarget);
            editor.putString("tencent_secret_id", newTencentId);
            editor.putString("tencent_secret_key", newTencentKey);
            // apply writes to disk asynchronously, but the new values are visible to
            // getSharedPreferences readers, such as translateSingleText, immediately.
            editor.apply();

            // Only the external WebView is updated; pages opened later read the saved values in
            // onPageFinished.
            updateTranslationStateInWebView(newEnabled, newTarget);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }


    // --- Back navigation interceptor ---
    private boolean canGoBackInExternalWebView() {
        if (externalWebView == null) return false;
        android.webkit.WebBackForwardList history = externalWebView.copyBackForwardList();
        if (history == null) return false;
        int currentIndex = history.getCurrentIndex();
        if (currentIndex <= 0) return false;
        android.webkit.WebHistoryItem backItem = history.getItemAtIndex(currentIndex - 1);
        if (backItem != null) {
            String backUrl = backItem.getUrl();
            // 过滤掉起始空白网页历史
            if (backUrl == null || backUrl.equals("about:blank")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Item 0 shares the page title, or 分享链接 when the page has none, together with the URL. Item 1
     * offers the app picker. Both do nothing while the external WebView or its URL is null.
     */
    private void showExternalPageActionMenu() {
        String[] items = {"分享", "用其他应用打开"};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("页面操作");
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    if (externalWebView != null && externalWebView.getUrl() != null) {
                        String title = externalWebView.getTitle() != null ? externalWebView.getTitle() : "分享链接";
                        shareContent(title, externalWebView.getUrl());
                    }
                    break;
                case 1:
                    if (externalWebView != null && externalWebView.getUrl() != null) {
                        openUrlWithAppSelector(externalWebView.getUrl());
                    }
                    break;
            }
        });
        builder.show();
    }
    
    // --- Utility & Gestures ---

    private void copyToClipboard(String text) {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("text", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Intercepts custom schemes (thunder://, magnet:, etc)
     * @return true if URL was handled or intercepted, false otherwise
     */
    private boolean handleSpecialUri(String urlString) {
        if (urlString == null) return false;
        String lower = urlString.toLowerCase();

        // Same reset as the deep-link command: all cookies, the main WebView's cache and storage,
        // then a reload of the site root. The repair link on the HTTP error page reaches here
        // through shouldOverrideUrlLoading.
        if (lower.equals("allnet://special/clear_cookies")) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            if (webView != null) {
                webView.clearCache(true);
                webView.evaluateJavascript("try{localStorage.clear();sessionStorage.clear();}catch(e){}", null);
                webView.loadUrl("https://newsportal.example");
            }
            Toast.makeText(this, "缓存已清理并修复", Toast.LENGTH_SHORT).show();
            return true;
        }

        // 常见下载器协议
        if (lower.startsWith("thunder://") || lower.startsWith("magnet:") || 
            lower.startsWith("ed2k://") || lower.startsWith("ftp://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(this, "未找到支持该下载协议的应用", Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        // 其他特殊 Scheme (非 http/https/file/about/blob/data)
        if (!urlString.startsWith("http://") && !urlString.startsWith("https://") &&
            !urlString.startsWith("file://") && !urlString.startsWith("about:") &&
            !urlString.startsWith("blob:") && !urlString.startsWith("data:")) {
            // Schemes such as mailto: or tel: leave the app through ACTION_VIEW; true is returned
            // even when no app takes them.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }

        return false;
    }

    /**
     * 设置 WebView 下载监听器
     */
    private void setupDownloadListener(WebView targetWebView) {
        // Attached to all three WebViews, so responses the WebView itself classifies as downloads
        // take the same path as URLs caught by isDownloadableUrl.
        if (targetWebView == null) return;
        targetWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                handleDownload(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
    }

    /**
     * 判断 URL 是否属于可下载的文件类型
     */
    private boolean isDownloadableUrl(String url) {
        // blob and data URLs always count. Otherwise the query and then the fragment are cut off
        // before a case-insensitive suffix test, so ".../Report.PDF?x=1#top" becomes
        // ".../report.pdf" and matches, while a path without a listed suffix loads normally.
        if (url == null) return false;
        String lower = url.toLowerCase();
        
        // 特殊协议，如 blob 或 data
        if (lower.startsWith("blob:") || lower.startsWith("data:")) {
            return true;
        }

        // 提取 query 或锚点之前的 path 部分
        String path = lower;
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf("?"));
        }
        if (path.contains("#")) {
            path = path.substring(0, path.indexOf("#"));
        }

        // 匹配常见可下载静态资源后缀
        return path.endsWith(".apk") ||
               path.endsWith(".zip") || path.endsWith(".rar") || 
               path.endsWith(".7z") || path.endsWith(".tar") || 
               path.endsWith(".gz") || path.endsWith(".pdf") ||
               path.endsWith(".exe") || path.endsWith(".dmg") ||
               path.endsWith(".iso") || path.endsWith(".doc") ||
               path.endsWith(".docx") || path.endsWith(".xls") ||
               path.endsWith(".xlsx") || path.endsWith(".ppt") ||
               path.endsWith(".pptx") || path.endsWith(".mp3") ||
               path.endsWith(".mp4") || path.endsWith(".avi") ||
               path.endsWith(".mkv") || path.endsWith(".torrent") ||
               path.endsWith(".apk.1"); // 将 .apk.1 识别为下载安装包
    }

    /**
     * 下载处理：blob 和 data 资源在应用内保存，其余交由系统下载器处理
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Three paths: blob URLs are read inside the page and saved through the bridge, data URLs
        // are decoded directly, and web URLs go to DownloadManager with cookies and user agent,
        // falling back to an app picker when that fails. Relative paths are first made absolute
        // against the site root.
        if (url == null || url.trim().isEmpty()) return;

        // 1. 处理相对路径 URL (将其拼接成绝对地址)
        if (url.startsWith("/")) {
            url = "https://newsportal.example" + url;
        }

        // 2. 处理 Blob 资源（Blob 只能在页面内部（JS 上下文）获取，不能直接传给系统下载器 DownloadManager）
        if (url.startsWith("blob:")) {
            // When URLUtil gives nothing, its generic downloadfile name or a .bin name, the file
            // is named download_ plus the current epoch milliseconds. The name reaches the script
            // as a quoted JS literal.
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // 构造 JS 脚本：使用 XHR 异步读取 Blob，将其转换为 Base64 通过 JS 桥接发给原生端保存
            String js = String.format(
                    "(function() {" +
                    "  var xhr = new XMLHttpRequest();" +
                    "  xhr.open('GET', '%s', true);" +
                    "  xhr.responseType = 'blob';" +
                    "  xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "      var blob = this.response;" +
                    "      var reader = new FileReader();" +
                    "      reader.readAsDataURL(blob);" +
                    "      reader.onloadend = function() {" +
                    "        var base64data = reader.result;" +
                    "        if (window.AndroidApp && typeof window.AndroidApp.saveBase64File === 'function') {" +
                    "          window.AndroidApp.saveBase64File(base64data, blob.type, %s);" +
                    "        }" +
                    "      };" +
                    "    }" +
                    "  };" +
                    "  xhr.send();" +
                    "})();",
                    url, JSONObject.quote((filename == null || filename.equals("downloadfile") || filename.endsWith(".bin")) ? "download_" + System.currentTimeMillis() : filename)
            );
            // Here level 2 is checked before the external layer, then the main WebView, and the
            // script runs in the first visible one. Each of the three exposes saveBase64File under
            // AndroidApp.
            WebView targetWebView = (level2WebView != null && level2Container != null && level2Container.getVisibility() == View.VISIBLE) ? 
                                    level2WebView : (externalWebView != null && externalContainer != null && externalContainer.getVisibility() == View.VISIBLE ? 
                                    externalWebView : webView);
            if (targetWebView != null) {
                targetWebView.evaluateJavascript(js, null);
                Toast.makeText(MainActivity.this, "正在准备下载...", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // 3. 处理 Data URI (保存为文件)
        if (url.startsWith("data:")) {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // Data URIs never touch the network. saveBase64File strips the header before the first
            // comma.
            saveBase64File(url, mimeType, filename);
            return;
        }

        // 4. 处理普通的 HTTP/HTTPS 直链
        try {
            // 文件名获取：URLUtil 结果为 "downloadfile" 或 ".bin" 时尝试从 URL 路径提取
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // When URLUtil cannot name the file, the URL is cut at "?" and "#" and then after the
            // last "/". A URL ending "/dl/setup.apk.1?t=9" gives "setup.apk.1", while a last
            // segment without a dot keeps URLUtil's name.
            if (filename == null || filename.equals("downloadfile") || filename.endsWith(".bin")) {
                // 如果 URLUtil 无法准确识别，我们尝试手动从 URL 路径提取文件名
                String path = url;
                if (path.contains("?")) {
                    path = path.substring(0, path.indexOf("?"));
                }
                if (path.contains("#")) {
                    path = path.substring(0, path.indexOf("#"));
                }
                if (path.contains("/")) {
                    path = path.substring(path.lastIndexOf("/") + 1);
                }
                if (path.contains(".")) {
                    filename = path;
                }
            }

            // 方案A：系统下载器
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (mimeType != null && !mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }

            // 获取当前页面 Cookie 并注入下载器，支持需要登录的下载地址
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isEmpty()) {
                request.addRequestHeader("Cookie", cookies);
            }

            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            } else {
                // This fixed mobile browser user agent is used only when none was passed in.
                request.addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            }
            request.setDescription("正在下载 " + filename);
            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved under the public Downloads directory with the chosen name, and a notification
            // stays visible after the download completes.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.setAllowedOverMetered(true); // 允许在移动网络下下载
            request.setAllowedOverRoaming(true); // 允许在漫游下下载

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                // enqueue returns at once; progress and completion show only in the system
                // notification.
                dm.enqueue(request);
                Toast.makeText(MainActivity.this, "已开始下载: " + filename + "\n可在通知栏查看进度", Toast.LENGTH_LONG).show();
            } else {
                // 方案B：作为后备方案，交给外部应用处理
                openUrlWithAppSelector(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 如果原生下载器配置出错，作为保底方案交给外部应用处理
            openUrlWithAppSelector(url);
        }
    }

    /**
     * 将 Base64 字符串保存到系统公共 Download 目录
     */
    public void saveBase64File(String base64Data, String mimeType, String filename) {
        runOnUiThread(() -> {
            try {
                // 根据 MIME 类型为没有有效文件名的文件推导后缀
                String finalFilename = filename;
                if (finalFilename == null || finalFilename.isEmpty() || finalFilename.equals("unknown") || finalFilename.equals("downloadfile")) {
                    finalFilename = "download_" + System.currentTimeMillis();
                    if (mimeType != null && !mimeType.isEmpty()) {
                        String extension = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        if (extension != null && !extension.isEmpty()) {
                            finalFilename += "." + extension;
                        }
                    }
                }

                // 将 base64 头部给去除
                String pureBase64 = base64Data;
                // Everything up to the first comma is treated as the data-URI header, so
                // "data:image/png;base64,AAAA" keeps "AAAA". Input without a comma is decoded as
                // it is.
                if (pureBase64.contains(",")) {
                    pureBase64 = pureBase64.substring(pureBase64.indexOf(",") + 1);
                }

                // Malformed Base64 throws, which the catch below turns into a failure toast.
                byte[] data = android.util.Base64.decode(pureBase64, android.util.Base64.DEFAULT);

                // 保存路径为系统下载目录
                java.io.File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }

                // getName keeps only the last path component, so "a/b/c.txt" is written as "c.txt"
                // directly inside Downloads. An existing file with that name is overwritten.
                finalFilename = new java.io.File(finalFilename).getName(); // 只取文件名，保存在 Downloads 目录内
                java.io.File targetFile = new java.io.File(downloadsDir, finalFilename);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(targetFile)) {
                    fos.write(data);
                    fos.flush();
                }

                // 通知媒体库扫描新文件
                android.media.MediaScannerConnection.scanFile(this,
                        new String[]{targetFile.getAbsolutePath()},
                        null,
                        (path, uri) -> {
                            // 媒体库扫描完毕
                        });

                Toast.makeText(MainActivity.this, "下载完成: " + finalFilename + "\n已保存至 Downloads 目录", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, "保存文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Client for the main WebView. Its routing keeps the main WebView on home-page URLs: any other
     * URL that is not blank, not OAuth, not a download and not a special scheme goes to
     * openExternalPage, and the in-place load is cancelled.
     */
    private class CustomWebViewClient extends BridgeWebViewClient {
        public CustomWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null && request.getUrl() != null) {
                String urlStr = request.getUrl().toString();
                // 1. 优先拦截外链 OAuth 登录
                if (isOAuthUrl(urlStr)) {
                    // If Custom Tabs and the fallback intent both fail, the OAuth URL continues
                    // through the checks below.
                    if (openOAuthViaCustomTabs(urlStr)) return true;
                }
                // Handle downloads
                if (isDownloadableUrl(urlStr)) {
                    String userAgent = (view != null && view.getSettings() != null) ? view.getSettings().getUserAgentString() : null;
                    handleDownload(urlStr, userAgent, null, null, 0);
                    return true;
                }
                if (handleSpecialUri(urlStr)) return true;
                // 2. 非首页链接在独立页面中打开
                if (isExternalPageUrl(urlStr)) {
                    openExternalPage(urlStr);
                    return true;
                }
                // Only home-page, empty and blank URLs reach the bridge client's default handling.
                return super.shouldOverrideUrlLoading(view, request);
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // 1. 优先拦截外链 OAuth 登录
            if (isOAuthUrl(urlStr)) {
                if (openOAuthViaCustomTabs(urlStr)) return true;
            }
            // Handle downloads
            if (isDownloadableUrl(urlStr)) {
                String userAgent = (view != null && view.getSettings() != null) ? view.getSettings().getUserAgentString() : null;
                handleDownload(urlStr, userAgent, null, null, 0);
                return true;
            }
            if (handleSpecialUri(urlStr)) return true;
            // 若在 level2 窗口遇到首页，闭环窗口
            if (view == level2WebView && isHomePageUrl(urlStr)) {
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                cookieManager.flush();
                isWaitingLoginRenderToCloseLevel2 = true;
                if (webView != null) {
                    webView.clearCache(true);
                    webView.loadUrl("https://newsportal.example");
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isWaitingLoginRenderToCloseLevel2) {
                            isWaitingLoginRenderToCloseLevel2 = false;
                            if (level2Container != null) {
                                level2Container.setVisibility(View.GONE);
                            }
                            destroyLevel2WebView();
                        }
                    }
                }, 3000);
                return true;
            }
            // 2. 非首页链接在独立页面中打开
            if (isExternalPageUrl(urlStr)) {
                openExternalPage(urlStr);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, urlStr);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The long-press policy follows the URL: third-party pages get default long presses
            // plus the copy-selection script, while site pages have long presses consumed.
            isOnHomePage = isHomePageUrl(url);
            isExternalPage = isThirdPartyUrl(url);
            
            if (isExternalPage) {
                view.setOnLongClickListener(null);
                // Inject copy unlocker script
                injectCopyUnlockerScript(view);
            } else {
                view.setOnLongClickListener(v -> true);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Menu items are injected both at commit and at finish; the injected script skips
            // items that already exist, so the second run adds nothing twice.
            super.onPageCommitVisible(view, url);
            // 1. Immediately stop the loading spinner when the page is ready
            hideLoadingScreen();
            // 2. 注入菜单项与更新红点
            injectRedDotToUserMenu();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a finish on the main WebView ends the level-2 wait. It closes and destroys the
            // overlay and clears the flag, so the fallback timer then does nothing.
            if (view == webView && isWaitingLoginRenderToCloseLevel2) {
                isWaitingLoginRenderToCloseLevel2 = false;
                if (level2Container != null) {
                    level2Container.setVisibility(View.GONE);
                }
                destroyLevel2WebView();
            }
            if (homeProgressBar != null) {
                // Progress is forced to 100 and hidden, whatever the last chrome callback
                // reported.
                homeProgressBar.setProgress(100);
                homeProgressBar.setVisibility(View.GONE); // 加载完成后隐藏进度条
            }
            isOnHomePage = isHomePageUrl(url);
            isExternalPage = isThirdPartyUrl(url);
            
            if (isExternalPage) {
                view.setOnLongClickListener(null);
                // Inject copy unlocker script
                injectCopyUnlockerScript(view);
            } else {
                view.setOnLongClickListener(v -> true);
            }
            
            hideLoadingScreen();
            // Always targets the main WebView field, marking its document as running inside the
            // app.
            webView.evaluateJavascript("window.isAndroidApp = true;", null);
            // Refresh the cached theme state from the main webView
            checkMainDomainTheme(null);
            // 3. 注入菜单项与更新红点
            injectRedDotToUserMenu();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            isOnHomePage = isHomePageUrl(url);
            isExternalPage = isThirdPartyUrl(url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Hides the splash on the first resource request, so the first resource the main
            // WebView loads already removes it.
            super.onLoadResource(view, url);
            hideLoadingScreen();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (request.isForMainFrame()) {
                isOnHomePage = false;
                isExternalPage = false;
                hideLoadingScreen();
                if (homeProgressBar != null) {
                    homeProgressBar.setVisibility(View.GONE);
                }
                String urlStr = request.getUrl() != null ? request.getUrl().toString() : "https://newsportal.example";
                String errorTitle = "加载失败";
                String errorHeading = "服务器响应异常";
                String errorDesc = "无法加载首页，可能是登录状态缓存冲突导致。";
                int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                
                String htmlContent = "<!DOCTYPE html><html><head><meta charset='UTF-8'>" +
                        "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                        "<title>" + errorTitle + "</title>" +
                        "<style>" +
                        "body { margin:0; padding:0; background:#181816; color:#e6e6e6; font-family:-apple-system,sans-serif; display:flex; flex-direction:column; align-items:center; justify-content:center; height:100vh; text-align:center; box-sizing:border-box; padding:20px; }" +
                        ".icon { font-size:56px; margin-bottom:16px; opacity:0.8; }" +
                        "h2 { font-size:20px; margin:0 0 10px 0; font-weight:600; color:#ffffff; }" +
                        "p { font-size:14px; color:#a0a09c; margin:0 0 24px 0; line-height:1.5; }" +
                        ".retry-btn { display:inline-block; padding:12px 32px; background:#4e6ef2; color:#ffffff; border-radius:24px; font-weight:600; font-size:15px; text-decoration:none; box-shadow:0 4px 14px rgba(78,110,242,0.4); margin-bottom:12px; }" +
                        ".clear-btn { display:inline-block; padding:12px 32px; background:#333; color:#fff; border-radius:24px; font-size:14px; text-decoration:none; }" +
                        "</style></head><body>" +
                        "<div class='icon'>⚠️</div>" +
                        "<h2>" + errorHeading + " (" + statusCode + ")</h2>" +
                        "<p>" + errorDesc + "</p>" +
                        "<a href='" + urlStr + "' class='retry-btn'>重试一次</a>" +
                        "<a href='allnet://special/clear_cookies' class='clear-btn'>清除缓存并修复</a>" +
                        "</body></html>";
                // The failing URL serves as base URL, so the retry link resolves to it and the
                // page keeps that origin. No history URL is given.
                view.loadDataWithBaseURL(urlStr, htmlContent, "text/html", "UTF-8", null);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Network-level failures on the main frame get a similar page, whose retry button sets
            // location.href to the failed URL. The failed URL is also passed as the history URL.
            if (request != null && request.isForMainFrame()) {
                isOnHomePage = false;
                isExternalPage = false;
                hideLoadingScreen();
                String urlStr = request.getUrl() != null ? request.getUrl().toString() : "https://newsportal.example";
                String errorTitle = "网络连接超时";
                String errorDesc = "无法访问服务器或网络已断开<br>请检查您的网络设置后点击重试";
                // Load dark-mode custom error page (data-based html)
                String htmlContent = "<!DOCTYPE html><html><head><meta charset='UTF-8'>" +
                        "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                        "<title>" + errorTitle + "</title>" +
                        "<style>" +
                        "body { margin:0; padding:0; background:#181816; color:#e6e6e6; font-family:-apple-system,BlinkMacSystemFont,sans-serif; display:flex; flex-direction:column; align-items:center; justify-content:center; height:100vh; text-align:center; box-sizing:border-box; padding:20px; }" +
                        ".icon { font-size:56px; margin-bottom:16px; opacity:0.8; }" +
                        "h2 { font-size:20px; margin:0 0 10px 0; font-weight:600; color:#ffffff; }" +
                        "p { font-size:14px; color:#a0a09c; margin:0 0 24px 0; line-height:1.5; }" +
                        ".retry-btn { display:inline-block; padding:12px 32px; background:#4e6ef2; color:#ffffff; border-radius:24px; font-weight:600; font-size:15px; text-decoration:none; box-shadow:0 4px 14px rgba(78,110,242,0.4); transition:transform 0.1s; cursor:pointer; }" +
                        ".retry-btn:active { transform:scale(0.96); }" +
                        "</style></head><body>" +
                        "<div class='icon'>📡</div>" +
                        "<h2>" + errorTitle + "</h2>" +
                        "<p>" + errorDesc + "</p>" +
                        "<div class='retry-btn' onclick='window.location.href=\"" + urlStr + "\"'>点击重新连接</div>" +
                        "</body></html>";
                view.loadDataWithBaseURL(urlStr, htmlContent, "text/html", "UTF-8", urlStr);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load. super is not called, so no other handling
            // runs.
            hideLoadingScreen();
            // Do not load pages with invalid certificates
            handler.cancel();
            Toast.makeText(MainActivity.this, "检测到 SSL 证书错误，已停止加载", Toast.LENGTH_SHORT).show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return null;
        }
    }

    /**
     * Case-insensitive substring test: any URL containing "/subscriptions" or "/my-subscriptions"
     * disables swipe navigation.
     */
    private boolean isSwipeBackDisabledPage(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.contains("/subscriptions") || lower.contains("/my-subscriptions");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
                // Fed unconditionally, so flings are detected whether or not the gesture is later
                // swallowed.
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                isHorizontalSwipe = false;
                isSwipeLocked = false;
                shouldIntercept = false;
                break;
                case MotionEvent.ACTION_MOVE:
                if (!isSwipeLocked) {
            float dx = event.getX() - touchStartX;
            float dy = event.getY() - touchStartY;
            float absDx = Math.abs(dx);
            float absDy = Math.abs(dy);
            if (absDx > SWIPE_LOCK_THRESHOLD || absDy > SWIPE_LOCK_THRESHOLD) {
                isSwipeLocked = true;
                if (absDx > absDy * 1.5f) {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int edgeThreshold = dpToPx(35);
                    boolean isLeftEdge = touchStartX < edgeThreshold && dx > 0;
                    boolean isRightEdge = touchStartX > screenWidth - edgeThreshold && dx < 0;
                    if (isLeftEdge || isRightEdge) {
                    isHorizontalSwipe = true;
                    if (webView != null) {
                        String js = "if (typeof longPressTimer !== 'undefined' && longPressTimer) { " +
                                    "clearTimeout(longPressTimer); " +
                                    "longPressTimer = null; " +
                                    "}";
                        // Cancels any pending long press in the main page as soon as an edge swipe
                        // is recognized.
                        webView.evaluateJavascript(js, null);
                    }
                }
            }
        }
                        }
                        // Unlike onFling, only the main WebView's URL is checked against the
                        // subscription opt-out here, even while an overlay is on screen.
                        String currentUrl = "";
                        if (webView != null) {
                        currentUrl = webView.getUrl();
                        }
                        if (isHorizontalSwipe && touchStartY > topAreaHeightPx && !isSwipeBackDisabledPage(currentUrl)) {
                        shouldIntercept = true;
                        // Returning true without calling super keeps this MOVE away from the view
                        // hierarchy.
                        return true;
                        }
                        // Moves that are not swallowed, including those before the direction is
                        // decided, reach the WebView normally.
                        return super.dispatchTouchEvent(event);
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                // The final UP of a swallowed gesture is consumed too, so the page never gets a
                // click from it.
                if (shouldIntercept) {
                shouldIntercept = false;
                isHorizontalSwipe = false;
                isSwipeLocked = false;
                return true;
                }
                isHorizontalSwipe = false;
                isSwipeLocked = false;
                break;
                }
                return super.dispatchTouchEvent(event);
                }

    @Override
    public void onBackPressed() {
        // Prioritize closing layered sub-windows
        if (externalContainer != null && externalContainer.getVisibility() == View.VISIBLE) {
            if (canGoBackInExternalWebView()) {
                if (externalWebView != null) {
                    isGoingBack = true;
                    externalWebView.goBack();
                }
            } else {
                closeExternalPage();
            }
        } else if (level2Container != null && level2Container.getVisibility() == View.VISIBLE) {
            // Check for back navigation INSIDE level 2 container
            if (level2WebView != null && level2WebView.canGoBack()) {
                level2WebView.goBack();
            } else {
                closeLevel2Page();
            }
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A URL counts as home when it contains the site's host and its path is null, empty or "/".
     * Query strings do not matter, so a root URL with "?skip_onboarding=1" is home, while one with
     * a "/detail/5" path is not.
     */
    private boolean isHomePageUrl(String urlStr) {
        if (urlStr == null) return false;
        String lower = urlStr.toLowerCase();
        if (lower.contains("newsportal.example")) {
            try {
                Uri uri = Uri.parse(urlStr);
                String path = uri.getPath();
                return path == null || path.equals("/") || path.isEmpty();
            } catch (Exception e) {
                // Fall back to plain string matching of the site root
                return lower.matches(".*newsmirror\\.example/?$") || lower.contains("newsportal.example/?");
            }
        }
        return false;
    }

    /**
     * True for every non-empty, non-blank URL that is not home, which covers both same-site
     * subpages and third-party sites.
     */
    private boolean isExternalPageUrl(String urlStr) {
        if (urlStr == null || urlStr.isEmpty() || urlStr.equals("about:blank")) return false;
        return !isHomePageUrl(urlStr);
    }

    /**
     * 判断是否为内容详情页
     */
    private boolean isDetailPageUrl(String urlStr) {
        if (urlStr == null) return false;
        return urlStr.contains("/detail/");
    }

    /**
     * 判断是否为第三方网页链接（非本站、非本地地址）。
     */
    private boolean isThirdPartyUrl(String urlStr) {
        if (urlStr == null || urlStr.isEmpty() || urlStr.equals("about:blank")) return false;
        String lower = urlStr.toLowerCase();
        // Return true if the URL is not from the own site or localhost/internal
        if (lower.contains("newsportal.example") || lower.contains("localhost") || lower.contains("127.0.0.1") || 
            urlStr.startsWith("/") || urlStr.startsWith("file://")) {
            return false;
        }
        return true;
    }

    /**
     * 控制顶部导航栏（topNavBar）及其下方分隔线的显示与隐藏：仅第三方链接时显示。
     */
    private void updateTopNavBarVisibility(String urlStr) {
        if (topNavBar != null && externalContainer != null) {
            if (isThirdPartyUrl(urlStr)) {
                // 显示顶部导航栏
                topNavBar.setVisibility(View.VISIBLE);
                // 同步控制导航栏下面的灰色分隔线
                View divider = externalContainer.getChildAt(1);
                if (divider != null) divider.setVisibility(View.VISIBLE);
            } else {
                // 隐藏顶部导航栏
                topNavBar.setVisibility(View.GONE);
                // 同步控制导航栏下面的灰色分隔线
                View divider = externalContainer.getChildAt(1);
                if (divider != null) divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clicks the neighboring category tab, wrapping around. With five tabs and the first active, a
     * direction of -1 gives index -1, which wraps to 4, and +1 from the last tab wraps to 0. With
     * no active tab the first is treated as active, and with no tabs nothing happens.
     */
    private void switchCategory(int direction) {
        if (webView == null) return;
        String js = String.format("(function() {" +
                "  var tabs = document.querySelectorAll('#mobileCategoryTabs .mobile-tab-item:not(.manage-btn)');" +
                "  if (tabs.length === 0) return;" +
                "  var activeIndex = -1;" +
                "  for (var i = 0; i < tabs.length; i++) {" +
                "    if (tabs[i].classList.contains('active')) {" +
                "      activeIndex = i;" +
                "      break;" +
                "    }" +
                "  }" +
                "  if (activeIndex === -1 && tabs.length > 0) activeIndex = 0;" +
                "  var newIndex = activeIndex + %d;" +
                "  if (newIndex < 0) newIndex = tabs.length - 1;" +
                "  if (newIndex >= tabs.length) newIndex = 0;" +
                "  if (tabs[newIndex]) {" +
                "    tabs[newIndex].click();" +
                "  }" +
                "})();", direction);
        webView.evaluateJavascript(js, null);
    }

    /**
     * A plain ACTION_VIEW: the system picks a handler or asks the user for one, and a toast
     * appears when nothing can open the URL.
     */
    private void showSystemChooser(String urlStr) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the platform dimension is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Set from the version-check thread when a newer build exists, and never cleared. Its presence
     * alone makes injectRedDotToUserMenu add the red dot.
     */
    private JSONObject latestVersionData = null;

    /**
     * Expects a JSON body with code 200 and a data object holding version_code and optionally
     * download_url. A remote code above the installed versionCode stores the data, shows the
     * dialog and refreshes the menu, so remote 12 against installed 11 shows the dialog; otherwise
     * a manual check toasts the current version name. Non-200 replies and other codes end
     * silently, and exceptions toast only for manual checks.
     */
    private void checkAppVersionUpdate(final boolean isManual) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    java.net.URL url = new java.net.URL("https://newsportal.example/api/app/version");
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                        java.io.InputStream is = conn.getInputStream();
                        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();

                        JSONObject json = new JSONObject(sb.toString());
                        if (json.optInt("code") == 200 && json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            int remoteVersion = data.optInt("version_code", 0);
                            
                            // 1 is assumed if the package lookup fails.
                            int currentVersion = 1;
                            try {
                                currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            if (remoteVersion > currentVersion) {
                                latestVersionData = data;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showVersionUpdateDialog(data);
                                        injectRedDotToUserMenu(); // 刷新菜单中的更新红点
                                    }
                                });
                            } else if (isManual) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The "1.1.1" text is shown only if the version-name
                                        // lookup throws.
                                        String name = "1.1.1";
                                        try {
                                            name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                        } catch (Exception ex) {}
                                        Toast.makeText(MainActivity.this, "已是最新版本 (v" + name + ")", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isManual) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "检查版本失败，请检查网络", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void showVersionUpdateDialog(final JSONObject data) {
        // A result that arrives after the activity is finishing or destroyed is dropped.
        if (isFinishing() || isDestroyed()) return;
        // Without a download_url in the reply, the site's download page is used.
        final String downloadUrl = data.optString("download_url", "https://newsportal.example/download");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("🚀 发现新版本");
        builder.setMessage("检测到全网热点 App 有新版本发布，建议立即更新以获得最佳体验！");
        builder.setPositiveButton("立即更新下载", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // openExternalPage routes the link: a same-site page opens in level 2, and a
                // third-party host opens in the external layer.
                openExternalPage(downloadUrl);
            }
        });
        builder.setNegativeButton("暂不更新", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The red dot is fixed into the update item when that item is first inserted into a document,
     * and the ids make later runs skip existing items. Items go before #logoutBtn when it exists,
     * else at the end of each .user-menu-grid. injectItems reruns 50 and 200 ms after every click
     * and on every DOM mutation, so menus rendered later also get them.
     */
    private void injectRedDotToUserMenu() {
        final boolean hasUpdate = (latestVersionData != null);
        String jsCode = "(function(){" +
                "function injectItems() {" +
                "  var grids = document.querySelectorAll('.user-menu-grid');" +
                "  grids.forEach(function(grid){" +
                "    var logoutBtn = grid.querySelector('#logoutBtn');" +
                "    " +
                "    if (!grid.querySelector('#app-floating-bar-item')) {" +
                "      var floatItem = document.createElement('div');" +
                "      floatItem.id = 'app-floating-bar-item';" +
                "      floatItem.className = 'menu-item';" +
                "      floatItem.style.cssText = 'display: flex !important; cursor: pointer;';" +
                "      floatItem.innerHTML = '<svg width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><rect x=\"2\" y=\"2\" width=\"20\" height=\"8\" rx=\"2\" ry=\"2\"></rect><rect x=\"2\" y=\"14\" width=\"20\" height=\"8\" rx=\"2\" ry=\"2\"></rect><line x1=\"6\" y1=\"6\" x2=\"6.01\" y2=\"6\"></line><line x1=\"6\" y1=\"18\" x2=\"6.01\" y2=\"18\"></line></svg><span>桌面悬浮条</span>';" +
                "      floatItem.onclick = function(e){" +
                "        e.preventDefault(); e.stopPropagation();" +
                "        if (typeof closeUserMenu === 'function') closeUserMenu();" +
                "        if (window.AndroidApp && window.AndroidApp.toggleFloatingBar) window.AndroidApp.toggleFloatingBar();" +
                "      };" +
                "      if (logoutBtn) { grid.insertBefore(floatItem, logoutBtn); } else { grid.appendChild(floatItem); }" +
                "    }" +
                "" +
                "    if (!grid.querySelector('#app-check-update-item')) {" +
                "      var updateItem = document.createElement('div');" +
                "      updateItem.id = 'app-check-update-item';" +
                "      updateItem.className = 'menu-item';" +
                "      updateItem.style.cssText = 'display: flex !important; cursor: pointer;';" +
                "      var dotHtml = " + (hasUpdate ? "'<span style=\"display:inline-block;width:7px;height:7px;background:#ff4d4f;border-radius:50%;margin-left:auto;\"></span>'" : "''") + ";" +
                "      updateItem.innerHTML = '<svg width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M21.5 2v6h-6M21.34 15.57a10 10 0 1 1-.57-8.38l5.67-5.67\"/></svg><span>检查更新</span>' + dotHtml;" +
                "      updateItem.onclick = function(e){" +
                "        e.preventDefault(); e.stopPropagation();" +
                "        if (typeof closeUserMenu === 'function') closeUserMenu();" +
                "        if (window.AndroidApp && window.AndroidApp.checkUpdateManual) window.AndroidApp.checkUpdateManual();" +
                "      };" +
                "      if (logoutBtn) { grid.insertBefore(updateItem, logoutBtn); } else { grid.appendChild(updateItem); }" +
                "    }" +
                "  });" +
                "}" +
                "injectItems();" +
                "document.addEventListener('click', function(e){" +
                "  setTimeout(injectItems, 50);" +
                "  setTimeout(injectItems, 200);" +
                "}, true);" +
                "if (window.MutationObserver) {" +
                "  var obs = new MutationObserver(function(){ injectItems(); });" +
                "  obs.observe(document.documentElement, { childList: true, subtree: true });" +
                "}" +
                "})();";
        if (webView != null) {
            webView.evaluateJavascript(jsCode, null);
        }
        // 同时注入二级页面
        if (level2WebView != null) {
            // Level 2 receives the same script, so its user menu also gets both items.
            level2WebView.evaluateJavascript(jsCode, null);
        }
    }

    public void toggleFloatingBar() {
        // Without overlay permission, the user is sent to the system permission screen and the
        // toggle stops; it has to be pressed again afterwards.
        if (!android.provider.Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请开启【显示在其他应用上层】权限以使用热点悬浮窗", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return;
        }

        Intent serviceIntent = new Intent(this, com.belvadex.app.floating.FloatingBarService.class);
        // The service's static isRunning flag decides between stopping and starting. From API
        // level O onwards the start goes through startForegroundService.
        if (com.belvadex.app.floating.FloatingBarService.isRunning) {
            stopService(serviceIntent);
            Toast.makeText(this, "热点悬浮窗已关闭", Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /**
     * On API level O and later, when the launcher supports it, asks the launcher to pin the widget
     * and passes a broadcast to the widget provider as the success callback. Everywhere else a
     * toast explains how to add it by hand.
     */
    public void pinWidgetToHomeScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.appwidget.AppWidgetManager appWidgetManager = getSystemService(android.appwidget.AppWidgetManager.class);
            android.content.ComponentName myWidget = new android.content.ComponentName(this, com.belvadex.app.widget.HotNewsWidgetProvider.class);

            if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
                Intent successIntent = new Intent(this, com.belvadex.app.widget.HotNewsWidgetProvider.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent,
                // and FLAG_IMMUTABLE stops the receiver from changing it.
                android.app.PendingIntent successBroadcast = android.app.PendingIntent.getBroadcast(
                        this, 0, successIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

                appWidgetManager.requestPinAppWidget(myWidget, null, successBroadcast);
                Toast.makeText(this, "请在系统提示中点击【添加】放至桌面", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, "请在手机桌面长按 -> 选择【微件/小组件】-> 找到【全网热点】添加", Toast.LENGTH_LONG).show();
    }
}
