/*
 * Walks the hero into a trigger cell on level 1, which opens dialog state 14. Fire leaves the
 * dialog open, and soft-right raises dialogIndex from 0 to 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class TriggerDialogTest {
    @Test
    public void aTriggerCellOpensItsDialogOnceAndKeySevenPagesAndCloses() {
        GameCanvas game = Phone.play(Phone.title(Phone.SOFT_RIGHT), 1);
        Phone.teleport(256, 224, 4);
        Phone.hold(Phone.RIGHT);
        Phone.waitState(14);
        Phone.release(Phone.RIGHT);
        assertTrue(game.dialogLines.length > 2);
        assertEquals(0, game.dialogIndex);
        Phone.press(Phone.FIRE);
        assertEquals(14, GameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, game.dialogIndex);
        Phone.closeDialog();

        // Walking off the cell and back onto it must leave play in state 11, so the dialog does
        // not open a second time.
        Phone.walk(Phone.LEFT, 6);
        Phone.walk(Phone.RIGHT, 6);
        assertEquals(11, GameCanvas.state);
    }
}
