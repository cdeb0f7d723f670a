/*
 * Puts the hero on level 3's first type-9 sprite and checks its timing. The hero must stay alive
 * for trapDelay less one second after the raft starts carrying him. He dies only once trapDelay
 * has passed since trapTime, the trail stays alive, and the restart leaves timeLeft at 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.GameCanvas;

public class TrapTest {
    @Test
    public void theRaftKeepsTheHeroAboveTheWaterUntilTrapDelayPasses() {
        Phone.play(Phone.title(Phone.SOFT_RIGHT), 3);
        ActorSprite raft = Phone.sprites(9).get(0);
        Phone.teleport(128, 224, 4);
        Phone.walk(Phone.RIGHT, 2);
        assertTrue(GameCanvas.hero.posX + 12 >= 144);
        Phone.waitFor("raft carries the hero", () -> raft.action == 2);
        Phone.sleep(GameCanvas.trapDelay - 1000);
        assertTrue(GameCanvas.hero.alive);
        Phone.waitFor("raft sinks", () -> !GameCanvas.hero.alive);
        assertTrue(System.currentTimeMillis() - GameCanvas.trapTime >= GameCanvas.trapDelay);
        assertTrue(GameCanvas.trail.alive);
        Phone.waitFor("restart", () -> GameCanvas.hero.alive);
        assertEquals(1, GameCanvas.timeLeft);
    }
}
