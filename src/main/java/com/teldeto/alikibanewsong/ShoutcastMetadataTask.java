/*
 * doInBackground fetches and parses the page, stores the stream url and an error code in fields,
 * and returns the stats or null. onPostExecute reads those same fields, so the two steps share
 * that state. A null result sends the url and the code to onError, and then runs onFailure. parse
 * is static and can be called on any page string without a task.
 */
package com.teldeto.alikibanewsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast stats page, /7.html on the stream's server, whose body is
 * "current listeners,online status,peak,max,unique listeners,bitrate,song title". A failure
 * reaches the listener's onError with the stream url and a code, and then the failure runnable.
 */
public class ShoutcastMetadataTask extends BackgroundTask<String, ShoutcastInfo> {

    /** The server could not be reached or read. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The page is not Shoutcast stats. */
    public static final int ERROR_FORMAT = -3;

    public interface PlaylistResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String message, int errCode);
    }

    private final PlaylistResultListener listener;
    private final Runnable onFailure;
    private String streamUrl;
    private int error;

    public ShoutcastMetadataTask(PlaylistResultListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL url = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(url, "/7.html").openConnection();
            // There is a ten-second limit each on connecting and on reading; a timeout comes up as
            // an IOException and becomes ERROR_CONNECTION.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast answers browsers only: without this agent it sends the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request, and any answer other than 200 gives
                // ERROR_HTTP without the body being read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    // ISO-8859-1 maps every byte to one char, so no byte sequence can fail to
                    // decode.
                    page = new String(Playlist.PlaylistFile.readAll(in), StandardCharsets.ISO_8859_1);
                }
            } finally {
                // The connection is released on every path, including the early return on an HTTP
                // error.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            error = ERROR_FORMAT;
        }
        return info;
    }

    /** The stats in a 7.html page, or null when the page holds none. */
    static ShoutcastInfo parse(String page) {
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        // No stats when either tag is missing or when </body> comes before <body>.
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = page.substring(start + 6, end).split(",", 7);
        // All six numbers are required, and a page without a title field still parses with an
        // empty name.
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single field that is not a number rejects the whole page.
            return null;
        }
        info.name = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A non-null result only comes from a successful parse, and every failure path has set
        // error before returning null.
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(streamUrl, error);
            onFailure.run();
        }
    }
}
