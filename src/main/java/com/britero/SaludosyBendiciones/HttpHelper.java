package com.britero.SaludosyBendiciones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** HTTP downloads for FileDownloader. */
public class HttpHelper {

    /** Told the size of a download, then every time a buffer full has been written. */
    public interface ProgressListener {
        int getBufferSize();
        void setTotalBytes(long totalBytes);
        /** @return true to stop the download. */
        boolean reportProgress(long progressBytes);
    }

    /** @return the connection, or null when the URL is not an HTTP(S) one. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // URLs that are not HTTP or HTTPS, such as file: URLs, yield null, so callers must check
        // for it.
        if (!(connection instanceof HttpURLConnection)) return null;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /** @return true when the response's media type is one of mimeTypes. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        // A response with no Content-Type header counts as matching none of the types.
        if (type == null) return false;
        int end = type.indexOf(';');
        // Parameters are dropped and the case is ignored, so "Audio/MPEG; charset=x" compares as
        // "Audio/MPEG" against each type.
        type = (end >= 0 ? type.substring(0, end) : type).trim();
        for (String mimeType : mimeTypes)
            if (type.equalsIgnoreCase(mimeType)) return true;
        return false;
    }

    /**
     * Writes the response body to file. A download that fails or that the listener stops leaves no
     * file behind; a stopped one returns normally.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // This is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            // Reads fill the whole buffer before anything is written, so progress comes once per
            // full buffer and once for the final partial one. For example, with an 8192-byte
            // buffer and 20000 bytes the reports come at 8192, 16384 and 20000.
            for (int count = 0, read = 0; read >= 0; ) {
                read = in.read(buffer, count, buffer.length - count);
                if (read > 0) count += read;
                // The count > 0 guard skips an empty write and report at end of stream.
                if (count == buffer.length || (read < 0 && count > 0)) {
                    out.write(buffer, 0, count);
                    total += count;
                    count = 0;
                    if (listener.reportProgress(total)) return;
                }
            }
            complete = true;
        } finally {
            // The connection is closed on every exit, and any unfinished file is removed.
            connection.disconnect();
            if (!complete) file.delete();
        }
    }
}
