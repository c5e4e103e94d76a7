/*
 * Static level-select screen showing a 5-column by 18-row grid, which makes 90 levels numbered
 * row*5+col. loadSprites must run for types 0, 1 and 2 before paint, update or handlePointer.
 * reset then computes the panel geometry and texts. handleKey and handlePointer move the cursor,
 * or set pendingKey, which update turns into a result code. paint scrolls the grid to keep the
 * cursor row visible and records the cursor position that handlePointer hit-tests against. One
 * mark flag per level is saved and loaded as booleans.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PuzzleBoard {
  /**
   * Tracks every sprite made by createSprite so that releaseSprites can release it; the cell
   * sprites loaded by type 0 are not added here.
   */
  private static Vector loadedSprites;
  private static int panelHeight;
  private static int panelTop;
  private static int panelLeft;
  private static int panelWidth;
  private static Sprite cursorSprite;
  private static Sprite selectorSprite;
  private static Sprite lockSprite;
  private static Sprite markSprite;
  private static Sprite[] arrowSprites;
  private static Sprite[] cellSprites;
  private static String titleText;
  private static String hintText;
  private static int cursorCol;
  private static int cursorRow;
  private static int scroll;
  private static int cursorX;
  private static int cursorY;
  /**
   * -1 means no pending key; update consumes the value and resets it to -1.
   */
  private static int pendingKey = -1;

  public static int currentLevel;

  /**
   * Type 0 loads the cell sprites, 1 the cursor, selector, lock and mark, and 2 the four arrows;
   * any other type loads nothing.
   */
  public static void loadSprites(int type) {
     if (type == 0) {
       int[] ids;
       // Ten ids; paint indexes this array by row/2, which for rows 0 to 17 gives 0 to 8.
       PuzzleBoard.cellSprites = new Sprite[(ids = new int[] { 131211, 131302, 131303, 131307, 131304, 131306, 131301, 131305, 131296,
        -1 }).length];
       for (int i = 0; i < ids.length; i++) {
         PuzzleBoard.cellSprites[i] = new Sprite(Sprite.loadFrame(ids[i]), true);
      }
    } else if (type == 1) {
      PuzzleBoard.cursorSprite = createSprite(131418);
      PuzzleBoard.selectorSprite = createSprite(131432);
      PuzzleBoard.lockSprite = createSprite(131210);
      PuzzleBoard.markSprite = createSprite(131209);
    } else if (type == 2) {
      PuzzleBoard.arrowSprites = new Sprite[4];
      PuzzleBoard.arrowSprites[0] = createSprite(131100);
      PuzzleBoard.arrowSprites[1] = createSprite(131102);
      PuzzleBoard.arrowSprites[2] = createSprite(131094);
      PuzzleBoard.arrowSprites[3] = createSprite(131097);
    }
  }
  
  /**
   * Releases the tracked sprites, then drops every sprite reference; the cell sprites are dropped
   * without a release call.
   */
  public static void releaseSprites() {
     if (PuzzleBoard.loadedSprites != null) {
      for (int i = 0; i < PuzzleBoard.loadedSprites.size(); i++) {
        ((Sprite)PuzzleBoard.loadedSprites.elementAt(i)).release();
      }
      PuzzleBoard.loadedSprites = null;
    }
     PuzzleBoard.cursorSprite = null;
     PuzzleBoard.selectorSprite = null;
     PuzzleBoard.arrowSprites = null;
     PuzzleBoard.lockSprite = null;
     PuzzleBoard.markSprite = null;
     PuzzleBoard.cellSprites = null;
  }
  
  /**
   * Event 3 stores the raw key as pending. Event 0 maps the key to a digit: 4 and 6 move the
   * column within 0 to 4, 2 and 8 move the row within 0 to 17, and 5 queues 0 as a select. Other
   * events are ignored.
   */
  public static void handleKey(int key, int event) {
     if (event == 3) PuzzleBoard.pendingKey = key;
     if (event == 0) {
      switch (GameView.mapKeyToDigit(key)) {
        case '6': 
           if (cursorCol < 4) cursorCol++;
          break;
        case '4': 
           if (cursorCol > 0) cursorCol--;
          break;
        case '8': 
           if (cursorRow < 17) cursorRow++;
          break;
        case '5': 
           PuzzleBoard.pendingKey = 0;
          break;
        case '2': 
           if (cursorRow > 0) cursorRow--;
          break;
      }
      
    }
  }
  
  /**
   * Hit tests use cursorX and cursorY as recorded by the last paint, with the arrows offset by
   * half the cursor size just as paint draws them. An arrow is tested even when paint hid it; the
   * bounds checks keep the cursor inside the grid.
   */
  public static void handlePointer(int x, int y, int event) {
     if (event == 0) {
       int cw = cursorSprite.getWidth();
       int ch = cursorSprite.getHeight();
      if (hitSprite(x, y, arrowSprites[0], cursorX - (cw >> 1), cursorY)) {
         if (cursorCol > 0) cursorCol--;
      } else if (hitSprite(x, y, arrowSprites[1], cursorX + (cw >> 1), cursorY)) {
         if (cursorCol < 4) cursorCol++;
      } else if (hitSprite(x, y, arrowSprites[2], cursorX, cursorY - (ch >> 1))) {
         if (cursorRow > 0) cursorRow--;
      } else if (hitSprite(x, y, arrowSprites[3], cursorX, cursorY + (ch >> 1))) {
         if (cursorRow < 17) cursorRow++;
      } else if (GameScene.intersects(x, y, 1, 1, cursorX - (cw >> 1), cursorY - (ch >> 1), cw, ch)) {
        PuzzleBoard.pendingKey = 0;
      }
      
      // Zeroes the stored cursor position, so a second press before the next paint is tested
      // around the origin.
      PuzzleBoard.cursorX = (PuzzleBoard.cursorY = 0);
    }
  }
  
  public static void reset(boolean resetScroll) {
    // With hudHeight 40, panelHeight is the content height minus 30, panelTop 30, panelLeft 10, and
    // panelWidth the screen width minus 20.
    panelHeight = GameView.getContentHeight() - (GameView.hudHeight >> 1) - (GameView.hudHeight >> 2);
     panelTop = (GameView.hudHeight >> 1) + (GameView.hudHeight >> 2);
     panelLeft = GameView.hudHeight >> 2;
     panelWidth = GameView.getScreenWidth() - (panelLeft << 1);
     titleText = GameView.getString(115);
     hintText = GameView.getString(120);
     // Passing false keeps the cursor and scroll on the previously chosen level.
     if (resetScroll) {
      cursorCol = 0;
      cursorRow = 0;
      scroll = 0;
    }
    GameView.setSoftKey(0, 0);
    GameView.setSoftKey(5, 0);
     // Drops any key left over from before the reset.
     pendingKey = -1;
  }
  
  /**
   * currentLevel is recomputed on each call; row 3, column 2 gives 17. A pending 0 returns -2 and
   * a pending 5 returns -3. Any other pending value is discarded, the sprites animate, and the
   * method returns -1.
   */
  public static int update(int deltaMs) {
    currentLevel = cursorRow * 5 + cursorCol;
     if (PuzzleBoard.pendingKey != -1) {
       int key = PuzzleBoard.pendingKey;
      PuzzleBoard.pendingKey = -1;
       if (key == 0) {
         return -2;
      } else if (key == 5) {
         return -3;
      }
    }
    selectorSprite.update(deltaMs);
    arrowSprites[0].update(deltaMs);
    arrowSprites[1].update(deltaMs);
     arrowSprites[2].update(deltaMs);
    arrowSprites[3].update(deltaMs);
     return -1;
  }

  public static void paint(Graphics g) {
     GameView.drawStarGrid(g, 0, panelLeft, panelTop, panelWidth, panelHeight);
    GameView.drawLabelScroll(g, titleText, panelLeft + 4, panelTop - (GameView.hudHeight >> 1), panelWidth - 8, GameView.hudHeight);
     // The grid area is the panel minus the frame border, and half a HUD height more at the top.
     int contentX = panelLeft + (GameView.frameWidth >> 1);
    int textY = panelTop + (GameView.frameHeight >> 1) + (GameView.hudHeight >> 1);
    int availW = panelWidth - GameView.frameWidth;
    int availH = panelHeight - GameView.frameHeight - (GameView.hudHeight >> 1);
     Object[] fontFrame = GameScene.textFont;
    int labelTop = textY;
    // One font line above the grid is kept for the hint text.
    textY += Sprite.getFontHeight(fontFrame);
    availH -= Sprite.getFontHeight(fontFrame);
    int cw = cursorSprite.getWidth();
    int ch = cursorSprite.getHeight();
     int[] colX;
    // The cell size is the gap between the first two of the five column positions. With availH 200
    // and cellSize 36, 5 rows fit, and the spare 20 pixels put gridTop 10 below textY.
    int cellSize = (colX = GameView.splitEvenly(5, availW))[1] - colX[0];
     int visibleRows = availH / cellSize;
    int gridTop = textY + (availH - visibleRows * cellSize >> 1);
    // Shows the level number counted from 1, centred between the label top and the grid top.
    GameScene.drawText(g, fontFrame, GameView.formatMessage(hintText, new String[] { "" + (currentLevel + 1) }), contentX + (availW >> 1), labelTop + (gridTop - labelTop >> 1), Graphics.VCENTER | Graphics.HCENTER);
     int halfCell = cellSize >> 1;
    // Keeps the cursor row on screen. With 5 visible rows, cursorRow 7 and scroll 2, the test 2 <=
    // 7-5 sets scroll to 3, so rows 3 to 7 are shown.
    if (scroll > cursorRow) {
      scroll = cursorRow;
     } else if (scroll <= cursorRow - visibleRows) {
      scroll = cursorRow - visibleRows + 1;
     }
     // Counts the rows actually drawn, so that the first visible row lands at gridTop.
     int shownRow = 0;
    for (int i = 0; i < 18; i++) {
       if (i >= scroll && i < scroll + visibleRows) {
         for (int j = 0; j < 5; j++) {
          cursorSprite.draw(g, contentX + colX[j], gridTop + halfCell + shownRow * cellSize);
          cellSprites[i / 2].draw(g, contentX + colX[j], gridTop + halfCell + shownRow * cellSize);
           // Each pair of rows shares one chapter, i/2. With maxChapter 3, rows 0 to 3 are open
           // and rows from 4 on show the lock. A locked cell never shows its mark.
           if (i / 2 >= GameView.maxChapter - 1) {
            lockSprite.draw(g, contentX + colX[j], gridTop + halfCell + shownRow * cellSize);
          } else if (marked[i * 5 + j]) {
            markSprite.draw(g, contentX + colX[j], gridTop + halfCell + shownRow * cellSize);
          }
        }
        shownRow++;
      }
    }
    // Stored for handlePointer, so pointer hits follow the last painted layout.
    cursorX = contentX + colX[cursorCol];
    cursorY = gridTop + halfCell + (cursorRow - scroll) * cellSize;
    selectorSprite.draw(g, cursorX, cursorY);
     // Arrows appear only on the sides where the cursor can still move.
     if (cursorCol > 0) {
      arrowSprites[0].draw(g, cursorX - (cw >> 1), cursorY);
    }
     if (cursorCol < 4) {
      arrowSprites[1].draw(g, cursorX + (cw >> 1), cursorY);
    }
     if (cursorRow > 0) {
      arrowSprites[2].draw(g, cursorX, cursorY - (ch >> 1));
    }
     if (cursorRow < 17) {
      arrowSprites[3].draw(g, cursorX, cursorY + (ch >> 1));
    }
  }
  /**
   * One flag per level, indexed row*5+col; 90 = 18 rows times 5 columns.
   */
  public static boolean[] marked = new boolean[90];
  
  /**
   * 90 consecutive values, as many entries as marked has.
   */
  public static final int[] cellCodes = { 65659, 65660, 65661, 65662, 65663, 65664, 65665, 65666, 65667, 65668, 65669, 65670, 
    65671, 65672, 65673, 65674, 65675, 65676, 65677, 65678, 65679, 65680, 65681, 65682, 65683, 65684, 65685, 
    65686, 65687, 65688, 65689, 65690, 65691, 65692, 65693, 65694, 65695, 65696, 65697, 65698, 65699, 65700, 
    65701, 65702, 65703, 65704, 65705, 65706, 65707, 65708, 65709, 65710, 65711, 65712, 65713, 65714, 65715, 
    65716, 65717, 65718, 65719, 65720, 65721, 65722, 65723, 65724, 65725, 65726, 65727, 65728, 65729, 65730, 
    65731, 65732, 65733, 65734, 65735, 65736, 65737, 65738, 65739, 65740, 65741, 65742, 65743, 65744, 65745, 
    65746, 65747, 65748 };
  
  /**
   * Replaces the array with an all-false one of the same length.
   */
  public static void clearMarks() { marked = new boolean[marked.length]; }
  
  /**
   * Tests the 1x1 point against the sprite's box centred on cx, cy.
   */
  private static boolean hitSprite(int x, int y, Sprite s, int cx, int cy) { return GameScene.intersects(x, y, 1, 1, cx - (s.getWidth() >> 1), cy - (s.getHeight() >> 1), s.getWidth(), s.getHeight()); }
  
  /**
   * Writes one boolean per level in index order; loadMarks reads the same layout.
   */
  public static void saveMarks(DataOutputStream out) throws IOException {
    for (int i = 0; i < marked.length; i++) {
      out.writeBoolean(marked[i]);
    }
  }
  
  /**
   * A stream shorter than 90 booleans throws EOFException, with the flags read before that point
   * already overwritten.
   */
  public static void loadMarks(DataInputStream in) throws IOException {
    for (int i = 0; i < marked.length; i++) {
      marked[i] = in.readBoolean();
    }
  }
  
  /**
   * Loads the sprite from a one-id array and records it for releaseSprites.
   */
  private static Sprite createSprite(int id) {
    Sprite s = new Sprite(Sprite.loadDataArray(new int[] { id }), true);
     if (loadedSprites == null) loadedSprites = new Vector();
    loadedSprites.addElement(s);
     return s;
  }
}
