/*
 * Robolectric tests open HelpActivity from the settings help link, from the registration agreement
 * link, and directly with each "type" extra, in English and Chinese. Each opened screen is built
 * with a Robolectric controller that open keeps, so tearDown can destroy it. assertShows then
 * waits up to two seconds for the PDF viewer to load and checks the one page and the document
 * title that match the type and language.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.SettingsHost;
import com.github.barteksc.pdfviewer.PDFView;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The help screen: the PDF its "type" extra names, opened from the settings and registration
 * links, loaded by the PDF viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Every screen opened by open, kept so tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void settingsHelpLinkOpensHelpOfTheConnection() {
        // The help link picks its document from the stored connection type, so the type is set
        // before the click.
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_WIFI);
        Activity setting = open(new Intent(Host.app(), SettingActivity.class));
        setting.findViewById(R.id.tv_help).performClick();
        assertShows(open(shadowOf(setting).getNextStartedActivity()), "Help (Wi-Fi)");

        // The same settings screen is reused; only the stored type changes before the second
        // click.
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        setting.findViewById(R.id.tv_help).performClick();
        assertShows(open(shadowOf(setting).getNextStartedActivity()), "Help (USB)");
    }

    @Test
    public void registerAgreementLinkOpensRegistrationAgreement() {
        Activity register = open(new Intent(Host.app(), RegisterActivity.class));
        register.findViewById(R.id.tv_agreement).performClick();
        assertShows(open(shadowOf(register).getNextStartedActivity()), "Registration Agreement");
    }

    @Test
    public void everyTypeOpensItsDocumentInEachLanguage() {
        String[] english = {"Help (Wi-Fi)", "User Agreement and Privacy Policy", "User Protocol", "Registration Agreement"};
        String[] chinese = {"Help (Wi-Fi, Chinese)", "User Agreement and Privacy Policy (Chinese)",
                "User Protocol (Chinese)", "Registration Agreement (Chinese)"};
        // Types 0 to 3 index the title arrays, so each array's order must match the type numbers.
        for (int type = 0; type < 4; type++) {
            assertShows(open(new Intent(Host.app(), HelpActivity.class).putExtra("type", type)), english[type]);
        }
        SPHelper.getInstance().setLanguage("zh");
        for (int type = 0; type < 4; type++) {
            assertShows(open(new Intent(Host.app(), HelpActivity.class).putExtra("type", type)), chinese[type]);
        }
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        Class<? extends Activity> type;
        try {
            // The activity class is read from the intent's component, so an intent started by a
            // screen can be opened as is.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup takes the screen through create, start and resume before the posted work is run.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        Host.idle();
        return screen.get();
    }

    /** The viewer has loaded the one-page document with this title. */
    private static void assertShows(Activity help, String title) {
        assertTrue(help instanceof HelpActivity);
        PDFView pdfView = help.findViewById(R.id.pdfView);
        // The PDF loads in the background, so the page count is polled for up to two seconds; the
        // title doubles as the failure message.
        assertTrue(title, SettingsHost.await(() -> pdfView.getPageCount() > 0, Duration.ofSeconds(2)));
        assertEquals(1, pdfView.getPageCount());
        assertEquals(title, pdfView.getDocumentMeta().getTitle());
    }
}
