/*
 * Robolectric tests cover the home screen from launch: the permission notice, the system
 * permission answer, the refusal notice and its link to app settings. They also cover the
 * connection-type chooser that stores the type and opens the matching camera screen, the OTG
 * notice when the phone lacks USB host, and the double-back exit. startHome grants permissions as
 * needed, marks registration as skipped and launches through Host. The other helpers check the
 * latest dialog's type, wait for the UID to be stored, and pop the next started activity's class.
 * tearDown stops WifiHost's servers and clears the app's activity stack, so each test starts with
 * neither.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.WifiHost;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.ConnectTypeDialog;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.view.PermissionDialog;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.permission.PermissionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The home screen: the permission notice and the phone's prompt, the connection-type chooser, the OTG check
 * and the double-back exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts the launcher screen for startHome.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        // the phone with Wi-Fi off still answers an empty DHCP record (0.0.0.0), which the network check reads
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    @After
    public void tearDown() {
        // Stops the servers a test started and empties the app's activity stack so no activity
        // carries over to the next test.
        WifiHost.stopAll();
        ActivityController.getInstance().getActivityStack().clear();
    }

    private MainActivity startHome(boolean permissionsGranted) {
        // Granting up front skips both the permission notice and the system prompt.
        if (permissionsGranted) {
            shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_AND_CAMERA_PERMISSION);
        }
        // Skipping registration lets the launcher land on MainActivity, which the assertion below
        // requires.
        SPHelper.getInstance().setSkipRegister(true);
        Activity screen = host.start(Host.launcherIntent());
        assertTrue(screen instanceof MainActivity);
        return (MainActivity) screen;
    }

    private static Dialog shownDialog(Class<? extends Dialog> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails with the dialog's text when the latest dialog is of another type or is not
        // showing.
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
        return dialog;
    }

    /** Home's data starts loading once all is granted: it asks the server for the phone's UID. */
    private static void assertDataLoads() throws InterruptedException {
        // Polls up to 10 s, running the main looper and sleeping 20 ms between checks, until a UID
        // is stored.
        long deadline = System.currentTimeMillis() + 10000;
        while (SPHelper.getInstance().getUID() == null && System.currentTimeMillis() < deadline) {
            Host.idle();
            Thread.sleep(20);
        }
        assertTrue(SPHelper.getInstance().getUID() != null);
    }

    private static String startedClass() {
        // Pops the next activity the app started, so each call sees a new start; null means
        // nothing was started since the last call.
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void agreeAndAllowingLoadsHome() throws Exception {
        // Starts WifiHost's servers, which the tests that expect data to load start first.
        WifiHost.startServers();
        MainActivity main = startHome(false);
        shownDialog(PermissionDialog.class).findViewById(R.id.btn_agree).performClick();
        Host.idle();
        // The permission request is answered as granted; the notice must then be closed.
        Host.answerPermissions(main, true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertDataLoads();
        assertFalse(main.isFinishing());
    }

    private static Dialog refuse(MainActivity main) {
        shownDialog(PermissionDialog.class).findViewById(R.id.btn_agree).performClick();
        Host.idle();
        // After a denied answer the home screen shows a notice asking to turn the permissions on.
        Host.answerPermissions(main, false);
        Dialog notice = shownDialog(CommonDialog.class);
        assertTrue(Host.texts(notice.getWindow().getDecorView()).contains(main.getString(R.string.txt_turn_permission_on)));
        return notice;
    }

    @Test
    public void refusalNoticeCancelExits() {
        MainActivity main = startHome(false);
        refuse(main).findViewById(R.id.tv_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionsTurnedOnInSettingsCountOnReturn() throws Exception {
        WifiHost.startServers();
        MainActivity main = startHome(false);
        // OK on the refusal notice opens the app's details page in the system settings.
        refuse(main).findViewById(R.id.tv_ok).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_AND_CAMERA_PERMISSION);
        // The result is CANCELED yet the load still follows, so home checks the permissions
        // themselves on return, not the result code.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertDataLoads();
        assertFalse(main.isFinishing());
    }

    @Test
    public void disagreeExitsTheApp() {
        MainActivity main = startHome(false);
        shownDialog(PermissionDialog.class).findViewById(R.id.btn_disagree).performClick();
        assertTrue(main.isFinishing());
        // Disagreeing must finish every activity on the app's stack, not only home.
        for (Activity activity : ActivityController.getInstance().getActivityStack()) {
            assertTrue(activity + " still running", activity.isFinishing());
        }
    }

    @Test
    public void chooserStoresTypeAndEnterOpensThatCamera() {
        // With USB host on, choosing USB opens the camera instead of the OTG notice.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        MainActivity main = startHome(true);
        assertEquals(GlobalState.TYPE_UNKNOWN, SPHelper.getInstance().getConnectType());
        // nothing chosen yet: enter asks first; closing the chooser without OK opens nothing
        main.findViewById(R.id.btn_enter_device).performClick();
        // Cancelling the chooser stores no type and starts nothing.
        shownDialog(ConnectTypeDialog.class).cancel();
        Host.idle();
        assertEquals(GlobalState.TYPE_UNKNOWN, SPHelper.getInstance().getConnectType());
        assertNull(startedClass());
        // OK with Wi-Fi preselected
        main.findViewById(R.id.btn_enter_device).performClick();
        // Wi-Fi is preselected, so OK alone stores it and opens the Wi-Fi camera.
        shownDialog(ConnectTypeDialog.class).findViewById(R.id.btn_ok).performClick();
        Host.idle();
        assertEquals(GlobalState.TYPE_WIFI, SPHelper.getInstance().getConnectType());
        assertEquals(CameraWifiActivity.class.getName(), startedClass());

        // the selector only changes the type
        main.findViewById(R.id.layout_connect_type).performClick();
        Dialog chooser = shownDialog(ConnectTypeDialog.class);
        chooser.findViewById(R.id.layout_usb).performClick();
        chooser.findViewById(R.id.btn_ok).performClick();
        Host.idle();
        assertEquals(GlobalState.TYPE_USB, SPHelper.getInstance().getConnectType());
        assertNull(startedClass());
        // With a type stored, enter skips the chooser and opens the matching camera.
        main.findViewById(R.id.btn_enter_device).performClick();
        assertEquals(CameraUsbActivity.class.getName(), startedClass());
    }

    @Test
    public void firstEnterWithUsbChosenOpensUsbCamera() {
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        MainActivity main = startHome(true);
        // The first enter shows the chooser; choosing USB there both stores the type and opens the
        // USB camera.
        main.findViewById(R.id.btn_enter_device).performClick();
        Dialog chooser = shownDialog(ConnectTypeDialog.class);
        chooser.findViewById(R.id.layout_usb).performClick();
        chooser.findViewById(R.id.btn_ok).performClick();
        Host.idle();
        assertEquals(GlobalState.TYPE_USB, SPHelper.getInstance().getConnectType());
        assertEquals(CameraUsbActivity.class.getName(), startedClass());
    }

    @Test
    public void usbWithoutOtgShowsNotice() throws Exception {
        // Without USB host, choosing USB shows the OTG notice.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        MainActivity main = startHome(true);
        main.findViewById(R.id.layout_connect_type).performClick();
        Dialog chooser = shownDialog(ConnectTypeDialog.class);
        chooser.findViewById(R.id.layout_usb).performClick();
        chooser.findViewById(R.id.btn_ok).performClick();
        Host.idle();
        Dialog notice = shownDialog(OkDialog.class);
        assertTrue(Host.texts(notice.getWindow().getDecorView()).contains(main.getString(R.string.txt_otg_not_open_title)));
        notice.findViewById(R.id.btn_sure).performClick();
        // Even after the notice is dismissed, enter shows it again and starts nothing.
        main.findViewById(R.id.btn_enter_device).performClick();
        shownDialog(OkDialog.class);
        assertNull(startedClass());
    }

    @Test
    public void doubleBackWithinTwoSecondsExits() throws Exception {
        MainActivity main = startHome(true);
        String again = main.getString(R.string.txt_press_again_to_exit_app);
        // The first back only shows the press-again toast.
        main.onBackPressed();
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        // Sleeping 2.1 s of real time outlasts the two-second window, so the next back shows a
        // second toast instead of exiting.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This back comes right after the previous one, within the window, so home finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
