/*
 * Hosts the app's web content in a single WebView and ties it to the activity lifecycle. onCreate
 * applies the splash theme and configures the WebView and its JavaScript bridge. It then picks the
 * first URL from an opening link or the last stored URL, removes the reminder notification and
 * re-arms the reminder through NotyPub. onPause either finishes the activity or pauses the WebView
 * and text-to-speech. onResume resumes the view, may reload, recreates the TextToSpeech engine and
 * counts resumes in "shareprefs" to offer a shortcut dialog and a rating dialog. The public fields
 * carry state between these callbacks and can be reached by the helper objects that receive this
 * activity.
 */
package com.quasalia.cursocatolico;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.web.AppChromeClient;
import app.web.AppWebViewClient;
import app.web.DialogHelper;
import app.web.ExternalLinks;
import app.web.JsBridge;
import app.web.LoaderRunnable;
import app.web.PinDialogListener;
import app.web.TtsHelper;
import app.web.TtsInitListener;

import util.ConnectivityUtils;

import splash.SplashScreenHelper;
import splash.SplashScreenTheme;

public class WebLoader extends Activity {

    public static final int defaultFlag = 0;
    /**
     * Holds a pending answer for a web file chooser; onActivityResult answers it for request code
     * 93 and then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebView webView = null;
    public Runnable timeoutRunnable;
    public Handler handler;
    public WebSettings webSettings;
    public Toast exitToast;
    public AlertDialog dialog;
    /**
     * Holds the time of the last back press that reached the exit prompt; onBackPressed checks it
     * against a 5000 ms window.
     */
    public Long lastBackPress;
    public Boolean debugEnabled = false;
    public Boolean startedFresh;
    public Boolean reloadOnResume;
    public Boolean pendingLoad;
    public Boolean drawReady;
    /**
     * While this is false, onPause finishes the activity instead of pausing it; onCreate sets it
     * false.
     */
    public Boolean backgroundAllowed;
    public String htmlTemplate;
    public String themeColor;
    public String appId;
    public String appDomain;
    public String appScheme;
    public String appName;

