/*
 * Robolectric tests that play the web page's side: they call the WebAndroid bridge methods
 * directly, feed URLs and load errors to the WebViewClient and permission requests to the chrome
 * client, then check the dialogs, started intents, evaluated JavaScript and speech engine calls.
 * setUp builds a fresh activity and fetches its bridge. Speech readiness is a static field in
 * TtsHelper, so it is reset first so that one test's engine state does not reach the next.
 */
package com.quasalia.cursocatolico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.TypedValue;
import android.webkit.PermissionRequest;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import app.web.JsBridge;
import app.web.TtsHelper;

/** The page's side: calls on WebAndroid, links through the WebViewClient, the chrome client. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private WebLoader loader;
    private ShadowWebView web;
    private JsBridge page;

    @Before
    public void setUp() {
        TtsHelper.ttsReady = false;
        loader = Robolectric.buildActivity(WebLoader.class).setup().get();
        web = shadowOf(loader.webView);
        page = (JsBridge) web.getJavascriptInterface("WebAndroid");
    }

    /**
     * Clicks a button of the newest dialog, then idles so the work the handler posts runs.
     */
    private void clickAndIdle(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(loader).getNextStartedActivity();
    }

    @Test
    public void deleteDataAsksFirstAndYesResetsThePage() {
        page.showAlertBeforeDelete();
        clickAndIdle(AlertDialog.BUTTON_NEGATIVE);
        // No leaves the page untouched: no JavaScript was evaluated.
        assertNull(web.getLastEvaluatedJavascript());
        page.showAlertBeforeDelete();
        assertEquals(loader.getString(R.string.txt_borrado),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickAndIdle(AlertDialog.BUTTON_POSITIVE);
        // Yes tells the page through this call and clears the dialog field.
        assertEquals("window.confirmedResetJavaAndroid();", web.getLastEvaluatedJavascript());
        assertNull(loader.dialog);
    }

    @Test
    public void shareTextAndToast() {
        page.openAppShare("Curso", "Mira este curso");
        Intent chooser = nextStarted();
        // The ACTION_SEND intent travels inside a chooser, so it is read back from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Mira este curso", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(loader.getString(R.string.tit_share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());

        page.showToast("Lección guardada");
        assertEquals("Lección guardada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readAloudQueuesSentencesAndTellsThePageAfterTheLast() {
        // Before the engine reports success, speech is off and the voice list is an empty JSON
        // array.
        assertFalse(page.isTTSok());
        assertEquals("{ \"voices\" : [] }", page.getTTSVoices());
        Locale spain = new Locale("es", "ES");
        ShadowTextToSpeech.addLanguageAvailability(spain);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // Three voices: a local and a network-backed Spanish one, and a local English one.
        ShadowTextToSpeech.addVoice(new Voice("es-local", spain, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("es-network", spain, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, Collections.emptySet()));
        ShadowTextToSpeech engine = shadowOf(TtsHelper.tts);
        // Reporting init success by hand switches readiness on.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(page.isTTSok());
        // Only the local Spanish voice is listed; the network-backed voice and the English one are
        // left out.
        assertEquals("{\"voices\":[{\"name\":\"es-local\",\"lang\":\"es_ES\",\"localService\":true}]}", page.getTTSVoices());

        // The text is split after each run of '.', '?' or '!'; "!!" ends up as a single '!', extra
        // spaces are dropped and text with no final mark still forms the last sentence.
        page.playTTS("es-local", "Hola. ¿Qué tal?  Bien!! y sin punto");
        assertEquals("es-local", engine.getCurrentVoice().getName());
        assertEquals(java.util.Arrays.asList("Hola.", "¿Qué tal?", "Bien!", "y sin punto"), engine.getSpokenTextList());
        // the engine reports each utterance done; only the last one tells the page
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("try{ AndroidCorrectIconPlay(); }catch(e){;};", web.getLastEvaluatedJavascript());
        // A marker script overwrites the last one, so the next checks show whether anything new
        // ran.
        loader.webView.evaluateJavascript("before", null);
        // speak_3 is not the last of the four utterances, so the marker stays.
        engine.getUtteranceProgressListener().onDone("speak_3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("before", web.getLastEvaluatedJavascript());
        // speak_4 ends the reading, and the page gets the play-icon reset again.
        engine.getUtteranceProgressListener().onDone("speak_4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("try{ AndroidCorrectIconPlay(); }catch(e){;};", web.getLastEvaluatedJavascript());
    }

    @Test
    public void savedProgressIsSharedAsAReadableFile() throws Exception {
        // The JSON is written to a file that is shared through the app's FileProvider authority
        // inside a chooser.
        page.saveProgressFile("{\"lesson\":3}");
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quasalia.cursocatolico.fileprovider", stream.getAuthority());
        assertTrue(stream.getLastPathSegment().matches("Curso_Catolico_.*\\.json"));
        // Reading the stream through the content resolver shows the file holds the JSON unchanged
        // as UTF-8.
        try (InputStream in = loader.getContentResolver().openInputStream(stream)) {
            assertEquals("{\"lesson\":3}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void pageColourTurnsDialogsDark() {
        TypedValue light = new TypedValue();
        // The page colour is kept on the activity; a dark one makes later dialogs use a dark
        // theme, so isLightTheme reads 0.
        page.changeTheme("#121212");
        assertEquals("#121212", loader.themeColor);
        page.showAlertBeforeDelete();
        ShadowAlertDialog.getLatestAlertDialog().getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        // A light colour switches later dialogs back to a light theme.
        page.changeTheme("#FAFAFA");
        page.showAlertBeforeDelete();
        ShadowAlertDialog.getLatestAlertDialog().getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertTrue(light.data != 0);
    }

    @Test
    public void linkRouting() {
        WebViewClient client = web.getWebViewClient();
        // false lets the WebView load own-domain pages itself.
        assertFalse(client.shouldOverrideUrlLoading(loader.webView, "https://curso.example/leccion/1"));
        // Each row holds the link given, the data URI of the intent started for it and the package
        // that intent is pinned to, null meaning none. Store detail links become market links that
        // keep only the id, dropping other query parameters such as hl.
        String[][] routes = {
                {"https://curso.example/verificar/9", "https://curso.example/verificar/9", "com.android.chrome"},
                {"https://m.youtube.com/watch?v=1", "https://m.youtube.com/watch?v=1", "com.google.android.youtube"},
                {"https://www.facebook.com/curso", "https://www.facebook.com/curso", "com.android.chrome"},
                {"https://play.google.com/store/apps/details?id=com.a.b", "market://details?id=com.a.b", null},
                {"https://play.google.com/store/apps/details?id=com.a.b&hl=es", "market://details?id=com.a.b", null},
                {"https://play.google.com/store/apps", "https://play.google.com/store/apps", "com.android.chrome"},
                {"https://www.sitetwo.example/", "market://details?id=com.example.apptwo", null},
                {"https://other.example/page", "https://other.example/page", "com.android.chrome"},
                {"mailto:curso@curso.example", "mailto:curso@curso.example", null},
        };
        for (String[] route : routes) {
            assertTrue(client.shouldOverrideUrlLoading(loader.webView, route[0]));
            Intent started = nextStarted();
            assertEquals(route[1], started.getDataString());
            assertEquals(route[2], started.getPackage());
        }

        Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/curso"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.instagram.android";
        app.activityInfo.name = "com.instagram.android.Main";
        shadowOf(loader.getPackageManager()).addResolveInfoForIntent(instagram, app);
        // When an installed app resolves the link, the intent is pinned to that app's package.
        assertTrue(client.shouldOverrideUrlLoading(loader.webView, "https://instagram.com/curso"));
        assertEquals("com.instagram.android", nextStarted().getPackage());

        // A link with no host loads the blank template page, shows the no-network dialog and marks
        // the page for reload on resume.
        assertTrue(client.shouldOverrideUrlLoading(loader.webView, "https:sin-host"));
        assertEquals(loader.htmlTemplate, web.getLastLoadData().data);
        assertEquals(loader.getString(R.string.msg_nonetwork),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(loader.reloadOnResume);
    }

    @Test
    public void loadErrorShowsBlankPageAndCloseFinishes() {
        // A failed load swaps in the blank template and sets reloadOnResume.
        web.getWebViewClient().onReceivedError(loader.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://curso.example/");
        assertEquals(loader.htmlTemplate, web.getLastLoadData().data);
        assertTrue(loader.reloadOnResume);
        // The error dialog's positive button finishes the activity.
        clickAndIdle(AlertDialog.BUTTON_POSITIVE);
        assertTrue(loader.isFinishing());

        // With debugEnabled the message also carries the error code and its description.
        loader.debugEnabled = true;
        web.getWebViewClient().onReceivedError(loader.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://curso.example/");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("(-2) net::ERR_NAME_NOT_RESOLVED"));
    }

    @Test
    public void permissionsOnlyForTheOwnDomain() {
        String[] asked = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[][] granted = new String[2][];
        boolean[] denied = new boolean[2];
        // The same audio request comes once from the own origin and once from a subdomain.
        String[] origins = {"https://curso.example/", "https://sub.curso.example/"};
        for (int i = 0; i < 2; i++) {
            final int n = i;
            web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origins[n]); }
                public String[] getResources() { return asked; }
                public void grant(String[] resources) { granted[n] = resources; }
                public void deny() { denied[n] = true; }
            });
        }
        // Only the exact own origin is granted what it asked for; the subdomain is denied and gets
        // nothing.
        assertArrayEquals(asked, granted[0]);
        assertFalse(denied[0]);
        assertNull(granted[1]);
        assertTrue(denied[1]);
    }
}
