/*
 * Streams the body at a URL into the shared Downloads directory on its own thread, so a caller
 * only constructs it and calls start; any failure, network or file, is logged rather than thrown.
 */
package com.lormebex.sdoifusjsfdjoi2398WebView;

import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Saves the file behind a download link into the public Downloads directory. */
public class DownloadThread extends Thread {
    private final String url;

    public DownloadThread(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The name comes from URLUtil.guessFileName on the URL alone, and FileOutputStream
        // truncates any existing file with that name.
        File file = new File(dir, URLUtil.guessFileName(url, null, null));
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            Log.d("download", "saved " + file);
        } catch (Exception e) {
            Log.e("download", "failed: " + url, e);
        }
    }
}
