/**
 * Battleship: two fleets on square grids, the players fire in turns until one fleet is sunk.
 *
 * <p>States: 0 announces who starts, 1 a person aims and fires, 2 the computer walks its cursor
 * to a cell and fires, 3 shows the shot a moment, 4 shows the winner, 5 leaves for the results.</p>
 */
public final class Screen {

    /**
     * Lengths of the five ships of a fleet.
     */
    private static final int[] SHIP_LENGTHS = {
            5, 4, 3, 3, 2
    };

    /**
     * Cells of a fleet: the sum of SHIP_LENGTHS.
     */
    private static final int FLEET_CELLS = 17;

    /**
     * Ship colours for the fleet colour options 0-3, as texts 7, 9, 8, 6 name them: red, blue, green, yellow.
     */
    private static final int[] FLEET_COLORS = {
            0xa01818, 0x60a8ff, 0x20b040, 0xd8b800
    };

    /**
     * Flag of a cell that has been shot at.
     */
    private static final int SHOT = 8;

    /**
     * Current state, see the class comment.
     */
    private static int state;

    /**
     * Time in the current state, in ms.
     */
    private static int stateTimer;

    /**
     * The player on turn: 0 player 1, 1 player 2 or the computer.
     */
    private static int player;

    /**
     * Side of the grids in cells.
     */
    private static int size;

    /**
     * Both grids, 64 cells each (row stride 8): the ship number + 1 (0 for water), and SHOT.
     */
    private static int[] cells;

    /**
     * Column of each ship's first cell, 5 ships per player.
     */
    private static int[] shipX;

    /**
     * Row of each ship's first cell.
     */
    private static int[] shipY;

    /**
     * Whether each ship lies vertically.
     */
    private static boolean[] shipDown;

    /**
     * Hits taken by each ship; it is sunk when they reach its length.
     */
    private static int[] shipHits;

    /**
     * Ship cells of each fleet not hit yet.
     */
    private static int[] fleetLeft;

    /**
     * Cursor column of each player on the opponent's grid.
     */
    private static int[] cursorX;

    /**
     * Cursor row of each player on the opponent's grid.
     */
    private static int[] cursorY;

    /**
     * The cell the computer walks its cursor to.
     */
    private static int targetX;

    /**
     * The row of the computer's target cell.
     */
    private static int targetY;

    /**
     * Time until the computer's next step, in ms.
     */
    private static int waitTimer;

    /**
     * Loads the game's art, sounds and dialog, places both fleets and announces who starts.
     */
    public static void start() {
        BSC4Midlet.startMode = 12;
        BSC4Midlet.loadGroup(0);
        BSC4Midlet.loadGroup(6);
        BSC4Midlet.initTable();
        size = BSC4Midlet.gridSize;
        // Two grids of 64 cells. cellIndex gives x and y three bits each, so size must not pass 8.
        cells = new int[128];
        shipX = new int[10];
        shipY = new int[10];
        shipDown = new boolean[10];
        shipHits = new int[10];
        fleetLeft = new int[] {
                FLEET_CELLS, FLEET_CELLS
        };
        cursorX = new int[] {
                size / 2, size / 2
        };
        cursorY = new int[] {
                size / 2, size / 2
        };
        placeFleet(0);
        placeFleet(1);
        // Columns 1 to 3 hold this game's hits, misses and time on turn (see fire and update).
        // Column 0, which is bumped for the winner, is not reset here.
        for (int row = 0; row < 2; row++) {
            for (int col = 1; col <= 3; col++) {
                BSC4Midlet.setStat(row, col, 0);
            }
        }
        player = BSC4Midlet.randomRange(0, 1);
        setState(0);
    }

    /**
     * Frees what start loaded.
     */
    public static void release() {
        BSC4Midlet.releaseTable();
        BSC4Midlet.releaseGroup(0);
        BSC4Midlet.releaseGroup(6);
        cells = null;
        shipX = null;
        shipY = null;
        shipDown = null;
        shipHits = null;
        fleetLeft = null;
        cursorX = null;
        cursorY = null;
    }

    /**
     * Advances Battleship's animated layers.
     */
    public static void updateMenuAnimation() {
        BSC4Midlet.updateSpriteFrames(0, 0);
    }

