import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCDorado extends GameMidlet {

    private Object[] mainScreen;

    private Object[] activeScreen;

    private Object[] pendingScreen;

    private boolean ready;

    private boolean loading;

    private int loadSteps;

    private int loadStep;

    private int progress;

    private boolean imagesLoaded;

    private Object[] normalStyle;

    private Object[] highlightStyle;

    private Object[] selectedStyle;

    public final void handleKey(int keycode) {
        try {
            if (!ready) {
                if (!loading) {
                    loadSteps = 6;
                    loadStep = 0;
                    loading = true;
                    return;
                }
                if (loadStep < loadSteps) {
                    int step = loadStep;
                    switch (step) {
                        case 0: {
                            AnimatedSprite.loadPalettes();
                            break;
                        }
                        case 1: {
                            // load text fonts and glyph sets
                            try {
                                Object[] normalGlyphs;
                                Object[] highlightGlyphs;
                                Object[] selectedGlyphs;
                                Font f1 = Font.getFont(32, 0, 8);
                                Font f2 = Font.getFont(32, 1, 8);
                                Font f3 = Font.getFont(32, 1, 0);
                                Image img1 = GameCanvas.loadImage(65539);
                                Image img2 = GameCanvas.loadImage(65537);
                                Image img3 = img2;
                                normalGlyphs = new Object[10];
                                AnimatedSprite.loadGlyphs(normalGlyphs, img1, GameCanvas.openRecordStream(65540), f1, 0, -1);
                                normalStyle = normalGlyphs;

                                highlightGlyphs = new Object[10];
                                AnimatedSprite.loadGlyphs(highlightGlyphs, img3, GameCanvas.openRecordStream(65538), f2, 16777215, 0);
                                highlightStyle = highlightGlyphs;

                                selectedGlyphs = new Object[10];
                                AnimatedSprite.loadGlyphs(selectedGlyphs, img3, GameCanvas.openRecordStream(65538), f3, 16776960, 0);
                                selectedStyle = selectedGlyphs;

                                Object[] def = selectedGlyphs;
                                Object[] sml = normalGlyphs;
                                Object[] lrg = highlightGlyphs;
                                GameScreen.defaultFont = def;
                                GameScreen.smallFont = sml;
                                GameScreen.largeFont = lrg;
                                GameCanvas.setArgs(highlightStyle);
                            } catch (IOException e) {
                                // continue anyway
                            }
                            break;
                        }
                        case 2: {
                            // create the two digit sprites and measure their heights
                            SpriteSheet[] sheets1 = AnimatedSprite.loadSets(new int[] {65672, 65674, 65673});
                            SpriteSheet[] sheets2 = AnimatedSprite.loadSets(new int[] {65675, 65677, 65676});
                            AnimatedSprite left = new AnimatedSprite(sheets1, true);
                            AnimatedSprite right = new AnimatedSprite(sheets2, true);
                            AnimatedSprite measured = left;
                            GameScreen.leftDigits = left;
                            GameScreen.rightDigits = right;
                            int maxH = 0;
                            GameScreen.gapX = maxH;
                            int n = 0;
                            while (n < measured.getSetCount()) {
                                measured.select(n, -1, true);
                                maxH = Math.max(maxH, measured.getHeight2() + 2);
                                n++;
                            }
                            GameScreen.gapX = maxH;
                            maxH = 0;
                            GameScreen.gapY = maxH;
                            n = 0;
                            while (n < right.getSetCount()) {
                                right.select(n, -1, true);
                                maxH = Math.max(maxH, right.getHeight2() + 2);
                                n++;
                            }
                            GameScreen.gapY = maxH;
                            break;
                        }
                        case 3: {
                            // build the main screen
                            Object[] newLevel = new Object[17];
                            Object[] progressArgs = new Object[14];
                            GameCanvas.loadProgress(progressArgs, DCDorado.this, selectedStyle, normalStyle, highlightStyle);
                            GameCanvas.initLevel(newLevel, 65545, progressArgs);
                            mainScreen = newLevel;
                            break;
                        }
                        case 4: {
                            // load image resources
                            loadImages();
                            break;
                        }
                        case 5: {
                            // process all cached sprite entries
                            for (int c = 0; c < AnimatedSprite.getCacheCount(); c++) {
                                AnimatedSprite.replayCache();
                            }
                            break;
                        }
                    }
                    loadStep++;
                    return;
                }
                // final initialization after loading complete
                ready = true;
                loading = false;
                pendingScreen = mainScreen;
                GameMidlet main = DCDorado.this;
                main.initTimers();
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
            int targetState = keycode;
            Object[] layer = lvl;

            // a pending target state is handled before the regular update
            if (((int[]) lvl[10])[1] != -1) {
                GameMidlet.skipUpdate = true;
                while (((int[]) layer[10])[1] != -1) {
                    if (((boolean[]) layer[0])[2]) {
                        // cache building in progress
                        if (((int[]) layer[10])[8] >= ((int[]) layer[10])[7]) {
                            // entries built, now process the sprite cache
                            if (!((boolean[]) layer[0])[3]) {
                                ((int[]) layer[10])[7] = AnimatedSprite.getCacheCount();
                                if (((int[]) layer[10])[7] > 0) {
                                    ((int[]) layer[10])[8] = 0;
                                    ((boolean[]) layer[0])[3] = true;
                                    break;
                                }
                            }
                            // building done, resume normal play
                            GameCanvas.setPaused((Object[]) layer[16], false);
                            ((boolean[]) layer[0])[2] = false;
                        } else {
                            long startTime = System.currentTimeMillis();
                            int elapsed;
                            // build entries for at most 50 ms per tick
                            do {
                                if (((boolean[]) layer[0])[3]) {
                                    AnimatedSprite.replayCache();
                                } else if (((int[]) layer[10])[8] < ((int[]) layer[10])[9]) {
                                    byte state = ((byte[]) layer[8])[((int[]) layer[10])[1]];
                                    GameCanvas.enterState((Object[]) layer[16], state, ((int[]) layer[10])[8]);
                                } else if (((int[]) layer[10])[8] - ((int[]) layer[10])[9] < ((int[]) layer[10])[10]) {
                                    int j = ((int[]) layer[10])[8] - ((int[]) layer[10])[9];
                                    GameCanvas.handleCue((Object[]) layer[16], ((int[]) layer[10])[1], j);
                                } else {
                                    // build a menu panel and cache it
                                    int index = ((int[]) layer[10])[8] - ((int[]) layer[10])[9]
                                            - ((int[]) layer[10])[10];
                                    short id = ((short[]) layer[6])[index];
                                    Object[] fontRow = layer;

                                    if (GameCanvas.isSelectable((Object[]) layer[16], id)) {
                                        byte[] lblCache = (byte[]) fontRow[7];
                                        int lblPos = ((short[]) fontRow[2])[id];
                                        int numItems = lblCache[lblPos++];
                                        Vector vec = new Vector();
                                        Image[][] imgs = new Image[1][];
                                        AnimatedSprite[] sprs = new AnimatedSprite[1];

                                        byte rt = lblCache[lblPos++];
                                        byte rf = lblCache[lblPos++];

                                        Object[] panels = new Object[32];
                                        GameScreen.initFields(panels);

                                        GameCanvas.applyMenuAction((Object[]) fontRow[16], id, panels, 0);

                                        GameCanvas.layoutOption((Object[]) fontRow[16], id, panels, rt, numItems, rf);

                                        GameCanvas.updateWidgets(panels, lblCache[lblPos++]);
                                        int openSnd = GameCanvas.readInt(lblCache, lblPos);
                                        lblPos += 4;
                                        String openText = GameCanvas.getLabel((Object[]) fontRow[16], id, openSnd, -1);

                                        lblPos = GameCanvas.readImageTable(lblCache, lblPos, 1, imgs, sprs);
                                        Image openImg = imgs[0] == null ? null : imgs[0][0];

                                        AnimatedSprite openSpr = sprs[0];

                                        byte openAlign = lblCache[lblPos++];
                                        if ((openText != null && openText.length() != 0) || openSpr != null
                                                || openImg != null) {
                                            if (openSpr != null) {
                                                GameCanvas.setupButton((Object[]) fontRow[16], panels, openText,
                                                        openSpr, openAlign);
                                            } else {
                                                GameCanvas.addLabel(panels, openText, openImg, openAlign);
                                            }
                                        }

                                        // key/value pairs; 255 marks no value
                                        byte firstKey = lblCache[lblPos++];
                                        int firstValue = lblCache[lblPos++] & 0xFF;
                                        if (firstValue != 255) {
                                            vec.addElement(new Integer(firstKey));
                                            vec.addElement(new Integer(firstValue));
                                        }

                                        GameCanvas.setIntSlot(panels, firstKey, 0);

                                        byte secondKey = lblCache[lblPos++];
                                        int secondValue = lblCache[lblPos++] & 0xFF;
                                        if (secondValue != 255) {
                                            vec.addElement(new Integer(secondKey));
                                            vec.addElement(new Integer(secondValue));
                                        }

                                        GameCanvas.setIntSlot(panels, secondKey, 1);
                                        for (int s = 0; s < numItems; s++) {
                                            byte itemType = lblCache[lblPos++];
                                            switch (itemType) {
                                                case 0: {
                                                    int labelKey = GameCanvas.readInt(lblCache, lblPos);
                                                    lblPos += 4;
                                                    String menuLbl = GameCanvas.getLabel((Object[]) fontRow[16],
                                                            id, labelKey, s);
                                                    lblPos = GameCanvas.readImageTable(lblCache, lblPos, 3, imgs,
                                                            sprs);
                                                    Image[] menuImg = imgs[0];
                                                    AnimatedSprite menuSpr = sprs[0];
                                                    short optType = GameCanvas.unsigned(lblCache[lblPos++]);
                                                    GameCanvas.addOption((Object[]) fontRow[16], id, panels, s,
                                                            itemType, menuLbl, menuSpr, menuImg, optType);
                                                    break;
                                                }
                                                case 1: {
                                                    int labelKey = GameCanvas.readInt(lblCache, lblPos);
                                                    lblPos += 4;
                                                    String menuLbl = GameCanvas.getLabel((Object[]) fontRow[16],
                                                            id, labelKey, s);
                                                    lblPos = GameCanvas.readImageTable(lblCache, lblPos, 4, imgs,
                                                            sprs);
                                                    Image[] menuImg = imgs[0];
                                                    AnimatedSprite menuSpr = sprs[0];
                                                    int optionCount = lblCache[lblPos++];
                                                    String[] itemLabels = new String[optionCount];
                                                    for (int k = 0; k < optionCount; k++) {
                                                        int itemKey = GameCanvas.readInt(lblCache, lblPos);
                                                        lblPos += 4;
                                                        itemLabels[k] = GameCanvas.getLabel(
                                                                (Object[]) fontRow[16], id, itemKey, s);
                                                    }
                                                    lblPos = GameCanvas.readImageTable(lblCache, lblPos,
                                                            optionCount, imgs, sprs);
                                                    Image[] iconImg = imgs[0];
                                                    AnimatedSprite iconSpr = sprs[0];
                                                    short optType = GameCanvas.unsigned(lblCache[lblPos++]);
                                                    GameCanvas.addTwoOption((Object[]) fontRow[16], id, panels, s,
                                                            menuLbl, menuSpr, menuImg, itemLabels, iconSpr,
                                                            iconImg, optType);
                                                    break;
                                                }
                                                case 2: {
                                                    // slider
                                                    int labelKey = GameCanvas.readInt(lblCache, lblPos);
                                                    lblPos += 4;
                                                    String menuLbl = GameCanvas.getLabel((Object[]) fontRow[16],
                                                            id, labelKey, s);
                                                    lblPos = GameCanvas.readImageTable(lblCache, lblPos, 4, imgs,
                                                            sprs);
                                                    Image[] sliderImg = imgs[0];
                                                    AnimatedSprite sliderSpr = sprs[0];
                                                    int firstSetting = lblCache[lblPos++] & 0xFF;
                                                    int secondSetting = lblCache[lblPos++] & 0xFF;
                                                    short optType = GameCanvas.unsigned(lblCache[lblPos++]);
                                                    GameCanvas.addSlider((Object[]) fontRow[16], id, panels, s,
                                                            menuLbl, sliderSpr, sliderImg, firstSetting,
                                                            secondSetting, optType);
                                                    break;
                                                }
                                                case 3: {
                                                    // skipped item
                                                    lblPos += 9;
                                                    lblPos = GameCanvas.readImageTable(lblCache, lblPos, 3, imgs,
                                                            sprs);
                                                    lblPos += 2;
                                                    break;
                                                }
                                                case 4: {
                                                    int labelKey = GameCanvas.readInt(lblCache, lblPos);
                                                    lblPos += 4;
                                                    String menuLbl = GameCanvas.getLabel((Object[]) fontRow[16],
                                                            id, labelKey, s);
                                                    lblPos = GameCanvas.readImageTable(lblCache, lblPos, 1, imgs,
                                                            sprs);
                                                    Image[] menuImg = imgs[0];
                                                    AnimatedSprite menuSpr = sprs[0];
                                                    if (menuSpr != null || menuImg != null || menuLbl == null
                                                            || menuLbl.length() != 0) {
                                                        GameCanvas.addOption((Object[]) fontRow[16], id, panels, s,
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
                                        GameCanvas.applyMenuAction((Object[]) fontRow[16], id, panels, 1);
                                        GameCanvas.layoutPanel((Object[]) fontRow[16], id, panels);
                                        GameScreen.selectItem(panels, 0);
                                        ((Object[][]) fontRow[15])[id] = panels;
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
                                elapsed = (int) (System.currentTimeMillis() - startTime);
                            } while (((int[]) layer[10])[8] < ((int[]) layer[10])[7] && elapsed < 50);
                            // continue in the next tick
                            break;
                        }
                    } else {
                        // leave the current state and prepare the cache for the target state
                        byte idx0 = ((int[]) layer[10])[0] != -1
                                ? ((byte[]) layer[8])[((int[]) layer[10])[0]] : (byte) -1;
                        byte idx1 = ((byte[]) layer[8])[((int[]) layer[10])[1]];

                        // exit current state if needed
                        if (((int[]) layer[10])[0] != -1) {
                            if (idx0 != -1) {
                                if (idx0 != idx1 && !GameCanvas.isVisibleOption(idx0, idx1)) {
                                    GameCanvas.exitState((Object[]) layer[16], idx0, idx1);
                                    int pos = ((byte[]) layer[8]).length;
                                    while (--pos >= 0) {
                                        if (((byte[]) layer[8])[pos] == idx0 && GameCanvas.hasMore(layer, pos)) {
                                            GameCanvas.releaseLayer(layer, pos);
                                        }
                                    }
                                }
                            } else {
                                if (GameCanvas.hasMore(layer, ((int[]) layer[10])[0])) {
                                    GameCanvas.releaseLayer(layer, ((int[]) layer[10])[0]);
                                }
                            }
                            layer[11] = null;
                            layer[3] = null;
                            layer[4] = null;
                            GameCanvas.resetLabels();
                        }

                        ((int[]) layer[10])[9] = 0;
                        if (idx1 != -1 && idx1 != idx0) {
                            // enter new state and collect the panels to build
                            if (!GameCanvas.isVisibleOption(idx1, idx0)) {
                                int entries = GameCanvas.getMenuValue((Object[]) layer[16], idx1);
                                ((int[]) layer[10])[9] = entries;
                            }
                            int count = 0;
                            int n = 0;
                            while (n < ((byte[]) layer[8]).length) {
                                if (((byte[]) layer[8])[n] == idx1 && GameCanvas.hasMore(layer, n)
                                        && ((Object[][]) layer[15])[n] == null) {
                                    count++;
                                }
                                n++;
                            }
                            layer[6] = new short[count];
                            int pos = 0;
                            n = 0;
                            while (n < ((byte[]) layer[8]).length) {
                                if (((byte[]) layer[8])[n] == idx1 && GameCanvas.hasMore(layer, n)
                                        && ((Object[][]) layer[15])[n] == null) {
                                    ((short[]) layer[6])[pos++] = (short) n;
                                }
                                n++;
                            }
                        } else {
                            int single = ((int[]) layer[10])[1];
                            if (GameCanvas.hasMore(layer, single) && ((Object[][]) layer[15])[single] == null) {
                                layer[6] = new short[]{(short) single};
                            } else {
                                layer[6] = new short[0];
                            }
                        }

                        int timeout = GameCanvas.getTimeout(((int[]) layer[10])[1]);
                        ((int[]) layer[10])[10] = timeout;

                        int total = ((int[]) layer[10])[9] + ((int[]) layer[10])[10]
                                + ((short[]) layer[6]).length;
                        ((int[]) layer[10])[7] = total;

                        ((int[]) layer[10])[11] = 75;
                        if (((int[]) layer[10])[7] > 0) {
                            GameCanvas.setPaused((Object[]) layer[16], true);
                            ((int[]) layer[10])[8] = 0;
                            ((boolean[]) layer[0])[2] = true;
                            ((boolean[]) layer[0])[3] = false;
                            GameCanvas.resetLabels();
                            // build the cache in the next ticks
                            break;
                        }
                    }
                    // switch to the target state
                    int origin = ((int[]) layer[10])[0];
                    int target = ((int[]) layer[10])[1];

                    ((int[]) layer[10])[0] = target;

                    ((int[]) layer[10])[1] = -1;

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

                        if (((boolean[]) layer[0])[0]) {
                            GameScreen.selectItem((Object[]) layer[11], 0);
                        } else {
                            int selected = ((byte[]) layer[9])[((int[]) layer[10])[0]] & 0xFF;
                            GameScreen.selectItem((Object[]) layer[11], selected);
                        }
                        GameCanvas.applyMenuAction((Object[]) layer[16], current, (Object[]) layer[11], 2);

                        GameScreen.resetMenu((Object[]) layer[11]);

                        GameCanvas.applyMenuAction((Object[]) layer[16], current, (Object[]) layer[11], 3);
                        ((boolean[]) layer[0])[1] = GameCanvas.acceptsInput(current);
                    } else {
                        if (current < ((int[]) layer[10])[2] + ((int[]) layer[10])[4]) {
                            // frames from cache or load them
                            if (((short[][]) layer[13])[current - ((int[]) layer[10])[3]] == null) {
                                GameCanvas.loadFrames(layer, current);
                            }
                            layer[3] = ((short[][]) layer[13])[current - ((int[]) layer[10])[3]];
                            ((boolean[]) layer[0])[1] = GameCanvas.acceptsInput(current);
                        } else {
                            // pairs from cache or load them
                            if (((short[][]) layer[14])[current - ((int[]) layer[10])[5]] == null) {
                                GameCanvas.loadPairs(layer, current);
                            }
                            layer[4] = ((short[][]) layer[14])[current - ((int[]) layer[10])[5]];
                            ((boolean[]) layer[0])[1] = false;
                        }
                    }
                    GameCanvas.handleCommand((Object[]) layer[16], origin, ((int[]) layer[10])[0],
                            (Object[]) layer[11]);

                    // follow the branch chosen by the condition
                    if ((short[]) layer[4] != null) {
                        if (GameCanvas.checkCondition((Object[]) layer[16], ((int[]) layer[10])[0])) {
                            GameCanvas.handleFrame(layer, ((short[]) layer[4])[0]);
                            continue;
                        }
                        GameCanvas.handleFrame(layer, ((short[]) layer[4])[1]);
                        continue;
                    }
                }
            } else {
                // regular update with the input
                int next = GameCanvas.updateScene((Object[]) layer[16], ((int[]) layer[10])[0], targetState);

                GameCanvas.handleFrame(layer, next);

                if ((Object[]) layer[11] != null) {
                    int[] result = GameScreen.updateMenu((Object[]) layer[11], targetState);

                    // save selected option
                    ((byte[]) layer[9])[((int[]) layer[10])[0]] = (byte) ((int[]) ((Object[]) layer[11])[15])[40];

                    // dispatch menu result if any
                    if (result != null) {
                        if (result[0] == 1) {
                            GameCanvas.handleFrame(layer, result[1]);
                        } else if (result[0] == 0) {
                            int option = result[1];
                            int matched = 0;
                            short[] actions;
                            if ((actions = ((short[][]) layer[12])[((int[]) layer[10])[0]]) != null) {
                                int index = 0;
                                while (index < actions.length) {
                                    int key = actions[index++];
                                    int frame = actions[index++];
                                    if (key == result[1]) {
                                        GameCanvas.handleFrame(layer, frame);
                                        matched = 1;
                                    }
                                }
                            }
                            if (matched == 0 && GameCanvas.getLabelValue(option) == 2) {
                                GameCanvas.handleFrame(layer, -3);
                            }
                        }
                    }
                }
            }
            if (progress != -1) {
                progress = GameCanvas.getProgressPercent(activeScreen);
            }
        } catch (Exception ex) {
            System.out.println("*** logic Exception ***");
            ex.printStackTrace();
        }
    }

    private void loadImages() {
        if (imagesLoaded) {
            return;
        }
        int pos = 0;

        byte[] labelData = GameCanvas.loadResource(327717);
        int count = labelData[pos++];
        while (count > 0) {
            byte type = labelData[pos++];
            int key = GameCanvas.readInt(labelData, pos);
            pos += 4;
            int fileId = GameCanvas.readInt(labelData, pos);
            pos += 4;
            byte mode = labelData[pos++];
            Image loaded = null;
            if (fileId != -1
                    && (loaded = AnimatedSprite.loadImage(fileId, 0, 1024)) == null) {
                loaded = GameCanvas.loadImage(fileId);
            }
            GameCanvas.putLabel(type, key, loaded, mode);
            --count;
        }
        imagesLoaded = true;
    }

    public final void paint(Graphics g) {
        try {
            if (loading) {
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
                    GameCanvas.paintProgress((Object[]) lvl[16], g, GameCanvas.getProgressPercent(lvl));
                    return;
                }
                GameCanvas.paintScene((Object[]) lvl[16], ((int[]) lvl[10])[0], g);
                if ((Object[]) lvl[11] != null) {
                    GameCanvas.paintLayer((Object[]) lvl[16], ((int[]) lvl[10])[0], g, (Object[]) lvl[11]);
                }
            }
        } catch (Exception ex) {
            System.out.println("*** render Exception ***");
            ex.printStackTrace();
        }
    }

    public final void handlePointer(int x, int y) {
        try {
            if (loading) {
                return;
            }
            Object[] screen;
            if (activeScreen != null && !((boolean[]) (screen = activeScreen)[0])[2]) {
                if ((Object[]) screen[11] != null) {
                    GameScreen.handleMenuInput((Object[]) screen[11], x, y);
                }
                if ((Object[]) screen[16] != null) {
                    GameCanvas.handleTouch((Object[]) screen[16], ((int[]) screen[10])[0], x, y);
                }
            }
        } catch (Exception ex) {
            System.out.println("*** keyEventOccurred Exception ***");
            ex.printStackTrace();
        }
    }

    public final void onStateChange(int state) {
        if (loading) {
            return;
        }
        if (activeScreen != null) {
            if (state == 1) {
                GameCanvas.refreshFlags((Object[]) activeScreen[16]);
                GameScreen.moveDirection = 0;
                return;
            }
            if (state == 5) {
                GameCanvas.requestSkip((Object[]) activeScreen[16]);
            }
        }
    }

    public final void restart(int language) {
        if (ready) {
            Object[] lvl = mainScreen;
            int idx;
            idx = ((int[]) lvl[10])[2];
            while (--idx >= 0) {
                GameCanvas.releaseLayer(lvl, idx);
            }
            if (((int[]) lvl[10])[1] == -1) {
                ((int[]) lvl[10])[1] = ((int[]) lvl[10])[0];
            }
            ((int[]) lvl[10])[0] = -1;
            lvl[11] = null;
            ((boolean[]) lvl[0])[2] = false;
        }
        GameCanvas.setLanguage(language);
        imagesLoaded = false;
        loadImages();
    }

    private static void drawProgress(Graphics g, int progress) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameCanvas.canvasWidth(), GameCanvas.canvasHeight());
        int barWidth = 88 * GameCanvas.canvasWidth() / 176;
        int barHeight = 8 * GameCanvas.canvasHeight() / 208;
        if (barHeight < 5) {
            barHeight = 5;
        }
        int startX = (GameCanvas.canvasWidth() - barWidth) >> 1;
        int startY = (GameCanvas.canvasHeight() - barHeight) >> 1;
        int wProgress = (barWidth - 4) * progress / 100;
        g.setColor(0);
        g.drawRect(startX, startY, barWidth - 1, barHeight - 1);
        g.fillRect(startX + 2, startY + 2, wProgress, barHeight - 4);
    }
}
