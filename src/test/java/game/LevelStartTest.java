/*
 * Goes from the title through level select (110), the briefing (109) and states 13 and 14 to level
 * 1, with the hero at 48,224 and direction 4. After the dialog closes, input stays locked while a
 * type-5 sprite is alive, and the hero cannot walk. When the lock lifts, that sprite is dead and
 * walking moves the hero.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.GameCanvas;

public class LevelStartTest {
    @Test
    public void briefingSelectLoadsTheLevelAndTheOverlayUnlocksInput() {
        Phone.title(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(110);
        Phone.press(Phone.FIRE);
        Phone.waitState(109);
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        Phone.waitState(14);
        assertEquals(1, GameCanvas.level);
        assertEquals(48, GameCanvas.hero.posX);
        assertEquals(224, GameCanvas.hero.posY);
        assertEquals(4, GameCanvas.hero.direction);
        Phone.closeDialog();
        assertTrue(GameCanvas.inputLocked);
        ActorSprite overlay = null;
        // Keeps the last type-5 sprite from index 4 up; if none is found, the assert below throws
        // a NullPointerException.
        for (int k = 4; k < GameCanvas.spriteCount; ++k) {
            if (GameCanvas.sprites[k].type == 5) {
                overlay = GameCanvas.sprites[k];
            }
        }
        assertTrue(overlay.alive);
        Phone.walk(Phone.RIGHT, 3);
        assertEquals(48, GameCanvas.hero.posX);
        Phone.waitFor("start overlay", () -> !GameCanvas.inputLocked);
        assertTrue(!overlay.alive);
        Phone.walk(Phone.RIGHT, 3);
        assertTrue(GameCanvas.hero.posX > 48);
    }
}
