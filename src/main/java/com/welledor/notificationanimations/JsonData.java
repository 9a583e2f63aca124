/*
 * Downloads a path below the content_server base address over HTTP and returns the body decoded as
 * UTF-8. It returns an empty string, after logging, on any non-200 status, timeout or exception.
 * getPacks and getAnimData only build the path. fetch opens one connection per call and always
 * disconnects it in the finally block.
 */
package com.welledor.notificationanimations;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches text from the content server whose base address is the content_server string. Every
 * method blocks, so call it off the main thread; it returns "" when the text can't be had.
 */
public class JsonData {
    private static final String TAG = "JsonData";
    private final String baseUrl;

    public JsonData(Context context) {
        baseUrl = context.getString(R.string.content_server);
    }

    /** The pack catalogue: a JSON array of packs with name, id, type, prefix, thumb and color. */
    public String getPacks() {
        return fetch("packs.json");
    }

    /** The Lottie JSON of one pack. */
    public String getAnimData(String packId) {
        // The pack id is appended as it stands, so an id of sunrise fetches
        // animations/sunrise.json below the base address.
        return fetch("animations/" + packId + ".json");
    }

    private String fetch(String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // The connect waits at most 10 s and each read at most 20 s. A timeout surfaces as an
            // exception and so ends in the empty result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, path + ": HTTP " + connection.getResponseCode());
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The bytes are gathered whole before decoding, so a multi-byte character split across
            // two 8192-byte reads is not broken.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, path + ": " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
