package com.melbenor.amessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthenticationTest extends AppTest {

    @Test
    public void startShowsAuthenticationScreen() {
        launch();
        waitFor(() -> app.findViewById(R.id.login) != null);
        assertNotNull(app.findViewById(R.id.register));
    }

    @Test
    public void registerShowsMenu() {
        launch();
        register("alice");
        assertEquals(1, server.users.size());
        assertTrue(onMenu());
    }
}
