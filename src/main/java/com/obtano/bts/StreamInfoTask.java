/*
 * Runs as a MetadataTask. doInBackground builds the status page URL from the stream URL and
 * fetches it, then parses the page into a PlaylistResult. It records any failure in url and
 * errorCode, which onPostExecute later reads on the main thread to decide whether to call onError
 * before handing over the result. A failure always yields PlaylistResult.empty(), never null.
 */
package com.obtano.bts;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's "7.html" page, at the stream URL's host and
 * port. The page's body is "current listeners,status,peak,max,unique,bitrate,song title".
 */
public class StreamInfoTask extends MetadataTask<String, PlaylistResult> {
    /** The server did not answer. */
    static final int ERROR_NO_ANSWER = -1;
    /** The server answered with something other than a status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;
    /** Stream servers send the status page only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    /**
     * Used for both the connect and the read, so a silent server can hold the task up to about 15
     * s per phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Lazy and DOTALL, so it takes the text of the first body even when that body spans lines; the
     * tag is matched in any case.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the outcome on the main thread: after a failed lookup onError with the URL the task
     * was given, then in every case onPlaylistResult, with PlaylistResult.empty() on failure.
     */
    public interface PlaylistCallback {
        void onPlaylistResult(PlaylistResult result);

        void onError(String url, int errorCode);
    }

    private final PlaylistCallback callback;
    /**
     * Set in doInBackground and read back in onPostExecute, so one task instance serves only one
     * lookup.
     */
    private String url;
    /**
     * Stays 0 on success; onPostExecute treats any other value as a failure.
     */
    private int errorCode;

    public StreamInfoTask(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        // Only the first URL is read; any others are ignored.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(url);
            int port = stream.getPort() != -1 ? stream.getPort() : 80;
            connection = (HttpURLConnection)new URL("http", stream.getHost(), port, "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Reading the response code is what sends the request; a refused connection or a
            // timeout throws here as an IOException.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                PlaylistResult result = parse(read(connection.getInputStream()));
                if (result != null)
                    return result;
            }
            // Reached for a status other than 200 and for a page parse turns down.
            errorCode = ERROR_NOT_A_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
        } finally {
            // Runs on every path, so the connection is released even after an exception.
            if (connection != null)
                connection.disconnect();
        }
        return PlaylistResult.empty();
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        // Called first, so the callback knows of the failure before it receives the empty result.
        if (errorCode != 0)
            callback.onError(url, errorCode);
        callback.onPlaylistResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Decodes the whole response as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status in a page's body, or in the whole page when it has no body; null when it holds
     * none. The song title may itself contain commas.
     */
    private static PlaylistResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // Trimming first drops the whitespace around the body. The limit of 7 keeps commas inside
        // the title: "12,1,30,100,9,128,News, Weather" gives the title "News, Weather", while a
        // body with six fields or fewer is rejected.
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            // The six numbers are trimmed one by one. The title is kept as it was split, apart
            // from the outer trim already done.
            return new PlaylistResult(Integer.parseInt(fields[0].trim()),
                                      Integer.parseInt(fields[1].trim()),
                                      Integer.parseInt(fields[2].trim()),
                                      Integer.parseInt(fields[3].trim()),
                                      Integer.parseInt(fields[4].trim()),
                                      Integer.parseInt(fields[5].trim()),
                                      fields[6]);
        } catch (NumberFormatException e) {
            // Any non-integer count makes the whole page count as not being a status page.
            return null;
        }
    }
}
