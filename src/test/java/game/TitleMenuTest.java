/*
 * Answers no to sound, then checks the title menu's six entries. The cursor wraps at both ends,
 * and down from 0 lands on 2. Entry 1 is skipped both by the arrows and by the number keys 8 and
 * 4.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.GameCanvas;

public class TitleMenuTest {
    @Test
    public void answeringNoThenUpAndDownWrapAndSkipMoreGamesAlsoByNumberKeys() {
        GameCanvas game = Phone.title(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.soundOn);
        assertEquals(6, game.menuItems.length);
        Phone.press(Phone.DOWN);
        assertEquals(2, game.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(0, game.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(5, game.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.menuIndex);
        Phone.press(Phone.NUM8);
        assertEquals(2, game.menuIndex);
        Phone.press(Phone.NUM4);
        assertEquals(0, game.menuIndex);
    }
}
