/*
 * Stores a chosen language code in default shared preferences and applies it to a context.
 * getLanguage returns the stored code, or MiscUtils.getLanguageCode when none is saved.
 * updateLocale sets the JVM default locale and returns a context carrying the new locale. On API
 * 17+ only the returned context holds the locale, so callers must use it.
 */
package com.garnelor.breakdownservice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleManager {

    private final SharedPreferences preferences;

    public LocaleManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    private void saveLanguage(String language) {
        SharedPreferences.Editor edit = preferences.edit();
        // commit writes synchronously, so the value is saved before setLanguage goes on to
        // updateLocale.
        edit.putString("language_key", language).commit();
    }

    private Context updateLocale(Context context, String language) {
        Locale newLocale;

        // "ms" gets region MY, giving ms_MY; any other code has no region, e.g. "en" gives just
        // en.
        if (language.equals("ms")) {
            newLocale = new Locale(language, "MY");
            Locale.setDefault(newLocale);
        } else {
            newLocale = new Locale(language);
            Locale.setDefault(newLocale);
        }

        Resources res = context.getResources();
        // Working on a copy leaves the shared Resources configuration untouched on the API 17+
        // path; only the older branch writes back into Resources.
        Configuration config = new Configuration(res.getConfiguration());
        if (isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            config.setLocale(newLocale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = newLocale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return context;
    }

    public String getLanguage() {
        if (preferences.contains("language_key")) {
            return preferences.getString("language_key", "en");
        } else {
            return MiscUtils.getLanguageCode();
        }
    }

    public Context applySavedLocale(Context context) {
        String language = getLanguage();
        return updateLocale(context, language);
    }

    public Context setLanguage(Context context, String language) {
        saveLanguage(language);
        return updateLocale(context, language);
    }
}
