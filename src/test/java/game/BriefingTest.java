/*
 * Opens every level with five STAR presses on the title, enters level select (state 110), moves
 * down twice and opens that level's briefing (state 109). It then checks the 200-px-wide picture,
 * that the text runs past one page, and that DOWN and UP move by one page.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class BriefingTest {
    @Test
    public void selectingALevelShowsItsPictureAndPagedText() {
        GameCanvas game = Phone.title(Phone.SOFT_RIGHT);
        for (int k = 0; k < 5; ++k) {
            Phone.press(Phone.STAR);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(110);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(109);
        assertEquals(200, GameCanvas.introImage.getWidth());
        Phone.waitFor("briefing text", () -> game.briefingLines != null);
        assertTrue(game.briefingLines[0].startsWith("第三关"));
        // One page is the height left below the picture, less 15, in 20-px lines, minus one: a
        // 320-px screen with a 150-px picture gives (320 - 150 - 15) / 20 - 1 = 6.
        int pageSize = (GameCanvas.screenHeight - GameCanvas.introImage.getHeight() - 15) / 20 - 1;
        assertTrue(game.briefingLines.length > pageSize);
        Phone.press(Phone.DOWN);
        assertEquals(pageSize, game.briefingScroll);
        Phone.press(Phone.UP);
        assertEquals(0, game.briefingScroll);
    }
}
