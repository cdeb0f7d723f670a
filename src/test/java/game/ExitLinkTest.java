/*
 * Starts with a descriptor that carries a URL, so confirming exit in state 107 opens the link
 * screen, state 97, with its image loaded. The left soft key there clears DOGMIDlet.instance, and
 * the test waits until a platform request carrying the URL is recorded.
 */
package game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import unnamed.GameCanvas;

public class ExitLinkTest {
    private static final String URL = "http://localhost/more";

    @Test
    public void exitWithUrlShowsTheLinkScreenWhoseKeySixOpensTheUrl() {
        List<String> messages = Phone.platformRequests();
        Phone.title(Phone.SOFT_RIGHT, Phone.urlJad(URL));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(107);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(97);
        assertNotNull(GameCanvas.exitImage);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(DOGMIDlet.instance);
        Phone.waitFor("platformRequest", () -> messages.toString().contains(URL));
    }
}
