/*
 * Drives the app through its authentication screen against the test server. Each test checks what
 * ends up in the saved settings, in the server's user and session tables and in the local
 * database. Every test starts with launch and then acts through register, authenticate or the
 * menu. Settings are read back through saved, which asks for every key at once. Exit and relaunch
 * check that a saved token skips the login screen and that an empty token brings the screen back.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;

import com.melbenor.amessage.storage.Database;
import com.melbenor.amessage.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import server.Server;

public class AuthenticationTest extends AppTest {

    /**
     * Passing an empty key array returns every stored setting, which is why the first-run test can
     * count them at 16.
     */
    private Map<String, String> saved() {
        return new Utility(app).getSettings(new String[0]);
    }

    @Test
    public void firstRunSavesDefaultSettings() {
        // Clearing and committing the settings preferences before launch makes this start a first
        // run, so the defaults get written.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        launch();
        final Map<String, String> settings = saved();
        assertEquals(string(R.string.restUrl), settings.get("restUrl"));
        assertEquals(string(R.string.notificationPeriod), settings.get("notificationPeriod"));
        assertEquals(string(R.string.restSessionName), settings.get("restSessionName"));
        // No token exists on first run, and the empty string is also what the exit test reads
        // back.
        assertEquals("", settings.get("restToken"));
        assertEquals(16, settings.size());
    }

    @Test
    public void startWithoutTokenShowsAuthenticationScreen() {
        launch();
        // The test polls before checking the fields, since the authentication screen appears some
        // time after launch.
        waitFor(() -> app.findViewById(R.id.login) != null);
        assertNotNull(app.findViewById(R.id.password));
        assertNotNull(app.findViewById(R.id.agreement));
        assertNotNull(app.findViewById(R.id.submit));
        assertNotNull(app.findViewById(R.id.register));
    }

    @Test
    public void registerSavesUserSettingsAndKeys() {
        launch();
        // An ampersand in the login checks that the name reaches the server and the local user
        // table unchanged.
        register("al&ice");
        // The first user registered on a fresh server gets id 1.
        final Server.User alice = server.users.get("1");
        assertEquals("al&ice", alice.login);
        final Map<String, String> settings = saved();
        assertEquals("1", settings.get("userId"));
        assertEquals(alice.token, settings.get("restToken"));
        assertEquals(alice.tokenCipher, settings.get("restTokenCipher"));
        assertEquals(alice.rsaPublic, settings.get("rsaPublic"));
        assertEquals(alice.aes, settings.get("aes"));
        assertTrue(server.sessions.containsKey(settings.get("restSessionId")));
        // A sync select with no callback returns its rows at once, keyed by position, so get(0) is
        // the first row.
        final LinkedHashMap users = (LinkedHashMap) Database.select(app, "user").execute(null, null, "sync");
        assertEquals("al&ice", ((LinkedHashMap) users.get(0)).get("login"));
    }

    @Test
    public void registerRefusesShortLoginAndUntickedAgreement() {
        launch();
        // A two-letter login is refused with the required toast.
        authenticate("al", "secret1", R.id.register);
        assertEquals(string(R.string.required), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ((EditText) app.findViewById(R.id.login)).setText("alice");
        // With a valid login left in place, this click leaves the agreement unticked, so the
        // second refusal comes from the agreement alone.
        app.findViewById(R.id.agreement).performClick();
        app.findViewById(R.id.register).performClick();
        assertEquals(string(R.string.required), ShadowToast.getTextOfLatestToast());
        settle();
        // Neither refused attempt may create a user on the server.
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void loginRestoresKeysAndRefusesWrongPassword() {
        launch();
        // Alice exists on the server while this device stays on the login screen, so both logins
        // below go through the same form.
        final Server.User alice = registerOther("alice");

        authenticate("alice", "wrong1", R.id.submit);
        waitFor(() -> string(R.string.authenticationError).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(app.findViewById(R.id.login));

        authenticate("alice", "secret1", R.id.submit);
        waitFor(this::onMenu);
        final Map<String, String> settings = saved();
        assertEquals(alice.token, settings.get("restToken"));
        assertEquals(alice.rsaPublic, settings.get("rsaPublic"));
        assertEquals(alice.aes, settings.get("aes"));
    }

    @Test
    public void agreementShowsServerTexts() {
        launch();
        waitFor(() -> app.findViewById(R.id.agreement) != null);
        app.findViewById(R.id.agreement).performClick();
        final String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.contains("Users of this server keep its rules"));
        assertTrue(message.contains("keeps only what the app sends"));
    }

    @Test
    public void savedTokenRestoresKeysSchedulesNoticeAndShowsMenu() {
        launch();
        register("alice");
        final String aes = saved().get("aes");
        // Restarting with the saved token must skip the login screen and leave the stored AES key
        // as it was.
        relaunchAtServer();
        waitFor(this::onMenu);
        assertNull(app.findViewById(R.id.login));
        assertEquals(aes, saved().get("aes"));
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The notice alarm repeats every 60000 ms, the default period that the settings screen
        // shows as 60 seconds.
        assertEquals(60000, shadowOf(alarms).getNextScheduledAlarm().interval);
    }

    @Test
    public void exitResetsSettingsAndNextStartAsksToLogIn() {
        launch();
        register("alice");
        menu(EXIT);
        // Exit takes effect after its confirmation: the token is cleared and the login screen
        // shown.
        confirm();
        assertNotNull(app.findViewById(R.id.login));
        assertEquals("", saved().get("restToken"));

        relaunchAtServer();
        waitFor(() -> app.findViewById(R.id.login) != null);
    }
}
