/*
 * Plays level 5, takes a coin, then strikes the first sprite of Phone.sprites(13) until bossHp
 * reaches 0 or 150 seconds pass. Every strike that lands must take exactly one point and set
 * bossHit or won, and three must win. It then waits for state 103, returns to the title with FIRE
 * and reads the score back from record 1 of the "DOG" record store.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.GameCanvas;

public class BossTest {
    @Test
    public void threeHitsWinAndTheCreditsSaveTheScore() throws Exception {
        GameCanvas game = Phone.play(Phone.title(Phone.SOFT_RIGHT), 5);
        assertTrue(GameCanvas.bossActive);
        ActorSprite boss = Phone.sprites(13).get(0);
        // Taking a coin first gives a nonzero score for the later score > 0 check and for the
        // saved record.
        Phone.hold(Phone.UP);
        Phone.waitFor("a coin", () -> GameCanvas.score == 1);
        Phone.release(Phone.UP);
        int hits = 0;
        long end = System.currentTimeMillis() + 150000;
        while (GameCanvas.bossHp > 0 && System.currentTimeMillis() < end) {
            int hp = GameCanvas.bossHp;
            // Strikes down from just above the boss while it rests and can be hit.
            if (!GameCanvas.bossHit && (boss.action == 11 || boss.action == 6) && boss.posY >= 16 && GameCanvas.hero.alive) {
                // + binds tighter than &, so (posX + 8) & ~15 rounds to the nearest multiple of
                // 16: posX 100 gives 96 and 105 gives 112. The y is one 16-px row above the boss's
                // row.
                Phone.teleport(boss.posX + 8 & ~15, (boss.posY & ~15) - 16, 1);
                Phone.press(Phone.FIRE);
                Phone.frames(4);
                if (GameCanvas.bossHp < hp) {
                    ++hits;
                    assertEquals(hp - 1, GameCanvas.bossHp);
                    assertTrue(GameCanvas.bossHit || GameCanvas.won);
                }
                if (GameCanvas.bossHp > 0) {
                    // Steps back out of line with the boss but keeps it on screen: it only
                    // moves while it is drawn.
                    Phone.teleport(boss.posX & ~15, boss.posY >= 80 ? (boss.posY & ~15) - 64 : (boss.posY & ~15) + 96, 1);
                }
            }
            Phone.sleep(5);
        }
        assertEquals(3, hits);
        assertTrue(GameCanvas.won);
        Phone.waitState(103);
        assertTrue(game.pageLines.length > 0);
        int score = GameCanvas.score;
        assertTrue(score > 0);
        Phone.press(Phone.FIRE);
        Phone.waitState(101);
        RecordStore store = RecordStore.openRecordStore("DOG", false);
        // Byte 5 of record 1 must equal the score read at the credits.
        assertEquals(score, store.getRecord(1)[5]);
        store.closeRecordStore();
    }
}
