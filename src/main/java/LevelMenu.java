/*
 * Runs a level-select screen with two modes: a chapter map where the cursor sits on chapter nodes,
 * and a stage strip where it moves between stage cells. load(group) builds one group of sprites
 * per call, and release() frees every group, so all groups 0 to 7 must be loaded before release or
 * enter runs. enter() takes the selection from GameView.chapter and GameView.stage and reads node
 * and cell positions from the background's frame data. handleKey and handlePointer change the
 * selection, update() writes it back to GameView, consumes the queued key and eases the camera,
 * and render() draws the frame. render() also records the arrow positions and the cursor
 * visibility that handlePointer and update read on later calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and the constructor does nothing, so one level-select screen exists at a
 * time.
 */
public final class LevelMenu {
    public LevelMenu() {
    }

    /**
     * Each group value fills different fields, and a value outside 0 to 7 loads nothing. Groups
     * can be loaded in any order, but enter needs groups 0, 3 and 6 and render needs all of them.
     */
    public static void load(final int group) {
        if (group == 0) {
            LevelMenu.bgHandle = new Sprite(Sprite.loadFrame(131295), true);
            return;
        }
        if (group == 1) {
            LevelMenu.headers = new Sprite[2];
            LevelMenu.headers[0] = new Sprite(Sprite.loadFrame(131216), false);
            LevelMenu.headers[1] = new Sprite(Sprite.loadFrame(131216), false);
            return;
        }
        if (group == 2) {
            // There are ten entries, one node sprite per chapter, indexed by levelIndex in update
            // and render.
            final int[] artLevelMap = { -1, 131302, 131303, 131307, 131304, 131306, 131301, 131305, 131296, -1 };
            LevelMenu.levelNodes = new Sprite[artLevelMap.length];
            for (int i = 0; i < artLevelMap.length; ++i) {
                LevelMenu.levelNodes[i] = new Sprite(Sprite.loadFrame(artLevelMap[i]), true);
            }
        }
        else if (group == 3) {
            // The cursor has two animations: enter picks 0 in chapter-map mode and 1 in stage
            // mode.
            LevelMenu.cursor = new Sprite(Sprite.loadDataArray(new int[] { 131299, 131293 }), true);
            LevelMenu.lockOverlay = new Sprite(Sprite.loadFrame(131298), true);
        }
        else if (group == 4) {
            // Each row belongs to one chapter (indexed by levelIndex) and has three columns.
            // drawOption uses column 0 for a normal stage, 1 for a locked stage and 2 for the
            // entry cell of a standard chapter.
            final int[][] optionFrameIds = { { 131336, 131292, 131326 }, { 131322, 131292, 131334 }, { 131332, 131292, 131333 }, { 131327, 131292, 131329 }, { 131323, 131292, 131335 }, { 131331, 131292, 131330 }, { 131324, 131292, 131337 }, { 131325, 131292, 131328 }, { 131336, 131292, 131326 }, { 131336, 131292, 131326 } };
            // The column count is taken from the first row; every row has three entries.
            LevelMenu.options = new Sprite[optionFrameIds.length][optionFrameIds[0].length];
            for (int j = 0; j < optionFrameIds.length; ++j) {
                for (int k = 0; k < optionFrameIds[j].length; ++k) {
                    LevelMenu.options[j][k] = new Sprite(Sprite.loadFrame(optionFrameIds[j][k]), false);
                }
            }
        }
        else if (group == 5) {
            LevelMenu.starIcon = new Sprite(Sprite.loadFrame(131261), false);
            LevelMenu.doorIcon = new Sprite(Sprite.loadFrame(131321), false);
            LevelMenu.focusBox = new Sprite(Sprite.loadFrame(131300), false);
        }
        else if (group == 6) {
            // Indices 0 to 9 are per-chapter tiles for stages already reached. Index 10 (length -
            // 2) marks stages not yet reached, and index 11 (length - 1) is drawn over three-star
            // stages.
            LevelMenu.tileSprites = new Sprite[12];
            LevelMenu.tileSprites[0] = new Sprite(Sprite.loadFrame(131316), true);
            LevelMenu.tileSprites[1] = new Sprite(Sprite.loadFrame(131319), true);
            LevelMenu.tileSprites[2] = new Sprite(Sprite.loadFrame(131312), true);
            LevelMenu.tileSprites[3] = new Sprite(Sprite.loadFrame(131314), true);
            LevelMenu.tileSprites[4] = new Sprite(Sprite.loadFrame(131313), true);
            LevelMenu.tileSprites[5] = new Sprite(Sprite.loadFrame(131318), true);
            LevelMenu.tileSprites[6] = new Sprite(Sprite.loadFrame(131311), true);
            LevelMenu.tileSprites[7] = new Sprite(Sprite.loadFrame(131315), true);
            LevelMenu.tileSprites[8] = new Sprite(Sprite.loadFrame(131316), true);
            LevelMenu.tileSprites[9] = new Sprite(Sprite.loadFrame(131317), true);
            LevelMenu.tileSprites[10] = new Sprite(Sprite.loadFrame(131294), true);
            LevelMenu.tileSprites[11] = new Sprite(Sprite.loadFrame(131320), true);
        }
        else if (group == 7) {
            // Index 0 is the left arrow and index 1 the right arrow, in both modes.
            LevelMenu.arrows = new Sprite[2];
            LevelMenu.arrows[0] = new Sprite(Sprite.loadFrame(131100), true);
            LevelMenu.arrows[1] = new Sprite(Sprite.loadFrame(131102), true);
        }
    }

