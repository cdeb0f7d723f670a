/*
 * Checks the start path: the MIDlet waits in state 100 for the sound question, soft-left answers
 * yes, and the title then shows its menu and plays music.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class StartTest {
    @Test
    public void introAsksForSoundThenTitlePlaysMusic() {
        GameCanvas game = Phone.start();
        assertEquals(100, GameCanvas.state);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(101);
        assertTrue(GameCanvas.soundOn);
        assertEquals("开始游戏", game.menuItems[0]);
        Phone.waitFor("title music", () -> Phone.musicState() == 400);
    }
}
