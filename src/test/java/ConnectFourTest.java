/*
 * Drives Connect Four through Phone, reading the game's static fields by reflection. newGame sets
 * the opponent and difficulty in the setup menu and waits for the start announcement (state 0).
 * begin then fires past that announcement and any tutorial pages. drop moves the cursor one column
 * per press, fires, and waits until the piece count rises and the next turn comes. The board is
 * read from BoardGame.cellFlags, which holds two ints per cell: flags (bit 1 set when a piece is
 * there, bit 4 set on winning pieces), then the owner (0 for the human, 1 for the computer). Rows
 * count from 0 at the top. The state values the tests wait on are 0 before the first move, 1 when
 * a person is on turn, 2 while the computer moves, and 8 once the game is over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 8, 9, 11 and 13: Connect Four, its tutorial, the pause, and the sounds during play. */
public class ConnectFourTest {
    /**
     * Menu item ids for the setup and pause menus, in the same numbering that Phone.selectedItem
     * returns.
     */
    static final int DIFFICULTY = 11;
    static final int COLOURS = 12;
    static final int RESUME = 22;
    static final int QUIT = 23;

    /** From the main menu: the setup, then the game up to its start announcement. */
    static void newGame(boolean human, int difficulty) throws Exception {
        Phone.choose(MenuTest.CONNECT_FOUR);
        Phone.waitForMenu(4);
        // On the preselected opponent item, Left switches to a second person. Otherwise the
        // computer stays and the difficulty item is stepped instead.
        if (human) {
            Phone.press(Phone.LEFT);
        } else {
            Phone.select(DIFFICULTY);
            // Stops on the stored setting rather than after a fixed count of presses, so it ends
            // however many steps the level needs.
            while (Phone.getInt("BSC4Midlet", "connectFourDifficulty") != difficulty) {
                Phone.press(Phone.RIGHT);
            }
        }
        Phone.press(Phone.FIRE);
        // Requiring state 0 makes every test begin at the start announcement, before any move.
        Phone.waitFor("the game", () -> Phone.getInt("BSC4Midlet", "screen") == 1
                && Phone.getBoolean("BSC4Midlet", "threadReady") && state() == 0);
    }

    /** Goes on from the start announcement, and through the tutorial when it shows. */
    static void begin() throws Exception {
        Phone.press(Phone.FIRE);
        // Gives the tutorial time to appear before isMenuHidden is read; without this, the loop
        // could see no menu yet and return while the tutorial is still coming.
        Phone.frames(2);
        // Each FIRE turns one tutorial page. When no tutorial shows, the body never runs.
        while (!(Boolean) Phone.call("BSC4Midlet", "isMenuHidden")) {
            Phone.press(Phone.FIRE);
        }
    }

    static int state() throws Exception {
        return Phone.getInt("BoardGame", "state");
    }

    /**
     * Cells are stored row-major over 7 columns, two ints per cell. For example, column 3, row 5
     * gives (5*7+3)*2 = 76 for the flags, and 77 holds the owner read by owner().
     */
    static int cell(int column, int row) throws Exception {
        return ((int[]) Phone.get("BoardGame", "cellFlags"))[(row * 7 + column) * 2];
    }

    /**
     * Sums bit 1 over the 42 cells of the 7 x 6 board. drop uses this count to tell when a piece
     * has landed.
     */
    static int pieces() throws Exception {
        int count = 0;
        for (int i = 0; i < 42; i++) {
            count += cell(i % 7, i / 7) & 1;
        }
        return count;
    }

    /** Waits until a player may move (or the game is over). */
    static void waitForTurn() throws Exception {
        // Phase 0 is also what drop waits for after each cursor step, so a turn counts only once
        // that phase has settled.
        Phone.waitFor("a turn", () -> (state() == 1 || state() == 8) && Phone.getInt("BoardGame", "phase") == 0);
    }

