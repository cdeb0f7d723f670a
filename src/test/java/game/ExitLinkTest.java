package game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.GameCanvas;

public class ExitLinkTest {
    private static final String URL = "http://localhost/more";

    @Test
    public void exitWithUrlShowsTheLinkScreenWhoseKeySixOpensTheUrl() {
        List<String> messages = new CopyOnWriteArrayList<String>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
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
