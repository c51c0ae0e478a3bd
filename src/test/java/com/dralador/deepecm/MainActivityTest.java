/*
 * Checks MainActivity's WebView bridge end to end under Robolectric. Each test sends a
 * custom-scheme URL through the installed WebViewClient and asserts on what the WebView loads
 * next, which activity starts, and what ends up in the default SharedPreferences and the files
 * folder. A loopback HTTP server serves a small event bundle, a truncated archive and, in one
 * test, a photo, and it counts bundle requests so caching per version can be checked. setUp seeds
 * a badge count before building the activity, because the launch test expects that count cleared.
 */
package com.dralador.deepecm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    /**
     * Counts requests to /app.zip over one test; it is atomic because the handlers run on the
     * server's own thread.
     */
    private final AtomicInteger zipRequests = new AtomicInteger();
    private SharedPreferences preferences;
    private MainActivity activity;
    private WebView webView;
    private File files;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] zip = zip();
        server.createContext("/app.zip", exchange -> {
            zipRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        // Answers 200 with three bytes that form no archive, so the download succeeds and only the
        // extraction can fail.
        server.createContext("/broken.zip", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("zip".getBytes());
            exchange.close();
        });
        server.start();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored before the activity starts, so the launch test can see the launch reset it to 0.
        preferences.edit().putInt("AndroidBadgeNumber", 3).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        files = activity.getFilesDir();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds the bundle in memory with no directory entries, so extraction has to create the
     * assets/pdf folders itself.
     */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html></html>".getBytes());
            zip.putNextEntry(new ZipEntry("assets/pdf/programma.pdf"));
            zip.write("%PDF".getBytes());
        }
        return bytes.toByteArray();
    }

    private String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Navigates the page to url and returns what the WebView then loads, waiting 10 s at most. */
    private String navigate(String url) throws Exception {
        // Clearing the last URL makes the loop wait for a new load instead of returning the
        // previous one.
        ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // 500 rounds of 20 ms give the 10 s limit, and each round runs whatever background work
        // posted to the main looper. The method returns null if nothing loaded in time.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The tests expect the app to file a user's bundle under files/UserID/IdEvento/AppVersion, so
     * user(1, ...) maps to 4/9/1.
     */
    private String user(int version, String appUrl) throws Exception {
        return new JSONObject().put("UserID", 4).put("IdEvento", 9).put("AppVersion", version).put("Pin", "1234")
                .put("AppUrl", appUrl).put("Email", "ann@example.org").put("Password", "secret").toString();
    }

    private Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Navigates the page to url, a job that the app does at once, and returns the activity it started. */
    private Intent start(String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Reads the queue at once without pumping the looper, so this helper suits only jobs the
        // app finishes synchronously. It returns null when nothing was started.
        return nextStarted();
    }

    @Test
    public void startOpensTheSignInPageAsksForNotificationsAndClearsTheBadge() {
        assertEquals("file:///android_asset/registrazione.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // The 3 stored in setUp must read 0 after launch.
        assertEquals(0, preferences.getInt("AndroidBadgeNumber", -1));
    }

    @Test
    public void signinDownloadsTheEventBundleOnceAVersionAndRemovesOlderVersions() throws Exception {
        String user = user(1, base() + "/app.zip");
        File version1 = new File(files, "4/9/1");
        // User 4, event 9, version 1 must land at files/4/9/1/index.html, and the temporary
        // archive under SampleZip must be gone afterwards.
        assertEquals("file:///" + version1 + "/index.html", navigate("signin:" + URLEncoder.encode(user, "UTF-8")));
        assertTrue(new File(version1, "assets/pdf/programma.pdf").exists());
        assertFalse(new File(files, "SampleZip/sample_download.zip").exists());
        assertEquals(user, preferences.getString("CurrentUser", null));

        // Version 2 must replace the version 1 folder and create the event's gallery folder beside
        // it.
        assertEquals("file:///" + files + "/4/9/2/index.html", navigate("signin:" + URLEncoder.encode(user(2, base() + "/app.zip"), "UTF-8")));
        assertFalse(version1.exists());
        assertTrue(new File(files, "4/9/gallery").exists());

        // Signing in again with the same version must reuse the extracted files, so the server
        // count stays at 2, one request per version.
        assertEquals("file:///" + files + "/4/9/2/index.html", navigate("signin:" + URLEncoder.encode(user(2, base() + "/app.zip"), "UTF-8")));
        assertEquals(2, zipRequests.get());

        // The missing path fails at download and the broken archive at extraction; both must
        // answer the page with an error and store AppVersion as 0.
        for (String appUrl : new String[] {base() + "/missing.zip", base() + "/broken.zip"}) {
            assertEquals("javascript:comunicationError('error')", navigate("signin:" + URLEncoder.encode(user(3, appUrl), "UTF-8")));
            assertEquals(0, preferences.getInt("AppVersion", -1));
        }

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Requests for the extracted bundle must pass through (null means the WebView loads them
        // itself), while a file under shared_prefs must get a response from the client instead.
        assertNull(client.shouldInterceptRequest(webView, "file:///" + files + "/4/9/2/index.html"));
        assertNotNull(client.shouldInterceptRequest(webView, "file:///" + activity.getDataDir() + "/shared_prefs/prefs.xml"));
    }

    @Test
    public void localauthOpensTheStoredPageOnlyForTheStoredUser() throws Exception {
        // With nothing stored, local sign-in must fail.
        assertEquals("javascript:loginFailed()", navigate("localauth:" + URLEncoder.encode("{\"Email\":\"ann@example.org\",\"Password\":\"secret\",\"Pin\":\"1234\"}", "UTF-8")));
        File index = new File(files, "4/9/1/index.html");
        index.getParentFile().mkdirs();
        index.createNewFile();
        // Stores the user and the ids that locate files/4/9/1, so localauth can find the page with
        // no network.
        preferences.edit().putString("CurrentUser", user(1, "")).putInt("UserID", 4).putInt("IdEvento", 9).putInt("AppVersion", 1).commit();

        assertEquals("file:///" + index, navigate("localauth:" + URLEncoder.encode("{\"Email\":\"ann@example.org\",\"Password\":\"secret\",\"Pin\":\"1234\"}", "UTF-8")));
        // The stored user passes only with matching credentials; a wrong password must fail.
        assertEquals("javascript:loginFailed()", navigate("localauth:" + URLEncoder.encode("{\"Email\":\"ann@example.org\",\"Password\":\"wrong\",\"Pin\":\"1234\"}", "UTF-8")));
    }

    @Test
    public void pageJobsAnswerThePage() throws Exception {
        // The stored value contains an apostrophe, and the test checks that it reaches setUser
        // escaped inside a double-quoted JavaScript string.
        preferences.edit().putString("CurrentUser", "{\"Surname\":\"O'Brien\"}").commit();
        assertEquals("javascript:setUser(\"{\\\"Surname\\\":\\\"O'Brien\\\"}\")", navigate("getuser:"));
        // start is used because this job finishes at once; its returned intent is ignored, and
        // only the stored JSON is checked.
        start("updateuserprofile:" + URLEncoder.encode("{\"Email\":\"bob@example.org\"}", "UTF-8"));
        assertEquals("{\"Email\":\"bob@example.org\"}", preferences.getString("CurrentUser", null));
        assertEquals("file:///android_asset/registrazione.html", navigate("logout:"));
        // Without a stored token the page gets a fixed placeholder; once a token is stored under
        // DeviveToken, that token is passed through.
        assertEquals("javascript:setDeviceToken('notificationDisabled','ANDROID')", navigate("devicetoken:"));
        preferences.edit().putString("DeviveToken", "tok").commit();
        assertEquals("javascript:setDeviceToken('tok','ANDROID')", navigate("devicetoken:"));
        // Unknown schemes such as tel: must be left to the WebView, so shouldOverrideUrlLoading
        // returns false.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123"));
    }

    @Test
    public void linksMailAndCalendarStartTheirActivities() throws Exception {
        // Drops activities started at launch, so start sees only the one that each URL starts.
        nextStarted();
        for (String url : new String[] {"http://example.org/a", "https://example.org/b"}) {
            Intent view = start(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // website: must drop its prefix and open the rest as a link.
        assertEquals("https://example.org/c", start("website:https://example.org/c").getDataString());

        Intent mail = start("mailto:ann@example.org");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[] {"ann@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Evento must take the event title and Workshop the workshop title, with the times taken
        // from the Start and End fields.
        for (String type : new String[] {"Evento", "Workshop"}) {
            JSONObject dates = new JSONObject().put("SType", type).put("EventTitle", "Congress").put("WorkshopTitle", "Lab")
                    .put("StartYear", "2027").put("StartMonth", "3").put("StartDay", "4").put("StartHour", "9").put("StartMinute", "30")
                    .put("EndYear", "2027").put("EndMonth", "3").put("EndDay", "4").put("EndHour", "11").put("EndMinute", "0");
            String user = new JSONObject().put("DatiCalendario", dates).toString();
            Intent calendar = start("updateuser:" + URLEncoder.encode(user, "UTF-8"));
            assertEquals(user, preferences.getString("CurrentUser", null));
            assertEquals(Intent.ACTION_EDIT, calendar.getAction());
            assertEquals(type.equals("Evento") ? "Congress" : "Lab", calendar.getStringExtra("title"));
            long begin = calendar.getLongExtra("beginTime", 0);
            // 9:30 to 11:00 is 5,400,000 ms (2 h minus 30 min), and the check allows 999 ms either
            // way.
            assertEquals(2 * 3600 * 1000 - 30 * 60 * 1000, calendar.getLongExtra("endTime", 0) - begin, 999);
        }
    }

    @Test
    public void pdfJobsShowTheRightFile() throws Exception {
        // Version 2 of user 4, event 9 places the programme under files/4/9/2. pdf: must store
        // that path under programmaPDF, and pdfgallery: a path under files/4/9/gallery.
        preferences.edit().putInt("UserID", 4).putInt("IdEvento", 9).putInt("AppVersion", 2).commit();
        nextStarted();
        assertEquals(PdfRenderActivity.class.getName(), start("pdf:").getComponent().getClassName());
        assertEquals(files + "/4/9/2/assets/pdf/programma.pdf", preferences.getString("programmaPDF", null));

        assertEquals(PdfRenderActivity.class.getName(), start("pdfgallery:talk.pdf").getComponent().getClassName());
        assertEquals(files + "/4/9/gallery/talk.pdf", preferences.getString("programmaPDF", null));

        // A name that climbs out of the gallery with .. must start nothing.
        assertNull(start("pdfgallery:../2/assets/pdf/programma.pdf"));
    }

    @Test
    public void mediaIsDownloadedIntoTheGallery() throws Exception {
        // A route added for this test only; the four bytes must be stored under the FileName the
        // page gives.
        server.createContext("/photo.jpg", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("JPEG".getBytes());
            exchange.close();
        });
        preferences.edit().putInt("UserID", 4).putInt("IdEvento", 9).commit();
        new File(files, "4/9/gallery").mkdirs();
        String media = new JSONObject().put("FileUrl", base() + "/photo.jpg").put("FileName", "p.jpg").put("idMedia", 5).toString();
        assertEquals("javascript:downloadgalleryok('5')", navigate("media:" + URLEncoder.encode(media, "UTF-8")));
        assertEquals("JPEG", new String(Files.readAllBytes(new File(files, "4/9/gallery/p.jpg").toPath())));

        // A FileName containing .. must be refused with downloadgalleryko and must write nothing
        // beside the gallery.
        media = new JSONObject().put("FileUrl", base() + "/photo.jpg").put("FileName", "../p.jpg").put("idMedia", 6).toString();
        assertEquals("javascript:downloadgalleryko()", navigate("media:" + URLEncoder.encode(media, "UTF-8")));
        assertFalse(new File(files, "4/9/p.jpg").exists());
    }

    @Test
    public void fullScreenViewReplacesThePageAndGivesItBack() {
        View video = new View(activity);
        AtomicInteger hidden = new AtomicInteger();
        View main = activity.findViewById(R.id.activity_main);
        // Showing a custom view must hide the main layout and attach the given view.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, hidden::incrementAndGet);
        assertEquals(View.GONE, main.getVisibility());
        assertTrue(video.isAttachedToWindow());

        // Hiding it must call the page's callback exactly once, restore the main layout and detach
        // the view.
        shadowOf(webView).getWebChromeClient().onHideCustomView();
        assertEquals(1, hidden.get());
        assertEquals(View.VISIBLE, main.getVisibility());
        assertTrue(main.isAttachedToWindow());
        assertFalse(video.isAttachedToWindow());
    }
}