    /** The player on turn drops a piece in a column; then the game goes on to the next turn. */
    static void drop(int column) throws Exception {
        waitForTurn();
        // Sends one arrow, then waits for phase 0 before reading the column again, so each press
        // is handled before the next one goes in.
        while (Phone.getInt("BoardGame", "cursorColumn") != column) {
            Phone.press(Phone.getInt("BoardGame", "cursorColumn") < column ? Phone.RIGHT : Phone.LEFT);
            Phone.waitFor("the cursor", () -> Phone.getInt("BoardGame", "phase") == 0);
        }
        // The count is taken before FIRE so that the wait below sees the new piece arrive. It is
        // final so the lambda can use it.
        final int before = pieces();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the piece", () -> pieces() > before);
        // States 1, 2 and 8 cover every way the game can go on: a person's turn, the computer's
        // turn, or the result.
        Phone.waitFor("the next turn", () -> state() == 1 || state() == 2 || state() == 8);
    }

    @Test
    public void twoPlayersPlayToAWinThenTheResultsThenPlayAgain() throws Exception {
        Phone.toMainMenu();
        Phone.choose(MenuTest.CONNECT_FOUR);
        Phone.waitForMenu(4);
        Phone.select(COLOURS);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(2);
        newGame(true, 0);
        // the other colours: the falling and the placed pieces and the pops each swap once
        int[] swapped = { 96, 94, 97, 95, 87, 86 };
        int[] cells = (int[]) Phone.get("BSC4Midlet", "cellTable");
        for (int i = 0; i < swapped.length; i++) {
            // cellTable holds three ints per entry. The second int of each entry for layers 47 to
            // 52 must be the swapped sprite, offset by ResourcesTest.B.
            assertEquals("layer " + (47 + i), ResourcesTest.B + swapped[i], cells[(47 + i) * 3 + 1]);
        }
        // Read before begin, as the player who drops the first piece.
        int starter = Phone.getInt("BoardGame", "player");
        begin();
        // The starter drops on moves 0, 2, 4 and 6 in column 3, and the other player drops three
        // pieces in column 4. The seventh drop gives the starter four in a column, from row 5 up
        // to row 2.
        for (int move = 0; move < 7; move++) {
            drop(move % 2 == 0 ? 3 : 4);
        }
        Phone.waitFor("the result", () -> state() == 8);
        assertEquals(starter == 0 ? 69 : 71, Phone.getInt("BSC4Midlet", "tipTextId"));
        // Row 5 is the bottom, so the starter's four pieces fill rows 2 to 5.
        for (int row = 2; row < 6; row++) {
            assertTrue("winning piece " + row, (cell(3, row) & 4) != 0);
        }
        // Column 4 holds the other player's pieces in rows 5, 4 and 3, so row 3 is its top piece.
        assertEquals("the other player's pieces are not marked", 0, cell(4, 3) & 4);

        // Two presses lead from the result to the results menu, kind 11.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(11);
        // Stat 7 counts wins and stat 8 counts moves. The 4 and 3 below match the seven drops.
        assertEquals(1, Phone.call("BSC4Midlet", "getStat", starter, 7));
        assertEquals(0, Phone.call("BSC4Midlet", "getStat", 1 - starter, 7));
        assertEquals("moves", 4, Phone.call("BSC4Midlet", "getStat", starter, 8));
        assertEquals(3, Phone.call("BSC4Midlet", "getStat", 1 - starter, 8));

        Phone.press(Phone.FIRE);
        // FIRE on the results starts a new game: state 0 with an empty board.
        Phone.waitFor("a new game", () -> Phone.getInt("BSC4Midlet", "screen") == 1 && state() == 0);
        assertEquals(0, pieces());
        assertEquals("the wins are kept", 1, Phone.call("BSC4Midlet", "getStat", starter, 7));
    }

