import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelScene extends GameScreen {

    private AnimatedSprite hitEffect;
    private AnimatedSprite deathEffect;
    private AnimatedSprite[][] sprites;
    private AnimatedSprite[] typeBadges;
    private AnimatedSprite backdrop;
    private static int bonusTimer;
    private static int ballState;
    private AnimatedSprite ballSprite;
    private static int elapsedTicks;
    private boolean confirmed = false;
    private static boolean[] stateFlags =
    {
        true, true, true, true, false, false, false, false
    };
    private static int cellCount;
    private static int cellCapacity = 48;
    private static int[][] cells;
    private byte[] levelData;
    private static int[][] groups;
    private static int typeShift = 1;
    private static int groupShift = 4;
    private static int typeMask = 14;
    private static int groupMask = 112;
    private static final int[][] levelIds =
    {
        {
            65546, 65547, 65548, 65549, 65550, 65551, 65552, 65553, 65554, 65555
        }, {
            65556, 65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565
        }, {
            65566, 65567, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575
        }, {
            65576, 65577, 65578, 65579, 65580, 65581, 65582, 65583, 65584, 65585
        }, {
            65586, 65587, 65588, 65589, 65590, 65591, 65592, 65593, 65594, 65595
        }, {
            65596, 65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604, 65605
        }, {
            65606, 65607, 65608, 65609, 65610, 65611, 65612, 65613, 65614, 65615
        }, {
            65616, 65617, 65618, 65619, 65620, 65621, 65622, 65623, 65624, 65625
        }, {
            65626, 65627, 65628, 65629, 65630, 65631, 65632, 65633, 65634, 65635, 65636
        }, {
            65636, 65637, 65638, 65639, 65640, 65641, 65642, 65643, 65644, 65645
        }
    };
    private static int fadeElapsed = 0;
    private static int animPhase;
    private static int stepCounter = 0;
    private int activeFxCount;
    private int[] activeSlots;
    private int[][] fxData;
    private AnimatedSprite[] fxSprites;
    private int cameraX;
    private int cameraY2;
    private int cursorState;
    private AnimatedSprite playerSprite;
    private static int[][] trailX;
    private static int[][] trailY;
    private static int trailCount;
    private static int trailTimer;
    private static int[] trailStartX;
    private static int[] trailStartY;
    private static int[] trailEndX;
    private static int[] trailEndY;
    private static int trailSource;
    private static final int FP_BITS = 10;

    public LevelScene()
    {
        accumulator = -1;
        thresholdTable = AnimatedSprite.offsetTable;
        setLastInput(0);
        clearScroll();
    }

    public final int getType()
    {
        return super.getType() + 3 + 1;
    }

    public final void loadStage(int stage)
    {
        if (stage < super.getType())
        {
            super.loadStage(stage);
            return;
        }
        switch (stage - super.getType())
        {
            case 0:
                playerSprite = newIcon(new int[] { 65758, 65781, 65782 }, true);

                update();

                int spriteTable[][] =
                {
                    {
                        65678, 65679
                    }, {
                        -1, -1, 65680, -1, 65681
                    }, {
                        65683, 65684, 65687, 65688, 65689, 65685, 65686
                    }, {
                        65739, 65745, 65742, 65743, 65744, 65740, 65741
                    }, {
                        65711, 65714, 65713, 65712, 65717, 65716, 65715
                    }, {
                        65718, 65719, 65721, 65723, 65724, 65722, 65720
                    }, {
                        65690, 65691, 65693, 65695, 65696, 65692, 65694
                    }, {
                        65725, 65727, 65731, 65730, 65726, 65728, 65729
                    }, {
                        65704, 65705, 65706, 65708, 65707, 65709, 65710
                    }, {
                        65738, 65736, 65732, 65733, 65734, 65737, 65735
                    }, {
                        65697, 65703, 65699, 65700, 65701, 65702, 65698
                    }, {
                        65746, 65747, 65748, 65749, 65750, 65751, 65752
                    }
                };
                typeBadges = new AnimatedSprite[3];
                typeBadges[0] = newIconById(65764, true);
                typeBadges[1] = newIconById(65762, true);
                typeBadges[2] = newIconById(65763, true);
                ballSprite = newIconById(65779, true);
                sprites = new AnimatedSprite[spriteTable.length][];
                backdrop = newIconById(65682, true);
                backdrop.select(0, -1, false);
                hitEffect = newIconById(65759, false);
                deathEffect = newIconById(65760, false);
                for (int row = 0; row < sprites.length; row++)
                {
                    sprites[row] = new AnimatedSprite[spriteTable[row].length];
                    for (int col = 0; col < sprites[row].length; col++)
                    {
                        sprites[row][col] = newIconById(spriteTable[row][col], true);
                        sprites[row][col].select(0, -1, true);
                    }

                }

                break;
        }
    }

    public final void release()
    {
        super.release();

        sprites = null;
        backdrop = null;
        hitEffect = null;
        deathEffect = null;
        typeBadges = null;
        ballSprite = null;
        levelData = null;
        groups = null;
        activeSlots = null;
        fxData = null;
        fxSprites = null;
    }

    private void show()
    {
        GameCanvas.resetLabels();
        switch (accumulator)
        {
            case 1:
                refreshHints();
                return;

            case 2:
                GameCanvas.setLabel(36, 1);
                GameCanvas.setLabel(9, 3);
                break;

            case 3:
                if (timedMode)
                {
                    refreshHints();
                    return;
                }
                break;
        }
    }

    public final int mapKey(int elapsed)
    {
        if (lastInput != -1)
        {
            switch (lastInput)
            {
                case 0:
                    reset();
                    
                    score = 0;
                    levelLimit = 50;
                    hintCount = 50;
                    timedMode = false;
                    bonusTimer = 0;
                    activeFxCount = 0;
                    activeSlots = new int[32];
                    for (int slot = 0; slot < 32; slot++)
                        activeSlots[slot] = slot;

                    fxData = new int[32][];
                    fxSprites = new AnimatedSprite[32];
                    groups = new int[6][0];
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(levelData);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    try
                    {
                        cellCount = dataStream.readByte() & 0xff;
                        cells = new int[cellCapacity][9];
                        for (int idx = 0; idx < cellCount; idx++)
                        {
                            int halfX = dataStream.readByte() & 0xff;
                            int halfY = dataStream.readByte() & 0xff;
                            int type = dataStream.readByte() & 0xff;
                            int frame = dataStream.readByte() & 0xff;
                            int flags = dataStream.readByte() & 0xff;
                            cells[idx][0] = halfX * 10 / 2;
                            cells[idx][1] = halfY * 10 / 2;
                            cells[idx][2] = type;
                            cells[idx][3] = frame;
                            cells[idx][4] = flags;
                            cells[idx][5] = (flags & 1) == 0 ? 0 : 64;
                            int widthUnits;
                            switch (frame)
                            {
                                case 0:
                                    widthUnits = 1;
                                    break;
                                case 1:
                                    widthUnits = 2;
                                    break;
                                case 2:
                                    widthUnits = 3;
                                    break;
                                case 3:
                                    widthUnits = 4;
                                    break;
                                case 4:
                                    widthUnits = 5;
                                    break;
                                case 5:
                                    widthUnits = 2;
                                    break;
                                case 6:
                                    widthUnits = 4;
                                    break;
                                default:
                                    widthUnits = 0;
                                    break;
                            }
                            int width = widthUnits * 10;
                            int heightUnits;
                            switch (frame)
                            {
                                case 5:
                                case 6:
                                    heightUnits = 2;
                                    break;
                                default:
                                    heightUnits = 1;
                                    break;
                            }
                            int height = heightUnits * 10;
                            if (cells[idx][5] != 0)
                            {
                                int swap = width;
                                width = height;
                                height = swap;
                            }
                            cells[idx][6] = width;
                            cells[idx][7] = height;
                            cells[idx][8] = 1;
                            if ((flags & groupMask) != 0)
                            {
                                int group = ((flags & groupMask) >> groupShift) - 1;
                                groups[group] = appendInt(groups[group], idx);
                            }
                        }

                        hintCount = levelLimit = dataStream.readByte() & 0xff;
                        elapsedTicks = 0;
                    }
                    catch (Exception ex)
                    {
                    }
                    animPhase = 0;
                    resetCamera();
                    resetLayout();
                    hide();
                    trailX = new int[3][5];
                    trailY = new int[3][5];
                    trailStartX = new int[3];
                    trailStartY = new int[3];
                    trailEndX = new int[3];
                    trailEndY = new int[3];
                    trailSource = -1;
                    trailCount = 0;
                    ballState = 0;
                    GameCanvas.playSound(65543, -1);
                    break;

                case 1:
                    startRound(true);
                    break;

                case 2:
                    scrollX = originX;
                    tryFinish();
                    break;

                case 3:
                    startRound(false);
                    if (timedMode)
                    {
                        GameCanvas.playSound(65544, -1);
                    }
                    break;

                case 4:
                    resetTimer();
                    break;
            }
            accumulator = lastInput;
            lastInput = -1;
            clearKeys();
            show();
        }
        if (needsRedraw)
        {
            show();
            needsRedraw = false;
        }
        if (super.keyCode != -1)
        {
            int key = super.keyCode;
            clearKeys();
            if (key == 9)
                return 1;
            if (key == 36)
                return 300;
            if (key == 23)
            {
                tryFinish();
                setLastInput(0);
            } else
            {
                if (key == 14 || key == 15)
                    if (accumulator == 1)
                    {
                        confirmed = tryFinish();
                        setLastInput(2);
                    } else
                    if (accumulator == 3)
                    {
                        confirmed = tryFinish();
                        if (confirmed)
                        {
                            setLastInput(4);
                        }
                    }
            }
        }
        super.scrollOffset += elapsed;
        if (super.scrollOffset < 50)
        {
            return 0;
        }
        int ticks;
        if ((ticks = super.scrollOffset) > 150)
        {
            ticks = 150;
        }
        super.scrollOffset = 0;
        switch (accumulator)
        {
            case 0:
                setLastInput(1);
                break;

            case 1:
                if (stepPhase(ticks))
                {
                    setLastInput(2);
                }
                updateWorld(ticks);
                break;

            case 2:
                stepPhase(ticks);
                updateWorld(ticks);
                break;

            case 3:
                if (timedMode)
                {
                    fadeOutCells(ticks);
                }
                updateWorld(ticks);
                if (stepPhase(ticks))
                {
                    setLastInput(4);
                }
                break;

            case 4:
                setLastInput(0);
                updateMedal(false);
                return 2;
        }
        commitResult();
        return 0;
    }

    public final void paint(Graphics graphics)
    {
        int width = GameCanvas.canvasWidth();
        int height = GameCanvas.canvasHeight();
        graphics.setClip(0, 0, width, height);
        switch (accumulator)
        {
            case 1:
                drawWorld(graphics);
                paintOverlay(graphics, true);
                break;

            case 2:
                drawWorld(graphics);
                break;

            case 3:
                drawWorld(graphics);
                paintOverlay(graphics, true);
                break;
        }
        graphics.setClip(0, 0, width, height);
    }

    public final void handleKey(int key, int kind)
    {
        super.handleKey(key, kind);
        int action = GameCanvas.mapKeyCode(key);
        if (kind == 0)
            if (accumulator == 2)
            {
                if (action == 53)
                {
                    int probeX = cameraX;
                    int probeY = cameraY2;
                    int startX = probeX;
                    LevelScene self = this;
                    int hit = 0;
                    for (int idx = 0; idx < cellCount && hit == 0; idx++)
                    {
                        if (cells[idx][8] != 6 && glyphEnabled[cells[idx][2]] && startX >= cells[idx][0] && startX < cells[idx][0] + cells[idx][6] && probeY >= cells[idx][1] && probeY < cells[idx][1] + cells[idx][7])
                        {
                            int type;
                            if ((type = getCellType(cells[idx][4])) == 1)
                            {
                                bonusTimer = 5000;
                            } else
                            if (type == 2)
                            {
                                LevelScene self1 = self;
                                for (int other = 0; other < cellCount; other++)
                                {
                                    if (cells[other][2] == 0 && cells[other][6] == 10)
                                    {
                                        self1.pushApart(-5, 0, other, cells[other][0] - 5, cells[other][1] - 10, 5, 20);
                                        self1.pushApart(5, 0, other, cells[other][0] + cells[other][6], cells[other][1] - 10, 5, 20);
                                        self1.pushApart(0, -10, other, cells[other][0], cells[other][1] - 10, 10, 10);
                                        cells[other][0] -= 5;
                                        cells[other][1] -= 10;
                                        cells[other][6] += 10;
                                        cells[other][7] += 10;
                                        cells[other][3] = 1;
                                    }
                                }

                            }
                            playCue(((cells[idx][4] & groupMask) >> groupShift) - 1 - 3);
                            switch (cells[idx][2])
                            {
                                case 4:
                                    self.activateCell(idx);
                                    break;

                                case 6:
                                    if (cells[idx][3] != 0)
                                    {
                                        cells[idx][8] = 4;
                                        int cols = cells[idx][6] / 10;
                                        int rows = cells[idx][7] / 10;
                                        int baseX = cells[idx][0];
                                        int baseY = cells[idx][1];
                                        for (int cx = 0; cx < cols; cx++)
                                        {
                                            for (int cy = 0; cy < rows; cy++)
                                            {
                                                cells[cellCount][0] = baseX + cx * 10;
                                                cells[cellCount][1] = baseY + cy * 10;
                                                cells[cellCount][2] = cells[idx][2];
                                                cells[cellCount][3] = 0;
                                                cells[cellCount][4] = cells[idx][4];
                                                cells[cellCount][5] = cells[idx][5];
                                                cells[cellCount][6] = 10;
                                                cells[cellCount][7] = 10;
                                                cells[cellCount][8] = 1;
                                                cellCount++;
                                            }

                                        }

                                    } else
                                    {
                                        cells[idx][8] = 4;
                                    }
                                    break;

                                case 7:
                                    {
                                        int group = -1;
                                        for (int gi = 0; gi < groups.length; gi++)
                                        {
                                            for (int gj = 0; gj < groups[gi].length; gj++)
                                            {
                                                if (groups[gi][gj] != idx)
                                                {
                                                    continue;
                                                }
                                                group = gi;
                                                gi = groups.length;
                                                break;
                                            }

                                        }

                                        if (group >= 0)
                                        {
                                            for (int gk = 0; gk < groups[group].length; gk++)
                                            {
                                                int member = groups[group][gk];
                                                cells[member][8] = 4;
                                            }

                                        }
                                        cells[idx][8] = 4;
                                        break;
                                    }

                                case 8:
                                    if (cells[idx][3] != 0)
                                    {
                                        cells[idx][0] += (cells[idx][6] - 10) / 2;
                                        cells[idx][6] = 10;
                                        cells[idx][1] += cells[idx][7] - 10;
                                        cells[idx][7] = 10;
                                        cells[idx][3] = 0;
                                    } else
                                    {
                                        cells[idx][8] = 4;
                                    }
                                    break;

                                case 9:
                                    if (cells[idx][3] == 0)
                                    {
                                        cells[idx][3] = 5;
                                        self.pushApart(-(cells[idx][6] / 2), 0, idx, cells[idx][0] - cells[idx][6] / 2, cells[idx][1], cells[idx][6] / 2, cells[idx][7]);
                                        self.pushApart(cells[idx][6] / 2, 0, idx, cells[idx][0] + cells[idx][6], cells[idx][1], cells[idx][6] / 2, cells[idx][7]);
                                        self.pushApart(0, -cells[idx][7], idx, cells[idx][0] - cells[idx][6] / 2, cells[idx][1] - cells[idx][7], cells[idx][6] << 1, cells[idx][7]);
                                        cells[idx][0] -= cells[idx][6] / 2;
                                        cells[idx][6] += cells[idx][6];
                                        cells[idx][1] -= cells[idx][7];
                                        cells[idx][7] += cells[idx][7];
                                    } else if (cells[idx][3] == 1)
                                    {
                                        cells[idx][3] = 6;
                                        if ((cells[idx][4] & 1) == 0)
                                        {
                                            self.pushApart(-(cells[idx][6] / 2), 0, idx, cells[idx][0] - cells[idx][6] / 2, cells[idx][1], cells[idx][6] / 2, cells[idx][7]);
                                            self.pushApart(cells[idx][6] / 2, 0, idx, cells[idx][0] + cells[idx][6], cells[idx][1], cells[idx][6] / 2, cells[idx][7]);
                                            self.pushApart(0, -cells[idx][7], idx, cells[idx][0] - cells[idx][6] / 2, cells[idx][1] - cells[idx][7], cells[idx][6] << 1, cells[idx][7]);
                                            cells[idx][0] -= cells[idx][6] / 2;
                                            cells[idx][6] += cells[idx][6];
                                            cells[idx][1] -= cells[idx][7];
                                            cells[idx][7] += cells[idx][7];
                                        } else
                                        {
                                            self.pushApart(-(cells[idx][6] / 2), 0, idx, cells[idx][0] - cells[idx][6] / 2, cells[idx][1], cells[idx][6] / 2, cells[idx][7]);
                                            self.pushApart(cells[idx][6] / 2, 0, idx, cells[idx][0] + cells[idx][6], cells[idx][1], cells[idx][6] / 2, cells[idx][7]);
                                            self.pushApart(0, -cells[idx][7], idx, cells[idx][0] - cells[idx][6] / 2, cells[idx][1] - cells[idx][7], cells[idx][6] << 1, cells[idx][7]);
                                            cells[idx][0] -= cells[idx][6] / 2;
                                            cells[idx][6] += cells[idx][6];
                                            cells[idx][1] -= cells[idx][7];
                                            cells[idx][7] += cells[idx][7];
                                        }
                                    } else
                                    {
                                        cells[idx][8] = 4;
                                    }
                                    break;

                                default:
                                    cells[idx][8] = 4;
                                    break;
                            }
                            animPhase = 2;
                            score++;
                            hit = 1;
                        }
                    }

                }
                if (GameCanvas.cheatUnlocked && key == 42)
                {
                    timedMode = true;
                    updateMedal(true);
                    setLastInput(3);
                    return;
                }
            } else
            if ((accumulator == 1 || accumulator == 3 && timedMode) && action == 53)
            {
                super.keyCode = 14;
            }
    }

    public final void onStart()
    {
        needsRedraw = true;
        setLastInput(0);
    }

    public final void onStop()
    {
        clearKeys();
        needsRedraw = true;
        GameMidlet.instance.initTimers();
    }

    public final void onTick()
    {
        onStop();
        onStart();
        accumulator = -1;
    }

    public final int getResult()
    {
        if (accumulator == 3)
            return 65544;
        return 65543;
    }

    private void updateWorld(int elapsed)
    {
        if (accumulator == 2)
        {
            updateLatches(elapsed);
            int delta = elapsed;
            LevelScene self = this;
            playerSprite.advance(delta);
            int minX = originX;
            int maxX = originX;
            int minY = marginX;
            int maxY = marginX;
            int idx = 0;
            for (; idx < cellCount; idx++)
            {
                int left = cells[idx][0];
                int top = cells[idx][1];
                if (minX > left)
                {
                    minX = left;
                }
                int right = cells[idx][0] + cells[idx][6];
                if (maxX < right)
                {
                    maxX = right;
                }
                if (minY > top)
                {
                    minY = top;
                }
                if (maxY < top)
                {
                    maxY = top;
                }
            }

            int limitL = minX - (GameCanvas.canvasWidth() >> 1);
            int limitR = maxX + (GameCanvas.canvasWidth() >> 1);
            int limitT = minY - 10;
            int limitB = maxY + 10;
            if ((super.keyFlags & 1) != 0 && self.cameraX >= limitL)
            {
                self.cameraX -= 3;
            }
            if ((super.keyFlags & 2) != 0 && self.cameraX <= limitR)
            {
                self.cameraX += 3;
            }
            int camBottom = self.cameraY2 - 110 - padding + boardHeight;
            if ((super.keyFlags & 4) != 0 && self.cameraY2 >= limitT)
            {
                self.cameraY2 -= 3;
                if (camBottom < (GameCanvas.canvasHeight() << 1) / 6 && self.cameraY2 > 0)
                {
                    padding -= 3;
                }
            }
            if ((super.keyFlags & 8) != 0 && self.cameraY2 <= limitB)
            {
                self.cameraY2 += 3;
                if (camBottom > GameCanvas.canvasHeight() / 2 && self.cameraY2 < 110)
                {
                    padding += 3;
                }
                if (padding > 0)
                {
                    padding = 0;
                }
            }
            if (self.cameraX < limitL)
            {
                self.cameraX = limitL;
            }
            if (self.cameraX > limitR)
            {
                self.cameraX = limitR;
            }
            if (self.cameraY2 < limitT)
            {
                self.cameraY2 = limitT;
            }
            if (self.cameraY2 > limitB)
            {
                self.cameraY2 = limitB;
            }
            if ((super.keyFlags & 0xf) != 0)
            {
                self.stage |= super.keyFlags;
                if (self.hasBonus)
                {
                    self.bonusDone = true;
                }
                self.hasBonus = false;
            }
            if (bonusTimer > 0)
            {
                bonusTimer -= elapsed;
            } else
            {
                elapsedTicks += elapsed;
                if (trailSource != -1)
                {
                    trailTimer += elapsed;
                    if (trailTimer > 100)
                    {
                        Object placeholder = null;
                        trailTimer = 0;
                        int srcGroup = -1;
                        trailCount = 0;
                        for (int gi = 0; gi < groups.length; gi++)
                        {
                            for (int gj = 0; gj < groups[gi].length; gj++)
                            {
                                if (groups[gi][gj] == trailSource)
                                {
                                    srcGroup = gi;
                                }
                            }

                        }

                        if (srcGroup >= 0)
                        {
                            for (int gk = 0; gk < groups[srcGroup].length; gk++)
                            {
                                int member = groups[srcGroup][gk];
                                if (trailSource == member)
                                {
                                    continue;
                                }
                                int slot = trailCount;
                                int srcX = cells[trailSource][0] + cells[trailSource][6] / 2;
                                int srcY = cells[trailSource][1] + cells[trailSource][7] / 2;
                                int dstX = cells[member][0] + cells[member][6] / 2;
                                int dstY = cells[member][1] + cells[member][7] / 2;
                                int endX = dstX;
                                int startY = srcY;
                                int startX = srcX;
                                int sl = slot;
                                trailStartX[sl] = startX;
                                trailStartY[sl] = startY;
                                trailEndX[sl] = endX;
                                trailEndY[sl] = dstY;
                                int dx = endX - startX;
                                int dy = dstY - startY;
                                for (int p = 0; p < 5; p++)
                                {
                                    trailX[sl][p] = startX + (dx * p) / 5;
                                    trailY[sl][p] = startY + (dy * p) / 5;
                                    if (p % 2 == 0)
                                    {
                                        trailX[sl][p] += nextRandom(5);
                                        trailY[sl][p] += nextRandom(5);
                                    } else
                                    {
                                        trailX[sl][p] -= nextRandom(5);
                                        trailY[sl][p] -= nextRandom(5);
                                    }
                                }

                                trailCount++;
                            }

                        }
                    }
                }
                if (elapsedTicks > 3500)
                {
                    elapsedTicks %= 3500;
                }
                for (int sub = 8; sub < elapsed; sub += 8)
                {
                    stepCells(sub);
                }

            }
        } else
        if (accumulator == 3)
        {
            for (int sub = 8; sub < elapsed; sub += 8)
            {
                stepCells(sub);
            }

            if (ballState == 1)
            {
                ballSprite.advance(elapsed);
                if (ballSprite.isFinished())
                {
                    ballState = 2;
                }
            }
        }
        int delta = elapsed;
        LevelScene self = this;
        if (accumulator == 2)
        {
            scrollX = self.cameraX + scrollX >> 1;
            if (self.cameraX - scrollX > GameCanvas.canvasWidth() / 3)
            {
                scrollX = self.cameraX - GameCanvas.canvasWidth() / 3;
            }
            if (self.cameraX - scrollX < -(GameCanvas.canvasWidth() / 3))
            {
                scrollX = self.cameraX + GameCanvas.canvasWidth() / 3;
            }
        }
        self.backdrop.advance(delta);
        self.sprites[1][2].advance(delta);
        self.sprites[1][4].advance(delta);
        int advance = elapsed;
        LevelScene self1 = this;
        for (int slot = 0; slot < self1.activeFxCount; slot++)
        {
            int fx = self1.activeSlots[slot];
            switch (self1.fxData[fx][2])
            {
                case 0:
                    if (self1.fxSprites[fx].isFinished())
                    {
                        int i = fx;
                        LevelScene self2 = self1;
                        int k = 0;
                        while (k < self2.activeFxCount)
                        {
                            if (self2.activeSlots[k] != i)
                            {
                                k++;
                                continue;
                            }
                            // swap the finished slot to the end of the active range
                            self2.activeSlots[k] = self2.activeSlots[--self2.activeFxCount];
                            self2.activeSlots[self2.activeFxCount] = i;
                            self2.fxData[i] = null;
                            self2.fxSprites[i] = null;
                            break;
                        }
                        slot--;
                    } else
                    {
                        self1.fxSprites[fx].advance(advance);
                    }
                    break;
            }
        }
        setScrollPosition(padding);
        advanceTimer(elapsed);
    }

    private void drawWorld(Graphics graphics)
    {
        int angle = 20;
        paintBackground(graphics, true);
        paintShake(graphics);
        int offsetX = -scrollX + scrollLimit;
        int offsetY = -110 - padding + boardHeight;
        int idx;
        for (idx = 0; idx < cellCount; idx++)
        {
            int spareA = 0;
            int spareB = 0;
            int cx = cells[idx][0] + offsetX + cells[idx][6] / 2;
            int cy = cells[idx][1] + offsetY + cells[idx][7] / 2;
            if (cells[idx][2] == 0)
            {
                if (accumulator == 3)
                {
                    if (cells[idx][0] + (cells[idx][6] >> 1) != originX)
                    {
                        if (timedMode)
                        {
                            cells[idx][0] = (cells[idx][0] - (cells[idx][6] >> 1) + originX) >> 1;
                        }
                    }
                }
                if (!pending)
                {
                    continue;
                }
                if (ballState == 1)
                {
                    ballSprite.draw(graphics, cells[idx][0] + offsetX + (cells[idx][6] >> 1), cells[idx][1] + offsetY + (cells[idx][7] >> 1));
                    continue;
                }
            }
            if (cells[idx][8] == 6)
            {
                continue;
            }
            if (cells[idx][2] == 10 && elapsedTicks <= 3000)
            {
                continue;
            }
            if (cells[idx][2] == 0 && ballState != 0)
            {
                continue;
            }
            angle = (angle << 8) / 360;
            if (cells[idx][8] == 3)
            {
                if ((cells[idx][4] & 1) == 0)
                {
                    sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, cx, cy, angle << 8);
                } else
                {
                    sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, cx - 1, cy, (angle + 64) << 8);
                }
            } else
            if (cells[idx][8] == 2)
            {
                if ((cells[idx][4] & 1) == 0)
                {
                    sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, cx, cy, (256 - angle) << 8);
                } else
                {
                    sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, cx - 1, cy, (64 - angle) << 8);
                }
            } else
            if ((cells[idx][4] & 1) == 0)
            {
                sprites[cells[idx][2]][cells[idx][3]].draw(graphics, cx, cy);
            } else
            {
                sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, cx - 1, cy, 16384);
            }
            int type;
            if ((type = getCellType(cells[idx][4])) >= 0)
            {
                typeBadges[type].draw(graphics, cx, cy);
                if (type == 1 && bonusTimer > 0)
                {
                    typeBadges[type].draw(graphics, cx, cy);
                    drawTextAligned(graphics, fontSet, (new StringBuffer()).append("").append(bonusTimer / 1000 + 1).toString(), cx, cy, 3);
                }
            }
        }

        idx = 0;
        cursorState = 0;
        int hitIndex = -1;
        int groupHit = 0;
        hintUsed = false;
        int hintIndex = -1;
        for (idx = 0; idx < cellCount; idx++)
        {
            int drawX = cells[idx][0] + offsetX + (cells[idx][6] >> 1);
            int drawY = cells[idx][1] + offsetY + (cells[idx][7] >> 1);
            if (cells[idx][2] == 1)
            {
                backdrop.draw(graphics, drawX, drawY);
            } else
            if (cells[idx][2] == 2)
            {
                hintIndex = idx;
            }
        }

        for (idx = 0; idx < cellCount; idx++)
        {
            int drawX = cells[idx][0] + offsetX + (cells[idx][6] >> 1);
            int drawY = cells[idx][1] + offsetY + (cells[idx][7] >> 1);
            if (cells[idx][8] == 6)
            {
                continue;
            }
            if (!intersects(cameraX, cameraY2, 1, 1, cells[idx][0], cells[idx][1], cells[idx][6], cells[idx][7]))
            {
                continue;
            }
            setPendingKey(cells[idx][2], getCellType(cells[idx][4]));
            if (!glyphEnabled[cells[idx][2]])
            {
                continue;
            }
            hitIndex = idx;
            cursorState = 1;
            angle = (angle << 8) / 360;
            if (cells[idx][8] == 3)
            {
                if ((cells[idx][4] & 1) == 0)
                {
                    sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, drawX, drawY, angle << 8);
                } else
                {
                    sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, drawX - 1, drawY, (angle + 64) << 8);
                }
            } else
            if (cells[idx][8] == 2)
            {
                if ((cells[idx][4] & 1) == 0)
                {
                    sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, drawX, drawY, (256 - angle) << 8);
                } else
                {
                    sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, drawX - 1, drawY, (64 - angle) << 8);
                }
            } else
            if ((cells[idx][4] & 1) == 0)
            {
                sprites[cells[idx][2]][cells[idx][3]].draw(graphics, drawX, drawY);
            } else
            {
                sprites[cells[idx][2]][cells[idx][3]].drawTinted(graphics, drawX - 1, drawY, 16384);
            }
            if (cells[hitIndex][2] == 7)
            {
                groupHit = 1;
            }
            if ((cells[idx][4] & 1) == 0)
            {
                sprites[11][cells[idx][3]].draw(graphics, drawX, drawY);
            } else
            {
                sprites[11][cells[idx][3]].drawTinted(graphics, drawX - 1, drawY, 16384);
            }
            if (bonusDone && cells[idx][2] == 2)
            {
                hintUsed = true;
            }
            int type;
            if ((type = getCellType(cells[hitIndex][4])) >= 0)
            {
                typeBadges[type].draw(graphics, drawX, drawY);
                if (type == 1 && bonusTimer > 0)
                {
                    typeBadges[type].draw(graphics, drawX, drawY);
                    drawTextAligned(graphics, fontSet, (new StringBuffer()).append("").append(bonusTimer / 1000 + 1).toString(), drawX, drawY, 3);
                }
            }
        }

        if (bonusDone && !hintUsed && cells[hintIndex][8] != 6)
        {
            titleIcon.draw(graphics, cells[hintIndex][0] + offsetX + cells[hintIndex][6] / 2, cells[hintIndex][1] + offsetY + cells[hintIndex][7] / 2);
        }
        int groupIdx = -1;
        if (hitIndex >= 0 && groupHit != 0)
        {
            for (int gi = 0; gi < groups.length; gi++)
            {
                for (int gj = 0; gj < groups[gi].length; gj++)
                {
                    if (groups[gi][gj] == hitIndex)
                    {
                        groupIdx = gi;
                        gi = groups.length;
                        break;
                    }
                }

            }

        }
        if (groupIdx >= 0)
        {
            for (int gi = 0; gi < groups[groupIdx].length; gi++)
            {
                int member = groups[groupIdx][gi];
                angle = (angle << 8) / 360;
                int mx = cells[member][0] + offsetX + cells[member][6] / 2;
                int my = cells[member][1] + offsetY + cells[member][7] / 2;
                if (cells[member][8] == 3)
                {
                    if ((cells[member][4] & 1) == 0)
                    {
                        sprites[11][cells[member][3]].drawTinted(graphics, mx, my, angle << 8);
                    } else
                    {
                        sprites[11][cells[member][3]].drawTinted(graphics, mx - 1, my, (angle + 64) << 8);
                    }
                } else
                if (cells[member][8] == 2)
                {
                    if ((cells[member][4] & 1) == 0)
                    {
                        sprites[11][cells[member][3]].drawTinted(graphics, mx, my, (256 - angle) << 8);
                    } else
                    {
                        sprites[11][cells[member][3]].drawTinted(graphics, mx - 1, my, (64 - angle) << 8);
                    }
                } else
                if ((cells[member][4] & 1) == 0)
                {
                    sprites[11][cells[member][3]].draw(graphics, mx, my);
                } else
                {
                    sprites[11][cells[member][3]].drawTinted(graphics, mx - 1, my, 16384);
                }
            }

        } else
        {
            trailSource = -1;
        }
        drawEffects(graphics);
        paintBackground(graphics, false);
        drawScore(graphics);
        drawTrails(graphics, offsetX, offsetY);
        if (accumulator == 2)
        {
            Graphics graphics1 = graphics;
            LevelScene self = this;
            if (self.cursorState != self.playerSprite.getSetIndex())
            {
                self.playerSprite.select(self.cursorState, -1, true);
            }
            int playerX = self.cameraX - scrollX + scrollLimit;
            int playerY = self.cameraY2 - 110 - padding + boardHeight;
            self.playerSprite.draw(graphics1, playerX, playerY);
            if (self.hintUsed)
            {
                self.shadowIcon.draw(graphics1, playerX, playerY);
                drawTextAligned(graphics1, fontSet, GameCanvas.loadString(11), playerX, playerY, 3);
            }
            if (self.hasBonus)
            {
                self.numberIcons[0].draw(graphics1, playerX, playerY);
                self.numberIcons[1].draw(graphics1, playerX, playerY);
                self.numberIcons[2].draw(graphics1, playerX, playerY);
                self.numberIcons[3].draw(graphics1, playerX, playerY);
            }
        }
        drawResults(graphics);
    }

    public final void update()
    {
        levelData = null;
        if (levelData == null)
        {
            levelData = GameCanvas.loadResource(levelIds[GameCanvas.currentWorld - 1][GameCanvas.toIndex(GameCanvas.currentStage)]);
            selectedIndex = GameCanvas.currentWorld * 10 + GameCanvas.currentStage;
        }
    }

    private static int getCellType(int flags)
    {
        return ((flags & typeMask) >> typeShift) - 1;
    }

    private static void fadeOutCells(int elapsed)
    {
        if ((fadeElapsed += elapsed) < 3000)
        {
            int fade = (fadeElapsed * 320) / 3000;
            for (int idx = 0; idx < cellCount; idx++)
            {
                if (stateFlags[cells[idx][8]] && cells[idx][2] != 1 && cells[idx][2] != 0 && intersects(cells[idx][0], cells[idx][1], cells[idx][6], cells[idx][7], originX - (fade >> 1), 0, fade, GameCanvas.canvasHeight()))
                {
                    cells[idx][8] = 4;
                }
            }

        }
    }

    private void stepCells(int elapsed)
    {
        int settled = 1;
        if (accumulator != 3 && animPhase == 1)
        {
            return;
        }
        for (int idx = 0; idx < cellCount; idx++)
        {
            int i = elapsed;
            int cell = idx;
            LevelScene self = this;
            int probe3 = self.probeCollision(cell, 3);
            int spare = 0;
            boolean moving = probe3 != 24 || isBelowGround(cell);
            if (cells[cell][2] == 0)
            {
                self.sprites[cells[cell][2]][cells[cell][3]].advance(i);
            }
            switch (cells[cell][8])
            {
                case 0:
                {
                    int probe1 = self.probeCollision(cell, 1);
                    if (moving)
                    {
                        cells[cell][8] = 1;
                        if (cells[cell][2] == 0)
                        {
                            if (isBelowGround(cell))
                            {
                                timedMode = false;
                                self.ballSprite.select(0, 1, true);
                                ballState = 1;
                                self.setLastInput(3);
                            } else
                            if (probe1 == 1 && accumulator == 2)
                            {
                                timedMode = true;
                                animPhase = 0;
                                fadeElapsed = 0;
                                self.updateMedal(true);
                                self.setLastInput(3);
                            }
                        } else
                        if (cells[cell][2] == 5 && isBelowGround(cell))
                        {
                            cells[cell][8] = 4;
                        }
                    } else
                    {
                        cells[cell][1]++;
                    }
                    break;
                }

                case 1:
                {
                    int probe1 = self.probeCollision(cell, 1);
                    int probe0 = self.probeCollision(cell, 0);
                    int probe2 = self.probeCollision(cell, 2);
                    int blocked0 = probe0 != 24 ? 1 : 0;
                    int blocked2 = probe2 != 24 ? 1 : 0;
                    int blocked1 = probe1 != 24 ? 1 : 0;
                    if (!moving)
                    {
                        cells[cell][8] = 0;
                    } else
                    if (blocked0 != 0 && blocked1 == 0 && blocked2 == 0)
                    {
                        boolean sideBlocked = self.probeCollision(cell, 7) != 24;
                        if (!sideBlocked && self.probeCollision(cell, 5) == 24)
                        {
                            cells[cell][8] = 3;
                            self.probeCollision(cell, 3);
                            if (cells[cell][8] == 3)
                            {
                                self.stackCells(cell);
                            }
                        } else
                        {
                            cells[cell][8] = 1;
                        }
                    } else
                    if (blocked2 != 0 && blocked1 == 0 && blocked0 == 0)
                    {
                        boolean sideBlocked = self.probeCollision(cell, 6) != 24;
                        if (!sideBlocked && self.probeCollision(cell, 4) == 24)
                        {
                            cells[cell][8] = 2;
                            self.probeCollision(cell, 3);
                            if (cells[cell][8] == 2)
                            {
                                self.stackCells(cell);
                            }
                        } else
                        {
                            cells[cell][8] = 1;
                        }
                    }
                    break;
                }

                case 2:
                {
                    int blocked = self.probeCollision(cell, 6) != 24 ? 1 : 0;
                    if (!moving)
                    {
                        cells[cell][8] = 0;
                    } else
                    if (blocked == 0)
                    {
                        cells[cell][0]--;
                        cells[cell][5]--;
                    } else
                    {
                        cells[cell][8] = 1;
                    }
                    break;
                }

                case 3:
                {
                    int blocked = self.probeCollision(cell, 7) != 24 ? 1 : 0;
                    if (!moving)
                    {
                        cells[cell][8] = 0;
                    } else
                    if (blocked == 0)
                    {
                        cells[cell][0]++;
                        cells[cell][5]++;
                    } else
                    {
                        cells[cell][8] = 1;
                    }
                    break;
                }

                case 4:
                case 5:
                {
                    int cx = cells[cell][0] + cells[cell][6] / 2;
                    int cy = cells[cell][1] + cells[cell][7] / 2 - 110;
                    self.addEffect(cx, cy, 0, self.hitEffect.copy());
                    self.addEffect(cx, cy, 0, self.deathEffect.copy());
                    cells[cell][8] = 6;
                    animPhase = 2;
                    break;
                }
            }
            if (cells[cell][8] != 1 && cells[cell][8] != 6)
            {
                settled = 0;
            }
        }

        if (animPhase == 2)
        {
            animPhase = 0;
        } else
        if (settled != 0 && ++stepCounter > 1)
        {
            stepCounter = 0;
            animPhase = 1;
        }
    }

    private int probeCollision(int cell, int side)
    {
        int probeX = cells[cell][0];
        int probeY = cells[cell][1];
        int probeW = 1;
        int probeH = 1;
        int cellW = cells[cell][6];
        int cellH = cells[cell][7];
        int third = cellW / 3;
        switch (side)
        {
            case 0:
                probeY += cellH;
                probeW = third;
                break;

            case 1:
                probeX += third;
                probeY += cellH;
                probeW = third;
                break;

            case 2:
                probeX += cellW - third;
                probeY += cellH;
                probeW = third;
                break;

            case 3:
                probeY += cellH;
                probeW = cellW;
                break;

            case 4:
                probeX--;
                probeY += cellH;
                break;

            case 5:
                probeX += cellW;
                probeY += cellH;
                break;

            case 6:
                probeX--;
                probeH = cellH;
                break;

            case 7:
                probeX += cellW;
                probeH = cellH;
                break;

            case 8:
                probeX += third;
                probeW = third;
                probeY--;
                break;

            case 9:
                probeW = third;
                probeY--;
                break;

            case 10:
                probeX += cellW - third;
                probeW = third;
                probeY--;
                break;

            case 11:
                probeW = cellW;
                probeY--;
                break;
        }
        int result = 24;
        int hits = 0;
        for (int other = cellCount - 1; other >= 0; other--)
        {
            if (cells[other][8] == 6)
            {
                continue;
            }
            int otherY = cells[other][1];
            int otherH = cells[other][7];
            if (otherY >= probeY + probeH || otherY + otherH <= probeY)
            {
                continue;
            }
            int otherX = cells[other][0];
            int otherW = cells[other][6];
            if (otherX >= probeX + probeW || otherX + otherW <= probeX)
            {
                continue;
            }
            if (side == 3 && (cells[cell][8] == 2 || cells[cell][8] == 3))
            {
                if (++hits > 1)
                {
                    cells[cell][8] = 1;
                }
            } else
            if (side == 3 && cells[cell][8] == 0 && (cells[other][8] == 2 || cells[other][8] == 3))
            {
                stackCells(other);
            }
            result = cells[other][2];
            if ((result == 5 || cells[cell][2] == 5) && (cells[other][8] == 1 || cells[other][8] == 3 || cells[other][8] == 2) && side == 3 && cells[cell][8] == 0)
            {
                if (result == 5)
                {
                    cells[other][8] = 4;
                }
                if (cells[cell][2] == 5)
                {
                    cells[cell][8] = 4;
                }
                continue;
            }
            if (glyphEnabled[result] && cells[other][8] == 1 && cells[cell][2] == 4 && cells[cell][8] == 5)
            {
                activateCell(other);
            }
        }

        return result;
    }

    private void activateCell(int cell)
    {
        cells[cell][8] = 5;
        if (cells[cell][2] == 4)
        {
            probeCollision(cell, 9);
            probeCollision(cell, 8);
            probeCollision(cell, 10);
            probeCollision(cell, 6);
            probeCollision(cell, 7);
            probeCollision(cell, 3);
        }
    }

    private static boolean isBelowGround(int cell)
    {
        if (cells[cell][1] + cells[cell][7] >= 110)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void stackCells(int cell)
    {
        int baseX = cells[cell][0];
        int baseY = cells[cell][1] - 1;
        int baseW = cells[cell][6];
        for (int other = 0; other < cellCount; other++)
        {
            if (cells[other][8] == 6 || other == cell)
            {
                continue;
            }
            if (!intersects(cells[other][0], cells[other][1], cells[other][6], cells[other][7], baseX, baseY, baseW, 1) || (cells[cell][8] != 2 || probeCollision(other, 6) != 24) && (cells[cell][8] != 3 || probeCollision(other, 7) != 24))
            {
                continue;
            }
            int overlap = cells[other][6];
            if (cells[other][0] < cells[cell][0])
            {
                overlap -= cells[cell][0] - cells[other][0];
            }
            if (cells[other][0] + cells[other][6] > cells[cell][0] + cells[cell][6])
            {
                overlap -= cells[other][0] + cells[other][6] - (cells[cell][0] + cells[cell][6]);
            }
            if ((overlap * 100) / cells[other][6] > 66)
            {
                cells[other][8] = cells[cell][8];
                probeCollision(other, 3);
                if (cells[other][8] == cells[cell][8])
                {
                    stackCells(other);
                }
            }
        }

    }

    private void resetCamera()
    {
        scrollLimit = GameCanvas.canvasWidth() >> 1;
        boardHeight = GameCanvas.canvasHeight() - getMarginHeight();
        for (int idx = 0; idx < cellCount; idx++)
        {
            if (cells[idx][2] == 1)
            {
                originX = cells[idx][0] + cells[idx][6] / 2;
                marginX = cells[idx][1] + cells[idx][7] / 2;
            }
        }

        LevelScene self = this;
        int minX = originX;
        int maxX = originX;
        int minY = marginX;
        int maxY = marginX;
        int idx = 0;
        for (; idx < cellCount; idx++)
        {
            int left = cells[idx][0];
            int top = cells[idx][1];
            if (minX > left)
            {
                minX = left;
            }
            int right = cells[idx][0] + cells[idx][6];
            if (maxX < right)
            {
                maxX = right;
            }
            if (minY > top)
            {
                minY = top;
            }
            if (maxY < top)
            {
                maxY = top;
            }
        }

        self.cameraX = (minX + maxX) / 2;
        self.cameraY2 = GameCanvas.currentWorld != 1 || GameCanvas.currentStage != 1 ? (minY + maxY) / 2 : minY - 10;
        self.cursorState = 0;
        self.playerSprite.select(self.cursorState, -1, true);
        self.hasBonus = GameCanvas.currentWorld == 1 && GameCanvas.currentStage == 1 && GameCanvas.unlockedWorlds == 1 && GameCanvas.unlockedStages == 1;
        self.bonusDone = false;
        self.hintUsed = false;
        self.stage = self.hasBonus ? 0 : -1;
        scrollX = cameraX;
        padding = 0;
        pending = true;
    }

    private boolean pushApart(int dx, int dy, int skip, int x, int y, int w, int h)
    {
        boolean moved;
        do
        {
            moved = false;
            for (int idx = 0; idx < cellCount; idx++)
            {
                if (idx == skip || cells[idx][8] == 6)
                {
                    continue;
                }
                if (intersects(x, y, w, h, cells[idx][0], cells[idx][1], cells[idx][6], cells[idx][7]))
                {
                    moved = true;
                    cells[idx][0] += dx;
                    cells[idx][1] += dy;
                    pushApart(dx, dy, idx, cells[idx][0], cells[idx][1], cells[idx][6], cells[idx][7]);
                }
            }

        } while (moved);
        return moved;
    }

    private int addEffect(int x, int y, int tag, AnimatedSprite effect)
    {
        if (activeFxCount >= 32)
        {
            return -1;
        }
        int slot = activeSlots[activeFxCount++];
        fxData[slot] = new int[3];
        fxData[slot][0] = x;
        fxData[slot][1] = y;
        fxData[slot][2] = 0;
        fxSprites[slot] = effect;
        return slot;
    }

    private void drawEffects(Graphics graphics)
    {
        for (int idx = 0; idx < activeFxCount; idx++)
        {
            int slot = activeSlots[idx];
            fxSprites[slot].draw(graphics, fxData[slot][0] - scrollX + scrollLimit, fxData[slot][1] - padding + boardHeight);
        }

    }

    private static void drawTrails(Graphics graphics, int offX, int offY)
    {
        if (trailSource == -1)
        {
            return;
        }
        for (int t = 0; t < trailCount; t++)
        {
            for (int s = 1; s < 5; s++)
            {
                drawAntialiasedLine(graphics, trailX[t][s - 1] + offX, trailY[t][s - 1] + offY, trailX[t][s] + offX, trailY[t][s] + offY, 3, 1, 0xffffff, 0x99ccee);
            }

            drawAntialiasedLine(graphics, trailX[t][4] + offX, trailY[t][4] + offY, trailEndX[t] + offX, trailEndY[t] + offY, 3, 1, 0xffffff, 0x99ccee);
        }

    }

    private static void drawAntialiasedLine(Graphics graphics, int x1, int y1, int x2, int y2, int weight, int margin, int innerColor, int outerColor)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int normX = -dy;
        int normY = dx;
        int lenSq;
        /*
         * Squared length of the vector; its fixed-point square root follows.
         */
        int len;
        if ((lenSq = dx * dx + dy * dy) == 0)
        {
            len = 0;
        } else
        {
            int sq = lenSq << FP_BITS;
            int guess = sq >> 1;
            if (guess == 0)
            {
                guess = 1 << FP_BITS;
            }
            for (int iter = 0; iter < 10; iter++)
            {
                guess = guess + (sq / guess << FP_BITS) >> 1;
            }

            len = guess;
        }
        /*
         * now normalize the vector.
         */
        int scale;
        if ((scale = len >> FP_BITS) != 0)
        {
            normX = (normX << FP_BITS) / scale;
            normY = (normY << FP_BITS) / scale;
        }
        int ax = x1 + ((normX * -2) >> FP_BITS);
        int ay = y1 + ((normY * -2) >> FP_BITS);
        int bx = ax + ((normX << 2) >> FP_BITS);
        int by = ay + ((normY << 2) >> FP_BITS);
        boolean swapped;
        if (swapped = Math.abs(by - ay) > Math.abs(bx - ax))
        {
            int tmp = ay;
            ay = ax;
            ax = tmp;
            int tmp2 = by;
            by = bx;
            bx = tmp2;
        }
        if (ax > bx)
        {
            int tmp = bx;
            bx = ax;
            ax = tmp;
            int tmp2 = by;
            by = ay;
            ay = tmp2;
        }
        int span = bx - ax;
        int spanY = Math.abs(by - ay);
        int err = -(span + 1 >> 1);
        int step = -1;
        int cross = ay;
        if (ay < by)
        {
            step = 1;
        }
        for (int pos = ax; pos < bx; pos++)
        {
            if (pos >= ax + 1 && pos <= bx - 1)
            {
                graphics.setColor(innerColor);
            } else
            {
                graphics.setColor(outerColor);
            }
            if (swapped)
            {
                graphics.drawLine(cross, pos, cross + dx, pos + dy);
                graphics.drawLine(cross, pos + 1, cross + dx, pos + 1 + dy);
            } else
            {
                graphics.drawLine(pos, cross, pos + dx, cross + dy);
                graphics.drawLine(pos, cross + 1, pos + dx, cross + 1 + dy);
            }
            if ((err += spanY) >= 0)
            {
                cross += step;
                err -= span;
            }
        }

    }

}
