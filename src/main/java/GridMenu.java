/*
 * A static 30-cell picker laid out as 5 columns by 6 rows, with only as many rows shown as fit the
 * panel. loadIconGroup is called for steps 0 to 29 to build the sprites, each of which createIcon
 * also records in loadedIcons so release can free them. reset computes the panel rectangle from
 * hudHeight and the screen size. paint then lays out the grid, scrolls it to keep the cursor row
 * visible and stores the cursor's screen centre, which onPointer uses for its hit tests. onKey and
 * onPointer move the cursor or set pendingAction, which update consumes once, returning -2 for
 * select, -3 for back and -1 otherwise.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 5×6 grid icon picker. Handles scrolling, cursor navigation, and key
 * and pointer input.
 */
public final class GridMenu {
    // Grid cell count: 5 columns × 6 rows = 30 items
    public static Sprite[] cellIcons;
    /**
     * paint draws a cell's own icon only when its flag is true and emptyCell otherwise; all flags
     * start false until set or enableAll runs.
     */
    public static boolean[] cellEnabled = new boolean[30];

    /**
     * Both id tables hold 30 entries, the same count as the grid cells.
     */
    public static final int[] nameIds = new int[]{127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 144, 141, 142, 143, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156};
    public static final int[] descriptionIds = new int[]{157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 174, 171, 172, 173, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186};
    // Animation ids of the 30 cell icons
    private static int[] iconIds = new int[]{131413, 131415, 131414, 131430, 131420, 131421, 131422, 131419, 131423, 131424, 131417, 131444, 131433, 131429, 131431, 131434, 131425, 131427, 131426, 131442, 131441, 131443, 131435, 131440, 131436, 131437, 131439, 131438, 131428, 131445};
    /**
     * Row-major cell index, cursorRow * 5 + cursorCol; row 2, column 3 gives 13.
     */
    public static int selectedIndex;
    private static int cursorRow;
    private static int cursorCol;
    /**
     * First grid row shown; paint clamps it so the cursor row stays among the visible rows.
     */
    private static int scrollRow;
    private static int panelLeft;
    private static int panelTop;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Screen centre of the cursor cell as of the last paint; onPointer tests touches against cells
     * placed around it.
     */
    private static int cursorX;
    private static int cursorY;
    private static String title;
    /**
     * -1 means no action waiting; any other value is read and cleared by the next update.
     */
    private static int pendingAction = -1;
    /**
     * Every sprite made by createIcon, kept so release can free them all.
     */
    private static Vector loadedIcons;
    private static Sprite cellFrame;
    public static Sprite emptyCell;
    private static Sprite cursorIcon;
    private static Sprite[] arrowIcons;

    /**
     * Call with 0 first, since only that call allocates cellIcons; every call also loads the icon
     * at step, so values from 30 up throw.
     */
    public static void loadIconGroup(int step) {
        if (step == 0) {
            cellIcons = new Sprite[30];
        } else if (step == 1) {
            cellFrame = createIcon(131418);
            emptyCell = createIcon(131416);
            cursorIcon = createIcon(131432);
        } else if (step == 2) {
            arrowIcons = new Sprite[4];
            arrowIcons[0] = createIcon(131100);
            arrowIcons[1] = createIcon(131102);
            arrowIcons[2] = createIcon(131094);
            arrowIcons[3] = createIcon(131097);
        }
        // Each step loads the icon for cell number step, after any extra sprites that step also
        // loads.
        cellIcons[step] = createIcon(iconIds[step]);
    }

    public static void release() {
        // Frees every sprite createIcon made, then drops all references, so loadIconGroup must
        // start again from step 0 before the next paint.
        if (loadedIcons != null) {
            for (int i = 0; i < loadedIcons.size(); i++) {
                ((Sprite) loadedIcons.elementAt(i)).release();
            }
            loadedIcons = null;
        }
        cellFrame = null;
        emptyCell = null;
        cursorIcon = null;
        arrowIcons = null;
        cellIcons = null;
    }

