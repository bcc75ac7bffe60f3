/*
 * Downloads a URL into a file with a status check, a MIME type check, progress reports and
 * cancellation through ProgressCallback. download writes to a ".part" file and moves it into place
 * only after the whole body has been read. copy is a plain stream-copy helper.
 */
package com.mivorio.dev794332.app991582;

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
 * Fetches a URL over HTTP(S) into a file.
 */
public class DownloadWorker {
    public interface ProgressCallback {
        /**
         * The minimum number of bytes between two onProgress calls.
         */
        int getUpdateInterval();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true when the download should stop.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * The data goes to a ".part" file that is renamed to toFile once complete, so a failed or
     * stopped download never leaves a file that looks downloaded. Returns null when the callback
     * stopped it.
     */
    static File download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        // openConnection only sets the connection up; the request is sent when getResponseCode is
        // called.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes pass; a 404, for example, throws an IOException whose message starts
            // with "HTTP 404".
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the case is folded: "Text/HTML; charset=utf-8"
                // becomes text/html, so the set must hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type: " + mimeType);
                }
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int interval = callback.getUpdateInterval();
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                // The stop flag is checked before each read, so reading ends as soon as onProgress
                // returns true.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Throttles the callback: with an interval of 65536, progress is reported at
                    // the first read that reaches another 64 KiB. An interval of 0 or less reports
                    // after every read.
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        stopped = callback.onProgress(bytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // A stopped download returns null, and the outer finally deletes the partial file.
                return null;
            }
            // renameTo can fail, for example when toFile's folder is missing; that is reported as
            // an IOException.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            return toFile;
        } finally {
            // Runs on every path; after a successful rename no ".part" file is left, so the delete
            // only removes leftovers.
            partFile.delete();
            connection.disconnect();
        }
    }

    /** Copies the rest of in to out; closes neither. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads in 8 KiB chunks until the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
