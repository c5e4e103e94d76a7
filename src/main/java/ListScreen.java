/*
 * Runs one level in which stacked cells fall, tip and slide. update() first applies a pending
 * stage to globalState: step 0 parses levelData into the static cells table, step 1 shows the
 * opening overlay, step 2 is play, step 3 is the ending and step 4 is the result. It then advances
 * time in chunks of 50 to 150 ms. During play, handleKey acts on the cell under the cursor
 * (cameraX, cameraY2) by removing, splitting, growing or shrinking it, and updateWorld moves the
 * cursor and view and runs stepCells in 8 ms sub-steps, where probeCollision, stackCells and
 * activateCell move cells and chain removals. The level is won when the type-0 cell lands on the
 * middle of a type-1 cell, and lost when that cell reaches the ground line at y 110 or, in mode 2,
 * when the round clock runs out. onStart must fill levelData before stage 0 is applied.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ListScreen extends GameScene {

    /**
     * Templates for the removal effects: stepCells plays a copy of each at the centre of every
     * cell it removes.
     */
    private Sprite hitEffect;
    private Sprite deathEffect;
    /**
     * Indexed [cell type][frame] as built in updateStage. Row 11 is the overlay drawn over the
     * cell under the cursor and over the members of a hovered group.
     */
    private Sprite[][] sprites;
    private Sprite[] typeBadges;
    private Sprite backdrop;
    /**
     * Milliseconds left of the pause started by tapping a cell of flag type 1. While it is above
     * zero, updateWorld counts it down instead of stepping cells or advancing elapsedTicks.
     */
    private static int bonusTimer;
    /**
     * 0 while the type-0 cell is in play, 1 while ballSprite plays in its place after it reached
     * the ground, 2 once that animation has finished; in states 1 and 2 the type-0 cell itself is
     * not drawn.
     */
    private static int ballState;
    private Sprite ballSprite;
    /**
     * Play time outside bonus pauses, wrapped within 3500 ms. Type-10 cells are drawn only while
     * it is past 3000.
     */
    private static int elapsedTicks;
    private boolean confirmed = false;
    /**
     * Milliseconds gathered toward the next one-second decrement of roundTime in mode 2.
     */
    private int roundClock;
    /**
     * Indexed by cell state (cells[i][8]). fadeOutCells removes only cells whose entry is true,
     * which are states 0 to 3: falling, resting and sliding.
     */
    private static boolean[] stateFlags =
    {
        true, true, true, true, false, false, false, false
    };
    /**
     * Rows of cells in use. handleKey appends split pieces after them.
     */
    private static int cellCount;
    /**
     * Rows allocated for cells on each level load. The level's own cells fill them from the front,
     * followed by any split pieces.
     */
    private static int cellCapacity = 48;
    /**
     * One row per cell: {x, y, type, frame, flags, turn, width, height, state}. x and y are the
     * top-left corner in world units, with the ground line at y 110. turn is 64 for a
     * quarter-turned cell and is stepped by sliding. State is 0 falling, 1 resting, 2 sliding
     * left, 3 sliding right, 4 or 5 being removed, and 6 gone.
     */
    private static int[][] cells;
    private byte[] levelData;
    /**
     * groups[g] lists the indices of the cells whose flag bits 4 to 6 hold g + 1. Tapping a type-7
     * cell removes its whole group, and hovering one outlines it.
     */
    private static int[][] groups;
    /**
     * typeShift and typeMask take bits 1 to 3 of a cell's flags (see getCellType); groupShift and
     * groupMask take bits 4 to 6. Bit 0 of the flags marks a quarter-turned cell.
     */
    private static int typeShift = 1;
    private static int groupShift = 4;
    private static int typeMask = 14;
    private static int groupMask = 112;
    /**
     * Resource ids of the level files. The row is GameView.chapter - 1 and the column is the stage
     * index from GameView.getStageIndex.
     */
    private static final int[][] levelIds =
    {
        {
            65549, 65550, 65551, 65552, 65553, 65554, 65555, 65556, 65557, 65558
        }, {
            65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566, 65567, 65568
        }, {
            65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576, 65577, 65578
        }, {
            65579, 65580, 65581, 65582, 65583, 65584, 65585, 65586, 65587, 65588
        }, {
            65589, 65590, 65591, 65592, 65593, 65594, 65595, 65596, 65597, 65598
        }, {
            65599, 65600, 65601, 65602, 65603, 65604, 65605, 65606, 65607, 65608
        }, {
            65609, 65610, 65611, 65612, 65613, 65614, 65615, 65616, 65617, 65618
        }, {
            65619, 65620, 65621, 65622, 65623, 65624, 65625, 65626, 65627, 65628
        }, {
            65629, 65630, 65631, 65632, 65633, 65634, 65635, 65636, 65637, 65638, 65639
        }, {
            65639, 65640, 65641, 65642, 65643, 65644, 65645, 65646, 65647, 65648
        }
    };
    /**
     * Time into the three-second fade of fadeOutCells; reset to 0 when the level is won.
     */
    private static int fadeElapsed = 0;
    /**
     * Step control for stepCells. 1 halts stepping during play once the cells have settled, 2
     * marks that a tap or removal happened so that settling is counted afresh, and 0 means normal
     * stepping.
     */
    private static int animPhase;
    /**
     * Counts settled calls of stepCells; the second one sets animPhase to 1.
     */
    private static int stepCounter = 0;
    /**
     * The first activeFxCount entries of activeSlots are the slots in use and the rest are free
     * slot numbers, so activeSlots always holds each of 0 to 31 once.
     */
    private int activeFxCount;
    private int[] activeSlots;
    /**
     * Per slot {x, y, kind}, with y already shifted by -110 to match the drawing offset. Only kind
     * 0 is handled, which frees the slot once its sprite is finished.
     */
    private int[][] fxData;
    private Sprite[] fxSprites;
    /**
     * World position of the cursor: handleKey and drawWorld look for the cell under this point,
     * and updateWorld moves it. It is separate from the static GameScene.cameraX, the view centre
     * that eases toward it.
     */
    private int cameraX;
    private int cameraY2;
    /**
     * Animation index for playerSprite: 1 when drawWorld found an enabled cell under the cursor,
     * otherwise 0.
     */
    private int cursorState;
    private Sprite playerSprite;
    /**
     * Up to three jittered five-point paths from the centre of trailSource toward the other
     * members of its group. updateWorld builds them and drawTrails draws them; when trailSource is
     * -1 no trail is shown.
     */
    private static int[][] trailX;
    private static int[][] trailY;
    private static int trailCount;
    private static int trailTimer;
    private static int[] trailStartX;
    private static int[] trailStartY;
    private static int[] trailEndX;
    private static int[] trailEndY;
    private static int trailSource;
    /**
     * Fraction bits of the fixed-point values in drawAntialiasedLine: 1 << 10 stands for 1.0.
     */
    private static final int FP_BITS = 10;

    /**
     * Starts with no active state and stage 0 pending, so the first update parses the level that
     * updateStage loaded through onStart.
     */
    public ListScreen()
    {
        globalState = -1;
        stageThresholds = Sprite.THRESHOLD_TABLE;
        setStage(0);
        initKeyTables();
    }

    /**
     * Adds four local loading steps after the parent's steps, then one step per background piece.
     * Local step 0 builds the sprites and steps 1 to 3 do nothing here.
     */
    public final int getStageCount()
    {
        return super.getStageCount() + 3 + 1 + GameScene.getBackgroundSteps();
    }

    public final void updateStage(int stage)
    {
        // Steps below the parent's count belong to the parent.
        if (stage < super.getStageCount())
        {
            super.updateStage(stage);
            return;
        }
        switch (stage - super.getStageCount())
        {
            case 0:
                // Cursor sprite; drawWorld switches its animation to cursorState.
                playerSprite = newSprite(new int[] { 131217, 131286, 131217 }, true);

                // Loads levelData here so that stage 0 in update has bytes to parse.
                onStart();

                // The row index is the cell type and the column is the frame (cells[i][3]). Row 11
                // holds the overlay for the cell under the cursor.
                int spriteTable[][] =
                {
                    {
                        131104, 131105
                    }, {
                        -1, -1, 131106, -1, 131107
                    }, {
                        131109, 131110, 131113, 131114, 131115, 131111, 131112
                    }, {
                        131165, 131171, 131168, 131169, 131170, 131166, 131167
                    }, {
                        131137, 131140, 131139, 131138, 131143, 131142, 131141
                    }, {
                        131144, 131145, 131147, 131149, 131150, 131148, 131146
                    }, {
                        131116, 131117, 131119, 131121, 131122, 131118, 131120
                    }, {
                        131151, 131153, 131157, 131156, 131152, 131154, 131155
                    }, {
                        131130, 131131, 131132, 131134, 131133, 131135, 131136
                    }, {
                        131164, 131162, 131158, 131159, 131160, 131163, 131161
                    }, {
                        131123, 131129, 131125, 131126, 131127, 131128, 131124
                    }, {
                        131172, 131173, 131174, 131175, 131176, 131177, 131178
                    }
                };
                typeBadges = new Sprite[3];
                typeBadges[0] = newSpriteById(131224, true);
                typeBadges[1] = newSpriteById(131222, true);
                typeBadges[2] = newSpriteById(131223, true);
                ballSprite = newSpriteById(131275, true);
                sprites = new Sprite[spriteTable.length][];
                backdrop = newSpriteById(131108, true);
                backdrop.setAnimation(0, -1, false);
                hitEffect = newSpriteById(131219, false);
                deathEffect = newSpriteById(131220, false);
                // Each sprite starts its first animation. Later, stepCells updates the type-0 row
                // and updateWorld updates sprites[1][2] and sprites[1][4] every tick.
                for (int row = 0; row < sprites.length; row++)
                {
                    sprites[row] = new Sprite[spriteTable[row].length];
                    for (int col = 0; col < sprites[row].length; col++)
                    {
                        sprites[row][col] = newSpriteById(spriteTable[row][col], true);
                        sprites[row][col].setAnimation(0, -1, true);
                    }

                }

                break;

            // Local steps 1 to 3 fall through here without work.
            default:
                // The chapter (or mode 2) background follows the four local steps.
                if (stage - super.getStageCount() >= 4)
                {
                    GameScene.loadBackground(stage - super.getStageCount() - 4);
                }
                break;
        }
    }

    /**
     * Drops the sprites and per-level arrays. levelData must be set again by onStart before the
     * next stage-0 parse, which also rebuilds groups and the effect pool.
     */
    public final void releaseResources()
    {
        super.releaseResources();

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

    /**
     * Sets the soft keys for globalState. Step 1 and a won ending use the ending keys. Play puts
     * key 36 and key 9 on slots 1 and 3, and update turns those keys into the return values 300
     * and 1.
     */
    private void show()
    {
        GameView.resetSoftKeys();
        switch (globalState)
        {
            case 1:
                setEndingKeys();
                return;

            case 2:
                GameView.setSoftKey(36, 1);
                GameView.setSoftKey(9, 3);
                break;

            case 3:
                if (stageCleared)
                {
                    setEndingKeys();
                    return;
                }
                break;
        }
    }

    /**
     * Applies a pending stage first, then the last key, then advances time. Returns 0 to keep
     * running, 1 or 300 for the two play soft keys, and 2 after the result step.
     */
    public final int update(int elapsed)
    {
        // stage holds a requested step until this point. It is copied to globalState and set to
        // -1, so each request runs its setup once.
        if (stage != -1)
        {
            switch (stage)
            {
                case 0:
                    // Step 0 rebuilds the whole level from levelData.
                    resetState();
                    
                    timer = 0;
                    roundTime = 50;
                    stageLimit = 50;
                    stageCleared = false;
                    bonusTimer = 0;
                    roundClock = 0;
                    activeFxCount = 0;
                    // activeSlots starts as 0 to 31 in order, with every slot free.
                    activeSlots = new int[32];
                    for (int slot = 0; slot < 32; slot++)
                        activeSlots[slot] = slot;

                    fxData = new int[32][];
                    fxSprites = new Sprite[32];
                    // Six empty groups, each filled below with the cells whose flags name it.
                    groups = new int[6][0];
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(levelData);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    try
                    {
                        // Level format: one count byte, then five unsigned bytes per cell (x and y
                        // in 5-pixel units, type, frame, flags), then one byte of round time.
                        cellCount = dataStream.readByte() & 0xff;
                        cells = new int[cellCapacity][9];
                        for (int idx = 0; idx < cellCount; idx++)
                        {
                            int halfX = dataStream.readByte() & 0xff;
                            int halfY = dataStream.readByte() & 0xff;
                            int type = dataStream.readByte() & 0xff;
                            int frame = dataStream.readByte() & 0xff;
                            int flags = dataStream.readByte() & 0xff;
                            // Types 8 and 9 are swapped on load, as MapScreen reads the same
                            // level files: type 8 in the file grows, type 9 shrinks.
                            if (type == 8)
                            {
                                type = 9;
                            } else if (type == 9)
                            {
                                type = 8;
                            }
                            // Positions are stored in 5-pixel steps: a byte of 12 gives 60.
                            cells[idx][0] = halfX * 10 / 2;
                            cells[idx][1] = halfY * 10 / 2;
                            cells[idx][2] = type;
                            cells[idx][3] = frame;
                            cells[idx][4] = flags;
                            // Flag bit 0 turns the cell a quarter turn: the turn is set to 64, and
                            // width and height are swapped below.
                            cells[idx][5] = (flags & 1) == 0 ? 0 : 64;
                            int widthUnits;
                            // A unit is 10 pixels. Frames 0 to 4 are 1 to 5 units wide and one
                            // unit high; frames 5 and 6 are two units high and 2 and 4 units wide.
                            // Frame 3 gives 40 x 10, or 10 x 40 when turned.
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
                            // Every cell starts resting (state 1); the first step of stepCells
                            // turns unsupported cells into falling ones.
                            cells[idx][8] = 1;
                            // A cell with group bits g joins groups[g - 1]: flags 0x20 put it in
                            // groups[1].
                            if ((flags & groupMask) != 0)
                            {
                                int group = ((flags & groupMask) >> groupShift) - 1;
                                groups[group] = append(groups[group], idx);
                            }
                        }

                        // The trailing byte replaces the default of 50 as both round time and
                        // limit. A read failure is ignored, so the value stays 50 if this byte is
                        // not reached.
                        stageLimit = roundTime = dataStream.readByte() & 0xff;
                        elapsedTicks = 0;
                    }
                    catch (Exception ex)
                    {
                    }
                    // resetCamera needs the parsed cells to place the cursor and the view, so it
                    // must come after the parse.
                    animPhase = 0;
                    resetCamera();
                    GameScene.initBackground(GameScene.cameraX);
                    endStage();
                    // Trail buffers for up to three targets of five points each. trailSource -1
                    // means no trail.
                    trailX = new int[3][5];
                    trailY = new int[3][5];
                    trailStartX = new int[3];
                    trailStartY = new int[3];
                    trailEndX = new int[3];
                    trailEndY = new int[3];
                    trailSource = -1;
                    trailCount = 0;
                    ballState = 0;
                    // Play music; getMusicTrack reports the same id in every state except the
                    // ending.
                    GameView.playSound(65546, -1);
                    break;

                // Step 1 ends when updateEnding finishes or when a confirm key moves on to play.
                case 1:
                    startEnding(true);
                    break;

                // Play begins with the view at targetX, the centre of the type-1 cell.
                case 2:
                    GameScene.cameraX = targetX;
                    finishEnding();
                    break;

                // The ending's own sound plays only when the level was won.
                case 3:
                    startEnding(false);
                    if (stageCleared)
                    {
                        GameView.playSound(65547, -1);
                    }
                    break;

                case 4:
                    resetResultTime();
                    break;
            }
            globalState = stage;
            stage = -1;
            clearStage();
            show();
        }
        // After a pause or a resume, the soft keys are set again.
        if (paused)
        {
            show();
            paused = false;
        }
        // Key 23 restarts the level. Keys 14 and 15 confirm: from step 1 they start play, and from
        // the ending they go on to the result only when finishEnding returns true.
        if (super.lastKey != -1)
        {
            int key = super.lastKey;
            clearStage();
            if (key == 9)
                return 1;
            if (key == 36)
                return 300;
            if (key == 23)
            {
                finishEnding();
                setStage(0);
            } else
            {
                if (key == 14 || key == 15)
                    if (globalState == 1)
                    {
                        confirmed = finishEnding();
                        setStage(2);
                    } else
                    if (globalState == 3)
                    {
                        confirmed = finishEnding();
                        if (confirmed)
                        {
                            setStage(4);
                        }
                    }
            }
        }
        // score serves as a time accumulator. Nothing advances until 50 ms have gathered, and at
        // most 150 ms is applied at once, so 20 ms frames advance 60 ms on every third call.
        super.score += elapsed;
        if (super.score < 50)
        {
            return 0;
        }
        int ticks;
        if ((ticks = super.score) > 150)
        {
            ticks = 150;
        }
        super.score = 0;
        switch (globalState)
        {
            // Step 0 moves on to step 1 on the first tick that advances time.
            case 0:
                setStage(1);
                break;

            case 1:
                if (updateEnding(ticks))
                {
                    setStage(2);
                }
                updateWorld(ticks);
                break;

            case 2:
                updateEnding(ticks);
                updateWorld(ticks);
                // Mode 2: the level's last byte is the round time in seconds (the HUD shows
                // roundTime); when it runs out the round is lost and the result says so
                // (resultShown picks string 123).
                if (GameScene.mode == 2 && stage == -1 && (roundClock += ticks) >= 1000)
                {
                    // Only whole seconds are taken off and the remainder is kept. The stage == -1
                    // test skips the clock on a tick where updateWorld has already asked for the
                    // ending.
                    roundClock -= 1000;
                    if (--roundTime <= 0)
                    {
                        roundTime = 0;
                        stageCleared = false;
                        resultShown = true;
                        setStage(3);
                    }
                }
                break;

            case 3:
                if (stageCleared)
                {
                    // A won level fades the remaining cells out from targetX while the ending
                    // plays.
                    fadeOutCells(ticks);
                }
                updateWorld(ticks);
                if (updateEnding(ticks))
                {
                    setStage(4);
                }
                break;

            // Step 4 queues a fresh level, records the grade and reports 2 to the caller.
            case 4:
                setStage(0);
                saveGrade(false);
                return 2;
        }
        updateResult();
        return 0;
    }

    /**
     * Steps 0 and 4 draw nothing. Play draws only the world; steps 1 and 3 add the ending overlay
     * over it.
     */
    public final void drawScene(Graphics graphics)
    {
        int width = GameView.getScreenWidth();
        int height = GameView.getContentHeight();
        graphics.setClip(0, 0, width, height);
        switch (globalState)
        {
            case 1:
                drawWorld(graphics);
                drawEnding(graphics, true);
                break;

            case 2:
                drawWorld(graphics);
                break;

            case 3:
                drawWorld(graphics);
                drawEnding(graphics, true);
                break;
        }
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Only presses (kind 0) act. In play, action 53 taps the first cell in index order that is not
     * gone, has its type's key enabled and contains the cursor point; its flag type is applied
     * first, then its cell type. In step 1 or a won ending, the same action becomes the confirm
     * key 14 for update.
     */
    public final void handleKey(int key, int kind)
    {
        super.handleKey(key, kind);
        int action = GameView.mapKeyToDigit(key);
        if (kind == 0)
            if (globalState == 2)
            {
                if (action == 53)
                {
                    int probeX = cameraX;
                    int probeY = cameraY2;
                    ListScreen self = this;
                    int hit = 0;
                    for (int idx = 0; idx < cellCount && hit == 0; idx++)
                    {
                        if (cells[idx][8] != 6 && keyEnabled[cells[idx][2]] && probeX >= cells[idx][0] && probeX < cells[idx][0] + cells[idx][6] && probeY >= cells[idx][1] && probeY < cells[idx][1] + cells[idx][7])
                        {
                            int type;
                            // Flag type 1 pauses the cells for 5 s. Flag type 2 grows every
                            // 10-wide type-0 cell to 20 x 20 about its bottom centre, first
                            // pushing its neighbours out of the new area.
                            if ((type = getCellType(cells[idx][4])) == 1)
                            {
                                bonusTimer = 5000;
                            } else
                            if (type == 2)
                            {
                                for (int other = 0; other < cellCount; other++)
                                {
                                    if (cells[other][2] == 0 && cells[other][6] == 10)
                                    {
                                        // The three pushes clear a 5-wide, 20-high strip on each
                                        // side and the 10 x 10 square above. A 10 x 10 cell at
                                        // (40, 60) ends as 20 x 20 at (35, 50).
                                        self.pushApart(-5, 0, other, cells[other][0] - 5, cells[other][1] - 10, 5, 20);
                                        self.pushApart(5, 0, other, cells[other][0] + cells[other][6], cells[other][1] - 10, 5, 20);
                                        self.pushApart(0, -10, other, cells[other][0], cells[other][1] - 10, 10, 10);
                                        cells[other][0] -= 5;
                                        cells[other][1] -= 10;
                                        cells[other][6] += 10;
                                        cells[other][7] += 10;
                                        // Frame 1 of sprite row 0 draws the grown cell.
                                        cells[other][3] = 1;
                                    }
                                }

                            }
                            showRandomComment(((cells[idx][4] & groupMask) >> groupShift) - 1 - 3);
                            switch (cells[idx][2])
                            {
                                // A type-4 cell removes itself and, through activateCell, every
                                // enabled resting cell it touches, in a chain.
                                case 4:
                                    self.activateCell(idx);
                                    break;

                                case 6:
                                    // A non-zero frame breaks the cell into 10 x 10 resting pieces
                                    // of the same type and flags, appended after the last cell
                                    // column by column; a 30 x 20 cell yields six. The original is
                                    // removed, and a frame-0 piece is simply removed when tapped.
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
                                        // Removes every member of the first group that lists this
                                        // cell, then the cell itself. Setting gi past the end
                                        // stops the outer search.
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
                                    // A non-zero frame shrinks to a 10 x 10 cell at its bottom
                                    // centre, so 30 x 10 at x 20 becomes 10 x 10 at x 30. A
                                    // frame-0 cell is removed instead.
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
                                    // Doubles width and height about the bottom centre, going from
                                    // frame 0 to 5 or from frame 1 to 6. It first pushes cells out
                                    // of the half-width strips on each side and the strip above,
                                    // so 10 x 10 at (50, 80) becomes 20 x 20 at (45, 70). Any
                                    // other frame is removed.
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
                            // animPhase 2 makes stepCells run again even if the cells had settled,
                            // so the change takes effect. timer counts the taps that hit a cell.
                            animPhase = 2;
                            timer++;
                            hit = 1;
                        }
                    }

                }
                // With GameView.cheatActivated set, raw key 42 during play ends the level as won.
                if (GameView.cheatActivated && key == 42)
                {
                    stageCleared = true;
                    saveGrade(true);
                    setStage(3);
                    return;
                }
            } else
            if ((globalState == 1 || globalState == 3 && stageCleared) && action == 53)
            {
                super.lastKey = 14;
            }
    }

    /**
     * Queues stage 0, so the level is parsed again from levelData on the next update. paused makes
     * update set the soft keys again.
     */
    public final void onResume()
    {
        paused = true;
        setStage(0);
    }

    public final void onHide()
    {
        clearStage();
        paused = true;
        GameMidlet.instance.resetTiming();
    }

    /**
     * globalState -1 matches no step in update or drawScene until the queued stage 0 is applied.
     */
    public final void onUpdate()
    {
        onHide();
        onResume();
        globalState = -1;
    }

    /**
     * Uses the same ids as the sounds update starts for the ending and for play.
     */
    public final int getMusicTrack()
    {
        if (globalState == 3)
            return 65547;
        return 65546;
    }

    public final void restart()
    {
        // GameView restarts a game screen only when the loaded level is not the chosen one
        // (getSceneDelay), so the chosen level is loaded first: in mode 2 one screen stays loaded
        // across the grid and the game.
        onStart();
        super.restart();
    }

    public final boolean isFinished()
    {
        return true;
    }

    public final void onPause()
    {
        paused = true;
    }

    public final void handlePointer(int x, int y, int type)
    {
        int idx;
        // Only the on-screen soft keys take the pointer, as the key and type stored in mapData.
        if ((idx = TaskQueue.findReady(x, y)) >= 0)
        {
            handleKey(GameView.mapData[idx * 3 + 1], GameView.mapData[idx * 3]);
        }
    }

    /**
     * Advances one chunk of time. In play it moves the cursor, runs the bonus and trail timers and
     * steps the cells; in the ending it steps the cells and plays the lost animation. Then, in
     * every state, it eases the view, updates the animated sprites and effects, and updates the
     * background.
     */
    private void updateWorld(int elapsed)
    {
        if (globalState == 2)
        {
            updateTips(elapsed);
            int delta = elapsed;
            ListScreen self = this;
            playerSprite.update(delta);
            // Extents of all cells, starting from the type-1 centre that resetCamera stored in
            // targetX and viewWidth. Both vertical bounds use cell tops only.
            int minX = targetX;
            int maxX = targetX;
            int minY = viewWidth;
            int maxY = viewWidth;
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

            // The cursor may go half a screen beyond the leftmost and rightmost cell edges and 10
            // beyond the top rows.
            int limitL = minX - (GameView.getScreenWidth() >> 1);
            int limitR = maxX + (GameView.getScreenWidth() >> 1);
            int limitT = minY - 10;
            int limitB = maxY + 10;
            // flags bits 1, 2, 4 and 8 move the cursor left, right, up and down by 3 per tick.
            if ((super.flags & 1) != 0 && self.cameraX >= limitL)
            {
                self.cameraX -= 3;
            }
            if ((super.flags & 2) != 0 && self.cameraX <= limitR)
            {
                self.cameraX += 3;
            }
            // Screen y of the cursor, using the same mapping drawWorld uses for the player sprite.
            int camBottom = self.cameraY2 - 110 - cameraY + targetY;
            if ((super.flags & 4) != 0 && self.cameraY2 >= limitT)
            {
                self.cameraY2 -= 3;
                // Moving up scrolls the view when the cursor is in the top third of the content
                // height. Moving down scrolls back when it is below half, and cameraY never
                // exceeds 0, its value at level start.
                if (camBottom < (GameView.getContentHeight() << 1) / 6 && self.cameraY2 > 0)
                {
                    cameraY -= 3;
                }
            }
            if ((super.flags & 8) != 0 && self.cameraY2 <= limitB)
            {
                self.cameraY2 += 3;
                if (camBottom > GameView.getContentHeight() / 2 && self.cameraY2 < 110)
                {
                    cameraY += 3;
                }
                if (cameraY > 0)
                {
                    cameraY = 0;
                }
            }
            // Clamping runs after movement, so a cursor that stepped past a limit is pulled back
            // onto it.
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
            // The first cursor move hides the first level's direction arrows and starts
            // lineMoving, which shows the hint on the type-2 cell.
            if ((super.flags & 0xf) != 0)
            {
                self.rowCursor |= super.flags;
                if (self.allCleared)
                {
                    self.lineMoving = true;
                }
                self.allCleared = false;
            }
            // A running bonus freezes elapsedTicks, the trails and the cells.
            if (bonusTimer > 0)
            {
                bonusTimer -= elapsed;
            } else
            {
                elapsedTicks += elapsed;
                if (trailSource != -1)
                {
                    // Every 100 ms the trails are rebuilt toward each other member of
                    // trailSource's group. Even points get nextInt(5) added and odd points get it
                    // subtracted, which makes the path jagged.
                    trailTimer += elapsed;
                    if (trailTimer > 100)
                    {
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
                                        trailX[sl][p] += nextInt(5);
                                        trailY[sl][p] += nextInt(5);
                                    } else
                                    {
                                        trailX[sl][p] -= nextInt(5);
                                        trailY[sl][p] -= nextInt(5);
                                    }
                                }

                                trailCount++;
                            }

                        }
                    }
                }
                // elapsedTicks wraps within 3500 ms.
                if (elapsedTicks > 3500)
                {
                    elapsedTicks %= 3500;
                }
                // The loop runs while sub < elapsed, so 50 ms gives six 8 ms steps and 150 ms
                // gives eighteen. Each step moves a falling or sliding cell by 1.
                for (int sub = 8; sub < elapsed; sub += 8)
                {
                    stepCells(8);
                }

            }
        } else
        if (globalState == 3)
        {
            for (int sub = 8; sub < elapsed; sub += 8)
            {
                stepCells(8);
            }

            // The lost animation plays once. ballState 2 keeps both it and the type-0 cell from
            // being drawn.
            if (ballState == 1)
            {
                ballSprite.update(elapsed);
                if (ballSprite.isFinished())
                {
                    ballState = 2;
                }
            }
        }
        int delta = elapsed;
        ListScreen self = this;
        if (globalState == 2)
        {
            // The view centre moves halfway to the cursor each tick ((a + b) >> 1), then is held
            // within a third of the screen width of it; on a 240-wide screen, the cursor stays
            // within 80 of the centre.
            GameScene.cameraX = self.cameraX + GameScene.cameraX >> 1;
            if (self.cameraX - GameScene.cameraX > GameView.getScreenWidth() / 3)
            {
                GameScene.cameraX = self.cameraX - GameView.getScreenWidth() / 3;
            }
            if (self.cameraX - GameScene.cameraX < -(GameView.getScreenWidth() / 3))
            {
                GameScene.cameraX = self.cameraX + GameView.getScreenWidth() / 3;
            }
        }
        self.backdrop.update(delta);
        self.sprites[1][2].update(delta);
        self.sprites[1][4].update(delta);
        int advance = elapsed;
        ListScreen self1 = this;
        // Removing a finished effect moves the last active slot into this position, so slot--
        // checks that slot again in the same pass. The freed number goes just past the active
        // range, where addEffect takes it next.
        for (int slot = 0; slot < self1.activeFxCount; slot++)
        {
            int fx = self1.activeSlots[slot];
            switch (self1.fxData[fx][2])
            {
                case 0:
                    if (self1.fxSprites[fx].isFinished())
                    {
                        int i = fx;
                        ListScreen self2 = self1;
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
                        self1.fxSprites[fx].update(advance);
                    }
                    break;
            }
        }
        GameScene.updateBackground(elapsed, GameScene.cameraX, cameraY);
        tick(elapsed);
    }

    /**
     * Draws in passes: every visible cell, then the type-1 backdrops, then the cells under the
     * cursor again with the row 11 overlay. After those come the hint icon, the hovered group's
     * outline, effects, front background layers, HUD, trails and the cursor sprite.
     */
    private void drawWorld(Graphics graphics)
    {
        // 20 degrees in 256ths of a turn
        int angle = (20 << 8) / 360;
        GameScene.drawBackgroundLayers(graphics, true);
        drawBeam(graphics);
        // World to screen: x is relative to the view centre, placed at viewOffsetX. y 110, the
        // ground line of isBelowGround, maps to targetY while cameraY is 0.
        int offsetX = -GameScene.cameraX + viewOffsetX;
        int offsetY = -110 - cameraY + targetY;
        int idx;
        for (idx = 0; idx < cellCount; idx++)
        {
            // Sprites are drawn at cell centres.
            int cx = cells[idx][0] + offsetX + cells[idx][6] / 2;
            int cy = cells[idx][1] + offsetY + cells[idx][7] / 2;
            if (cells[idx][2] == 0)
            {
                if (globalState == 3)
                {
                    // In a won ending the type-0 cell slides toward targetX: each frame its x
                    // becomes the mean of its x and the x that would centre it there.
                    if (cells[idx][0] + (cells[idx][6] >> 1) != targetX)
                    {
                        if (stageCleared)
                        {
                            cells[idx][0] = (cells[idx][0] - (cells[idx][6] >> 1) + targetX) >> 1;
                        }
                    }
                }
                if (!visible)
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
            // Type-10 cells appear only in the last 500 ms of each 3500 ms cycle of elapsedTicks.
            if (cells[idx][2] == 10 && elapsedTicks <= 3000)
            {
                continue;
            }
            if (cells[idx][2] == 0 && ballState != 0)
            {
                continue;
            }
            // Sliding cells are drawn tilted: state 3 by angle and state 2 by 256 - angle, both in
            // 256ths of a turn shifted left 8. A turned cell adds the quarter turn 64 and sits one
            // pixel left; 16384 is 64 << 8, the quarter turn with no tilt.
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
            // Cells with a flag type get its badge. A running bonus shows bonusTimer / 1000 + 1,
            // so 4200 ms shows 5.
            if ((type = getCellType(cells[idx][4])) >= 0)
            {
                typeBadges[type].draw(graphics, cx, cy);
                if (type == 1 && bonusTimer > 0)
                {
                    typeBadges[type].draw(graphics, cx, cy);
                    drawText(graphics, titleFont, (new StringBuffer()).append("").append(bonusTimer / 1000 + 1).toString(), cx, cy, 3);
                }
            }
        }

        cursorState = 0;
        int hitIndex = -1;
        int groupHit = 0;
        highlight = false;
        int hintIndex = -1;
        // Backdrops of type-1 cells are drawn over every cell. hintIndex keeps the last type-2
        // cell.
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
            // Only cells containing the cursor point pass here. setPendingTips sees them even when
            // their key is disabled.
            if (!intersects(cameraX, cameraY2, 1, 1, cells[idx][0], cells[idx][1], cells[idx][6], cells[idx][7]))
            {
                continue;
            }
            setPendingTips(cells[idx][2], getCellType(cells[idx][4]));
            if (!keyEnabled[cells[idx][2]])
            {
                continue;
            }
            // hitIndex ends as the last enabled cell under the cursor. Each such cell is redrawn
            // with the overlay, and a type-7 cell sets groupHit.
            hitIndex = idx;
            cursorState = 1;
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
            // highlight records that the cursor is on the type-2 cell. That hides the hint icon
            // and shows the wrapBox text at the cursor instead.
            if (lineMoving && cells[idx][2] == 2)
            {
                highlight = true;
            }
            int type;
            if ((type = getCellType(cells[hitIndex][4])) >= 0)
            {
                typeBadges[type].draw(graphics, drawX, drawY);
                if (type == 1 && bonusTimer > 0)
                {
                    typeBadges[type].draw(graphics, drawX, drawY);
                    drawText(graphics, titleFont, (new StringBuffer()).append("").append(bonusTimer / 1000 + 1).toString(), drawX, drawY, 3);
                }
            }
        }

        // The hint icon marks the type-2 cell while lineMoving is set, unless the cursor is
        // already on it or the cell is gone.
        if (lineMoving && !highlight && cells[hintIndex][8] != 6)
        {
            nextIcon.draw(graphics, cells[hintIndex][0] + offsetX + cells[hintIndex][6] / 2, cells[hintIndex][1] + offsetY + cells[hintIndex][7] / 2);
        }
        int groupIdx = -1;
        // For a hovered type-7 cell, the first group listing it is outlined with the row 11
        // overlay, each member tilted by its own state.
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
            // When no group is hovered, trails are switched off.
            trailSource = -1;
        }
        drawEffects(graphics);
        GameScene.drawBackgroundLayers(graphics, false);
        drawHud(graphics);
        drawTrails(graphics, offsetX, offsetY);
        // The cursor sprite is drawn only in play, with the same screen mapping as the cells.
        if (globalState == 2)
        {
            ListScreen self = this;
            if (self.cursorState != self.playerSprite.getAnimation())
            {
                self.playerSprite.setAnimation(self.cursorState, -1, true);
            }
            int playerX = self.cameraX - GameScene.cameraX + viewOffsetX;
            int playerY = self.cameraY2 - 110 - cameraY + targetY;
            self.playerSprite.draw(graphics, playerX, playerY);
            if (self.highlight)
            {
                self.wrapBox.draw(graphics, playerX, playerY);
                drawText(graphics, titleFont, GameView.getString(11), playerX, playerY, 3);
            }
            if (self.allCleared)
            {
                self.directionSprites[0].draw(graphics, playerX, playerY);
                self.directionSprites[1].draw(graphics, playerX, playerY);
                self.directionSprites[2].draw(graphics, playerX, playerY);
                self.directionSprites[3].draw(graphics, playerX, playerY);
            }
        }
        drawResult(graphics);
    }

    /**
     * Picks levelData and selectedIndex for the current level. Mode 2 takes PuzzleBoard's chosen
     * level; other modes use chapter and stage, so chapter 3 stage 4 gives selectedIndex 34 and
     * reads levelIds[2][getStageIndex(3, 4)].
     */
    public final void onStart()
    {
        levelData = null;
        if (levelData == null)
        {
            // Mode 2 plays the challenge level chosen on PuzzleBoard's grid; selectedIndex is then
            // that level, as GameView.getSceneDelay compares it.
            if (GameScene.mode == 2)
            {
                levelData = GameView.readResource(PuzzleBoard.cellCodes[PuzzleBoard.currentLevel]);
                selectedIndex = PuzzleBoard.currentLevel;
                return;
            }
            levelData = GameView.readResource(levelIds[GameView.chapter - 1][GameView.getStageIndex(GameView.chapter, GameView.stage)]);
            selectedIndex = GameView.chapter * 10 + GameView.stage;
        }
    }

    /**
     * Bits 1 to 3 of the flags minus one: flags 4 give 1, and flags without those bits give -1,
     * meaning no flag type.
     */
    private static int getCellType(int flags)
    {
        return ((flags & typeMask) >> typeShift) - 1;
    }

    /**
     * Over 3000 ms, a full-height band centred on targetX widens from 0 to 320. Each cell in
     * states 0 to 3 that is not of type 0 or 1 and overlaps the band is set to 4 for removal. At
     * 1500 ms the band is 160 wide and starts at targetX - 80.
     */
    private static void fadeOutCells(int elapsed)
    {
        if ((fadeElapsed += elapsed) < 3000)
        {
            int fade = (fadeElapsed * 320) / 3000;
            for (int idx = 0; idx < cellCount; idx++)
            {
                if (stateFlags[cells[idx][8]] && cells[idx][2] != 1 && cells[idx][2] != 0 && intersects(cells[idx][0], cells[idx][1], cells[idx][6], cells[idx][7], targetX - (fade >> 1), 0, fade, GameView.getContentHeight()))
                {
                    cells[idx][8] = 4;
                }
            }

        }
    }

    /**
     * One 8 ms step of every cell's state machine. A probe result of 24 means no cell was found.
     */
    private void stepCells(int elapsed)
    {
        int settled = 1;
        // Once the cells have settled during play, stepping stops until a tap sets animPhase to 2.
        // The ending keeps stepping.
        if (globalState != 3 && animPhase == 1)
        {
            return;
        }
        for (int idx = 0; idx < cellCount; idx++)
        {
            int cell = idx;
            ListScreen self = this;
            int probe3 = self.probeCollision(cell, 3);
            // True when a cell lies under the cell's full width or when its bottom has reached y
            // 110.
            boolean moving = probe3 != 24 || isBelowGround(cell);
            if (cells[cell][2] == 0)
            {
                self.sprites[cells[cell][2]][cells[cell][3]].update(elapsed);
            }
            switch (cells[cell][8])
            {
                // A falling cell drops 1 per step until supported, then rests. When the type-0
                // cell lands, the level is decided.
                case 0:
                {
                    int probe1 = self.probeCollision(cell, 1);
                    if (moving)
                    {
                        cells[cell][8] = 1;
                        if (cells[cell][2] == 0)
                        {
                            // Reaching the ground loses. Landing with the middle third on a type-1
                            // cell during play wins, and also resets the fade and the step freeze.
                            if (isBelowGround(cell))
                            {
                                stageCleared = false;
                                self.ballSprite.setAnimation(0, 1, true);
                                ballState = 1;
                                self.setStage(3);
                            } else
                            if (probe1 == 1 && globalState == 2)
                            {
                                stageCleared = true;
                                animPhase = 0;
                                fadeElapsed = 0;
                                self.saveGrade(true);
                                self.setStage(3);
                            }
                        } else
                        if (cells[cell][2] == 5 && isBelowGround(cell))
                        {
                            // A type-5 cell that reaches the ground is removed.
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
                    // A resting cell supported only under its left third slides right if its right
                    // side and the point below its right corner are free; the mirror case slides
                    // left. The support probe that follows may stop it at once when two cells are
                    // under it, and a cell still sliding carries its stack along.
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
                    // A sliding cell that loses support falls. One that meets a cell at its
                    // leading side rests.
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
                    // Two effects are placed at the centre, with y shifted by -110 to match
                    // drawEffects. State 6 is then skipped by every probe and by drawing.
                    int cx = cells[cell][0] + cells[cell][6] / 2;
                    int cy = cells[cell][1] + cells[cell][7] / 2 - 110;
                    self.addEffect(cx, cy, 0, self.hitEffect.copy());
                    self.addEffect(cx, cy, 0, self.deathEffect.copy());
                    cells[cell][8] = 6;
                    animPhase = 2;
                    break;
                }
            }
            // settled stays 1 only when every cell ends this step resting or gone.
            if (cells[cell][8] != 1 && cells[cell][8] != 6)
            {
                settled = 0;
            }
        }

        // A removal this step resets animPhase, so settling is counted afresh. Otherwise, the
        // second settled step counted by stepCounter, which is cleared only here, freezes the
        // cells.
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

    /**
     * Tests a thin strip at one side of the cell against the cells not gone and returns the type
     * found, or 24 for none. Sides 0 to 2 are the left, middle and right thirds of the row under
     * the cell and 3 is the whole row; 4 and 5 are the pixels below its corners; 6 and 7 are the
     * columns beside it; 8 to 10 are the middle, left and right thirds above, and 11 the whole row
     * above. For a 30-wide cell at x 0, side 2 covers x 20 to 29.
     */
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
        // Scanning from the highest index down makes the returned type that of the lowest-indexed
        // cell overlapping the strip.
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
            // On a support probe, a sliding cell that finds two cells under it stops and rests,
            // and a falling cell landing on a sliding one makes that one carry its stack.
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
            // When a falling cell lands on a resting or sliding cell and either is type 5, the
            // type-5 one is removed and the contact has no further effect here.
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
            // An activated type-4 cell (state 5) activates each enabled resting cell its probes
            // touch, which chains through activateCell.
            if (keyEnabled[result] && cells[other][8] == 1 && cells[cell][2] == 4 && cells[cell][8] == 5)
            {
                activateCell(other);
            }
        }

        return result;
    }

    /**
     * Marks the cell for removal. A type-4 cell also probes above, at both sides and below, so
     * touching cells are activated in turn; activated cells are no longer resting, so the chain
     * does not revisit them.
     */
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

    /**
     * True once the cell's bottom edge reaches y 110.
     */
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

    /**
     * Carries cells resting on a sliding cell. Any cell overlapping the row just above it, with
     * its leading side free, takes the same sliding state when more than 66% of its own width lies
     * over the cell. A 30-wide cell over a 20-wide one, overhanging 5 on each side, scores 20 *
     * 100 / 30 = 66 and is left behind. A carried cell is probed below and, if still sliding,
     * carries its own stack.
     */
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

    /**
     * Sets the view and cursor for a freshly parsed level. targetX and viewWidth become the centre
     * of the last type-1 cell, and the cursor starts at the horizontal middle of the cells.
     * Vertically it starts at their middle, except on chapter 1 stage 1, where it starts 10 above
     * the top.
     */
    private void resetCamera()
    {
        viewOffsetX = GameView.getScreenWidth() >> 1;
        targetY = GameView.getContentHeight() - GameScene.getGroundHeight();
        for (int idx = 0; idx < cellCount; idx++)
        {
            if (cells[idx][2] == 1)
            {
                targetX = cells[idx][0] + cells[idx][6] / 2;
                viewWidth = cells[idx][1] + cells[idx][7] / 2;
            }
        }

        ListScreen self = this;
        int minX = targetX;
        int maxX = targetX;
        int minY = viewWidth;
        int maxY = viewWidth;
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
        self.cameraY2 = GameView.chapter != 1 || GameView.stage != 1 ? (minY + maxY) / 2 : minY - 10;
        self.cursorState = 0;
        self.playerSprite.setAnimation(self.cursorState, -1, true);
        // The direction arrows show only when chapter 1 stage 1 is also the furthest level
        // reached.
        self.allCleared = GameView.chapter == 1 && GameView.stage == 1 && GameView.maxChapter == 1 && GameView.maxStage == 1;
        self.lineMoving = false;
        self.highlight = false;
        self.rowCursor = self.allCleared ? 0 : -1;
        GameScene.cameraX = cameraX;
        cameraY = 0;
        visible = true;
    }

    /**
     * Moves every cell except skip that overlaps the rectangle by (dx, dy), pass after pass until
     * no cell overlaps it. Each moved cell pushes the cells overlapping its new place in the same
     * way, skipping itself.
     */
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

    /**
     * Takes the next free slot from activeSlots. With all 32 slots in use, the effect is dropped
     * and -1 is returned.
     */
    private int addEffect(int x, int y, int tag, Sprite effect)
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

    /**
     * Uses the same screen mapping as the cells; the -110 is already in the stored y.
     */
    private void drawEffects(Graphics graphics)
    {
        for (int idx = 0; idx < activeFxCount; idx++)
        {
            int slot = activeSlots[idx];
            fxSprites[slot].draw(graphics, fxData[slot][0] - GameScene.cameraX + viewOffsetX, fxData[slot][1] - cameraY + targetY);
        }

    }

    /**
     * Each trail is four segments through its jittered points, plus a last one to the exact target
     * centre.
     */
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

    /**
     * Draws the segment from (x1, y1) to (x2, y2) as parallel copies. It builds a short span
     * across the segment, about 4 pixels along its perpendicular and centred on the start, and
     * walks the span pixel by pixel. At each pixel it draws the shifted segment twice, one pixel
     * apart. Pixels strictly inside the span use innerColor, others outerColor.
     */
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
        // len is the length with FP_BITS fraction bits, found by ten Newton steps on lenSq <<
        // FP_BITS, each averaging guess with (sq / guess) << FP_BITS. For a 3-4-5 segment (lenSq
        // 25, sq 25600) it reaches 5116, just under 5 << 10 = 5120, because the division
        // truncates.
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
        // Dividing by the whole part of the length brings the perpendicular to about unit length
        // in fixed point. A length below 1 leaves it unscaled.
        if ((scale = len >> FP_BITS) != 0)
        {
            normX = (normX << FP_BITS) / scale;
            normY = (normY << FP_BITS) / scale;
        }
        // The span runs from two units behind the start along the perpendicular to two units ahead
        // of it.
        int ax = x1 + ((normX * -2) >> FP_BITS);
        int ay = y1 + ((normY * -2) >> FP_BITS);
        int bx = ax + ((normX << 2) >> FP_BITS);
        int by = ay + ((normY << 2) >> FP_BITS);
        boolean swapped;
        // A steep span is walked along y. Its coordinates are swapped here and swapped back by
        // passing cross and pos to drawLine in that order.
        if (swapped = Math.abs(by - ay) > Math.abs(bx - ax))
        {
            int tmp = ay;
            ay = ax;
            ax = tmp;
            int oldBy = by;
            by = bx;
            bx = oldBy;
        }
        // The walk always goes from the smaller end.
        if (ax > bx)
        {
            int tmp = bx;
            bx = ax;
            ax = tmp;
            int oldBy = by;
            by = ay;
            ay = oldBy;
        }
        int span = bx - ax;
        int spanY = Math.abs(by - ay);
        // Bresenham error term: cross steps toward by each time the accumulated rise reaches the
        // run.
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