    /**
     * Runs a frame of the game: keys, the computer, the turns and the pause soft key.
     */
    public static void update() {
        stateTimer += GameMidlet.clampedDelta;
        updateMenuAnimation();
        if (!BSC4Midlet.isMenuHidden()) {
            BSC4Midlet.updateMenu();
        }
        if (state == 1 || state == 2) {
            // Time is counted only while a player aims or the computer walks, not while a shot or
            // an announcement is shown.
            BSC4Midlet.setStat(player, 3, BSC4Midlet.getStat(player, 3) + GameMidlet.clampedDelta);
        }
        switch (state) {
        case 0:
            if (BSC4Midlet.isKeyPressed(1) || BSC4Midlet.isCommand(5)) {
                startTurn();
            }
            break;

        case 1:
            // Only the first entry whose key is pressed moves the cursor, so one step per frame at
            // most.
            for (int i = 0; i < BSC4Midlet.getEntryCount(); i++) {
                if (BSC4Midlet.tryKeyPress(BSC4Midlet.getMenuKey(i))) {
                    cursorX[player] = BSC4Midlet.clampValue(cursorX[player] + BSC4Midlet.getMenuValue(i), 0, size - 1);
                    cursorY[player] = BSC4Midlet.clampValue(cursorY[player] + BSC4Midlet.getMenuFlag(i), 0, size - 1);
                    break;
                }
            }
            // a cell already shot is refused
            if (BSC4Midlet.isKeyPressed(1) && (cells[cellIndex(1 - player, cursorX[player], cursorY[player])] & SHOT) == 0) {
                fire();
            }
            break;

        case 2:
            if (waitTimer > 0) {
                waitTimer -= GameMidlet.clampedDelta;
            } else if (cursorX[player] == targetX && cursorY[player] == targetY) {
                fire();
            } else {
                // x and y step together, so the cursor moves diagonally until one of them matches:
                // from (0,0) to (3,1) takes three steps of 150 ms.
                if (cursorX[player] != targetX) {
                    cursorX[player] += cursorX[player] < targetX ? 1 : -1;
                }
                if (cursorY[player] != targetY) {
                    cursorY[player] += cursorY[player] < targetY ? 1 : -1;
                }
                waitTimer = 150;
            }
            break;

        case 3:
            if (stateTimer >= 1000) {
                // player is still the one who fired, so an empty opposing fleet makes them the
                // winner, and state 4 reads player as the winner.
                if (fleetLeft[1 - player] == 0) {
                    setState(4);
                } else {
                    player = 1 - player;
                    startTurn();
                }
            }
            break;

        case 4:
            if (BSC4Midlet.isKeyPressed(1) || BSC4Midlet.isCommand(5)) {
                setState(5);
            }
            break;
        }
        if (BSC4Midlet.isCommand(2)) {
            BSC4Midlet.nextSub = 0;
        }
    }

    /**
     * Draws the announcement, or the name of the player on turn over the grid being fired at.
     */
    public static void render() {
        BSC4Midlet.resetViewport();
        BSC4Midlet.fillBackground(0xff000000);
        if (state == 0) {
            int text = 28;
            if (player == 1) {
                text = BSC4Midlet.opponent == 3 ? 27 : 29;
            }
            BSC4Midlet.drawCenteredText(text);
        } else {
            int name = 47;
            if (player == 1) {
                name = BSC4Midlet.opponent == 3 ? 40 : 48;
            }
            BSC4Midlet.setFontSlot(1);
            BSC4Midlet.drawTextAt(name, BSC4Midlet.centerX, 20, 65);
            drawGrid();
        }
        BSC4Midlet.drawMenu();
    }

    /**
     * Enters a new state.
     *
     * @param newState the state to enter
     */
    private static void setState(int newState) {
        state = newState;
        stateTimer = 0;
        switch (newState) {
        case 0:
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            BSC4Midlet.appendByte(5);
            break;

        case 1:
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            break;

        case 2:
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            // a random cell not shot yet: one is left while the opponent's fleet floats
            do {
                targetX = BSC4Midlet.randomRange(0, size - 1);
                targetY = BSC4Midlet.randomRange(0, size - 1);
            } while ((cells[cellIndex(1 - player, targetX, targetY)] & SHOT) != 0);
            // A first pause before the cursor starts to walk.
            waitTimer = 500;
            break;

        case 4:
            // player is the winner here, because state 3 leaves player unchanged before entering
            // state 4.
            BSC4Midlet.bumpStat(player, 0, 0);
            int text;
            if (BSC4Midlet.opponent == 2) {
                text = player == 0 ? 69 : 71;
            } else {
                text = player == 0 ? 70 : 68;
            }
            BSC4Midlet.queueSoundSlot(isComputer(player) ? 22 : 20);
            BSC4Midlet.clearEntries();
            BSC4Midlet.setMenuRect(BSC4Midlet.centerX, BSC4Midlet.centerY, 116, 24, 3, 0);
            BSC4Midlet.addTextEntry(0, text, 11);
            BSC4Midlet.showMenu();
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            BSC4Midlet.appendByte(5);
            break;

        case 5:
            BSC4Midlet.hideMenu();
            BSC4Midlet.nextScreen = 2;
            BSC4Midlet.startMode = 10;
            break;
        }
    }

    /**
     * Gives the turn to the player on turn: the keys for a person, the cursor walk for the computer.
     */
    private static void startTurn() {
        setState(isComputer(player) ? 2 : 1);
    }

