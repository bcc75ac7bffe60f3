/*
 * Fetches the status page "/7.html" from the root of a stream's host on a background thread and
 * parses it with StreamInfo.parse into the base class's info field. Failures leave a code in
 * errorCode: the HTTP status, -1 or -3. A DownloadListener gets the outcome directly in
 * onPostExecute. Any other callback type goes to MetadataTask.onPostExecute, which reads the info
 * and responseBody fields set here.
 */
package com.mivorio.dev794332.app991582;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's statistics from the status page (7.html) at the root of the stream's
 * host. Executed with the stream's uri.
 */
class Downloader extends MetadataTask<String> {

    /**
     * Hears the statistics, or the stream's uri with a code: the HTTP status, -1 when no page
     * could be read, -3 when the page is not a status page.
     */
    interface DownloadListener {
        void onDownloaded(StreamInfo result);

        void onError(String uri, int code);
    }

    /**
     * Kept so onError can name the stream that failed; taken from the first execute argument.
     */
    private String uri;
    /**
     * Only onError reads this. It holds the HTTP status when that is not 200, -1 after an
     * IOException, and -3 once a page was read.
     */
    private int errorCode;

    Downloader(MetadataTaskCallback callback) {
        super(callback);
    }

    Downloader(MetadataFetchCallback callback) {
        super(callback);
    }

    Downloader(MetadataCallbacks callback) {
        super(callback);
    }

    Downloader(DownloadListener listener) {
        super(listener);
    }

    @Override
    protected Boolean doInBackground(String... uris) {
        uri = uris[0];
        try {
            // Resolving the absolute path "/7.html" against the stream uri keeps its scheme, host
            // and port but replaces its path and query.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Stream servers hand the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request. Any status other than 200 ends the task with
                // that status as the error code.
                errorCode = connection.getResponseCode();
                if (errorCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DownloadWorker.copy(in, out);
                in.close();
                // The whole body is kept as responseBody, so a MetadataCallbacks listener can be
                // handed a page that turned out not to be a status page.
                responseBody = out.toByteArray();
            } finally {
                // Runs on every path, including the non-200 return and read errors.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed uri also lands here, since MalformedURLException is an IOException.
            errorCode = -1;
            return false;
        }
        info = StreamInfo.parse(new String(responseBody, StandardCharsets.UTF_8));
        // Set before the check, so -3 is only seen by onError when parse returned null; a parsed
        // page never reaches onError.
        errorCode = -3;
        return info != null;
    }

    @Override
    protected void onPostExecute(Boolean read) {
        // Only DownloadListener callers are served here; every other callback type goes through
        // the base class's instanceof dispatch.
        if (!(callback instanceof DownloadListener)) {
            super.onPostExecute(read);
        } else if (read) {
            ((DownloadListener) callback).onDownloaded(info);
        } else {
            ((DownloadListener) callback).onError(uri, errorCode);
        }
    }
}
