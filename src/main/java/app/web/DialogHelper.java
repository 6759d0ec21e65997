/*
 * Builds and shows the app's alert dialogs on the WebLoader activity, keeping the one shown dialog
 * in loader.dialog. Each show method configures a builder from createBuilder(), dismisses whatever
 * dialog is tracked, then creates and shows the new one and stores it, so at most one tracked
 * dialog is on screen. Button clicks go to DialogClickListener with an action number that picks
 * what the click does, and those handlers clear loader.dialog again.
 */
package app.web;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.quasalia.cursocatolico.R;
import com.quasalia.cursocatolico.WebLoader;

public class DialogHelper {
    public static AlertDialog.Builder createBuilder(WebLoader loader) {
        final AlertDialog.Builder builder;
        // The dark system dialog theme is used only when the loader's theme color string equals
        // the dark color resource; any other value gets the light theme.
        if (loader.themeColor.equals(loader.getResources().getString(R.string.theme_dark_color))) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(loader, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth));
        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(loader, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth));
        }
        // Not cancelable, so back or an outside tap cannot close it; only a button does, and that
        // goes through a listener which also clears loader.dialog.
        builder.setIcon(R.mipmap.ic_launcher).setCancelable(false);
        return builder;
    }

    public static void dismissDialog(WebLoader loader) {
        try {
            if (loader.dialog != null) {
                loader.dialog.dismiss();
                loader.dialog = null;
            }
        } catch (final Exception err) {
            loader.dialog = null;
        }
    }

    public static void showDeleteDataDialog(WebLoader loader) {
        AlertDialog.Builder builder = createBuilder(loader);
        builder
                .setMessage(loader.getResources().getString(R.string.txt_borrado))
                .setTitle(loader.getResources().getString(R.string.tit_borrado))
                .setPositiveButton(R.string.yes_borrado, new DialogClickListener(loader, 0))
                .setNegativeButton(R.string.nop_borrado, new DialogClickListener(loader, 1));
        dismissDialog(loader);
        loader.dialog = builder.create();
        loader.dialog.show();

    }

    public static void showCustomErrorDialog(WebLoader loader, String msg) {
        AlertDialog.Builder builder = createBuilder(loader);
        builder
                .setMessage(msg)
                .setTitle(loader.getString(R.string.tit_customerror));
        builder.setPositiveButton(R.string.btn_customerror, new DialogClickListener(loader, 2));
        dismissDialog(loader);
        loader.dialog = builder.create();
        loader.dialog.show();
    }

    public static void showNoNetworkDialog(WebLoader loader) {
        AlertDialog.Builder builder = createBuilder(loader);
        builder.setMessage(loader.getString(R.string.msg_nonetwork))
                .setTitle(loader.getString(R.string.tit_nonetwork));
        builder.setPositiveButton(R.string.btn_nonetwork, new DialogClickListener(loader, 3));
        dismissDialog(loader);
        loader.dialog = builder.create();
        loader.dialog.show();
    }

    public static void showBadWebDialog(WebLoader loader) {
        AlertDialog.Builder builder = createBuilder(loader);
        builder
                .setMessage(loader.getResources().getString(R.string.txt_badweb))
                .setTitle(loader.getResources().getString(R.string.tit_badweb))
                .setPositiveButton(R.string.yes_badweb, new DialogClickListener(loader, 6))
                .setNegativeButton(R.string.nop_badweb, new DialogClickListener(loader, 7));
        dismissDialog(loader);
        loader.dialog = builder.create();
        loader.dialog.show();
    }

    public static void showTamperedDialog(WebLoader loader, String resultSig) {
        AlertDialog.Builder builder = createBuilder(loader);
        // The signature check result is appended as the error code, so the user sees the exact
        // text the check returned.
        builder.setMessage(loader.getString(R.string.msg_tampered) + "\nError Code: " + resultSig).setTitle(loader.getString(R.string.tit_tampered));
        builder.setPositiveButton(R.string.yes_tampered, new DialogClickListener(loader, 4));
        builder.setNegativeButton(R.string.nop_tampered, new DialogClickListener(loader, 5));
        dismissDialog(loader);
        loader.dialog = builder.create();
        loader.dialog.show();
    }


}
