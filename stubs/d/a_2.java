/*
 * Stand-in for the shrunk shortcut helper class `d.a_2` that app.web.PinDialogListener calls:
 * a(Context) tells whether the launcher takes pinned shortcuts.
 */
package d;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Build;

public class a_2 {

    public static boolean a(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
        }
        // Older launchers take shortcuts through the install broadcast.
        Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        return !context.getPackageManager().queryBroadcastReceivers(installIntent, 0).isEmpty();
    }
}
