/*
 * Runs a four-in-a-row game on a 7 by 6 grid between two players, either of which may be the
 * computer. initialize allocates the shared static arrays and enters state 0. After that, update
 * advances a turn state machine (state) and an animation sub-state (phase) every frame, render
 * draws the current screen, and release drops the arrays. The visible board lives in cellFlags,
 * while chooseMove copies it into bit masks in boardCells, searches it with negamax, tryDropPiece
 * and evaluateBoard, and leaves a column in chosenColumn for state 2 to steer the cursor to.
 * setState(3) scans the grid for four in a row and queues animation records in objectTable, which
 * phase 5 plays back.
 */
import java.io.DataInputStream;

public final class BoardGame
{

    /**
     * Range 0 to 4, picked in initialize from mode; it sets searchDepth and selects the
     * TuningTable row in chooseMove.
     */
    private static int difficulty = 2;

    /**
     * Read only by initialize: 0 gives difficulty 0, 1 gives 1 or 2, 2 gives 3 or 4.
     */
    public static int mode = 1;

    /**
     * Number of search levels; negamax expands every level below searchDepth - 1 and scores that
     * last level statically.
     */
    private static int searchDepth = 4;

    /**
     * Columns in search order, read from index 6 down to 0 by both chooseMove and negamax.
     */
    private static int[] moveOrder;

    /**
     * Set to 1 for each column where chooseMove could drop a piece on the visible board; the
     * random deviation only lands on these.
     */
    private static int[] validColumns;

    /**
     * The player who started the current game, set in setState(0); evaluateBoard uses it to orient
     * its odd/even threat test.
     */
    private static int side;

    /**
     * Column the AI will play, or -1 while a new choice is pending.
     */
    private static int chosenColumn;

    /**
     * Calls left before negamax yields the thread again.
     */
    private static int yieldCounter;

    /**
     * Filled by evaluateBoard with the same 14-int layout as one search level: for each player and
     * column, the empty cells that would complete a four.
     */
    private static int[] scratchBits;

    // 14 ints per search level: 7 column masks for each player, bit 5 is the bottom row
    private static int[] boardCells;

    /**
     * Two ints per cell at cellIndex(col, row): a flag word (1 occupied, 2 still falling, 4 part
     * of a winning line) followed by the owner, 0 or 1.
     */
    private static int[] cellFlags;

    /**
     * Column/row pairs of the run currently being followed by addCandidate, at most 7 pairs.
     */
    private static int[] candidateCells;

    /**
     * Column/row pairs of the winning runs collected by setState(3).
     */
    private static int[] moveBuffer;

    /**
     * Column and row of the piece most recently placed by placePiece, used by the drop animation,
     * the win scan and drawObjects.
     */
    private static int pieceX;

    private static int pieceY;

    private static int layoutId;

    /**
     * Four shorts per backdrop rectangle (x, y, width, height), read in initialize; rectColors
     * holds one color per rectangle.
     */
    private static short rects[];

    private static int rectColors[];

    private static int frameTimer;

    /**
     * Hint pages shown in order while the hint menu is up; stepIndex selects the current one.
     */
    private static int textIds[] = {
            72, 73
    };

    /**
     * Game state 0 to 9: 0 announce, 1 human move, 2 AI move, 3 drop, 4 check, 5 next turn, 6 win
     * animation, 8 result, 9 leave.
     */
    public static int state;

    /**
     * Time since the current state was entered; drawBoard uses it for the winning-piece blink.
     */
    private static int stateTimer;

    /**
     * Player whose turn it is, 0 or 1.
     */
    private static int player;

    private static int cursorColumn;

    /**
     * Cursor column remembered for player 0 (savedColumnA) and player 1 (savedColumnB) while the
     * other player moves.
     */
    private static int savedColumnA;

    private static int savedColumnB;

    /**
     * 0 or 1 once setState(4) finds a win, otherwise -1.
     */
    private static int winner;

    /**
     * Column the AI cursor is currently moving to in state 2; waitTimer is the pause before the
     * next target is chosen.
     */
    private static int targetColumn;

    private static int waitTimer;

    private static int stepIndex;

    /**
     * Bit 0 or bit 1 set in slot 0 when setState(3) finds a four for player 0 or player 1.
     */
    private static int winFlags[] = {
            0, 0
    };

    /**
     * Six counters: wins per player, drops per player and turn time per player.
     */
    private static int statistics[];

    /**
     * Animation sub-state: 0 idle, 1 enter, 2 slide, 3 fall, 5 win animation; update reads player
     * input only in phase 0.
     */
    private static int phase;

    private static int phaseTimer;

    /**
     * X values are columns times 256 and Y values are rows times 256; animY alone is kept 16 bits
     * further left so the fall can accumulate fractions.
     */
    private static int animStartX;

    private static int animStartY;

    private static int animEndX;

    private static int animEndY;

    private static int animX;

    private static int animY;

    private static int actionTimer;

    /**
     * True only while drawBoard draws the cursor piece, so drawPiece picks the preview sprites.
     */
    private static boolean drawingPreview;

    private static int spriteIndexMap[] = {
            47, 48
    };

    private static int selectedIndex = 0;

    /**
     * Fall speed in animY units per time unit, grown by gravity in update.
     */
    private static int velocityY;

    private static int velocityX;

    /**
     * Set during a phase 5 pass when no record was still waiting or animating; checked on the next
     * frame.
     */
    private static boolean ready;

    /**
     * Up to 420 animation records of 6 ints each: kind, player, delay, packed sprite state,
     * column, row; objectCount records are in use.
     */
    private static int objectTable[];

    private static int objectCount;

    /**
     * Sprite layer index per record kind and player, at (kind << 1) + player.
     */
    private static final int objectTypeIds[] = {
            51, 52
    };

