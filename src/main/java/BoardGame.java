import java.io.DataInputStream;

public final class BoardGame
{

    private static int difficulty = 2;

    public static int mode = 1;

    private static int searchDepth = 4;

    private static int[] moveOrder;

    private static int[] validColumns;

    private static int side;

    private static int chosenColumn;

    private static int yieldCounter;

    private static int[] scratchBits;

    // 14 ints per search level: 7 column masks for each player, bit 5 is the bottom row
    private static int[] boardCells;

    private static int[] cellFlags;

    private static int[] candidateCells;

    private static int[] moveBuffer;

    private static int pieceX;

    private static int pieceY;

    private static int resourceId;

    private static short shortData[];

    private static int spriteIds[];

    private static int frameTimer;

    private static int textIds[] = {
            72, 73
    };

    public static int state;

    private static int stateTimer;

    private static int player;

    private static int cursorColumn;

    private static int savedColumnA;

    private static int savedColumnB;

    private static int choice;

    private static int targetColumn;

    private static int waitTimer;

    private static int stepIndex;

    private static int resultFlags[] = {
            0, 0
    };

    private static int statistics[];

    private static int phase;

    private static int phaseTimer;

    private static int animStartX;

    private static int animStartY;

    private static int animEndX;

    private static int animEndY;

    private static int animX;

    private static int animY;

    private static int actionTimer;

    private static boolean drawingPreview;

    private static int spriteIndexMap[] = {
            47, 48
    };

    private static int selectedIndex = 0;

    private static int velocityY;

    private static int velocityX;

    private static boolean ready;

    private static int objectTable[];

    private static int objectCount;

    private static final int objectTypeIds[] = {
            51, 52
    };

    private static int negamax(int level, int alphaBetaLow, int alphaBetaHigh)
    {
        if (--yieldCounter < 0)
        {
            Thread.yield();
            yieldCounter = 128;
        }
        int gameTuiLevel = level;
        int offset = (gameTuiLevel << 1) * 7;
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
        if (!searchExhausted)
        {
            int gameTuiDepth = level;
            int gameTuiOffset = (gameTuiDepth << 1) * 7;
            boolean gameTuiOver = false;
            int gameTuiRow = 6;
            do
            {
                if (gameTuiRow < 0)
                {
                    break;
                }
                if (boardCells[gameTuiOffset + gameTuiRow] != 0 || boardCells[gameTuiOffset + 7 + gameTuiRow] != 0)
                {
                    for (int gameTuiCol = 2; gameTuiCol >= 0; gameTuiCol--)
                    {
                        int gameTuiX = boardCells[gameTuiOffset + gameTuiRow] >> gameTuiCol & 0xf;
                        if (gameTuiX == 15)
                        {
                            gameTuiOver = true;
                            break;
                        }
                        gameTuiX = boardCells[gameTuiOffset + 7 + gameTuiRow] >> gameTuiCol & 0xf;
                        if (gameTuiX == 15)
                        {
                            gameTuiOver = true;
                            break;
                        }
                    }

                }
                if (gameTuiOver)
                {
                    break;
                }
                gameTuiRow--;
            } while (true);
            if (!gameTuiOver)
            {
                int gameTuiCol = 5;
                do
                {
                    if (gameTuiCol < 0)
                    {
                        break;
                    }
                    for (int gameTuiRowStart = 3; gameTuiRowStart >= 0; gameTuiRowStart--)
                    {
                        int gameTuiColumnTop = 0;
                        int gameTuiColumnBottom = 0;
                        for (int gameTuiIndex = 3; gameTuiIndex >= 0; gameTuiIndex--)
                        {
                            int gameTuiResult1 = boardCells[gameTuiOffset + gameTuiRowStart + gameTuiIndex];
                            int gameTuiShiftCol = gameTuiCol;
                            gameTuiResult1 &= 1 << gameTuiShiftCol;
                            gameTuiResult1 <<= gameTuiIndex;
                            gameTuiColumnTop |= gameTuiResult1;

                            gameTuiResult1 = boardCells[gameTuiOffset + 7 + gameTuiRowStart + gameTuiIndex];
                            gameTuiShiftCol = gameTuiCol;
                            gameTuiResult1 &= 1 << gameTuiShiftCol;
                            gameTuiResult1 <<= gameTuiIndex;
                            gameTuiColumnBottom |= gameTuiResult1;
                        }

                        gameTuiColumnTop >>= gameTuiCol;
                        gameTuiColumnTop &= 15;
                        if (gameTuiColumnTop == 15)
                        {
                            gameTuiOver = true;
                            break;
                        }
                        gameTuiColumnBottom >>= gameTuiCol;
                        gameTuiColumnBottom &= 15;
                        if (gameTuiColumnBottom == 15)
                        {
                            gameTuiOver = true;
                            break;
                        }
                    }

                    if (gameTuiOver)
                    {
                        break;
                    }
                    gameTuiCol--;
                } while (true);
                if (!gameTuiOver)
                {
                    for (int gameTuiRowStart = 3; gameTuiRowStart >= 0; gameTuiRowStart--)
                    {
                        for (int gameTuiRowA = 2; gameTuiRowA >= 0; gameTuiRowA--)
                        {
                            int gameTuiPatternA1 = 0;
                            int gameTuiPatternA2 = 0;
                            int gameTuiPatternB1 = 0;
                            int gameTuiPatternB2 = 0;
                            for (int gameTuiColA = 3; gameTuiColA >= 0; gameTuiColA--)
                            {
                                int gameTuiShift = 1 << (gameTuiRowA + gameTuiColA);
                                int gameTuiBoardA = boardCells[gameTuiOffset + gameTuiRowStart + gameTuiColA];
                                int gameTuiPattern = gameTuiBoardA & gameTuiShift;
                                gameTuiPatternA1 |= gameTuiPattern;
                                gameTuiBoardA = boardCells[gameTuiOffset + 7 + gameTuiRowStart + gameTuiColA];
                                gameTuiPattern = gameTuiBoardA & gameTuiShift;
                                gameTuiPatternA2 |= gameTuiPattern;
                                gameTuiBoardA = boardCells[gameTuiOffset + gameTuiRowStart + 4 - 1 - gameTuiColA];
                                gameTuiPattern = gameTuiBoardA & gameTuiShift;
                                gameTuiPatternB1 |= gameTuiPattern;
                                gameTuiBoardA = boardCells[gameTuiOffset + 7 + gameTuiRowStart + 4 - 1 - gameTuiColA];
                                gameTuiPattern = gameTuiBoardA & gameTuiShift;
                                gameTuiPatternB2 |= gameTuiPattern;
                            }

                            gameTuiPatternA1 >>= gameTuiRowA;
                            gameTuiPatternA1 &= 0xf;
                            if (gameTuiPatternA1 == 15)
                            {
                                gameTuiOver = true;
                                break;
                            }
                            gameTuiPatternA2 >>= gameTuiRowA;
                            gameTuiPatternA2 &= 0xf;
                            if (gameTuiPatternA2 == 15)
                            {
                                gameTuiOver = true;
                                break;
                            }
                            gameTuiPatternB1 >>= gameTuiRowA;
                            gameTuiPatternB1 &= 0xf;
                            if (gameTuiPatternB1 == 15)
                            {
                                gameTuiOver = true;
                                break;
                            }
                            gameTuiPatternB2 >>= gameTuiRowA;
                            gameTuiPatternB2 &= 0xf;
                            if (gameTuiPatternB2 == 15)
                            {
                                gameTuiOver = true;
                                break;
                            }
                        }

                        if (gameTuiOver)
                        {
                            break;
                        }
                    }

                }
            }
            if (!gameTuiOver && level != searchDepth - 1)
            {
                int gameTuiValue = -1000000;
                boolean gameTuiEval = true;
                for (int gameTuiCol = 6; gameTuiCol >= 0; gameTuiCol--)
                {
                    if (gameTuiEval)
                    {
                        copyBoardState(gameTuiLevel + 1);
                        gameTuiEval = false;
                    }
                    if (tryDropPiece(gameTuiLevel + 1, (gameTuiLevel + 1) & 1, moveOrder[gameTuiCol]))
                    {
                        int evaluation = -negamax(gameTuiLevel + 1, -alphaBetaHigh, -alphaBetaLow);
                        if (gameTuiValue < evaluation)
                        {
                            gameTuiValue = evaluation;
                            if (alphaBetaLow < gameTuiValue)
                            {
                                alphaBetaLow = gameTuiValue;
                                if (alphaBetaHigh <= alphaBetaLow)
                                {
                                    break;
                                }
                            }
                        }
                        gameTuiEval = true;
                    }
                }

                return gameTuiValue;
            }
        }
        if ((gameTuiLevel & 1) == 0)
        {
            return -(evaluateBoard(gameTuiLevel) + gameTuiLevel);
        } else
        {
            return evaluateBoard(gameTuiLevel) + gameTuiLevel;
        }
    }

