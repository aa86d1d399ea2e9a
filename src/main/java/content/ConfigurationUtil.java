/*
 * Reads and changes locale and display fields of an Android Configuration. It uses the
 * single-locale fields below API 24 and the LocaleList API from API 24 on. The boolean helpers
 * each test one field. updateResourcesLocale applies its change to the process default and a
 * Resources object. setConfigurationLocale only edits the configuration it is given.
 */
package content;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.view.View;

import java.util.Locale;

import app.util2.LicenseManager;

public final class ConfigurationUtil {

    public static Locale getLocale(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The first list entry is the locale with top priority.
            return configuration.getLocales().get(0);
        } else {
            return configuration.locale;
        }
    }

    public static boolean isNightMode(Configuration configuration) {
        // uiMode packs several flags, so the night bits are masked off before comparing.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isLandscape(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isRtl(Configuration configuration) {
        return configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLargeScreen(Configuration configuration) {
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static void updateResourcesLocale(Resources resources) {
        // Only the current default language is kept. The country becomes "BB" when the license
        // check passes and is empty otherwise, so en_US turns into en_BB or plain en.
        Locale locale = LicenseManager.getInstance().isType(66) ?
                new Locale(Locale.getDefault().getLanguage(), "BB") :
                new Locale(Locale.getDefault().getLanguage(), "");

        // The default is set before the resources so that later Locale.getDefault() calls agree
        // with them.
        Locale.setDefault(locale);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void setConfigurationLocale(Configuration configuration, Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("Locale is null");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = configuration.getLocales();
            int localeListSize = localeList.size();
            if (localeListSize > 1) {
                // The given locale goes to the front and the rest keep their order. From [fr, de,
                // en], de gives three slots holding [de, fr, en], while it gives four slots
                // holding [it, fr, de, en].
                Locale[] locales = new Locale[localeList.indexOf(locale) == -1 ? localeListSize + 1 : localeListSize];
                locales[0] = locale;
                int i = 1;
                for (int index = 0, numberOfLocales = localeList.size(); index < numberOfLocales; index++) {
                    Locale oldLocale = localeList.get(index);

                    if (!locale.equals(oldLocale)) {
                        locales[i] = oldLocale;
                        i++;
                    }
                }

                configuration.setLocales(new LocaleList(locales));
            } else {
                // A list of zero or one entries is replaced outright, so a single old locale is
                // dropped.
                configuration.setLocales(new LocaleList(new Locale[] { locale }));
            }
        }

        // On older APIs this is the only step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
        }
    }
}
