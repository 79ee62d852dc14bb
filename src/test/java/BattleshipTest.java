import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 10: Battleship, from its setup to its results. */
public class BattleshipTest {
    static final int GRID = 7;
    static final int COLOUR = 8;
    static final int RESET = 14;

    static int state() throws Exception {
        return Phone.getInt("Screen", "state");
    }

    static int player() throws Exception {
        return Phone.getInt("Screen", "player");
    }

    /** @return a cell of a player's grid: its ship + 1 (0 for water), 8 once shot */
    static int cell(int owner, int x, int y) throws Exception {
        // Each player's grid takes 64 slots in rows 8 wide, so x and y stay below 8. For example,
        // owner 1, x 2, y 3 gives 64 + 24 + 2 = 90.
        return ((int[]) Phone.get("Screen", "cells"))[owner << 6 | y << 3 | x];
    }

    /** Waits for a person's turn; the computer's turns go by. */
    static void waitForTurn(final int who) throws Exception {
        // State 4 also ends the wait, so a wait that comes after the last shot returns at once.
        Phone.waitFor("player " + who + "'s turn", () -> state() == 1 && player() == who || state() == 4);
    }

    /** The player on turn moves the cursor to a cell of the opponent's grid with the arrows, and fires. */
    static void shoot(int x, int y) throws Exception {
        int who = player();
        // The cursor is read again after every press. It goes across to the column first, then up
        // or down to the row.
        while (((int[]) Phone.get("Screen", "cursorX"))[who] != x || ((int[]) Phone.get("Screen", "cursorY"))[who] != y) {
            int cx = ((int[]) Phone.get("Screen", "cursorX"))[who];
            int cy = ((int[]) Phone.get("Screen", "cursorY"))[who];
            Phone.press(cx < x ? Phone.RIGHT : cx > x ? Phone.LEFT : cy < y ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    /** From the main menu into the setup, then the game up to its announcement. */
    static void setUpAndStart(boolean human) throws Exception {
        Phone.choose(MenuTest.BATTLESHIP);
        Phone.waitForMenu(3);
        if (human) {
            // LEFT changes the first setting of the setup to two people.
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        // FIRE is pressed only once the game thread is ready. A press sent earlier could be lost.
        Phone.waitFor("the game", () -> Phone.getInt("BSC4Midlet", "screen") == 1
                && Phone.getBoolean("BSC4Midlet", "threadReady"));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void againstTheComputerToAWinWithTheStatsItLeaves() throws Exception {
        Phone.toMainMenu();
        Phone.choose(MenuTest.BATTLESHIP);
        Phone.waitForMenu(3);
        // Grid and colour are first moved off their defaults, so that RESET has something to
        // restore.
        Phone.select(GRID);
        Phone.press(Phone.RIGHT);
        Phone.select(COLOUR);
        Phone.press(Phone.RIGHT);
        Phone.choose(RESET);
        assertEquals("reset: 6 x 6", 0, Phone.getInt("BSC4Midlet", "battleshipGridSize"));
        assertEquals(1, Phone.getInt("BSC4Midlet", "battleshipColor1"));
        // One step right from the reset grid makes it 7 x 7, as checked below.
        Phone.select(GRID);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> Phone.getInt("BSC4Midlet", "screen") == 1
                && Phone.getBoolean("BSC4Midlet", "threadReady"));
        assertEquals(7, Phone.getInt("Screen", "size"));
        Phone.press(Phone.FIRE);

        // This is the first water cell of the computer's grid, in rows of 7. Shooting it gives the
        // single miss counted below.
        int water = 0;
        while (cell(1, water % 7, water / 7) != 0) {
            water++;
        }
        waitForTurn(0);
        shoot(water % 7, water / 7);
        // The cursor still stands on the cell shot, so FIRE aims at it again. The turn must stay
        // with player 0.
        waitForTurn(0);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals("a cell already shot is refused", 1, state());
        assertEquals(0, player());

        // This shoots every ship cell: 17 hits. The water cell already shot (value 8) passes the
        // test too. Firing at it is refused, so the misses stay at 1.
        for (int i = 0; i < 49 && state() != 4; i++) {
            if (cell(1, i % 7, i / 7) != 0) {
                waitForTurn(0);
                shoot(i % 7, i / 7);
            }
        }
        Phone.waitFor("the winner", () -> state() == 4);
        assertEquals("You win!", 70, Phone.getInt("BSC4Midlet", "tipTextId"));
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(10);
        // Stats are read as getStat(player, stat), with 0 for wins, 1 for hits and 2 for misses.
        assertEquals("wins", 1, Phone.call("BSC4Midlet", "getStat", 0, 0));
        assertEquals("hits", 17, Phone.call("BSC4Midlet", "getStat", 0, 1));
        assertEquals("misses", 1, Phone.call("BSC4Midlet", "getStat", 0, 2));
        assertEquals(0, Phone.call("BSC4Midlet", "getStat", 1, 0));

        Phone.press(Phone.FIRE);
        Phone.waitFor("play again", () -> Phone.getInt("BSC4Midlet", "screen") == 1 && state() == 0);
        assertEquals("a new game's hits", 0, Phone.call("BSC4Midlet", "getStat", 0, 1));
        assertEquals("the wins are kept", 1, Phone.call("BSC4Midlet", "getStat", 0, 0));
    }

    /** @return the first cell of a player's grid that is unshot and holds a ship (or water) */
    static int find(int owner, boolean ship) throws Exception {
        int i = 0;
        // Bit 8 marks a shot cell, which is skipped. The grid is 6 wide, and the loop relies on
        // such a cell existing.
        while ((cell(owner, i % 6, i / 6) & 8) != 0 || (cell(owner, i % 6, i / 6) != 0) != ship) {
            i++;
        }
        return i;
    }

    /** @return the colour of a cell of the grid on screen, inside a ship's inset but beside the marks */
    static int colourAt(int i) {
        // the grid of 6 x 6 cells of 18 px stands at (34, 62)
        return Phone.pixel(34 + 18 * (i % 6) + 3, 62 + 18 * (i / 6) + 3);
    }

    @Test
    public void betweenTwoPlayersTheTurnPassesAndShipsStayHiddenUntilSunk() throws Exception {
        Phone.toMainMenu();
        setUpAndStart(true);
        Phone.waitFor("a turn", () -> state() == 1);
        int first = player();
        int water = find(1 - first, false);
        // Two frames pass so the screen is redrawn before it is sampled.
        Phone.frames(2);
        assertEquals("an enemy ship looks like water", colourAt(water), colourAt(find(1 - first, true)));
        shoot(water % 6, water / 6);
        waitForTurn(1 - first);
        assertEquals(8, cell(1 - first, water % 6, water / 6));

        // the second player sinks the first player's smallest ship
        int ship = first * 5 + 4;
        boolean down = ((boolean[]) Phone.get("Screen", "shipDown"))[ship];
        int x = ((int[]) Phone.get("Screen", "shipX"))[ship];
        int y = ((int[]) Phone.get("Screen", "shipY"))[ship];
        // The ship takes two shots along its direction. After each, the first player shoots water
        // so the turn comes back.
        for (int i = 0; i < 2; i++) {
            waitForTurn(1 - first);
            shoot(down ? x : x + i, down ? y + i : y);
            waitForTurn(first);
            int miss = find(1 - first, false);
            shoot(miss % 6, miss / 6);
        }
        waitForTurn(1 - first);
        Phone.frames(2);
        // The sunk ship's cell must no longer match an unshot water cell.
        assertNotEquals("a sunk ship shows", colourAt(find(first, false)), colourAt(y * 6 + x));
    }
}
