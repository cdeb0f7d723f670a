package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.GameCanvas;

public class MoreGamesTest {
    private static final String URL = "http://localhost/games";

    @Test
    public void entryOneOpensTheLinkScreenWhoseKeySixOpensTheUrlAndQuits() {
        List<String> messages = new CopyOnWriteArrayList<String>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        GameCanvas game = Phone.title(Phone.SOFT_RIGHT, Phone.urlJad(URL));
        Phone.press(Phone.DOWN);
        assertEquals(1, game.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitState(95);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(101);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(95);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(DOGMIDlet.instance);
        Phone.waitFor("platformRequest", () -> messages.toString().contains(URL));
    }
}