    /**
     * Scores the position at search level `level` for the player to move there, within the
     * alpha-beta window [alphaBetaLow, alphaBetaHigh]. A full board, a four for either player, or
     * level searchDepth - 1 ends the branch with a static score. Otherwise each column is tried at
     * level + 1 and the best negated child score is returned. The caller must have filled level
     * `level` before the call.
     */
    private static int negamax(int level, int alphaBetaLow, int alphaBetaHigh)
    {
        // Gives other threads a chance to run about once per 129 calls; chooseMove presets the
        // counter to 128.
        if (--yieldCounter < 0)
        {
            Thread.yield();
            yieldCounter = 128;
        }
        // Each level is 14 ints, so level 2 starts at index 28, with player 0's column masks at 28
        // to 34 and player 1's at 35 to 41.
        int offset = (level << 1) * 7;
        // a column is full when all six row bits are taken
        boolean searchExhausted = true;
        int col = 6;
        do
        {
            if (col < 0)
            {
                break;
            }
            if ((boardCells[offset + col] | boardCells[offset + 7 + col]) != 63)
            {
                searchExhausted = false;
                break;
            }
            col--;
        } while (true);
        // A full board skips both the win checks and the expansion and is scored statically at the
        // end.
        if (!searchExhausted)
        {
            boolean over = false;
            int column = 6;
            do
            {
                if (column < 0)
                {
                    break;
                }
                if (boardCells[offset + column] != 0 || boardCells[offset + 7 + column] != 0)
                {
                    // Vertical four: shifting a column mask by 2, 1 or 0 brings rows 2-5, 1-4 or
                    // 0-3 into the low four bits.
                    for (int shift = 2; shift >= 0; shift--)
                    {
                        int pattern4 = boardCells[offset + column] >> shift & 0xf;
                        if (pattern4 == 15)
                        {
                            over = true;
                            break;
                        }
                        pattern4 = boardCells[offset + 7 + column] >> shift & 0xf;
                        if (pattern4 == 15)
                        {
                            over = true;
                            break;
                        }
                    }

                }
                if (over)
                {
                    break;
                }
                column--;
            } while (true);
            if (!over)
            {
                // Horizontal four: for each row bit and start column 0 to 3, bit rowBit of the
                // four columns is moved to bits rowBit..rowBit+3 and then down to bits 0..3, one
                // pattern per player.
                int rowBit = 5;
                do
                {
                    if (rowBit < 0)
                    {
                        break;
                    }
                    for (int colStart = 3; colStart >= 0; colStart--)
                    {
                        int pattern1 = 0;
                        int pattern2 = 0;
                        for (int index = 3; index >= 0; index--)
                        {
                            int result1 = boardCells[offset + colStart + index];
                            result1 &= 1 << rowBit;
                            result1 <<= index;
                            pattern1 |= result1;

                            result1 = boardCells[offset + 7 + colStart + index];
                            result1 &= 1 << rowBit;
                            result1 <<= index;
                            pattern2 |= result1;
                        }

                        pattern1 >>= rowBit;
                        pattern1 &= 15;
                        if (pattern1 == 15)
                        {
                            over = true;
                            break;
                        }
                        pattern2 >>= rowBit;
                        pattern2 &= 15;
                        if (pattern2 == 15)
                        {
                            over = true;
                            break;
                        }
                    }

                    if (over)
                    {
                        break;
                    }
                    rowBit--;
                } while (true);
                if (!over)
                {
                    // Diagonal fours: in the A patterns column colStart+colA supplies bit
                    // rowStart+colA, and in the B patterns the mirrored column colStart+3-colA
                    // supplies the same bit, so A and B cover the two diagonal directions; the
                    // shift by rowStart leaves the four cells in bits 0..3.
                    for (int colStart = 3; colStart >= 0; colStart--)
                    {
                        for (int rowStart = 2; rowStart >= 0; rowStart--)
                        {
                            int patternA1 = 0;
                            int patternA2 = 0;
                            int patternB1 = 0;
                            int patternB2 = 0;
                            for (int colA = 3; colA >= 0; colA--)
                            {
                                int mask = 1 << (rowStart + colA);
                                int boardA = boardCells[offset + colStart + colA];
                                int pattern = boardA & mask;
                                patternA1 |= pattern;
                                boardA = boardCells[offset + 7 + colStart + colA];
                                pattern = boardA & mask;
                                patternA2 |= pattern;
                                boardA = boardCells[offset + colStart + 4 - 1 - colA];
                                pattern = boardA & mask;
                                patternB1 |= pattern;
                                boardA = boardCells[offset + 7 + colStart + 4 - 1 - colA];
                                pattern = boardA & mask;
                                patternB2 |= pattern;
                            }

                            patternA1 >>= rowStart;
                            patternA1 &= 0xf;
                            if (patternA1 == 15)
                            {
                                over = true;
                                break;
                            }
                            patternA2 >>= rowStart;
                            patternA2 &= 0xf;
                            if (patternA2 == 15)
                            {
                                over = true;
                                break;
                            }
                            patternB1 >>= rowStart;
                            patternB1 &= 0xf;
                            if (patternB1 == 15)
                            {
                                over = true;
                                break;
                            }
                            patternB2 >>= rowStart;
                            patternB2 &= 0xf;
                            if (patternB2 == 15)
                            {
                                over = true;
                                break;
                            }
                        }

                        if (over)
                        {
                            break;
                        }
                    }

                }
            }
            // Expands only when nobody has four and this is not the last level; with searchDepth 4
            // the deepest expanded level is 2, and its children at level 3 are scored statically.
            if (!over && level != searchDepth - 1)
            {
                int value = -1000000;
                // eval marks level + 1 as stale: it is copied from this level before the first try
                // and again only after a drop succeeded, because a failed tryDropPiece leaves the
                // copy untouched.
                boolean eval = true;
                for (int i = 6; i >= 0; i--)
                {
                    if (eval)
                    {
                        copyBoardState(level + 1);
                        eval = false;
                    }
                    // The piece dropped at level + 1 belongs to player (level + 1) & 1, so players
                    // alternate with depth: level 1 player 1, level 2 player 0, level 3 player 1.
                    if (tryDropPiece(level + 1, (level + 1) & 1, moveOrder[i]))
                    {
                        // The child's score is from the opponent's side, so it is negated and the
                        // window swapped and negated; once alphaBetaLow reaches alphaBetaHigh the
                        // remaining columns cannot change the result and are skipped.
                        int evaluation = -negamax(level + 1, -alphaBetaHigh, -alphaBetaLow);
                        if (value < evaluation)
                        {
                            value = evaluation;
                            if (alphaBetaLow < value)
                            {
                                alphaBetaLow = value;
                                if (alphaBetaHigh <= alphaBetaLow)
                                {
                                    break;
                                }
                            }
                        }
                        eval = true;
                    }
                }

                return value;
            }
        }
        // evaluateBoard favours player 0, so it is returned as is on odd levels, where player 0 is
        // to move, and negated on even levels; the level is added before the sign is applied.
        if ((level & 1) == 0)
        {
            return -(evaluateBoard(level) + level);
        } else
        {
            return evaluateBoard(level) + level;
        }
    }

    /**
     * Picks a column for player 1 on the visible board and stores it in chosenColumn. It copies
     * cellFlags into search level 0, runs a root alpha-beta search over moveOrder, then looks for
     * an open three of either player on the visible board. With a chance taken from TuningTable
     * for the difficulty and threat level, it replaces the best column with another legal one.
     */
    public static void chooseMove()
    {
        yieldCounter = 128;
        // Level 0 is cleared first because the copy below only sets bits with |=.
        for (int idx = 13; idx >= 0; idx--)
        {
            boardCells[idx] = 0;
        }

        // copy the visible board into search level 0, starting at the bottom right cell
        int flagIdx = 82;
        for (int rowBit = 5; rowBit >= 0; rowBit--)
        {
            for (int colIdx = 6; colIdx >= 0; colIdx--)
            {
                // Bit 1 of the flag word marks an occupied cell, and the owner in the next int
                // selects the player 0 or player 1 half of level 0.
                if ((cellFlags[flagIdx] & 1) != 0)
                {
                    int owner = cellFlags[flagIdx + 1];
                    boardCells[0 + owner * 7 + colIdx] |= 1 << rowBit;
                }
                // cellIndex advances by 2 per cell, so walking rows 5 to 0 and columns 6 to 0
                // visits indices 82 down to 0 in order.
                flagIdx -= 2;
            }

        }

        int bestCol = -1;
        int alpha = -1000000;
        int beta = 1000000;
        int bestScore = -1000000;
        // Same role as eval in negamax: level 1 is recopied from level 0 only after a drop there
        // succeeded.
        boolean colAnalyzed = true;
        for (int colLoop = 6; colLoop >= 0; colLoop--)
        {
            validColumns[colLoop] = 0;
        }

        // Reading moveOrder from index 6 down tries the columns as 3, 2, 4, 1, 5, 0, 6.
        for (int colLoop = 6; colLoop >= 0; colLoop--)
        {
            if (colAnalyzed)
            {
                copyBoardState(1);
                colAnalyzed = false;
            }
            // The search always plays player 1, matching the opponent == 3 && player == 1 checks
            // in update and setState.
            if (tryDropPiece(1, 1, moveOrder[colLoop]))
            {
                validColumns[moveOrder[colLoop]] = 1;
                int resultEvaluation = -negamax(1, -beta, -alpha);
                // The first legal column is kept even if no score beats the starting bestScore, so
                // chosenColumn is a legal column whenever one exists.
                if (bestCol < 0)
                {
                    bestCol = moveOrder[colLoop];
                }
                if (bestScore < resultEvaluation)
                {
                    bestScore = resultEvaluation;
                    bestCol = moveOrder[colLoop];
                    if (alpha < bestScore)
                    {
                        alpha = bestScore;
                        if (beta <= alpha)
                        {
                            break;
                        }
                    }
                }
                colAnalyzed = true;
            }
        }

        chosenColumn = bestCol;

        // look for an open three: 2 for a vertical or horizontal one, 1 for a diagonal one
        int threat;
        threatSearch:
        {
            // Vertical windows need no playability check: pieces stack from bit 5 upward, so a
            // window with three cells of one player and none of the other has its empty cell on
            // top, and that cell is the next one its column fills.
            for (int col = 6; col >= 0; col--)
            {
                for (int bit = 2; bit >= 0; bit--)
                {
                    int own = boardCells[col + 0] >> bit & 0xf;
                    int other = boardCells[col + 7] >> bit & 0xf;
                    if (own != 0 && other == 0 && BSC4Midlet.bitCount(own) == 3
                            || own == 0 && other != 0 && BSC4Midlet.bitCount(other) == 3)
                    {
                        threat = 2;
                        break threatSearch;
                    }
                }
            }

            // Horizontal windows use the same bit gathering as negamax, but a three counts only if
            // its empty cell can be played now.
            for (int winRow = 5; winRow >= 0; winRow--)
            {
                for (int winCol = 3; winCol >= 0; winCol--)
                {
                    int piecesTop = 0;
                    int piecesBottom = 0;
                    for (int winIndex = 3; winIndex >= 0; winIndex--)
                    {
                        piecesTop |= (boardCells[winCol + 0 + winIndex] & 1 << winRow) << winIndex;
                        piecesBottom |= (boardCells[winCol + 7 + winIndex] & 1 << winRow) << winIndex;
                    }

                    piecesTop = piecesTop >> winRow & 0xf;
                    piecesBottom = piecesBottom >> winRow & 0xf;
                    if (piecesTop != 0 && piecesBottom == 0 && BSC4Midlet.bitCount(piecesTop) == 3
                            || piecesTop == 0 && piecesBottom != 0 && BSC4Midlet.bitCount(piecesBottom) == 3)
                    {
                        // columnBits must be exactly the cells below winRow: for winRow 3, -1 >>>
                        // 28 is 0xF and ~0xF & 0x3f is 0x30, bits 4 and 5, so only rows 4 and 5
                        // are filled and row 3 is next; an empty bottom row 5 is always playable.
                        for (int winIndexB = 3; winIndexB >= 0; winIndexB--)
                        {
                            int columnBits = boardCells[winCol + 0 + winIndexB] | boardCells[winCol + 7 + winIndexB];
                            // the missing cell is empty and can be played right now
                            if ((columnBits & 1 << winRow) == 0 && (winRow == 5
                                    || columnBits == (~(-1 >>> 32 - (winRow + 1)) & 0x3f)))
                            {
                                threat = 2;
                                break threatSearch;
                            }
                        }
                    }
                }
            }

            // Diagonal windows use the A/B column mirroring of negamax; the empty cell's row is
            // winRow + winIndexB in both directions, and only its column differs.
            for (int winCol = 3; winCol >= 0; winCol--)
            {
                for (int winRow = 2; winRow >= 0; winRow--)
                {
                    int playerTop = 0;
                    int playerBottom = 0;
                    int playerDiagA = 0;
                    int playerDiagB = 0;
                    for (int winIndex = 3; winIndex >= 0; winIndex--)
                    {
                        playerTop |= boardCells[winCol + 0 + winIndex] & 1 << winRow + winIndex;
                        playerBottom |= boardCells[winCol + 7 + winIndex] & 1 << winRow + winIndex;
                        playerDiagA |= boardCells[winCol + 0 + 4 - 1 - winIndex] & 1 << winRow + winIndex;
                        playerDiagB |= boardCells[winCol + 7 + 4 - 1 - winIndex] & 1 << winRow + winIndex;
                    }

                    int supportTop = playerTop >> winRow & 0xf;
                    int supportBottom = playerBottom >> winRow & 0xf;
                    int supportDiagA = playerDiagA >> winRow & 0xf;
                    int supportDiagB = playerDiagB >> winRow & 0xf;
                    if (supportTop != 0 && supportBottom == 0 && BSC4Midlet.bitCount(supportTop) == 3
                            || supportTop == 0 && supportBottom != 0 && BSC4Midlet.bitCount(supportBottom) == 3)
                    {
                        for (int winIndexB = 3; winIndexB >= 0; winIndexB--)
                        {
                            int winCellMask = boardCells[winCol + 0 + winIndexB] | boardCells[winCol + 7 + winIndexB];
                            if ((winCellMask & 1 << winRow + winIndexB) == 0 && (winRow + winIndexB == 5
                                    || winCellMask == (~(-1 >>> 32 - (winRow + winIndexB + 1)) & 0x3f)))
                            {
                                threat = 1;
                                break threatSearch;
                            }
                        }
                    }
                    if (supportDiagA != 0 && supportDiagB == 0 && BSC4Midlet.bitCount(supportDiagA) == 3
                            || supportDiagA == 0 && supportDiagB != 0 && BSC4Midlet.bitCount(supportDiagB) == 3)
                    {
                        for (int winIndexB = 3; winIndexB >= 0; winIndexB--)
                        {
                            int winCellMask = boardCells[winCol + 0 + 4 - 1 - winIndexB] | boardCells[winCol + 7 + 4 - 1 - winIndexB];
                            if ((winCellMask & 1 << winRow + winIndexB) == 0 && (winRow + winIndexB == 5
                                    || winCellMask == (~(-1 >>> 32 - (winRow + winIndexB + 1)) & 0x3f)))
                            {
                                threat = 1;
                                break threatSearch;
                            }
                        }
                    }
                }
            }

            // Neither player has an open three.
            threat = 0;
        }
        // One TuningTable row of three per difficulty, indexed by threat 0, 1 or 2; difficulty 4
        // with a horizontal or vertical threat reads index 14.
        int penalty = TuningTable.values[difficulty * 3 + threat];
        int rand = BSC4Midlet.randomRange(0, 100);
        // sometimes play a random valid column instead of the best one
        if (rand < penalty)
        {
            // Adding 1 to 6 and reducing mod 7 lands on a different column, and full columns are
            // then skipped rightwards with wrap-around. Example: best 5 plus 4 gives 9 % 7 = 2,
            // and if column 2 is full, 3 is tried next. The loop stops at the latest at the best
            // column, which is marked valid.
            chosenColumn += BSC4Midlet.randomRange(1, 6);
            while (validColumns[chosenColumn %= 7] == 0)
            {
                chosenColumn++;
            }
        }
    }

