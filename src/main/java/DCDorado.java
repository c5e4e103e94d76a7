/*
 * Runs a game as a sequence of nodes, each node being a menu panel, a tile node or a two-way
 * branch, all held in one screen array. tick first loads fonts, arrow sprites, the screen and the
 * soft-key labels, one step per call, and then drives the active screen. A change of node is built
 * in slices of at most 50 ms per tick, and branch nodes are resolved in the same tick until a node
 * that is not a branch is reached. render draws the loading bar, the build progress bar or the
 * scene with its menu, and key, pointer and state events go to GameView or GameScene only while no
 * build is running. setLanguage drops the built menus so that the current node is built again.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Supplies tick, render, onKey, onPointer, notifyState and setLanguage as final methods; all
 * screen state is held in untyped Object arrays whose slots are read by index.
 */
public class DCDorado extends GameMidlet {

    /**
     * Screen array filled by GameView.loadLevelData in load step 3; setLanguage always works on
     * this array, not on activeScreen.
     */
    private Object[] mainScreen;

    /**
     * Screen that tick updates and that render and the input methods read; it is taken over from
     * pendingScreen at the start of every tick once loading is done.
     */
    private Object[] activeScreen;

    /**
     * Set to mainScreen when loading finishes; tick copies it into activeScreen, so a new screen
     * is used from the next tick on.
     */
    private Object[] pendingScreen;

    /**
     * False until every load step has run; until then tick only loads, and setLanguage only resets
     * the screen once it is true.
     */
    private boolean ready;

    /**
     * True from the first tick until loading ends; while set, render draws the loading bar and
     * onKey, onPointer and notifyState return at once.
     */
    private boolean loading;

    /**
     * Number of load steps, set to 6 on the first tick; it is the divisor for the first half of
     * the loading bar.
     */
    private int loadSteps;

    /**
     * Index of the next load step to run; each tick runs one step and then increments it.
     */
    private int loadStep;

    /**
     * Starts at 0; while it is not -1, each tick refreshes it from GameView.getProgressPercent and
     * render shows 50 + progress / 2 percent, so 40 shows as 70. Once it becomes -1 it is no
     * longer refreshed and render draws the scene.
     */
    private int progress;

    /**
     * Guards loadImages so the soft-key table is read only once; setLanguage clears it to force a
     * new read.
     */
    private boolean imagesLoaded;

    /**
     * Glyph sets built in load step 1 and passed to GameView.initGame in step 3; highlightStyle is
     * also passed to GameView.setExtraData.
     */
    private Object[] normalStyle;

    private Object[] highlightStyle;

    private Object[] selectedStyle;

