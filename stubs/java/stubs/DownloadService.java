/*
 * Fetches each enqueued request not yet successful or failed, blocking, only when deliver is
 * called, unlike Android's download manager, which downloads in the background on its own.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the device's download service: each request that the app enqueued is fetched
 * through the internet (the JVM's proxy settings) into its destination, its status is set and
 * DownloadManager.ACTION_DOWNLOAD_COMPLETE is broadcast with its id.
 */
public final class DownloadService {

    public static void deliver(Context context) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            ShadowDownloadManager.ShadowRequest download = request == null ? null : shadowOf(request);
            if (download == null || download.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                    || download.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            boolean fetched = fetch(download.getUri().toString(), new File(download.getDestination().getPath()));
            System.out.println("download " + id + " " + download.getUri() + ": " + (fetched ? "successful" : "failed"));
            // The status jumps straight to a final value, never showing pending or running as the
            // real service does.
            download.setStatus(fetched ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    private static boolean fetch(String url, File destination) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            destination.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