    @Test
    public void aFullBoardWithoutFourInARowIsADraw() throws Exception {
        Phone.toMainMenu();
        newGame(true, 0);
        begin();
        // Columns 0 to 2 are filled in turn, which stacks alternating pieces in each column, so no
        // column gets four. The lone early drop into column 4 shifts the order by one, so column
        // 3's stack is the reverse of its neighbours'. That breaks every row after three and
        // leaves the diagonals alternating.
        int[] columns = { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 4, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5,
                5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6 };
        for (int column : columns) {
            // Checks that the game has not ended early before each drop.
            assertTrue(state() != 8);
            drop(column);
        }
        Phone.waitFor("the result", () -> state() == 8);
        assertEquals("It's a draw", 67, Phone.getInt("BSC4Midlet", "tipTextId"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(11);
        assertEquals(0, Phone.call("BSC4Midlet", "getStat", 0, 7));
        assertEquals(0, Phone.call("BSC4Midlet", "getStat", 1, 7));
    }

    @Test
    public void theComputerPlaysAtEachDifficultyWalkingItsCursor() throws Exception {
        Phone.toMainMenu();
        // For each setup level, the accepted range of BoardGame.difficulty: level 0 must be 0,
        // level 1 must be 1 to 2, and level 2 must be 3 to 4.
        int[][] levels = { { 0, 0 }, { 1, 2 }, { 3, 4 } };
        for (int level = 0; level < 3; level++) {
            newGame(false, level);
            int difficulty = Phone.getInt("BoardGame", "difficulty");
            assertTrue("difficulty " + difficulty, difficulty >= levels[level][0] && difficulty <= levels[level][1]);
            begin();
            for (int move = 0; move < 2; move++) {
                // When the computer starts (state 2), the human's drop is skipped and only the
                // computer's move is watched.
                Phone.waitFor("a turn", () -> state() == 1 || state() == 2);
                if (state() == 1) {
                    drop(move);
                }
                // Held in an array so the polling lambda can update it between polls.
                final int[] last = { Phone.getInt("BoardGame", "cursorColumn") };
                final int before = pieces();
                Phone.waitFor("the computer's piece", () -> {
                    int cursor = Phone.getInt("BoardGame", "cursorColumn");
                    assertTrue("the cursor walks a column at a time", Math.abs(cursor - last[0]) <= 1);
                    last[0] = cursor;
                    return pieces() > before;
                });
                // Owner 1 is the computer, so its piece must sit on top of the column its search
                // chose.
                int chosen = Phone.getInt("BoardGame", "chosenColumn");
                assertEquals("the computer drops where its search chose", 1, owner(chosen, topRow(chosen)));
                waitForTurn();
            }
            // quit through the pause menu
            Phone.press(Phone.SOFT_RIGHT);
            // The soft key opens the pause menu (kind 13). Quit then asks for confirmation (kind
            // 14), and Yes returns to the main menu (kind 2), where the next level's newGame
            // begins.
            Phone.waitForMenu(13);
            Phone.choose(QUIT);
            Phone.waitForMenu(14);
            Phone.choose(MenuTest.YES);
            Phone.waitForMenu(2);
        }
    }

    /**
     * Scans down from row 0 to the first occupied cell, which is the column's top piece. Callers
     * pass a column that already holds a piece.
     */
    static int topRow(int column) throws Exception {
        int row = 0;
        while ((cell(column, row) & 1) == 0) {
            row++;
        }
        return row;
    }

    @Test
    public void onHardTheComputerBlocksThreeInAColumn() throws Exception {
        Phone.toMainMenu();
        newGame(false, 2);
        begin();
        int column = 0;
        while (true) {
            waitForTurn();
            assertTrue("the game ended before a three stood", state() != 8);
            // The bottom cell is occupied and the computer's piece is on top, so stacking there
            // cannot reach three; the human moves on to the next column.
            if ((cell(column, 5) & 1) != 0 && owner(column, topRow(column)) == 1) {
                column++; // the computer played on it: the human takes the next column
            }
            drop(column);
            // Three human pieces on top with room above (top row greater than 0) is a threat the
            // computer must answer on its next move.
            if (ownerRun(column) == 3 && topRow(column) > 0) {
                Phone.waitFor("the computer's move", () -> state() != 2);
                waitForTurn();
                assertTrue("the computer blocked column " + column,
                        owner(column, topRow(column)) == 1 || Phone.getInt("BoardGame", "winner") == 1);
                return;
            }
        }
    }

    static int owner(int column, int row) throws Exception {
        return ((int[]) Phone.get("BoardGame", "cellFlags"))[(row * 7 + column) * 2 + 1];
    }

    /** @return the number of the human's pieces on top of a column, in a run */
    static int ownerRun(int column) throws Exception {
        int run = 0;
        // Counts from the top piece downward while the owner is 0, so a computer piece or the
        // bottom of the board ends the run.
        for (int row = topRow(column); row < 6 && owner(column, row) == 0; row++) {
            run++;
        }
        return run;
    }

    @Test
    public void thePauseByTheSoftKeyOrTheHiddenGameResumesAndLeadsOn() throws Exception {
        Phone.toMainMenu();
        newGame(false, 1);
        begin();
        waitForTurn();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(13);
        assertEquals(1, Phone.getInt("BSC4Midlet", "screen"));
        Phone.choose(RESUME);
        Phone.waitFor("the game again", () -> Phone.getInt("BSC4Midlet", "subScreen") == -1);

        // Making a Form current hides the game's canvas, as an incoming call would.
        // GameMidlet.state then reaches 2, and showing the canvas again brings up the pause menu.
        Display display = (Display) Phone.get("GameMidlet", "display");
        Object canvas = Phone.get("GameDisplay", "instance");
        display.setCurrent(new Form("Incoming call"));
        Phone.waitFor("the game to pause", () -> Phone.getInt("GameMidlet", "state") == 2);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Phone.waitForMenu(13);

        // Each pair is a pause-menu item and the menu kind it opens. The soft key leads back to
        // the pause menu each time.
        int[][] visits = { { MenuTest.SETTINGS, 5 }, { MenuTest.HELP, 7 }, { QUIT, 14 } };
        for (int[] visit : visits) {
            Phone.choose(visit[0]);
            Phone.waitForMenu(visit[1]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForMenu(13);
        }
        Phone.choose(QUIT);
        Phone.waitForMenu(14);
        assertEquals("No is preselected", MenuTest.NO, Phone.selectedItem());
        // FIRE on the preselected No returns to the pause menu without quitting.
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(13);
        Phone.choose(MenuTest.EXIT);
        Phone.waitForMenu(14);
        Phone.choose(MenuTest.YES);
        Phone.waitFor("the thanks screen", () -> Phone.getInt("BSC4Midlet", "screen") == 4);
        Phone.waitFor("the MIDlet to be destroyed", () -> !Phone.running());
    }

    @Test
    public void theTutorialShowsOnTheFirstGameAndIsThenSavedOff() throws Exception {
        Phone.toMainMenu();
        newGame(true, 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the tutorial", () -> (Boolean) Phone.call("BSC4Midlet", "isMenuShown"));
        // The tutorial is two pages, texts 72 and 73, each turned by FIRE.
        assertEquals(72, Phone.getInt("BSC4Midlet", "tipTextId"));
        Phone.press(Phone.FIRE);
        assertEquals(73, Phone.getInt("BSC4Midlet", "tipTextId"));
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.call("BSC4Midlet", "isMenuHidden"));
        // Once the tutorial has shown, hintsOn is stored as false. The restart below checks that
        // this setting survives in the record store.
        assertFalse(Phone.getBoolean("BSC4Midlet", "hintsOn"));

        Phone.start();
        Phone.waitForMenu(2);
        newGame(true, 0);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(1, state());
        assertTrue("no tutorial at the next start", (Boolean) Phone.call("BSC4Midlet", "isMenuHidden"));
    }

    @Test
    public void soundsAndVibrationDuringPlayReachTheHostAndTheGameGoesOn() throws Exception {
        Phone.toMainMenu();
        newGame(true, 0);
        begin();
        drop(3);
        // Entry 5 of soundSlotIds is the landing sound. After the first drop, it must be
        // GameDisplay's current sound.
        int landing = ((int[]) Phone.get("BSC4Midlet", "soundSlotIds"))[5];
        assertEquals("the landing sound went to MicroEmulator's Manager", landing, Phone.getInt("GameDisplay", "currentSound"));
        for (int move = 1; move < 7; move++) {
            drop(move % 2 == 0 ? 3 : 4);
        }
        // The remaining drops repeat the column-3 and column-4 win, so the game has to reach its
        // result after the win's effects.
        Phone.waitFor("the result after the pops' vibration", () -> state() == 8);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(11);
    }
}
