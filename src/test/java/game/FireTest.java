/*
 * On level 1, a short FIRE press at x 320 starts action 2, which carries the hero right and kills
 * the first enemy. Holding FIRE at x 416 starts action 3; after release, a bullet at x 416 or the
 * action-4 dash kills the second enemy.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.GameCanvas;

public class FireTest {
    @Test
    public void shortFireLungesAndLongFireDashesAndBothHitEnemies() {
        Phone.play(Phone.title(Phone.SOFT_RIGHT), 1);
        ActorSprite first = Phone.sprites(6).get(0);
        ActorSprite second = Phone.sprites(6).get(1);

        Phone.teleport(320, 224, 4);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.hero.action);
        Phone.waitFor("first enemy hit", () -> first.action == 5);
        assertTrue(GameCanvas.hero.alive);
        assertTrue(GameCanvas.hero.posX > 320);

        Phone.teleport(416, 224, 4);
        Phone.hold(Phone.FIRE);
        assertEquals(3, GameCanvas.hero.action);
        Phone.sleep(400);
        Phone.release(Phone.FIRE);
        // After release either the bullet is still alive or the hero is already in action 4, so
        // the test accepts both.
        assertTrue(GameCanvas.bullet.alive || GameCanvas.hero.action == 4);
        assertEquals(416, GameCanvas.bullet.posX);
        Phone.waitFor("second enemy hit", () -> second.action == 5);
        Phone.waitFor("dash end", () -> GameCanvas.hero.action == 0);
        assertTrue(GameCanvas.hero.alive);
        // The dash ends exactly 60 px right of where it began: 416 + 60 = 476.
        assertEquals(416 + 60, GameCanvas.hero.posX);
    }
}