    /**
     * Drops a piece for simPlayer into simColumn of search level simLevel, in place. It scans row
     * bits from 5 (bottom) up to 0 for the first bit that is free in both players' masks and sets
     * it in simPlayer's mask. A column with all six bits taken returns false and is left
     * unchanged.
     */
    private static boolean tryDropPiece(int simLevel, int simPlayer, int simColumn)
    {
        int offset = (simLevel << 1) * 7;
        int pieceIdx = 6;
        do
        {
            if (--pieceIdx < 0)
            {
                break;
            }
            int pieceMask = boardCells[offset + simColumn] | boardCells[offset + 7 + simColumn];
            if ((pieceMask & 1 << pieceIdx) == 0)
            {
                break;
            }
        } while (true);
        if (pieceIdx < 0)
        {
            return false;
        } else
        {
            int pieceOffset = offset + simPlayer * 7 + simColumn;
            boardCells[pieceOffset] |= 1 << pieceIdx;
            return true;
        }
    }

    /**
     * Copies the 14 masks of level - 1 over level, so a move can be tried without disturbing the
     * parent; level 1 copies indices 0..13 to 14..27, and level must be at least 1.
     */
    private static void copyBoardState(int level)
    {
        int offset1 = (level - 1 << 1) * 7;
        int offset2 = (level << 1) * 7;
        for (int copyIdx = 13; copyIdx >= 0; copyIdx--)
        {
            boardCells[offset2 + copyIdx] = boardCells[offset1 + copyIdx];
        }

    }

    /**
     * Counts the set bits below the first clear bit. For a four-cell pattern with three bits set,
     * this is the position of the empty cell: 0b1011 gives 2, 0b0111 gives 3 and 0b1110 gives 0.
     * The argument must have a clear bit, which any pattern below 16 has at bit 4.
     */
    private static final int countTrailingOnes(int idx)
    {
        int count;
        for (count = 0; (idx & 1 << count) != 0; count++) { }
        return count;
    }

