/*
 * Keeps a draggable, resizable overlay card on screen that lists up to twenty trending items,
 * refreshed once a minute while a foreground notification keeps the service running. onCreate
 * starts the notification, inflates the card and binds its item slots, then starts a main-thread
 * timer. Each tick fetches on a worker thread and posts the parsed items back to the main thread.
 * Items whose id is above the remembered top id are queued and slid in one at a time above the
 * list, each landing at the head of the shared display list. Taps open an item in the main
 * activity, and long presses open a menu to open, favorite or share it. The favorite and history
 * requests post JSON carrying the web view's cookies, and window size and position are kept in
 * shared preferences across gestures.
 */
package com.belvadex.app.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.belvadex.app.MainActivity;
import com.belvadex.app.R;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * isRunning is set true in onCreate and false in onDestroy, so other code can check whether the
 * card is live without binding to the service.
 */
public class FloatingBarService extends Service {
    public static boolean isRunning = false;
    /**
     * Caps the display list and sets the slot count; the view arrays hold MAX_ITEMS + 1 entries
     * because slot 0 is the incoming row drawn above the list.
     */
    private static final int MAX_ITEMS = 20;
    
    /**
     * The status is stored on each HotItem and turned into a text style by applyItemStatusStyle.
     */
    public static final int STATUS_DEFAULT = 0; // 普通白字
    public static final int STATUS_FRESH = 1;   // 最新入榜：粗体亮白字
    public static final int STATUS_SEEN = 2;    // 刷新过但未点开：半透明/灰色（已见热点提示）

    /**
     * One timeline entry. iconBitmap is decoded once, at fetch time, from avatarBase64; the raw
     * string is also passed to the activity and to the history request.
     */
    public static class HotItem {
        public long id;
        public String title;
        public String url;
        public String avatarBase64;
        public Bitmap iconBitmap;
        public int status = STATUS_DEFAULT;
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View floatingCardView;
    private TextView tvUpdateTime;
    private ImageView btnClose;
    private View resizeHandle;
    private SharedPreferences prefs;
    private ScrollView scrollView;
    private LinearLayout streamContainer;

    // Overlays
    private LinearLayout actionMenuOverlay;
    private TextView tvMenuTitle;
    private View btnActionOpen, btnActionFavorite, btnActionShare, btnActionCancel;
    private HotItem activeHotItem = null;

    /**
     * Slot 0 is the slide-in row, and slot i (1..MAX_ITEMS) shows currentDisplayItems[i - 1]. An
     * entry stays null when the layout has no view with the matching id.
     */
    private final ImageView[] iconViews = new ImageView[MAX_ITEMS + 1];
    private final TextView[] titleViews = new TextView[MAX_ITEMS + 1];
    private final View[] itemViews = new View[MAX_ITEMS + 1];

    /**
     * Changed only on the main thread: by the posted handleFreshTimelineData and by the slide
     * animation's end callback. Worker threads build their own lists.
     */
    private final List<HotItem> currentDisplayItems = new ArrayList<>();
    /**
     * Fresh items waiting to slide in, offered oldest first and drained one per animation.
     */
    private final Queue<HotItem> continuousStreamQueue = new LinkedList<>();

    private Handler updateHandler;
    private Runnable fetchRunnable;
    /**
     * Id of the first item of the last accepted fetch. A value of 0 means nothing is loaded yet
     * and forces a full reload; later items with a larger id count as new.
     */
    private long currentTopId = 0;
    /**
     * True while a chain of slide animations runs, so a new fetch only extends the queue instead
     * of starting a second chain.
     */
    private boolean isContinuousStreaming = false;

