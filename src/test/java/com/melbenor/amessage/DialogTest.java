/*
 * Exercises conversations from end to end: finding a user through search, writing, listing
 * dialogs, opening one, sending text and files, deleting, and banning or reporting. The helpers
 * build these flows from the shared test steps. conversation registers bob first and alice second,
 * so bob has id 1 and alice id 2, and leaves alice writing to bob. dialogKey rebuilds each owner's
 * copy of the dialog key from the server's tables. With it the tests can decrypt the content and
 * files the server holds and check that both owners reach the same plaintext.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melbenor.amessage.storage.Database;
import com.melbenor.amessage.utility.Crypt;
import com.melbenor.amessage.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import server.Server;

public class DialogTest extends AppTest {

    /** The dialog key as the owner's device opens it from what the server keeps */
    static Crypt dialogKey(Server server, Server.User owner, Server.User other) {
        // The owner's token, Base64-encoded, is the AES key that opens the RSA private key the
        // server keeps for that owner.
        final Crypt token = new Crypt(null, "AES");
        token.setKeys(new Object[]{Utility.base64Encode(owner.token.getBytes(), ""), ""});
        final Crypt rsa = new Crypt(null, "RSA");
        // The RSA pair is given as private key, then public key; the AES keys leave the second
        // slot empty.
        rsa.setKeys(new Object[]{token.decrypt(owner.rsaPrivate), owner.rsaPublic});
        final Crypt key = new Crypt(null, "AES");
        // Dialog keys are stored per owner under "ownerId:otherId", e.g. "1:2" for bob's copy when
        // bob is 1 and alice 2, and are opened with that owner's private key.
        key.setKeys(new Object[]{rsa.decrypt(server.dialogKeys.get(owner.id + ":" + other.id)), ""});
        return key;
    }

    /**
     * Returns the first non-editable text view whose text contains part, or null, so waitFor can
     * poll on it; edit fields are skipped so typed input never matches.
     */
    protected TextView containing(String part) {
        for (View view : views()) {
            if (view instanceof TextView && !(view instanceof android.widget.EditText) && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        }
        return null;
    }

    /** Writes to a user from the search and waits for the dialog list */
    protected void writeFromSearch(String name, String text) {
        menu(SEARCH);
        fields().get(0).setText(name);
        text(string(R.string.find)).performClick();
        // Waits until the found user is listed and the load text is gone.
        waitFor(() -> text(name) != null && text(string(R.string.load)) == null);
        text(name).performClick();
        fields().get(0).setText(text);
        // The ">" button sends.
        text(">").performClick();
        waitFor(() -> text(string(R.string.titleMessages)) != null);
    }

    /** Bob registers and leaves; Alice registers and writes to him */
    protected Server.User conversation(String text) {
        // Registration order fixes the ids: bob gets 1 and alice 2, and the device ends up logged
        // in as alice.
        launch();
        final Server.User bob = registerOther("bob");
        register("alice");
        writeFromSearch("bob", text);
        return bob;
    }

    protected void openDialog(String part) {
        waitFor(() -> containing(part) != null);
        ((View) containing(part).getParent()).performClick();
        // The send button appears once the dialog is open.
        waitFor(() -> text(">") != null);
    }

    protected void loginAs(String login) {
        menu(EXIT);
        confirm();
        relaunchAtServer();
        // The test users here all log in with the password secret1.
        authenticate(login, "secret1", R.id.submit);
        waitFor(this::onMenu);
    }

    @Test
    public void writeFromSearchMakesDialogKeyAndSendsEncryptedText() {
        final Server.User bob = conversation("Hello <b>Bob</b>");
        final Server.User alice = server.users.get("2");

        final Server.Message sent = server.messages.get(0);
        assertEquals(bob.id, sent.recipient);
        // Both owners' copies of the key open the same message, and the markup is gone: "Hello
        // <b>Bob</b>" arrives as "Hello Bob".
        assertEquals("Hello Bob", dialogKey(server, bob, alice).decrypt(sent.content));
        assertEquals("Hello Bob", dialogKey(server, alice, bob).decrypt(sent.content));

        // The local userMap table keeps the login of the user written to.
        final LinkedHashMap logins = (LinkedHashMap) Database.select(app, "userMap").execute(null, null, "sync");
        assertEquals("bob", ((LinkedHashMap) logins.get(0)).get("login"));
        final LinkedHashMap messages = (LinkedHashMap) Database.select(app, "message").execute(null, null, "sync");
        // The local copy of the message holds the same ciphertext the server has.
        assertEquals(sent.content, ((LinkedHashMap) messages.get(0)).get("content"));
    }

    @Test
    public void dialogListShowsEachInterlocutorWithDecryptedLastMessage() {
        launch();
        registerOther("bob");
        registerOther("carol");
        register("alice");
        writeFromSearch("bob", "Hi Bob");
        writeFromSearch("carol", "A long message for Carol that goes on past fifty characters");

        waitFor(() -> containing("Hi Bob") != null);
        // The Carol preview is cut short and ends with an ellipsis, and the raw ciphertext is
        // never shown as text.
        assertNotNull(containing("A long message for Carol that goes on past fifty …"));
        assertNull(containing(server.messages.get(0).content));
        // The row's first child is the online mark, drawn in #2cab47.
        final TextView online = (TextView) ((android.view.ViewGroup) containing("Hi Bob").getParent()).getChildAt(0);
        assertEquals(android.graphics.Color.parseColor("#2cab47"), online.getCurrentTextColor());
        // Alice's own latest message uses rectangle_violet_no_stroke here, while bob sees
        // rectangle_violet_plus for the incoming one after he logs in.
        assertEquals(R.drawable.rectangle_violet_no_stroke, shadowOf(containing("Hi Bob").getBackground()).getCreatedFromResId());
    }

    @Test
    public void deleteDialogEmptiesTheList() {
        conversation("Bye");
        waitFor(() -> text("-") != null);
        // The "-" button deletes the dialog after confirmation.
        text("-").performClick();
        confirm();
        waitFor(() -> text(string(R.string.noData)) != null);
        // On the server the message is only marked hidden for alice, id 2.
        assertTrue(server.messages.get(0).hiddenFor.contains("2"));
    }

    @Test
    public void openDialogShowsDecryptedMessagesAndUpdates() {
        conversation("Hello Bob");
        loginAs("bob");
        menu(DIALOGS);
        waitFor(() -> containing("Hello Bob") != null);
        assertEquals(R.drawable.rectangle_violet_plus, shadowOf(containing("Hello Bob").getBackground()).getCreatedFromResId());

        openDialog("Hello Bob");
        assertNotNull(text("alice"));
        assertNotNull(containing("Hello Bob"));
        // Opening the dialog marks the message read on the server.
        assertTrue(server.messages.get(0).read);

        // A new message shows at the next update, every 10 s
        final Server.User alice = server.users.get("2"), bob = server.users.get("1");
        // The new message is encrypted with alice's copy of the key, which bob's device still
        // decrypts, as both copies were shown to open the same text.
        server.addMessage(alice, bob, "text", dialogKey(server, alice, bob).encrypt("Are you there?"), "crypt");
        waitFor(() -> containing("Are you there?") != null);

        // Back from an open dialog returns to the dialog list.
        app.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        waitFor(() -> text(string(R.string.titleMessages)) != null);
    }

    @Test
    public void sendTextInDialog() {
        final Server.User bob = conversation("First");
        openDialog("First");

        // Whitespace alone sends nothing, so the server still holds one message.
        fields().get(0).setText("  ");
        text(">").performClick();
        settle();
        assertEquals(1, server.messages.size());

        fields().get(0).setText("Hi <i>there</i>");
        text(">").performClick();
        waitFor(() -> containing("Hi there") != null);
        // The second server message carries the new text with its tags stripped.
        assertEquals("Hi there", dialogKey(server, bob, server.users.get("2")).decrypt(server.messages.get(1).content));
        final LinkedHashMap messages = (LinkedHashMap) Database.select(app, "message").execute(null, null, "sync");
        assertEquals(2, messages.size());
    }

    @Test
    public void sendFilesAndDownloadOne() throws Exception {
        final Server.User bob = conversation("Files");
        openDialog("Files");

        // No permission yet: it is asked for, and the chooser opens once granted
        final View fileButton = findFileButton();
        fileButton.performClick();
        // The first click only asks for read access; the chooser opens from
        // onRequestPermissionsResult once access is granted.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.onRequestPermissionsResult(Amessage.FILE_SELECT, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        final Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;

        final File one = new File(app.getCacheDir(), "one file.txt");
        final File two = new File(app.getCacheDir(), "two.bin");
        Files.write(one.toPath(), "first file".getBytes(StandardCharsets.UTF_8));
        Files.write(two.toPath(), new byte[]{0, 1, 2, (byte) 255});
        // Two files go in one ClipData result, and the dialog shows the count 2 before sending.
        final ClipData clip = ClipData.newRawUri("", Uri.fromFile(one));
        clip.addItem(new ClipData.Item(Uri.fromFile(two)));
        final Intent files = new Intent();
        files.setClipData(clip);
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, files);
        assertNotNull(text("2"));

        text(">").performClick();
        // Sending has finished when the second file is listed and the send button is back.
        waitFor(() -> containing("two.bin") != null && text(">") != null);
        settle();

        final Crypt key = dialogKey(server, bob, server.users.get("2"));
        // The server keeps each file under its message's id, encrypted with the dialog key;
        // messages 1 and 2 follow the text message and hold the files in the order chosen.
        assertArrayEquals("first file".getBytes(StandardCharsets.UTF_8), key.decryptFile(new ByteArrayInputStream(server.files.get(server.messages.get(1).id))).readAllBytes());
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, key.decryptFile(new ByteArrayInputStream(server.files.get(server.messages.get(2).id))).readAllBytes());

        // Each file is kept under the id of its local message
        final LinkedHashMap messages = (LinkedHashMap) Database.select(app, "message").execute(null, null, "sync");
        // Rows 1 and 2 are the file messages, and each content is a local path that holds the
        // row's own _id after /message/2/.
        for (int row = 1; row <= 2; row++) {
            final LinkedHashMap message = (LinkedHashMap) messages.get(row);
            final String path = (String) message.get("content");
            assertTrue(path, path.contains("/message/2/" + message.get("_id") + "/"));
            assertTrue(path, new File(path).exists());
        }

        // Download: decrypted into the public Downloads folder
        containing("one file.txt").performClick();
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "one file.txt");
        waitFor(saved::exists);
        settle();
        assertEquals("first file", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // With the server stopped, a second download ends in the error toast.
        server.stop();
        containing("two.bin").performClick();
        waitFor(() -> string(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The file button is the one whose background was made from the file drawable; null if there
     * is none.
     */
    private View findFileButton() {
        for (View view : views()) {
            if (view instanceof android.widget.Button && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.file) return view;
        }
        return null;
    }

    @Test
    public void banUnbanAndReportAbuse() {
        conversation("Spam");
        openDialog("Spam");
        final Server.User alice = server.users.get("2");

        // The text view with empty text opens the dialog's popup menu; item 1 toggles the ban and
        // item 2 reports abuse.
        text("").performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        final PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        listener.onMenuItemClick(popup.getMenu().findItem(1));
        assertEquals(string(R.string.banSuccess), ShadowToast.getTextOfLatestToast());
        // After a ban the same item is retitled to unban.
        assertEquals(string(R.string.menuUnban), popup.getMenu().findItem(1).getTitle().toString());
        // The ban lands in alice's ban list as bob's id 1.
        waitFor(() -> alice.bans.contains("1"));

        listener.onMenuItemClick(popup.getMenu().findItem(1));
        assertEquals(string(R.string.banCancel), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !alice.bans.contains("1"));

        listener.onMenuItemClick(popup.getMenu().findItem(2));
        assertEquals(string(R.string.abuseSuccess), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !server.abuses.isEmpty());
        // The abuse is recorded as reporter id, then reported id: alice 2 and bob 1.
        assertEquals("2:1", server.abuses.get(0));
    }
}
