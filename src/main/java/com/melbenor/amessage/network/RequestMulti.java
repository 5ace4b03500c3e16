package com.melbenor.amessage.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Multipart (form-data) POST to the server: fields and files in one request.
 *
 * Blocks: run it in the background, see {@link com.melbenor.amessage.utility.Async Async}
 */
public class RequestMulti {

    private static final String lineEnd = "\r\n";

    private final String boundary = "----" + UUID.randomUUID().toString();
    private final String charset;
    private final HttpURLConnection conn;
    private final OutputStream os;

    /**
     * Opens the connection
     *
     * @param        requestUrl Address of the server
     * @param        charset Encoding of fields and names
     */
    public RequestMulti(final String requestUrl, final String charset) throws IOException {
        this.charset = charset;

        conn = (HttpURLConnection) new URL(requestUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        os = conn.getOutputStream();
    }

    public void addFormField(final String name, final String value) throws IOException {
        write("--" + boundary + lineEnd
                + "Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd
                + "Content-Type: text/plain; charset=" + charset + lineEnd + lineEnd
                + value + lineEnd);
    }

    /**
     * @param        fieldName Name of the part
     * @param        stream File's content, read to its end
     * @param        fileName Name of the file
     */
    public void addFilePart(final String fieldName, final InputStream stream, final String fileName) throws IOException {
        write("--" + boundary + lineEnd
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + lineEnd
                + "Content-Type: application/octet-stream" + lineEnd + lineEnd);

        final byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        write(lineEnd);
    }

    /**
     * Ends the request
     *
     * @return       Reply of the server
     * @throws       IOException When the status is not 200
     */
    public String finish() throws IOException {
        write("--" + boundary + "--" + lineEnd);
        os.close();

        final int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("Server status " + status);
        }

        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = conn.getInputStream()) {
            final byte[] io = new byte[8192];
            int read;
            while ((read = is.read(io)) != -1) {
                buf.write(io, 0, read);
            }
        }
        conn.disconnect();

        return new String(buf.toByteArray(), charset);
    }

    private void write(final String text) throws IOException {
        os.write(text.getBytes(charset));
    }
}
