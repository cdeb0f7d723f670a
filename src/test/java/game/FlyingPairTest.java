/*
 * On level 4 both flyers start dead. Setting frame to 240 makes the first one launch within 16
 * frames, at frame 256. The test then checks that it moves and is dead only once it lies outside
 * the screen by the margins asserted at the end.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.GameCanvas;

public class FlyingPairTest {
    @Test
    public void thePairLaunchesOnFrame256AndLeavesTheScreen() {
        GameCanvas game = Phone.play(Phone.title(Phone.SOFT_RIGHT), 4);
        assertEquals(4, GameCanvas.level);
        ActorSprite first = game.flyerA;
        assertTrue(!first.alive && !game.flyerB.alive);
        GameCanvas.frame = 240;
        Phone.waitFor("launch", () -> first.alive);
        // Allows up to two frames between the launch at frame & 255 == 0 and this check.
        assertTrue((GameCanvas.frame & 255) < 3);
        int startX = first.posX;
        Phone.waitFor("flown off", () -> !first.alive);
        assertTrue(first.posX != startX);
        // The margins are 30 px to the left and right and 20 px above and below the screen.
        assertTrue(first.screenX < -30 || first.screenX > GameCanvas.screenWidth + 30 || first.screenY < -20 || first.screenY > GameCanvas.screenHeight + 20);
    }
}