    /**
     * Dereferences every sprite field without a null check, so it needs every group loaded; a
     * group that was never loaded throws NullPointerException here. Afterwards, load must run
     * again before enter.
     */
    public static void release() {
        LevelMenu.bgHandle.release();
        LevelMenu.bgHandle = null;
        LevelMenu.headers[0].release();
        LevelMenu.headers[1].release();
        LevelMenu.headers = null;
        for (int i = 0; i < LevelMenu.levelNodes.length; ++i) {
            LevelMenu.levelNodes[i].release();
        }
        LevelMenu.levelNodes = null;
        LevelMenu.cursor.release();
        LevelMenu.cursor = null;
        LevelMenu.lockOverlay.release();
        LevelMenu.lockOverlay = null;
        for (int j = 0; j < LevelMenu.options.length; ++j) {
            for (int k = 0; k < LevelMenu.options[j].length; ++k) {
                LevelMenu.options[j][k].release();
            }
        }
        LevelMenu.options = null;
        LevelMenu.starIcon.release();
        LevelMenu.starIcon = null;
        LevelMenu.doorIcon.release();
        LevelMenu.doorIcon = null;
        LevelMenu.focusBox.release();
        LevelMenu.focusBox = null;
        for (int l = 0; l < LevelMenu.tileSprites.length; ++l) {
            LevelMenu.tileSprites[l].release();
        }
        LevelMenu.tileSprites = null;
        LevelMenu.arrows[0].release();
        LevelMenu.arrows[1].release();
        LevelMenu.arrows = null;
    }

    /**
     * A type-3 event only records the key for update to act on. A type-0 event moves the
     * selection, and KEY_NUM5 also queues 0, which update treats as confirm.
     */
    public static void handleKey(final int keyCode, final int type) {
        if (type == 3) {
            LevelMenu.pendingKey = keyCode;
        }
        if (type == 0) {
            // Digit 5 queues confirm and is still passed to moveSelection, where it matches
            // neither direction, so the selection does not move.
            final int digit = GameView.mapKeyToDigit(keyCode);
            if (digit == Canvas.KEY_NUM5) {
                LevelMenu.pendingKey = 0;
            }
            moveSelection(digit, keyCode);
        }
    }

