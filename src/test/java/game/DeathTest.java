/*
 * On level 1 the hero starts with timeLeft 2, and each death from walking into an enemy takes one.
 * The restart puts the hero at the saved point, 240,224. The third death, at timeLeft 0, leads to
 * state 102 with overImage loaded, and FIRE there returns to the title.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class DeathTest {
    /** Walks right until the hero dies, closing any dialog on the way. */
    private static void walkIntoTheEnemy() {
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("death", () -> GameCanvas.hero.action == 5 || GameCanvas.state == 14);
        Phone.release(Phone.RIGHT);
        // State 14 is a dialog met on the way; after closing it the method calls itself to keep
        // walking, once per dialog, until a death.
        if (GameCanvas.state == 14) {
            Phone.closeDialog();
            walkIntoTheEnemy();
        }
    }

    @Test
    public void enemiesKillAndTheHeroRestartsAtTheCheckpointUntilTheGameIsOver() {
        Phone.play(Phone.title(Phone.SOFT_RIGHT), 1);
        assertEquals(2, GameCanvas.timeLeft);
        walkIntoTheEnemy();
        Phone.waitFor("restart", () -> GameCanvas.hero.alive && GameCanvas.hero.action == 0);
        assertEquals(1, GameCanvas.timeLeft);
        assertEquals(240, GameCanvas.savedX);
        assertEquals(240, GameCanvas.hero.posX);
        assertEquals(224, GameCanvas.hero.posY);

        walkIntoTheEnemy();
        Phone.waitFor("restart", () -> GameCanvas.timeLeft == 0 && GameCanvas.hero.action == 0);
        walkIntoTheEnemy();
        Phone.waitState(102);
        assertTrue(GameCanvas.overImage != null);
        Phone.press(Phone.FIRE);
        Phone.waitState(101);
    }
}
