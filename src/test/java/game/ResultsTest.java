/*
 * Finishes level 1 and checks the results screen, state 111. Once the shown score has counted up
 * to the real score, fire saves and opens level select, state 110, with level 2 unlocked and
 * selected.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameCanvas;

public class ResultsTest {
    @Test
    public void theGoalShowsTheResultsWhoseSecondSelectSavesAndOpensTheNextLevel() throws Exception {
        GameCanvas game = Phone.play(Phone.title(Phone.SOFT_RIGHT), 1);
        Phone.hold(Phone.RIGHT);
        // The first coin makes the score non-zero, so the saved score byte is checked against a
        // real value.
        Phone.waitFor("first coin", () -> GameCanvas.score == 1);
        Phone.release(Phone.RIGHT);
        Phone.teleport(560, 224, 4);
        Phone.hold(Phone.RIGHT);
        Phone.waitState(111);
        Phone.release(Phone.RIGHT);
        int score = GameCanvas.score;
        Phone.waitFor("count up", () -> game.displayScore == score);
        Phone.press(Phone.FIRE);
        Phone.waitState(110);
        assertEquals(2, game.unlocked);
        assertEquals(1, game.menuIndex);
        RecordStore store = RecordStore.openRecordStore("DOG", false);
        // The record holds the unlocked count first and the score, cast to a byte, second.
        assertArrayEquals(new byte[] {2, (byte) score, 0, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();
    }
}