    /**
     * Static score of search level `level`, positive when it favours player 0. Each four-cell
     * window holding pieces of only one player adds 20000 per four and 10 per two for player 0
     * (w1, w2), and subtracts the same for player 1 (t1, t2). Windows with three record their
     * empty cell in scratchBits, and those cells feed a per-column parity test worth plus or minus
     * 700.
     */
    private static int evaluateBoard(int level)
    {
        // Rebuilt on every call: the first 7 ints hold player 0's completing cells per column, the
        // last 7 player 1's.
        for (int i = 13; i >= 0; i--)
        {
            scratchBits[i] = 0;
        }

        int w1 = 0;
        int t1 = 0;
        int w2 = 0;
        int t2 = 0;
        int offset = (level << 1) * 7;
        for (int col = 6; col >= 0; col--)
        {
            // Vertical windows: pieces stack from bit 5 upward, so a three's gap is the window's
            // top cell, bit row, which is marked without countTrailingOnes.
            for (int row = 2; row >= 0; row--)
            {
                int p1 = boardCells[offset + col] >> row & 0xf;
                int p2 = boardCells[offset + 7 + col] >> row & 0xf;
                if (p1 != 0)
                {
                    if (p2 != 0)
                    {
                        continue;
                    }
                    if (p1 == 15)
                    {
                        w1++;
                    } else
                    {
                        int win1 = BSC4Midlet.bitCount(p1);
                        if (win1 == 3)
                        {
                            scratchBits[col + 0] |= 1 << row;
                        } else
                        if (win1 == 2)
                        {
                            w2++;
                        }
                    }
                    continue;
                }
                if (p2 == 0)
                {
                    continue;
                }
                if (p2 == 15)
                {
                    t1++;
                    continue;
                }
                int t3 = BSC4Midlet.bitCount(p2);
                if (t3 == 3)
                {
                    scratchBits[col + 7] |= 1 << row;
                } else
                if (t3 == 2)
                {
                    t2++;
                }
            }

        }

        // Horizontal windows: a three's gap is at column col + countTrailingOnes(pattern) in the
        // same row; columns 1-4 with pattern 0b1101 mark column 2.
        for (int row = 5; row >= 0; row--)
        {
            for (int col = 3; col >= 0; col--)
            {
                int wm1 = 0;
                int wm2 = 0;
                for (int base = 3; base >= 0; base--)
                {
                    int m = 1 << row;
                    int pt = boardCells[offset + col + base] & m;
                    pt <<= base;
                    wm1 |= pt;
                    pt = boardCells[offset + 7 + col + base] & m;
                    pt <<= base;
                    wm2 |= pt;
                }

                int wp1 = wm1 >> row & 0xf;
                int wp2 = wm2 >> row & 0xf;
                if (wp1 != 0)
                {
                    if (wp2 == 0)
                    {
                        if (wp1 == 15)
                        {
                            w1++;
                        } else
                        {
                            int n1 = BSC4Midlet.bitCount(wp1);
                            if (n1 == 3)
                            {
                                int n2 = countTrailingOnes(wp1);
                                scratchBits[col + 0 + n2] |= 1 << row;
                            } else
                            if (n1 == 2)
                            {
                                w2++;
                            }
                        }
                    }
                } else
                if (wp2 != 0)
                {
                    if (wp2 == 15)
                    {
                        t1++;
                    } else
                    {
                        int t4 = BSC4Midlet.bitCount(wp2);
                        if (t4 == 3)
                        {
                            int t5 = countTrailingOnes(wp2);
                            scratchBits[col + 7 + t5] |= 1 << row;
                        } else
                        if (t4 == 2)
                        {
                            t2++;
                        }
                    }
                }
            }

        }

        // Diagonal windows: with t from countTrailingOnes, an A three's gap is at column col + t
        // and row row + t, and the mirrored B three's gap at column col + 3 - t and row row + t.
        for (int col = 3; col >= 0; col--)
        {
            for (int row = 2; row >= 0; row--)
            {
                int w11 = 0;
                int w12 = 0;
                int t21 = 0;
                int t22 = 0;
                for (int base = 3; base >= 0; base--)
                {
                    int wb = 1 << row + base;
                    int wt = boardCells[offset + col + base] & wb;
                    w11 |= wt;
                    wt = boardCells[offset + 7 + col + base] & wb;
                    w12 |= wt;
                    wt = boardCells[offset + col + 4 - 1 - base] & wb;
                    t21 |= wt;
                    wt = boardCells[offset + 7 + col + 4 - 1 - base] & wb;
                    t22 |= wt;
                }

                int wp11 = w11 >> row & 0xf;
                int wp12 = w12 >> row & 0xf;
                int tp21 = t21 >> row & 0xf;
                int tp22 = t22 >> row & 0xf;
                if (wp11 != 0)
                {
                    if (wp12 == 0)
                    {
                        if (wp11 == 15)
                        {
                            w1++;
                        } else
                        {
                            int t23 = BSC4Midlet.bitCount(wp11);
                            if (t23 == 3)
                            {
                                int t24 = countTrailingOnes(wp11);
                                scratchBits[col + 0 + t24] |= 1 << row + t24;
                            } else
                            if (t23 == 2)
                            {
                                w2++;
                            }
                        }
                    }
                } else
                if (wp12 != 0)
                {
                    if (wp12 == 15)
                    {
                        t1++;
                    } else
                    {
                        int t25 = BSC4Midlet.bitCount(wp12);
                        if (t25 == 3)
                        {
                            int t26 = countTrailingOnes(wp12);
                            scratchBits[col + 7 + t26] |= 1 << row + t26;
                        } else
                        if (t25 == 2)
                        {
                            t2++;
                        }
                    }
                }
                if (tp21 != 0)
                {
                    if (tp22 == 0)
                    {
                        if (tp21 == 15)
                        {
                            w1++;
                        } else
                        {
                            int t27 = BSC4Midlet.bitCount(tp21);
                            if (t27 == 3)
                            {
                                int t28 = countTrailingOnes(tp21);
                                scratchBits[col + 0 + 3 - t28] |= 1 << row + t28;
                            } else
                            if (t27 == 2)
                            {
                                w2++;
                            }
                        }
                    }
                } else
                if (tp22 != 0)
                {
                    if (tp22 == 15)
                    {
                        t1++;
                    } else
                    {
                        int t29 = BSC4Midlet.bitCount(tp22);
                        if (t29 == 3)
                        {
                            int t30 = countTrailingOnes(tp22);
                            scratchBits[col + 7 + 3 - t30] |= 1 << row + t30;
                        } else
                        if (t29 == 2)
                        {
                            t2++;
                        }
                    }
                }
            }

        }

        // pt1 takes the completing cells of the player who started this game and pt2 those of the
        // other player, so the test below does not depend on which player number started.
        int w13;
        int w23;
        if (side == 0)
        {
            w13 = 0;
            w23 = 7;
        } else
        {
            w13 = 7;
            w23 = 0;
        }
        int tw1 = 0;
        int tw2 = 0;
        int winCnt1 = 0;
        int winCnt2 = 0;
        // In each column, the first player's lowest cell (highest bit, scanning from bit 5)
        // removes the second player's cells at bits pb-1, pb-3 and so on above it. The second
        // player's lowest remaining cell then does the same to the first player's. Example: a pt1
        // cell at bit 4 gives 0xaaaaaaaa >>> 28 = 0xA, clearing pt2 bits 1 and 3.
        for (int cnt = 6; cnt >= 0; cnt--)
        {
            int pt1 = scratchBits[w13 + cnt];
            int pt2 = scratchBits[w23 + cnt];
            for (int pb = 5; pb >= 0; pb--)
            {
                if ((pt1 & 1 << pb) != 0)
                {
                    pt2 &= ~(0xaaaaaaaa >>> 32 - pb);
                    break;
                }
            }

            for (int pb = 5; pb >= 0; pb--)
            {
                if ((pt2 & (1 << pb)) != 0)
                {
                    pt1 &= ~(0xaaaaaaaa >>> 32 - pb);
                    break;
                }
            }

            // Odd bits (0xaaaaaaaa) are the bottom row and every second row above it. tw1 and tw2
            // count each player's cells there, winCnt1 counts the second player's cells on even
            // bits, and winCnt2 counts odd cells held by both.
            tw1 += BSC4Midlet.bitCount(pt1 & 0xaaaaaaaa);
            tw2 += BSC4Midlet.bitCount(pt2 & 0xaaaaaaaa);
            winCnt1 += BSC4Midlet.bitCount(pt2 & 0x55555555);
            winCnt2 += BSC4Midlet.bitCount(pt1 & pt2 & 0xaaaaaaaa);
        }

        int sideMultiplier = 1;
        if (side != 0)
        {
            sideMultiplier = -1;
        }
        int evaluation = w1 * 20000;
        evaluation += w2 * 10;
        evaluation -= t1 * 20000;
        evaluation -= t2 * 10;
        // Chooses +700, 0 or -700 for the starting player. If the second player has fewer odd
        // cells, +700. With equal counts: +700 when the shared count is odd, 0 when nothing is
        // shared and winCnt1 is 0, otherwise -700. With the second player exactly one ahead and an
        // even shared count: the same 0 or -700 when nothing is shared, otherwise +700. Any other
        // case gives -700.
        int res;
        if (tw2 - tw1 < 0)
        {
            res = 700;
        } else
        if (tw2 - tw1 == 0)
        {
            if ((winCnt2 & 1) != 0)
            {
                res = 700;
            } else
            if (winCnt2 == 0)
            {
                if (winCnt1 != 0)
                {
                    res = -700;
                } else
                {
                    res = 0;
                }
            } else
            {
                res = -700;
            }
        } else
        if (tw2 - tw1 == 1 && (winCnt2 & 1) == 0)
        {
            if (winCnt2 == 0)
            {
                if (winCnt1 != 0)
                {
                    res = -700;
                } else
                {
                    res = 0;
                }
            } else
            {
                res = 700;
            }
        } else
        {
            res = -700;
        }
        // sideMultiplier turns res into player 0's view: with side 1, a +700 for the starting
        // player becomes -700.
        evaluation += sideMultiplier * res;
        return evaluation;
    }

    /**
     * Index of a cell's flag word in cellFlags, with its owner at +1; the shift applies after the
     * addition, so column 6, row 5 gives (35 + 6) * 2 = 82.
     */
    private static int cellIndex(int col, int row)
    {
        return row * 7 + col << 1;
    }