    /**
     * Shoots the cell under the cursor of the player on turn and shows the result.
     */
    private static void fire() {
        int target = 1 - player;
        int index = cellIndex(target, cursorX[player], cursorY[player]);
        cells[index] |= SHOT;
        // The low three bits hold the ship number + 1, and bit 8 is SHOT, so water gives -1 and
        // ships give 0 to 4.
        int ship = (cells[index] & 7) - 1;
        BSC4Midlet.queueSoundSlot(16);
        if (ship >= 0) {
            fleetLeft[target]--;
            BSC4Midlet.bumpStat(player, 1, 0);
            BSC4Midlet.setPendingVibration(200);
            // Each cell can be shot only once: keys refuse shot cells and the computer picks
            // unshot ones. So the hit count reaches the ship's length exactly once, and the sunk
            // sound plays once per ship.
            boolean sunk = ++shipHits[target * 5 + ship] == SHIP_LENGTHS[ship];
            BSC4Midlet.setSoundSlot(sunk ? 19 : 17, 1, 300);
        } else {
            BSC4Midlet.bumpStat(player, 2, 0);
            BSC4Midlet.setSoundSlot(18, 1, 300);
        }
        setState(3);
    }

    /**
     * Places a fleet at random: each ship horizontal or vertical, inside the grid, not overlapping.
     *
     * @param owner the fleet's player
     */
    private static void placeFleet(int owner) {
        int placed = 0;
        int tries = 0;
        while (placed < 5) {
            if (++tries > 100) {
                // the ships placed first can leave no room for the last ones: start again
                for (int i = owner << 6; i < (owner + 1) << 6; i++) {
                    cells[i] = 0;
                }
                // Only this owner's 64 cells are cleared (owner 1: 64 to 127). The ship positions
                // are overwritten as the ships are placed again.
                placed = 0;
                tries = 0;
            }
            int length = SHIP_LENGTHS[placed];
            boolean down = BSC4Midlet.randomRange(0, 1) == 1;
            // The first cell is kept far enough from the edge for the whole ship: with size 8 and
            // a horizontal length 5, x is 0 to 3.
            int x = BSC4Midlet.randomRange(0, down ? size - 1 : size - length);
            int y = BSC4Midlet.randomRange(0, down ? size - length : size - 1);
            boolean free = true;
            for (int i = 0; i < length; i++) {
                // Every cell is checked before any is written, so a draw that is refused leaves
                // the grid as it was.
                if (cells[cellIndex(owner, down ? x : x + i, down ? y + i : y)] != 0) {
                    free = false;
                }
            }
            if (free) {
                for (int i = 0; i < length; i++) {
                    // The ship number + 1 is stored, so that 0 still means water.
                    cells[cellIndex(owner, down ? x : x + i, down ? y + i : y)] = placed + 1;
                }
                int ship = owner * 5 + placed;
                shipX[ship] = x;
                shipY[ship] = y;
                shipDown[ship] = down;
                placed++;
            }
        }
    }

    /**
     * Draws the grid of the player being fired at: water, the ships that may be seen, marks, cursor.
     */
    private static void drawGrid() {
        int w = BSC4Midlet.getSpriteWidth(0);
        int h = BSC4Midlet.getSpriteHeight(0);
        // Centres the grid: with size 8, w 12 and centerX 120, left is 72. The +6 on top pushes
        // the grid below the name drawn at y 20.
        int left = BSC4Midlet.centerX - size * w / 2;
        int top = BSC4Midlet.centerY + 6 - size * h / 2;
        int target = 1 - player;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                BSC4Midlet.drawSpriteAt(0, left + x * w, top + y * h);
            }
        }
        // the opponent's ships stay hidden until sunk, but the computer fires at the player's own
        BSC4Midlet.setColor(FLEET_COLORS[target == 0 ? BSC4Midlet.fleetColor1 : BSC4Midlet.fleetColor2]);
        for (int s = 0; s < 5; s++) {
            int ship = target * 5 + s;
            if (shipHits[ship] == SHIP_LENGTHS[s] || isComputer(player)) {
                int length = SHIP_LENGTHS[s];
                // Inset by 2 pixels on each side, so the water tiles show around the ship.
                GameDisplay.graphics.fillRect(left + shipX[ship] * w + 2, top + shipY[ship] * h + 2,
                        (shipDown[ship] ? w : length * w) - 4, (shipDown[ship] ? length * h : h) - 4);
            }
        }
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int cell = cells[cellIndex(target, x, y)];
                if ((cell & SHOT) != 0) {
                    // A shot cell with ship bits shows layer 12 for a hit, and water shows 13.
                    BSC4Midlet.drawLayer((cell & 7) != 0 ? 12 : 13, left + x * w, top + y * h);
                }
            }
        }
        if (state == 1 || state == 2) {
            BSC4Midlet.drawLayer(14, left + cursorX[player] * w, top + cursorY[player] * h);
        }
    }

    /**
     * Tells whether a player is the computer.
     *
     * @param who 0 or 1
     * @return true for player 2 in a game against the computer
     */
    private static boolean isComputer(int who) {
        return BSC4Midlet.opponent == 3 && who == 1;
    }

    /**
     * Returns the index of a cell in cells.
     *
     * @param owner the grid's player
     * @param x column
     * @param y row
     * @return index into cells
     */
    private static int cellIndex(int owner, int x, int y) {
        // Example: owner 1, x 2, y 3 gives 64 + 24 + 2 = 90.
        return owner << 6 | y << 3 | x;
    }
}
