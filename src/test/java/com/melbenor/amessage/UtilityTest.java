/*
 * Runs under Robolectric and checks the following: Crypt's AES and RSA text ciphers and its file
 * streams, Async doing work off the main thread and passing the result back on it, the settings
 * store, and the mapping between gender texts and codes. Each test builds its own objects. Crypt
 * is always made with a null first argument, and idleUntil drives the main looper while background
 * work runs.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melbenor.amessage.utility.Async;
import com.melbenor.amessage.utility.Crypt;
import com.melbenor.amessage.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Crypt, Async and Utility: the rules the jobs rest on */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Sets the password as the first of the two keys and leaves the second empty.
     */
    private static Crypt aes(String key) {
        final Crypt crypt = new Crypt(null, "AES");
        crypt.setKeys(new Object[]{key, ""});
        return crypt;
    }

    @Test
    public void aesRoundTripsAndWrongKeyGivesEmpty() {
        final String cipher = aes("pw").encrypt("Привет & hello + bye");
        assertEquals("Привет & hello + bye", aes("pw").decrypt(cipher));
        // Ciphers use only letters, digits, _ and -, all unreserved in URLs, so they go into form
        // fields unescaped.
        assertTrue(cipher, cipher.matches("[A-Za-z0-9_-]+"));
        // The same text and key give a different cipher each time, so ciphers must be decrypted to
        // compare.
        assertNotEquals(cipher, aes("pw").encrypt("Привет & hello + bye"));
        // A wrong key, or input that is no cipher, decrypts to an empty string rather than
        // throwing.
        assertEquals("", aes("pw2").decrypt(cipher));
        assertEquals("", aes("pw").decrypt("not a cipher"));

        final Crypt generated = new Crypt(null, "AES");
        // generateKeys returns the new AES key first, and the same Crypt then encrypts with it.
        final String key = (String) generated.generateKeys()[0];
        assertEquals("text", aes(key).decrypt(generated.encrypt("text")));
    }

    @Test
    public void rsaCarriesTokenCipherInOneBlock() {
        final Crypt owner = new Crypt(null, "RSA");
        final Object[] keys = owner.generateKeys();
        final Crypt sender = new Crypt(null, "RSA");
        // The public key is second in the generated pair. A Crypt holding only that key can
        // encrypt, but it decrypts to empty.
        sender.setKeys(new Object[]{"", keys[1]});

        // Built as Server.authenticate builds a token cipher: AES under the base64 of the
        // password, over a 32-character token. RSA must carry this whole cipher.
        final String token = aes(Utility.base64Encode("secret1".getBytes(), "")).encrypt("0123456789abcdef0123456789abcdef");
        final String cipher = sender.encrypt(token);
        assertTrue(cipher.matches("[A-Za-z0-9_-]+"));
        assertEquals(token, owner.decrypt(cipher));
        assertEquals("", sender.decrypt(cipher));
    }

    @Test
    public void fileStreamsResetAndRoundTrip() throws Exception {
        final byte[] data = {0, 1, 2, 3, (byte) 200};
        final InputStream encrypted = aes("k").encryptFile(new ByteArrayInputStream(data));
        final byte[] first = encrypted.readAllBytes();
        // The encrypted stream supports reset, so a second read from the start gives the same
        // bytes.
        assertTrue(encrypted.markSupported());
        encrypted.reset();
        assertArrayEquals(first, encrypted.readAllBytes());
        assertArrayEquals(data, aes("k").decryptFile(new ByteArrayInputStream(first)).readAllBytes());
        // Unlike text decryption, a wrong key on a file stream throws.
        assertThrows(Exception.class, () -> aes("other").decryptFile(new ByteArrayInputStream(first)));
    }

    /** Background work with a result method, as Rest and Database use it */
    public static class Worker {
        /**
         * Counted down once work starts, so the cancel check can wait for that moment.
         */
        public final CountDownLatch ran = new CountDownLatch(1);
        public Thread workThread, resultThread;
        public Object result;

        /**
         * Async calls work and finished by the names passed to execute, with the same arguments
         * array.
         */
        public String work(Object[] arguments) {
            workThread = Thread.currentThread();
            ran.countDown();
            return "done " + arguments[0];
        }

        public void finished(Object[] arguments, Object result) {
            resultThread = Thread.currentThread();
            this.result = result;
        }
    }

    /**
     * Runs up to 500 rounds of 10 ms, about five seconds. On timeout it just returns and the
     * asserts after it fail.
     */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void asyncHandsResultToMainThreadUnlessCancelled() throws Exception {
        final Worker worker = new Worker();
        // execute is called off the main thread, yet the result must still arrive on the main
        // looper's thread.
        final Thread background = new Thread(() -> new Async<>(worker).execute("work", "finished", new Object[]{"a"}));
        background.start();
        background.join();
        idleUntil(() -> worker.result != null);
        assertEquals("done a", worker.result);
        assertNotEquals(Looper.getMainLooper().getThread(), worker.workThread);
        assertEquals(Looper.getMainLooper().getThread(), worker.resultThread);

        final Worker cancelled = new Worker();
        final Async<Worker> async = new Async<>(cancelled);
        async.execute("work", "finished", new Object[]{"b"});
        // Cancelling right after execute still lets the work run. The sleep then gives it time to
        // end and post, and after idling, finished must not have set a result.
        async.cancel(true);
        assertTrue(cancelled.ran.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, cancelled.result);
    }

    @Test
    public void settingsMergeAndLast() {
        final Utility utility = new Utility(RuntimeEnvironment.getApplication());
        // A fresh app starts with no settings.
        assertTrue(utility.getSettings(new String[0]).isEmpty());
        utility.setSettings(Map.of("restUrl", "http://a", "userId", "1"));
        // setSettings merges new keys into the stored ones, where later values win, and returns
        // the whole map.
        final Map<String, String> all = utility.setSettings(Map.of("userId", "2"));
        assertEquals(Map.of("restUrl", "http://a", "userId", "2"), all);
        // A new Utility reads the stored values, and a key list limits the reply to those keys.
        assertEquals(Map.of("userId", "2"), new Utility(RuntimeEnvironment.getApplication()).getSettings(new String[]{"userId"}));
    }

    @Test
    public void genderTextsAndCodes() {
        final Utility utility = new Utility(RuntimeEnvironment.getApplication());
        // The first list entry means no gender and maps to the empty code both ways.
        final String none = utility.getGenderList().get(0);
        assertEquals("", utility.transformGender(none, true));
        assertEquals("", utility.transformGender("", false));
        for (String text : utility.getGenderList().subList(1, utility.getGenderList().size())) {
            // Every other text must give a nonempty code that maps back to the same text.
            final String code = utility.transformGender(text, true);
            assertTrue(code.length() > 0);
            assertEquals(text, utility.transformGender(code, false));
        }
    }
}