    /**
     * Only bit 1 decides; the falling and winning bits do not affect emptiness.
     */
    private static boolean isCellEmpty(int col, int row)
    {
        int cell = cellIndex(col, row);
        if ((cellFlags[cell] & 1) == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static int cellValue(int col, int row)
    {
        return cellFlags[cellIndex(col, row) + 1];
    }

    /**
     * Extends a run along a line: a cell holding player's piece is stored as pair number count in
     * candidateCells and count + 1 is returned. Any other cell returns 0, so the next run starts
     * afresh. Callers pass the result back as count for the next cell.
     */
    private static int addCandidate(int col, int row, int player, int count)
    {
        if (!isCellEmpty(col, row) && cellValue(col, row) == player)
        {
            candidateCells[count << 1] = col;
            candidateCells[(count << 1) + 1] = row;
            count++;
            return count;
        } else
        {
            return 0;
        }
    }

    /**
     * Reports whether the current run is at least four long and, for lengths 4 to 7, sets bit 4 on
     * every cell of the run, which drawBoard uses to blink winning pieces; as the run grows, each
     * call marks the whole run again.
     */
    private static boolean markCandidates(int count)
    {
        if (count < 4)
        {
            return false;
        }
        if (count <= 7)
        {
            for (int col = 0; col < count; col++)
            {
                int cellIdx = cellIndex(candidateCells[col << 1], candidateCells[(col << 1) + 1]);
                cellFlags[cellIdx] |= 4;
            }

        }
        return true;
    }

    /**
     * Drops piece into column on the visible board by walking down from row 0 to the first
     * occupied cell and stepping back one, or by using row 5 when the column is empty. A full
     * column gives row -1 and returns false. Otherwise the cell is marked occupied and falling
     * (bits 1 and 2), given its owner, and recorded in pieceX and pieceY.
     */
    private static boolean placePiece(int piece, int column)
    {
        int row;
        for (row = 0; row < 6; row++)
        {
            if (!isCellEmpty(column, row))
            {
                row--;
                break;
            }
        }

        if (row == 6)
        {
            row--;
        }
        if (row < 0)
        {
            return false;
        }
        if (row < 6)
        {
            pieceX = column;
            pieceY = row;
            int cell = cellIndex(pieceX, pieceY);
            cellFlags[cell] |= 1;
            cellFlags[cell] |= 2;
            cellFlags[cell + 1] = piece;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Sets up a new game: loads this screen's resource groups, reads the backdrop rectangles,
     * allocates every array shared by the game and the search, derives difficulty and searchDepth
     * from mode, builds moveOrder and enters state 0.
     */
    public static void initialize()
    {
        BSC4Midlet.startMode = 13;
        frameTimer = 0;
        BSC4Midlet.loadGroup(1);
        BSC4Midlet.loadGroup(7);
        layoutId = BSC4Midlet.layoutIds[0 + 2];
        try
        {
            // The layout resource has 6 skipped bytes, a map read by loadMap, one skipped byte,
            // then an unsigned count n and n records, each of four shorts (x, y, width, height)
            // followed by an int color.
            DataInputStream is_data = GameDisplay.openResource(layoutId);
            is_data.skipBytes(6);
            BSC4Midlet.loadMap(is_data);
            is_data.readByte();
            int n = is_data.readUnsignedByte();
            rects = new short[n << 2];
            rectColors = new int[n];
            int i = -1;
            int j = -1;
            // i and j start at -1 and are pre-incremented, so rectangle k fills slots 4k..4k+3 of
            // rects and slot k of rectColors.
            while (--n >= 0)
            {
                rects[++i] = is_data.readShort();
                rects[++i] = is_data.readShort();
                rects[++i] = is_data.readShort();
                rects[++i] = is_data.readShort();
                rectColors[++j] = is_data.readInt();
            }
            is_data.close();
        }
        catch (Exception exception) { }
        // Slots 0 and 1 hold each player's wins, loaded from stat 7; 2 and 3 hold drops; 4 and 5
        // hold the turn time summed from clampedDelta. setState(9) writes all six back.
        statistics = new int[6];
        statistics[0] = BSC4Midlet.getStat(0, 7);
        statistics[1] = BSC4Midlet.getStat(1, 7);
        stateTimer = 0;
        // -1 matches no case in setState's leaving switch, so the first setState(0) performs no
        // leaving action.
        state = -1;
        cellFlags = new int[84];
        candidateCells = new int[14];
        for (int i = 0; i < 84; i++)
        {
            cellFlags[i] = 0;
        }

        moveBuffer = new int[84];
        // Six search levels of 14 masks; only level 0 is cleared, and deeper levels are always
        // written by copyBoardState before they are read.
        boardCells = new int[84];
        for (int i = 13; i >= 0; i--)
        {
            boardCells[i] = 0;
        }

        scratchBits = new int[14];
        // Any other mode keeps the difficulty left from before.
        switch (mode)
        {
        case 0:
            difficulty = 0;
            break;

        case 1:
            difficulty = BSC4Midlet.randomRange(1, 2);
            break;

        case 2:
            difficulty = BSC4Midlet.randomRange(3, 4);
            break;
        }
        // Difficulty 0 searches 3 levels and every other difficulty 4.
        searchDepth = Math.min(difficulty + 3, 4);
        // columns are searched from the middle outwards
        moveOrder = new int[7];
        // Filling from index 6 down gives moveOrder = {6, 0, 5, 1, 4, 2, 3}.
        int orderIndex = 6;
        moveOrder[orderIndex--] = 3;
        for (int distance = 1; distance <= 3; distance++)
        {
            moveOrder[orderIndex--] = 3 - distance;
            moveOrder[orderIndex--] = distance + 3;
        }

        validColumns = new int[7];
        phase = 0;
        // Room for 420 records of 6 ints, the limit addObject checks.
        objectTable = new int[2520];
        objectCount = 0;
        BSC4Midlet.initTable();
        // Shows the first hint page; update advances through textIds on each confirm.
        if (BSC4Midlet.hintsOn)
        {
            stepIndex = 0;
            BSC4Midlet.setMenuRect(64, 64, 116, 64, 3, 9);
            BSC4Midlet.addTextEntry(0, textIds[stepIndex], 66);
        }
        setState(0);
        System.gc();
    }

    /**
     * Frees the arrays allocated by initialize and releases the resource groups; initialize must
     * run again before update, render or chooseMove.
     */
    public static void release()
    {
        BSC4Midlet.releaseTable();
        objectTable = null;
        moveOrder = null;
        validColumns = null;
        scratchBits = null;
        boardCells = null;
        cellFlags = null;
        candidateCells = null;
        moveBuffer = null;
        statistics = null;
        System.gc();
        BSC4Midlet.releaseMapStates();
        BSC4Midlet.releaseGroup(1);
        BSC4Midlet.releaseGroup(7);
    }

    /**
     * Per-frame step: it advances the timers by clampedDelta and runs the current animation phase.
     * Then it either handles the menu or, only while the menu is hidden, advances the game state
     * machine. Command 2 sets BSC4Midlet.nextSub to 0 in every state.
     */
    public static void update()
    {
        frameTimer += GameMidlet.clampedDelta;
        stateTimer += GameMidlet.clampedDelta;
        phaseTimer += GameMidlet.clampedDelta;
        switch (phase)
        {
        case 1:
            animateTo(500, 0);
            break;

        case 2:
            animateTo(150, 0);
            break;

        case 3:
            // Gravity adds 546 per time unit to velocityY, which is in animY's 16.16 scale; after
            // a first 20-unit frame velocityY is 10920 and animY grows by 218400, about 3.3 of the
            // 256 units of one row.
            velocityY += GameMidlet.clampedDelta * 546;
            animY += GameMidlet.clampedDelta * velocityY;
            // animEndY is in 1/256-row units, so it is shifted into animY's scale before the
            // comparison.
            if (animY > animEndY << 16)
            {
                // the piece stops on its first contact
                velocityY = 0;
                // keyLocked is cleared when the fall starts, so the landing sound is queued once
                // per drop.
                if (velocityY <= 0 && !BSC4Midlet.keyLocked)
                {
                    BSC4Midlet.queueSoundSlot(5);
                    BSC4Midlet.keyLocked = true;
                }
                animY = animEndY << 16;
                // velocityY was just set to 0, so the piece snaps to its column and the phase
                // returns to 0 on this frame.
                if (Math.abs(velocityY) < 32768)
                {
                    animX = animEndX;
                    setPhase(0);
                }
            }
            break;

        // Phases 4 and 6 last a single frame.
        case 4:
            setPhase(0);
            break;

        case 5:
            // The phase ends one frame after a pass in which no record was still waiting or
            // animating, and all records are cleared then.
            if (ready)
            {
                objectCount = 0;
                selectedIndex = 0;
                setPhase(6);
            }
            ready = true;
            // A record waits until phaseTimer passes its delay, then advances through resolveIndex
            // until SpriteLayer.unpackMode reports 0, and is then retired with kind -1.
            for (int i = (objectCount - 1) * 6; i >= 0; )
            {
                if (objectTable[i] != -1)
                {
                    if (phaseTimer > objectTable[i + 2])
                    {
                        if (SpriteLayer.unpackMode(objectTable[i + 3]) != 0)
                        {
                            int entryId = objectTypeIds[(objectTable[i] << 1) + objectTable[i + 1]];
                            objectTable[i + 3] = BSC4Midlet.spriteLayers[entryId].resolveIndex(objectTable[i + 3], GameMidlet.clampedDelta);
                            ready = false;
                        } else
                        {
                            objectTable[i] = -1;
                        }
                    } else
                    {
                        ready = false;
                    }
                }
                i -= 6;
            }

            break;

        case 6:
            setPhase(0);
            break;
        }

        // While any menu is up, it takes the input and the game state does not advance.
        if (!BSC4Midlet.isMenuHidden())
        {
            if (BSC4Midlet.isMenuShown())
            {
                // Keys 4 and 3 scroll the menu text; key 1 or command 5 confirms.
                if (!BSC4Midlet.isKeyPressed(1) && !BSC4Midlet.isCommand(5))
                {
                    if (BSC4Midlet.isKeyDown(4))
                    {
                        BSC4Midlet.adjustScroll(GameMidlet.clampedDelta, 1);
                    } else
                    if (BSC4Midlet.isKeyDown(3))
                    {
                        BSC4Midlet.adjustScroll(GameMidlet.clampedDelta, -1);
                    }
                } else
                {
                    // During play, a confirm shows the next hint page, and the last page gets its
                    // own layout values; after the last page, or in the result state 8, the menu
                    // is closed instead.
                    if (state != 8 && ++stepIndex < textIds.length)
                    {
                        BSC4Midlet.clearEntries();
                        BSC4Midlet.setMenuRect(64, 64, 116, 64, 3, stepIndex < textIds.length - 1 ? 18 : 27);
                        BSC4Midlet.addTextEntry(0, textIds[stepIndex], stepIndex < textIds.length - 1 ? 77 : 88);
                        BSC4Midlet.resetScroll();
                        BSC4Midlet.showMenu();
                    } else
                    {
                        if (state != 8)
                        {
                            BSC4Midlet.resetActions();
                            BSC4Midlet.appendByte(2);
                        }
                        BSC4Midlet.hideMenu();
                    }
                }
            }
            BSC4Midlet.updateMenu();
        } else
        {
            // play time is counted on the human and AI turns
            if ((6 & 1 << state) != 0)
            {
                statistics[4 + player] += GameMidlet.clampedDelta;
            }
            switch (state)
            {
            // Confirming the announcement gives the turn to the AI (state 2) when opponent is 3
            // and player 1 starts, and to keyboard control (state 1) otherwise.
            case 0:
                if (!BSC4Midlet.isKeyPressed(1) && !BSC4Midlet.isCommand(5))
                {
                    break;
                }
                if (BSC4Midlet.opponent == 3 && player == 1)
                {
                    setState(2);
                } else
                {
                    setState(1);
                }
                break;

            case 1:
                // Input is read only while no animation runs.
                if (phase == 0)
                {
                    boolean inhibitKeys;
                    // Keys 6 and 5 move the cursor right and left, clamped to columns 0 to 6, with
                    // a slide; key 1 or 4 drops a piece, and a full column is refused by
                    // placePiece, so the turn simply continues.
                    if (!BSC4Midlet.isKeyPressed(1) && !BSC4Midlet.isKeyPressed(4))
                    {
                        if (BSC4Midlet.isKeyPressed(6))
                        {
                            cursorColumn = BSC4Midlet.clampValue(++cursorColumn, 0, 6);
                            setPhase(2);
                        } else
                        if (BSC4Midlet.isKeyPressed(5))
                        {
                            cursorColumn = BSC4Midlet.clampValue(--cursorColumn, 0, 6);
                            setPhase(2);
                        }
                        inhibitKeys = true;
                    } else
                    {
                        inhibitKeys = false;
                    }
                    if (!inhibitKeys && placePiece(player, cursorColumn))
                    {
                        statistics[2 + player]++;
                        setState(3);
                    }
                }
                break;

            case 2:
                // The AI cursor moves one column per slide toward targetColumn and counts down
                // waitTimer between targets.
                if (phase == 0 && waitTimer <= 0)
                {
                    if (cursorColumn == targetColumn)
                    {
                        // The piece drops once the cursor reaches chosenColumn. While chosenColumn
                        // is -1 it never equals targetColumn, and while isIdle() is false the
                        // cursor keeps wandering to random columns with random pauses.
                        if (targetColumn == chosenColumn)
                        {
                            placePiece(player, cursorColumn);
                            statistics[2 + player]++;
                            setState(3);
                        } else
                        if (BSC4Midlet.isIdle())
                        {
                            targetColumn = chosenColumn;
                        } else
                        {
                            waitTimer = BSC4Midlet.randomRange(250, 800);
                            targetColumn = BSC4Midlet.randomRange(0, 6);
                        }
                    } else
                    {
                        if (cursorColumn < targetColumn)
                        {
                            cursorColumn++;
                        } else
                        {
                            cursorColumn--;
                        }
                        cursorColumn = BSC4Midlet.clampValue(cursorColumn, 0, 6);
                        setPhase(2);
                    }
                } else
                {
                    waitTimer -= GameMidlet.clampedDelta;
                }
                break;

            case 3:
                if (phase == 0)
                {
                    setState(4);
                }
                break;

            // setState(4) has already turned winFlags into winner, so a win goes to the win
            // animation, a full board to the result, and anything else passes the turn.
            case 4:
                if (winner > -1)
                {
                    setState(6);
                } else
                {
                    boolean boardFull = true;
                    // The inner break only ends the current row; boardFull stays false once any
                    // empty cell is seen.
                    for (int boardRow = 0; boardRow < 6; boardRow++)
                    {
                        for (int boardCol = 0; boardCol < 7; boardCol++)
                        {
                            if (!isCellEmpty(boardCol, boardRow))
                            {
                                continue;
                            }
                            boardFull = false;
                            break;
                        }

                    }

                    if (boardFull)
                    {
                        setState(8);
                    } else
                    {
                        setState(5);
                    }
                }
                break;

            case 5:
                // setState(5) has already swapped player, so this picks the control for the new
                // player.
                if (BSC4Midlet.opponent == 3 && player == 1)
                {
                    setState(2);
                } else
                {
                    setState(1);
                }
                break;

            case 6:
                // Moves to the result once the win animation phase is back to 0, or earlier when
                // key 1 is pressed.
                if (phase != 0 && !BSC4Midlet.isKeyPressed(1))
                {
                    break;
                }
                setState(8);
                break;

            case 7:
                if (phase == 0)
                {
                    setState(4);
                }
                break;

            case 8:
                // Moves on only after the result menu has been closed and a further confirm
                // arrives.
                if (BSC4Midlet.isMenuHidden())
                {
                    if (BSC4Midlet.isKeyPressed(1) || BSC4Midlet.isCommand(5))
                    {
                        setState(9);
                    }
                }
                break;
            }
        }
        if (BSC4Midlet.isCommand(2))
        {
            BSC4Midlet.nextSub = 0;
        }
    }

    /**
     * State 0 draws a full-screen announcement chosen by player and connectFourOpponent; states 1
     * to 9 draw the board. The menu is drawn on top in every state.
     */
    public static void render()
    {
        switch (state)
        {
        default:
            break;

        case 0:
            BSC4Midlet.resetViewport();
            int announcement = 28;
            if (player > 0)
            {
                announcement = BSC4Midlet.connectFourOpponent == 0 ? 29 : 27;
            }
            BSC4Midlet.fillBackground(-16777216);
            BSC4Midlet.drawCenteredText(announcement);
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            drawBoard();
            break;

        case 9:
            drawBoard();
            break;
        }
        BSC4Midlet.drawMenu();
    }

    /**
     * Runs the leaving action of the current state, then the entering action of newState, then
     * stores newState and restarts stateTimer. The entering actions carry the game: 0 starts a
     * game, 3 scans for a win and starts the fall, 4 sets winner, 5 swaps the player, 6 starts the
     * win animation, 8 shows the result and 9 saves the statistics.
     */
    private static void setState(int newState)
    {
        int oldState = state;
        switch (oldState)
        {
        case 0:
        case 1:
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            break;

        case 3:
            // the dropped piece is drawn by the board again
            for (int fallIdx = cellIndex(pieceX, 5); fallIdx >= 0; fallIdx -= 14)
            {
                cellFlags[fallIdx] &= ~2;
            }

            break;
        }
        switch (newState)
        {
        default:
            break;

        case 0:
            for (int statIdx = 2; statIdx < 6; statIdx++)
            {
                statistics[statIdx] = 0;
            }

            // side keeps the starting player for evaluateBoard, while player changes every turn.
            side = player = BSC4Midlet.randomRange(0, 1);
            cursorColumn = 3;
            savedColumnA = 3;
            savedColumnB = 3;
            winner = -1;
            // When the AI starts, chosenColumn is reset to -1 so no earlier choice is used, and
            // message 1 is posted.
            if (BSC4Midlet.opponent == 3 && player == 1)
            {
                chosenColumn = -1;
                BSC4Midlet.postMessage(1);
            }
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            BSC4Midlet.appendByte(5);
            break;

        case 1:
            setPhase(1);
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            // Hints are shown on the first turn only: the flag is cleared and saved.
            if (BSC4Midlet.hintsOn)
            {
                BSC4Midlet.resetScroll();
                BSC4Midlet.showMenu();
                BSC4Midlet.hintsOn = false;
                BSC4Midlet.saveSettings();
                BSC4Midlet.appendByte(5);
            }
            break;

        case 2:
            targetColumn = cursorColumn;
            waitTimer = 0;
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            if (BSC4Midlet.hintsOn)
            {
                BSC4Midlet.resetScroll();
                BSC4Midlet.showMenu();
                BSC4Midlet.hintsOn = false;
                BSC4Midlet.saveSettings();
                BSC4Midlet.appendByte(5);
            }
            setPhase(1);
            break;

        case 3:
            // Win scan for the player who just dropped: every row, column and diagonal is walked
            // with addCandidate, and runs of four or more are marked with bit 4 and queued as
            // animation records 200 units apart.
            winFlags[0] = 0;
            int objCount = 0;
            boolean winFound = false;
            for (int checkRow = 0; checkRow < 6; checkRow++)
            {
                boolean any = false;
                int winLength = 0;
                int rowWinStart = 0;
                int hintDelay = 0;
                for (int checkCol = 0; checkCol < 7; checkCol++)
                {
                    winLength = addCandidate(checkCol, checkRow, player, winLength);
                    any |= markCandidates(winLength);
                    // When the run grows past its stored length, the stored cells are removed from
                    // moveBuffer and the run is stored again in reverse, so only the longest run
                    // of this line remains; a run over columns 2 to 5 is stored as 5, 4, 3, 2.
                    if (any && rowWinStart < winLength)
                    {
                        objCount -= rowWinStart;
                        rowWinStart = winLength;
                        for (int i = winLength - 1; i >= 0; i--)
                        {
                            moveBuffer[objCount << 1] = candidateCells[i << 1];
                            moveBuffer[(objCount << 1) + 1] = candidateCells[(i << 1) + 1];
                            objCount++;
                        }

                    }
                }

                if (any)
                {
                    // The last rowWinStart pairs of moveBuffer are the stored run, and they become
                    // records with delays 0, 200, 400 and so on in stored order, so column 5
                    // animates first in that example.
                    int winIt = rowWinStart;
                    while (winIt > 0)
                    {
                        int winPos = objCount - winIt << 1;
                        addObject(moveBuffer[winPos], moveBuffer[winPos + 1], 0, player, hintDelay);
                        winIt--;
                        hintDelay += 200;
                    }
                    winFound = true;
                }
            }

            for (int checkCol = 0; checkCol < 7; checkCol++)
            {
                boolean any = false;
                int winLength = 0;
                int colWinStart = 0;
                int hintDelay = 0;
                for (int checkRow = 0; checkRow < 6; checkRow++)
                {
                    winLength = addCandidate(checkCol, checkRow, player, winLength);
                    any |= markCandidates(winLength);
                    if (any && colWinStart < winLength)
                    {
                        objCount -= colWinStart;
                        colWinStart = winLength;
                        for (int i = winLength - 1; i >= 0; i--)
                        {
                            moveBuffer[objCount << 1] = candidateCells[i << 1];
                            moveBuffer[(objCount << 1) + 1] = candidateCells[(i << 1) + 1];
                            objCount++;
                        }

                    }
                }

                if (any)
                {
                    int winIt = colWinStart;
                    while (winIt > 0)
                    {
                        int winPos = objCount - winIt << 1;
                        addObject(moveBuffer[winPos], moveBuffer[winPos + 1], 0, player, hintDelay);
                        winIt--;
                        hintDelay += 200;
                    }
                    winFound = true;
                }
            }

            // Lines where column + row is constant from 3 to 8, the ones with at least four cells;
            // the next loop covers column - row from -2 to 3.
            for (int checkStartRow = 3; checkStartRow < 9; checkStartRow++)
            {
                boolean any = false;
                int winLength = 0;
                int diagWinStart = 0;
                int hintDelay = 0;
                for (int checkRow = 0; checkRow < 6; checkRow++)
                {
                    int checkCol = checkStartRow - checkRow;
                    if (checkCol >= 0 && checkCol < 7)
                    {
                        winLength = addCandidate(checkCol, checkRow, player, winLength);
                        any |= markCandidates(winLength);
                        if (any && diagWinStart < winLength)
                        {
                            objCount -= diagWinStart;
                            diagWinStart = winLength;
                            for (int i = winLength - 1; i >= 0; i--)
                            {
                                moveBuffer[objCount << 1] = candidateCells[i << 1];
                                moveBuffer[(objCount << 1) + 1] = candidateCells[(i << 1) + 1];
                                objCount++;
                            }

                        }
                    }
                }

                if (any)
                {
                    int winIt = diagWinStart;
                    while (winIt > 0)
                    {
                        int winPos = objCount - winIt << 1;
                        addObject(moveBuffer[winPos], moveBuffer[winPos + 1], 0, player, hintDelay);
                        winIt--;
                        hintDelay += 200;
                    }
                    winFound = true;
                }
            }

            for (int checkStartRow = -2; checkStartRow < 4; checkStartRow++)
            {
                boolean any = false;
                int winLength = 0;
                int diagWinStart = 0;
                int hintDelay = 0;
                for (int checkRow = 0; checkRow < 6; checkRow++)
                {
                    int checkCol = checkStartRow + checkRow;
                    if (checkCol >= 0 && checkCol < 7)
                    {
                        winLength = addCandidate(checkCol, checkRow, player, winLength);
                        any |= markCandidates(winLength);
                        if (any && diagWinStart < winLength)
                        {
                            objCount -= diagWinStart;
                            diagWinStart = winLength;
                            for (int i = winLength - 1; i >= 0; i--)
                            {
                                moveBuffer[objCount << 1] = candidateCells[i << 1];
                                moveBuffer[(objCount << 1) + 1] = candidateCells[(i << 1) + 1];
                                objCount++;
                            }

                        }
                    }
                }

                if (any)
                {
                    int winIt = diagWinStart;
                    while (winIt > 0)
                    {
                        int winPos = objCount - winIt << 1;
                        addObject(moveBuffer[winPos], moveBuffer[winPos + 1], 0, player, hintDelay);
                        winIt--;
                        hintDelay += 200;
                    }
                    winFound = true;
                }
            }

            // setState(4) turns these bits into winner.
            if (winFound)
            {
                winFlags[0] = 1 << player;
            }
            // If the AI moves next, its choice is reset to -1 and message 1 is posted while this
            // piece is still falling.
            if (BSC4Midlet.opponent == 3 && player == 0)
            {
                chosenColumn = -1;
                BSC4Midlet.postMessage(1);
            }
            actionTimer = 0;
            setPhase(3);
            break;

        case 4:
            if ((winFlags[0] & 1) != 0)
            {
                winner = 0;
            } else
            if ((winFlags[0] & 2) != 0)
            {
                winner = 1;
            } else
            {
                winner = -1;
            }
            break;

        case 5:
            System.gc();
            // Each player keeps its own cursor column across turns: player 0's in savedColumnA,
            // player 1's in savedColumnB.
            if (player == 0)
            {
                player = 1;
                savedColumnA = cursorColumn;
                cursorColumn = savedColumnB;
            } else
            {
                player = 0;
                savedColumnB = cursorColumn;
                cursorColumn = savedColumnA;
            }
            break;

        case 6:
            actionTimer = 0;
            setPhase(5);
            break;

        case 7:
            setPhase(4);
            break;

        case 8:
            // A draw keeps message 67 and fanfare 1. A win counts in wins1 or wins2 and
            // statistics, and picks its message by whether opponent is 2, dropping the fanfare
            // otherwise. fanfare selects sound slot 13 or 14.
            int fanfare = 1;
            int message = 67;
            if (winner == 0)
            {
                BSC4Midlet.wins1++;
                if (BSC4Midlet.opponent == 2)
                {
                    message = 69;
                } else
                {
                    message = 70;
                    fanfare = 0;
                }
                statistics[0]++;
            } else
            if (winner == 1)
            {
                BSC4Midlet.wins2++;
                if (BSC4Midlet.opponent == 2)
                {
                    message = 71;
                } else
                {
                    message = 68;
                    fanfare = 0;
                }
                statistics[1]++;
            }
            BSC4Midlet.queueSoundSlot(fanfare != 0 ? 13 : 14);
            BSC4Midlet.clearEntries();
            BSC4Midlet.setMenuRect(64, 64, 116, 24, 3, 0);
            BSC4Midlet.addTextEntry(0, message, 11);
            BSC4Midlet.showMenu();
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            BSC4Midlet.appendByte(5);
            break;

        case 9:
            // Per player, wins go to stat 7, drops to stat 8 and turn time to stat 9.
            BSC4Midlet.setStat(0, 7, statistics[0]);
            BSC4Midlet.setStat(1, 7, statistics[1]);
            BSC4Midlet.setStat(0, 8, statistics[2]);
            BSC4Midlet.setStat(1, 8, statistics[3]);
            BSC4Midlet.setStat(0, 9, statistics[4]);
            BSC4Midlet.setStat(1, 9, statistics[5]);
            BSC4Midlet.nextScreen = 2;
            BSC4Midlet.startMode = 11;
            break;
        }
        state = newState;
        stateTimer = 0;
    }

    /**
     * Prepares the animation for newPhase and restarts phaseTimer; phases without a case only
     * change phase.
     */
    private static void setPhase(int newPhase)
    {
        switch (newPhase)
        {
        default:
            break;

        case 1:
            // The cursor piece enters from six rows above the board (-1536) and stops one row
            // above row 0 (-256), in the cursor column.
            animStartX = cursorColumn << 8;
            animStartY = -1536;
            animX = animStartX;
            animY = animStartY << 16;
            animEndX = animStartX;
            animEndY = -256;
            break;

        case 2:
            animStartX = animX;
            // Adding 32768 before the shift rounds animY to the nearest unit, so the slide keeps
            // the current height.
            animStartY = animY + 32768 >> 16;
            animEndX = cursorColumn << 8;
            animEndY = animY + 32768 >> 16;
            break;

        case 3:
            // The fall runs from the current height to the placed cell; clearing keyLocked lets
            // update queue the landing sound once.
            BSC4Midlet.keyLocked = false;
            BSC4Midlet.queueSoundSlot(3);
            animStartX = pieceX << 8;
            animStartY = animY + 32768 >> 16;
            animEndX = animStartX;
            animEndY = pieceY << 8;
            velocityY = 0;
            velocityX = 0;
            break;

        case 5:
            ready = false;
            break;
        }
        phase = newPhase;
        phaseTimer = 0;
    }

    /**
     * Moves animX and animY linearly from the start to the end point over `timer` units of
     * phaseTimer via BSC4Midlet.interpolate, then snaps to the end and returns to phase 0.
     */
    private static void animateTo(int timer, int initialVelocity)
    {
        if (phaseTimer < timer)
        {
            animX = BSC4Midlet.interpolate(phaseTimer, 0, timer, animStartX, animEndX - animStartX);
            animY = BSC4Midlet.interpolate(phaseTimer, 0, timer, animStartY, animEndY - animStartY) << 16;
        } else
        {
            animX = animEndX;
            animY = animEndY << 16;
            setPhase(0);
        }
    }

    /**
     * Draws the game screen in layers: backdrop rectangles, two indicator sprites, records below
     * the pieces, the cursor piece in states 1 to 3, the settled pieces, the board overlay, then
     * records on top.
     */
    private static void drawBoard()
    {
        int n = rectColors.length;
        for (int i = 0; i < n; i++)
        {
            int k = i;
            k <<= 2;
            int rx = rects[k++];
            int ry = rects[k++];
            // A rectangle starting right of or below the view, or ending left of or above it, is
            // skipped; the rest are clipped. Example: x -5 with width 20 gives right edge 14, so x
            // becomes 0 and width 15.
            if (rx >= BSC4Midlet.viewWidth || ry >= BSC4Midlet.viewHeight)
            {
                continue;
            }
            int rw = rx + rects[k++] - 1;
            int rh = ry + rects[k] - 1;
            if (rw < 0 || rh < 0)
            {
                continue;
            }
            if (rx < 0)
            {
                rx = 0;
            }
            if (rw >= BSC4Midlet.viewWidth)
            {
                rw = BSC4Midlet.viewWidth - 1;
            }
            if (ry < 0)
            {
                ry = 0;
            }
            if (rh >= BSC4Midlet.viewHeight)
            {
                rh = BSC4Midlet.viewHeight - 1;
            }
            rw = rw - rx + 1;
            rh = rh - ry + 1;
            BSC4Midlet.setColor(rectColors[i]);
            GameDisplay.graphics.fillRect(rx, ry, rw, rh);
        }

        int i = 41;
        int j = 44;
        // The two indicator layers, at x 26 and viewWidth - 26, swap when player 1 is to move.
        if (player == 1)
        {
            i = 43;
            j = 42;
        }
        BSC4Midlet.updateSpriteFrame(i);
        BSC4Midlet.updateSpriteFrame(j);
        BSC4Midlet.drawLayer(i, 26, 19);
        BSC4Midlet.drawLayer(j, BSC4Midlet.viewWidth - 26, 19);
        drawObjects(false);
        if (state == 1 || state == 2 || state == 3)
        {
            drawingPreview = true;
            drawPiece(animX, animY + 32768 >> 16, player);
            drawingPreview = false;
        }
        if (state != 9)
        {
            // winning pieces blink once the game is over
            boolean blinkPhase = state == 8 && winner >= 0 && stateTimer % 500 < 200;
            // Cells with bit 2 are skipped because the falling piece is drawn at its animated
            // position. During the blink, which takes 200 of every 500 units of stateTimer,
            // winning cells with bit 4 are skipped as well.
            for (int yy = 0; yy < 6; yy++)
            {
                for (int xx = 0; xx < 7; xx++)
                {
                    if (isCellEmpty(xx, yy))
                    {
                        continue;
                    }
                    if ((cellFlags[cellIndex(xx, yy)] & 2) != 0)
                    {
                        continue;
                    }
                    if (blinkPhase && (cellFlags[cellIndex(xx, yy)] & 4) != 0)
                    {
                        continue;
                    } else
                    {
                        drawPiece(xx << 8, yy << 8, cellValue(xx, yy));
                    }
                }

            }

        }
        BSC4Midlet.drawLayer(45, 18, 48);
        drawObjects(true);
    }

    /**
     * Draws every live record at pixel 18 + 15 * column, 48 + 14 * row. The lower pass draws a
     * settled piece sprite, except in phase 5 after the record's delay and except at the falling
     * piece's cell during state 3. The upper pass draws only in phase 5, showing each record's
     * current animation frame and requesting a vibration every frame.
     */
    private static void drawObjects(boolean onTop)
    {
        for (int objIt = (objectCount - 1) * 6; objIt >= 0; objIt -= 6)
        {
            if (objectTable[objIt] != -1)
            {
                if (!onTop && (phase != 5 || phaseTimer <= objectTable[objIt + 2]))
                {
                    if (state != 3 || objectTable[objIt + 4] != pieceX || objectTable[objIt + 5] != pieceY)
                    {
                        // spriteIndexMap[player] + 2 gives layer 49 or 50, the settled piece
                        // sprites drawPiece also uses.
                        BSC4Midlet.drawLayer(spriteIndexMap[objectTable[objIt + 1]] + 49 - 47, 18 + objectTable[objIt + 4] * 15, 48 + objectTable[objIt + 5] * 14);
                    }
                } else
                if (onTop && phase == 5)
                {
                    int objTypeIdx = (objectTable[objIt] << 1) + objectTable[objIt + 1];
                    int entryId = objectTypeIds[objTypeIdx];
                    BSC4Midlet.spriteLayers[entryId].drawStrip(objectTable[objIt + 3], BSC4Midlet.spriteSheets[BSC4Midlet.cellTable[entryId * 3]], 18 + objectTable[objIt + 4] * 15, 48 + objectTable[objIt + 5] * 14, 0);
                    BSC4Midlet.setPendingVibration(100);
                }
            }
        }

    }

    /**
     * Draws a piece whose position is in 1/256 cells, with layers 47/48 for the cursor preview and
     * 49/50 for settled pieces, by type; column 3 is px 768, giving x = 18 + 768 * 15 / 256 = 63.
     */
    private static void drawPiece(int px, int py, int type)
    {
        int i = 47;
        if (type != 0)
        {
            i = 48;
        }
        if (!drawingPreview)
        {
            if (type != 0)
            {
                i = 50;
            } else
            {
                i = 49;
            }
        }
        BSC4Midlet.drawLayer(i, 18 + (px * 15 >> 8), 48 + (py * 14 >> 8));
    }

    /**
     * Appends a record for cell (x, y), and once 420 records exist further calls are ignored. The
     * kind field starts at 0, the packed state at encodeDefault(0) of player's sprite layer, and
     * phase 5 waits delay units of phaseTimer before animating it.
     */
    private static void addObject(int x, int y, int type, int player, int delay)
    {
        if (objectCount == 420)
        {
            return;
        }
        int base = objectCount * 6;
        objectTable[base] = 0;
        objectTable[base + 1] = player;
        objectTable[base + 2] = delay;
        objectTable[base + 3] = BSC4Midlet.spriteLayers[objectTypeIds[player + 0]].encodeDefault(0);
        objectTable[base + 4] = x;
        objectTable[base + 5] = y;
        objectCount++;
    }

}
