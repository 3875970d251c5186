/*
 * Hosts the Capacitor web view, switches off its cache, and routes any download the page starts to
 * a single APK file in the app's external cache folder through the system DownloadManager. A background
 * thread polls that download once a second. If it succeeds, the file is over 100000 bytes, and its
 * package name and signatures match the installed app, the UI thread hands the file to the package
 * installer. Every step swallows its own exceptions, so a failure anywhere only means no install
 * prompt appears.
 */
package com.quarorex.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, because it builds the bridge whose web view is configured
        // below.
        super.onCreate(savedInstanceState);

        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                final WebView wv = getBridge().getWebView();
                android.webkit.WebSettings s = wv.getSettings();
                s.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
                s.setDomStorageEnabled(true);

                // Every download the page starts goes to the same destination file, so an earlier
                // file is deleted and only the latest one is kept.
                wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                    try {
                        java.io.File dir = new java.io.File(getExternalCacheDir(), "apk");
                        if (!dir.exists()) dir.mkdirs();
                        final java.io.File apk = new java.io.File(dir, "quarorex-update.apk");
                        if (apk.exists()) apk.delete();

                        final android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(Uri.parse(url));
                        req.setDestinationUri(Uri.fromFile(apk));
                        req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        req.setTitle("沙琪玛更新包");
                        final long id = dm.enqueue(req);

                        // Poll the download status for up to 180 seconds, then install if the file looks complete
                        new Thread(() -> {
                            // done ends the loop on a terminal status, while ok records only
                            // whether the last status read was a success. If 180 polls pass with
                            // no terminal status, ok stays false and nothing is installed.
                            boolean done = false;
                            boolean ok = false;
                            for (int i = 0; i < 180 && !done; i++) {
                                // The sleep comes before the query, so the first status check
                                // happens one second after the download is enqueued.
                                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                                try {
                                    android.app.DownloadManager.Query q = new android.app.DownloadManager.Query();
                                    q.setFilterById(id);
                                    Cursor c = dm.query(q);
                                    if (c != null) {
                                        try {
                                            if (c.moveToFirst()) {
                                                int st = c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
                                                if (st == android.app.DownloadManager.STATUS_SUCCESSFUL ||
                                                    st == android.app.DownloadManager.STATUS_FAILED) done = true;
                                                // ok is overwritten on every read. For example, a
                                                // pending read sets it false, and a later successful
                                                // read sets both done and ok true.
                                                ok = st == android.app.DownloadManager.STATUS_SUCCESSFUL;
                                            }
                                        } finally {
                                            c.close();
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                            // Even after a successful status, a file of 100000 bytes or less is
                            // not installed.
                            if (ok && apk.exists() && apk.length() > 100000 && isSignedUpdateOfThisApp(apk)) {
                                runOnUiThread(() -> installApk(apk));
                            }
                        }).start();
                    } catch (Exception e) {
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isSignedUpdateOfThisApp(java.io.File apk) {
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(
                apk.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
            // Returns false unless the archive parses and declares this app's own package name.
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            android.content.pm.PackageInfo installed = pm.getPackageInfo(
                getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
            // An archive with no signatures is rejected, and the two signature arrays must match
            // element by element in the same order.
            return archive.signatures != null && archive.signatures.length > 0
                && java.util.Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    private void installApk(java.io.File apk) {
        try {
            // The authority must match the FileProvider registered as the package name plus
            // ".fileprovider". The read-grant flag lets the installer open the content URI.
            Uri uri = androidx.core.content.FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            // If building or launching the content-URI intent throws, the installer is retried
            // with a plain file URI and no grant. A second failure is ignored.
            try {
                Intent i2 = new Intent(Intent.ACTION_VIEW);
                i2.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i2);
            } catch (Exception e2) {}
        }
    }
}
