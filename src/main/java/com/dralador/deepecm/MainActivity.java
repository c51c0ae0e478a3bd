/*
 * Hosts a full-screen WebView that opens a bundled registration page and acts on the custom-scheme
 * URLs its pages navigate to, keeping user and event state in the default SharedPreferences.
 * AppWebViewClient takes the scheme before the first colon and decodes the JSON after it. It then
 * stores values, loads a locally unpacked index.html, starts another activity or intent, or calls
 * a JavaScript function back on the page. Downloaded content lives under the files directory as
 * UserID/IdEvento/AppVersion, beside a per-event gallery folder that GalleryDownloadTask fills.
 */
package com.dralador.deepecm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import b2.f_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Pins the font scale to 1.0 on a copy of the incoming configuration, so the system text-size
     * setting does not enlarge the layout or web content. The override is applied before the base
     * context is attached, because it can only be set before the resources are first created.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    /**
     * Set in onCreate; GalleryDownloadTask also reports its results through it, after the download
     * finishes.
     */
    private WebView webView;

    /**
     * Builds a new value on each call from a fixed title, a fixed URI and fixed schema.org type
     * and status strings. onStart and onStop each pass a fresh one to w1.b_2.c.
     */
    public w1.a_2 buildViewAction() {
        w1.d_2 object = new w1.d_2.a_2()
                .d("Main Page")
                .e(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .a();

        return new w1.a_2.a_3("http://schema.org/ViewAction")
                .j(object)
                .h("http://schema.org/CompletedActionStatus")
                .a();
    }

    /**
     * Asks for POST_NOTIFICATIONS with request code 112, which onRequestPermissionsResult matches.
     * Any exception from the request is swallowed.
     */
    @SuppressWarnings("deprecation")
    public void requestNotificationPermission() {
        try {
            // Above S_V2 means API 33 or later, the first level where notifications need this
            // runtime permission.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 112);
            }
        } catch(Exception e){
        }
    }

    /**
     * Resets the stored AndroidBadgeNumber counter to 0 so it matches the launcher badge that
     * onStart and onResume remove.
     */
    public void clearBadgeNumber(){
        SharedPreferences sharedPreferencess = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferencess.edit();
        editor.putInt("AndroidBadgeNumber", 0);
        editor.apply();
    }


    /**
     * Moves web full-screen views, such as video, into the whole window by replacing the
     * activity's content view, and restores the original layout afterwards.
     */
    public class CustomViewChromeClient extends WebChromeClient {
        /**
         * One params instance shared by the container and the full-screen view, so both fill the
         * window.
         */
        FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        /**
         * Reverses onShowCustomView: it detaches and drops the full-screen view, tells the WebView
         * it has been hidden, and puts mainLayout back as the content view.
         */
        @Override
        public void onHideCustomView() {
            // A null customView means nothing is shown. This also keeps mainLayout and the
            // callback from being used before onShowCustomView has set them.
            if (customView == null) {
                return;
            }

            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            // The WebView is told only after the view has been removed from the container.
            customViewCallback.onCustomViewHidden();

            // Show the content view.
            mainLayout.setVisibility(View.VISIBLE);
            // setContentView is needed, not just visibility, because onShowCustomView replaced the
            // whole content view with the container.
            setContentView(mainLayout);
        }

        /**
         * Builds a new black full-screen FrameLayout for each request, holding the view the
         * WebView supplies, and makes it the activity's content. mainLayout is looked up here so
         * that onHideCustomView can restore it.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                // Only one full-screen view is kept at a time; a second request is declined at
                // once through its own callback.
                callback.onCustomViewHidden();
                return;
            }
            // 0. Find the main layout of the activity
            mainLayout = findViewById(R.id.activity_main);
            // 1. Hide the main layout
            mainLayout.setVisibility(View.GONE);
            // 2. Add our custom container
            customViewContainer = new FrameLayout(MainActivity.this);
            customViewContainer.setLayoutParams(fullScreenParams);
            customViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(fullScreenParams);
            customViewContainer.addView(view);
            // 3. Save the custom view and callback
            customView = view;
            customViewCallback = callback;
            // 4. Show our custom container
            customViewContainer.setVisibility(View.VISIBLE);
            setContentView(customViewContainer);
        }

    }

    /**
     * Shared state of CustomViewChromeClient: customView is non-null exactly while a full-screen
     * view is shown.
     */
    private CustomViewChromeClient chromeClient = null;
    private FrameLayout customViewContainer;
    private RelativeLayout mainLayout;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;

    /**
     * Left empty, so the back key neither closes the activity nor goes back in the WebView's
     * history.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    /**
     * Window flags and the no-title feature are set before any content is added, since a window
     * feature can't be requested after setContentView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hide the status bar and make the webview full screen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Make sure there is no title bar on our Activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        super.onCreate(savedInstanceState);





        setContentView(R.layout.activity_main);

        // The WebView and its clients must be set up before the first loadUrl below, so the start
        // page already goes through AppWebViewClient.
        this.webView = findViewById(R.id.webview);
        this.chromeClient = new CustomViewChromeClient();
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.setWebViewClient(new AppWebViewClient());


        // Page scripts reach the JsBridge methods under the global name interface.
        this.webView.addJavascriptInterface(new JsBridge(), "interface");
        // Remote inspection of web contents is turned on only in debuggable builds.
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Alpha 1 out of 255 makes the WebView background nearly, but not fully, transparent.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        // Together with LOAD_NO_CACHE below, each launch starts without cached resources or back
        // history.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // The first page shown is the bundled registration page; it starts the signin and
        // localauth flows below.
        this.webView.loadUrl("file:///android_asset/registrazione.html");


        // Built here because onStart, which always follows onCreate, uses apiClient right away.
        this.apiClient = new f_2.a_2(this).a(w1.b_2.a).b();

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2){
            // A request is made when no rationale is due, which covers both the first launch and a
            // permanent denial. After a single denial this path does not ask again.
            if(! shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")){
                requestNotificationPermission();
            }
        }
    }

    /**
     * Handles the navigation the pages use as commands, and limits file: requests to the app's own
     * assets and files directory.
     */
    private class AppWebViewClient extends WebViewClient {

        /**
         * URL-decodes with UTF-8, so for example %7B becomes { and + becomes a space. If decoding
         * fails, the input comes back unchanged.
         */
        public String decodeUrl(String url) {
            String result = url;
            try {
                result = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return result;
        }
        /**
         * Returns null instead of throwing when the text is not valid JSON.
         */
        public JSONObject parseJson(String param) {
            JSONObject result = null;
            try {
                result = new JSONObject(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * File requests outside /android_asset/ and outside getFilesDir() get an empty text/plain
         * response. So a page may load files/7/3/5/index.html or a gallery image, but not
         * shared_prefs.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // File pages may read the downloaded bundles and galleries, not the app's other private files
            if ("file".equals(uri.getScheme()) && !uri.getPath().startsWith("/android_asset/")
                    && !isInsideFolder(getFilesDir(), new File(uri.getPath()))) {
                // A response with a null data stream, so the page receives no content for that
                // request.
                return new WebResourceResponse("text/plain", "UTF-8", null);
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Dispatches on the text before the first colon. Returns true when the URL was handled
         * here, and false (default case) to let the WebView load it itself, for example file:
         * pages.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String[] FullUrlSplitted;
            SharedPreferences sharedPreferencess = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferencess.edit();

            // Only the first segment is used; each handler strips its own "name:" prefix from the
            // full URL to get the payload.
            FullUrlSplitted = url.split(":");
            String urlHandler = FullUrlSplitted[0];
            switch ( urlHandler ) {
                case "signin":
                    // The package is downloaded again unless the stored IdEvento and UserID both
                    // equal the incoming ones and the incoming AppVersion is not newer. Example:
                    // stored 7/3/5 and incoming 7/3/5 reuses the files; incoming 7/3/6 downloads.
                    boolean mustDownload = true;
                    String urlDecoded = decodeUrl(url.replace("signin:", ""));
                    try {
                        JSONObject obj = parseJson(urlDecoded);
                        if(sharedPreferencess.getInt("IdEvento",0) == obj.getInt("IdEvento") && sharedPreferencess.getInt("UserID",0) == obj.getInt("UserID")){
                            if(obj.getInt("AppVersion") <= sharedPreferencess.getInt("AppVersion",0)){
                                mustDownload = false;
                            }else{
                                mustDownload = true;
                            }
                        }else{
                            mustDownload = true;
                        }

                        // The new values are saved whether or not a download follows. apply
                        // updates the in-memory preferences at once, so the folder paths built
                        // below already use them. If any key is missing, the exception skips apply
                        // and the old values remain.
                        editor.putString("CurrentUser",urlDecoded);
                        editor.putInt("UserID",obj.getInt("UserID"));
                        editor.putInt("IdEvento",obj.getInt("IdEvento"));
                        editor.putInt("AppVersion",obj.getInt("AppVersion"));
                        editor.putString("Pin",obj.getString("Pin"));
                        editor.putString("AppUrl",obj.getString("AppUrl"));
                        editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Prepare directory
                    String outputPath = MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferencess.getInt("UserID", 0));
                    // The folder tree is files/UserID/IdEvento/AppVersion plus
                    // files/UserID/IdEvento/gallery. The gallery sits beside the version folders
                    // so it survives version cleanup.
                    File userFolder = new File(outputPath);
                    if (!userFolder.exists()) {
                        userFolder.mkdirs();
                    }

                    File eventFolder = new File(userFolder, Integer.toString(sharedPreferencess.getInt("IdEvento", 0)));
                    if (!eventFolder.exists()) {
                        eventFolder.mkdir();
                    }

                    File appVersionFolder = new File(eventFolder, Integer.toString(sharedPreferencess.getInt("AppVersion", 0)));
                    if(!appVersionFolder.exists()){
                        appVersionFolder.mkdir();
                    }

                    File myGallery = new File(eventFolder, "gallery");
                    if(!myGallery.exists()){
                        myGallery.mkdir();
                    }

                    // Temporary location for the downloaded archive, shared by all users and
                    // events.
                    String outputPhotosPath = MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/SampleZip";
                    File photosFolder = new File(outputPhotosPath);
                    if (!photosFolder.exists()) {
                        photosFolder.mkdirs();
                    }


                    // Both branches finish by loading index.html from the current version folder,
                    // or by calling comunicationError('error') on the page.
                    if(mustDownload){
                        // Retreive the stored url
                        String targetURL = sharedPreferencess.getString("AppUrl", null);
                        //Obtain the temporal folder when download will be finished

                        final String zipPath = new File(outputPhotosPath, "sample_download.zip").getAbsolutePath();
                        final String outputAppPath = appVersionFolder.getAbsolutePath();


                        // The archive is fetched from the stored AppUrl, unpacked into the version
                        // folder, and then deleted.
                        final FileDownloadService.DownloadRequest task = new FileDownloadService.DownloadRequest(targetURL, zipPath);
                        task.setRequiresUnzip(true);
                        task.setDeleteZipAfterExtract(true);
                        task.setUnzipAtFilePath(outputAppPath);

                        FileDownloadService.FileDownloader.create(task, new FileDownloadService.OnDownloadStatusListener() {
                            @Override
                            public void onDownloadProgress(int progress) {

                            }

                            @Override
                            public void onDownloadFailed() {
                                // Storing AppVersion 0 forces a download on the next signin, since
                                // any incoming version above 0 fails the "not newer" test.
                                editor.putInt("AppVersion", 0);
                                editor.apply();
                                view.loadUrl("javascript:comunicationError('error')");
                            }
                            @Override
                            public void onDownloadStarted() {

                            }

                            @Override
                            public void onDownloadCompleted() {
                                // Paths are rebuilt from freshly read preferences, which still
                                // hold the values stored by this signin.
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                String outputPath = MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferences.getInt("UserID", 0)) + "/"+ Integer.toString(sharedPreferences.getInt("IdEvento", 0)) + "/"+ Integer.toString(sharedPreferences.getInt("AppVersion", 0)) + "/index.html";
                                view.getSettings().setJavaScriptEnabled(true);
                                view.loadUrl("file:///"+outputPath);

                                String appFolderPath = MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferences.getInt("UserID", 0)) + "/"+  Integer.toString(sharedPreferences.getInt("IdEvento", 0));
                                File appFolder = new File(appFolderPath);

                                // Deletes every sibling of the current version folder except
                                // gallery. Example: children 4, 5 and gallery with AppVersion 5
                                // deletes only 4.
                                String[] children = appFolder.list();
                                for (int i = 0; i < children.length; i++) {
                                    // Remove older app versions, keep the current one and the gallery
                                    if(!children[i].equals(Integer.toString(sharedPreferences.getInt("AppVersion", 0))) && !children[i].equals("gallery")){
                                        deleteRecursively(new File(appFolder, children[i]));
                                    }
                                }
                            }
                        }).download(getApplicationContext());

                    } else {
                        // No download is needed, but the unpacked index.html must still exist on
                        // disk to be loaded.
                        String outputLocalPath = MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferencess.getInt("UserID", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("IdEvento", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("AppVersion", 0)) + "/index.html";
                        view.getSettings().setJavaScriptEnabled(true);
                        File f = new File(outputLocalPath);
                        if(f.exists()) {
                            view.loadUrl("file:///" + outputLocalPath);
                        }else{
                            // Same reset as a failed download, so the next signin fetches the
                            // package again.
                            editor.putInt("AppVersion", 0);
                            editor.apply();
                            view.loadUrl("javascript:comunicationError('error')");
                        }
                    }
                    return true;
                case "localauth":
                    // Offline login: the payload is checked against the CurrentUser JSON stored by
                    // signin, updateuser or updateuserprofile.
                    String urlDecodedLAuth = decodeUrl(url.replace("localauth:", ""));
                    if (sharedPreferencess.getString("CurrentUser", null) != null) {
                        JSONObject obj = null;
                        try {
                            obj = parseJson(urlDecodedLAuth);
                            JSONObject userdata = parseJson(sharedPreferencess.getString("CurrentUser", null));
                            String urlToLoad = "";
                            // Email, Password and Pin must all match exactly; any mismatch calls
                            // loginFailed() on the page.
                            if(obj.getString("Email").equals(userdata.getString("Email")) && obj.getString("Password").equals(userdata.getString("Password")) && obj.getString("Pin").equals(userdata.getString("Pin"))){
                                String outputLocalPath = MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferencess.getInt("UserID", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("IdEvento", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("AppVersion", 0)) + "/index.html";
                                File f = new File(outputLocalPath);
                                if(f.exists()) {
                                    urlToLoad = "file:///"+outputLocalPath;
                                }else{
                                    // Returns early so that only the error call is loaded, not an
                                    // empty urlToLoad.
                                    editor.putInt("AppVersion",0);
                                    editor.apply();
                                    view.loadUrl("javascript:comunicationError('error')");
                                    return true;
                                }

                            }else{
                                urlToLoad = "javascript:loginFailed()";
                            }
                            view.loadUrl(urlToLoad);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // No user has ever signed in on this device, so no login can succeed.
                        view.loadUrl("javascript:loginFailed()");
                    }

                    return true;
                case "logout":
                    // Only the registration page is reloaded; the stored user and downloaded files
                    // are kept.
                    view.loadUrl("file:///android_asset/registrazione.html");
                    return true;

                case "https":
                case "http":
                    // Web links are always handed to an external app, so remote pages never open
                    // inside this WebView.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return true;
                case "pdf":
                    // PdfRenderActivity reads the "programmaPDF" path. apply updates memory before
                    // the activity starts, so it sees the new path.
                    editor.putString("programmaPDF",MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferencess.getInt("UserID", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("IdEvento", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("AppVersion", 0)) + "/assets/pdf/programma.pdf");
                    editor.apply();
                    Intent intPDF = new Intent(MainActivity.this,PdfRenderActivity.class);
                    startActivity(intPDF);
                    return true;
                case "getuser":
                    // JSONObject.quote turns the stored JSON into an escaped JavaScript string
                    // literal. With no stored user, String.valueOf yields the text "null", which
                    // is passed as a string.
                    view.loadUrl("javascript:setUser(" + JSONObject.quote(String.valueOf(sharedPreferencess.getString("CurrentUser", null)))+")");
                    return true;
                case "updateuser":
                    String urlDecodedUser = decodeUrl(url.replace("updateuser:", ""));
                    try {
                        JSONObject obj = parseJson(urlDecodedUser);
                        // The user JSON is saved before the calendar fields are read, so it is
                        // kept even if parsing them fails.
                        editor.putString("CurrentUser",urlDecodedUser);
                        editor.apply();
                        JSONObject dati = obj.getJSONObject("DatiCalendario");

                        Calendar calStart = Calendar.getInstance();
                        // Fields arrive as strings; Calendar months are zero-based, so a
                        // StartMonth of "3" becomes 2, which is March.
                        calStart.set(Integer.parseInt(dati.getString("StartYear")),(Integer.parseInt(dati.getString("StartMonth"))-1),Integer.parseInt(dati.getString("StartDay")),Integer.parseInt(dati.getString("StartHour")),Integer.parseInt(dati.getString("StartMinute")));

                        long startMillis = calStart.getTimeInMillis();

                        Calendar calFin = Calendar.getInstance();
                        calFin.set(Integer.parseInt(dati.getString("EndYear")),(Integer.parseInt(dati.getString("EndMonth"))-1),Integer.parseInt(dati.getString("EndDay")),Integer.parseInt(dati.getString("EndHour")),Integer.parseInt(dati.getString("EndMinute")));

                        long endMillis = calFin.getTimeInMillis();


                        // ACTION_EDIT with the event MIME type opens a calendar app's new-event
                        // screen, prefilled with these extras, for the user to confirm.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra("beginTime", startMillis);
                        intent.putExtra("allDay", true);
                        intent.putExtra("rrule", "FREQ=YEARLY");
                        intent.putExtra("endTime", endMillis);
                        // An SType of "Evento" uses EventTitle; any other value uses
                        // WorkshopTitle.
                        intent.putExtra("title", dati.getString("SType").equals("Evento") ? dati.getString("EventTitle") : dati.getString("WorkshopTitle"));
                        startActivity(intent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Create Android Calendar Event
                    return true;
                case "updateuserprofile":
                    String urlDecodedUserProfile = decodeUrl(url.replace("updateuserprofile:", ""));
                    try {
                        JSONObject obj = parseJson(urlDecodedUserProfile);
                        // Stores the payload as CurrentUser without checking its content; the
                        // parsed object is not used.
                        editor.putString("CurrentUser",urlDecodedUserProfile);
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                case "mailto":
                    // Everything after "mailto:" becomes the single recipient of a plain-text send
                    // intent.
                    String emailaddress = url.replace("mailto:", "");
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailaddress});
                    startActivity(emailIntent);
                    return true;
                case "website":
                    // The rest of the URL after "website:" is opened by whichever app handles
                    // ACTION_VIEW for it.
                    String website = url.replace("website:", "");
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                    startActivity(webIntent);
                    return true;
                case "media":
                    // The payload gives FileUrl, FileName and idMedia. The file is saved into the
                    // current event's gallery folder, and the result reaches the page later from
                    // GalleryDownloadTask.
                    final String urlDecodedMedia = decodeUrl(url.replace("media:", ""));
                    JSONObject mediajson;
                    try {
                        mediajson = parseJson(urlDecodedMedia);
                        String urlToDownload =mediajson.getString("FileUrl");
                        final int idMedia = mediajson.getInt("idMedia");

                        // Prepare directory
                        String localdir = MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferencess.getInt("UserID", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("IdEvento", 0)) +"/gallery";
                        GalleryDownloadTask task = new GalleryDownloadTask(urlToDownload,localdir,mediajson.getString("FileName"),idMedia);
                        task.execute();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                case "pdfgallery":
                    // The file name from the page is resolved against the current event's gallery
                    // folder.
                    String filename = url.replace("pdfgallery:", "");
                    String galleryPath = MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferencess.getInt("UserID", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("IdEvento", 0)) + "/gallery";
                    // Names that resolve outside the gallery, such as ../5/x.pdf, are ignored and
                    // reported as handled.
                    if (!isInsideFolder(new File(galleryPath), new File(galleryPath, filename))) {
                        return true;
                    }
                    editor.putString("programmaPDF",MainActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/"+ Integer.toString(sharedPreferencess.getInt("UserID", 0)) + "/"+ Integer.toString(sharedPreferencess.getInt("IdEvento", 0)) + "/gallery/" + filename );
                    editor.apply();
                    Intent intpdfGal = new Intent(MainActivity.this,PdfRenderActivity.class);
                    startActivity(intpdfGal);
                    return true;
                case "devicetoken":

                    // Reads the preference key "DeviveToken"; when it is absent, the page receives
                    // 'notificationDisabled' instead of a token.
                    String deviceToken = sharedPreferencess.getString("DeviveToken", null);

                    if(deviceToken != null){
                        view.loadUrl("javascript:setDeviceToken('" + deviceToken+"','ANDROID')");
                    }else{
                        view.loadUrl("javascript:setDeviceToken('notificationDisabled','ANDROID')");
                    }
                    return true;
                default:
                    return false;
            }


        }
    }

    /**
     * Created in onCreate, then used in pairs: d() and w1.b_2.c.a in onStart, w1.b_2.c.b and e()
     * in onStop.
     */
    private f_2 apiClient;

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file, which ends the recursion. Failed deletions are
     * ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. An IOException counts
     * as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator keeps sibling names that share a prefix out: for base
            // gallery/, a path in gallery2/a fails. It also means the folder itself does not count
            // as inside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private class JsBridge {
        @JavascriptInterface
        public void callFromJS() {
        }
    }

    /**
     * Downloads one gallery file on a background thread, then calls downloadgalleryok(mediaId) or
     * downloadgalleryko() on the page from the UI thread.
     */
    public class GalleryDownloadTask extends AsyncTask<String, String, Boolean> {
        private String url;
        private String destDir;
        private String fileName;
        /**
         * Set to true once the output file exists after copying; doInBackground's return value
         * does not read it.
         */
        private boolean succeeded = false;
        private int mediaId;

        public GalleryDownloadTask(String url, String dest,String fileName, int mediaId) {
            this.url = url;
            this.destDir = dest;
            this.fileName = fileName;
            this.mediaId = mediaId;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg) {


            // Lifts all StrictMode thread checks for the worker thread running this task.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                File outputFile = new File(destDir, this.fileName);
                // The destination is checked before any connection is opened; a name escaping
                // destDir counts as a failed download.
                if (!isInsideFolder(new File(destDir), outputFile)) {
                    return false;
                }
                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();
                // An existing file of the same name is truncated and overwritten. For HTTP error
                // statuses getInputStream throws an IOException, which leads to the false result
                // below.
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     InputStream is = connection.getInputStream()) {


                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // Copies in 1 KB chunks until read returns -1 at end of stream; the resources
                    // close automatically and finally always disconnects.
                    while ((len = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    if(outputFile.exists()){
                        succeeded = true;
                    }
                } finally {
                    connection.disconnect();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }


        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread, so it can call into the WebView directly.
         */
        @Override
        protected void onPostExecute(Boolean isDone) {
            super.onPostExecute(isDone);

            if(isDone){
                MainActivity.this.webView.loadUrl("javascript:downloadgalleryok('"+mediaId+"')");
            }else{
                MainActivity.this.webView.loadUrl("javascript:downloadgalleryko()");
            }
            return;

        }
    }

    /**
     * Code 112 comes from requestNotificationPermission; granted and denied results are handled
     * the same way here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;

        }
    }
    /**
     * Clears the launcher badge and the stored counter each time the activity comes back to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ShortcutBadger.removeCount(this);
        clearBadgeNumber();
    }
    /**
     * Clears the badge, then calls apiClient.d() before passing a new view action to w1.b_2.c.a.
     */
    @Override
    public void onStart() {
        super.onStart();
        ShortcutBadger.removeCount(this);
        clearBadgeNumber();
        apiClient.d();
        w1.b_2.c.a(apiClient, buildViewAction());
    }

    /**
     * Mirrors onStart in reverse order: w1.b_2.c.b gets a new view action first, then
     * apiClient.e() runs.
     */
    @Override
    public void onStop() {
        super.onStop();
        w1.b_2.c.b(apiClient, buildViewAction());
        apiClient.e();
    }
}