    /**
     * Accepts a data URI or bare base64 and decodes everything after the first comma, so
     * "data:image/png;base64,QUJD" decodes "QUJD". Returns null for null or empty input, for bytes
     * that are not an image, and on any exception. Otherwise it returns a square copy with 8 px
     * rounded corners.
     */
    public static Bitmap parseBase64ToBitmap(String base64String) {
        if (base64String == null || base64String.isEmpty()) return null;
        try {
            String pureBase64 = base64String.contains(",") ? base64String.substring(base64String.indexOf(",") + 1) : base64String;
            byte[] decodedBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            if (originalBitmap != null) return getRoundedCornerBitmap(originalBitmap, 8);
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Crops to a square the size of the shorter side, taken from the top-left because the same
     * rect serves as source and destination. A 120x80 bitmap becomes 80x80 using its left 80
     * columns. If anything throws, the input bitmap is returned unchanged.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        try {
            int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap output = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, minSize, minSize);
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            // Starts from fully transparent pixels so the area outside the rounded mask stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            // Only the mask's opacity matters here: the SRC_IN pass below keeps the photo's own
            // colours wherever the rounded rect was drawn.
            paint.setColor(0xFF424242);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Exception e) { return bitmap; }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // This file holds the four window bounds written by saveWindowBounds and read back in
        // initFloatingCard.
        prefs = getSharedPreferences("allnet_floating_prefs", MODE_PRIVATE);
        // Order matters: the fetch loop started last writes into the views and slot arrays that
        // initFloatingCard fills.
        startForegroundServiceNotification();
        initFloatingCard();
        startAutoUpdates();
    }