    /**
     * Goes back in WebView history first. With no history, a press within 5 seconds of
     * lastBackPress exits; otherwise it shows a toast and restarts the window. Because onCreate
     * sets lastBackPress to the launch time, a press in the first 5 seconds with no history exits
     * at once. A press at 8 seconds shows the toast, and a second press before 13 seconds exits.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (lastBackPress + 5000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                String mensaje = getResources().getString(R.string.double_tap_exit);
                // exitToast starts as an empty toast from onCreate, so cancel works on the first
                // prompt and hides any earlier prompt before the new one shows.
                exitToast.cancel();
                exitToast = Toast.makeText(getBaseContext(), mensaje, Toast.LENGTH_LONG);
                exitToast.show();
                lastBackPress = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved state is restored; every
        // creation starts from the URL chosen below.
        super.onCreate(null);

        drawReady = false;
        int sdkInt = Build.VERSION.SDK_INT;
        // the Android 12 splash screen is also used on its API 30 previews
        (sdkInt >= Build.VERSION_CODES.S ? new SplashScreenTheme(this) : sdkInt == Build.VERSION_CODES.R && Build.VERSION.PREVIEW_SDK_INT > 0 ? new SplashScreenTheme(this) : new SplashScreenHelper(this))
                .applySplashTheme();
        setContentView(R.layout.activity_web_loader);
        final View rootView = findViewById(android.R.id.content);
        // The listener returns false, which cancels each frame, until drawReady becomes true. It
        // then removes itself and lets drawing proceed, so the content stays hidden behind the
        // splash while drawReady is false.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (drawReady) {
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;} else return false;
            }
        });
        themeColor = getResources().getString(R.string.theme_primary_color);
        appDomain = getResources().getString(R.string.app_domain);
        appScheme = getResources().getString(R.string.app_scheme);
        appName = getResources().getString(R.string.app_name);
        appId = getResources().getString(R.string.app_id);
        webView = findViewById(R.id.appWeb);
        htmlTemplate = "<html><head><title>" + appName + "</title></head><body></body></html>";
        // Starting the back-press window at launch means lastBackPress is never null when
        // onBackPressed unboxes it.
        lastBackPress = System.currentTimeMillis();

        backgroundAllowed = false;


        webView.setVerticalScrollBarEnabled(false);
        webSettings = webView.getSettings();
        // Tokens are appended to the default user agent, so every request from this view carries
        // them in its User-Agent header.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " Android CursoWVupd/1.0 CursoWebApp/1.2");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookieManager.setAcceptFileSchemeCookies(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getApplicationContext().getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // clearWebData runs before any load, so each creation starts with empty history and
        // caches. It dereferences webView, so it needs the view assigned above.
        clearWebData();

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // JsBridge is exposed to page scripts as window.WebAndroid. It is added before the first
        // loadUrl below so that the first page can see it.
        webView.addJavascriptInterface(new JsBridge(this), "WebAndroid");

        // debugEnabled is initialised false, so this branch is skipped and remote debugging stays
        // off.
        if (debugEnabled)
            WebView.setWebContentsDebuggingEnabled(true);
        webView.setWebChromeClient(new AppChromeClient(this));
        webView.setWebViewClient(new AppWebViewClient(this));

        Intent intent = getIntent();
        String action = intent.getAction();
        pendingLoad = false;
        // a link that opened the app is loaded instead of the last page
        loadStart:
        {
            // Handling an ACTION_VIEW link has three cases, and each handled case breaks out of
            // the block and skips the default load. An app-domain, app-scheme URL whose path
            // contains "/e/" (in any case) is loaded and also sets pendingLoad. A foreign host, a
            // foreign scheme or a "/verificar/" path is handed to ExternalLinks; the last stored
            // URL is then loaded and the activity finishes. Any other link is loaded directly.
            if (Intent.ACTION_VIEW.equals(action)) {
                try {
                    String url = intent.getData().toString();
                    String domain = Uri.parse(url).getHost();
                    boolean ownScheme = appScheme.equals(intent.getData().getScheme());
                    if (url.toLowerCase().contains("/e/") && appDomain.equals(domain) && ownScheme) {
                        pendingLoad = true;
                    } else if ((!domain.equals(appDomain)) || (!ownScheme) || (url.toLowerCase().contains("/verificar/"))) {
                        ExternalLinks.openInChrome(this, url);
                        url = ExternalLinks.getLastUrl(this);
                        webView.loadUrl(url);
                        reloadOnResume = false;
                        finish();
                        break loadStart;
                    }
                    webView.loadUrl(url);
                    reloadOnResume = false;
                    break loadStart;
                } catch (Exception e) {;}
            }
            // This is reached with no VIEW action, or when link handling throws, for example on
            // null data or a null host reaching domain.equals; the last stored URL is then loaded.
            String url = ExternalLinks.getLastUrl(this);
            webView.loadUrl(url);
            reloadOnResume = false;
        }

        // startedFresh stops the first onResume after creation from reloading over the URL just
        // loaded.
        startedFresh = true;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Id 1 is the reminder posted by NotyPub.showNotification, which is not
            // auto-cancelled, so opening the app removes it.
            notificationManager.cancel(1);
        } catch (Exception ex) {;}
        exitToast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);
        // The reminder is re-armed on every creation; NotyPub replaces its previous alarm, so
        // repeated launches do not add alarms.
        NotyPub.scheduleReminder(this);
        ExternalLinks.rescheduleTask(this);
        SharedPreferences myPrefs = getSharedPreferences("shareprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putString("cacheinitload", "yes");
        prefsEditor.apply();

    }

    @Override
    public void onPause() {

        // Cancels any pending timeout callback; a null handler falls into the catch. While
        // backgroundAllowed is false, the TextToSpeech engine is shut down and the activity
        // finishes. Otherwise cookies are flushed to storage, the page is told that speech is
        // done, speech is stopped and the WebView is paused.
        Boolean doExit = !backgroundAllowed;

        try { handler.removeCallbacks(timeoutRunnable); } catch (Exception e) {;}

        if (doExit) {
            try { TtsHelper.tts.shutdown(); } catch (Exception e) {;}
            finish();
        }
        else {
            CookieManager.getInstance().flush();

            if (exitToast != null) exitToast.cancel();

            try {
                LoaderRunnable runnable = new LoaderRunnable(this, LoaderRunnable.SPEECH_DONE);
                runOnUiThread(runnable);
            } catch (Exception e) {;}

            try {
                if (TtsHelper.tts.isSpeaking())
                    TtsHelper.tts.stop();
                TtsHelper.tts.shutdown();
                // ttsReady is set true after shutdown. onResume creates a new TextToSpeech each
                // time, so the shut-down engine is never reused.
                TtsHelper.ttsReady = true;
            } catch (Exception e) {;}

            webView.onPause();
            // pauseTimers pauses JavaScript timers for every WebView in the process; resumeTimers
            // in onResume undoes it.
            webView.pauseTimers();

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.resumeTimers();
        webView.onResume();
        // Reloads the last stored URL when reloadOnResume is set, or on a later resume while a
        // "/e/" link load is pending; clearing pendingLoad makes that reload happen once. onCreate
        // sets reloadOnResume false on each of its load paths.
        if (reloadOnResume || ((!startedFresh) && (pendingLoad))) {
            String url = ExternalLinks.getLastUrl(this);
            webView.loadUrl(url);
            pendingLoad = false;
        }
        startedFresh = false;

        try {
            // A new engine is made on each resume to replace the one shut down in onPause;
            // TtsInitListener receives this activity.
            TtsHelper.tts = new TextToSpeech(getApplicationContext(), new TtsInitListener(this));
        } catch (Exception e) {};

        SharedPreferences myPrefs = getSharedPreferences("shareprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        // countlaunch counts resumes, not launches, so returning from another app also advances
        // it.
        long countOpen = myPrefs.getLong("countlaunch", 0) + 1;
        prefsEditor.putLong("countlaunch", countOpen);
        // The shortcut dialog needs at least the second resume, a network connection and no
        // "disallow_pin" flag. Both listeners share this editor and get a choice code: 0 for the
        // positive button, 1 for the negative.
        if (!myPrefs.getBoolean("disallow_pin", false) && countOpen >= 2 && ConnectivityUtils.isOnline(getApplicationContext())) {
            AlertDialog.Builder dialogBuilder = DialogHelper.createBuilder(this);
            dialogBuilder.setMessage(getResources().getString(R.string.txt_shorcut));
            dialogBuilder.setTitle(getResources().getString(R.string.tit_shorcut));
            dialogBuilder.setPositiveButton(R.string.yes_shorcut, new PinDialogListener(prefsEditor, this, 0));
            dialogBuilder.setNegativeButton(R.string.nop_shorcut, new PinDialogListener(prefsEditor, this, 1));
            DialogHelper.dismissDialog(this);
            dialog = dialogBuilder.create();
            dialog.show();
        }
        if (!myPrefs.getBoolean("disallow_rate", false)){
            long firstOpen = myPrefs.getLong("firstlaunch", 0);
            // The first resume without "firstlaunch" only records the time. A later resume shows
            // the rating dialog once countOpen is at least 3 and one day (86,400,000 ms) has
            // passed. For example, with the first launch stored at time T, a third resume at T
            // plus 2 hours shows nothing, and a fourth at T plus 25 hours shows the dialog.
            if (firstOpen == 0) {
                prefsEditor.putLong("firstlaunch", System.currentTimeMillis());
            } else {
                if ((countOpen >= 3 && System.currentTimeMillis() >= (firstOpen + AlarmManager.INTERVAL_DAY))) {
                    AlertDialog.Builder dialogBuilder = DialogHelper.createBuilder(this);
                    dialogBuilder.setMessage(getResources().getString(R.string.txt_rating));
                    dialogBuilder.setTitle(getResources().getString(R.string.tit_rating));
                    dialogBuilder.setPositiveButton(R.string.yes_rating, new PinDialogListener(prefsEditor, this, 2));
                    dialogBuilder.setNegativeButton(R.string.nop_rating, new PinDialogListener(prefsEditor, this, 3));
                    DialogHelper.dismissDialog(this);
                    dialog = dialogBuilder.create();
                    dialog.show();
                }
            }
        }

        // One apply writes the new count and any first-launch time together; the same editor has
        // been handed to the dialog listeners.
        prefsEditor.apply();
    }

    /**
     * Clears web data while webView is still set, then tears down the view and drops the reference
     * so later reads of webView see null.
     */
    @Override
    public void onDestroy() {

        DialogHelper.dismissDialog(this);

        clearWebData();
        if (webView!=null) {
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
        }
        webView = null;

        super.onDestroy();
    }

