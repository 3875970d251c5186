/*
 * Robolectric tests for MainActivity that check its WebView setup, that the R id table matches the
 * compiled resources, and its update-download flow. Each update test fires the WebView's download
 * listener, reads the queued request from the shadow DownloadManager, then fakes the finished
 * file, its archive info and its status. The test then polls for the activity the app starts. The
 * fields hold the activity, the download service, the expected update file and a count of requests
 * queued so far.
 */
package com.quarorex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private DownloadManager dm;
    private File apk;
    private int downloads;

    @Before
    public void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Registered before the activity is built, so any WebView package lookup during setup sees
        // this package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        apk = new File(activity.getExternalCacheDir(), "apk/quarorex-update.apk");
        // Gives the installed app the signature "0a0b", which the archive signatures set in finish
        // are compared against.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.quarorex.app").signatures = signed("0a0b");
    }

    @Test
    public void startTurnsCacheOffAndLoadsTheAppPage() {
        WebView wv = activity.getBridge().getWebView();
        assertEquals(WebSettings.LOAD_NO_CACHE, wv.getSettings().getCacheMode());
        assertTrue(wv.getSettings().getDomStorageEnabled());
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(wv).getLastLoadedUrl());
        assertNotNull(shadowOf(wv).getDownloadListener());
    }

    @Test
    public void handKeptIdsMatchTheCompiledTable() throws Exception {
        Resources res = activity.getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Reads each field as a static int, so every field in R's nested classes must be
                // an int id.
                int id = f.getInt(null);
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                // Resource entry names with dots map to field names with underscores, e.g. entry
                // "a.b" must match field "a_b".
                assertEquals(f.getName(), res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void downloadReplacesTheEarlierFile() throws Exception {
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        DownloadManager.Request req = download();
        // The file created just before is gone after download(), so the app removes an earlier
        // update file when it queues a new one.
        assertFalse(apk.exists());
        assertEquals(Uri.fromFile(apk), shadowOf(req).getDestination());
        assertEquals("沙琪玛更新包", shadowOf(req).getTitle().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(req).getNotificationVisibility());
        shadowOf(req).setStatus(DownloadManager.STATUS_FAILED);
    }

    @Test
    public void signedUpdateGoesToTheInstaller() throws Exception {
        Intent i = finish(100001, "com.quarorex.app", "0a0b", DownloadManager.STATUS_SUCCESSFUL);
        assertNotNull(i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The installer gets a content URI from the file provider rather than a file URI, and the
        // read-grant flag lets it open that URI.
        assertEquals("content://com.quarorex.app.fileprovider/apk/quarorex-update.apk", i.getData().toString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags());
    }

    @Test
    public void refusedDownloadsStartNoInstaller() throws Exception {
        // Each call changes one input from the accepted case: failed status, a size of 100000
        // instead of 100001, another package name, then a different signature.
        assertNull(finish(100001, "com.quarorex.app", "0a0b", DownloadManager.STATUS_FAILED));
        assertNull(finish(100000, "com.quarorex.app", "0a0b", DownloadManager.STATUS_SUCCESSFUL));
        assertNull(finish(100001, "com.example.other", "0a0b", DownloadManager.STATUS_SUCCESSFUL));
        assertNull(finish(100001, "com.quarorex.app", "0c0d", DownloadManager.STATUS_SUCCESSFUL));
    }

    private DownloadManager.Request download() {
        shadowOf(activity.getBridge().getWebView()).getDownloadListener()
            .onDownloadStart("http://localhost/update.apk", "", "", "application/vnd.android.package-archive", 0);
        // Each call takes the next request index, so several downloads in one test each get their
        // own request.
        return shadowOf(dm).getRequest(downloads++);
    }

    /** Lets a download end with the given file and status, and returns what the app started within 4 seconds. */
    private Intent finish(int size, String packageName, String signature, int status) throws Exception {
        DownloadManager.Request req = download();
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            // The file size is set after the download is queued and before the status is changed.
            f.setLength(size);
        }
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = signed(signature);
        // Keyed by the file's absolute path, so the app's archive lookup for that path returns the
        // chosen package name and signature.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(req).setStatus(status);
        // Forty rounds of 100 ms give the 4 seconds. Real sleeping plus idling the main looper
        // lets work that finishes off the main thread and posts back to it run before the check.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    /**
     * Wraps one hex string as a single-entry signature array, as PackageInfo.signatures expects.
     */
    private static Signature[] signed(String hex) {
        return new Signature[] {new Signature(hex)};
    }
}
