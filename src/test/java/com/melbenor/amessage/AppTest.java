package com.melbenor.amessage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbenor.amessage.storage.Database;
import com.melbenor.amessage.utility.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.Server;

/**
 * Amessage as the manifest starts it, against the stubs/ server on a free port
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int DIALOGS = 0, SEARCH = 1, PROFILE = 2, SETTINGS = 3, INFO = 4, EXIT = 5;

    protected Server server;
    protected String restUrl;
    protected ActivityController<Amessage> controller;
    protected Amessage app;
    protected Resources res = RuntimeEnvironment.getApplication().getResources();

    @Before
    public void startServer() throws Exception {
        server = new Server(0);
        restUrl = "http://localhost:" + server.start() + "/rest";
        final Map<String, String> settings = new HashMap<>();
        for (String key : new String[]{"versionCode", "notificationPeriod", "restEncoding", "restKey", "restModule", "restSessionName"}) {
            settings.put(key, res.getString(res.getIdentifier(key, "string", "com.melbenor.amessage")));
        }
        for (String key : new String[]{"restSessionId", "restToken", "restTokenCipher", "userId", "storeToken", "rsaPrivate", "rsaPublic", "aes"}) {
            settings.put(key, "");
        }
        settings.put("notificationTime", "0");
        pointAtServer(settings);
    }

    /** Exit resets every setting to its default: the address goes back to restUrl's resource */
    protected void pointAtServer(Map<String, String> settings) {
        settings.put("restUrl", restUrl);
        new Utility(RuntimeEnvironment.getApplication()).setSettings(settings);
    }

    /** Starts the app again, pointed at the server after an Exit */
    protected void relaunchAtServer() {
        pointAtServer(new HashMap<>());
        controller.pause().stop().destroy();
        launch();
    }

    @After
    public void stopAll() {
        if (controller != null) controller.pause().stop().destroy();
        Database.close();
        server.stop();
    }

    protected Amessage launch() {
        controller = Robolectric.buildActivity(Amessage.class).setup();
        app = controller.get();
        return app;
    }

    protected void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the running requests finish */
    protected void settle() {
        final long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected List<View> views() {
        final List<View> all = new ArrayList<>();
        collect(app.getWindow().getDecorView(), all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    /** The shown TextView whose text is this, or null */
    protected TextView text(String text) {
        for (View view : views()) {
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    protected Spinner spinner() {
        return (Spinner) views().stream().filter(view -> view instanceof Spinner).findFirst().get();
    }

    protected List<EditText> fields() {
        final List<EditText> fields = new ArrayList<>();
        for (View view : views()) if (view instanceof EditText) fields.add((EditText) view);
        return fields;
    }

    protected String string(int id) {
        return res.getString(id);
    }

    protected boolean onMenu() {
        return app.findViewById(R.id.login) == null && text(string(R.string.appName)) != null;
    }

    protected void menu(int button) {
        final ViewGroup main = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) main.getChildAt(1)).getChildAt(button).performClick();
    }

    protected void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void authenticate(String login, String password, int button) {
        waitFor(() -> app.findViewById(R.id.login) != null);
        ((EditText) app.findViewById(R.id.login)).setText(login);
        ((EditText) app.findViewById(R.id.password)).setText(password);
        app.findViewById(R.id.agreement).performClick();
        app.findViewById(button).performClick();
    }

    /** Registers through the app and waits for the menu */
    protected void register(String login) {
        authenticate(login, "secret1", R.id.register);
        waitFor(this::onMenu);
        waitFor(() -> server.users.values().stream().noneMatch(user -> user.aes.isEmpty()));
    }

    /** Registers a user, logs out and starts again on the authentication screen */
    protected Server.User registerOther(String login) {
        register(login);
        menu(EXIT);
        confirm();
        relaunchAtServer();
        return server.users.get(String.valueOf(server.users.size()));
    }
}
