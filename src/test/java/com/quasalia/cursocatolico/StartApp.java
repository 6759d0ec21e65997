/*
 * Builds the app's main activity through create, start, resume and visible on Robolectric, then
 * prints the loaded URL, the names of the registered JavaScript bridges, any dialog on screen, the
 * first activity it started and whether it is finishing.
 */
package com.quasalia.cursocatolico;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The start: runs WebLoader on Robolectric, as the launcher or a link starts it, and prints the
 * screen. `mvn -q test -Dtest=StartApp [-Dlink=https://curso.example/...]`; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // An empty "link" property picks the launcher intent; any other value becomes an
        // ACTION_VIEW intent for that URI.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quasalia.cursocatolico")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        WebLoader loader = Robolectric.buildActivity(WebLoader.class, intent).setup().get();
        ShadowWebView web = shadowOf(loader.webView);
        // The shadow keeps its bridges in a private map read by reflection; only the bridge names
        // are printed.
        Map<String, Object> bridges = ReflectionHelpers.getField(web, "javascriptInterfaces");
        System.out.println("WebView URL: " + web.getLastLoadedUrl());
        System.out.println("JavaScript interfaces: " + bridges.keySet());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may exist but be dismissed already, so it is printed only while
        // showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        // This takes the oldest started intent off the shadow's queue, so only the first one is
        // printed.
        Intent started = shadowOf(loader).getNextStartedActivity();
        if (started != null) {
            System.out.println("Started activity: " + started);
        }
        System.out.println("Finishing: " + loader.isFinishing());
    }
}
