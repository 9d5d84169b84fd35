/*
 * Home-screen widget provider: on each system update request it passes the context and widget IDs
 * to WidgetUpdateHelper.fetchAndUpdateWidgets and does nothing else.
 */
package com.belvadex.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * 桌面热点小组件：系统请求刷新时拉取最新热点
 */
public class HotNewsWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetUpdateHelper.fetchAndUpdateWidgets(context, appWidgetIds);
    }
}