    /**
     * eventType 3 stores the raw key code, which update treats as select when 0 and back when 5;
     * eventType 0 moves the cursor within columns 0..4 and rows 0..5.
     */
    public static void onKey(int keyCode, int eventType) {
        // The raw key code becomes the action, so only codes 0 and 5 lead to a result in update.
        if (eventType == 3) {
            pendingAction = keyCode;
        }
        if (eventType == 0) {
            // Keys are compared as their digit-key codes, so up, down, left, right and select are
            // the 2, 8, 4, 6 and 5 keys.
            switch (GameView.mapKeyToDigit(keyCode)) {
                case Canvas.KEY_NUM2: // up
                    if (cursorRow > 0) {
                        cursorRow--;
                        return;
                    }
                    return;
                case Canvas.KEY_NUM4: // left
                    if (cursorCol > 0) {
                        cursorCol--;
                        return;
                    }
                    return;
                case Canvas.KEY_NUM5: // select
                    pendingAction = 0;
                    return;
                case Canvas.KEY_NUM6: // right
                    if (cursorCol < 4) {
                        cursorCol++;
                        return;
                    }
                    return;
                case Canvas.KEY_NUM8: // down
                    if (cursorRow < 5) {
                        cursorRow++;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public static void onPointer(int x, int y, int eventType) {
        if (eventType == 0) {
            int cellW = cellFrame.getWidth();
            int cellH = cellFrame.getHeight();
            // The five rectangles are the cells left, right, above and below the cursor cell and
            // the cursor cell itself; with cursorX 100 and cellW 20, x spans 70..90 for left,
            // 90..110 for the centre and 110..130 for right.
            if (GameScene.intersects(x, y, 1, 1, (cursorX - (cellW >> 1)) - cellW, cursorY - (cellH >> 1), cellW, cellH)) {
                if (cursorCol > 0) {
                    cursorCol--;
                }
            } else if (GameScene.intersects(x, y, 1, 1, (cursorX + (cellW >> 1)) + 0, cursorY - (cellH >> 1), cellW, cellH)) {
                if (cursorCol < 4) {
                    cursorCol++;
                }
            } else if (GameScene.intersects(x, y, 1, 1, cursorX - (cellW >> 1), (cursorY - (cellH >> 1)) - cellH, cellW, cellH)) {
                if (cursorRow > 0) {
                    cursorRow--;
                }
            } else if (GameScene.intersects(x, y, 1, 1, cursorX - (cellW >> 1), (cursorY + (cellH >> 1)) + 0, cellW, cellH)) {
                if (cursorRow < 5) {
                    cursorRow++;
                }
            } else if (GameScene.intersects(x, y, 1, 1, cursorX - (cellW >> 1), cursorY - (cellH >> 1), cellW, cellH)) {
                pendingAction = 0;
            }
            // Until the next paint stores them again, further touches are tested around 0,0.
            cursorY = 0;
            cursorX = 0;
        }
    }

    /**
     * With hudHeight 40, panelTop is 30 and panelLeft is 10.
     */
    public static void reset(boolean resetPosition) {
        panelHeight = GameView.getContentHeight() - (GameView.hudHeight >> 1) - (GameView.hudHeight >> 2);
        panelTop = (GameView.hudHeight >> 1) + (GameView.hudHeight >> 2);
        panelLeft = GameView.hudHeight >> 2;
        // The panel is inset by panelLeft on both sides; a 240-pixel screen with hudHeight 40
        // gives width 220.
        panelWidth = GameView.getScreenWidth() - (panelLeft << 1);
        title = GameView.getString(125);
        if (resetPosition) {
            cursorCol = 0;
            cursorRow = 0;
            scrollRow = 0;
        }
        GameView.setSoftKey(0, 0);
        GameView.setSoftKey(5, 0);
        // Clears an action left over from before, so it is not acted on after the reset.
        pendingAction = -1;
    }

    public static void paint(Graphics g) {
        // Updated on every paint, so it always matches the cursor as drawn.
        selectedIndex = (cursorRow * 5) + cursorCol;
        GameView.drawStarGrid(g, 0, panelLeft, panelTop, panelWidth, panelHeight);
        GameView.drawLabelScroll(g, title, panelLeft + 4, panelTop - (GameView.hudHeight >> 1), panelWidth - 8, GameView.hudHeight);
        int gridStartX = panelLeft + (GameView.frameWidth >> 1);
        int rowY = ((panelTop + (GameView.frameHeight >> 1)) + (GameView.hudHeight >> 1));
        int usableWidth = panelWidth - GameView.frameWidth;
        int usableHeight = (panelHeight - GameView.frameHeight) - (GameView.hudHeight >> 1);
        int cellW = cellFrame.getWidth();
        int cellH = cellFrame.getHeight();
        int[] centers = GameView.splitEvenly(5, usableWidth);
        // The column spacing is used for rows as well, so cells sit on a square pitch.
        int spacingX = centers[1] - centers[0];
        // Whole rows that fit; leftover height is split above and below the rows, so usableHeight
        // 250 with spacing 40 gives 6 rows and gridTopY at rowY + 5.
        int visibleRowCount = usableHeight / spacingX;
        int gridTopY = rowY + ((usableHeight - (visibleRowCount * spacingX)) >> 1);
        int halfSpacing = spacingX >> 1;
        // With 4 visible rows, cursorRow 5 and scrollRow 0, the second test holds and scrollRow
        // becomes 2, showing rows 2 to 5.
        if (scrollRow > cursorRow) {
            scrollRow = cursorRow;
        } else if (scrollRow <= cursorRow - visibleRowCount) {
            scrollRow = (cursorRow - visibleRowCount) + 1;
        }
        // Counts drawn rows so the first visible row sits at the top whatever scrollRow is.
        int renderedRow = 0;
        for (int row = 0; row < 6; row++) {
            if (row >= scrollRow && row < scrollRow + visibleRowCount) {
                for (int col = 0; col < 5; col++) {
                    int iconIndex = (row * 5) + col;
                    cellFrame.draw(g, gridStartX + centers[col], gridTopY + halfSpacing + (renderedRow * spacingX));
                    if (cellEnabled[iconIndex]) {
                        cellIcons[iconIndex].draw(g, gridStartX + centers[col], gridTopY + halfSpacing + (renderedRow * spacingX));
                    } else {
                        emptyCell.draw(g, gridStartX + centers[col], gridTopY + halfSpacing + (renderedRow * spacingX));
                    }
                }
                renderedRow++;
            }
        }
        cursorX = gridStartX + centers[cursorCol];
        // Row position is relative to scrollRow, matching the row placement in the loop above.
        cursorY = gridTopY + halfSpacing + ((cursorRow - scrollRow) * spacingX);
        cursorIcon.draw(g, cursorX, cursorY);
        // An arrow is drawn only on a side where the cursor can still move.
        if (cursorCol > 0) {
            arrowIcons[0].draw(g, cursorX - (cellW >> 1), cursorY);
        }
        if (cursorCol < 4) {
            arrowIcons[1].draw(g, cursorX + (cellW >> 1), cursorY);
        }
        if (cursorRow > 0) {
            arrowIcons[2].draw(g, cursorX, cursorY - (cellH >> 1));
        }
        if (cursorRow < 5) {
            arrowIcons[3].draw(g, cursorX, cursorY + (cellH >> 1));
        }
    }

    public static int update(int deltaMs) {
        // An action is consumed once; values other than 0 and 5 are dropped and the animations
        // still advance.
        if (pendingAction != -1) {
            int action = pendingAction;
            pendingAction = -1;
            // Select refreshes selectedIndex before returning, so callers can read it without a
            // paint in between.
            if (action == 0) {
                selectedIndex = (cursorRow * 5) + cursorCol;
                return -2;
            } else if (action == 5) {
                return -3;
            }
        }
        cursorIcon.update(deltaMs);
        arrowIcons[0].update(deltaMs);
        arrowIcons[1].update(deltaMs);
        arrowIcons[2].update(deltaMs);
        arrowIcons[3].update(deltaMs);
        return -1;
    }

    public static void enableAll() {
        for (int i = 0; i < cellEnabled.length; i++) {
            cellEnabled[i] = true;
        }
    }

    private static Sprite createIcon(int animId) {
        // Each call makes a new sprite from the one animation id, even if that id was loaded
        // before.
        Sprite sprite = new Sprite(Sprite.loadDataArray(new int[]{animId}), true);
        if (loadedIcons == null) {
            loadedIcons = new Vector();
        }
        loadedIcons.addElement(sprite);
        return sprite;
    }
}
