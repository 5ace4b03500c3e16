/*
 * Stand-in for the app's server, which can't be had: a small working replacement written from
 * the app's calls (Rest, RequestMulti, photo and file addresses). It keeps users, sessions, keys,
 * dialogs, messages, files, photos, bans and reports in memory and listens on this machine.
 * It speaks the app's cipher format through the app's own Crypt and Utility.base64Encode.
 *
 * Run alone: mvn -q test-compile exec:java [-Dexec.args=PORT]   (default port: the one in restUrl)
 */
package server;

import com.melbenor.amessage.utility.Crypt;
import com.melbenor.amessage.utility.Utility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class Server {

    public static final int DEFAULT_PORT = 8765;

    public static class User {
        public String id, login, password, token, tokenCipher = "", rsaPrivate = "", rsaPublic = "", aes = "";
        public String name = "", photo = "", gender = "", dateBirth = "", city = "";
        public long online = now();
        public final Set<String> bans = new HashSet<>();
    }

    public static class Message {
        public String id, sender, recipient, type, content, link = "", secure;
        public boolean read;
        public long created = now();
        public final Set<String> hiddenFor = new HashSet<>();
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> sessions = new HashMap<>();
    /** Dialog key copies: "owner:other" to the owner's copy */
    public final Map<String, String> dialogKeys = new HashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** Reports: "reporter:reported" */
    public final List<String> abuses = new ArrayList<>();

    private final Crypt serverCrypt = new Crypt(null, "RSA");
    private final String serverKey;
    private final HttpServer http;
    private int lastId = 0;

    public Server(final int port) throws IOException {
        serverKey = (String) serverCrypt.generateKeys()[1];
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
    }

    public int start() {
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Server on http://localhost:" + server.start() + "/rest");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;

        try {
            final String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (exchange.getRequestMethod().equals("GET")) {
                final String[] path = exchange.getRequestURI().getPath().split("/");
                synchronized (this) {
                    reply = path.length > 2 ? files.get(path[2]) : null;
                }
                if (reply == null) {
                    status = 404;
                    reply = new byte[0];
                }
            } else {
                final Map<String, String> fields = new HashMap<>();
                final Map<String, byte[]> parts = new LinkedHashMap<>();
                final String type = exchange.getRequestHeaders().getFirst("Content-Type");
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                if (type != null && type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields, parts);
                } else {
                    for (final String pair : utf8(body).split("&")) {
                        final int at = pair.indexOf('=');
                        if (at > 0) fields.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                    }
                }
                synchronized (this) {
                    reply = call(fields, parts, base).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Throwable e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }

        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String utf8(final String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * Fields of text parts, and file parts by their names ("name" to bytes, "name.filename" to the
     * file's name in fields)
     */
    private static void parseMultipart(final String body, final String boundary, final Map<String, String> fields, final Map<String, byte[]> parts) {
        for (final String part : body.split("--" + boundary)) {
            final int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            final String headers = part.substring(0, headersEnd);
            final String content = part.substring(headersEnd + 4, part.length() - 2);
            final String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");

            if (headers.contains("filename=\"")) {
                parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                fields.put(name + ".filename", utf8(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")));
            } else {
                fields.put(name, utf8(content));
            }
        }
    }

    private String call(final Map<String, String> fields, final Map<String, byte[]> parts, final String base) throws Exception {
        final String method = String.valueOf(fields.get("method"));

        if (method.equals("get_server_key")) {
            return new JSONObject()
                    .put("server_key", serverKey)
                    .put("user_agreement", "Users of this server keep its rules and send nothing unlawful.")
                    .put("user_agreement_privacy", "This server keeps only what the app sends, in memory.")
                    .toString();
        }
        if (method.equals("get_authentication")) return authenticate(fields);

        final User me = users.get(sessions.get(fields.get("session")));
        if (me == null) return "authentication_error";
        me.online = now();
        final User other = users.get(fields.containsKey("recipient") ? fields.get("recipient") : fields.get("id"));

        switch (method) {
            case "save_profile_crypt":
                if (fields.containsKey("id")) {
                    dialogKeys.put(me.id + ":" + other.id, fields.get("aes_other_my"));
                    dialogKeys.put(other.id + ":" + me.id, fields.get("aes_other"));
                } else {
                    me.rsaPrivate = given(fields, "rsa_private", me.rsaPrivate);
                    me.rsaPublic = given(fields, "rsa_public", me.rsaPublic);
                    me.aes = given(fields, "aes", me.aes);
                    me.tokenCipher = given(fields, "token_cipher", me.tokenCipher);
                }
                break;
            case "prepare_crypt":
                return new JSONObject().put("id", other.id).put("login", other.login)
                        .put("aes_other", key(me, other)).put("rsa_public", other.rsaPublic).toString();
            case "get_dialogs":
                return dialogs(me).toString();
            case "delete_dialog":
                for (final Message message : messages) {
                    if (between(message, me, other)) message.hiddenFor.add(me.id);
                }
                break;
            case "get_dialog":
            case "update_dialog":
                return dialog(me, other, true).toString();
            case "send_message":
                if (parts.isEmpty()) {
                    addMessage(me, other, "text", fields.get("message"), fields.get("secure"));
                }
                for (final Map.Entry<String, byte[]> part : parts.entrySet()) {
                    final String fileName = fields.get(part.getKey() + ".filename");
                    final Message message = addMessage(me, other, "file", fileName, fields.get("secure"));
                    files.put(message.id, part.getValue());
                    message.link = base + "/file/" + message.id + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
                }
                return dialog(me, other, false).toString();
            case "set_ban":
                if (fields.get("mode").equals("ban")) me.bans.add(other.id); else me.bans.remove(other.id);
                break;
            case "send_abuse":
                abuses.add(me.id + ":" + other.id);
                break;
            case "search":
                return search(me, fields).toString();
            case "get_profile":
                return new JSONObject().put("login_id", me.login).put("name", me.name).put("photo", me.photo)
                        .put("gender", me.gender).put("date_birth", me.dateBirth).put("city", me.city).toString();
            case "save_profile":
                return saveProfile(me, fields).toString();
            case "upload_photo":
                final String photoId = String.valueOf(++lastId);
                files.put(photoId, parts.get("photo"));
                me.photo = base + "/photo/" + photoId;
                return me.photo;
            default:
                return new JSONObject().put("response", "0").toString();
        }
        return new JSONObject().put("response", "1").toString();
    }

    private static String given(final Map<String, String> fields, final String name, final String value) {
        final String newValue = fields.get(name);
        return newValue == null || newValue.equals("") ? value : newValue;
    }

    private String key(final User owner, final User other) {
        final String key = dialogKeys.get(owner.id + ":" + other.id);
        return key == null ? "" : key;
    }

    private static String hash(final String password) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (final byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String authenticate(final Map<String, String> fields) throws Exception {
        final String login = fields.get("login");
        final String password = serverCrypt.decrypt(fields.get("password"));
        final boolean register = "register".equals(fields.get("mode"));
        User user = null;
        for (final User known : users.values()) {
            if (known.login.equals(login)) user = known;
        }

        String token = "";
        if (register && user == null) {
            user = new User();
            user.id = String.valueOf(++lastId);
            user.login = login;
            user.password = hash(password);
            user.token = UUID.randomUUID().toString().replace("-", "");
            final Crypt tokenCrypt = new Crypt(null, "AES");
            tokenCrypt.setKeys(new Object[]{Utility.base64Encode(password.getBytes(StandardCharsets.UTF_8), ""), ""});
            user.tokenCipher = tokenCrypt.encrypt(user.token);
            users.put(user.id, user);

            final Crypt registration = new Crypt(null, "RSA");
            registration.setKeys(new Object[]{"", fields.get("rsa_public_reg")});
            token = registration.encrypt(user.tokenCipher);
        } else if (!register && user != null && user.password.equals(hash(password))) {
            token = user.tokenCipher;
        } else {
            user = null;
        }

        final String session = user == null ? "" : UUID.randomUUID().toString();
        if (user != null) sessions.put(session, user.id);

        final JSONObject reply = new JSONObject()
                .put("user_id", user == null ? "" : user.id)
                .put("mode", register ? "register" : "login")
                .put("token", token)
                .put("password", user == null ? "" : user.password)
                .put("session_id", session);
        if (!register) {
            reply.put("rsa_private", user == null ? "" : user.rsaPrivate)
                    .put("rsa_public", user == null ? "" : user.rsaPublic)
                    .put("aes", user == null ? "" : user.aes);
        }
        return reply.toString();
    }

    public synchronized Message addMessage(final User me, final User other, final String type, final String content, final String secure) {
        final Message message = new Message();
        message.id = String.valueOf(++lastId);
        message.sender = me.id;
        message.recipient = other.id;
        message.type = type;
        message.content = content;
        message.secure = secure == null ? "" : secure;
        messages.add(message);
        return message;
    }

    private static boolean between(final Message message, final User me, final User other) {
        return (message.sender.equals(me.id) && message.recipient.equals(other.id))
                || (message.sender.equals(other.id) && message.recipient.equals(me.id));
    }

    private static String html(final Message message) {
        return "<small>" + Utility.getDate(String.valueOf(message.created)) + "</small><br>" + message.content;
    }

    private static String displayName(final User user) {
        return user.name.equals("") ? user.login : user.name;
    }

    /**
     * The last message of each dialog not deleted by me, newest dialog first
     */
    private JSONObject dialogs(final User me) throws JSONException {
        final Map<String, Message> last = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            final Message message = messages.get(i);
            if (message.hiddenFor.contains(me.id)) continue;
            final String other = message.sender.equals(me.id) ? message.recipient : message.sender;
            if ((message.sender.equals(me.id) || message.recipient.equals(me.id)) && !last.containsKey(other)) {
                last.put(other, message);
            }
        }

        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, Message> entry : last.entrySet()) {
            final User other = users.get(entry.getKey());
            final Message message = entry.getValue();
            json.put(other.id, new JSONObject()
                    .put("sender", other.id)
                    .put("type", message.type)
                    .put("online", String.valueOf(other.online))
                    .put("read", message.recipient.equals(me.id) && !message.read ? "0" : "1")
                    .put("photo", other.photo)
                    .put("message", html(message))
                    .put("message_raw", message.content)
                    .put("message_aes", key(me, other))
                    .put("secure", message.secure));
        }
        return json;
    }

    /**
     * The dialog of me with other; when read, the messages to me become read after the reply
     */
    private JSONObject dialog(final User me, final User other, final boolean read) throws JSONException {
        final JSONObject list = new JSONObject();
        boolean unread = false;

        for (final Message message : messages) {
            if (!between(message, me, other) || message.hiddenFor.contains(me.id)) continue;
            unread |= !message.read;
            list.put(message.id, new JSONObject()
                    .put("type", message.type)
                    .put("link", message.link)
                    .put("read", message.read ? "1" : "0")
                    .put("initiator", message.sender.equals(me.id) ? "sender" : "recipient")
                    .put("message", html(message))
                    .put("message_raw", message.content)
                    .put("secure", message.secure));
            if (read && message.recipient.equals(me.id)) message.read = true;
        }

        return new JSONObject()
                .put("id", other.id)
                .put("mode", unread ? "unread" : "read")
                .put("interlocutor_name", displayName(other))
                .put("interlocutor_online", String.valueOf(other.online))
                .put("ban", me.bans.contains(other.id) ? "1" : "0")
                .put("sender_photo", me.photo)
                .put("recipient_photo", other.photo)
                .put("messages", list);
    }

    private JSONObject search(final User me, final Map<String, String> fields) throws JSONException {
        final String search = fields.get("search").toLowerCase(Locale.ROOT);
        final String city = fields.get("city");
        final String gender = fields.get("gender");
        final JSONObject json = new JSONObject();

        for (final User user : users.values()) {
            if (user == me) continue;
            if (!user.name.toLowerCase(Locale.ROOT).contains(search) && !user.login.toLowerCase(Locale.ROOT).contains(search)) continue;
            if (!city.equals("") && !user.city.equalsIgnoreCase(city)) continue;
            if (!gender.equals("") && !user.gender.equals(gender)) continue;
            json.put("user" + user.id, new JSONObject().put("id", user.id).put("name", displayName(user)));
        }
        return json;
    }

    private JSONObject saveProfile(final User me, final Map<String, String> fields) throws Exception {
        final String password = serverCrypt.decrypt(fields.get("password"));

        if (!password.equals("")) {
            final String tokenCipher = fields.get("token_cipher");
            if (!me.password.equals(hash(serverCrypt.decrypt(fields.get("password_old")))) || tokenCipher.equals("")) {
                return new JSONObject().put("response", "0");
            }
            me.password = hash(password);
            me.tokenCipher = tokenCipher;
        }
        me.name = fields.get("name");
        me.dateBirth = fields.get("date_birth");
        me.city = fields.get("city");
        me.gender = fields.get("gender");

        return new JSONObject().put("response", "1").put("token", me.tokenCipher).put("password", me.password)
                .put("name", me.name).put("date_birth", me.dateBirth).put("city", me.city).put("gender", me.gender);
    }
}
