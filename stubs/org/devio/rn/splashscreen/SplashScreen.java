/* Stand-in for react-native-splash-screen: shows the app's launch_screen layout in a full-screen dialog. */
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog splashDialog;

    public static void show(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // This stub uses the platform's full-screen theme, while the library applies its own
            // splash theme.
            splashDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            splashDialog.setContentView(activity.getResources()
                    .getIdentifier("launch_screen", "layout", activity.getPackageName()));
            splashDialog.setCancelable(false);
            splashDialog.show();
        });
    }
}
