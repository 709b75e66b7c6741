/*
 * Wraps a context so it uses a given language. wrapWithLocale takes the API 24+ path, which sets
 * the default LocaleList and returns a new configuration context holding that single locale; on
 * older versions it changes the process default Locale and updates the Resources configuration in
 * place.
 */
package com.garnelor.breakdownservice.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class ContextUtils extends ContextWrapper {

    public ContextUtils(Context base) {
        super(base);
    }

    public static ContextWrapper wrapWithLocale(Context context, String languageCode) {
        Resources res = context.getResources();
        // This is the Configuration returned by getResources, and both branches modify it
        // directly, not a copy.
        Configuration configuration = res.getConfiguration();
        Locale locale = new Locale(languageCode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);

            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);

            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else {
            Locale.setDefault(locale);

            configuration.locale = locale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }

        // The result is always wrapped in ContextUtils, around the new context on API 24+ and
        // around the original one otherwise.
        return new ContextUtils(context);
    }

}
