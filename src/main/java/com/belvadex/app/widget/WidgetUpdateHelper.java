/*
 * Fetches up to five hot items from the timeline service on a background thread and pushes them
 * into home-screen widgets. fetchAndUpdateWidgets starts the thread. fetchTimeline makes the
 * blocking HTTP call and parses the JSON. buildViews then runs on the main looper and turns the
 * items into one RemoteViews that is applied to every given widget id. The three id arrays are
 * parallel: index i names a row, its icon and its title. Their length also caps the request page
 * size and the number of parsed items. A failed or empty fetch leaves the widgets unchanged.
 */
package com.belvadex.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import com.belvadex.app.MainActivity;
import com.belvadex.app.R;
import com.belvadex.app.floating.FloatingBarService;
import com.belvadex.app.floating.FloatingBarService.HotItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取热点时间线并刷新桌面小组件
 */
public class WidgetUpdateHelper {
    /**
     * ITEM_IDS.length (five) sets page_size, the parse cap and the number of rows buildViews fills
     * or hides. The three arrays must keep the same length and order.
     */
    private static final int[] ITEM_IDS = {R.id.widget_item_0, R.id.widget_item_1, R.id.widget_item_2, R.id.widget_item_3, R.id.widget_item_4};
    private static final int[] ICON_IDS = {R.id.widget_icon_0, R.id.widget_icon_1, R.id.widget_icon_2, R.id.widget_icon_3, R.id.widget_icon_4};
    private static final int[] TITLE_IDS = {R.id.widget_title_0, R.id.widget_title_1, R.id.widget_title_2, R.id.widget_title_3, R.id.widget_title_4};

    /**
     * Returns at once and does the network work on a new thread. Only the application context is
     * captured by the thread and by the posted runnable, so the caller's context is not referenced
     * after this returns.
     */
    public static void fetchAndUpdateWidgets(final Context context, final int[] appWidgetIds) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                final List<HotItem> items = fetchTimeline();
                // An empty list covers both failures and a response with no titled items, so the
                // widgets keep their previous content instead of being blanked.
                if (items.isEmpty()) return;
                // The RemoteViews are built and applied on the main thread. One view tree is
                // applied to all ids in appWidgetIds.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        AppWidgetManager.getInstance(appContext).updateAppWidget(appWidgetIds, buildViews(appContext, items));
                    }
                });
            }
        }).start();
    }

    /**
     * Returns an empty list on a non-200 HTTP status, on a body whose code is not 200 or that
     * lacks data, and on any exception, which is logged. Otherwise it returns titled items in
     * response order, at most ITEM_IDS.length of them.
     */
    private static List<HotItem> fetchTimeline() {
        List<HotItem> list = new ArrayList<>();
        java.net.HttpURLConnection connection = null;
        try {
            java.net.URL url = new java.net.URL("https://newsfeed.example/api/timeline?page_size=" + ITEM_IDS.length);
            connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            // Sends the cookies the in-app WebView holds for the site, so the request carries the
            // same session as the web page.
            String cookie = CookieManager.getInstance().getCookie("https://newsfeed.example");
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return list;
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks and the body is joined without them, which the JSON
            // parser tolerates.
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }

            JSONObject json = new JSONObject(sb.toString());
            // The JSON envelope must also carry code 200. A missing code reads as 0 and fails this
            // check.
            if (json.optInt("code") != 200 || !json.has("data")) return list;
            JSONArray items = json.getJSONObject("data").optJSONArray("items");
            // Stops at the end of items, on a missing items array, or once five titled items are
            // collected. Untitled entries are skipped and do not count, so more than five entries
            // may be read.
            for (int i = 0; items != null && i < items.length() && list.size() < ITEM_IDS.length; i++) {
                JSONObject obj = items.getJSONObject(i);
                HotItem item = new HotItem();
                item.id = obj.optLong("id", 0);
                item.title = obj.optString("title", "");
                String jumpUrl = obj.optString("jump_url", "");
                // A non-empty jump_url wins. Otherwise url is used, falling back to the site root
                // when url is absent.
                item.url = !jumpUrl.isEmpty() ? jumpUrl : obj.optString("url", "https://newsfeed.example");
                String avatar = obj.optString("config_avatar", "");
                // config_avatar is preferred, then icon. The raw string is kept for the click
                // extras and also decoded to a bitmap. When decoding yields no bitmap, buildViews
                // shows the launcher icon.
                if (avatar.isEmpty()) avatar = obj.optString("icon", "");
                item.avatarBase64 = avatar;
                item.iconBitmap = FloatingBarService.parseBase64ToBitmap(avatar);
                if (!item.title.isEmpty()) list.add(item);
            }
        } catch (Exception e) { Log.e("WidgetUpdateHelper", "fetchTimeline error", e); }
        finally { if (connection != null) connection.disconnect(); }
        return list;
    }

    /**
     * Rows past items.size() are set to GONE. For example, three items fill rows 0 to 2 and hide
     * rows 3 and 4.
     */
    private static RemoteViews buildViews(Context context, List<HotItem> items) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_hot_news);
        // The time comes from the current clock in the device locale, as hour:minute followed by
        // the update suffix.
        views.setTextViewText(R.id.widget_update_time, new SimpleDateFormat("HH:mm 更新", Locale.getDefault()).format(new Date()));
        for (int i = 0; i < ITEM_IDS.length; i++) {
            if (i >= items.size()) {
                views.setViewVisibility(ITEM_IDS[i], View.GONE);
                continue;
            }
            HotItem item = items.get(i);
            views.setViewVisibility(ITEM_IDS[i], View.VISIBLE);
            views.setTextViewText(TITLE_IDS[i], item.title);
            if (item.iconBitmap != null) views.setImageViewBitmap(ICON_IDS[i], item.iconBitmap);
            else views.setImageViewResource(ICON_IDS[i], R.mipmap.ic_launcher);

            // 与悬浮卡片点击一致：带上热点信息打开 App
            Intent intent = new Intent(context, MainActivity.class);
            // The data URI is the item URL. The extras carry the same keys MainActivity reads for
            // history, so a widget tap and a card tap arrive the same way.
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item.url));
            intent.putExtra("extra_item_id", item.id);
            intent.putExtra("extra_title", item.title);
            intent.putExtra("extra_url", item.url);
            intent.putExtra("extra_image_url", item.avatarBase64);
            // NEW_TASK is required to start an activity from this non-activity context. CLEAR_TOP
            // brings an existing MainActivity in the task to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code i keeps each row's PendingIntent separate even when two items share a
            // URL. FLAG_UPDATE_CURRENT refreshes that row's extras on each update, and
            // FLAG_IMMUTABLE prevents the receiver from changing them.
            views.setOnClickPendingIntent(ITEM_IDS[i], PendingIntent.getActivity(context, i, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return views;
    }
}