    public static void chooseMove()
    {
        yieldCounter = 128;
        for (int gameTuiIdx = 13; gameTuiIdx >= 0; gameTuiIdx--)
        {
            boardCells[gameTuiIdx] = 0;
        }

        // copy the visible board into search level 0, starting at the bottom right cell
        int gameTuiFlagIdx = 82;
        for (int gameTuiRowBit = 5; gameTuiRowBit >= 0; gameTuiRowBit--)
        {
            for (int gameTuiColIdx = 6; gameTuiColIdx >= 0; gameTuiColIdx--)
            {
                if ((cellFlags[gameTuiFlagIdx] & 1) != 0)
                {
                    int gameTuiPlayer = cellFlags[gameTuiFlagIdx + 1];
                    boardCells[0 + gameTuiPlayer * 7 + gameTuiColIdx] |= 1 << gameTuiRowBit;
                }
                gameTuiFlagIdx -= 2;
            }

        }

        int gameTuiBestCol = -1;
        int gameTuiAlpha = -1000000;
        int gameTuiBeta = 1000000;
        int gameTuiBestScore = -1000000;
        boolean gameTuiColAnalyzed = true;
        for (int gameTuiColLoop = 6; gameTuiColLoop >= 0; gameTuiColLoop--)
        {
            validColumns[gameTuiColLoop] = 0;
        }

        for (int gameTuiColLoop = 6; gameTuiColLoop >= 0; gameTuiColLoop--)
        {
            if (gameTuiColAnalyzed)
            {
                copyBoardState(1);
                gameTuiColAnalyzed = false;
            }
            if (tryDropPiece(1, 1, moveOrder[gameTuiColLoop]))
            {
                validColumns[moveOrder[gameTuiColLoop]] = 1;
                int gameTuiResultEvaluation = -negamax(1, -gameTuiBeta, -gameTuiAlpha);
                if (gameTuiBestCol < 0)
                {
                    gameTuiBestCol = moveOrder[gameTuiColLoop];
                }
                if (gameTuiBestScore < gameTuiResultEvaluation)
                {
                    gameTuiBestScore = gameTuiResultEvaluation;
                    gameTuiBestCol = moveOrder[gameTuiColLoop];
                    if (gameTuiAlpha < gameTuiBestScore)
                    {
                        gameTuiAlpha = gameTuiBestScore;
                        if (gameTuiBeta <= gameTuiAlpha)
                        {
                            break;
                        }
                    }
                }
                gameTuiColAnalyzed = true;
            }
        }

        chosenColumn = gameTuiBestCol;

        // look for an open three: 2 for a vertical or horizontal one, 1 for a diagonal one
        int gameTuiThreat;
        threatSearch:
        {
            for (int gameTuiCol = 6; gameTuiCol >= 0; gameTuiCol--)
            {
                for (int gameTuiBit = 2; gameTuiBit >= 0; gameTuiBit--)
                {
                    int gameTuiOwn = boardCells[gameTuiCol + 0] >> gameTuiBit & 0xf;
                    int gameTuiOther = boardCells[gameTuiCol + 7] >> gameTuiBit & 0xf;
                    if (gameTuiOwn != 0 && gameTuiOther == 0 && BSC4Midlet.bitCount(gameTuiOwn) == 3
                            || gameTuiOwn == 0 && gameTuiOther != 0 && BSC4Midlet.bitCount(gameTuiOther) == 3)
                    {
                        gameTuiThreat = 2;
                        break threatSearch;
                    }
                }
            }

            for (int gameTuiWinRow = 5; gameTuiWinRow >= 0; gameTuiWinRow--)
            {
                for (int gameTuiWinCol = 3; gameTuiWinCol >= 0; gameTuiWinCol--)
                {
                    int gameTuiPiecesTop = 0;
                    int gameTuiPiecesBottom = 0;
                    for (int gameTuiWinIndex = 3; gameTuiWinIndex >= 0; gameTuiWinIndex--)
                    {
                        gameTuiPiecesTop |= (boardCells[gameTuiWinCol + 0 + gameTuiWinIndex] & 1 << gameTuiWinRow) << gameTuiWinIndex;
                        gameTuiPiecesBottom |= (boardCells[gameTuiWinCol + 7 + gameTuiWinIndex] & 1 << gameTuiWinRow) << gameTuiWinIndex;
                    }

                    gameTuiPiecesTop = gameTuiPiecesTop >> gameTuiWinRow & 0xf;
                    gameTuiPiecesBottom = gameTuiPiecesBottom >> gameTuiWinRow & 0xf;
                    if (gameTuiPiecesTop != 0 && gameTuiPiecesBottom == 0 && BSC4Midlet.bitCount(gameTuiPiecesTop) == 3
                            || gameTuiPiecesTop == 0 && gameTuiPiecesBottom != 0 && BSC4Midlet.bitCount(gameTuiPiecesBottom) == 3)
                    {
                        for (int gameTuiWinIndexB = 3; gameTuiWinIndexB >= 0; gameTuiWinIndexB--)
                        {
                            int gameTuiColumnBits = boardCells[gameTuiWinCol + 0 + gameTuiWinIndexB] | boardCells[gameTuiWinCol + 7 + gameTuiWinIndexB];
                            // the missing cell is empty and can be played right now
                            if ((gameTuiColumnBits & 1 << gameTuiWinRow) == 0 && (gameTuiWinRow == 5
                                    || gameTuiColumnBits == (~(-1 >>> 32 - (gameTuiWinRow + 1)) & 0x3f)))
                            {
                                gameTuiThreat = 2;
                                break threatSearch;
                            }
                        }
                    }
                }
            }

            for (int gameTuiWinCol = 3; gameTuiWinCol >= 0; gameTuiWinCol--)
            {
                for (int gameTuiWinRow = 2; gameTuiWinRow >= 0; gameTuiWinRow--)
                {
                    int gameTuiPlayerTop = 0;
                    int gameTuiPlayerBottom = 0;
                    int gameTuiPlayerDiagA = 0;
                    int gameTuiPlayerDiagB = 0;
                    for (int gameTuiWinIndex = 3; gameTuiWinIndex >= 0; gameTuiWinIndex--)
                    {
                        gameTuiPlayerTop |= boardCells[gameTuiWinCol + 0 + gameTuiWinIndex] & 1 << gameTuiWinRow + gameTuiWinIndex;
                        gameTuiPlayerBottom |= boardCells[gameTuiWinCol + 7 + gameTuiWinIndex] & 1 << gameTuiWinRow + gameTuiWinIndex;
                        gameTuiPlayerDiagA |= boardCells[gameTuiWinCol + 0 + 4 - 1 - gameTuiWinIndex] & 1 << gameTuiWinRow + gameTuiWinIndex;
                        gameTuiPlayerDiagB |= boardCells[gameTuiWinCol + 7 + 4 - 1 - gameTuiWinIndex] & 1 << gameTuiWinRow + gameTuiWinIndex;
                    }

                    int gameTuiSupportTop = gameTuiPlayerTop >> gameTuiWinRow & 0xf;
                    int gameTuiSupportBottom = gameTuiPlayerBottom >> gameTuiWinRow & 0xf;
                    int gameTuiSupportDiagA = gameTuiPlayerDiagA >> gameTuiWinRow & 0xf;
                    int gameTuiSupportDiagB = gameTuiPlayerDiagB >> gameTuiWinRow & 0xf;
                    if (gameTuiSupportTop != 0 && gameTuiSupportBottom == 0 && BSC4Midlet.bitCount(gameTuiSupportTop) == 3
                            || gameTuiSupportTop == 0 && gameTuiSupportBottom != 0 && BSC4Midlet.bitCount(gameTuiSupportBottom) == 3)
                    {
                        for (int gameTuiWinIndexB = 3; gameTuiWinIndexB >= 0; gameTuiWinIndexB--)
                        {
                            int gameTuiWinCellMask = boardCells[gameTuiWinCol + 0 + gameTuiWinIndexB] | boardCells[gameTuiWinCol + 7 + gameTuiWinIndexB];
                            if ((gameTuiWinCellMask & 1 << gameTuiWinRow + gameTuiWinIndexB) == 0 && (gameTuiWinRow + gameTuiWinIndexB == 5
                                    || gameTuiWinCellMask == (~(-1 >>> 32 - (gameTuiWinRow + gameTuiWinIndexB + 1)) & 0x3f)))
                            {
                                gameTuiThreat = 1;
                                break threatSearch;
                            }
                        }
                    }
                    if (gameTuiSupportDiagA != 0 && gameTuiSupportDiagB == 0 && BSC4Midlet.bitCount(gameTuiSupportDiagA) == 3
                            || gameTuiSupportDiagA == 0 && gameTuiSupportDiagB != 0 && BSC4Midlet.bitCount(gameTuiSupportDiagB) == 3)
                    {
                        for (int gameTuiWinIndexB = 3; gameTuiWinIndexB >= 0; gameTuiWinIndexB--)
                        {
                            int gameTuiWinCellMask = boardCells[gameTuiWinCol + 0 + 4 - 1 - gameTuiWinIndexB] | boardCells[gameTuiWinCol + 7 + 4 - 1 - gameTuiWinIndexB];
                            if ((gameTuiWinCellMask & 1 << gameTuiWinRow + gameTuiWinIndexB) == 0 && (gameTuiWinRow + gameTuiWinIndexB == 5
                                    || gameTuiWinCellMask == (~(-1 >>> 32 - (gameTuiWinRow + gameTuiWinIndexB + 1)) & 0x3f)))
                            {
                                gameTuiThreat = 1;
                                break threatSearch;
                            }
                        }
                    }
                }
            }

            gameTuiThreat = 0;
        }
        int gameTuiPenaltyIndex = gameTuiThreat;
        int gameTuiPenalty = TuningTable.values[difficulty * 3 + gameTuiPenaltyIndex];
        int gameTuiRand = BSC4Midlet.randomRange(0, 100);
        // sometimes play a random valid column instead of the best one
        if (gameTuiRand < gameTuiPenalty)
        {
            chosenColumn += BSC4Midlet.randomRange(1, 6);
            while (validColumns[chosenColumn %= 7] == 0)
            {
                chosenColumn++;
            }
        }
    }

