/*
 * Drives the main menu and the screens it opens, using Phone from a fresh first run with English.
 * It checks the selection arrows by reading screen pixels, and checks the menu kind each item
 * opens and that the soft key leads back. The Help and About tests read BSC4Midlet's scroll
 * fields; Exit and More games end the MIDlet, which the tests watch through Phone.running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3, 5, 6, 7 and 12: the main menu, Help, About, Exit and More games. */
public class MenuTest {
    // menu items, as BSC4Midlet.setupItem names them
    static final int BATTLESHIP = 0;
    static final int CONNECT_FOUR = 1;
    static final int SETTINGS = 2;
    static final int HELP = 3;
    static final int ABOUT = 4;
    static final int EXIT = 5;
    static final int YES = 25;
    static final int NO = 26;
    static final int MORE_GAMES = 50;

    @Test
    public void mainMenuMarksTheSelectedItemAndOpensEachScreen() throws Exception {
        Phone.toMainMenu();
        // the arrows stand beside the selected logo: Battleship's row, then Connect Four's
        assertNotEquals(0, Phone.pixel(32, 27));
        assertEquals(0, Phone.pixel(32, 48));
        Phone.press(Phone.DOWN);
        Phone.frames(2);
        assertEquals(CONNECT_FOUR, Phone.selectedItem());
        assertEquals(0, Phone.pixel(32, 27));
        assertNotEquals(0, Phone.pixel(32, 48));

        // Each pair is a main-menu item and the menu kind it opens. The soft key returns to the
        // main menu (kind 2) before the next item.
        int[][] opens = { { BATTLESHIP, 3 }, { CONNECT_FOUR, 4 }, { MORE_GAMES, 15 }, { SETTINGS, 5 }, { HELP, 6 },
                { ABOUT, 8 }, { EXIT, 9 } };
        for (int[] open : opens) {
            Phone.choose(open[0]);
            Phone.waitForMenu(open[1]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForMenu(2);
        }
    }

    @Test
    public void helpSwitchesGamesTurnsPagesAndScrolls() throws Exception {
        Phone.toMainMenu();
        Phone.choose(HELP);
        Phone.waitForMenu(6);
        assertEquals(Phone.text(17), String.valueOf(Phone.get("BSC4Midlet", "scrollText")));
        assertTrue("the page is longer than its box", Phone.getBoolean("BSC4Midlet", "showScrollbar"));
        // Holding Down for 10 frames must move scrollPos forward. Three frames of Up must move it
        // back, though not necessarily to the top.
        Phone.hold(Phone.DOWN, 10);
        int scrolled = Phone.getInt("BSC4Midlet", "scrollPos");
        assertTrue(scrolled > 0);
        Phone.hold(Phone.UP, 3);
        assertTrue(Phone.getInt("BSC4Midlet", "scrollPos") < scrolled);
        // The left soft key turns to the next page. A second press returns to text 17, so this
        // game's help has two pages.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(Phone.text(18), String.valueOf(Phone.get("BSC4Midlet", "scrollText")));
        assertEquals("a new page starts at its top", 0, Phone.getInt("BSC4Midlet", "scrollPos"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the pages wrap around", Phone.text(17), String.valueOf(Phone.get("BSC4Midlet", "scrollText")));

        // Right switches to the other game's help (kind 7), and Left switches back.
        Phone.press(Phone.RIGHT);
        Phone.waitForMenu(7);
        assertEquals(Phone.text(72), String.valueOf(Phone.get("BSC4Midlet", "scrollText")));
        Phone.press(Phone.LEFT);
        Phone.waitForMenu(6);
    }

    @Test
    public void aboutShowsTheCopyrightAndTheSuiteVersion() throws Exception {
        Phone.toMainMenu();
        Phone.choose(ABOUT);
        Phone.waitForMenu(8);
        String about = String.valueOf(Phone.get("BSC4Midlet", "scrollText"));
        assertTrue(about, about.startsWith(Phone.text(24)));
        assertTrue(about, about.endsWith("Version 1.0.0"));
    }

    @Test
    public void exitAsksThenNoGoesBackAndYesThanksAndEnds() throws Exception {
        Phone.toMainMenu();
        Phone.choose(EXIT);
        Phone.waitForMenu(9);
        assertEquals("No is preselected", NO, Phone.selectedItem());
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(2);

        Phone.choose(EXIT);
        Phone.waitForMenu(9);
        // the thanks screen's image fails to load: its text stands alone and the MIDlet still ends
        ((String[]) Phone.get("GameDisplay", "resourcePaths"))[41] = "missing.png";
        Phone.choose(YES);
        Phone.waitFor("the thanks screen", () -> Phone.getInt("BSC4Midlet", "screen") == 4);
        // Still running while the thanks screen shows; the MIDlet ends only afterwards.
        assertTrue(Phone.running());
        Phone.waitFor("the MIDlet to be destroyed", () -> !Phone.running());
    }

    @Test
    public void moreGamesOpensComesBackAndAChosenGameEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.choose(MORE_GAMES);
        Phone.waitForMenu(15);
        assertNotEquals("the portal's header image is shown", 0, Phone.pixel(88, 10));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(2);
        // After returning, the main menu's fourth entry is still More games.
        assertEquals(MORE_GAMES, ((int[]) Phone.get("BSC4Midlet", "menuMain"))[3]);

        Phone.choose(MORE_GAMES);
        Phone.waitForMenu(15);
        // Down then FIRE picks a listed game, which must end the MIDlet.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> !Phone.running());
        assertFalse(Phone.running());
    }
}
