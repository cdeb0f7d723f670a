/*
 * On level 3, waits until the spikes' current frame has no attack box and places the hero on them;
 * the hero must then be alive while no attack box is set, and when it dies the frame must have
 * one.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.GameCanvas;

public class HazardTest {
    @Test
    public void spikesKillOnlyThroughTheirAttackBox() {
        Phone.play(Phone.title(Phone.SOFT_RIGHT), 3);
        ActorSprite spikes = Phone.sprites(8).get(0);
        Phone.waitFor("spikes down", () -> !spikes.frames[spikes.currentFrame].hasAttackBox);
        Phone.teleport(448, 224, 4);
        // The frame may have changed during the teleport, so the survival check applies only while
        // the attack box is still absent.
        if (!spikes.frames[spikes.currentFrame].hasAttackBox) {
            assertTrue(GameCanvas.hero.action != 5);
        }
        Phone.waitFor("spikes up", () -> GameCanvas.hero.action == 5);
        assertTrue(spikes.frames[spikes.currentFrame].hasAttackBox);
    }
}
