/*
 * With a URL in the descriptor, menu entry 1 opens the link screen, state 95. The right soft key
 * returns to the title; the left one clears DOGMIDlet.instance, and the test waits until a
 * platform request carrying the URL is recorded.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import unnamed.GameCanvas;

public class MoreGamesTest {
    private static final String URL = "http://localhost/games";

    @Test
    public void entryOneOpensTheLinkScreenWhoseKeySixOpensTheUrlAndQuits() {
        List<String> messages = Phone.platformRequests();
        GameCanvas game = Phone.title(Phone.SOFT_RIGHT, Phone.urlJad(URL));
        Phone.press(Phone.DOWN);
        assertEquals(1, game.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitState(95);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(101);
        // A single DOWN again reaches entry 1, so the test expects the selection to be back at 0
        // after returning to the title.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(95);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(DOGMIDlet.instance);
        Phone.waitFor("platformRequest", () -> messages.toString().contains(URL));
    }
}