    private static boolean tryDropPiece(int simLevel, int simPlayer, int simColumn)
    {
        int gameTuiOffset = (simLevel << 1) * 7;
        int gameTuiPieceIdx = 6;
        do
        {
            if (--gameTuiPieceIdx < 0)
            {
                break;
            }
            int gameTuiPieceMask = boardCells[gameTuiOffset + simColumn] | boardCells[gameTuiOffset + 7 + simColumn];
            if ((gameTuiPieceMask & 1 << gameTuiPieceIdx) == 0)
            {
                break;
            }
        } while (true);
        if (gameTuiPieceIdx < 0)
        {
            return false;
        } else
        {
            int gameTuiPieceOffset = gameTuiOffset + simPlayer * 7 + simColumn;
            boardCells[gameTuiPieceOffset] |= 1 << gameTuiPieceIdx;
            return true;
        }
    }

    private static void copyBoardState(int level)
    {
        int offset1 = (level - 1 << 1) * 7;
        int offset2 = (level << 1) * 7;
        for (int gameTuiCopyIdx = 13; gameTuiCopyIdx >= 0; gameTuiCopyIdx--)
        {
            boardCells[offset2 + gameTuiCopyIdx] = boardCells[offset1 + gameTuiCopyIdx];
        }

    }

    private static final int countTrailingOnes(int idx)
    {
        int gameTuiCount;
        for (gameTuiCount = 0; (idx & 1 << gameTuiCount) != 0; gameTuiCount++) { }
        return gameTuiCount;
    }

