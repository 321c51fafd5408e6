/*
 * Stand-in for the NotchTools library (notch / display-cutout helper, not served by a registry):
 * full-screen windows that lay out into the cutout area, and the status bar height.
 */
package notchtools.geek.com.notchtools;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class NotchTools {

    private static final NotchTools FULL_SCREEN_TOOLS = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return FULL_SCREEN_TOOLS;
    }

    public void fullScreenUseStatus(Activity activity) {
        fullScreenUseStatus(activity.getWindow());
    }

    public void fullScreenUseStatus(Dialog dialog) {
        fullScreenUseStatus(dialog.getWindow());
    }

    /**
     * Status bar height in px from the system dimension; 0 when the system has none.
     */
    public int getStatusHeight(Window window) {
        Resources resources = window.getContext().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Full screen, with the content also drawn beside the cutout on the short edges.
     */
    private void fullScreenUseStatus(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }
}
