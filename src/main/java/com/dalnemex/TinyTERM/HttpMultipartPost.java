/*
 * Builds a multipart/form-data request body from named text fields and files and sends it in one
 * HTTP POST. addField and addFileField only queue parts. post assembles the whole body in memory,
 * text fields first and files after, then opens the connection and returns the status code without
 * reading the response body.
 */
package com.dalnemex.tinyterm;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HttpMultipartPost {
    /**
     * Fixed boundary that separates the parts; it must not occur inside any field value or file
     * content.
     */
    private final static String kBoundary = "******23fwsdfsw0823******";

    private ArrayList<Pair<String, String>> mFields;
    private ArrayList<Pair<String, File>> mFiles;
    private HttpURLConnection mConn;

    public HttpMultipartPost() {
        mFields = new ArrayList<Pair<String, String>>();
        mFiles = new ArrayList<Pair<String, File>>();
    }

    public void addField(String name, String value) {
        mFields.add(new Pair<String, String>(name, value));
    }

    public void addFileField(String name, File file) {
        mFiles.add(new Pair<String, File>(name, file));
    }

    public int post(URL url) throws IOException {
        final int BUFFER_SIZE = 2048;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Each text part is a boundary line, a Content-Disposition header, a blank line and the
        // value, with every line ended by CRLF. For example, a field appname with value X becomes
        // the boundary line, the header with name=appname, an empty line, then X. Strings are
        // encoded with the platform default charset.
        for (Pair<String, String> field : mFields) {
            bos.write(("--" + kBoundary).getBytes());
            bos.write('\r');
            bos.write('\n');
            bos.write(("Content-Disposition: form-data; name=" + field.first).getBytes());
            bos.write('\r');
            bos.write('\n');
            bos.write('\r');
            bos.write('\n');
            bos.write(field.second.getBytes());
            bos.write('\r');
            bos.write('\n');
        }

        for (Pair<String, File> field : mFiles) {
            File file = field.second;
            // A file that is missing at post time is skipped entirely, and no part is written for
            // it.
            if (file.exists()) {
                bos.write(("--" + kBoundary).getBytes());
                bos.write('\r');
                bos.write('\n');
                bos.write(("Content-Disposition: form-data; name=" + field.first + "; filename=" + file.getName()).getBytes());
                bos.write('\r');
                bos.write('\n');
                bos.write("Content-Type: application/octet-stream".getBytes());
                bos.write('\r');
                bos.write('\n');
                bos.write('\r');
                bos.write('\n');

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bc;
                    while ((bc = fis.read(buffer)) > 0)
                        bos.write(buffer, 0, bc);
                } finally {
                    if (fis != null) fis.close();
                }
                bos.write('\r');
                bos.write('\n');
            }
        }

        // The closing boundary, with its trailing dashes, ends the body.
        bos.write(("--" + kBoundary + "--").getBytes());
        bos.write('\r');
        bos.write('\n');

        mConn = (HttpURLConnection)url.openConnection();
        mConn.setRequestMethod("POST");
        mConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + kBoundary);
        mConn.setDoOutput(true);
        // The body is fully buffered, so its byte count is known in advance, as fixed-length
        // streaming requires; the count must equal what is written next.
        mConn.setFixedLengthStreamingMode(bos.size());
        // Connect and read each time out after 30 seconds, raising an IOException to the caller.
        mConn.setConnectTimeout(30000);
        mConn.setReadTimeout(30000);

        OutputStream os = mConn.getOutputStream();
        os.write(bos.toByteArray());
        os.close();

        int responseCode = mConn.getResponseCode();
        mConn.disconnect();

        return responseCode;
    }
}
