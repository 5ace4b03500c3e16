/*
 * Checks the Database query builder directly, then the encryption of the app's database file. A
 * query is built from a context and a table name, optionally narrowed with data, where and sort,
 * then run with execute. In sync mode execute returns the value itself; otherwise the value goes
 * to a named callback method on the context that asked. Receiver is such a context: it records
 * each value it gets and the thread it got it on.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import com.melbenor.amessage.storage.Database;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DatabaseTest extends AppTest {

    /** A context with the callbacks that background queries call */
    public static class Receiver extends ContextWrapper {
        /**
         * Every value handed to done, in arrival order.
         */
        public final List<Object> results = new ArrayList<>();
        /**
         * Thread of the latest callback, compared with the main looper's thread.
         */
        public Thread thread;

        public Receiver() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Its name matches the "done" callback name the background queries pass to execute; the
         * arguments are not kept.
         */
        public void done(Object result, Object[] arguments) {
            results.add(result);
            thread = Thread.currentThread();
        }
    }

    /**
     * Turns alternating keys and values into a map, e.g. map("login", "alice", "name", "Alice")
     * gives login=alice and name=Alice; an odd count throws on the missing value.
     */
    private static HashMap<String, String> map(String... pairs) {
        final HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void queriesRunSynchronouslyAndInBackground() {
        final Receiver context = new Receiver();
        final Object id = Database.insert(context, "user").data(map("login", "alice", "name", "Alice")).execute(null, null, "sync");
        // On an empty table the first insert returns row id 1 as a Long.
        assertEquals(1L, id);

        // Background mode: the value goes to the callback of the context that asked, on the main
        // thread, even when another context asks meanwhile
        final Receiver other = new Receiver();
        Database.insert(context, "user").data(map("login", "bob")).execute("done", null, null);
        // In "async" mode the call itself returns null, and the rows go to the done method of
        // other.
        assertNull(Database.select(other, "user").execute("done", null, "async"));
        waitFor(() -> context.results.size() == 1 && other.results.size() == 1);
        // The insert run with a null mode also reports by callback, here with the second row id.
        assertEquals(2L, context.results.get(0));
        assertEquals(Looper.getMainLooper().getThread(), context.thread);

        // Columns come in the order of their keys; where and sort narrow and order the rows
        LinkedHashMap rows = (LinkedHashMap) Database.select(context, "user").data(map("1", "login", "0", "name"))
                .where("login != ?", new String[]{"carol"}).sort("login DESC").execute(null, null, "sync");
        assertEquals(2, rows.size());
        // Key "0" maps to name and "1" to login, so name comes first; DESC puts bob ahead of
        // alice.
        assertEquals(new ArrayList<>(List.of("name", "login")), new ArrayList<>(((LinkedHashMap) rows.get(0)).keySet()));
        assertEquals("bob", ((LinkedHashMap) rows.get(0)).get("login"));

        // Update and delete return how many rows they changed.
        assertEquals(1, Database.update(context, "user").data(map("city", "Oslo")).where("login = ?", new String[]{"alice"}).execute(null, null, "sync"));
        assertEquals(1, Database.delete(context, "user").where("login = ?", new String[]{"bob"}).execute(null, null, "sync"));
        rows = (LinkedHashMap) Database.select(context, "user").execute(null, null, "sync");
        assertEquals(1, rows.size());
        assertEquals("Oslo", ((LinkedHashMap) rows.get(0)).get("city"));

        Database.printAllTables(context);
        // The dump logs each column as "name: value" under this tag, off the calling thread, so
        // the test polls for it.
        waitFor(() -> ShadowLog.getLogsForTag("AmessageInfo (Database shema) ").stream().anyMatch(log -> log.msg.equals("login: alice")));

        Database.queryRaw(context, "DELETE FROM user WHERE login = ?", new String[]{"alice"});
        // The raw statement has finished by the next line, so the table is already empty.
        assertTrue(((LinkedHashMap) Database.select(context, "user").execute(null, null, "sync")).isEmpty());
        Database.insert(context, "message").data(map("content", "x")).execute(null, null, "sync");
        // The message table held a row just before, so an empty select shows clear reached it.
        Database.clear(context);
        assertTrue(((LinkedHashMap) Database.select(context, "message").execute(null, null, "sync")).isEmpty());
    }

    @Test
    public void protectDatabaseEncryptsAndRestores() throws Exception {
        launch();
        register("alice");
        final File plain = app.getDatabasePath("database");
        final byte[] original = Files.readAllBytes(plain.toPath());

        app.protectDatabase("encrypt");
        final File cipher = app.getDatabasePath("database_crypt");
        assertFalse(plain.exists());
        // ISO-8859-1 maps each byte to one char, so the raw file can be searched for the login
        // text.
        assertFalse(new String(Files.readAllBytes(cipher.toPath()), StandardCharsets.ISO_8859_1).contains("alice"));

        app.protectDatabase("decrypt");
        assertFalse(cipher.exists());
        // Decryption must give the file back byte for byte and remove the encrypted copy.
        assertArrayEquals(original, Files.readAllBytes(plain.toPath()));
    }
}
