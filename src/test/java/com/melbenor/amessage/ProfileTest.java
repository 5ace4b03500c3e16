/*
 * Exercises the profile screen against the test server. openProfile puts data on the server's user
 * before the screen opens, and the tests read the fields, pick a birth date, save changes with a
 * password change, and upload a photo. The tests rely on the field order 0 name, 1 birth date, 2
 * city, 3 new password, 4 old password. Server-side effects are checked on the user object that
 * openProfile returns.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.melbenor.amessage.storage.Database;
import com.melbenor.amessage.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;

import server.Server;

public class ProfileTest extends AppTest {

    /**
     * The data is set before the profile menu opens, so the screen has to load it from the server.
     * Waiting until a view shows the login marks that load as done.
     */
    private Server.User openProfile() {
        launch();
        register("alice");
        final Server.User alice = server.users.get("1");
        alice.name = "Alice A";
        alice.city = "Oslo";
        // Gender code "2" is expected to show as Female in the spinner.
        alice.gender = "2";
        alice.dateBirth = "01.02.2000";
        menu(PROFILE);
        waitFor(() -> text("alice") != null);
        return alice;
    }

    @Test
    public void profileShowsDataAndPicksDate() {
        openProfile();
        final List<EditText> fields = fields();
        assertEquals("Alice A", fields.get(0).getText().toString());
        assertEquals("01.02.2000", fields.get(1).getText().toString());
        assertEquals("Oslo", fields.get(2).getText().toString());
        assertEquals("Female", spinner().getSelectedItem());

        fields.get(1).performClick();
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the field must read 17.05.1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted date callback before the field is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("17.05.1990", fields.get(1).getText().toString());
    }

    @Test
    public void saveProfileChangesPasswordAndData() {
        final Server.User alice = openProfile();
        final String oldCipher = alice.tokenCipher;
        List<EditText> fields = fields();
        // The &, = and + must survive form encoding on the way to the server and come back
        // unchanged.
        fields.get(0).setText("Alice & B=1+");
        fields.get(2).setText("Bergen");
        // Spinner position 1 is expected to be saved as gender code "1".
        spinner().setSelection(1);
        fields.get(3).setText("newsecret");
        // A wrong old password must be refused with the required toast and leave the server's
        // token cipher as it was.
        fields.get(4).setText("wrong1");
        text(string(R.string.save)).performClick();
        waitFor(() -> string(R.string.required).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(oldCipher, alice.tokenCipher);

        fields.get(3).setText("newsecret");
        fields.get(4).setText("secret1");
        text(string(R.string.save)).performClick();
        // With the right old password the save succeeds. The server then holds a new token cipher,
        // the app keeps that same cipher in its settings, and it keeps the new city in its local
        // user table.
        waitFor(() -> string(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals("Alice & B=1+", alice.name);
        assertEquals("1", alice.gender);
        assertNotEquals(oldCipher, alice.tokenCipher);
        assertEquals(alice.tokenCipher, new Utility(app).getSettings(new String[0]).get("restTokenCipher"));
        final LinkedHashMap user = (LinkedHashMap) ((LinkedHashMap) Database.select(app, "user").execute(null, null, "sync")).get(0);
        assertEquals("Bergen", user.get("city"));

        // The token opens with the new password
        menu(EXIT);
        confirm();
        relaunchAtServer();
        authenticate("alice", "newsecret", R.id.submit);
        waitFor(this::onMenu);
    }

    @Test
    public void profilePhotoUploadsImagesOnly() throws Exception {
        final Server.User alice = openProfile();
        // The profile picture is taken to be the first ImageView on the screen.
        final ImageView photo = (ImageView) views().stream().filter(view -> view instanceof ImageView).findFirst().get();
        photo.performClick();
        // The first click only asks for storage permission. Granting it in the shadow does not
        // call the activity back, so the result is handed to onRequestPermissionsResult directly.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.onRequestPermissionsResult(Amessage.FILE_SELECT_PHOTO, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        final File text = new File(app.getCacheDir(), "me.txt");
        Files.write(text.toPath(), new byte[]{1});
        // A one-byte file is not an image, so the picked result must end in the error toast.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(string(R.string.error), ShadowToast.getTextOfLatestToast());

        final byte[] png = Files.readAllBytes(new File("res/drawable/oval.png").toPath());
        final File image = new File(app.getCacheDir(), "me.png");
        Files.write(image.toPath(), png);
        photo.performClick();
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> !alice.photo.equals(""));
        // The server stores the upload under the last segment of the photo address, so the stored
        // bytes are looked up by that id and must equal the PNG.
        assertArrayEquals(png, server.files.get(alice.photo.substring(alice.photo.lastIndexOf('/') + 1)));
        // Display is done only once the downloaded picture is set as a rounded bitmap.
        waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable && ((RoundedBitmapDrawable) photo.getDrawable()).getBitmap() != null);
    }
}
