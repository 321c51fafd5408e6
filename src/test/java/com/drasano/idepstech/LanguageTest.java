/*
 * A Robolectric test opens the help and settings screens, picks Chinese in the settings language
 * chooser, and checks that both open screens were recreated with Chinese text. It then builds a
 * new application object over an English base context to check that the stored choice still wins.
 * Screens are built through Robolectric controllers kept in a list, so tearDown can destroy them.
 * setUp empties MultiLanguageUtil's static listener list, so only this test's screens react to the
 * change.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.HostApplication;
import com.drasano.idepstech.interfaces.OnLanguageChangedListener;
import com.drasano.idepstech.utils.MultiLanguageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The language setting: the open screens come back in the chosen language, and the choice holds
 * when the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Controllers for the screens this test opened; tearDown destroys each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Screens other tests left open (never destroyed) are not open in this app
        List<OnLanguageChangedListener> listeners = ReflectionHelpers.getStaticField(MultiLanguageUtil.class, "listeners");
        listeners.clear();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void chosenLanguageRecreatesOpenScreensAndStaysAfterRestart() {
        // Both screens are open when the language changes, so both must be recreated.
        ActivityController<HelpActivity> help = open(HelpActivity.class);
        ActivityController<SettingActivity> setting = open(SettingActivity.class);
        Activity helpBefore = help.get();
        Activity settingBefore = setting.get();
        TextView language = setting.get().findViewById(R.id.tv_language);
        assertEquals("English", language.getText().toString());

        language.performClick();
        // The click opens the language chooser; choosing 中文 there applies the change.
        SettingActivityTest.pick("中文");

        // The controllers now hold new activity instances, which shows the screens were recreated
        // rather than just updated.
        assertNotSame(settingBefore, setting.get());
        assertNotSame(helpBefore, help.get());
        assertEquals("设置", text(setting.get(), R.id.tv_title));
        assertEquals("中文", text(setting.get(), R.id.tv_language));
        assertTrue(Host.texts(help.get().getWindow().getDecorView()).contains("帮助"));

        // A new start: the process comes up in the phone's language, English
        Context base = Host.app().getBaseContext();
        // A copy of the current configuration set to English stands for the phone's language at a
        // new start.
        Configuration phone = new Configuration(base.getResources().getConfiguration());
        phone.setLocale(Locale.ENGLISH);
        HostApplication restarted = new HostApplication();
        // attachBaseContext is called by reflection as the system would, with the English context.
        ReflectionHelpers.callInstanceMethod(MyApplication.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, base.createConfigurationContext(phone)));
        // The new application's resources still give "ch", so the stored choice overrides the
        // English base.
        assertEquals("ch", restarted.getString(R.string.language));
        // Switching the default resources to English shows that only the app's own choice keeps
        // the settings screen opened next in Chinese.
        RuntimeEnvironment.setQualifiers("+en");
        assertEquals("Settings", Host.app().getString(R.string.txt_related_setting));
        assertEquals("设置", text(open(SettingActivity.class).get(), R.id.tv_title));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type, new Intent(Host.app(), type)).setup();
        screens.add(screen);
        Host.idle();
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