    /**
     * Mode 0 steps between chapters and mode 20 steps between stages; any other mode ignores
     * input. Pointer input passes keyCode 0, so the star-key unlock below never fires from a
     * touch.
     */
    private static void moveSelection(final int digit, final int keyCode) {
        switch (LevelMenu.mode) {
            case 0: {
                switch (digit) {
                    case Canvas.KEY_NUM4: {
                        // The chapter index is kept within 0 to maxChapter - 1, and chapterName is
                        // only refreshed when the index actually changes. Any left or right press
                        // also stops the slow intro pan.
                        if (LevelMenu.levelIndex > 0) {
                            --LevelMenu.levelIndex;
                            LevelMenu.chapterName = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
                        }
                        LevelMenu.introPan = false;
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        if (LevelMenu.levelIndex < GameView.maxChapter - 1) {
                            ++LevelMenu.levelIndex;
                            LevelMenu.chapterName = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
                        }
                        LevelMenu.introPan = false;
                        break;
                    }
                }
                // With the cheat flag set, the star key unlocks one more chapter, up to ten.
                if (GameView.cheatActivated && keyCode == Canvas.KEY_STAR && GameView.maxChapter < 10) {
                    ++GameView.maxChapter;
                    break;
                }
                break;
            }
            // Left steps back one stage and, from stage 0, crosses to the last stage of the
            // previous chapter. The title is recomputed even when nothing moved.
            case 20: {
                switch (digit) {
                    case Canvas.KEY_NUM4: {
                        if (LevelMenu.stageIndex > 0) {
                            --LevelMenu.stageIndex;
                        }
                        else if (LevelMenu.levelIndex > 0) {
                            // The decrement happens first and then 1 is added, so this asks for
                            // the stage count of the new chapter. For example, levelIndex 3
                            // becomes 2, getStageCount(3) is queried, and stageIndex lands on that
                            // chapter's last index.
                            LevelMenu.stageIndex = GameView.getStageCount(--LevelMenu.levelIndex + 1) - 1;
                            LevelMenu.chapterName = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
                        }
                        LevelMenu.stageTitle = GameView.getStageTitle(LevelMenu.levelIndex + 1, LevelMenu.stageIndex + 1);
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        // Right moves within a chapter up to its last stage when that chapter is
                        // fully unlocked, but only up to maxStage - 1 in the furthest chapter.
                        // Otherwise it jumps to stage 0 of the next unlocked chapter. For example,
                        // with maxChapter 3, maxStage 2, levelIndex 2 and stageIndex 1, both tests
                        // fail and nothing moves.
                        if ((LevelMenu.levelIndex < GameView.maxChapter - 1 && LevelMenu.stageIndex < GameView.getStageCount(LevelMenu.levelIndex + 1) - 1) || (LevelMenu.levelIndex == GameView.maxChapter - 1 && LevelMenu.stageIndex < GameView.maxStage - 1)) {
                            ++LevelMenu.stageIndex;
                        }
                        else if (LevelMenu.levelIndex < GameView.maxChapter - 1) {
                            LevelMenu.stageIndex = 0;
                            ++LevelMenu.levelIndex;
                            LevelMenu.chapterName = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
                        }
                        LevelMenu.stageTitle = GameView.getStageTitle(LevelMenu.levelIndex + 1, LevelMenu.stageIndex + 1);
                        break;
                    }
                }
                // With the cheat flag set, the star key unlocks one more stage in the furthest
                // chapter, up to its stage count.
                if (GameView.cheatActivated && keyCode == Canvas.KEY_STAR && GameView.maxStage < GameView.getStageCount(GameView.maxChapter)) {
                    ++GameView.maxStage;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Only type-0 events are handled. The hit areas are the arrow centres stored by the last
     * render, so render must have run for taps to land where the arrows are drawn. The left arrow
     * is tested first, and the return keeps one tap from moving both ways.
     */
    public static void handlePointer(final int x, final int y, final int type) {
        if (type == 0) {
            if (hitTest(x, y, LevelMenu.arrows[0], LevelMenu.arrowLeftX, LevelMenu.arrowLeftY)) {
                moveSelection(Canvas.KEY_NUM4, 0);
                return;
            }
            if (hitTest(x, y, LevelMenu.arrows[1], LevelMenu.arrowRightX, LevelMenu.arrowRightY)) {
                moveSelection(Canvas.KEY_NUM6, 0);
            }
        }
    }

    /**
     * menuMode true opens the chapter map (mode 0) and false opens the stage strip (mode 20). The
     * slow intro pan only runs on the first entry to the map.
     */
    public static void enter(final boolean menuMode, final boolean firstEntry) {
        LevelMenu.menuMode = menuMode;
        LevelMenu.introPan = (menuMode & firstEntry);
        LevelMenu.mode = (menuMode ? 0 : 20);
        // The heading text's width is used by render to size the strip slots.
        LevelMenu.heading = GameView.getString(GameView.chapterNameIds[9]);
        LevelMenu.nodeX = new int[10];
        LevelMenu.nodeY = new int[10];
        // Background frames 0 to 9 carry the x and y of each chapter node in their first two
        // values.
        for (int i = 0; i < 10; ++i) {
            final int[] frameData = LevelMenu.bgHandle.getFrameData(i);
            LevelMenu.nodeX[i] = frameData[0];
            LevelMenu.nodeY[i] = frameData[1];
        }
        LevelMenu.cellX = new int[10][];
        LevelMenu.cellY = new int[10][];
        // stage cell positions follow the ten chapter nodes in the background frame data
        int cellFrame = 0;
        for (int j = 0; j < 10; ++j) {
            final int stageCount = GameView.getStageCount(j + 1);
            LevelMenu.cellX[j] = new int[stageCount];
            LevelMenu.cellY[j] = new int[stageCount];
            for (int k = 0; k < stageCount; ++k) {
                // cellFrame runs on across chapters. For example, if chapter 1 has five stages,
                // chapter 2's first cell is read from frame 15.
                final int[] frameData = LevelMenu.bgHandle.getFrameData(cellFrame + 10);
                LevelMenu.cellX[j][k] = frameData[0];
                LevelMenu.cellY[j][k] = frameData[1];
                ++cellFrame;
            }
        }
        // Setting lastLevel to -1 makes the next stage-mode entry reset its stage for whatever
        // chapter is selected.
        if (menuMode && firstEntry) {
            LevelMenu.lastLevel = -1;
        }
        LevelMenu.levelIndex = GameView.chapter - 1;
        LevelMenu.stageIndex = GameView.stage - 1;
        // On entering stage mode for a chapter other than the last one remembered, selection
        // starts at stage 0, or at the latest unlocked stage when that chapter is the furthest
        // reached. Re-entering the same chapter keeps GameView.stage - 1.
        if (!LevelMenu.menuMode && LevelMenu.lastLevel != LevelMenu.levelIndex) {
            LevelMenu.lastLevel = LevelMenu.levelIndex;
            LevelMenu.stageIndex = 0;
            if (LevelMenu.levelIndex == GameView.maxChapter - 1) {
                LevelMenu.stageIndex = GameView.maxStage - 1;
            }
        }
        LevelMenu.chapterName = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
        LevelMenu.stageTitle = GameView.getStageTitle(LevelMenu.levelIndex + 1, LevelMenu.stageIndex + 1);
        if (LevelMenu.menuMode) {
            GameView.setSoftKey(0, 0);
            GameView.setSoftKey(13, 0);
        }
        else {
            GameView.setSoftKey(0, 0);
            GameView.setSoftKey(5, 0);
        }
        LevelMenu.pendingKey = -1;
        // The camera starts exactly on the chapter node with no easing. In stage mode, update then
        // retargets it to the selected cell and eases it there.
        LevelMenu.posX = (LevelMenu.targetX = LevelMenu.nodeX[LevelMenu.levelIndex]);
        LevelMenu.posY = (LevelMenu.targetY = LevelMenu.nodeY[LevelMenu.levelIndex]);
        LevelMenu.cursor.setAnimation(LevelMenu.menuMode ? 0 : 1, -1, true);
        // A copy is used so the selected cell's animation runs apart from the shared tile drawn on
        // the other cells. selectedLevel records which chapter it was copied from.
        LevelMenu.currentSprite = LevelMenu.tileSprites[LevelMenu.levelIndex].copy();
        LevelMenu.selectedLevel = LevelMenu.levelIndex;
        if (!LevelMenu.menuMode) {
            // scrollPos keeps its GameView slot handle across entries and starts at -1. render
            // offsets the strip by the slot's value minus a quarter of the content height.
            LevelMenu.scrollPos = GameView.allocSlot(LevelMenu.scrollPos, GameView.getContentHeight() >> 2, 8, true, 2);
        }
        // Cleared so that a confirm in map mode is ignored until a render has found the cursor on
        // screen.
        LevelMenu.onScreen = false;
    }

    /**
     * Returns -2 on confirm, -3 on back and -1 otherwise. The selection is copied into GameView's
     * one-based chapter and stage first, so the caller already sees it when a confirm is returned.
     */
    public static int update(final int elapsed) {
        if (LevelMenu.menuMode) {
            GameView.chapter = LevelMenu.levelIndex + 1;
        }
        else {
            GameView.chapter = LevelMenu.levelIndex + 1;
            GameView.stage = LevelMenu.stageIndex + 1;
            GameView.advanceSlot(LevelMenu.scrollPos);
        }
        // The queued key is consumed once. Values other than 0, 13 and 5 are dropped without
        // effect; 13 and 5 are the ids that enter passes to setSoftKey.
        if (LevelMenu.pendingKey != -1) {
            final int pendingKey = LevelMenu.pendingKey;
            LevelMenu.pendingKey = -1;
            // In map mode, a confirm only counts while the cursor was visible in the last render.
            if (pendingKey == 0 && (!LevelMenu.menuMode || LevelMenu.onScreen)) {
                return -2;
            }
            if (pendingKey == 13 || pendingKey == 5) {
                return -3;
            }
        }
        // Only the selected chapter node animates; the others are held at frame 0.
        for (int i = 0; i < 10; ++i) {
            if (i == LevelMenu.levelIndex) {
                LevelMenu.levelNodes[i].update(elapsed);
            }
            else {
                LevelMenu.levelNodes[i].setFrame(0);
            }
        }
        LevelMenu.cursor.update(elapsed);
        LevelMenu.arrows[0].update(elapsed);
        LevelMenu.arrows[1].update(elapsed);
        if (LevelMenu.menuMode) {
            LevelMenu.targetX = LevelMenu.nodeX[LevelMenu.levelIndex];
            LevelMenu.targetY = LevelMenu.nodeY[LevelMenu.levelIndex];
        }
        else {
            LevelMenu.targetX = LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stageIndex];
            LevelMenu.targetY = LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stageIndex];
        }
        // ease the view toward the target, slower while the intro pan is running
        if (LevelMenu.targetX != LevelMenu.posX) {
            // Each frame moves the position by the remaining gap divided by 6, or by 24 during the
            // intro pan, using integer division. For example, a gap of 100 steps 16 (leaving 84)
            // and then 14 (leaving 70), and a gap smaller than the divisor gives a step of 0.
            LevelMenu.posX += (LevelMenu.targetX - LevelMenu.posX) / (LevelMenu.introPan ? 24 : 6);
        }
        if (LevelMenu.targetY != LevelMenu.posY) {
            LevelMenu.posY += (LevelMenu.targetY - LevelMenu.posY) / (LevelMenu.introPan ? 24 : 6);
        }
        if (LevelMenu.introPan && LevelMenu.targetX == LevelMenu.posX && LevelMenu.targetY == LevelMenu.posY) {
            LevelMenu.introPan = false;
        }
        // When the chapter changes, a fresh copy of that chapter's tile replaces the animated
        // sprite, restarting its animation.
        if (LevelMenu.selectedLevel != LevelMenu.levelIndex) {
            LevelMenu.currentSprite = LevelMenu.tileSprites[LevelMenu.selectedLevel = LevelMenu.levelIndex].copy();
        }
        LevelMenu.currentSprite.update(elapsed);
        return -1;
    }

    /**
     * Draws back to front: a black fill, the background, chapter nodes with lock overlays, stage
     * tiles, the selected cell, the cursor, the stage-mode frame and strip, and finally the header
     * and title.
     */
    public static void render(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
        final int centerX = GameView.getScreenWidth() >> 1;
        // The view centre is half the screen width and five eighths of the content height, so a
        // content height of 320 gives y 200.
        final int centerY = (GameView.getContentHeight() >> 1) + (GameView.getContentHeight() >> 3);
        final int posX = LevelMenu.posX;
        final int posY = LevelMenu.posY;
        int viewX;
        // viewX holds the clamped horizontal centre, kept within [centerX, background width -
        // centerX] so no edge of the background shows: with a 240-pixel screen and a 600-pixel
        // background it stays between 120 and 480.
        if (posX < centerX) {
            viewX = centerX;
        }
        else if (posX >= LevelMenu.bgHandle.getWidth() - centerX) {
            viewX = LevelMenu.bgHandle.getWidth() - centerX;
        }
        else {
            viewX = posX;
        }
        int viewY;
        if (posY < centerY) {
            viewY = centerY;
        }
        else if (posY >= LevelMenu.bgHandle.getHeight() - centerY) {
            viewY = LevelMenu.bgHandle.getHeight() - centerY;
        }
        else {
            viewY = posY;
        }
        // Each world position maps to the screen as centre + world - view, and every draw below
        // uses the same mapping.
        LevelMenu.bgHandle.draw(graphics, centerX - viewX, centerY - viewY);
        for (int i = 0; i < 10; ++i) {
            LevelMenu.levelNodes[i].draw(graphics, centerX + LevelMenu.nodeX[i] - viewX, centerY + LevelMenu.nodeY[i] - viewY);
            // Nodes past the furthest unlocked chapter get the lock overlay drawn on top.
            if (i > GameView.maxChapter - 1) {
                LevelMenu.lockOverlay.draw(graphics, centerX + LevelMenu.nodeX[i] - viewX, centerY + LevelMenu.nodeY[i] - viewY);
            }
        }
        // Stage tiles are drawn only for chapters up to the furthest one reached.
        for (int j = 0; j < GameView.maxChapter; ++j) {
            for (int k = 0; k < LevelMenu.cellX[j].length; ++k) {
                // Cells are skipped only in a standard chapter that is the furthest reached while
                // maxStage is 1. Even then, stage mode still draws its cell 0.
                if (!GameView.isStandardChapter(j + 1) || j + 1 != GameView.maxChapter || GameView.maxStage != 1 || (!LevelMenu.menuMode && k == 0)) {
                    // Stages not yet reached use the tile at length - 2. Reached stages (all
                    // stages of earlier chapters, and those up to maxStage in the furthest) use
                    // the chapter's own tile j.
                    int tile = LevelMenu.tileSprites.length - 2;
                    if (j < GameView.maxChapter - 1 || (j == GameView.maxChapter - 1 && k <= GameView.maxStage - 1)) {
                        tile = j;
                    }
                    LevelMenu.tileSprites[tile].draw(graphics, centerX + LevelMenu.cellX[j][k] - viewX, centerY + LevelMenu.cellY[j][k] - viewY);
                    // In a standard chapter, cell 0 has no star entry, so cell k reads stars[j][k
                    // - 1]; other chapters read stars[j][k]. A value of 3 adds the top tile.
                    if (!GameView.isStandardChapter(j + 1) || k > 0) {
                        final int starOffset = GameView.isStandardChapter(j + 1) ? 1 : 0;
                        if (GameView.stars[j][k - starOffset] == 3) {
                            LevelMenu.tileSprites[LevelMenu.tileSprites.length - 1].draw(graphics, centerX + LevelMenu.cellX[j][k] - viewX, centerY + LevelMenu.cellY[j][k] - viewY);
                        }
                    }
                }
            }
        }
        // The animated copy is drawn over the selected cell, followed by its own three-star
        // marker.
        if (!LevelMenu.menuMode) {
            LevelMenu.currentSprite.draw(graphics, centerX + LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stageIndex] - viewX, centerY + LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stageIndex] - viewY);
            if (!GameView.isStandardChapter(LevelMenu.levelIndex + 1) || LevelMenu.stageIndex > 0) {
                final int starOffset = GameView.isStandardChapter(LevelMenu.levelIndex + 1) ? 1 : 0;
                if (GameView.stars[LevelMenu.levelIndex][LevelMenu.stageIndex - starOffset] == 3) {
                    LevelMenu.tileSprites[LevelMenu.tileSprites.length - 1].draw(graphics, centerX + LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stageIndex] - viewX, centerY + LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stageIndex] - viewY);
                }
            }
        }
        if (LevelMenu.menuMode) {
            final int cursorX = centerX + LevelMenu.nodeX[LevelMenu.levelIndex] - viewX;
            final int cursorY = centerY + LevelMenu.nodeY[LevelMenu.levelIndex] - viewY;
            LevelMenu.cursor.draw(graphics, cursorX, cursorY);
            // onScreen is only updated in map mode. The bounds are strict, so a cursor exactly at
            // x 0 or y 0 counts as off screen.
            LevelMenu.onScreen = (cursorX > 0 && cursorX < GameView.getScreenWidth() && cursorY > 0 && cursorY < GameView.getContentHeight());
        }
        else {
            LevelMenu.cursor.draw(graphics, centerX + LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stageIndex] - viewX, centerY + LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stageIndex] - viewY);
        }
        if (!LevelMenu.menuMode) {
            final int boxX = centerX + LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stageIndex] - viewX;
            final int boxY = centerY + LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stageIndex] - viewY;
            LevelMenu.focusBox.draw(graphics, boxX, boxY);
            // The box's top-left is its draw point minus its anchor offset. The top and bottom
            // bands span the full width, and the side bands only span from top to bottom.
            final int top = boxY - LevelMenu.focusBox.getOffsetY();
            final int left = boxX - LevelMenu.focusBox.getOffsetX();
            final int bottom = boxY + LevelMenu.focusBox.getHeight() - LevelMenu.focusBox.getOffsetY();
            final int right = boxX + LevelMenu.focusBox.getWidth() - LevelMenu.focusBox.getOffsetX();
            // fill the screen around the focus box
            graphics.setColor(15620);
            if (top > 0) {
                graphics.fillRect(0, 0, GameView.getScreenWidth(), top);
            }
            if (bottom < GameView.getContentHeight()) {
                graphics.fillRect(0, bottom, GameView.getScreenWidth(), GameView.getContentHeight() - bottom);
            }
            if (left > 0) {
                graphics.fillRect(0, top, left, bottom - top);
            }
            if (right > 0) {
                graphics.fillRect(right, top, GameView.getScreenWidth() - right, bottom - top);
            }
        }
        if (!LevelMenu.menuMode) {
            graphics.translate(0, GameView.getSlotValue(LevelMenu.scrollPos) - (GameView.getContentHeight() >> 2));
            LevelMenu.options[0][0].setFrame(0);
            final int textWidth = Sprite.getStringWidth(GameScene.textFont, LevelMenu.heading);
            final int[] optionFrame = LevelMenu.options[0][0].getFrameData(0);
            // frameData[2] is the option frame's width, and the wider of that and the heading text
            // sets each slot.
            final int slotWidth = Math.max(optionFrame[2], textWidth);
            // keep the number of visible slots odd
            int slotCount;
            // The shift binds after the addition, so the usable width is the screen minus twice
            // both arrow widths. For example, 240 - (16 + 16) * 2 = 176, which with 40-pixel slots
            // gives 4, lowered to 3.
            if (((slotCount = (GameView.getScreenWidth() - (LevelMenu.arrows[0].getWidth() + LevelMenu.arrows[1].getWidth() << 1)) / slotWidth) & 0x1) == 0x0) {
                --slotCount;
            }
            if (slotCount < 1) {
                slotCount = 1;
            }
            // On the entry cell of a standard chapter, the strip shows that one cell only.
            if (GameView.isStandardChapter(LevelMenu.levelIndex + 1) && LevelMenu.stageIndex == 0) {
                slotCount = 1;
            }
            final int stageTitleY = LevelMenu.headers[0].getHeight();
            // The strip sits below the header and one text line for the stage title, lowered by
            // half an option's height.
            final int stripY = LevelMenu.headers[0].getHeight() + Sprite.getFontHeight(GameScene.textFont) + (LevelMenu.options[LevelMenu.levelIndex][0].getHeight() >> 1);
            // The slot count is capped by the numbered stages; a standard chapter's entry cell is
            // not counted.
            final int slotsShown = Math.min(slotCount, GameView.getStageCount(LevelMenu.levelIndex + 1) - (GameView.isStandardChapter(LevelMenu.levelIndex + 1) ? 1 : 0));
            GameView.drawScoreBar(graphics, stripY);
            // splitEvenly gives one x offset per slot across the usable width, and these are
            // measured from stripLeft.
            final int[] slotPositions = GameView.splitEvenly(slotsShown, GameView.getScreenWidth() - (LevelMenu.arrows[0].getWidth() + LevelMenu.arrows[1].getWidth() << 1));
            final int stripLeft = LevelMenu.arrows[0].getWidth() << 1;
            int firstStage;
            // First stage shown centres the window on the selection, within [0, stage count -
            // slotsShown]: stageIndex 7 with 3 slots starts at 6, and with 10 stages at most 7.
            if ((firstStage = LevelMenu.stageIndex - (slotsShown >> 1)) < 0) {
                firstStage = 0;
            }
            else if (firstStage > LevelMenu.cellX[LevelMenu.levelIndex].length - slotsShown) {
                firstStage = LevelMenu.cellX[LevelMenu.levelIndex].length - slotsShown;
            }
            int selectedSlot = -1;
            int slot = 0;
            for (int stageCount = GameView.getStageCount(LevelMenu.levelIndex + 1), l = 0; l < stageCount; ++l) {
                // A standard chapter's entry cell 0 is listed only while it is selected. Stages
                // before firstStage, or beyond the available slots, are skipped.
                if ((l != 0 || !GameView.isStandardChapter(LevelMenu.levelIndex + 1) || LevelMenu.stageIndex <= 0) && l >= firstStage && slot < slotPositions.length) {
                    drawOption(graphics, stripLeft + slotPositions[slot], stripY, l, false);
                    if (l == LevelMenu.stageIndex) {
                        selectedSlot = slot;
                    }
                    ++slot;
                }
            }
            if (selectedSlot >= 0) {
                // The selected stage is drawn again highlighted over its plain copy, with its
                // title centred above it.
                drawOption(graphics, stripLeft + slotPositions[selectedSlot], stripY, LevelMenu.stageIndex, true);
                Sprite.drawString(GameScene.textFont, graphics, LevelMenu.stageTitle, stripLeft + slotPositions[selectedSlot], stageTitleY, Graphics.TOP | Graphics.HCENTER);
            }
            // The left arrow is hidden only at the very first stage. Its position is stored either
            // way, and a tap there at that point leaves the selection unchanged because of
            // moveSelection's bounds checks.
            drawSpriteIf(LevelMenu.levelIndex > 0 || LevelMenu.stageIndex > 0, graphics, LevelMenu.arrows[0], LevelMenu.arrows[0].getWidth(), stripY);
            LevelMenu.arrowLeftX = LevelMenu.arrows[0].getWidth();
            LevelMenu.arrowLeftY = stripY;
            // The right arrow shows while a later chapter is unlocked or more stages remain in the
            // furthest chapter.
            drawSpriteIf(LevelMenu.levelIndex < GameView.maxChapter - 1 || (LevelMenu.levelIndex < GameView.maxChapter - 1 && LevelMenu.stageIndex < LevelMenu.cellX[LevelMenu.levelIndex].length - 1) || (LevelMenu.levelIndex == GameView.maxChapter - 1 && LevelMenu.stageIndex < GameView.maxStage - 1), graphics, LevelMenu.arrows[1], GameView.getScreenWidth() - LevelMenu.arrows[1].getWidth(), stripY);
            LevelMenu.arrowRightX = GameView.getScreenWidth() - LevelMenu.arrows[1].getWidth();
            LevelMenu.arrowRightY = stripY;
            graphics.translate(0, -graphics.getTranslateY());
        }
        LevelMenu.headers[0].draw(graphics, GameView.getScreenWidth() >> 1, 0);
        int titleY;
        // The shift applies after the subtraction, centring the title in the header, with 0 as the
        // lowest value. For example, a 40-pixel header and 16-pixel font give 12.
        if ((titleY = LevelMenu.headers[0].getHeight() - Sprite.getFontHeight(GameScene.titleFont) >> 1) < 0) {
            titleY = 0;
        }
        Sprite.drawString(GameScene.titleFont, graphics, LevelMenu.chapterName, GameView.getScreenWidth() >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
        // In map mode, the arrows sit beside the chapter title at half the header height and
        // replace the strip positions for pointer tests.
        if (LevelMenu.menuMode) {
            final int leftArrowX = LevelMenu.arrows[0].getWidth();
            final int rightArrowX = GameView.getScreenWidth() - LevelMenu.arrows[1].getWidth();
            final int arrowY = LevelMenu.headers[0].getHeight() >> 1;
            drawSpriteIf(LevelMenu.levelIndex > 0, graphics, LevelMenu.arrows[0], leftArrowX, arrowY);
            LevelMenu.arrowLeftX = leftArrowX;
            LevelMenu.arrowLeftY = arrowY;
            drawSpriteIf(LevelMenu.levelIndex < GameView.maxChapter - 1, graphics, LevelMenu.arrows[1], rightArrowX, arrowY);
            LevelMenu.arrowRightX = rightArrowX;
            LevelMenu.arrowRightY = arrowY;
        }
    }

    /**
     * Frames of columns 0 and 2 are reset on every call, so a highlight from an earlier call does
     * not carry over. Locked stages use column 1 and are never highlighted.
     */
    private static void drawOption(final Graphics graphics, final int x, final int y, final int stage, final boolean highlighted) {
        LevelMenu.options[LevelMenu.levelIndex][0].setFrame(0);
        LevelMenu.options[LevelMenu.levelIndex][2].setFrame(0);
        int column = ((stage == 0 && GameView.isStandardChapter(LevelMenu.levelIndex + 1)) ? 2 : 0);
        if (LevelMenu.levelIndex == GameView.maxChapter - 1 && stage > GameView.maxStage - 1) {
            column = 1;
        }
        else if (highlighted) {
            LevelMenu.options[LevelMenu.levelIndex][column].setFrame(1);
        }
        LevelMenu.options[LevelMenu.levelIndex][column].draw(graphics, x, y);
        // The entry cell shows no stars. Its door icon appears once play has moved past it: in an
        // earlier chapter, or in the furthest one with maxStage above 1.
        if (stage == 0 && GameView.isStandardChapter(LevelMenu.levelIndex + 1)) {
            if (LevelMenu.levelIndex + 1 < GameView.maxChapter || (LevelMenu.levelIndex + 1 == GameView.maxChapter && GameView.maxStage > 1)) {
                LevelMenu.doorIcon.draw(graphics, x, y);
            }
            return;
        }
        final byte starCount;
        if ((starCount = GameView.stars[LevelMenu.levelIndex][stage - (GameView.isStandardChapter(LevelMenu.levelIndex + 1) ? 1 : 0)]) > 0) {
            // Star counts map to frames in reverse: one star gives frame 2, two give frame 1 and
            // three give frame 0.
            LevelMenu.starIcon.setFrame(2 - (starCount - 1));
            LevelMenu.starIcon.draw(graphics, x, y);
        }
    }

    private static boolean hitTest(final int x, final int y, final Sprite sprite, final int centerX, final int centerY) {
        // A one-pixel point is tested against the sprite's box grown by 20 pixels and centred on
        // (centerX, centerY), so 10 extra pixels on each side.
        return GameScene.intersects(x, y, 1, 1, centerX - (sprite.getWidth() + 20 >> 1), centerY - (sprite.getHeight() + 20 >> 1), sprite.getWidth() + 20, sprite.getHeight() + 20);
    }

    private static void drawSpriteIf(final boolean show, final Graphics graphics, final Sprite sprite, final int x, final int y) {
        if (show) {
            sprite.draw(graphics, x, y);
        }
    }

    /**
     * Background map sprite; its frame data also supplies the node and cell positions that enter
     * reads.
     */
    private static Sprite bgHandle;
    private static Sprite cursor;
    private static Sprite lockOverlay;
    private static Sprite[] levelNodes;
    private static Sprite[] headers;
    private static Sprite[] arrows;
    private static Sprite[][] options;
    private static Sprite starIcon;
    private static Sprite doorIcon;
    private static Sprite focusBox;
    private static Sprite[] tileSprites;
    private static Sprite currentSprite;
    /**
     * World positions of the ten chapter nodes, filled by enter.
     */
    private static int[] nodeX;
    private static int[] nodeY;
    /**
     * World positions of each chapter's stage cells, indexed [chapter][stage].
     */
    private static int[][] cellX;
    private static int[][] cellY;
    private static String chapterName;
    private static String stageTitle;
    /**
     * Zero-based chapter index of the selection; GameView.chapter is this plus one.
     */
    private static int levelIndex;
    /**
     * Zero-based stage index; GameView.stage is this plus one.
     */
    private static int stageIndex;
    /**
     * Chapter last entered in stage mode, or -1 to force a stage reset on the next entry.
     */
    private static int lastLevel;
    private static boolean menuMode;
    private static boolean introPan;
    private static String heading;
    /**
     * Camera target and eased camera position, both in background coordinates.
     */
    private static int targetX;
    private static int targetY;
    private static int posX;
    private static int posY;
    /**
     * GameView slot handle for the strip's vertical offset; -1 before the first allocation.
     */
    private static int scrollPos;
    private static int selectedLevel;
    /**
     * 0 for chapter stepping and 20 for stage stepping, set by enter from menuMode.
     */
    private static int mode;
    /**
     * Whether the map cursor fell inside the screen in the last render.
     */
    private static boolean onScreen;
    /**
     * Queued key for update: -1 means none and 0 means confirm.
     */
    private static int pendingKey;
    /**
     * Arrow hit centres as last drawn by render, read by handlePointer.
     */
    private static int arrowLeftX;
    private static int arrowLeftY;
    private static int arrowRightX;
    private static int arrowRightY;
    static {
        LevelMenu.bgHandle = null;
        LevelMenu.cursor = null;
        LevelMenu.lockOverlay = null;
        LevelMenu.levelNodes = null;
        LevelMenu.headers = null;
        LevelMenu.arrows = null;
        LevelMenu.options = null;
        LevelMenu.starIcon = null;
        LevelMenu.doorIcon = null;
        LevelMenu.focusBox = null;
        LevelMenu.tileSprites = null;
        LevelMenu.currentSprite = null;
        LevelMenu.nodeX = null;
        LevelMenu.nodeY = null;
        LevelMenu.cellX = null;
        LevelMenu.cellY = null;
        LevelMenu.chapterName = null;
        LevelMenu.stageTitle = null;
        LevelMenu.levelIndex = 0;
        LevelMenu.stageIndex = 0;
        LevelMenu.lastLevel = 0;
        LevelMenu.menuMode = false;
        LevelMenu.introPan = false;
        LevelMenu.heading = null;
        LevelMenu.targetX = 0;
        LevelMenu.targetY = 0;
        LevelMenu.posX = 0;
        LevelMenu.posY = 0;
        LevelMenu.scrollPos = -1;
        LevelMenu.selectedLevel = 0;
        LevelMenu.mode = 0;
        LevelMenu.onScreen = false;
        LevelMenu.pendingKey = -1;
    }
}