    /**
     * Does one slice of work per call and catches every Exception, printing it, so a failure ends
     * only the current tick. During loading it runs at most one load step; after that it either
     * works on a pending change of node or performs the regular update.
     */
    public final void tick(int deltaMs) {
        try {
            if (!ready) {
                if (!loading) {
                    // The first call only arms the loader and runs no step, so loading takes eight
                    // calls: one to arm, six steps (0 to 5) and one to finish.
                    loadSteps = 6;
                    loadStep = 0;
                    loading = true;
                    return;
                }
                // Each step returns right after running, so render can redraw the bar between
                // steps; after three steps loadStep is 3 and the bar shows 3 * 50 / 6 = 25
                // percent.
                if (loadStep < loadSteps) {
                    switch (loadStep) {
                        case 0: {
                            Sprite.loadPalettes();
                            break;
                        }
                        case 1: {
                            // load text fonts and glyph sets
                            try {
                                Object[] normalGlyphs;
                                Object[] highlightGlyphs;
                                Object[] selectedGlyphs;
                                // Three monospace system fonts: small plain, small bold and medium
                                // bold.
                                Font normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                Font highlightFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                Font selectedFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                // system fonts: no font images and no glyph tables
                                normalGlyphs = new Object[10];
                                Sprite.loadGlyphs(normalGlyphs, null, null, normalFont, 0, -1);
                                normalStyle = normalGlyphs;

                                highlightGlyphs = new Object[10];
                                Sprite.loadGlyphs(highlightGlyphs, null, null, highlightFont, 16777215, 0);
                                highlightStyle = highlightGlyphs;

                                selectedGlyphs = new Object[10];
                                Sprite.loadGlyphs(selectedGlyphs, null, null, selectedFont, 16776960, 0);
                                selectedStyle = selectedGlyphs;

                                // The medium bold set becomes the menu title font, the small plain
                                // set the menu text font and the small bold set the menu item
                                // font.
                                Object[] def = selectedGlyphs;
                                Object[] sml = normalGlyphs;
                                Object[] lrg = highlightGlyphs;
                                GameScene.menuTitleFont = def;
                                GameScene.menuTextFont = sml;
                                GameScene.menuItemFont = lrg;
                                GameView.setExtraData(highlightStyle);
                            } catch (IOException e) {
                                // continue anyway
                            }
                            break;
                        }
                        case 2: {
                            // create the menus' two scroll-arrow sprites and measure their heights
                            Animation[] upSheets = Sprite.loadDataArray(new int[] {131094, 131096, 131095}); // r2 #22, #24, #23
                            Animation[] downSheets = Sprite.loadDataArray(new int[] {131097, 131099, 131098}); // r2 #25, #27, #26
                            Sprite left = new Sprite(upSheets, true);
                            Sprite right = new Sprite(downSheets, true);
                            // The top padding is the tallest up-arrow animation plus 2 pixels:
                            // with animation heights 7 and 9 it becomes 11.
                            Sprite measured = left;
                            GameScene.upArrow = left;
                            GameScene.downArrow = right;
                            int maxH = 0;
                            GameScene.menuTopPadding = maxH;
                            int n = 0;
                            // setAnimation selects animation n so that getHeight reports that
                            // animation's height.
                            while (n < measured.getAnimationCount()) {
                                measured.setAnimation(n, -1, true);
                                maxH = Math.max(maxH, measured.getHeight() + 2);
                                n++;
                            }
                            GameScene.menuTopPadding = maxH;
                            maxH = 0;
                            GameScene.menuBottomPadding = maxH;
                            n = 0;
                            // The bottom padding is worked out the same way from the down-arrow
                            // sprite.
                            while (n < right.getAnimationCount()) {
                                right.setAnimation(n, -1, true);
                                maxH = Math.max(maxH, right.getHeight() + 2);
                                n++;
                            }
                            GameScene.menuBottomPadding = maxH;
                            break;
                        }
                        case 3: {
                            // build the main screen
                            Object[] newLevel = new Object[17];
                            // initGame fills progressArgs, which loadLevelData then uses while
                            // filling the 17-slot screen array.
                            Object[] progressArgs = new Object[16];
                            GameView.initGame(progressArgs, DCDorado.this, selectedStyle, normalStyle, highlightStyle);
                            GameView.loadLevelData(newLevel, 65548, progressArgs); // r1 #12: the flow graph
                            mainScreen = newLevel;
                            break;
                        }
                        case 4: {
                            // load the soft-key labels
                            loadImages();
                            break;
                        }
                        case 5: {
                            // process all cached sprite entries
                            for (int c = 0; c < Sprite.getCacheCount(); c++) {
                                Sprite.replayCache();
                            }
                            break;
                        }
                    }
                    // The step is counted even if it threw nothing useful; the next step runs on
                    // the next call.
                    loadStep++;
                    return;
                }
                // final initialization after loading complete
                ready = true;
                loading = false;
                pendingScreen = mainScreen;
                resetTiming();
                return;
            }
            // swap to pending screen if changed
            if (pendingScreen != activeScreen) {
                activeScreen = pendingScreen;
            }
            if (activeScreen == null) {
                return;
            }
            Object[] lvl = activeScreen;
            Object[] layer = lvl;

            // a pending target state is handled before the regular update
            if (((int[]) lvl[10])[1] != -1) {
                GameMidlet.skipTimerOnce = true;
                // Repeats while a target node is set. Each pass either starts a build and leaves,
                // runs one build slice and leaves, or switches to the target; a branch node sets a
                // new target and continues, so chains resolve in this tick.
                while (((int[]) layer[10])[1] != -1) {
                    if (((boolean[]) layer[0])[2]) {
                        // cache building in progress
                        if (((int[]) layer[10])[8] >= ((int[]) layer[10])[7]) {
                            // entries built, now process the sprite cache
                            if (!((boolean[]) layer[0])[3]) {
                                ((int[]) layer[10])[7] = Sprite.getCacheCount();
                                if (((int[]) layer[10])[7] > 0) {
                                    ((int[]) layer[10])[8] = 0;
                                    ((boolean[]) layer[0])[3] = true;
                                    break;
                                }
                            }
                            // building done, resume normal play
                            GameView.closeApp((Object[]) layer[16], false);
                            ((boolean[]) layer[0])[2] = false;
                        } else {
                            long startTime = System.currentTimeMillis();
                            int elapsed;
                            // build entries for at most 50 ms per tick
                            do {
                                // During the replay pass each item is one replayCache call.
                                if (((boolean[]) layer[0])[3]) {
                                    Sprite.replayCache();
                                } else if (((int[]) layer[10])[8] < ((int[]) layer[10])[9]) {
                                    // Slot 8 maps each node id to its scene number.
                                    byte state = ((byte[]) layer[8])[((int[]) layer[10])[1]];
                                    GameView.loadSceneAssets((Object[]) layer[16], state, ((int[]) layer[10])[8]);
                                } else if (((int[]) layer[10])[8] - ((int[]) layer[10])[9] < ((int[]) layer[10])[10]) {
                                    int action = ((int[]) layer[10])[8] - ((int[]) layer[10])[9];
                                    GameView.handleSceneAction((Object[]) layer[16], ((int[]) layer[10])[1], action);
                                } else {
                                    // build a menu panel and cache it
                                    int index = ((int[]) layer[10])[8] - ((int[]) layer[10])[9]
                                            - ((int[]) layer[10])[10];
                                    // Slot 6 holds the ids of the nodes whose panels still need
                                    // building.
                                    short id = ((short[]) layer[6])[index];
                                    Object[] fontRow = layer;

                                    // A node whose command is not enabled gets no panel, and its
                                    // cache entry stays null.
                                    if (GameView.isEnabledCommand((Object[]) layer[16], id)) {
                                        // Slot 7 is the packed menu data and slot 2 gives each
                                        // node's offset into it. Each record holds an item count,
                                        // two bytes, a style byte, a 4-byte title key, a sprite
                                        // table, an align byte, two key/value pairs and then the
                                        // items.
                                        byte[] lblCache = (byte[]) fontRow[7];
                                        int lblPos = ((short[]) fontRow[2])[id];
                                        int numItems = lblCache[lblPos++];
                                        Vector vec = new Vector();
                                        // One-element arrays act as out-parameters for
                                        // readSpriteTable, which returns the offset just past the
                                        // table.
                                        Image[][] imgs = new Image[1][];
                                        Sprite[] sprs = new Sprite[1];

                                        byte rt = lblCache[lblPos++];
                                        byte rf = lblCache[lblPos++];

                                        // Menu state with 32 slots; initMenuOptions is called with
                                        // phases 0 and 1 while it is built, and with 2 and 3 each
                                        // time the node is entered.
                                        Object[] panels = new Object[32];
                                        GameScene.initState(panels);

                                        GameView.initMenuOptions((Object[]) fontRow[16], id, panels, 0);

                                        GameView.initSceneMenu((Object[]) fontRow[16], id, panels, rt, numItems, rf);

                                        GameView.setMenuStyle(panels, lblCache[lblPos++]);
                                        // readInt does not move the offset, so it is advanced by 4
                                        // by hand, here and for every later key.
                                        int openSnd = GameView.readInt(lblCache, lblPos);
                                        lblPos += 4;
                                        String openText = GameView.getItemLabel((Object[]) fontRow[16], id, openSnd, -1);

                                        lblPos = GameView.readSpriteTable(lblCache, lblPos, 1, imgs, sprs);
                                        Image openImg = imgs[0] == null ? null : imgs[0][0];

                                        Sprite openSpr = sprs[0];

                                        byte openAlign = lblCache[lblPos++];
                                        // A title is set only if there is text, a sprite or an
                                        // image; a sprite goes through setScreenOption, and
                                        // otherwise the text and image go to setTitle.
                                        if ((openText != null && openText.length() != 0) || openSpr != null
                                                || openImg != null) {
                                            if (openSpr != null) {
                                                GameView.setScreenOption((Object[]) fontRow[16], panels, openText,
                                                        openSpr, openAlign);
                                            } else {
                                                GameView.setTitle(panels, openText, openImg, openAlign);
                                            }
                                        }

                                        // key/value pairs; 255 marks no value
                                        byte firstKey = lblCache[lblPos++];
                                        // The value is masked to 0..255 so that it can equal the
                                        // 255 marker, while the key stays a signed byte; a stored
                                        // pair becomes key, value in vec.
                                        int firstValue = lblCache[lblPos++] & 0xFF;
                                        if (firstValue != 255) {
                                            vec.addElement(new Integer(firstKey));
                                            vec.addElement(new Integer(firstValue));
                                        }

                                        // The key is set as flag 0 (and the second key as flag 1
                                        // below) whether or not its value is 255.
                                        GameView.setIntFlag(panels, firstKey, 0);

                                        byte secondKey = lblCache[lblPos++];
                                        int secondValue = lblCache[lblPos++] & 0xFF;
                                        if (secondValue != 255) {
                                            vec.addElement(new Integer(secondKey));
                                            vec.addElement(new Integer(secondValue));
                                        }

                                        GameView.setIntFlag(panels, secondKey, 1);
                                        // Item records differ by type byte; every case reads its
                                        // whole record so that the next item starts at the right
                                        // offset.
                                        for (int s = 0; s < numItems; s++) {
                                            byte itemType = lblCache[lblPos++];
                                            switch (itemType) {
                                                case 0: {
                                                    // Plain item: label key, a sprite table with 3
                                                    // entries and an option-type byte.
                                                    int labelKey = GameView.readInt(lblCache, lblPos);
                                                    lblPos += 4;
                                                    String menuLbl = GameView.getItemLabel((Object[]) fontRow[16],
                                                            id, labelKey, s);
                                                    lblPos = GameView.readSpriteTable(lblCache, lblPos, 3, imgs,
                                                            sprs);
                                                    Image[] menuImg = imgs[0];
                                                    Sprite menuSpr = sprs[0];
                                                    // toUnsigned turns the signed byte into a short for
                                                    // the option type.
                                                    short optType = GameView.toUnsigned(lblCache[lblPos++]);
                                                    GameView.addMenuItem((Object[]) fontRow[16], id, panels, s,
                                                            itemType, menuLbl, menuSpr, menuImg, optType);
                                                    break;
                                                }
                                                case 1: {
                                                    // Item with a list of choices: a label, a 4-entry
                                                    // sprite table, a count byte, that many label keys,
                                                    // and one icon sprite table per choice.
                                                    int labelKey = GameView.readInt(lblCache, lblPos);
                                                    lblPos += 4;
                                                    String menuLbl = GameView.getItemLabel((Object[]) fontRow[16],
                                                            id, labelKey, s);
                                                    lblPos = GameView.readSpriteTable(lblCache, lblPos, 4, imgs,
                                                            sprs);
                                                    Image[] menuImg = imgs[0];
                                                    Sprite menuSpr = sprs[0];
                                                    int optionCount = lblCache[lblPos++];
                                                    String[] itemLabels = new String[optionCount];
                                                    for (int k = 0; k < optionCount; k++) {
                                                        int itemKey = GameView.readInt(lblCache, lblPos);
                                                        lblPos += 4;
                                                        itemLabels[k] = GameView.getItemLabel(
                                                                (Object[]) fontRow[16], id, itemKey, s);
                                                    }
                                                    lblPos = GameView.readSpriteTable(lblCache, lblPos,
                                                            optionCount, imgs, sprs);
                                                    Image[] iconImg = imgs[0];
                                                    Sprite iconSpr = sprs[0];
                                                    short optType = GameView.toUnsigned(lblCache[lblPos++]);
                                                    GameView.addMenuItemPair((Object[]) fontRow[16], id, panels, s,
                                                            menuLbl, menuSpr, menuImg, itemLabels, iconSpr,
                                                            iconImg, optType);
                                                    break;
                                                }
                                                case 2: {
                                                    // slider
                                                    int labelKey = GameView.readInt(lblCache, lblPos);
                                                    lblPos += 4;
                                                    String menuLbl = GameView.getItemLabel((Object[]) fontRow[16],
                                                            id, labelKey, s);
                                                    lblPos = GameView.readSpriteTable(lblCache, lblPos, 4, imgs,
                                                            sprs);
                                                    Image[] sliderImg = imgs[0];
                                                    Sprite sliderSpr = sprs[0];
                                                    int firstSetting = lblCache[lblPos++] & 0xFF;
                                                    int secondSetting = lblCache[lblPos++] & 0xFF;
                                                    short optType = GameView.toUnsigned(lblCache[lblPos++]);
                                                    GameView.addMenuItemCounter((Object[]) fontRow[16], id, panels, s,
                                                            menuLbl, sliderSpr, sliderImg, firstSetting,
                                                            secondSetting, optType);
                                                    break;
                                                }
                                                case 3: {
                                                    // skipped item
                                                    lblPos += 9;
                                                    lblPos = GameView.readSpriteTable(lblCache, lblPos, 3, imgs,
                                                            sprs);
                                                    lblPos += 2;
                                                    break;
                                                }
                                                case 4: {
                                                    int labelKey = GameView.readInt(lblCache, lblPos);
                                                    lblPos += 4;
                                                    String menuLbl = GameView.getItemLabel((Object[]) fontRow[16],
                                                            id, labelKey, s);
                                                    lblPos = GameView.readSpriteTable(lblCache, lblPos, 1, imgs,
                                                            sprs);
                                                    Image[] menuImg = imgs[0];
                                                    Sprite menuSpr = sprs[0];
                                                    // Added as a type 1 item with option type -1 unless
                                                    // it has no sprite, no image and an empty label; a
                                                    // null label is still added.
                                                    if (menuSpr != null || menuImg != null || menuLbl == null
                                                            || menuLbl.length() != 0) {
                                                        GameView.addMenuItem((Object[]) fontRow[16], id, panels, s,
                                                                1, menuLbl, menuSpr, menuImg, -1);
                                                    } else {
                                                        // empty item: drop it and reuse its index
                                                        numItems--;
                                                        s--;
                                                        break;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        // After phase 1 and layout the first item is selected, and
                                        // the panel is stored in the slot 15 cache under the node
                                        // id.
                                        GameView.initMenuOptions((Object[]) fontRow[16], id, panels, 1);
                                        GameView.layoutMenu((Object[]) fontRow[16], id, panels);
                                        GameScene.selectMenuItem(panels, 0);
                                        ((Object[][]) fontRow[15])[id] = panels;
                                        // The collected key/value pairs are stored per node in
                                        // slot 12 and are looked up later when a menu option is
                                        // chosen.
                                        if (vec.size() > 0) {
                                            short[] pairs = new short[vec.size()];
                                            for (int q = 0; q < vec.size(); q++) {
                                                pairs[q] = (short) ((Integer) vec.elementAt(q)).intValue();
                                            }
                                            ((short[][]) fontRow[12])[id] = pairs;
                                        }
                                    }
                                }
                                // next processing step
                                ((int[]) layer[10])[8]++;
                                // The do-while runs at least one item per tick and stops once 50
                                // ms have passed or every item is done.
                                elapsed = (int) (System.currentTimeMillis() - startTime);
                            } while (((int[]) layer[10])[8] < ((int[]) layer[10])[7] && elapsed < 50);
                            // continue in the next tick
                            break;
                        }
                    } else {
                        // leave the current state and prepare the cache for the target state
                        byte currentScene = ((int[]) layer[10])[0] != -1
                                ? ((byte[]) layer[8])[((int[]) layer[10])[0]] : (byte) -1;
                        byte targetScene = ((byte[]) layer[8])[((int[]) layer[10])[1]];

                        // exit current state if needed
                        if (((int[]) layer[10])[0] != -1) {
                            if (currentScene != -1) {
                                if (currentScene != targetScene && !GameView.isSceneAvailable(currentScene, targetScene)) {
                                    GameView.unloadSceneAssets((Object[]) layer[16], currentScene, targetScene);
                                    int pos = ((byte[]) layer[8]).length;
                                    while (--pos >= 0) {
                                        if (((byte[]) layer[8])[pos] == currentScene && GameView.isIndexValid(layer, pos)) {
                                            GameView.releaseTileGroup(layer, pos);
                                        }
                                    }
                                }
                            } else {
                                if (GameView.isIndexValid(layer, ((int[]) layer[10])[0])) {
                                    GameView.releaseTileGroup(layer, ((int[]) layer[10])[0]);
                                }
                            }
                            // The panel, tile and branch references of the node being left are
                            // dropped.
                            layer[11] = null;
                            layer[3] = null;
                            layer[4] = null;
                            GameView.resetSoftKeys();
                        }

                        ((int[]) layer[10])[9] = 0;
                        if (targetScene != -1 && targetScene != currentScene) {
                            // enter new state and collect the panels to build
                            if (!GameView.isSceneAvailable(targetScene, currentScene)) {
                                ((int[]) layer[10])[9] = GameView.getSceneSlotCount((Object[]) layer[16], targetScene);
                            }
                            // Two passes, one to count and one to fill, list every node of the
                            // target scene that is valid and has no cached panel yet.
                            int count = 0;
                            int n = 0;
                            while (n < ((byte[]) layer[8]).length) {
                                if (((byte[]) layer[8])[n] == targetScene && GameView.isIndexValid(layer, n)
                                        && ((Object[][]) layer[15])[n] == null) {
                                    count++;
                                }
                                n++;
                            }
                            layer[6] = new short[count];
                            int pos = 0;
                            n = 0;
                            while (n < ((byte[]) layer[8]).length) {
                                if (((byte[]) layer[8])[n] == targetScene && GameView.isIndexValid(layer, n)
                                        && ((Object[][]) layer[15])[n] == null) {
                                    ((short[]) layer[6])[pos++] = (short) n;
                                }
                                n++;
                            }
                        } else {
                            // Same scene or no scene: only the target node itself is built, and
                            // only if it is valid and not cached.
                            int single = ((int[]) layer[10])[1];
                            if (GameView.isIndexValid(layer, single) && ((Object[][]) layer[15])[single] == null) {
                                layer[6] = new short[]{(short) single};
                            } else {
                                layer[6] = new short[0];
                            }
                        }

                        int timeout = GameView.getSceneDelay(((int[]) layer[10])[1]);
                        ((int[]) layer[10])[10] = timeout;

                        // Total build items, for example 2 assets + 1 delay + 3 panels = 6.
                        int total = ((int[]) layer[10])[9] + ((int[]) layer[10])[10]
                                + ((short[]) layer[6]).length;
                        ((int[]) layer[10])[7] = total;

                        ((int[]) layer[10])[11] = 75;
                        // With any work to do, build mode starts and the switch waits; with none,
                        // the node is switched in this pass.
                        if (((int[]) layer[10])[7] > 0) {
                            GameView.closeApp((Object[]) layer[16], true);
                            ((int[]) layer[10])[8] = 0;
                            ((boolean[]) layer[0])[2] = true;
                            ((boolean[]) layer[0])[3] = false;
                            GameView.resetSoftKeys();
                            // build the cache in the next ticks
                            break;
                        }
                    }
                    // switch to the target state
                    int origin = ((int[]) layer[10])[0];
                    int target = ((int[]) layer[10])[1];

                    ((int[]) layer[10])[0] = target;

                    ((int[]) layer[10])[1] = -1;

                    // Searches slot 5 downward, below the stored position, for the new current
                    // node and stores where it was found; if it is not found, the position is left
                    // unchanged.
                    int pos = ((int[]) layer[10])[6];
                    while (--pos >= 0) {
                        if (((short[]) layer[5])[pos] == ((int[]) layer[10])[0]) {
                            ((int[]) layer[10])[6] = pos;
                            break;
                        }
                    }

                    // load layer resources
                    int current = ((int[]) layer[10])[0];
                    if (current < ((int[]) layer[10])[2]) {
                        // menu panel from cache
                        layer[11] = ((Object[][]) layer[15])[current];

                        // Flag 0 forces the first item; otherwise the selection saved in slot 9 on
                        // each update is restored.
                        if (((boolean[]) layer[0])[0]) {
                            GameScene.selectMenuItem((Object[]) layer[11], 0);
                        } else {
                            int selected = ((byte[]) layer[9])[((int[]) layer[10])[0]] & 0xFF;
                            GameScene.selectMenuItem((Object[]) layer[11], selected);
                        }
                        GameView.initMenuOptions((Object[]) layer[16], current, (Object[]) layer[11], 2);

                        GameScene.resetMenu((Object[]) layer[11]);

                        GameView.initMenuOptions((Object[]) layer[16], current, (Object[]) layer[11], 3);
                        ((boolean[]) layer[0])[1] = GameView.isModalScene(current);
                    } else {
                        if (current < ((int[]) layer[10])[2] + ((int[]) layer[10])[4]) {
                            // frames from cache or load them
                            if (((short[][]) layer[13])[current - ((int[]) layer[10])[3]] == null) {
                                GameView.readSceneTiles(layer, current);
                            }
                            layer[3] = ((short[][]) layer[13])[current - ((int[]) layer[10])[3]];
                            ((boolean[]) layer[0])[1] = GameView.isModalScene(current);
                        } else {
                            // pairs from cache or load them
                            if (((short[][]) layer[14])[current - ((int[]) layer[10])[5]] == null) {
                                // Branch pairs are read on first use and stay cached in slot 14.
                                GameView.readSceneFrames(layer, current);
                            }
                            layer[4] = ((short[][]) layer[14])[current - ((int[]) layer[10])[5]];
                            ((boolean[]) layer[0])[1] = false;
                        }
                    }
                    GameView.enterScene((Object[]) layer[16], origin, ((int[]) layer[10])[0],
                            (Object[]) layer[11]);

                    // follow the branch chosen by the condition
                    if ((short[]) layer[4] != null) {
                        if (GameView.checkCondition((Object[]) layer[16], ((int[]) layer[10])[0])) {
                            GameView.selectTile(layer, ((short[]) layer[4])[0]);
                            continue;
                        }
                        GameView.selectTile(layer, ((short[]) layer[4])[1]);
                        continue;
                    }
                }
            } else {
                // regular update with the input
                int next = GameView.updateScene((Object[]) layer[16], ((int[]) layer[10])[0], deltaMs);

                GameView.selectTile(layer, next);

                if ((Object[]) layer[11] != null) {
                    int[] result = GameScene.updateMenu((Object[]) layer[11], deltaMs);

                    // save selected option
                    ((byte[]) layer[9])[((int[]) layer[10])[0]] = (byte) ((int[]) ((Object[]) layer[11])[15])[42];

                    // dispatch menu result if any
                    if (result != null) {
                        // Result kind 1 jumps to the node given in result[1]; kind 0 is an option
                        // looked up in this node's key/value pairs.
                        if (result[0] == 1) {
                            GameView.selectTile(layer, result[1]);
                        } else if (result[0] == 0) {
                            int option = result[1];
                            int matched = 0;
                            short[] actions;
                            if ((actions = ((short[][]) layer[12])[((int[]) layer[10])[0]]) != null) {
                                int index = 0;
                                // The whole list is walked, and every pair whose key matches calls
                                // selectTile, not just the first.
                                while (index < actions.length) {
                                    int key = actions[index++];
                                    int frame = actions[index++];
                                    if (key == result[1]) {
                                        GameView.selectTile(layer, frame);
                                        matched = 1;
                                    }
                                }
                            }
                            // When no pair matched and the option's soft-key value is 2, -3 is
                            // passed to selectTile.
                            if (matched == 0 && GameView.getSoftKeyValue(option) == 2) {
                                GameView.selectTile(layer, -3);
                            }
                        }
                    }
                }
            }
            // Stays -1 once it has reached -1.
            if (progress != -1) {
                progress = GameView.getProgressPercent(activeScreen);
            }
        } catch (Exception ex) {
            System.out.println("*** logic Exception ***");
            ex.printStackTrace();
        }
    }

    /**
     * Reads the soft-key label table once: a signed count byte, then 10-byte records holding a
     * type byte, a 4-byte key, 4 skipped bytes and a mode byte. A count of zero or less reads no
     * records.
     */
    private void loadImages() {
        if (imagesLoaded) {
            return;
        }
        int pos = 0;

        byte[] labelData = GameView.readResource(1441800); // r22 #8
        int count = labelData[pos++];
        while (count > 0) {
            byte type = labelData[pos++];
            int key = GameView.readInt(labelData, pos);
            pos += 4;
            // the image id is skipped: soft keys are drawn as text only
            pos += 4;
            byte mode = labelData[pos++];
            GameView.putSoftKeyEntry(type, key, mode);
            --count;
        }
        imagesLoaded = true;
    }

    /**
     * Draws one of four things: the loading bar for its first half, the screen's progress for the
     * second half, the build progress bar while a build runs, or the scene with its menu panel.
     * Exceptions are printed, not thrown.
     */
    public final void render(Graphics g) {
        try {
            if (loading) {
                // loadSteps is set to 6 in the same tick that sets loading, so the divisor is
                // nonzero here.
                drawProgress(g, loadStep * 50 / loadSteps);
                return;
            }
            if (activeScreen != null) {
                if (progress != -1) {
                    drawProgress(g, 50 + progress / 2);
                    return;
                }
                Object[] lvl;
                if (((boolean[]) (lvl = activeScreen)[0])[2]) {
                    GameView.drawProgressBar((Object[]) lvl[16], g, GameView.getProgressPercent(lvl));
                    return;
                }
                GameView.paintScene((Object[]) lvl[16], ((int[]) lvl[10])[0], g);
                // The panel is painted after the scene so that it appears on top of it.
                if ((Object[]) lvl[11] != null) {
                    GameView.paintDialog((Object[]) lvl[16], ((int[]) lvl[10])[0], g, (Object[]) lvl[11]);
                }
            }
        } catch (Exception ex) {
            System.out.println("*** render Exception ***");
            ex.printStackTrace();
        }
    }

    /**
     * type: 0 press, 1 release, 2 repeat, 3 soft-key command (keyCode is then the command id).
     * GameView.handleKey runs the menu keys and the per-node key handling.
     */
    public final void onKey(int keyCode, int type) {
        // Keys are dropped while loading and while a node build is running, so a node whose panels
        // are still being built gets no input.
        try {
            if (loading) {
                return;
            }
            Object[] screen;
            if (activeScreen != null && !((boolean[]) (screen = activeScreen)[0])[2]) {
                GameView.handleKey(screen, keyCode, type);
            }
        } catch (Exception ex) {
            System.out.println("*** keyEventOccurred Exception ***");
            ex.printStackTrace();
        }
    }

    /**
     * type: 0 press, 2 drag, 1 release.
     */
    public final void onPointer(int x, int y, int type) {
        // The event goes first to the menu panel, if there is one, and then to the scene for the
        // current node; the same event is given to both.
        try {
            if (loading) {
                return;
            }
            Object[] screen;
            if (activeScreen != null && !((boolean[]) (screen = activeScreen)[0])[2]) {
                if ((Object[]) screen[11] != null) {
                    GameScene.menuPointer((Object[]) screen[11], x, y, type);
                }
                if ((Object[]) screen[16] != null) {
                    GameView.pointerScene((Object[]) screen[16], ((int[]) screen[10])[0], x, y, type);
                }
            }
        } catch (Exception ex) {
            System.out.println("*** pointerEventOccurred Exception ***");
            ex.printStackTrace();
        }
    }

    /**
     * 0 paused or hidden, 1 resumed, 2 first init done, 3 destroyed, 5 trial time expired.
     */
    public final void notifyState(int state) {
        // State 0 goes to handleCommand, state 1 to checkMenuRequest and also clears the scroll
        // direction, and state 5 to requestSkip; the other states have no effect here.
        if (loading) {
            return;
        }
        if (activeScreen != null) {
            if (state == 0) {
                GameView.handleCommand((Object[]) activeScreen[16]);
                return;
            }
            if (state == 1) {
                GameView.checkMenuRequest((Object[]) activeScreen[16]);
                GameScene.scrollDirection = 0;
                return;
            }
            if (state == 5) {
                GameView.requestSkip((Object[]) activeScreen[16]);
            }
        }
    }

    /**
     * Switches the language (GameView calls it on a language change): drops the built menus so
     * the current node is entered again, and reloads the soft-key labels.
     */
    public final void setLanguage(int language) {
        // Only a screen that is fully loaded is reset. Every menu node below the slot 2 bound is
        // released; if no change is pending, the current node becomes the target and the current
        // node is set to -1, so the exit step is skipped. For example, current 4 with no target
        // ends as current -1, target 4.
        if (ready) {
            Object[] lvl = mainScreen;
            int idx;
            idx = ((int[]) lvl[10])[2];
            while (--idx >= 0) {
                GameView.releaseTileGroup(lvl, idx);
            }
            if (((int[]) lvl[10])[1] == -1) {
                ((int[]) lvl[10])[1] = ((int[]) lvl[10])[0];
            }
            ((int[]) lvl[10])[0] = -1;
            // Clearing the build flag makes the next tick start a fresh build for the target node.
            lvl[11] = null;
            ((boolean[]) lvl[0])[2] = false;
        }
        GameView.setLanguage(language);
        // Labels are read again after GameView has switched language, even before loading is done.
        imagesLoaded = false;
        loadImages();
    }

    /**
     * Scales a bar laid out for a 176 x 208 screen: half the screen width, 8/208 of the content
     * height but at least 5, centred, with the fill inset by 2 pixels. At 240 x 320 the bar is 120
     * x 12 at (60, 154), and 50 percent fills (120 - 4) * 50 / 100 = 58 pixels.
     */
    private static void drawProgress(Graphics g, int progress) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
        int barWidth = 88 * GameView.getScreenWidth() / 176;
        int barHeight = 8 * GameView.getContentHeight() / 208;
        if (barHeight < 5) {
            barHeight = 5;
        }
        int startX = (GameView.getScreenWidth() - barWidth) >> 1;
        int startY = (GameView.getContentHeight() - barHeight) >> 1;
        int wProgress = (barWidth - 4) * progress / 100;
        g.setColor(0);
        g.drawRect(startX, startY, barWidth - 1, barHeight - 1);
        g.fillRect(startX + 2, startY + 2, wProgress, barHeight - 4);
    }
}
