/*
 * Prints what the app does rather than asserting anything. It builds MainActivity under
 * Robolectric, prints the URL the WebView first loaded and each activity started at launch, then
 * replays each non-blank line of the file named by the urls property through the WebView client's
 * shouldOverrideUrlLoading. For each URL it pumps the main looper until the WebView loads
 * something, an activity starts, or time runs out. A started PdfRenderActivity is then built from
 * its intent, so the file its PDFView shows is printed too.
 */
package com.dralador.deepecm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.github.barteksc.pdfviewer.PDFView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, as the system would: mvn test -Dtest=AppStart [-Durls=FILE].
 * Each line of FILE is a URL that the page navigates to; the app's answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        ShadowApplication application = shadowOf(activity.getApplication());
        // Drains the launch-time queue of started activities, so later reads show only activities
        // started by a replayed URL.
        for (Intent started; (started = application.getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + started.toUri(0));
        }
        String urls = System.getProperty("urls");
        if (urls == null) {
            return;
        }
        // The whole list is read before any URL runs.
        for (String url : Files.readAllLines(Paths.get(urls))) {
            if (url.isBlank()) {
                continue;
            }
            System.out.println("> " + url);
            // Clears the shadow's last URL, so a non-null value afterwards means the page got a
            // new load; the wait below stops on that.
            ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
            boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            System.out.println("handled by the app: " + handled);
            // Stays null when the app did not handle the URL, because the wait loop then never
            // runs.
            Intent started = null;
            // Lets the app's background work and the main looper run, for 10 s at most.
            for (int i = 0; handled && i < 200 && started == null && shadowOf(webView).getLastLoadedUrl() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                started = application.getNextStartedActivity();
            }
            if (shadowOf(webView).getLastLoadedUrl() != null) {
                System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
            }
            if (started != null) {
                System.out.println("started: " + started.getAction() + " " + started.toUri(0));
                // Only a PdfRenderActivity is built further; any other started activity is just
                // printed.
                if (new ComponentName(activity, PdfRenderActivity.class).equals(started.getComponent())) {
                    PdfRenderActivity pdf = Robolectric.buildActivity(PdfRenderActivity.class, started).setup().get();
                    System.out.println("shows: " + ((PDFView) pdf.findViewById(R.id.pdfView)).getFile());
                }
            }
        }
    }
}
