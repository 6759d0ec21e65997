/*
 * Runs one of three actions on the WebLoader and is posted with runOnUiThread from dialog and
 * speech callbacks. DRAW_READY marks drawing done and runs the start-up checks, SPEECH_DONE tells
 * the page that speech finished, and CONFIRM_RESET tells the page the user confirmed the reset.
 */
package app.web;

import android.webkit.WebView;

import com.quasalia.cursocatolico.WebLoader;

/**
 * Runs a loader action; the action selects which.
 */
public final class LoaderRunnable implements Runnable {
    public static final int CONFIRM_RESET = 0;
    public static final int DRAW_READY = 1;
    public static final int SPEECH_DONE = 2;
    public final WebLoader loader;
    public final int action;

    public LoaderRunnable(final WebLoader loader, final int action) {
        super();
        this.action = action;
        this.loader = loader;
    }

    @Override
    public final void run() {

        switch (action) {
            case DRAW_READY:
                loader.drawReady = true;
                try {
                    // When backgroundAllowed is false, the bad web dialog shows instead of the
                    // signature check; any exception from either is swallowed.
                    if (loader.backgroundAllowed) {
                        final String resultSig = ExternalLinks.checkSignature(loader.getApplicationContext());
                        if (!resultSig.equals("original")) {
                            DialogHelper.showTamperedDialog(loader, resultSig);
                        }

                    } else {
                        DialogHelper.showBadWebDialog(loader);
                    }
                } catch (Exception ignored) {
                }
                break;

            case SPEECH_DONE:
            // Unknown action values fall here too; the exact CONFIRM_RESET label below still wins
            // for 0.
            default:
                try {
                    final WebView webView = loader.webView;
                    if (webView != null) {
                        // The call is wrapped in a JavaScript try, so a page without
                        // AndroidCorrectIconPlay raises no error.
                        webView.evaluateJavascript("try{ AndroidCorrectIconPlay(); }catch(e){;};", null);
                    }
                } catch (Exception ignored) {
                }
                break;

            case CONFIRM_RESET:
                loader.webView.evaluateJavascript("window.confirmedResetJavaAndroid();", null);
                break;
        }
    }
}
