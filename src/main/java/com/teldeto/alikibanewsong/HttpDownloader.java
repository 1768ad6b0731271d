/*
 * Streams one HTTP response body into a file through an 8 KB buffer, giving the listener the total
 * size first and then running byte counts. A bad status, a refused type or a read error all
 * surface as IOException, and the connection is disconnected on every path.
 */
package com.teldeto.alikibanewsong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url into a file. It refuses an answer whose type is unacceptable, reports progress
 * each time the listener's granularity of bytes has arrived, and stops, deleting the part it
 * wrote, when the listener's onProgress answers true.
 */
final class HttpDownloader {

    interface ProgressListener {
        int getProgressGranularity();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    static void download(String fromUri, File outputFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status but 200, even another 2xx, throws before the output file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters and case are stripped, so "Text/HTML; charset=UTF-8" is checked as
                // "text/html"; the collection has to hold lower-case types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLength gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                // A cancel takes effect before the next read.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Reports once at least a granularity of bytes has arrived since the last
                    // report: with 65536 and full 8192-byte reads, every eighth read; a final tail
                    // below that size is never reported.
                    if (bytes - reported >= listener.getProgressGranularity()) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
            } catch (IOException e) {
                // The catch runs after try-with-resources has closed both streams, so the file is
                // deleted closed.
                outputFile.delete();
                throw e;
            }
            if (cancelled) {
                // A cancelled download returns normally with no file; the caller knows of the
                // cancel from its own onProgress answer.
                outputFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
