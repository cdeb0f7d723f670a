/*
 * On level 1, holding RIGHT must collect a coin and scroll the map, leaving mapOffsetX negative
 * and screenX equal to posX plus that offset. Walking up then stops at y 192, and walking down
 * keeps the hero's bottom edge at or above y 288.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class MoveTest {
    @Test
    public void walkingCollectsCoinsScrollsTheMapAndStopsAtWalls() {
        Phone.play(Phone.title(Phone.SOFT_RIGHT), 1);
        assertEquals(0, GameCanvas.score);
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("first coin", () -> GameCanvas.score == 1);
        Phone.waitFor("scroll", () -> GameCanvas.mapOffsetX < 0);
        Phone.release(Phone.RIGHT);
        assertEquals(GameCanvas.hero.posX + GameCanvas.mapOffsetX, GameCanvas.hero.screenX);

        Phone.walk(Phone.UP, 20);
        assertEquals(192, GameCanvas.hero.posY);
        Phone.walk(Phone.DOWN, 30);
        assertTrue(GameCanvas.hero.posY + GameCanvas.hero.height <= 288);
    }
}
