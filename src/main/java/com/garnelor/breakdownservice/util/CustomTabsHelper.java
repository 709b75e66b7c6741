/*
 * Chooses a browser package that supports Custom Tabs and opens URLs in a styled Custom Tab.
 * getCustomTabsPackage finds apps that handle a generic http view intent, keeps those that also
 * expose the Custom Tabs service, picks one by preference order and caches the choice in a static
 * field for the process. openCustomTab pins its intent to that package when one was found and
 * falls back to the activity's external URL opener when no activity can handle the launch.
 */
package com.garnelor.breakdownservice.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.garnelor.breakdownservice.BaseActivity;
import com.garnelor.breakdownservice.R;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {

    /**
     * Set after the first successful pick. Null means either not computed yet or no package found,
     * so a null result is recomputed on every call.
     */
    private static String cachedPackageName;

    public static String getCustomTabsPackage(Context context) {
        if (cachedPackageName != null) {
            return cachedPackageName;
        }

        PackageManager packageManager = context.getPackageManager();
        // The generic web URL serves only to find apps that view http links; nothing is requested
        // from it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultViewHandlerInfo = packageManager.resolveActivity(intent, 0);
        String defaultViewHandlerPackageName = null;
        if (defaultViewHandlerInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }

        List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(intent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        // A browser qualifies only if a service answering the Custom Tabs action resolves in the
        // same package.
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        // Selection order: none means null; exactly one means that one; with several, the default
        // browser wins if it supports tabs and no specific app claims the URL, then Chrome stable,
        // beta, dev and local builds. E.g. candidates A and B with A as default pick A; with no
        // default and no Chrome listed, the result stays null.
        if (packagesSupportingCustomTabs.isEmpty()) {
            cachedPackageName = null;
        } else if (packagesSupportingCustomTabs.size() == 1) {
            cachedPackageName = packagesSupportingCustomTabs.get(0);
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && !hasSpecializedHandler(context, intent)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            cachedPackageName = defaultViewHandlerPackageName;
        } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
            cachedPackageName = "com.android.chrome";
        } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
            cachedPackageName = "com.chrome.beta";
        } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
            cachedPackageName = "com.chrome.dev";
        } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
            cachedPackageName = "com.google.android.apps.chrome";
        }

        return cachedPackageName;
    }

    /**
     * Returns true when any activity resolves the intent through a filter that declares both data
     * authorities and data paths, meaning an app registered for specific URLs and not for all web
     * links. Runtime errors from the package manager are logged and treated as false.
     */
    private static boolean hasSpecializedHandler(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_RESOLVED_FILTER is what fills resolveInfo.filter; without it every entry would
            // be skipped as having no filter.
            List<ResolveInfo> handlers = pm.queryIntentActivities(
                    intent,
                    PackageManager.GET_RESOLVED_FILTER);

            if (handlers == null || handlers.size() == 0) {
                return false;
            }
            for (ResolveInfo resolveInfo : handlers) {
                IntentFilter filter = resolveInfo.filter;
                if (filter == null) {
                    // No filter, skip
                    continue;
                }
                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) {
                    // Generic handler, skip
                    continue;
                }
                if (resolveInfo.activityInfo == null) {
                    // No activity info, skip
                    continue;
                }
                return true;
            }
        } catch (RuntimeException e) {
            Log.e("CustomTabsHelper", "Runtime exception while getting specialized handlers");
        }

        return false;
    }

    /**
     * Builds a tab with the page title shown, the app's action bar colour, a close icon, a
     * slide-up enter and a slide-down exit.
     */
    public static void openCustomTab(Activity activity, Uri uri) {
        String packageName = CustomTabsHelper.getCustomTabsPackage(activity);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(true);
        builder.setToolbarColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.actionbar_color));
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_close));
        builder.setStartAnimations(activity, R.anim.slide_in_up, -1);
        builder.setExitAnimations(activity, -1, R.anim.slide_out_down);
        CustomTabsIntent customTabsIntent = builder.build();

        // Without a package, launchUrl leaves the choice of handler to the system.
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName);
        }

        // The fallback casts to BaseActivity, so a different Activity type would throw
        // ClassCastException here.
        try {
            customTabsIntent.launchUrl(activity, uri);
        } catch (ActivityNotFoundException e) {
            ((BaseActivity) activity).openExternalUrl(uri.toString());
        }
    }

}
