package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.torrelin.baselib.SPHelper;
import com.drasano.idepstech.interfaces.OnLanguageChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * In-app language: the user's choice is kept in SPHelper (as a language code) and applied to the
 * application and to every activity; with no choice the app follows the system language.
 */
public class MultiLanguageUtil {

    // Names the language picker shows
    private static final String LANGUAGE_ENGLISH = "English";
    private static final String LANGUAGE_CHINESE = "中文";

    private static final List<OnLanguageChangedListener> listeners = new ArrayList<>();

    public static List<String> getSupportLanguages() {
        return Arrays.asList(LANGUAGE_ENGLISH, LANGUAGE_CHINESE);
    }

    /**
     * The language context shows, as the picker names it.
     */
    public static String getCurLanguage(Context context) {
        return isChinese(context) ? LANGUAGE_CHINESE : LANGUAGE_ENGLISH;
    }

    @SuppressWarnings("deprecation")
    public static boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /**
     * The application's base context in the chosen language.
     */
    public static Context attachBaseContext(Context base) {
        Locale locale = getChosenLocale();
        if (locale == null) {
            return base;
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    /**
     * Puts the activity's resources in the chosen language before its views are made.
     */
    public static void onActivityCreate(Activity activity) {
        Locale locale = getChosenLocale();
        if (locale != null) {
            applyLocale(activity.getResources(), locale);
        }
    }

    /**
     * Keeps language as the choice; when it differs from the current one, the app switches to it
     * and every listener (each open screen) is told.
     */
    public static void changeLanguage(Context context, String language) {
        Locale locale = toLocale(language);
        if (locale == null) {
            return;
        }
        boolean isChanged = !language.equals(getCurLanguage(context));
        SPHelper.getInstance().setLanguage(locale.getLanguage());
        if (isChanged) {
            applyLocale(context.getApplicationContext().getResources(), locale);
            applyLocale(context.getResources(), locale);
            // A copy, as screens remove themselves while being rebuilt
            List<OnLanguageChangedListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (OnLanguageChangedListener listener : copy) {
                listener.onLanguageChanged();
            }
        }
    }

    public static void addLanguageChangedListener(OnLanguageChangedListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(OnLanguageChangedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The saved choice, or null when the user has not chosen.
     */
    private static Locale getChosenLocale() {
        String code = SPHelper.getInstance().getLanguage();
        if (code == null) {
            return null;
        }
        return "zh".equals(code) ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
    }

    private static Locale toLocale(String language) {
        if (LANGUAGE_CHINESE.equals(language)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (LANGUAGE_ENGLISH.equals(language)) {
            return Locale.ENGLISH;
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