    private static int evaluateBoard(int level)
    {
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
        evaluation += sideMultiplier * res;
        return evaluation;
    }

    private static int cellIndex(int col, int row)
    {
        return row * 7 + col << 1;
    }

    private static boolean isCellEmpty(int col, int row)
    {
        int gameTuiCell = cellIndex(col, row);
        if ((cellFlags[gameTuiCell] & 1) == 0)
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

    private static boolean placePiece(int piece, int column)
    {
        int gameTuiDepth;
        for (gameTuiDepth = 0; gameTuiDepth < 6; gameTuiDepth++)
        {
            if (!isCellEmpty(column, gameTuiDepth))
            {
                gameTuiDepth--;
                break;
            }
        }

        if (gameTuiDepth == 6)
        {
            gameTuiDepth--;
        }
        if (gameTuiDepth < 0)
        {
            return false;
        }
        if (gameTuiDepth < 6)
        {
            pieceX = column;
            pieceY = gameTuiDepth;
            int gameTuiCell = cellIndex(pieceX, pieceY);
            cellFlags[gameTuiCell] |= 1;
            cellFlags[gameTuiCell] |= 2;
            cellFlags[gameTuiCell + 1] = piece;
            return true;
        } else
        {
            return false;
        }
    }

    public static void initialize()
    {
        BSC4Midlet.startMode = 13;
        frameTimer = 0;
        BSC4Midlet.loadGroup(1);
        BSC4Midlet.loadGroup(7);
        resourceId = BSC4Midlet.textIds[0 + 2];
        try
        {
            DataInputStream is_data = GameDisplay.openResource(resourceId);
            is_data.skipBytes(6);
            BSC4Midlet.loadMap(is_data);
            is_data.readByte();
            int n = is_data.readUnsignedByte();
            shortData = new short[n << 2];
            spriteIds = new int[n];
            int i = -1;
            int j = -1;
            while (--n >= 0)
            {
                short a = is_data.readShort();
                shortData[++i] = a;
                a = is_data.readShort();
                shortData[++i] = a;
                a = is_data.readShort();
                shortData[++i] = a;
                a = is_data.readShort();
                shortData[++i] = a;
                int b = is_data.readInt();
                spriteIds[++j] = b;
            }
            is_data.close();
        }
        catch (Exception exception) { }
        statistics = new int[6];
        statistics[0] = BSC4Midlet.getStat(0, 7);
        statistics[1] = BSC4Midlet.getStat(1, 7);
        stateTimer = 0;
        state = -1;
        cellFlags = new int[84];
        candidateCells = new int[14];
        for (int i = 0; i < 84; i++)
        {
            cellFlags[i] = 0;
        }

        moveBuffer = new int[84];
        boardCells = new int[84];
        for (int i = 13; i >= 0; i--)
        {
            boardCells[i] = 0;
        }

        scratchBits = new int[14];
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
        searchDepth = Math.min(difficulty + 3, 4);
        // columns are searched from the middle outwards
        moveOrder = new int[7];
        int gameTuiNicePlayIndex = 6;
        moveOrder[gameTuiNicePlayIndex--] = 3;
        for (int gameTuiNicePlayDepth = 1; gameTuiNicePlayDepth <= 3; gameTuiNicePlayDepth++)
        {
            moveOrder[gameTuiNicePlayIndex--] = 3 - gameTuiNicePlayDepth;
            moveOrder[gameTuiNicePlayIndex--] = gameTuiNicePlayDepth + 3;
        }

        validColumns = new int[7];
        phase = 0;
        objectTable = new int[2520];
        objectCount = 0;
        BSC4Midlet.initTable();
        if (BSC4Midlet.hintsOn)
        {
            stepIndex = 0;
            BSC4Midlet.setMenuRect(64, 64, 116, 64, 3, 9);
            BSC4Midlet.addTextEntry(0, textIds[stepIndex], 66);
        }
        setState(0);
        System.gc();
    }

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
            velocityY += GameMidlet.clampedDelta * 546;
            animY += GameMidlet.clampedDelta * velocityY;
            if (animY > animEndY << 16)
            {
                // the piece stops on its first contact
                velocityY = 0;
                if (velocityY <= 0 && !BSC4Midlet.keyLocked)
                {
                    BSC4Midlet.queueSoundSlot(5);
                    BSC4Midlet.keyLocked = true;
                }
                animY = animEndY << 16;
                if (Math.abs(velocityY) < 32768)
                {
                    animX = animEndX;
                    setPhase(0);
                }
            }
            break;

        case 4:
            setPhase(0);
            break;

        case 5:
            if (ready)
            {
                objectCount = 0;
                selectedIndex = 0;
                setPhase(6);
            }
            ready = true;
            for (int gameTuiIt = (objectCount - 1) * 6; gameTuiIt >= 0; )
            {
                if (objectTable[gameTuiIt] != -1)
                {
                    if (phaseTimer > objectTable[gameTuiIt + 2])
                    {
                        if (SpriteLayer.unpackMode(objectTable[gameTuiIt + 3]) != 0)
                        {
                            int gameTuiEntryId = objectTypeIds[(objectTable[gameTuiIt] << 1) + objectTable[gameTuiIt + 1]];
                            objectTable[gameTuiIt + 3] = BSC4Midlet.spriteLayers[gameTuiEntryId].resolveIndex(objectTable[gameTuiIt + 3], GameMidlet.clampedDelta);
                            ready = false;
                        } else
                        {
                            objectTable[gameTuiIt] = -1;
                        }
                    } else
                    {
                        ready = false;
                    }
                }
                gameTuiIt -= 6;
            }

            break;

        case 6:
            setPhase(0);
            break;
        }

