package com.drasano.idepstech.host;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.drasano.idepstech.MainActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (./build.sh start): the phone's launcher starts the app, and every screen reached is
 * printed and saved as a PNG under target/screens. On the registration screen, -Dstart.email=ADDRESS types
 * that address and presses enter, and -Dstart.skip=true presses skip, as a person would; on the home
 * screen, -Dstart.agree=true presses Agree on the permission notice and allows the phone's prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Host host = new Host();
        Activity screen = host.start(Host.launcherIntent());
        if (screen instanceof RegisterActivity) {
            String email = System.getProperty("start.email");
            if (email != null) {
                ((EditText) screen.findViewById(R.id.edit_email)).setText(email);
                screen.findViewById(R.id.btn_enter).performClick();
            } else if (Boolean.getBoolean("start.skip")) {
                screen.findViewById(R.id.btn_skip).performClick();
            }
            Host.idle();
            screen = host.follow();
        }
        if (screen instanceof MainActivity && Boolean.getBoolean("start.agree")) {
            Dialog notice = ShadowDialog.getLatestDialog();
            notice.findViewById(R.id.btn_agree).performClick();
            Host.idle();
            Host.answerPermissions(screen, true);
            host.show(screen);
        }
    }
}
