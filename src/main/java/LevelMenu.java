import javax.microedition.lcdui.Graphics;

public final class LevelMenu {
    public LevelMenu() {
    }

    /**
     * Loads one asset group per call: 0 background, 1 headers, 2 chapter nodes, 3 cursor and lock
     * overlay, 4 stage options, 5 icons, 6 tiles, 7 arrows; other values load nothing. enter and
     * render need groups 0 to 7 loaded.
     */
    public static void load(final int n) {
        if (n == 0) {
            LevelMenu.bgHandle = new Sprite(Sprite.loadFrame(131295), true);
            return;
        }
        if (n == 1) {
            LevelMenu.headers = new Sprite[2];
            LevelMenu.headers[0] = new Sprite(Sprite.loadFrame(131216), false);
            LevelMenu.headers[1] = new Sprite(Sprite.loadFrame(131216), false);
            return;
        }
        if (n == 2) {
            final int[] artLevelMap = { -1, 131302, 131303, 131307, 131304, 131306, 131301, 131305, 131296, -1 };
            LevelMenu.levelNodes = new Sprite[artLevelMap.length];
            for (int i = 0; i < artLevelMap.length; ++i) {
                LevelMenu.levelNodes[i] = new Sprite(Sprite.loadFrame(artLevelMap[i]), true);
            }
        }
        else if (n == 3) {
            LevelMenu.cursor = new Sprite(Sprite.loadDataArray(new int[] { 131299, 131293 }), true);
            LevelMenu.lockOverlay = new Sprite(Sprite.loadFrame(131298), true);
        }
        else if (n == 4) {
            // One row per chapter, indexed by levelIndex. Column 0 is a normal stage, column 1 a
            // not-yet-reached stage and column 2 the door slot of a standard chapter; the last two
            // rows repeat the first.
            final int[][] array = { { 131336, 131292, 131326 }, { 131322, 131292, 131334 }, { 131332, 131292, 131333 }, { 131327, 131292, 131329 }, { 131323, 131292, 131335 }, { 131331, 131292, 131330 }, { 131324, 131292, 131337 }, { 131325, 131292, 131328 }, { 131336, 131292, 131326 }, { 131336, 131292, 131326 } };
            LevelMenu.options = new Sprite[array.length][array[0].length];
            for (int j = 0; j < array.length; ++j) {
                for (int k = 0; k < array[j].length; ++k) {
                    LevelMenu.options[j][k] = new Sprite(Sprite.loadFrame(array[j][k]), false);
                }
            }
        }
        else if (n == 5) {
            LevelMenu.lockIcon = new Sprite(Sprite.loadFrame(131261), false);
            LevelMenu.doorIcon = new Sprite(Sprite.loadFrame(131321), false);
            LevelMenu.focusBox = new Sprite(Sprite.loadFrame(131300), false);
        }
        else if (n == 6) {
            // Entries 0 to 9 are the per-chapter tiles, entry 10 (length - 2) marks unreached
            // cells and entry 11 (length - 1) is the three-star mark; render relies on that
            // layout.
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
        else if (n == 7) {
            LevelMenu.arrows = new Sprite[2];
            LevelMenu.arrows[0] = new Sprite(Sprite.loadFrame(131100), true);
            LevelMenu.arrows[1] = new Sprite(Sprite.loadFrame(131102), true);
        }
    }

    /**
     * Expects every group from load to be present; a group never loaded leaves its field null
     * here.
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
        LevelMenu.lockIcon.release();
        LevelMenu.lockIcon = null;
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
     * selection, and a digit of 53 also queues 0, which update treats as confirm.
     */
    public static void handleKey(final int n, final int n2) {
        if (n2 == 3) {
            LevelMenu.pendingKey = n;
        }
        if (n2 == 0) {
            final int digit = GameView.mapKeyToDigit(n);
            if (digit == 53) {
                LevelMenu.pendingKey = 0;
            }
            moveSelection(digit, n);
        }
    }

    /**
     * Mode 0 steps between chapters; mode 20 steps through stages and carries over into the
     * neighbouring chapter at either end. Forward steps never pass maxChapter, or maxStage within
     * the latest chapter.
     */
    private static void moveSelection(final int n, final int n2) {
        switch (LevelMenu.mode) {
            case 0: {
                switch (n) {
                    case 52: {
                        if (LevelMenu.levelIndex > 0) {
                            --LevelMenu.levelIndex;
                            LevelMenu.statusText = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
                        }
                        // Any chapter step ends the slow intro pan, so the view eases at the fast
                        // rate toward the new node.
                        LevelMenu.moving = false;
                        break;
                    }
                    case 54: {
                        if (LevelMenu.levelIndex < GameView.maxChapter - 1) {
                            ++LevelMenu.levelIndex;
                            LevelMenu.statusText = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
                        }
                        LevelMenu.moving = false;
                        break;
                    }
                }
                if (GameView.cheatActivated && n2 == 42 && GameView.maxChapter < 10) {
                    ++GameView.maxChapter;
                    break;
                }
                break;
            }
            case 20: {
                switch (n) {
                    case 52: {
                        if (LevelMenu.stepIndex > 0) {
                            --LevelMenu.stepIndex;
                        }
                        else if (LevelMenu.levelIndex > 0) {
                            // The pre-decrement makes the argument the new chapter's number: from
                            // levelIndex 2 this lands on the last stage of chapter 2, index
                            // getStageCount(2) - 1.
                            LevelMenu.stepIndex = GameView.getStageCount(--LevelMenu.levelIndex + 1) - 1;
                            LevelMenu.statusText = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
                        }
                        LevelMenu.detailText = GameView.getStageTitle(LevelMenu.levelIndex + 1, LevelMenu.stepIndex + 1);
                        break;
                    }
                    case 54: {
                        // Inside an earlier chapter the limit is that chapter's stage count; in
                        // the latest chapter it is maxStage.
                        if ((LevelMenu.levelIndex < GameView.maxChapter - 1 && LevelMenu.stepIndex < GameView.getStageCount(LevelMenu.levelIndex + 1) - 1) || (LevelMenu.levelIndex == GameView.maxChapter - 1 && LevelMenu.stepIndex < GameView.maxStage - 1)) {
                            ++LevelMenu.stepIndex;
                        }
                        else if (LevelMenu.levelIndex < GameView.maxChapter - 1) {
                            LevelMenu.stepIndex = 0;
                            ++LevelMenu.levelIndex;
                            LevelMenu.statusText = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
                        }
                        LevelMenu.detailText = GameView.getStageTitle(LevelMenu.levelIndex + 1, LevelMenu.stepIndex + 1);
                        break;
                    }
                }
                if (GameView.cheatActivated && n2 == 42 && GameView.maxStage < GameView.getStageCount(GameView.maxChapter)) {
                    ++GameView.maxStage;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Only event type 0 is handled. The left arrow is tested first and returns, so one tap never
     * moves both ways.
     */
    public static void handlePointer(final int n, final int n2, final int n3) {
        if (n3 == 0) {
            if (hitTest(n, n2, LevelMenu.arrows[0], LevelMenu.arrowLeftX, LevelMenu.arrowLeftY)) {
                moveSelection(52, 0);
                return;
            }
            if (hitTest(n, n2, LevelMenu.arrows[1], LevelMenu.arrowRightX, LevelMenu.arrowRightY)) {
                moveSelection(54, 0);
            }
        }
    }

    /**
     * menuMode picks chapter mode 0 or stage mode 20; the slow intro pan runs only when both flags
     * are set.
     */
    public static void enter(final boolean menuMode, final boolean b) {
        LevelMenu.menuMode = menuMode;
        LevelMenu.moving = (menuMode & b);
        LevelMenu.mode = (menuMode ? 0 : 20);
        LevelMenu.heading = GameView.getString(GameView.chapterNameIds[9]);
        LevelMenu.nodeX = new int[10];
        LevelMenu.nodeY = new int[10];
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
                final int[] frameData2 = LevelMenu.bgHandle.getFrameData(cellFrame + 10);
                LevelMenu.cellX[j][k] = frameData2[0];
                LevelMenu.cellY[j][k] = frameData2[1];
                ++cellFrame;
            }
        }
        // Clearing lastLevel makes the next stage-mode entry treat its chapter as new.
        if (menuMode && b) {
            LevelMenu.lastLevel = -1;
        }
        LevelMenu.levelIndex = GameView.chapter - 1;
        LevelMenu.stepIndex = GameView.stage - 1;
        // Entering a chapter other than the last one shown starts at its first stage, or at the
        // furthest reached stage when it is the latest chapter; re-entering the same chapter keeps
        // GameView.stage.
        if (!LevelMenu.menuMode && LevelMenu.lastLevel != LevelMenu.levelIndex) {
            LevelMenu.lastLevel = LevelMenu.levelIndex;
            LevelMenu.stepIndex = 0;
            if (LevelMenu.levelIndex == GameView.maxChapter - 1) {
                LevelMenu.stepIndex = GameView.maxStage - 1;
            }
        }
        LevelMenu.statusText = GameView.getString(GameView.levelNameIds[LevelMenu.levelIndex]);
        LevelMenu.detailText = GameView.getStageTitle(LevelMenu.levelIndex + 1, LevelMenu.stepIndex + 1);
        if (LevelMenu.menuMode) {
            GameView.setSoftKey(0, 0);
            GameView.setSoftKey(13, 0);
        }
        else {
            GameView.setSoftKey(0, 0);
            GameView.setSoftKey(5, 0);
        }
        LevelMenu.pendingKey = -1;
        // The view always starts on the chapter node, so stage mode pans from the node to the
        // stage cell.
        LevelMenu.posX = (LevelMenu.targetX = LevelMenu.nodeX[LevelMenu.levelIndex]);
        LevelMenu.posY = (LevelMenu.targetY = LevelMenu.nodeY[LevelMenu.levelIndex]);
        LevelMenu.cursor.setAnimation(LevelMenu.menuMode ? 0 : 1, -1, true);
        LevelMenu.currentSprite = LevelMenu.tileSprites[LevelMenu.levelIndex].copy();
        LevelMenu.selectedLevel = LevelMenu.levelIndex;
        if (!LevelMenu.menuMode) {
            LevelMenu.scrollPos = GameView.allocSlot(LevelMenu.scrollPos, GameView.getContentHeight() >> 2, 8, true, 2);
        }
        LevelMenu.onScreen = false;
    }

    /**
     * Returns -1 to stay, -2 to confirm, -3 for the soft keys 13 and 5 set in enter. The chosen
     * chapter and stage are written to GameView every frame, before any return.
     */
    public static int update(final int n) {
        if (LevelMenu.menuMode) {
            GameView.chapter = LevelMenu.levelIndex + 1;
        }
        else {
            GameView.chapter = LevelMenu.levelIndex + 1;
            GameView.stage = LevelMenu.stepIndex + 1;
            GameView.advanceSlot(LevelMenu.scrollPos);
        }
        if (LevelMenu.pendingKey != -1) {
            final int pendingKey = LevelMenu.pendingKey;
            LevelMenu.pendingKey = -1;
            // In chapter mode confirm waits until the last render saw the cursor on screen.
            if (pendingKey == 0 && (!LevelMenu.menuMode || LevelMenu.onScreen)) {
                return -2;
            }
            if (pendingKey == 13 || pendingKey == 5) {
                return -3;
            }
        }
        for (int i = 0; i < 10; ++i) {
            if (i == LevelMenu.levelIndex) {
                LevelMenu.levelNodes[i].update(n);
            }
            else {
                LevelMenu.levelNodes[i].setFrame(0);
            }
        }
        LevelMenu.cursor.update(n);
        LevelMenu.arrows[0].update(n);
        LevelMenu.arrows[1].update(n);
        if (LevelMenu.menuMode) {
            LevelMenu.targetX = LevelMenu.nodeX[LevelMenu.levelIndex];
            LevelMenu.targetY = LevelMenu.nodeY[LevelMenu.levelIndex];
        }
        else {
            LevelMenu.targetX = LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stepIndex];
            LevelMenu.targetY = LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stepIndex];
        }
        // ease the view toward the target, slower while the intro pan is running
        if (LevelMenu.targetX != LevelMenu.posX) {
            // Integer easing: a gap of 120 moves 5 per frame during the intro pan (divide by 24)
            // and 20 otherwise (divide by 6).
            LevelMenu.posX += (LevelMenu.targetX - LevelMenu.posX) / (LevelMenu.moving ? 24 : 6);
        }
        if (LevelMenu.targetY != LevelMenu.posY) {
            LevelMenu.posY += (LevelMenu.targetY - LevelMenu.posY) / (LevelMenu.moving ? 24 : 6);
        }
        if (LevelMenu.moving && LevelMenu.targetX == LevelMenu.posX && LevelMenu.targetY == LevelMenu.posY) {
            LevelMenu.moving = false;
        }
        // The highlighted tile is refreshed only when the chapter changes.
        if (LevelMenu.selectedLevel != LevelMenu.levelIndex) {
            LevelMenu.currentSprite = LevelMenu.tileSprites[LevelMenu.selectedLevel = LevelMenu.levelIndex].copy();
        }
        LevelMenu.currentSprite.update(n);
        return -1;
    }

    public static void render(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
        // The camera centre sits at half the width and five eighths of the content height.
        final int n = GameView.getScreenWidth() >> 1;
        final int n2 = (GameView.getContentHeight() >> 1) + (GameView.getContentHeight() >> 3);
        final int posX = LevelMenu.posX;
        final int posY = LevelMenu.posY;
        int posY2;
        // posY2 holds the clamped horizontal centre, kept within [n, background width - n] so no
        // edge of the background shows: with a 240-pixel screen and a 600-pixel background it
        // stays between 120 and 480.
        if (posX < n) {
            posY2 = n;
        }
        else if (posX >= LevelMenu.bgHandle.getWidth() - n) {
            posY2 = LevelMenu.bgHandle.getWidth() - n;
        }
        else {
            posY2 = posX;
        }
        int n3;
        if (posY < n2) {
            n3 = n2;
        }
        else if (posY >= LevelMenu.bgHandle.getHeight() - n2) {
            n3 = LevelMenu.bgHandle.getHeight() - n2;
        }
        else {
            n3 = posY;
        }
        LevelMenu.bgHandle.draw(graphics, n - posY2, n2 - n3);
        for (int i = 0; i < 10; ++i) {
            LevelMenu.levelNodes[i].draw(graphics, n + LevelMenu.nodeX[i] - posY2, n2 + LevelMenu.nodeY[i] - n3);
            // Chapters past the latest reached one get the lock overlay.
            if (i > GameView.maxChapter - 1) {
                LevelMenu.lockOverlay.draw(graphics, n + LevelMenu.nodeX[i] - posY2, n2 + LevelMenu.nodeY[i] - n3);
            }
        }
        for (int j = 0; j < GameView.maxChapter; ++j) {
            for (int k = 0; k < LevelMenu.cellX[j].length; ++k) {
                // In the latest standard chapter, while maxStage is still 1, its cells stay hidden
                // except cell 0 in stage mode.
                if (!GameView.isStandardChapter(j + 1) || j + 1 != GameView.maxChapter || GameView.maxStage != 1 || (!LevelMenu.menuMode && k == 0)) {
                    int n4 = LevelMenu.tileSprites.length - 2;
                    // Reached cells use their chapter's tile; the rest use entry length - 2.
                    if (j < GameView.maxChapter - 1 || (j == GameView.maxChapter - 1 && k <= GameView.maxStage - 1)) {
                        n4 = j;
                    }
                    final Sprite[] array = LevelMenu.tileSprites;
                    final int n5 = n4;
                    array[n5].draw(graphics, n + LevelMenu.cellX[j][k] - posY2, n2 + LevelMenu.cellY[j][k] - n3);
                    // Stage 0 of a standard chapter is the door, which has no stars entry, so
                    // stars for stage k sit at index k - 1 there: k = 3 reads stars[j][2].
                    if (!GameView.isStandardChapter(j + 1) || k > 0) {
                        final int n6 = GameView.isStandardChapter(j + 1) ? 1 : 0;
                        if (GameView.stars[j][k - n6] == 3) {
                            LevelMenu.tileSprites[LevelMenu.tileSprites.length - 1].draw(graphics, n + LevelMenu.cellX[j][k] - posY2, n2 + LevelMenu.cellY[j][k] - n3);
                        }
                    }
                }
            }
        }
        if (!LevelMenu.menuMode) {
            LevelMenu.currentSprite.draw(graphics, n + LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stepIndex] - posY2, n2 + LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stepIndex] - n3);
            if (!GameView.isStandardChapter(LevelMenu.levelIndex + 1) || LevelMenu.stepIndex > 0) {
                final int n7 = GameView.isStandardChapter(LevelMenu.levelIndex + 1) ? 1 : 0;
                if (GameView.stars[LevelMenu.levelIndex][LevelMenu.stepIndex - n7] == 3) {
                    LevelMenu.tileSprites[LevelMenu.tileSprites.length - 1].draw(graphics, n + LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stepIndex] - posY2, n2 + LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stepIndex] - n3);
                }
            }
        }
        if (LevelMenu.menuMode) {
            final int n8 = n + LevelMenu.nodeX[LevelMenu.levelIndex] - posY2;
            final int n9 = n2 + LevelMenu.nodeY[LevelMenu.levelIndex] - n3;
            LevelMenu.cursor.draw(graphics, n8, n9);
            LevelMenu.onScreen = (n8 > 0 && n8 < GameView.getScreenWidth() && n9 > 0 && n9 < GameView.getContentHeight());
        }
        else {
            LevelMenu.cursor.draw(graphics, n + LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stepIndex] - posY2, n2 + LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stepIndex] - n3);
        }
        if (!LevelMenu.menuMode) {
            final int n10 = n + LevelMenu.cellX[LevelMenu.levelIndex][LevelMenu.stepIndex] - posY2;
            final int n11 = n2 + LevelMenu.cellY[LevelMenu.levelIndex][LevelMenu.stepIndex] - n3;
            LevelMenu.focusBox.draw(graphics, n10, n11);
            final int n12 = n11 - LevelMenu.focusBox.getOffsetY();
            final int n13 = n10 - LevelMenu.focusBox.getOffsetX();
            final int n14 = n11 + LevelMenu.focusBox.getHeight() - LevelMenu.focusBox.getOffsetY();
            final int n15 = n10 + LevelMenu.focusBox.getWidth() - LevelMenu.focusBox.getOffsetX();
            // fill the screen around the focus box
            graphics.setColor(15620);
            if (n12 > 0) {
                graphics.fillRect(0, 0, GameView.getScreenWidth(), n12);
            }
            if (n14 < GameView.getContentHeight()) {
                graphics.fillRect(0, n14, GameView.getScreenWidth(), GameView.getContentHeight() - n14);
            }
            if (n13 > 0) {
                graphics.fillRect(0, n12, n13, n14 - n12);
            }
            if (n15 > 0) {
                graphics.fillRect(n15, n12, GameView.getScreenWidth() - n15, n14 - n12);
            }
        }
        if (!LevelMenu.menuMode) {
            // The strip is offset by the slot value minus a quarter of the content height; the
            // matching translate before the header draw returns y to zero.
            graphics.translate(0, GameView.getSlotValue(LevelMenu.scrollPos) - (GameView.getContentHeight() >> 2));
            LevelMenu.options[0][0].setFrame(0);
            final int textWidth = Sprite.getStringWidth(GameScene.textFrame, LevelMenu.heading);
            final int[] frameData3 = LevelMenu.options[0][0].getFrameData(0);
            final int max = Math.max(frameData3[2], textWidth);
            // keep the number of visible slots odd
            int n16;
            // Slot count is the width left after twice both arrow widths, divided by the wider of
            // an option frame and the heading text, then made odd so the selection can sit in the
            // middle. With a 240-pixel screen, 16-pixel arrows and a 40-pixel option: 176 / 40 =
            // 4, then 3.
            if (((n16 = (GameView.getScreenWidth() - (LevelMenu.arrows[0].getWidth() + LevelMenu.arrows[1].getWidth() << 1)) / max) & 0x1) == 0x0) {
                --n16;
            }
            if (n16 < 1) {
                n16 = 1;
            }
            // At the door slot of a standard chapter only that one slot is shown.
            if (GameView.isStandardChapter(LevelMenu.levelIndex + 1) && LevelMenu.stepIndex == 0) {
                n16 = 1;
            }
            final int height = LevelMenu.headers[0].getHeight();
            final int n17 = LevelMenu.headers[0].getHeight() + Sprite.getFontHeight(GameScene.textFrame) + (LevelMenu.options[LevelMenu.levelIndex][0].getHeight() >> 1);
            // Never more slots than selectable stages; the door slot does not count.
            final int min = Math.min(n16, GameView.getStageCount(LevelMenu.levelIndex + 1) - (GameView.isStandardChapter(LevelMenu.levelIndex + 1) ? 1 : 0));
            GameView.drawScoreBar(graphics, n17);
            final int[] slotPositions = GameView.splitEvenly(min, GameView.getScreenWidth() - (LevelMenu.arrows[0].getWidth() + LevelMenu.arrows[1].getWidth() << 1));
            final int n18 = LevelMenu.arrows[0].getWidth() << 1;
            int n19;
            // First stage shown centres the window on the selection, within [0, stage count -
            // min]: step 7 with 3 slots starts at 6, and with 10 stages at most 7.
            if ((n19 = LevelMenu.stepIndex - (min >> 1)) < 0) {
                n19 = 0;
            }
            else if (n19 > LevelMenu.cellX[LevelMenu.levelIndex].length - min) {
                n19 = LevelMenu.cellX[LevelMenu.levelIndex].length - min;
            }
            int n20 = -1;
            int n21 = 0;
            for (int stageCount = GameView.getStageCount(LevelMenu.levelIndex + 1), l = 0; l < stageCount; ++l) {
                // Once past the door, a standard chapter's stage 0 is left out of the strip.
                if ((l != 0 || !GameView.isStandardChapter(LevelMenu.levelIndex + 1) || LevelMenu.stepIndex <= 0) && l >= n19 && n21 < slotPositions.length) {
                    drawOption(graphics, n18 + slotPositions[n21], n17, l, false);
                    if (l == LevelMenu.stepIndex) {
                        n20 = n21;
                    }
                    ++n21;
                }
            }
            // The selected option is drawn again highlighted on top, with its title above it.
            if (n20 >= 0) {
                drawOption(graphics, n18 + slotPositions[n20], n17, LevelMenu.stepIndex, true);
                Sprite.drawString(GameScene.textFrame, graphics, LevelMenu.detailText, n18 + slotPositions[n20], height, 17);
            }
            drawSpriteIf(LevelMenu.levelIndex > 0 || LevelMenu.stepIndex > 0, graphics, LevelMenu.arrows[0], LevelMenu.arrows[0].getWidth(), n17);
            // Arrow centres are saved every frame for hitTest; before the first render they are
            // still zero.
            LevelMenu.arrowLeftX = LevelMenu.arrows[0].getWidth();
            LevelMenu.arrowLeftY = n17;
            drawSpriteIf(LevelMenu.levelIndex < GameView.maxChapter - 1 || (LevelMenu.levelIndex < GameView.maxChapter - 1 && LevelMenu.stepIndex < LevelMenu.cellX[LevelMenu.levelIndex].length - 1) || (LevelMenu.levelIndex == GameView.maxChapter - 1 && LevelMenu.stepIndex < GameView.maxStage - 1), graphics, LevelMenu.arrows[1], GameView.getScreenWidth() - LevelMenu.arrows[1].getWidth(), n17);
            LevelMenu.arrowRightX = GameView.getScreenWidth() - LevelMenu.arrows[1].getWidth();
            LevelMenu.arrowRightY = n17;
            graphics.translate(0, -graphics.getTranslateY());
        }
        LevelMenu.headers[0].draw(graphics, GameView.getScreenWidth() >> 1, 0);
        int n22;
        // Centres the title in the header, never above y = 0.
        if ((n22 = LevelMenu.headers[0].getHeight() - Sprite.getFontHeight(GameScene.titleFrame) >> 1) < 0) {
            n22 = 0;
        }
        Sprite.drawString(GameScene.titleFrame, graphics, LevelMenu.statusText, GameView.getScreenWidth() >> 1, n22, 17);
        if (LevelMenu.menuMode) {
            final int n23 = LevelMenu.arrows[0].getWidth();
            final int n24 = GameView.getScreenWidth() - LevelMenu.arrows[1].getWidth();
            final int n25 = LevelMenu.headers[0].getHeight() >> 1;
            drawSpriteIf(LevelMenu.levelIndex > 0, graphics, LevelMenu.arrows[0], n23, n25);
            LevelMenu.arrowLeftX = n23;
            LevelMenu.arrowLeftY = n25;
            drawSpriteIf(LevelMenu.levelIndex < GameView.maxChapter - 1, graphics, LevelMenu.arrows[1], n24, n25);
            LevelMenu.arrowRightX = n24;
            LevelMenu.arrowRightY = n25;
        }
    }

    /**
     * Columns 0 and 2 are shared sprites that a highlighted draw leaves on frame 1, so each call
     * resets them first; column 1 is never highlighted.
     */
    private static void drawOption(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
        LevelMenu.options[LevelMenu.levelIndex][0].setFrame(0);
        LevelMenu.options[LevelMenu.levelIndex][2].setFrame(0);
        int n5 = ((n3 == 0 && GameView.isStandardChapter(LevelMenu.levelIndex + 1)) ? 2 : 0);
        // Stages past maxStage in the latest chapter use the unreached column and ignore the
        // highlight flag.
        if (LevelMenu.levelIndex == GameView.maxChapter - 1 && n3 > GameView.maxStage - 1) {
            n5 = 1;
        }
        else if (b) {
            LevelMenu.options[LevelMenu.levelIndex][n5].setFrame(1);
        }
        LevelMenu.options[LevelMenu.levelIndex][n5].draw(graphics, n, n2);
        if (n3 == 0 && GameView.isStandardChapter(LevelMenu.levelIndex + 1)) {
            // The door icon shows once the chapter is behind the player or its second stage is
            // reached.
            if (LevelMenu.levelIndex + 1 < GameView.maxChapter || (LevelMenu.levelIndex + 1 == GameView.maxChapter && GameView.maxStage > 1)) {
                LevelMenu.doorIcon.draw(graphics, n, n2);
            }
            return;
        }
        final byte b2;
        if ((b2 = GameView.stars[LevelMenu.levelIndex][n3 - (GameView.isStandardChapter(LevelMenu.levelIndex + 1) ? 1 : 0)]) > 0) {
            // Star count maps to icon frame inversely: 3 stars gives frame 0, 1 star gives frame
            // 2.
            LevelMenu.lockIcon.setFrame(2 - (b2 - 1));
            LevelMenu.lockIcon.draw(graphics, n, n2);
        }
    }

    private static boolean hitTest(final int n, final int n2, final Sprite sprite, final int n3, final int n4) {
        // A one-pixel point is tested against the sprite's box grown by 20 pixels and centred on
        // (n3, n4), so 10 extra pixels on each side.
        return GameScene.intersects(n, n2, 1, 1, n3 - (sprite.getWidth() + 20 >> 1), n4 - (sprite.getHeight() + 20 >> 1), sprite.getWidth() + 20, sprite.getHeight() + 20);
    }

    private static void drawSpriteIf(final boolean b, final Graphics graphics, final Sprite sprite, final int n, final int n2) {
        if (b) {
            sprite.draw(graphics, n, n2);
        }
    }

    private static Sprite bgHandle;
    private static Sprite cursor;
    private static Sprite lockOverlay;
    private static Sprite[] levelNodes;
    private static Sprite[] headers;
    private static Sprite[] arrows;
    private static Sprite[][] options;
    private static Sprite lockIcon;
    private static Sprite doorIcon;
    private static Sprite focusBox;
    private static Sprite[] tileSprites;
    private static Sprite currentSprite;
    private static int[] nodeX;
    private static int[] nodeY;
    private static int[][] cellX;
    private static int[][] cellY;
    private static String statusText;
    private static String detailText;
    private static int levelIndex;
    private static int stepIndex;
    private static int lastLevel;
    private static boolean menuMode;
    private static boolean moving;
    private static String heading;
    private static int targetX;
    private static int targetY;
    private static int posX;
    private static int posY;
    private static int scrollPos;
    private static int selectedLevel;
    private static int mode;
    private static boolean onScreen;
    /**
     * -1 means no key is waiting for update.
     */
    private static int pendingKey;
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
        LevelMenu.lockIcon = null;
        LevelMenu.doorIcon = null;
        LevelMenu.focusBox = null;
        LevelMenu.tileSprites = null;
        LevelMenu.currentSprite = null;
        LevelMenu.nodeX = null;
        LevelMenu.nodeY = null;
        LevelMenu.cellX = null;
        LevelMenu.cellY = null;
        LevelMenu.statusText = null;
        LevelMenu.detailText = null;
        LevelMenu.levelIndex = 0;
        LevelMenu.stepIndex = 0;
        LevelMenu.lastLevel = 0;
        LevelMenu.menuMode = false;
        LevelMenu.moving = false;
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
