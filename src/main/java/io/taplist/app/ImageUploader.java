package io.taplist.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads screenshots as multipart/form-data POSTs, each on a thread of its own.
 */
public class ImageUploader {

    private static final String TAG = "ImageUploader";
    private static final String BOUNDARY = "TaplistScreenshotBoundary";

    /**
     * @param context the application context; the upload needs nothing from it.
     */
    public ImageUploader(Context context) {
    }

    /**
     * Returns at once. The bitmap goes as PNG in the part "image" and requestData, unless null, as
     * the part "data". The response code, or a failure, is logged.
     */
    public void uploadImage(final Bitmap bitmap, final String url, final String requestData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int code = post(bitmap, url, requestData);
                    Log.d(TAG, "Upload to " + url + " answered " + code);
                } catch (IOException e) {
                    Log.e(TAG, "Upload to " + url + " failed", e);
                }
            }
        }, TAG).start();
    }

    private static int post(Bitmap bitmap, String url, String requestData) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = connection.getOutputStream()) {
                write(out, "--" + BOUNDARY + "\r\n"
                        + "Content-Disposition: form-data; name=\"image\"; filename=\"screenshot.png\"\r\n"
                        + "Content-Type: image/png\r\n\r\n");
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                write(out, "\r\n");
                if (requestData != null) {
                    write(out, "--" + BOUNDARY + "\r\n"
                            + "Content-Disposition: form-data; name=\"data\"\r\n\r\n"
                            + requestData + "\r\n");
                }
                write(out, "--" + BOUNDARY + "--\r\n");
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