    /**
     * On API 26+ a notification needs a channel, so one is created at low importance first.
     * Tapping the ongoing notification opens MainActivity, and the notification is shown under the
     * fixed id 1001.
     */
    private void startForegroundServiceNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("allnet_floating_channel", "全网热点悬浮窗", NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setDescription("保持热点悬浮卡片实时自动更新");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(serviceChannel);
        }
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, "allnet_floating_channel")
                .setContentTitle("全网热点悬浮卡片运行中").setContentText("每 1 分钟自动同步最新资讯 · 点击回到 App")
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent).setOngoing(true).build();
        startForeground(1001, notification);
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel. For example, 26 dp at density 2.625
     * gives 68.25 + 0.5 = 68.75, which becomes 68.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Called once at the end of each drag or resize gesture rather than on every move. apply()
     * writes asynchronously.
     */
    private void saveWindowBounds() {
        if (prefs != null && params != null) {
            prefs.edit().putInt("width", params.width).putInt("height", params.height)
                    .putInt("x", params.x).putInt("y", params.y).apply();
        }
    }

    /**
     * Inflated with a null parent because the root is added straight to the window manager, not to
     * a view hierarchy.
     */
    private void initFloatingCard() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        floatingCardView = inflater.inflate(R.layout.layout_floating_bar, null);

        tvUpdateTime = floatingCardView.findViewById(R.id.floating_tv_update_time);
        btnClose = floatingCardView.findViewById(R.id.floating_btn_close);
        resizeHandle = floatingCardView.findViewById(R.id.floating_resize_handle);
        scrollView = floatingCardView.findViewById(R.id.floating_scroll_view);
        streamContainer = floatingCardView.findViewById(R.id.floating_stream_container);

        // Action overlay views
        actionMenuOverlay = floatingCardView.findViewById(R.id.floating_action_menu);
        tvMenuTitle = floatingCardView.findViewById(R.id.floating_menu_title);
        btnActionOpen = floatingCardView.findViewById(R.id.floating_action_open);
        btnActionFavorite = floatingCardView.findViewById(R.id.floating_action_favorite);
        btnActionShare = floatingCardView.findViewById(R.id.floating_action_share);
        btnActionCancel = floatingCardView.findViewById(R.id.floating_action_cancel);

        setupActionMenuListeners();

        // Slots are looked up by name at runtime, for i = 0..MAX_ITEMS, which gives 21 slots. Slot
        // 0 gets no listeners because it only shows the incoming item during a slide.
        for (int i = 0; i <= MAX_ITEMS; i++) {
            int itemId = getResources().getIdentifier("floating_item_" + i, "id", getPackageName());
            int iconId = getResources().getIdentifier("floating_icon_" + i, "id", getPackageName());
            int titleId = getResources().getIdentifier("floating_title_" + i, "id", getPackageName());

            if (itemId != 0) itemViews[i] = floatingCardView.findViewById(itemId);
            if (iconId != 0) iconViews[i] = floatingCardView.findViewById(iconId);
            if (titleId != 0) titleViews[i] = floatingCardView.findViewById(titleId);

            if (itemViews[i] != null && i >= 1) {
                final int index = i;
                itemViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is checked against the list at tap time, so after the list
                        // shifts a slot opens whatever item now sits in that position.
                        openHotItem(index - 1);
                    }
                });
                itemViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showActionMenu(index - 1);
                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
            }
        }

        // TYPE_APPLICATION_OVERLAY is the overlay type from API 26; older releases use TYPE_PHONE.
        int layoutParamsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        // The defaults apply on first launch, before any gesture has saved bounds.
        int savedWidth = prefs.getInt("width", dpToPx(280));
        int savedHeight = prefs.getInt("height", dpToPx(175));
        int savedX = prefs.getInt("x", dpToPx(20));
        int savedY = prefs.getInt("y", dpToPx(100));

        // FLAG_NOT_FOCUSABLE keeps key input with the app behind the card, while touches on the
        // card itself are still delivered.
        params = new WindowManager.LayoutParams(
                savedWidth, savedHeight, layoutParamsType,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With TOP | START, x and y are offsets from the top-left corner, which matches the drag
        // arithmetic below.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = savedX;
        params.y = savedY;

        View dragHeader = floatingCardView.findViewById(R.id.floating_header);
        if (dragHeader != null) {
            // Uses raw screen coordinates because the view itself moves under the finger. The new
            // position is the start position plus the finger's displacement: start x = 55 with the
            // finger going from 300 to 340 gives x = 95.
            dragHeader.setOnTouchListener(new View.OnTouchListener() {
                private int initialX, initialY;
                private float initialTouchX, initialTouchY;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x; initialY = params.y;
                            initialTouchX = event.getRawX(); initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            if (windowManager != null && floatingCardView != null) {
                                windowManager.updateViewLayout(floatingCardView, params);
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            saveWindowBounds();
                            return true;
                    }
                    return false;
                }
            });
        }

        if (resizeHandle != null) {
            // Each axis changes only when its candidate size falls inside the bounds; an
            // out-of-range move leaves that axis at its last accepted value rather than clamping.
            // At density 2, MAX_WIDTH is 840 px, so a 600 px card dragged +300 keeps its last
            // width below 840.
            resizeHandle.setOnTouchListener(new View.OnTouchListener() {
                private int initialWidth, initialHeight;
                private float initialTouchX, initialTouchY;
                // Computed once when the listener is created, using the display density at that
                // moment.
                private final int MIN_WIDTH = dpToPx(200);
                private final int MAX_WIDTH = dpToPx(420);
                private final int MIN_HEIGHT = dpToPx(120);
                private final int MAX_HEIGHT = dpToPx(600);
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialWidth = params.width; initialHeight = params.height;
                            initialTouchX = event.getRawX(); initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            int newWidth = initialWidth + (int) (event.getRawX() - initialTouchX);
                            int newHeight = initialHeight + (int) (event.getRawY() - initialTouchY);
                            if (newWidth >= MIN_WIDTH && newWidth <= MAX_WIDTH) params.width = newWidth;
                            if (newHeight >= MIN_HEIGHT && newHeight <= MAX_HEIGHT) params.height = newHeight;
                            if (windowManager != null && floatingCardView != null) {
                                windowManager.updateViewLayout(floatingCardView, params);
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            saveWindowBounds();
                            return true;
                    }
                    return false;
                }
            });
        }

        // stopSelf leads to onDestroy, which cancels the timer and removes the card from the
        // window.
        if (btnClose != null) btnClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stopSelf(); }
        });

        // addView throws if the overlay cannot be shown, for instance without the draw-over-apps
        // permission; the exception is only printed and the service keeps running without a card.
        try {
            windowManager.addView(floatingCardView, params);
            Toast.makeText(this, "全网热点悬浮卡片已开启", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Each button acts on activeHotItem, captured when the menu opened, and then hides the menu.
     * Buttons missing from the layout are skipped.
     */
    private void setupActionMenuListeners() {
        if (btnActionOpen != null) {
            btnActionOpen.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (activeHotItem != null) {
                        recordBrowsingHistoryAsync(activeHotItem);
                        openHotUrl(activeHotItem.url, activeHotItem);
                    }
                    hideActionMenu();
                }
            });
        }
        if (btnActionFavorite != null) {
            btnActionFavorite.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (activeHotItem != null) toggleFavoriteOnServer(activeHotItem);
                    hideActionMenu();
                }
            });
        }
        if (btnActionShare != null) {
            btnActionShare.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (activeHotItem != null) triggerSystemShare(activeHotItem.title, activeHotItem.url);
                    hideActionMenu();
                }
            });
        }
        if (btnActionCancel != null) {
            btnActionCancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { hideActionMenu(); }
            });
        }
    }

    /**
     * Ignores indices outside the list. Storing the item, not the index, keeps the menu bound to
     * the same entry even if a slide shifts the list while it is open. The overlay fades in from
     * alpha 0 over 200 ms.
     */
    private void showActionMenu(int index) {
        if (index < 0 || index >= currentDisplayItems.size()) return;
        activeHotItem = currentDisplayItems.get(index);
        if (actionMenuOverlay != null) {
            if (tvMenuTitle != null) tvMenuTitle.setText(activeHotItem.title);
            actionMenuOverlay.setVisibility(View.VISIBLE);
            actionMenuOverlay.setAlpha(0f);
            actionMenuOverlay.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Acts only when the overlay is visible. GONE is set after the 150 ms fade so the overlay
     * stops taking touches; activeHotItem is left as it was.
     */
    private void hideActionMenu() {
        if (actionMenuOverlay != null && actionMenuOverlay.getVisibility() == View.VISIBLE) {
            actionMenuOverlay.animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
                @Override public void run() { actionMenuOverlay.setVisibility(View.GONE); }
            }).start();
        }
    }

    /**
     * Skips items whose id is 0 or less, which is the value used when the feed entry has no id.
     * Runs on its own thread with the WebView's cookies, so the request carries the same session
     * as in-app pages. The response code is only logged.
     */
    private void recordBrowsingHistoryAsync(final HotItem item) {
        if (item == null || item.id <= 0) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String cookie = CookieManager.getInstance().getCookie("https://newsfeed.example");
                    java.net.URL url = new java.net.URL("https://newsfeed.example/api/history/add");
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                    JSONObject body = new JSONObject();
                    body.put("item_id", item.id);
                    body.put("title", item.title != null ? item.title : "");
                    body.put("url", item.url != null ? item.url : "");
                    String imgData = item.avatarBase64 != null ? item.avatarBase64 : "";
                    // The image is sent only when it is a short, non-data-URI string. A data:image
                    // value, or any value longer than 900 characters such as a typical base64
                    // icon, is replaced by "".
                    if (imgData.startsWith("data:image") || imgData.length() > 900) imgData = "";
                    body.put("image_url", imgData);
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.flush(); os.close();
                    // getResponseCode completes the exchange; before this call the body may not
                    // have been sent.
                    Log.d("FloatingBarService", "recordBrowsingHistoryAsync response: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) { Log.e("FloatingBarService", "recordBrowsingHistoryAsync error", e); }
            }
        }).start();
    }

    /**
     * The tap path: records history and opens the item at the same position that showActionMenu
     * would use.
     */
    private void openHotItem(int index) {
        if (index >= 0 && index < currentDisplayItems.size()) {
            HotItem item = currentDisplayItems.get(index);
            recordBrowsingHistoryAsync(item);
            openHotUrl(item.url, item);
        }
    }

    /**
     * Routes to MainActivity, not a browser, with ACTION_VIEW, the URL as data and the item fields
     * as extras. NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP
     * reuses an existing instance in the task by clearing activities above it.
     */
    private void openHotUrl(String targetUrl, HotItem item) {
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(targetUrl));
            if (item != null) {
                i.putExtra("extra_item_id", item.id);
                i.putExtra("extra_title", item.title);
                i.putExtra("extra_url", item.url);
                i.putExtra("extra_image_url", item.avatarBase64);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The shared text is the title, a space, then the URL. Both the send intent and the chooser
     * carry NEW_TASK because they are started from a service.
     */
    private void triggerSystemShare(String title, String targetUrl) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, title + " " + targetUrl);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent shareChooser = Intent.createChooser(sendIntent, "分享热点");
            shareChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(shareChooser);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The server's reply picks the toast: data.is_favorited true shows "added", anything else
     * shows "removed". A non-200 status or any exception shows a failure toast. Toasts are posted
     * to the main looper because this runs on a worker thread.
     */
    private void toggleFavoriteOnServer(final HotItem item) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    java.net.URL url = new java.net.URL("https://newsfeed.example/api/history/toggle-favorite");
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    String cookie = CookieManager.getInstance().getCookie("https://newsfeed.example");
                    if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                    JSONObject body = new JSONObject();
                    body.put("item_id", item.id);
                    body.put("title", item.title);
                    body.put("url", item.url);
                    body.put("image_url", "");
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.flush(); os.close();
                    if (connection.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                        java.io.InputStream in = connection.getInputStream();
                        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        reader.close();
                        final JSONObject json = new JSONObject(sb.toString());
                        // A missing data object counts as not favorited.
                        final boolean isFavorited = json.optJSONObject("data") != null && json.getJSONObject("data").optBoolean("is_favorited", false);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(FloatingBarService.this, isFavorited ? "🌟 已添加到收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(FloatingBarService.this, "收藏失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(FloatingBarService.this, "收藏失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs the first fetch immediately, then reposts itself every 60 s on the main handler. Only
     * the scheduling happens on the main thread; each fetch starts its own worker thread, and
     * rescheduling happens whatever the fetch's outcome.
     */
    private void startAutoUpdates() {
        updateHandler = new Handler(Looper.getMainLooper());
        fetchRunnable = new Runnable() {
            @Override
            public void run() {
                fetchLatestTimelineData();
                if (updateHandler != null) updateHandler.postDelayed(this, 60000);
            }
        };
        fetchRunnable.run();
    }

    /**
     * Requests 30 timeline entries. Only an HTTP 200 with body code 200 and a non-empty data.items
     * array produces a main-thread callback; failures, bad JSON and empty arrays leave the display
     * as it was.
     */
    private void fetchLatestTimelineData() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    java.net.URL url = new java.net.URL("https://newsfeed.example/api/timeline?page_size=30");
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    String cookie = CookieManager.getInstance().getCookie("https://newsfeed.example");
                    if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);

                    if (connection.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                        java.io.InputStream in = connection.getInputStream();
                        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        reader.close();

                        JSONObject json = new JSONObject(sb.toString());
                        if (json.optInt("code") == 200 && json.has("data")) {
                            JSONArray items = json.getJSONObject("data").optJSONArray("items");
                            if (items != null && items.length() > 0) {
                                final List<HotItem> freshList = new ArrayList<>();
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject obj = items.getJSONObject(i);
                                    HotItem item = new HotItem();
                                    item.id = obj.optLong("id", 0);
                                    item.title = obj.optString("title", "");
                                    String jumpUrl = obj.optString("jump_url", "");
                                    // Prefers jump_url, then url, then a fixed site address when
                                    // both are absent.
                                    item.url = !jumpUrl.isEmpty() ? jumpUrl : obj.optString("url", "https://newsfeed.example");
                                    String avatar = obj.optString("config_avatar", "");
                                    // The icon comes from config_avatar, or from icon when
                                    // config_avatar is empty.
                                    if (avatar.isEmpty()) avatar = obj.optString("icon", "");
                                    item.avatarBase64 = avatar;
                                    // Decoding here, on the worker thread, keeps bitmap work off
                                    // the main thread.
                                    item.iconBitmap = parseBase64ToBitmap(avatar);
                                    item.status = STATUS_DEFAULT;
                                    // Entries with an empty title are dropped, so freshList can be
                                    // shorter than the array or even empty.
                                    if (!item.title.isEmpty()) freshList.add(item);
                                }

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override public void run() { handleFreshTimelineData(freshList); }
                                });
                            }
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        }).start();
    }

    /**
     * 将新入榜的热点排入队列，逐条滑入展示
     */
    private void handleFreshTimelineData(List<HotItem> fetchedList) {
        // An empty list returns before the timestamp is touched.
        if (fetchedList.isEmpty()) return;

        if (tvUpdateTime != null) {
            // The time label changes on every non-empty fetch, even when nothing new arrived.
            String timeStr = new SimpleDateFormat("HH:mm 更新", Locale.getDefault()).format(new Date());
            tvUpdateTime.setText(timeStr);
        }

        // 初始化加载
        if (currentTopId == 0 || currentDisplayItems.isEmpty()) {
            // Full reload: keeps the first min(20, size) items, so a 30-item fetch shows 20. The
            // first fetched id becomes the marker for later comparisons.
            currentDisplayItems.clear();
            for (int i = 0; i < Math.min(MAX_ITEMS, fetchedList.size()); i++) {
                HotItem item = fetchedList.get(i);
                item.status = STATUS_DEFAULT;
                currentDisplayItems.add(item);
            }
            currentTopId = fetchedList.get(0).id;
            renderStaticDisplay();
            return;
        }

        // 寻找比我们当前置顶首条更新的热点（即最新刷新热点）
        List<HotItem> incomingNewer = new ArrayList<>();
        // Every item above the marker counts as new, whatever its position. With marker 500 and a
        // fetch of [503, 502, 499], 503 and 502 are new.
        for (HotItem item : fetchedList) {
            if (item.id > currentTopId) {
                item.status = STATUS_FRESH;
                incomingNewer.add(item);
            }
        }

        if (!incomingNewer.isEmpty()) {
            // 把当前展示的条目置为已见：半透明灰色状态提示
            for (HotItem existing : currentDisplayItems) {
                // Existing rows are greyed and redrawn before any slide starts, so only the
                // incoming rows stand out.
                existing.status = STATUS_SEEN;
            }
            renderStaticDisplay();

            // 更新点位
            currentTopId = fetchedList.get(0).id;

            // 逆序加入连续滑入队列（由老到新，一个接一个排着队上位）
            for (int i = incomingNewer.size() - 1; i >= 0; i--) {
                // incomingNewer keeps feed order, for example [503, 502]. Offering it in reverse
                // slides 502 first and then 503, so 503 ends on top.
                continuousStreamQueue.offer(incomingNewer.get(i));
            }

            // When a chain is already running, the items just queued are picked up by its end
            // callback.
            if (!isContinuousStreaming) {
                processNextContinuousStreamItem();
            }
        }
    }

    // 状态文字颜色样式控制
    private void applyItemStatusStyle(TextView titleView, ImageView iconView, int status) {
        // With a null title view nothing is styled, not even the icon.
        if (titleView == null) return;
        switch (status) {
            case STATUS_FRESH:
                // 最新入榜：粗体亮白字
                titleView.setTextColor(0xFFFFFFFF); // 纯白字
                titleView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                titleView.setAlpha(1.0f);
                if (iconView != null) iconView.setAlpha(1.0f);
                break;
            case STATUS_SEEN:
                // 刷新过但未点开：半透明 + 灰色
                titleView.setTextColor(0xFFB0B0B0); // 灰色字
                titleView.setTypeface(android.graphics.Typeface.DEFAULT);
                titleView.setAlpha(0.8f);
                if (iconView != null) iconView.setAlpha(0.8f);
                break;
            case STATUS_DEFAULT:
            default:
                // 普通白字
                titleView.setTextColor(0xFFEEEEEE); // 常规白字
                titleView.setTypeface(android.graphics.Typeface.DEFAULT);
                titleView.setAlpha(1.0f);
                if (iconView != null) iconView.setAlpha(1.0f);
                break;
        }
    }

    private void renderStaticDisplay() {
        // A full redraw from currentDisplayItems. Hiding slot 0 and resetting the container's
        // translation here is what makes the end of a slide look seamless.
        if (itemViews[0] != null) itemViews[0].setVisibility(View.GONE);
        if (streamContainer != null) streamContainer.setTranslationY(0);

        for (int i = 0; i < MAX_ITEMS; i++) {
            int viewIdx = i + 1;
            if (i < currentDisplayItems.size()) {
                HotItem item = currentDisplayItems.get(i);
                if (itemViews[viewIdx] != null) itemViews[viewIdx].setVisibility(View.VISIBLE);
                if (titleViews[viewIdx] != null) {
                    titleViews[viewIdx].setText(item.title);
                    applyItemStatusStyle(titleViews[viewIdx], iconViews[viewIdx], item.status);
                }
                if (iconViews[viewIdx] != null) {
                    // Falls back to the launcher icon when no bitmap could be decoded.
                    if (item.iconBitmap != null) iconViews[viewIdx].setImageBitmap(item.iconBitmap);
                    else iconViews[viewIdx].setImageResource(R.mipmap.ic_launcher);
                }
                // Clears any per-row offset so every row sits at its layout position.
                if (itemViews[viewIdx] != null) itemViews[viewIdx].setTranslationY(0);
            } else {
                if (itemViews[viewIdx] != null) itemViews[viewIdx].setVisibility(View.GONE);
            }
        }
    }

    /**
     * 每个热点以 1.8 秒动画从顶部滑入展示
     */
    private void processNextContinuousStreamItem() {
        // The chain ends here when the queue is empty, which allows the next fetch to start a new
        // one.
        if (continuousStreamQueue.isEmpty()) {
            isContinuousStreaming = false;
            return;
        }
        isContinuousStreaming = true;
        final HotItem nextItem = continuousStreamQueue.poll();
        if (nextItem == null) { isContinuousStreaming = false; return; }

        // The slide distance is one row height, taken from slot 1 once it has been laid out,
        // otherwise estimated as 26 dp.
        final int itemHeight = itemViews[1] != null && itemViews[1].getHeight() > 0 ? 
                itemViews[1].getHeight() : dpToPx(26);

        // Slot 0 is filled with the incoming item and the whole container is shifted up by one
        // row, so slot 0 starts hidden above the list. The animation then brings the container
        // back to 0, revealing the row and pushing the others down.
        if (titleViews[0] != null) {
            titleViews[0].setText(nextItem.title);
            
            // 给流入的第一个条目赋予最新热点高亮样式
            applyItemStatusStyle(titleViews[0], iconViews[0], nextItem.status);
        }
        if (iconViews[0] != null) {
            if (nextItem.iconBitmap != null) iconViews[0].setImageBitmap(nextItem.iconBitmap);
            else iconViews[0].setImageResource(R.mipmap.ic_launcher);
        }
        if (itemViews[0] != null) itemViews[0].setVisibility(View.VISIBLE);

        if (streamContainer != null) {
            streamContainer.setTranslationY(-itemHeight);
            // A hardware layer lets each frame reuse a cached image of the container instead of
            // redrawing it; the end callback turns the layer off again.
            streamContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        ValueAnimator slideAnim = ValueAnimator.ofFloat(-itemHeight, 0f);
        // Each item takes 1.8 s at constant speed, so three queued items take 5.4 s to settle.
        slideAnim.setDuration(1800);
        slideAnim.setInterpolator(new LinearInterpolator());
        slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (streamContainer != null) streamContainer.setTranslationY(val);
            }
        });

        slideAnim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // The item joins the head of the list and the last entry is dropped once the list
                // exceeds 20. renderStaticDisplay then hides slot 0 and resets the translation in
                // the same frame, so the row appears to stay in place. The next queued item starts
                // right after.
                currentDisplayItems.add(0, nextItem);
                if (currentDisplayItems.size() > MAX_ITEMS) {
                    currentDisplayItems.remove(currentDisplayItems.size() - 1);
                }
                renderStaticDisplay();
                if (streamContainer != null) streamContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                if (!continuousStreamQueue.isEmpty()) processNextContinuousStreamItem();
                else isContinuousStreaming = false;
            }
        });
        slideAnim.start();
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending repost of the fetch timer, and the card
     * is removed if it was added; a removal failure is only printed.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
        if (floatingCardView != null && windowManager != null) {
            try { windowManager.removeView(floatingCardView); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * The service is only started, never bound, so it returns no binder.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