        if (!BSC4Midlet.isMenuHidden())
        {
            if (BSC4Midlet.isMenuShown())
            {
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
                    int gameTuiSelectedText[] = textIds;
                    if (state != 8 && ++stepIndex < gameTuiSelectedText.length)
                    {
                        BSC4Midlet.clearEntries();
                        BSC4Midlet.setMenuRect(64, 64, 116, 64, 3, stepIndex < gameTuiSelectedText.length - 1 ? 18 : 27);
                        BSC4Midlet.addTextEntry(0, gameTuiSelectedText[stepIndex], stepIndex < gameTuiSelectedText.length - 1 ? 77 : 88);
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
            case 0:
                if (!BSC4Midlet.isKeyPressed(1) && !BSC4Midlet.isCommand(5))
                {
                    break;
                }
                if (BSC4Midlet.layerA == 3 && player == 1)
                {
                    setState(2);
                } else
                {
                    setState(1);
                }
                break;

            case 1:
                if (phase == 0)
                {
                    boolean gameTuiInhibitKeys;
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
                        gameTuiInhibitKeys = true;
                    } else
                    {
                        gameTuiInhibitKeys = false;
                    }
                    if (!gameTuiInhibitKeys && placePiece(player, cursorColumn))
                    {
                        statistics[2 + player]++;
                        setState(3);
                    }
                }
                break;

            case 2:
                if (phase == 0 && waitTimer <= 0)
                {
                    if (cursorColumn == targetColumn)
                    {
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

            case 4:
                if (choice > -1)
                {
                    setState(6);
                } else
                {
                    boolean gameTuiBoardFull = true;
                    for (int gameTuiBoardRow = 0; gameTuiBoardRow < 6; gameTuiBoardRow++)
                    {
                        for (int gameTuiBoardCol = 0; gameTuiBoardCol < 7; gameTuiBoardCol++)
                        {
                            if (!isCellEmpty(gameTuiBoardCol, gameTuiBoardRow))
                            {
                                continue;
                            }
                            gameTuiBoardFull = false;
                            break;
                        }

                    }

                    if (gameTuiBoardFull)
                    {
                        setState(8);
                    } else
                    {
                        setState(5);
                    }
                }
                break;

            case 5:
                if (BSC4Midlet.layerA == 3 && player == 1)
                {
                    setState(2);
                } else
                {
                    setState(1);
                }
                break;

            case 6:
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

    public static void render()
    {
        switch (state)
        {
        default:
            break;

        case 0:
            BSC4Midlet.resetViewport();
            int gameTuiOverlayFrame = 28;
            if (player > 0)
            {
                gameTuiOverlayFrame = BSC4Midlet.choiceQ == 0 ? 29 : 27;
            }
            BSC4Midlet.fillBackground(-16777216);
            BSC4Midlet.drawCenteredText(gameTuiOverlayFrame);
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

    private static void setState(int newState)
    {
        int gameTuiOldState = state;
        switch (gameTuiOldState)
        {
        case 0:
        case 1:
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            break;

        case 3:
            // the dropped piece is drawn by the board again
            for (int gameTuiFallIdx = cellIndex(pieceX, 5); gameTuiFallIdx >= 0; gameTuiFallIdx -= 14)
            {
                cellFlags[gameTuiFallIdx] &= ~2;
            }

            break;
        }
        switch (newState)
        {
        default:
            break;

        case 0:
            for (int gameTuiStatIdx = 2; gameTuiStatIdx < 6; gameTuiStatIdx++)
            {
                statistics[gameTuiStatIdx] = 0;
            }

            side = player = BSC4Midlet.randomRange(0, 1);
            cursorColumn = 3;
            savedColumnA = 3;
            savedColumnB = 3;
            choice = -1;
            if (BSC4Midlet.layerA == 3 && player == 1)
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
            resultFlags[0] = 0;
            int gameTuiPlayer = player;
            int gameTuiObjCount = 0;
            boolean gameTuiWinFound = false;
            for (int gameTuiCheckRow = 0; gameTuiCheckRow < 6; gameTuiCheckRow++)
            {
                boolean gameTuiAny = false;
                int gameTuiWinLength = 0;
                int gameTuiRowWinStart = 0;
                int gameTuiHintDelay = 0;
                for (int gameTuiCheckCol = 0; gameTuiCheckCol < 7; gameTuiCheckCol++)
                {
                    gameTuiWinLength = addCandidate(gameTuiCheckCol, gameTuiCheckRow, gameTuiPlayer, gameTuiWinLength);
                    gameTuiAny |= markCandidates(gameTuiWinLength);
                    if (gameTuiAny && gameTuiRowWinStart < gameTuiWinLength)
                    {
                        gameTuiObjCount -= gameTuiRowWinStart;
                        gameTuiRowWinStart = gameTuiWinLength;
                        for (int gameTuiIt = gameTuiWinLength - 1; gameTuiIt >= 0; gameTuiIt--)
                        {
                            moveBuffer[gameTuiObjCount << 1] = candidateCells[gameTuiIt << 1];
                            moveBuffer[(gameTuiObjCount << 1) + 1] = candidateCells[(gameTuiIt << 1) + 1];
                            gameTuiObjCount++;
                        }

                    }
                }

                if (gameTuiAny)
                {
                    int gameTuiWinIt = gameTuiRowWinStart;
                    while (gameTuiWinIt > 0)
                    {
                        int gameTuiWinPos = gameTuiObjCount - gameTuiWinIt << 1;
                        addObject(moveBuffer[gameTuiWinPos], moveBuffer[gameTuiWinPos + 1], 0, gameTuiPlayer, gameTuiHintDelay);
                        gameTuiWinIt--;
                        gameTuiHintDelay += 200;
                    }
                    gameTuiWinFound = true;
                }
            }

            for (int gameTuiCheckCol = 0; gameTuiCheckCol < 7; gameTuiCheckCol++)
            {
                boolean gameTuiAny = false;
                int gameTuiWinLength = 0;
                int gameTuiColWinStart = 0;
                int gameTuiHintDelay = 0;
                for (int gameTuiCheckRow = 0; gameTuiCheckRow < 6; gameTuiCheckRow++)
                {
                    gameTuiWinLength = addCandidate(gameTuiCheckCol, gameTuiCheckRow, gameTuiPlayer, gameTuiWinLength);
                    gameTuiAny |= markCandidates(gameTuiWinLength);
                    if (gameTuiAny && gameTuiColWinStart < gameTuiWinLength)
                    {
                        gameTuiObjCount -= gameTuiColWinStart;
                        gameTuiColWinStart = gameTuiWinLength;
                        for (int gameTuiIt = gameTuiWinLength - 1; gameTuiIt >= 0; gameTuiIt--)
                        {
                            moveBuffer[gameTuiObjCount << 1] = candidateCells[gameTuiIt << 1];
                            moveBuffer[(gameTuiObjCount << 1) + 1] = candidateCells[(gameTuiIt << 1) + 1];
                            gameTuiObjCount++;
                        }

                    }
                }

                if (gameTuiAny)
                {
                    int gameTuiWinIt = gameTuiColWinStart;
                    while (gameTuiWinIt > 0)
                    {
                        int gameTuiWinPos = gameTuiObjCount - gameTuiWinIt << 1;
                        addObject(moveBuffer[gameTuiWinPos], moveBuffer[gameTuiWinPos + 1], 0, gameTuiPlayer, gameTuiHintDelay);
                        gameTuiWinIt--;
                        gameTuiHintDelay += 200;
                    }
                    gameTuiWinFound = true;
                }
            }

            for (int gameTuiCheckStartRow = 3; gameTuiCheckStartRow < 9; gameTuiCheckStartRow++)
            {
                boolean gameTuiAny = false;
                int gameTuiWinLength = 0;
                int gameTuiDiagWinStart = 0;
                int gameTuiHintDelay = 0;
                for (int gameTuiCheckRow = 0; gameTuiCheckRow < 6; gameTuiCheckRow++)
                {
                    int gameTuiCheckCol = gameTuiCheckStartRow - gameTuiCheckRow;
                    if (gameTuiCheckCol >= 0 && gameTuiCheckCol < 7)
                    {
                        gameTuiWinLength = addCandidate(gameTuiCheckCol, gameTuiCheckRow, gameTuiPlayer, gameTuiWinLength);
                        gameTuiAny |= markCandidates(gameTuiWinLength);
                        if (gameTuiAny && gameTuiDiagWinStart < gameTuiWinLength)
                        {
                            gameTuiObjCount -= gameTuiDiagWinStart;
                            gameTuiDiagWinStart = gameTuiWinLength;
                            for (int gameTuiIt = gameTuiWinLength - 1; gameTuiIt >= 0; gameTuiIt--)
                            {
                                moveBuffer[gameTuiObjCount << 1] = candidateCells[gameTuiIt << 1];
                                moveBuffer[(gameTuiObjCount << 1) + 1] = candidateCells[(gameTuiIt << 1) + 1];
                                gameTuiObjCount++;
                            }

                        }
                    }
                }

                if (gameTuiAny)
                {
                    int gameTuiWinIt = gameTuiDiagWinStart;
                    while (gameTuiWinIt > 0)
                    {
                        int gameTuiWinPos = gameTuiObjCount - gameTuiWinIt << 1;
                        addObject(moveBuffer[gameTuiWinPos], moveBuffer[gameTuiWinPos + 1], 0, gameTuiPlayer, gameTuiHintDelay);
                        gameTuiWinIt--;
                        gameTuiHintDelay += 200;
                    }
                    gameTuiWinFound = true;
                }
            }

            for (int gameTuiCheckStartRow = -2; gameTuiCheckStartRow < 4; gameTuiCheckStartRow++)
            {
                boolean gameTuiAny = false;
                int gameTuiWinLength = 0;
                int gameTuiDiagWinStart = 0;
                int gameTuiHintDelay = 0;
                for (int gameTuiCheckRow = 0; gameTuiCheckRow < 6; gameTuiCheckRow++)
                {
                    int gameTuiCheckCol = gameTuiCheckStartRow + gameTuiCheckRow;
                    if (gameTuiCheckCol >= 0 && gameTuiCheckCol < 7)
                    {
                        gameTuiWinLength = addCandidate(gameTuiCheckCol, gameTuiCheckRow, gameTuiPlayer, gameTuiWinLength);
                        gameTuiAny |= markCandidates(gameTuiWinLength);
                        if (gameTuiAny && gameTuiDiagWinStart < gameTuiWinLength)
                        {
                            gameTuiObjCount -= gameTuiDiagWinStart;
                            gameTuiDiagWinStart = gameTuiWinLength;
                            for (int gameTuiIt = gameTuiWinLength - 1; gameTuiIt >= 0; gameTuiIt--)
                            {
                                moveBuffer[gameTuiObjCount << 1] = candidateCells[gameTuiIt << 1];
                                moveBuffer[(gameTuiObjCount << 1) + 1] = candidateCells[(gameTuiIt << 1) + 1];
                                gameTuiObjCount++;
                            }

                        }
                    }
                }

                if (gameTuiAny)
                {
                    int gameTuiWinIt = gameTuiDiagWinStart;
                    while (gameTuiWinIt > 0)
                    {
                        int gameTuiWinPos = gameTuiObjCount - gameTuiWinIt << 1;
                        addObject(moveBuffer[gameTuiWinPos], moveBuffer[gameTuiWinPos + 1], 0, gameTuiPlayer, gameTuiHintDelay);
                        gameTuiWinIt--;
                        gameTuiHintDelay += 200;
                    }
                    gameTuiWinFound = true;
                }
            }

            if (gameTuiWinFound)
            {
                resultFlags[0] = 1 << player;
            }
            if (BSC4Midlet.layerA == 3 && player == 0)
            {
                chosenColumn = -1;
                BSC4Midlet.postMessage(1);
            }
            actionTimer = 0;
            setPhase(3);
            break;

        case 4:
            if ((resultFlags[0] & 1) != 0)
            {
                choice = 0;
            } else
            if ((resultFlags[0] & 2) != 0)
            {
                choice = 1;
            } else
            {
                choice = -1;
            }
            break;

        case 5:
            System.gc();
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
            int gameTuiExtraX = 1;
            int gameTuiMessageId1 = 67;
            if (choice == 0)
            {
                BSC4Midlet.layerG++;
                if (BSC4Midlet.layerA == 2)
                {
                    gameTuiMessageId1 = 69;
                } else
                {
                    gameTuiMessageId1 = 70;
                    gameTuiExtraX = 0;
                }
                statistics[0]++;
            } else
            if (choice == 1)
            {
                BSC4Midlet.layerH++;
                if (BSC4Midlet.layerA == 2)
                {
                    gameTuiMessageId1 = 71;
                } else
                {
                    gameTuiMessageId1 = 68;
                    gameTuiExtraX = 0;
                }
                statistics[1]++;
            }
            BSC4Midlet.queueSoundSlot(gameTuiExtraX != 0 ? 13 : 14);
            BSC4Midlet.clearEntries();
            BSC4Midlet.setMenuRect(64, 64, 116, 24, 3, 0);
            BSC4Midlet.addTextEntry(0, gameTuiMessageId1, 11);
            BSC4Midlet.showMenu();
            BSC4Midlet.resetActions();
            BSC4Midlet.appendByte(2);
            BSC4Midlet.appendByte(5);
            break;

        case 9:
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

    private static void setPhase(int newPhase)
    {
        switch (newPhase)
        {
        default:
            break;

        case 1:
            animStartX = cursorColumn << 8;
            animStartY = -1536;
            animX = animStartX;
            animY = animStartY << 16;
            animEndX = animStartX;
            animEndY = -256;
            break;

        case 2:
            animStartX = animX;
            animStartY = animY + 32768 >> 16;
            animEndX = cursorColumn << 8;
            animEndY = animY + 32768 >> 16;
            break;

        case 3:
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

    private static void drawBoard()
    {
        int n = spriteIds.length;
        for (int i = 0; i < n; i++)
        {
            int k = i;
            k <<= 2;
            int rx = shortData[k++];
            int ry = shortData[k++];
            if (rx >= BSC4Midlet.viewWidth || ry >= BSC4Midlet.viewHeight)
            {
                continue;
            }
            int rw = rx + shortData[k++] - 1;
            int rh = ry + shortData[k] - 1;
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
            BSC4Midlet.setColor(spriteIds[i]);
            GameDisplay.graphics.fillRect(rx, ry, rw, rh);
        }

        int i = 41;
        int j = 44;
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
            boolean gameTuiBlinkPhase = state == 8 && choice >= 0 && stateTimer % 500 < 200;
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
                    if (gameTuiBlinkPhase && (cellFlags[cellIndex(xx, yy)] & 4) != 0)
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

    private static void drawObjects(boolean onTop)
    {
        for (int gameTuiObjIt = (objectCount - 1) * 6; gameTuiObjIt >= 0; gameTuiObjIt -= 6)
        {
            if (objectTable[gameTuiObjIt] != -1)
            {
                if (!onTop && (phase != 5 || phaseTimer <= objectTable[gameTuiObjIt + 2]))
                {
                    if (state != 3 || objectTable[gameTuiObjIt + 4] != pieceX || objectTable[gameTuiObjIt + 5] != pieceY)
                    {
                        BSC4Midlet.drawLayer(spriteIndexMap[objectTable[gameTuiObjIt + 1]] + 49 - 47, 18 + objectTable[gameTuiObjIt + 4] * 15, 48 + objectTable[gameTuiObjIt + 5] * 14);
                    }
                } else
                if (onTop && phase == 5)
                {
                    int gameTuiObjTypeIdx = (objectTable[gameTuiObjIt] << 1) + objectTable[gameTuiObjIt + 1];
                    int gameTuiEntryId = objectTypeIds[gameTuiObjTypeIdx];
                    BSC4Midlet.spriteLayers[gameTuiEntryId].drawStrip(objectTable[gameTuiObjIt + 3], BSC4Midlet.spriteSheets[BSC4Midlet.cellTable[gameTuiEntryId * 3]], 18 + objectTable[gameTuiObjIt + 4] * 15, 48 + objectTable[gameTuiObjIt + 5] * 14, 0);
                    BSC4Midlet.setPendingVibration(100);
                }
            }
        }

    }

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

    private static void addObject(int x, int y, int type, int player, int delay)
    {
        if (objectCount == 420)
        {
            return;
        }
        int gameTuiBase = objectCount * 6;
        objectTable[gameTuiBase] = 0;
        objectTable[gameTuiBase + 1] = player;
        objectTable[gameTuiBase + 2] = delay;
        objectTable[gameTuiBase + 3] = BSC4Midlet.spriteLayers[objectTypeIds[player + 0]].encodeDefault(0);
        objectTable[gameTuiBase + 4] = x;
        objectTable[gameTuiBase + 5] = y;
        objectCount++;
    }

}
