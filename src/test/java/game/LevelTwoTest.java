/*
 * On level 2 the rain image is loaded. The hero starts at 160,224 with the saved point moved to
 * 48,224, and walking up drowns it: the trail sprite is alive, the restart takes one of timeLeft
 * and returns the hero to x 48. Standing at 240,176, the hero then stays alive while the trail
 * appears again near the patroller.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class LevelTwoTest {
    @Test
    public void rainPuddlesKillAndThePatrollerLeavesTrails() {
        Phone.play(Phone.title(Phone.SOFT_RIGHT), 2);
        assertEquals(2, GameCanvas.level);
        assertNotNull(GameCanvas.rainImage);

        Phone.teleport(160, 224, 3);
        // Moving the saved point first gives the restart a known x to assert against.
        GameCanvas.savedX = 48;
        GameCanvas.savedY = 224;
        Phone.hold(Phone.UP);
        Phone.waitFor("drowned", () -> !GameCanvas.hero.alive);
        Phone.release(Phone.UP);
        assertTrue(GameCanvas.trail.alive);
        Phone.waitFor("restart", () -> GameCanvas.hero.alive);
        assertEquals(1, GameCanvas.timeLeft);
        assertEquals(48, GameCanvas.hero.posX);

        Phone.teleport(240, 176, 4);
        Phone.waitFor("trail", () -> GameCanvas.trail.alive);
        assertTrue(GameCanvas.hero.alive);
        // The patroller runs a 48 px square from 296,200; its trail starts where it turns.
        int x = GameCanvas.trail.posX;
        int y = GameCanvas.trail.posY;
        // The bounds are the 48-px square plus 6 px on each side: 296 - 6 = 290 to 296 + 48 + 6 =
        // 350, and 200 - 6 = 194 to 254.
        assertTrue(x + "," + y, x >= 290 && x <= 350 && y >= 194 && y <= 254);
    }
}
