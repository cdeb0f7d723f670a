/*
 * On level 3, standing at x 208 moves the lever to action 1, drops the crusher (action 1) and
 * starts the shake. A hero at x 320 is then killed (action 5); the crusher lands at y 224, bounces
 * (action 2) and the shake stops. The restart puts both sprites back to action 0, with the crusher
 * at y 128.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.GameCanvas;

public class CrusherTest {
    @Test
    public void theSwitchDropsTheCrusherWhichShakesAndKillsTheHeroUnderIt() {
        Phone.play(Phone.title(Phone.SOFT_RIGHT), 3);
        ActorSprite lever = Phone.sprites(11).get(0);
        ActorSprite crusher = Phone.sprites(12).get(0);
        assertEquals(128, crusher.posY);
        Phone.teleport(208, 224, 4);
        Phone.waitFor("crusher falls", () -> crusher.action == 1);
        assertEquals(1, lever.action);
        assertTrue(GameCanvas.shaking);

        Phone.teleport(320, 224, 4);
        Phone.waitFor("hero crushed", () -> GameCanvas.hero.action == 5);
        Phone.waitFor("bounce", () -> crusher.action == 2);
        assertEquals(224, crusher.posY);
        assertTrue(!GameCanvas.shaking);
        Phone.waitFor("restart", () -> GameCanvas.hero.alive && GameCanvas.hero.action == 0);
        assertEquals(128, crusher.posY);
        assertEquals(0, crusher.action);
        assertEquals(0, lever.action);
    }
}
