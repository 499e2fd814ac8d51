/*
 * Downloads an update APK and hands it to the system installer. The download runs on its own
 * thread and reports to every registered DownloadListener: onStart with the address, onProgress
 * with the Content-Length and the bytes received so far, and onComplete with the saved file. The
 * file goes to the app's external cache folder, which the FileProvider declared in the manifest
 * shares with the installer. A failed download is printed and stops; listeners hear nothing more.
 */
package app.update.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateUtils {

    public interface DownloadListener {
        void onStart(String from);

        void onProgress(long total, long done);

        void onComplete(String filePath);
    }

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private static final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    private UpdateUtils() {}

    public static void registerListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public static void installApk(Context context, final String target) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File apk = download(target, new File(app.getExternalCacheDir(), "update.apk"));
                    Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, APK_TYPE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    app.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "update-download").start();
    }

    private static File download(String target, File file) throws IOException {
        for (DownloadListener listener : listeners) {
            listener.onStart(target);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + target);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    for (DownloadListener listener : listeners) {
                        listener.onProgress(total, done);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        for (DownloadListener listener : listeners) {
            listener.onComplete(file.getAbsolutePath());
        }
        return file;
    }
}
