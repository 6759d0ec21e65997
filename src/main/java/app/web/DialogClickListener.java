/*
 * Handles button clicks on the dialogs built by DialogHelper, where the action number says which
 * button was pressed: 0 and 1 are the delete-data buttons, 2 is the custom error button, 3 is no
 * network, 4 and 5 belong to the tampered dialog, and 6 and 7 to the bad web dialog. Every branch
 * dismisses the dialog and clears loader.dialog, the field DialogHelper uses to track the one
 * shown dialog.
 */
package app.web;

import android.content.DialogInterface;

import com.quasalia.cursocatolico.WebLoader;

/**
 * Click handler for the dialogs of DialogHelper; the action selects what a click does.
 */
@SuppressWarnings("SameParameterValue")
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final WebLoader loader;
    public final int action;

    public DialogClickListener(final WebLoader loader, final int action) {
        super();
        this.action = action;
        this.loader = loader;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (action) {
            case 5: // nop
            case 7: // nop
                dialog.dismiss();
                loader.dialog = null;
                break;
            case 6: {
                dialog.dismiss();
                loader.dialog = null;
                // Reloads the page that ExternalLinks keeps as last visited, then clears
                // reloadOnResume so resuming the activity does not load it again.
                final String lastUrl = ExternalLinks.getLastUrl(loader);
                loader.webView.loadUrl(lastUrl);
                loader.reloadOnResume = false;
                ExternalLinks.rescheduleTask(loader);
                break;
            }
            case 4: {
                ExternalLinks.openPlayStore(loader, loader.appId);
                dialog.dismiss();
                loader.dialog = null;
                break;
            }
            case 3: { // close
                dialog.dismiss();
                loader.dialog = null;
                loader.finish();
                break;
            }
            case 2: { // nop
                dialog.dismiss();
                loader.dialog = null;
                break;
            }
            case 0:
            case 1:
            default: {
                // Only the delete-data yes button (0) runs the reset in the page; 1 and unknown
                // actions just close.
                if (action == 0) {
                    loader.runOnUiThread(new LoaderRunnable(loader, LoaderRunnable.CONFIRM_RESET));
                }
                dialog.dismiss();
                loader.dialog = null;
                break;
            }
        }
    }
}
