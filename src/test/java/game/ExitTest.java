/*
 * From the title, UP takes the selection from entry 0 to entry 5, and FIRE opens the two-line
 * question in state 107. The right soft key goes back to the title; the second time the left soft
 * key quits and leaves DOGMIDlet.instance null.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.GameCanvas;

public class ExitTest {
    @Test
    public void exitAsksThenKeySevenGoesBackAndKeySixQuits() {
        GameCanvas game = Phone.title(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        assertEquals(5, game.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitState(107);
        Phone.waitFor("exit question", () -> game.pageLines != null);
        assertEquals(2, game.pageLines.length);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(101);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(107);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(DOGMIDlet.instance);
    }
}
