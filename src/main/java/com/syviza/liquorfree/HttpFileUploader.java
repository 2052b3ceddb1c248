/*
 * Builds a multipart body by hand over an HttpURLConnection. The body is a params text field, then
 * the file part named uploadedfile, whose bytes are copied from the caller's stream, then the
 * closing boundary. The constructor only stores the URL, the params text and the path, while
 * doStart does all the network work on the calling thread. Android refuses network access on the
 * main thread, so doStart must run elsewhere.
 */
package com.syviza.liquorfree;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file to a server script as a multipart/form-data POST; the server stores it under
 * the file's base name.
 */
public class HttpFileUploader {
    private static final String TAG = "HttpFileUploader";
    private static final String BOUNDARY = "*****liquorboundary*****";

    private final String urlString;
    private final String params;
    private final String fileName;

    public HttpFileUploader(String urlString, String params, String fileName) {
        this.urlString = urlString;
        this.params = params;
        this.fileName = fileName;
    }

    /** Sends the stream's bytes, closes it and waits for the server's reply. */
    public void doStart(FileInputStream stream) {
        // With no slash, lastIndexOf gives -1 and the whole name is kept; "/sdcard/Liquor/abc.jpg"
        // gives "abc.jpg".
        String baseName = fileName.substring(fileName.lastIndexOf('/') + 1);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Each part opens with two dashes and the boundary, then its headers, a blank line,
            // its content and a CRLF.
            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"params\"\r\n\r\n"
                    + params + "\r\n");
            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\""
                    + baseName + "\"\r\n\r\n");
            // Copies in 8 KB chunks until read returns -1, writing only as many bytes as each read
            // returned.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The closing delimiter ends with two extra dashes, which tells the server there are
            // no more parts.
            out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            out.close();
            stream.close();
            // getResponseCode blocks until the server replies; any status other than 200 is only
            // logged.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "upload of " + baseName + " refused: " + conn.getResponseCode());
            }
            conn.disconnect();
        } catch (IOException e) {
            // Failures are logged, not thrown, so doStart returns normally whether or not the
            // upload arrived.
            Log.e(TAG, "upload of " + baseName + " failed: " + e);
        }
    }
}
