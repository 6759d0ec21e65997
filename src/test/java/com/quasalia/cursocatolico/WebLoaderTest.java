/*
 * Robolectric tests of the WebLoader activity: launch setup of the WebView, handling of
 * ACTION_VIEW links, saving and reopening the last page, the delayed not-ready and signature
 * dialogs, file chooser results, back handling, pause, night mode, and the pin-shortcut and rating
 * offers counted in shared prefs. Each test starts fresh activities with start, reads WebView
 * state through its shadow, and drives time and dialog clicks by idling the main looper. Prefs
 * written in a test carry over to later starts in that same test.
 */
package com.quasalia.cursocatolico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import app.web.ExternalLinks;
import app.web.TtsHelper;

@RunWith(RobolectricTestRunner.class)
public class WebLoaderTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Read in setUp because Robolectric gives each test a new application.
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("shareprefs", 0);
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so whatever those callbacks do has
     * happened on return.
     */
    private WebLoader start(Intent intent) {
        return Robolectric.buildActivity(WebLoader.class, intent).setup().get();
    }

    private ShadowWebView web(WebLoader loader) {
        return shadowOf(loader.webView);
    }

    private AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click runs the work the button handler posts before the test asserts.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused main looper's clock forward, running every delayed task due within the
     * span.
     */
    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchSetsUpThePageAndTheReminder() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A stale notification 1 is posted so the test can see that a launch removes it.
        notifications.notify(1, new Notification());
        WebLoader loader = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertEquals(R.style.AppTheme, loader.getThemeResId());
        assertEquals(R.id.appWeb, loader.webView.getId());
        assertTrue(loader.webView.getSettings().getJavaScriptEnabled());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, loader.webView.getSettings().getMixedContentMode());
        assertTrue(web(loader).getJavascriptInterface("WebAndroid") instanceof app.web.JsBridge);
        assertTrue(web(loader).getWebViewClient() instanceof app.web.AppWebViewClient);
        assertTrue(web(loader).getWebChromeClient() instanceof app.web.AppChromeClient);
        assertEquals("https://curso.example/", web(loader).getLastLoadedUrl());
        // Launching cancels the reminder notification posted above.
        assertNull(shadowOf(notifications).getNotification(1));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // Launching also schedules the reminder alarm; its PendingIntent carries the NOTYPUBALARM
        // action.
        assertEquals("com.quasalia.cursocatolico.NOTYPUBALARM",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void viewIntentLoadsOwnLinksAndSendsOthersToTheBrowser() {
        WebLoader own = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://curso.example/leccion/3")));
        assertEquals("https://curso.example/leccion/3", web(own).getLastLoadedUrl());
        // A link on the own host over https stays in the app, and the activity keeps running.
        assertFalse(own.isFinishing());

        // Three refused links: another host, a verify path on the own host, and plain http. Each
        // goes out with the exact link while the activity loads the home page and finishes.
        for (String link : new String[]{"https://other.example/x", "https://curso.example/verificar/7", "http://curso.example/leccion/3"}) {
            WebLoader loader = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            Intent browser = shadowOf(loader).getNextStartedActivity();
            assertEquals(link, browser.getDataString());
            assertEquals("https://curso.example/", web(loader).getLastLoadedUrl());
            assertTrue(loader.isFinishing());
        }
    }

    @Test
    public void finishedOwnPageIsReopenedOnTheNextStart() {
        WebLoader loader = start(new Intent());
        // A download path and a foreign host both finish loading, but neither may be saved as
        // lasturl.
        web(loader).getWebViewClient().onPageFinished(loader.webView, "https://curso.example/e/descarga");
        web(loader).getWebViewClient().onPageFinished(loader.webView, "https://other.example/x");
        assertNull(prefs.getString("lasturl", null));
        web(loader).getWebViewClient().onPageFinished(loader.webView, "https://curso.example/leccion/5");
        // A later start with no link opens the saved page instead of the home page.
        assertEquals("https://curso.example/leccion/5", web(start(new Intent())).getLastLoadedUrl());
        // Starting also stores the visit date that the reminder alarm reads.
        assertTrue(prefs.contains("notyinit"));
    }

    @Test
    public void documentLinkReloadsTheLastPageWhenTheAppReturns() {
        // Seeds the page the app must return to.
        prefs.edit().putString("lasturl", "https://curso.example/leccion/2").commit();
        ActivityController<WebLoader> controller = Robolectric.buildActivity(WebLoader.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://curso.example/e/doc.pdf"))).setup();
        WebLoader loader = controller.get();
        assertEquals("https://curso.example/e/doc.pdf", web(loader).getLastLoadedUrl());
        // Without this flag, pausing would finish the activity, as
        // pauseFinishesUnlessThePageBecameReady shows.
        loader.backgroundAllowed = true;
        // Coming back after a document link reloads lasturl rather than the document.
        controller.pause().resume();
        assertEquals("https://curso.example/leccion/2", web(loader).getLastLoadedUrl());
    }

    @Test
    public void pageNeverReadyShowsBadWebDialogAndRetryReloads() {
        WebLoader loader = start(new Intent());
        // The page never reports ready, so within 7900 ms of looper time the not-ready dialog
        // shows.
        elapse(7900);
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.txt_badweb), shadowOf(dialog).getMessage().toString());
        // Loading something else first lets the next check prove that Retry loaded the home page
        // again.
        loader.webView.loadUrl("about:blank");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("https://curso.example/", web(loader).getLastLoadedUrl());
        // Retry arms the same check again: after another 7900 ms a new dialog instance shows.
        elapse(7900);
        assertTrue(latestDialog().isShowing());
        assertFalse(latestDialog() == dialog);
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button also clears the activity's dialog field.
        assertNull(loader.dialog);
    }

    @Test
    public void readyPageChecksTheSignature() {
        // no signature to check: nothing is shown
        WebLoader loader = start(new Intent());
        ((app.web.JsBridge) web(loader).getJavascriptInterface("WebAndroid")).correctFirstLoad();
        elapse(7900);
        assertNull(loader.dialog);

        // a signing key other than the app's: tampered dialog, whose Yes opens the store page
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // A new activity reads the changed package info.
        loader = start(new Intent());
        ((app.web.JsBridge) web(loader).getJavascriptInterface("WebAndroid")).correctFirstLoad();
        elapse(7900);
        AlertDialog dialog = latestDialog();
        // The tampered dialog's message carries an error code that begins with "signature:".
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Error Code: signature:"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.quasalia.cursocatolico",
                shadowOf(loader).getNextStartedActivity().getDataString());
        assertNull(loader.dialog);

        // Only getPackageName is overridden; every other call goes to the real application.
        Context otherPackage = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.other.app";
            }
        };
        assertEquals("package:com.other.app", ExternalLinks.checkSignature(otherPackage));
    }

    @Test
    public void fileChooserResultAndCancelReachThePage() {
        WebLoader loader = start(new Intent());
        // One slot per round: round 0 picks a file, round 1 cancels.
        Uri[][] received = new Uri[2][];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            ValueCallback<Uri[]> callback = value -> received[n] = value;
            // true means the client keeps the callback and answers it later.
            assertTrue(web(loader).getWebChromeClient().onShowFileChooser(loader.webView, callback, null));
            // The chooser is started for a result; feeding its intent back through receiveResult
            // answers the stored callback.
            Intent chooser = shadowOf(loader).getNextStartedActivityForResult().intent;
            Intent data = i == 0 ? new Intent().setData(Uri.parse("content://files/progreso.json")) : null;
            shadowOf(loader).receiveResult(chooser, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
        assertEquals(Uri.parse("content://files/progreso.json"), received[0][0]);
        // A cancel hands the page null, not an empty array.
        assertNull(received[1]);
        // The stored callback is cleared once answered.
        assertNull(loader.filePathCallback);
    }

    @Test
    public void backGoesThroughHistoryThenExitsOnADoublePress() {
        WebLoader loader = start(new Intent());
        web(loader).setCanGoBack(true);
        // With history available, back goes one page back instead of leaving.
        loader.onBackPressed();
        assertEquals(1, web(loader).getGoBackInvocations());

        web(loader).setCanGoBack(false);
        // A last press 6 s ago counts as old, so this press only shows the toast and does not
        // finish.
        loader.lastBackPress = System.currentTimeMillis() - 6000;
        loader.onBackPressed();
        assertEquals(app.getString(R.string.double_tap_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(loader.isFinishing());
        // A second press right after the toast finishes the activity.
        loader.onBackPressed();
        assertTrue(loader.isFinishing());
    }

    @Test
    public void pauseFinishesUnlessThePageBecameReady() {
        ActivityController<WebLoader> controller = Robolectric.buildActivity(WebLoader.class).setup();
        // A pause before the page is ready finishes the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());

        controller = Robolectric.buildActivity(WebLoader.class).setup();
        WebLoader loader = controller.get();
        loader.backgroundAllowed = true;
        controller.pause();
        assertFalse(loader.isFinishing());
        // Once background is allowed, pause keeps the activity, runs the page's play-icon reset
        // script and shuts down the shared speech engine.
        assertEquals("try{ AndroidCorrectIconPlay(); }catch(e){;};", web(loader).getLastEvaluatedJavascript());
        assertTrue(shadowOf(TtsHelper.tts).isShutdown());
    }

    @Test
    public void nightModeAndAssistContent() {
        WebLoader loader = start(new Intent());
        Configuration night = new Configuration(loader.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES;
        // A night uiMode is passed to the page as the 'night' theme through JavaScript.
        loader.onConfigurationChanged(night);
        assertEquals("try{ window.setMyThemeVisible('night'); }catch(err){;};", web(loader).getLastEvaluatedJavascript());

        AssistContent content = new AssistContent();
        // Assist content reports the current page as its web URI.
        loader.onProvideAssistContent(content);
        assertEquals(Uri.parse("https://curso.example/"), content.getWebUri());
    }

    @Test
    public void pinOfferFromTheSecondOnlineStart() {
        // The first start never offers anything.
        start(new Intent());
        assertNull(latestDialog());

        // The second start with a network shows the pin shortcut offer.
        WebLoader loader = start(new Intent());
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.txt_shorcut), shadowOf(dialog).getMessage().toString());
        // Yes pins the 'mainpin' shortcut, stores disallow_pin and clears the dialog field.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("mainpin", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        assertTrue(prefs.getBoolean("disallow_pin", false));
        assertNull(loader.dialog);
        // reset forgets earlier dialogs, so latestDialog reflects only what the next start shows.
        ShadowAlertDialog.reset();
        start(new Intent());
        assertNull(latestDialog());
    }

    @Test
    public void pinOfferNoStopsAskingAndOfflineSkipsIt() {
        // A stored count of 1 makes this start the second one, which offers the pin.
        prefs.edit().putLong("countlaunch", 1).commit();
        start(new Intent());
        // No also stores disallow_pin, so the offer stops.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("disallow_pin", false));
        ShadowAlertDialog.reset();
        start(new Intent());
        assertNull(latestDialog());

        prefs.edit().putBoolean("disallow_pin", false).commit();
        // With the flag cleared but no active network, the start skips the offer.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(new Intent());
        assertNull(latestDialog());
    }

    @Test
    public void ratingOfferOnTheThirdStartADayAfterTheFirst() {
        // The pin offer is already declined, which leaves the rating offer; a first launch just
        // now is too recent for it.
        prefs.edit().putBoolean("disallow_pin", true).putLong("countlaunch", 1)
                .putLong("firstlaunch", System.currentTimeMillis()).commit();
        start(new Intent());
        assertNull(latestDialog());

        // 86400001 ms is one millisecond over a day, so this third start passes the one-day rule
        // and shows the rating offer.
        prefs.edit().putLong("firstlaunch", System.currentTimeMillis() - 86400001L).commit();
        WebLoader loader = start(new Intent());
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.txt_rating), shadowOf(dialog).getMessage().toString());
        // Yes opens the store page and stores disallow_rate, so later starts stay silent.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.quasalia.cursocatolico",
                shadowOf(loader).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("disallow_rate", false));
        ShadowAlertDialog.reset();
        start(new Intent());
        assertNull(latestDialog());
    }
}