    /**
     * Clears history, SSL decisions, form data, find-in-page matches and the cache.
     * clearCache(true) also removes disk files, and the following clearCache(false) clears the
     * in-memory cache once more.
     */
    public final void clearWebData() {
        webView.clearHistory();
        webView.clearSslPreferences();
        webView.clearFormData();
        webView.clearMatches();
        webView.clearCache(true);
        webView.clearCache(false);
    }

    /**
     * Forwards a day or night switch to the page through window.setMyThemeVisible. The script's
     * own try/catch keeps a page without that function from raising errors, and an undefined night
     * mode sends nothing.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void onConfigurationChanged(Configuration newConfig){
        try {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    webView.evaluateJavascript("try{ window.setMyThemeVisible('day'); }catch(err){;};", null);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    webView.evaluateJavascript("try{ window.setMyThemeVisible('night'); }catch(err){;};", null);
                    break;
            }
        } catch (Exception e){;}
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onProvideAssistContent(AssistContent outContent) {
        super.onProvideAssistContent(outContent);
        // The assist web URI is always the app_start string, not the page currently on screen.
        outContent.setWebUri(Uri.parse(getResources().getString(R.string.app_start)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // result of the file chooser opened by the web page
        if (requestCode == 93) {
            if (null == filePathCallback) return;
            else {
                // The result's data URI becomes a one-element array, or an empty array when there
                // is none; resultCode is not checked. A null intent throws, and the catch answers
                // null instead. The callback is nulled after each answer so that it is never
                // answered twice.
                try {
                    Uri[] results = null;
                    Uri result = intent.getData();
                    if (result == null)
                        results = new Uri[]{};
                    else
                        results = new Uri[]{  result  };
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                } catch (Exception e) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
