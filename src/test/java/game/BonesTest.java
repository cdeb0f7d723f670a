/*
 * Plays levels 1 to 5 in turn and counts the sprites from Phone.sprites(2) whose spriteId is 6;
 * each level must hold exactly 100 of them.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.GameCanvas;

public class BonesTest {
    @Test
    public void everyLevelSpawnsBonesWorthExactlyTheTopMedal() {
        GameCanvas game = Phone.title(Phone.SOFT_RIGHT);
        for (int level = 1; level <= 5; ++level) {
            Phone.play(game, level);
            int bones = 0;
            for (ActorSprite pickup : Phone.sprites(2)) {
                if (pickup.spriteId == 6) {
                    ++bones;
                }
            }
            assertEquals("level " + level, 100, bones);
            // Leaves the level through state 107 back to the title, state 101, so that the next
            // Phone.play starts from the title.
            Phone.press(Phone.SOFT_LEFT);
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
            Phone.waitState(107);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitState(101);
        }
    }
}
