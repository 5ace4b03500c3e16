/*
 * Checks the main menu, the screens reached from it once alice is registered, and how failed
 * requests are shown. Each test launches, registers and opens a screen through menu. The settings
 * test traces how the notification period entered in seconds is saved in milliseconds. The failure
 * tests stop the server, drop its sessions or point the app at a server that answers with HTML
 * before a menu request.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melbenor.amessage.utility.Utility;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MenuTest extends AppTest {

    @Test
    public void menuShowsTitleAndSixButtons() {
        launch();
        register("alice");
        // The main layout is the content view's first child, and its second child holds the menu
        // buttons.
        final ViewGroup main = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        final ViewGroup buttons = (ViewGroup) main.getChildAt(1);
        // Expected icons in on-screen order.
        final int[] icons = {R.drawable.dialogs, R.drawable.search, R.drawable.profile, R.drawable.settings, R.drawable.info, R.drawable.exit};
        assertEquals(icons.length, buttons.getChildCount());
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], shadowOf(buttons.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        assertNotNull(text(string(R.string.appName)));
    }

    private void saveSettings(String url, String period) {
        final List<EditText> fields = fields();
        fields.get(0).setText(url);
        fields.get(1).setText(period);
        text(string(R.string.save)).performClick();
    }

    @Test
    public void settingsSaveAddressAndPeriod() {
        launch();
        register("alice");
        menu(SETTINGS);
        // The period is shown in seconds but stored in milliseconds, as the save below shows with
        // 5 becoming 5000.
        assertEquals(restUrl, fields().get(0).getText().toString());
        assertEquals("60", fields().get(1).getText().toString());

        // An empty period is refused, and so is the two-letter address "ab".
        saveSettings(restUrl, "");
        assertEquals(string(R.string.required), ShadowToast.getTextOfLatestToast());
        saveSettings("ab", "5");
        assertEquals(string(R.string.required), ShadowToast.getTextOfLatestToast());

        // An empty address is accepted; the stored value is then the restUrl resource, and the
        // field reads back empty.
        saveSettings("", "5");
        assertEquals(string(R.string.success), ShadowToast.getTextOfLatestToast());
        final Map<String, String> settings = new Utility(app).getSettings(new String[]{"restUrl", "notificationPeriod"});
        assertEquals(string(R.string.restUrl), settings.get("restUrl"));
        // The 5 seconds entered are stored as 5000 ms.
        assertEquals("5000", settings.get("notificationPeriod"));

        menu(SETTINGS);
        assertEquals("", fields().get(0).getText().toString());
        assertEquals("5", fields().get(1).getText().toString());
    }

    @Test
    public void infoShowsYearSloganAndAgreement() {
        launch();
        register("alice");
        menu(INFO);
        // The title joins the app name, " (c) " and the current year.
        assertNotNull(text(string(R.string.appName) + " (c) " + Calendar.getInstance().get(Calendar.YEAR)));
        assertNotNull(text(string(R.string.aboutSlogan)));
        text(string(R.string.agreement)).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Users of this server"));
    }

    @Test
    public void backKeyWaitsReturnsToMenuAndFinishes() {
        launch();
        register("alice");
        menu(DIALOGS);
        app.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // While the dialog list is still loading, back only shows the wait toast.
        assertEquals(string(R.string.wait), ShadowToast.getTextOfLatestToast());

        waitFor(() -> text(string(R.string.noData)) != null);
        app.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Once the list is shown, back returns to the menu, as it does from the profile.
        assertTrue(onMenu());
        menu(PROFILE);
        waitFor(() -> text("alice") != null);
        app.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(onMenu());

        app.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Back on the menu itself finishes the activity.
        assertTrue(app.isFinishing());
    }

    @Test
    public void failedRequestShowsNoInternetAndMenu() {
        launch();
        register("alice");
        // With the server stopped the request cannot connect, so the app shows noInternet and
        // returns to the menu.
        server.stop();
        menu(DIALOGS);
        waitFor(() -> string(R.string.noInternet).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(onMenu());
    }

    @Test
    public void authenticationErrorLogsOut() {
        launch();
        register("alice");
        // Dropping all sessions makes the server answer with an authentication error, which logs
        // the app out and clears the token.
        server.sessions.clear();
        menu(DIALOGS);
        waitFor(() -> app.findViewById(R.id.login) != null);
        assertEquals(string(R.string.authenticationError), ShadowToast.getTextOfLatestToast());
        assertEquals("", new Utility(app).getSettings(new String[0]).get("restToken"));
    }

    @Test
    public void malformedReplyShowsErrorAndMenu() throws Exception {
        // Port 0 lets the system pick a free port; every request gets a 200 reply carrying HTML
        // instead of data the app can read.
        final HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        broken.createContext("/", exchange -> {
            final byte[] reply = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        broken.start();
        try {
            launch();
            register("alice");
            menu(SETTINGS);
            // Points the saved address at the HTML server, so the next menu request reads its
            // reply.
            saveSettings("http://localhost:" + broken.getAddress().getPort() + "/rest", "60");
            menu(DIALOGS);
            waitFor(() -> string(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(onMenu());
        } finally {
            // Stopped with no delay, whatever the test outcome.
            broken.stop(0);
        }
    }
}
