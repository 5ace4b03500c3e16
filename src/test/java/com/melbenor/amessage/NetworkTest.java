/*
 * Calls the network layer directly, without going through any screen. Rest takes a caller, the
 * saved settings, the request parameters and a callback name. It hands the method name and the
 * reply string to that method, which Caller records. RequestMulti builds a multipart form from
 * fields and file parts and returns the response body from finish.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melbenor.amessage.network.RequestMulti;
import com.melbenor.amessage.network.Rest;
import com.melbenor.amessage.utility.Utility;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class NetworkTest extends AppTest {

    /** Takes the reply of a Rest call */
    public static class Caller {
        /**
         * Arguments of the call; the first is the rest method name.
         */
        public Object[] arguments;
        public String reply;

        public void done(Object[] arguments, Object reply) {
            this.arguments = arguments;
            // The reply comes as an Object and is kept as a string; the call helper polls until it
            // is set.
            this.reply = (String) reply;
        }
    }

    private Caller call(String method, String custom) {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("restMethod", method);
        parameters.put("custom", custom);
        final Caller caller = new Caller();
        // The constructor starts the request, and the reply arrives at the caller's done method.
        new Rest<>(caller, new Utility(RuntimeEnvironment.getApplication()).getSettings(new String[0]), parameters, "done");
        waitFor(() -> caller.reply != null);
        return caller;
    }

    @Test
    public void restPostsSettingsAndHandsReplyToCaller() throws Exception {
        // The custom string goes in the parameters as given, here "&l=en".
        Caller caller = call("get_server_key", "&l=en");
        assertEquals("get_server_key", caller.arguments[0]);
        // The server key reply holds a string of more than 200 characters.
        assertTrue(new JSONObject(caller.reply).getString("server_key").length() > 200);

        // Without a session the server refuses; without a server the reply is "null"
        assertEquals("authentication_error", call("get_dialogs", "").reply);
        server.stop();
        // Here the reply is the text "null", not a null reference, so the polling still ends.
        assertEquals("null", call("get_server_key", "").reply);
    }

    @Test
    public void requestMultiSendsPartsAndThrowsOnErrorStatus() throws Exception {
        final HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Echoes the request body back, with 200 for /ok and 404 for any other path.
        echo.createContext("/", exchange -> {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        final String base = "http://localhost:" + echo.getAddress().getPort();
        try {
            final RequestMulti ok = new RequestMulti(base + "/ok", "UTF-8");
            ok.addFormField("method", "upload_photo");
            ok.addFilePart("photo", new ByteArrayInputStream("bytes".getBytes()), "me.png");
            final String reply = ok.finish();
            // The echoed body shows the form field and the file part with its filename header.
            assertTrue(reply.contains("name=\"method\"") && reply.contains("upload_photo"));
            assertTrue(reply.contains("name=\"photo\"; filename=\"me.png\"") && reply.contains("bytes"));

            final RequestMulti missing = new RequestMulti(base + "/missing", "UTF-8");
            missing.addFormField("method", "upload_photo");
            // A 404 status makes finish throw an IOException.
            assertThrows(IOException.class, missing::finish);
        } finally {
            echo.stop(0);
        }
    }
}
