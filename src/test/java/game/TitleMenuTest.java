package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.GameCanvas;

public class TitleMenuTest {
    @Test
    public void answeringNoThenUpAndDownWrapAndSkipMoreGames() {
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
    }
}
