/*
 * Starts the MIDlet with a stored DOG record and checks level select against it. The cursor stops
 * on the last unlocked level, and each level's medals follow its stored score.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameCanvas;

public class SaveTest {
    private static final int MEDAL = 0xF0C800;

    @Test
    public void storedRecordOpensItsLevelsAndShowsTheirMedals() {
        GameCanvas game = Phone.start(new byte[] {3, 60, 85, 100, 0, 0});
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(101);
        Phone.press(Phone.FIRE);
        Phone.waitState(110);
        for (int k = 0; k < 4; ++k) {
            Phone.press(Phone.DOWN);
        }
        // With three levels unlocked, four down presses still end on index 2, level 3.
        assertEquals(2, game.menuIndex);

        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        game.paint(screen.getGraphics());
        // Medal spots of levels 1 to 4, three a level, as the level select places them.
        int[][] spots = {{13, 5}, {17, 30}, {23, 54}, {17, 74}, {17, 93}, {16, 113}, {11, 131}, {7, 150}, {4, 169}, {9, 188}};
        // One medal shows for score 60, two for 85, three for 100 and none for 0.
        boolean[] shown = {true, false, false, true, true, false, true, true, true, false};
        for (int k = 0; k < spots.length; ++k) {
            int[] rgb = new int[1];
            // Samples one pixel inside each spot and compares its colour with the medal colour,
            // ignoring alpha.
            screen.getRGB(rgb, 0, 1, 89 + spots[k][0] + 5, spots[k][1] + 5, 1, 1);
            assertEquals("medal " + k, shown[k], (rgb[0] & 0xFFFFFF) == MEDAL);
        }
    }
}
