/*
 * Builds the list of other installed apps that can open a web link. It asks the package manager
 * for activities that accept a browsable VIEW intent for an https address. It then keeps one entry
 * per package, skips this app, and records each app's display label and package name.
 */
package com.belvadex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 列出本机能打开网页链接的浏览器，供“用其他应用打开”选择
 */
public class AppSchemeHelper {

    public static class AppInfo {
        public String name;
        public String packageName;
    }

    private final Context context;

    public AppSchemeHelper(Context context) {
        this.context = context;
    }

    public List<AppInfo> getInstalledBrowsers() {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://newsportal.example"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        List<AppInfo> browsers = new ArrayList<>();
        Set<String> seenPackages = new HashSet<>();
        // MATCH_ALL turns off any platform filtering of the results, so one package can appear
        // once per matching activity; the set check below keeps only its first entry.
        for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)) {
            String packageName = info.activityInfo.packageName;
            // 排除本应用，同一应用只列一次
            if (packageName.equals(context.getPackageName()) || !seenPackages.add(packageName)) continue;
            AppInfo app = new AppInfo();
            app.name = info.loadLabel(pm).toString();
            app.packageName = packageName;
            browsers.add(app);
        }
        return browsers;
    }
}
