/*
 * Runs searches with name, city and gender filters and checks which users are listed. It also
 * checks that the screen keeps the last query after switching to another menu and back.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SearchTest extends AppTest {

    private void search(String name, String city, int gender) {
        fields().get(0).setText(name);
        fields().get(1).setText(city);
        spinner().setSelection(gender);
        text(string(R.string.find)).performClick();
        // The load text disappearing marks the reply as shown.
        waitFor(() -> text(string(R.string.load)) == null);
    }

    @Test
    public void searchFindsUsersByNameCityAndGender() {
        launch();
        registerOther("bob");
        registerOther("bobby");
        register("alice");
        server.users.get("1").city = "Paris";
        server.users.get("1").gender = "1";
        server.users.get("2").name = "Robert & Co";

        menu(SEARCH);
        // Matching ignores case, and a user whose name is set is listed by that name.
        search("BOB", "", 0);
        assertNotNull(text("bob"));
        assertNotNull(text("Robert & Co"));

        // The city match ignores case. Position 1 is gender code "1", which only user 1 has.
        search("bob", "paris", 1);
        assertNotNull(text("bob"));
        assertNull(text("Robert & Co"));

        search("& co", "", 0);
        assertNotNull(text("Robert & Co"));
        assertNull(text("bob"));

        // Position 2, Female, fits nobody, so the no-data text shows.
        search("bob", "", 2);
        assertNotNull(text(string(R.string.noData)));

        menu(DIALOGS);
        menu(SEARCH);
        assertEquals("bob", fields().get(0).getText().toString());
        assertEquals("Female", spinner().getSelectedItem());
    }
}
