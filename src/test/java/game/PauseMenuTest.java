/*
 * Plays level 1 and tests both ways into the pause menu, state 18. The platform hideNotify first
 * moves play to state 99, where fire opens the menu. Soft-left opens it straight from play, state
 * 11. Each resume must restart the music, and each menu entry must open its own screen and come
 * back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class PauseMenuTest {
    @Test
    public void keySixAndThePlatformPauseOpenThePauseMenuWhoseEntriesWork() {
        GameCanvas game = Phone.play(Phone.title(Phone.SOFT_LEFT), 1);
        Phone.waitFor("level music", () -> Phone.musicState() == 400);
        // Calls the canvas's platform pause hook directly, as the device does when the MIDlet is
        // hidden.
        game.hideNotify();
        assertEquals(99, GameCanvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(18, GameCanvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(11, GameCanvas.state);
        Phone.waitFor("music again", () -> Phone.musicState() == 400);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(18, GameCanvas.state);
        assertEquals(5, game.menuItems.length);
        // Music state 400 means playing, so opening the menu has stopped the music.
        assertTrue(Phone.musicState() != 400);
        Phone.press(Phone.FIRE);
        assertEquals(11, GameCanvas.state);
        Phone.waitFor("music again", () -> Phone.musicState() == 400);

        Phone.press(Phone.SOFT_LEFT);
        int[] screens = {104, 105, 106};
        for (int screen : screens) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitState(screen);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitState(18);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(107);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(18);
        // After coming back from screen 107, one up press must land on entry 4, which opens 107
        // again. Soft-left there goes to the title, state 101.
        Phone.press(Phone.UP);
        assertEquals(4, game.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitState(107);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(101);
    }
}
