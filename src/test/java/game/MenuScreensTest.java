/*
 * Drives the title's screens in a single MIDlet run, so one GameCanvas is shared by every test,
 * and the @Before check fails any test that starts away from state 101. open presses DOWN until
 * the wanted entry is selected, then FIRE, and waits for that screen's state. Music checks compare
 * Phone.musicState with 400, the MMAPI Player STARTED state.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;

/** The title's screens, in one MIDlet run that answered yes to sound; each test starts and ends on the title. */
public class MenuScreensTest {
    private static GameCanvas game;

    @BeforeClass
    public static void startWithSound() {
        game = Phone.title(Phone.SOFT_LEFT);
    }

    @Before
    public void onTitle() {
        assertEquals(101, GameCanvas.state);
    }

    private static void open(int entry, int state) {
        // At most six presses, one per entry 0 to 5, are enough from any start; the assert fails
        // if the entry is never reached.
        for (int k = 0; k < 6 && game.menuIndex != entry; ++k) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(entry, game.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitState(state);
    }

    @Test
    public void settingsKeySevenRestoresAndKeySixKeeps() {
        Phone.waitFor("title music", () -> Phone.musicState() == 400);
        open(2, 104);
        // LEFT switches sound off at once; the right soft key then leaves and brings back the
        // earlier setting.
        Phone.press(Phone.LEFT);
        assertFalse(GameCanvas.soundOn);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(101);
        assertTrue(GameCanvas.soundOn);

        open(2, 104);
        // RIGHT switches sound off here and back on in the next block, so it toggles; the left
        // soft key keeps the new setting and stops or restarts the music with it.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(101);
        assertFalse(GameCanvas.soundOn);
        assertTrue(Phone.musicState() != 400);

        open(2, 104);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(101);
        assertTrue(GameCanvas.soundOn);
        Phone.waitFor("music back on", () -> Phone.musicState() == 400);
    }

    @Test
    public void helpAndAboutPageAndGoBack() {
        for (int entry = 3; entry <= 4; ++entry) {
            // Entry 3 opens state 105 and entry 4 opens state 106.
            open(entry, 102 + entry);
            Phone.waitFor("page text", () -> game.pageLines != null);
            // A page is (screenHeight - 80) / 20 - 1 lines: a 320-px screen gives 11, and 30 lines
            // give (30 + 10) / 11 = 3 pages.
            int pageSize = (GameCanvas.screenHeight - 80) / 20 - 1;
            int pages = (game.pageLines.length + pageSize - 1) / pageSize;
            assertTrue("at least two pages", pages >= 2);
            for (int k = 0; k < pages; ++k) {
                Phone.press(Phone.DOWN);
            }
            // Pressing DOWN once per page, one more than needed to reach the last page, shows the
            // scroll stops at the start of the last page.
            assertEquals((pages - 1) * pageSize, game.pageScroll);
            Phone.press(Phone.UP);
            assertEquals((pages - 2) * pageSize, game.pageScroll);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitState(101);
            }
    }

    @Test
    public void levelSelectOffersOpenLevelsAndFiveStarsOpenAll() {
        open(0, 110);
        // With no other level open, DOWN leaves the selection at 0.
        Phone.press(Phone.DOWN);
        assertEquals(0, game.menuIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(101);
        for (int k = 0; k < 5; ++k) {
            Phone.press(Phone.STAR);
        }
        open(0, 110);
        for (int k = 0; k < 5; ++k) {
            Phone.press(Phone.DOWN);
        }
        // Five DOWN presses stop at entry 4, the fifth level, and do not wrap round.
        assertEquals(4, game.menuIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(101);
    }

    @Test
    public void platformPauseStopsTheMusicAndSelectResumes() {
        Phone.waitFor("title music", () -> Phone.musicState() == 400);
        // hideNotify moves to state 99 and stops the music; FIRE brings back state 101 and
        // restarts the music before returning, since no wait comes between the press and the
        // checks.
        game.hideNotify();
        assertEquals(99, GameCanvas.state);
        assertTrue(Phone.musicState() != 400);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameCanvas.state);
        assertEquals(400, Phone.musicState());
    }
}
