package com.britero.SaludosyBendiciones;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's Shoutcast status page (7.html on the stream's server) and hands the
 * parsed status to the callback, or null when the page cannot be read.
 */
class RemoteInfoTask extends TrackInfoTask<String, ResolvedTrack> {
    private final ShoutcastCallback callback;

    RemoteInfoTask(ShoutcastCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResolvedTrack doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // A URL that is not HTTP fails this cast with a RuntimeException, which yields null.
            connection = (HttpURLConnection) page.openConnection();
            // Each of connecting and reading gives up after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers send the status line only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        this.callback.trackInfo(track);
    }

    /**
     * Parses the Shoutcast v1 line inside the page's body: currentListeners, streamStatus,
     * peakListeners, maxListeners, uniqueListeners, bitrate, songTitle (which may hold commas).
     *
     * @return the status, or null when the page holds no such line
     */
    static ResolvedTrack parse(String page) {
        // The lowercase copy is used only to find the tags regardless of case.
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // 6 is the length of "<body>". The limit of 7 keeps commas inside songTitle; for example,
        // "5,1,9,100,4,128,A - B, Live" gives the title "A - B, Live".
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ResolvedTrack(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            // Any non-numeric count or bitrate makes the whole line unreadable.
            return null;
        }
    }
}
