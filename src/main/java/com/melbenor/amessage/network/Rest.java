package com.melbenor.amessage.network;

import com.melbenor.amessage.utility.Async;
import com.melbenor.amessage.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

/**
 * Http messaging tool.
 *
 * Uses {@link Async Async} for asynchronous messaging
 */
public class Rest<T> {

    /*
     * Async object
     * See {@link Async Async}
     */
    public Async<Rest> async;

    /**
     * Calling {@link Async#execute Async.execute} for execute desired method
     *
     * @param        contextMain Context of main process.
     * @param        settings Settings data
     * @param        parameters Request parameters
     * @param        method Method of main process
     */
    public Rest(final T contextMain, final Map<String,String> settings, final Map<String,String> parameters, final String method) {
        // Fields are set before the Async call below, because sendRest and setRestResult read
        // them.
        this.contextMain = contextMain;
        this.method = method;
        this.settings = settings;
        this.parameters = parameters;

        (async = new Async<>(this)).execute("sendRest", "setRestResult", new Object[]{parameters.get("restMethod")});
    }

    /**
     * Messaging with http server
     *
     * @return response data, or "null" if the request failed
     */
    public String sendRest(final Object[] arguments) {
        // The literal string "null", not a null reference; callers get it on any failure or
        // non-200 status.
        String restResult = "null";

        try {
            // Values are not URL-encoded here, so callers must pass them ready to send. A missing
            // key becomes the text "null", and custom is appended as is, so it must begin with
            // '&'.
            final String postData = "version_code=" + settings.get("versionCode")
                    + "&key=" + settings.get("restKey")
                    + "&module=" + settings.get("restModule")
                    + "&" + settings.get("restSessionName") + "=" + settings.get("restSessionId")
                    + "&token=" + settings.get("restTokenCipher")
                    + "&method=" + parameters.get("restMethod")
                    + parameters.get("custom");

            final URL url = new URL(settings.get("restUrl"));
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Content-Length counts default-charset bytes while the body uses restEncoding, so
            // both encodings must give the same byte count.
            conn.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));

            final OutputStream os = conn.getOutputStream();
            // A missing restEncoding throws here; the catch below leaves the result "null".
            os.write(postData.getBytes(Objects.requireNonNull(settings.get("restEncoding"))));
            conn.connect();

            final int status = conn.getResponseCode();

            final ByteArrayOutputStream buf = new ByteArrayOutputStream();

            // Any status other than 200 leaves the result "null" and the body unread.
            if (status == HttpURLConnection.HTTP_OK){
                final InputStream is = conn.getInputStream();
                // Reads the response in 8 KB chunks until end of stream.
                final byte[] io = new byte[8192];
                int read;
                while ((read = is.read(io)) != -1) {
                    buf.write(io, 0, read);
                }

                restResult = new String(buf.toByteArray(), Objects.requireNonNull(settings.get("restEncoding")));
            }
        } catch (Exception e) {
            // Every failure is recorded and swallowed; nothing is rethrown to Async.
            Utility.setException(e);
        }

        Utility.d(restResult, "restResult");
        return restResult;
    }

    /**
     * The result of the execution of the background method is sent here. Calling method of main process with result parameter
     *
     * @param        arguments Arguments passed to the background method
     * @param        result Contains the result of the background method
     */
    public void setRestResult(final Object[] arguments, final Object result) {
        try {
            // The target must be a public method taking (Object[], Object); getMethod also finds
            // inherited public methods.
            final Method method = contextMain.getClass().getMethod(this.method, Object[].class, Object.class);
            method.invoke(contextMain, arguments, result);
        } catch (Throwable e) {
            // Errors, including those thrown inside the target method, are recorded and not
            // rethrown.
            Utility.setException(e);
        }
    }

    /**
     * Context of main process
     */
    private final T contextMain;

    /**
     * Method of main process
     */
    private final String method;

    /**
     * Request parameters
     */
    private final Map<String,String> parameters;

    /**
     * Settings data
     */
    private final Map<String,String> settings;
}
