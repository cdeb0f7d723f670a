/*
 * Checks on level 3 that the blockers on rows 192 and 224 stop the hero, walking right from x 496,
 * with its right edge at x 528, while on row 256 it walks on past x 540.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class BlockerTest {
    @Test
    public void theRockAndTheBarrelStopTheHeroAndTheWayBelowIsFree() {
        Phone.play(Phone.title(Phone.SOFT_RIGHT), 3);
        int[] rows = {192, 224};
        for (int y : rows) {
            Phone.teleport(496, y, 4);
            Phone.walk(Phone.RIGHT, 10);
            // The hero's right edge halts at 528, so posX equals 528 minus its width; a 16-px-wide
            // hero would stop at 512.
            assertEquals(y + ": stopped by the blocker at x 528", 528 - GameCanvas.hero.width, GameCanvas.hero.posX);
        }
        Phone.teleport(496, 256, 4);
        Phone.walk(Phone.RIGHT, 10);
        assertTrue(GameCanvas.hero.posX > 540);
    }
}
