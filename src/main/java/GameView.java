/*
 * Serves as the one full-screen canvas of a MIDP game and as a static toolkit that the rest of the
 * game calls into. It buffers key events from the system callbacks and replays them to the
 * GameMidlet host through flushInputQueues, and draws the soft-key bar under the host's frame. It
 * also reads packed resource files and per-language strings, drives one music Player and keeps
 * progress in record stores. The scene callbacks (enterScene, updateScene, paintScene, handleKey,
 * loadSceneAssets and others) switch on numeric scene ids and share Object[] state arrays whose
 * slots hold flag, counter, menu and sprite arrays. setHost must create the instance before
 * anything measures the screen, and loadGameData must fill the property, language and index tables
 * before getString, readResource or initGame run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements PlayerListener {

    /**
     * Created once by setHost; nearly every static method reads its width or height, so nothing
     * here works before setHost.
     */
    private static GameView instance;
    private static GameMidlet host;
    /**
     * Hit widths for touches on the bottom bar, computed in paint: a touch left of leftLabelWidth
     * or right of rightLabelWidth fires that side's soft key.
     */
    private static int leftLabelWidth;
    private static int rightLabelWidth;
    /**
     * Set by setFullScreen so the showNotify that follows its setCurrent call returns early
     * instead of calling host.startApp.
     */
    private static boolean skipNextShow;
    /**
     * -1 means no soft key on that side; otherwise the registered key code, forwarded to the host
     * with type 3. The Value fields hold the ordering value that setSoftKey compares.
     */
    private static int leftSoftKey;
    private static String leftSoftKeyText;
    private static int leftSoftKeyValue;
    private static int rightSoftKey;
    private static String rightSoftKeyText;
    private static int rightSoftKeyValue;
    /**
     * Three entries per registered key: the key code maps to its text id, 0x1000000 | code to the
     * label string and 0x3000000 | code to its ordering value (16777216 and 50331648 are those
     * high bits).
     */
    private static Hashtable softKeyCache;
    private static Font font;
    /**
     * True only while updateLayout forces a repaint, so paints the platform requests at other
     * times draw nothing.
     */
    private static boolean painting;
    /**
     * Last measured width and content height; both are 0 until updateLayout runs the first time.
     */
    private static int lastWidth;
    private static int lastHeight;
    /**
     * Height of the bottom soft-key bar: the font height plus 6 from loadGameData, raised by
     * setExtraData and not lowered anywhere here.
     */
    private static int bottomBarHeight;
    /**
     * Set while the screen is taller than wide: key, drag and release input is dropped and paint
     * shows only the wrapped notice.
     */
    private static boolean inMessage;
    private static String[] messageLines;
    /**
     * Key codes currently held, at indices 0..pressedCount; this array grows by one slot when
     * full, while each of the three event queues holds at most five events and drops the rest
     * until flushInputQueues empties it. A count of -1 means empty.
     */
    private static int[] pressedKeys;
    private static int[] pressedQueue;
    private static int pressedCount;
    private static int pressedQueueCount;
    private static int[] releasedQueue;
    private static int releasedQueueCount;
    private static int[] repeatQueue;
    private static int repeatQueueCount;
    private static boolean hasPendingPressed = false;
    private static boolean hasPendingReleased = false;
    private static boolean hasPendingRepeat = false;
    /**
     * Sprite font data; when set, soft-key labels use Sprite text drawing instead of the system
     * font and the bar grows to fit.
     */
    private static Object[] extraData;
    private static final String[] mediaTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
    private static Player currentPlayer;
    /**
     * Id of the track in currentPlayer, -1 when none; setVolume uses it with loopCount to rebuild
     * a closed player.
     */
    private static int playingSoundId;
    /**
     * Volume step; 0 mutes, and the Player level is step * 20, so step 3 gives 60 and step 5 gives
     * 100.
     */
    private static int volume;
    private static int loopCount;
    /**
     * Name of the one pack file cached in resourceBytes; loading a different file replaces it.
     */
    private static String currentResourceName;
    /**
     * Whole pack file: a big-endian int total size at offset 0, the part count at 4, then one
     * start offset per part from 8.
     */
    private static byte[] resourceBytes;
    private static int languageIndex;
    private static String[] languageNames;
    /**
     * Per language: [0] the name listed in the language menus and [1] the label putSoftKeyString
     * shows; languageNames holds the code matched against appProperties[6] and prefixed to
     * resourceIndex keys.
     */
    private static String[][] languageTable;
    /**
     * 24 values filled by loadGameData; getAppProperty takes 1-based numbers.
     */
    private static String[] appProperties;
    /**
     * Per-language overrides of resource ids, keyed by language code followed by the decimal id; a
     * mapped value of -1 means that language has no such resource. Null once a "void" entry is
     * read.
     */
    private static Hashtable resourceIndex;
    /**
     * Once set, writeRecordStore ignores every write whose mode is not 1.
     */
    private static boolean forceSave;
    private static TrialMenu menuState;
    /**
     * Current selection; maxChapter and maxStage mark the furthest unlocked point, which
     * checkCondition 62 advances.
     */
    public static int chapter = 1;
    public static int stage = 1;
    public static int maxChapter = 1;
    public static int maxStage = 1;
    /**
     * Star count per stage, indexed [chapter - 1][stage index]; checkCondition uses the value as
     * an index into a 4-entry total, so values stay 0..3.
     */
    public static byte[][] stars = new byte[10][12];
    public static final int[] levelNameIds = new int[] { 204, 205, 206, 207, 208, 209, 210, 211, 212, 213 };
    public static final int[] chapterNameIds = new int[] { 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226 };
    public static final int[] mapData = new int[] { 3, 5, 6, 3, 0, 3, 3, 13, 6, 3, 9, 19, 3, 14, 16, 3, 36, 8, 3, 1, 2, 3, 2, 12, 3, 7, 13, 0, 52, 0, 0, 54, 0, 0, 50, 0, 0, 56, 0 };
    public static GameScene currentScreen;
    public static int currentScreenId;
    /**
     * Digit key codes that the last seven digits typed in scene 0 must match, oldest first.
     */
    private static int[] cheatSeq = new int[] { 51, 54, 55, 50, 51, 54, 48 };
    public static boolean inMapMode;
    public static boolean cheatActivated;
    private static Sprite[] buttons;
    public static Sprite[] sideButtons;
    public static Sprite backButton;
    public static Sprite titleSprite;
    /**
     * Per action type counts kept by recordAction and saved with the game; achievements and
     * seenFlags use the same 26 types.
     */
    private static int[] actionCounts = new int[26];
    private static boolean[] achievements = new boolean[26];
    /**
     * Action types seen in the current stage; merged into achievements when a stage is won.
     */
    private static boolean[] seenFlags;
    private static int maxCombo;
    private static int comboCount;
    private static int totalActions;
    /**
     * First outcome of each stage, indexed (chapter - 1) * 12 + (stage - 1) over 10 chapters of up
     * to 12 stages: 0 unplayed, 1 won, -1 lost.
     */
    private static byte[] stageResults = new byte[120];
    private static int perfectCount;
    /**
     * Indices into a 3x3 frame sprite set, top-left 0 to bottom-right 8.
     */
    private static int frameTopRight = 2;
    private static int frameCenter = 4;
    private static int frameBottomLeft = 6;
    private static int gridWidth;
    private static int gridHeight;
    /**
     * A quarter of the corner frame size, set in loadSceneAssets scene 4 phase 7 and used to inset
     * dialogs and panels.
     */
    public static int frameWidth;
    public static int frameHeight;
    private static Sprite[][] starSprites;
    public static Sprite[] hudSprites;
    public static int hudHeight;
    private static Sprite[] scoreSprites;
    /**
     * Tween slot pool: freeSlots lists the indices handed out in order, slotUsed counts them, and
     * slotData[i] holds range, duration, curve, direction and elapsed ticks.
     */
    private static int slotCapacity = 8;
    private static int slotUsed;
    private static int[] freeSlots;
    private static int[][] slotData;

    /**
     * Passing false to GameCanvas keeps the key callbacks active, so keys arrive through
     * keyPressed and its siblings. Counts start at -1, the empty marker all four buffers use.
     */
    public GameView() {
        super(false);
        setFullScreenMode(true);
        pressedKeys = new int[5];
        pressedQueue = new int[5];
        releasedQueue = new int[5];
        repeatQueue = new int[5];
        pressedCount = -1;
        pressedQueueCount = -1;
        releasedQueueCount = -1;
        repeatQueueCount = -1;
    }

    /**
     * Only the first call creates the canvas; later calls just swap the host.
     */
    public static void setHost(GameMidlet gameMidlet) {
        if (instance == null) {
            instance = new GameView();
        }
        host = gameMidlet;
    }

    /**
     * Anything thrown by the host is swallowed so a failing resume does not escape into the
     * platform callback.
     */
    protected final void showNotify() {
        if (skipNextShow) {
            skipNextShow = false;
            return;
        }
        try {
            host.startApp();
        } catch (Throwable t) {
        }
    }

    protected final void hideNotify() {
        try {
            host.pauseApp();
        } catch (Throwable t) {
        }
    }

    public static TrialMenu getMenuState() {
        if (menuState == null) {
            menuState = new TrialMenu();
        }
        return menuState;
    }

    /**
     * Only records the event; flushInputQueues later hands it to the host. It goes into the held
     * list, used by flushKeys and releases, and into the pending queue, where a sixth press before
     * a flush is dropped.
     */
    protected final void keyPressed(int keyCode) {
        if (inMessage) {
            return;
        }
        pressedCount++;
        if (pressedCount >= pressedKeys.length) {
            int[] oldKeys = pressedKeys;
            pressedKeys = new int[oldKeys.length + 1];
            System.arraycopy(oldKeys, 0, pressedKeys, 0, oldKeys.length);
        }
        pressedKeys[pressedCount] = keyCode;
        if (pressedQueueCount < 4) {
            pressedQueue[++pressedQueueCount] = keyCode;
        }
        hasPendingPressed = true;
    }

    /**
     * Compacts the held list by shifting later entries over the released code: held [B, A, C] with
     * A released leaves [B, C] and pressedCount 1. The release is then queued like a press.
     */
    protected final void keyReleased(int keyCode) {
        if (inMessage) {
            return;
        }
        int count = 0;
        for (int i = 0; i <= pressedCount; i++) {
            if (pressedKeys[i] == keyCode) {
                count++;
            }
            if (i + count <= pressedCount) {
                pressedKeys[i] = pressedKeys[i + count];
            }
        }
        pressedCount -= count;
        if (releasedQueueCount < 4) {
            releasedQueue[++releasedQueueCount] = keyCode;
        }
        hasPendingReleased = true;
    }

    /**
     * Repeats of codes -6 and -7, which flushInputQueues maps to the soft keys, are not queued.
     */
    protected final void keyRepeated(int keyCode) {
        if (inMessage) {
            return;
        }
        if (keyCode != -6 && keyCode != -7) {
            if (repeatQueueCount < 4) {
                repeatQueue[++repeatQueueCount] = keyCode;
            }
            hasPendingRepeat = true;
        }
    }

    /**
     * A touch below the content area is a soft-key hit sent as type 3 with that side's key code;
     * touches elsewhere go to the host as pointer type 0, while pointerDragged and pointerReleased
     * send types 2 and 1.
     */
    public final void pointerPressed(int x, int y) {
        try {
            flushKeys(3);
            if (inMessage) {
                return;
            }
            // With leftLabelWidth 80 and rightLabelWidth 160, a bar touch at x 50 fires the left
            // key, one at x 200 the right key and one at x 120 nothing.
            if (y > getContentHeight()) {
                boolean leftSide = x < leftLabelWidth;
                boolean rightSide = x > rightLabelWidth;
                if (leftSoftKey != -1 && leftSide) {
                    host.onKey(leftSoftKey, 3);
                } else if (rightSoftKey != -1 && rightSide) {
                    host.onKey(rightSoftKey, 3);
                }
            } else {
                host.onPointer(x, y, 0);
            }
        } catch (Exception e) {
        }
    }

    public final void pointerDragged(int x, int y) {
        if (inMessage) {
            return;
        }
        try {
            host.onPointer(x, y, 2);
        } catch (Exception e) {
        }
    }

    public final void pointerReleased(int x, int y) {
        if (inMessage) {
            return;
        }
        try {
            host.onPointer(x, y, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a player for the track, prefetches it unless already PREFETCHED (state 300), sets
     * loops and the level step * 20, then starts it. Failures are swallowed, so the result can be
     * null or a player that never started; playSound stores it either way.
     */
    private static Player startPlayer(int soundId, int loops, int volumeLevel) {
        Player player = null;
        try {
            player = createPlayer(soundId);
            if (player.getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(loops);
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volumeLevel * 20);
            }
            player.start();
        } catch (Exception e) {
        }
        return player;
    }

    /**
     * Accepts null; close errors are ignored.
     */
    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * Draws only while updateLayout holds painting true. In message mode the wrapped notice is
     * centred on white; otherwise the host renders the frame and the soft-key bar is drawn over
     * its bottom.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            if (inMessage) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                graphics.setColor(0);
                graphics.setFont(font);
                if (messageLines == null) {
                    // Built here at 7/8 of the width only if updateLayout has not already wrapped
                    // it at 5/6.
                    messageLines = wrapText(formatMessage(getString(233), new String[] { getString(50) }), lastWidth - lastWidth / 8, font);
                }
                // Centres the block vertically: 3 lines of height 16 on a 320-high screen start at
                // 160 - 24 = 136.
                int lineY = instance.getHeight() / 2 - messageLines.length * font.getHeight() / 2;
                for (int i = 0; i < messageLines.length; i++) {
                    int lineX = instance.getWidth() / 2 - font.stringWidth(messageLines[i]) / 2;
                    graphics.drawString(messageLines[i], lineX, lineY, 20);
                    lineY += font.getHeight();
                }
                return;
            }
            host.render(graphics);
            int width = instance.getWidth();
            // Labels are bottom-anchored (anchors 36 and 40) two pixels above the bottom of the
            // bar.
            int baseline = getContentHeight() + bottomBarHeight - 2;
            // Opens the clip over content and bar so the labels are not cut by whatever clip
            // host.render left.
            graphics.setClip(0, 0, instance.getWidth(), getContentHeight() + bottomBarHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, getContentHeight(), instance.getWidth(), bottomBarHeight);
            graphics.setFont(font);
            if (leftSoftKey != -1) {
                if (extraData != null) {
                    leftLabelWidth = Sprite.getStringWidth(extraData, leftSoftKeyText);
                    Sprite.drawString(extraData, graphics, leftSoftKeyText, 2, baseline, 36);
                } else {
                    int textY = baseline - 1;
                    leftLabelWidth = font.stringWidth(leftSoftKeyText);
                    // dark outline around the white label
                    graphics.setColor(0);
                    graphics.drawString(leftSoftKeyText, 2, textY, 36);
                    graphics.drawString(leftSoftKeyText, 3, textY - 1, 36);
                    graphics.drawString(leftSoftKeyText, 4, textY, 36);
                    graphics.drawString(leftSoftKeyText, 3, textY + 1, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(leftSoftKeyText, 3, textY, 36);
                }
                // Clamps the left hit width between a third and a half of the screen: width 240
                // with a 30-pixel label gives 80.
                leftLabelWidth = Math.min(leftLabelWidth, instance.getWidth() / 2);
                leftLabelWidth = Math.max(leftLabelWidth, instance.getWidth() / 3);
            }
            if (rightSoftKey != -1) {
                if (extraData != null) {
                    Sprite.drawString(extraData, graphics, rightSoftKeyText, width - 2 - Sprite.getStringWidth(extraData, rightSoftKeyText), baseline, 36);
                } else {
                    int textX = width - 2;
                    int textY = baseline - 1;
                    rightLabelWidth = font.stringWidth(rightSoftKeyText);
                    graphics.setColor(0);
                    graphics.drawString(rightSoftKeyText, textX - 1, textY, 40);
                    graphics.drawString(rightSoftKeyText, textX, textY - 1, 40);
                    graphics.drawString(rightSoftKeyText, textX + 1, textY, 40);
                    graphics.drawString(rightSoftKeyText, textX, textY + 1, 40);
                    graphics.setColor(16777215);
                    graphics.drawString(rightSoftKeyText, textX, textY, 40);
                }
                rightLabelWidth = Math.min(rightLabelWidth, instance.getWidth() / 2);
                // The second clamp lifts the result to twice a third of the width, so on a
                // 240-wide screen rightLabelWidth ends at 160. In the sprite-font branch the label
                // is not measured and only these clamps change the value.
                rightLabelWidth = Math.max(rightLabelWidth, instance.getWidth() / 3 << 1);
            }
        }
    }

    /**
     * Screen height minus the soft-key bar; the area scenes draw in.
     */
    public static int getContentHeight() {
        return instance.getHeight() - bottomBarHeight;
    }

    /**
     * skipNextShow is raised before setCurrent so the show event it causes does not restart the
     * host.
     */
    public static void setFullScreen(boolean fullScreen) {
        instance.setFullScreenMode(true);
        skipNextShow = true;
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    public static void resetSoftKeys() {
        leftSoftKey = -1;
        leftSoftKeyText = null;
        rightSoftKey = -1;
        rightSoftKeyText = null;
    }

    /**
     * -1 gives null; otherwise the whole part is read by readResource and wrapped in memory.
     */
    public static DataInputStream openResourceStream(int resourceId) {
        if (resourceId != -1) {
            return new DataInputStream(new ByteArrayInputStream(readResource(resourceId)));
        }
        return null;
    }

    /**
     * Reads record 1 only, the single record writeRecordStore keeps; a missing store or any error
     * gives null.
     */
    public static byte[] readRecordStore(String name) {
        GameMidlet.skipTimerOnce = true;
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Deletes the store and writes data as its only record, so readRecordStore finds it as record
     * 1 of the fresh store. Null data just deletes. Mode 1 writes even after requestForceSave;
     * other modes are then dropped.
     */
    public static void writeRecordStore(String name, byte[] data, int mode) {
        GameMidlet.skipTimerOnce = true;
        if (forceSave && mode != 1) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps one file cached by name; asking for the cached name returns true without reading. The
     * cache is cleared before reading so a failed load leaves nothing cached, and a missing file
     * returns false, which loadGameData uses to count languages.
     */
    private static boolean loadResource(String resourceName) {
        boolean result = false;
        if (resourceName.equals(currentResourceName)) {
            result = true;
        } else {
            GameMidlet.skipTimerOnce = true;
            currentResourceName = null;
            resourceBytes = null;
            try {
                resourceBytes = new byte[4];
                InputStream stream = instance.getClass().getResourceAsStream(resourceName);
                if (stream != null) {
                    // The first four bytes give the file's total size, header included; the rest
                    // is read into an array of that size from offset 4, looping because one read
                    // may return fewer bytes.
                    stream.read(resourceBytes, 0, 4);
                    int totalSize = readIntAt(0);
                    resourceBytes = new byte[totalSize];
                    int offset = 4;
                    while (offset < totalSize) {
                        offset += stream.read(resourceBytes, offset, totalSize - offset);
                    }
                    stream.close();
                    currentResourceName = resourceName;
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * The index must be below the part count at offset 4. Each part runs from its offset to the
     * next one's and the last to the end of the file: offsets [20, 50, 90] in a 120-byte file give
     * part 1 40 bytes and part 2 30 bytes.
     */
    private static byte[] readResourcePart(int index) {
        int length = resourceBytes.length;
        int partCount = readIntAt(4);
        int startOffset = readIntAt(8 + (index << 2));
        int partLength;
        if (index == partCount - 1) {
            partLength = length - startOffset;
        } else {
            partLength = readIntAt(8 + (index << 2) + 4) - startOffset;
        }
        byte[] result = new byte[partLength];
        System.arraycopy(resourceBytes, startOffset, result, 0, partLength);
        return result;
    }

    /**
     * Big-endian int from the cached file.
     */
    private static int readIntAt(int offset) {
        return (resourceBytes[offset] & 255) << 24 | (resourceBytes[offset + 1] & 255) << 16 | (resourceBytes[offset + 2] & 255) << 8 | resourceBytes[offset + 3] & 255;
    }

    public static void setLanguage(int index) {
        languageIndex = index;
    }

    /**
     * Resource ids carry the file number in the high 16 bits and the part in the low 16, so id
     * 65539 reads part 3 of file "r1". The language override table is consulted first with the
     * current language's code; a mapped -1 returns null.
     */
    public static byte[] readResource(int resourceId) {
        byte[] data = null;
        if (resourceId != -1) {
            int index;
            if (resourceIndex != null) {
                Integer mapped = (Integer) resourceIndex.get(languageNames[languageIndex] + resourceId);
                if (mapped != null) {
                    index = mapped.intValue();
                    if (index == -1) {
                        return null;
                    }
                } else {
                    index = resourceId;
                }
            } else {
                index = resourceId;
            }
            int fileNumber = index >>> 16;
            int partNumber = index & '\uffff';
            String fileName = "r".concat(new StringBuffer().append(fileNumber).toString());
            loadResource(fileName);
            data = readResourcePart(partNumber);
        }
        return data;
    }

    /**
     * Applies the same language lookup, then decodes the part's bytes with Image.createImage; a
     * mapped -1 gives null.
     */
    public static Image loadImage(int resourceId) {
        Image image = null;
        if (resourceId != -1) {
            int index;
            if (resourceIndex != null) {
                Integer mapped = (Integer) resourceIndex.get(languageNames[languageIndex] + resourceId);
                if (mapped != null) {
                    index = mapped.intValue();
                    if (index == -1) {
                        return null;
                    }
                } else {
                    index = resourceId;
                }
            } else {
                index = resourceId;
            }
            byte[] data = readResource(index);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    /**
     * A muted volume or id -1 does nothing. Otherwise the previous player is closed before the new
     * one starts, so one track plays at a time; loops -1 repeats without end.
     */
    public static void playSound(int soundId, int loops) {
        if (volume != 0 && soundId != -1) {
            releasePlayer();
            loopCount = loops;
            currentPlayer = startPlayer(soundId, loops, volume);
            playingSoundId = soundId;
        }
    }

    /**
     * Stops without closing, so the same player can be started again.
     */
    public static void stopSound() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    public static void releasePlayer() {
        closePlayer(currentPlayer);
        playingSoundId = -1;
        currentPlayer = null;
    }

    /**
     * Each track is handed to the platform as "audio/midi" and reports to this canvas's empty
     * playerUpdate; failures give null.
     */
    private static Player createPlayer(int soundId) {
        try {
            byte[] data = readResource(soundId);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            Player player = Manager.createPlayer(stream, mediaTypes[0]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    public static void stopPlayer() {
        closePlayer(null);
    }

    /**
     * Level 0 releases the player; any other level closes the current player so it is rebuilt
     * below at the new level.
     */
    private static void setVolume(int level) {
        volume = level;
        if (level == 0) {
            releasePlayer();
            return;
        }
        closePlayer(currentPlayer);
        if (volume != 0 && currentPlayer != null) {
            try {
                // a closed player has to be created again
                if (currentPlayer.getState() == 0) {
                    currentPlayer = startPlayer(playingSoundId, loopCount, volume);
                    return;
                }
                currentPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turning sound on keeps the current step, or uses step 3 if muted; turning it off sets 0.
     */
    private static void toggleSound(boolean enabled) {
        int level = volume;
        if (enabled) {
            if (level == 0) {
                level = 3;
            }
        } else {
            level = 0;
        }
        setVolume(level);
    }

    /**
     * Drains the queues in the order pressed, released, repeated, so the host sees events on the
     * calling thread. Codes -6 and -7 become the left and right soft keys, sent as type 3 with the
     * stored key code and skipped when that side is empty; other presses go as type 0, releases as
     * 1 and repeats as 2. Soft-key releases are not forwarded.
     */
    public static void flushInputQueues() {
        if (hasPendingPressed) {
            for (int i = 0; i <= pressedQueueCount; i++) {
                flushKeys(3);
                int keyCode = pressedQueue[i];
                if (keyCode == -6) {
                    if (leftSoftKey != -1) {
                        host.onKey(leftSoftKey, 3);
                    }
                } else if (keyCode == -7) {
                    if (rightSoftKey != -1) {
                        host.onKey(rightSoftKey, 3);
                    }
                } else {
                    host.onKey(keyCode, 0);
                }
            }
            hasPendingPressed = false;
            // Resetting the count to -1 empties the queue for the next batch of events.
            pressedQueueCount = -1;
        }
        if (hasPendingReleased) {
            for (int i = 0; i <= releasedQueueCount; i++) {
                int keyCode = releasedQueue[i];
                int count = 0;
                // Releases also clear the code from the held list here, with the same compaction
                // keyReleased uses.
                for (int j = 0; j <= pressedCount; j++) {
                    if (pressedKeys[j] == keyCode) {
                        count++;
                    }
                    if (j + count <= pressedCount) {
                        pressedKeys[j] = pressedKeys[j + count];
                    }
                }
                pressedCount -= count;
                if (keyCode != -6 && keyCode != -7) {
                    host.onKey(keyCode, 1);
                }
            }
            hasPendingReleased = false;
            releasedQueueCount = -1;
        }
        if (hasPendingRepeat) {
            for (int i = 0; i <= repeatQueueCount; i++) {
                int keyCode = repeatQueue[i];
                host.onKey(keyCode, 2);
            }
            hasPendingRepeat = false;
            repeatQueueCount = -1;
        }
    }

    /**
     * Only mode 0 acts: it sends a release (type 1) for every held key and empties the held list.
     */
    public static void flushKeys(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= pressedCount; i++) {
                host.onKey(pressedKeys[i], 1);
            }
            pressedCount = -1;
        }
    }

    /**
     * Digits, '*' and '#' pass through; otherwise the key's game action FIRE, UP, DOWN, LEFT or
     * RIGHT becomes the code of '5', '2', '8', '4' or '6', so handlers can test digits only.
     * Anything else gives 0.
     */
    public static int mapKeyToDigit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            // getGameAction throws for codes the device does not recognise; the catch leaves 0.
            gameAction = instance.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (gameAction != 0) {
            int digit;
            if (gameAction == 8) {
                digit = 53;
            } else if (gameAction == 1) {
                digit = 50;
            } else if (gameAction == 6) {
                digit = 56;
            } else if (gameAction == 2) {
                digit = 52;
            } else if (gameAction == 5) {
                digit = 54;
            } else {
                digit = 0;
            }
            return digit;
        }
        return 0;
    }

    /**
     * On the first call, or whenever width or content height changed, a screen narrower than tall
     * enters message mode: the host is told state 0, its rendering is suppressed and the notice is
     * wrapped at 5/6 of the width. A later change to a wider screen reverses this with state 1.
     */
    public static void updateLayout() {
        if (lastWidth == 0 && lastHeight == 0) {
            lastWidth = instance.getWidth();
            lastHeight = getContentHeight();
            if (lastWidth < lastHeight) {
                host.notifyState(0);
                host.setRenderSuppressed(true);
                String text = formatMessage(getString(233), new String[] { getString(50) });
                messageLines = wrapText(text, lastWidth - lastWidth / 6, font);
                inMessage = true;
            }
        } else if (lastWidth != instance.getWidth() || lastHeight != getContentHeight()) {
            lastWidth = instance.getWidth();
            lastHeight = getContentHeight();
            if (lastWidth < lastHeight) {
                host.notifyState(0);
                host.setRenderSuppressed(true);
                String text = formatMessage(getString(233), new String[] { getString(50) });
                messageLines = wrapText(text, lastWidth - lastWidth / 6, font);
                inMessage = true;
            } else {
                host.notifyState(1);
                host.setRenderSuppressed(false);
                inMessage = false;
            }
        }
        // The flag brackets a synchronous repaint, so paint draws only inside this call.
        painting = true;
        instance.repaint();
        instance.serviceRepaints();
        painting = false;
    }

    public static void requestForceSave() {
        forceSave = true;
    }

    /**
     * Greedy word wrap by pixel width. Each segment between literal backslash-n markers is
     * measured character by character; once the width reaches maxWidth the line is cut at the last
     * space seen, dropping the space, or one character back if there was none. Empty text yields
     * one empty line.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        int startIndex = 0;
        int breakIndex = 0;
        int textLength = text.length();
        Vector lines = new Vector();
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (breakIndex < textLength) {
            breakIndex = text.indexOf("\\n", startIndex);
            if (breakIndex == -1) {
                breakIndex = textLength;
            }
            boolean lineComplete = false;
            while (!lineComplete) {
                int endIndex = startIndex;
                int currentWidth = 0;
                int spaceIndex = -1;
                while (true) {
                    if (currentWidth >= maxWidth || endIndex >= breakIndex) {
                        // A segment that ends within the width closes; endIndex then skips the
                        // marker unless the text has ended.
                        if (endIndex == breakIndex && currentWidth <= maxWidth) {
                            lineComplete = true;
                        } else if (spaceIndex != -1) {
                            // spaceIndex points just past the space, so this cut excludes it and
                            // the increment below starts the next line after it.
                            endIndex = spaceIndex - 1;
                        } else {
                            endIndex--;
                        }
                        lines.addElement(text.substring(startIndex, endIndex));
                        if (!lineComplete || endIndex >= textLength) {
                            if (spaceIndex != -1) {
                                endIndex++;
                            }
                        } else {
                            // skip the two-character "\n" marker
                            endIndex += 2;
                        }
                        startIndex = endIndex;
                        break;
                    }
                    char c = text.charAt(endIndex);
                    currentWidth += font.charWidth(c);
                    if (c == ' ') {
                        spaceIndex = endIndex + 1;
                    }
                    endIndex++;
                }
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * One parameter fills "%U"; several fill "%0U", "%1U" and so on, and only the first occurrence
     * of each token is replaced. "Go %U" with {"north"} gives "Go north". On an exception the
     * message is returned with the replacements made so far.
     */
    public static String formatMessage(String message, String[] params) {
        try {
            if (params.length == 1) {
                message = replaceToken(message, "%U", params[0]);
            } else {
                for (int i = 0; i < params.length; i++) {
                    message = replaceToken(message, "%" + i + "U", params[i]);
                }
            }
        } catch (Exception e) {
        }
        return message;
    }

    private static String replaceToken(String message, String token, String replacement) {
        int index = message.indexOf(token);
        if (index >= 0) {
            return message.substring(0, index).concat(replacement).concat(message.substring(index + token.length()));
        }
        return message;
    }

    /**
     * -1 gives null and -2 an empty string. Other ids name a part of file "l<language>_<high 16
     * bits>" read with readUTF; failures give null. Only one pack file is cached, so alternating
     * strings and resources from different files reloads each file every time.
     */
    public static String getString(int textId) {
        String result = null;
        if (textId == -1) {
            return null;
        }
        if (textId == -2) {
            return "";
        }
        try {
            int fileNumber = textId >>> 16;
            int partNumber = textId & '\uffff';
            String fileName = "l" + languageIndex + "_" + fileNumber;
            loadResource(fileName);
            byte[] data = readResourcePart(partNumber);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            result = stream.readUTF();
            stream.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 1-based: getAppProperty(1) returns appProperties[0].
     */
    public static String getAppProperty(int index) {
        return appProperties[index - 1];
    }

    /**
     * Registers the key's text id, its label looked up now in the current language, and its
     * ordering value; setSoftKey and getSoftKeyValue read them back, so a language change needs
     * the entries registered again.
     */
    public static void putSoftKeyEntry(int keyCode, int textId, int index) {
        softKeyCache.put(new Integer(keyCode), new Integer(textId));
        softKeyCache.put(new Integer(16777216 | keyCode), getString(textId));
        softKeyCache.put(new Integer(50331648 | keyCode), new Integer(index));
    }

    /**
     * Relabels the entry under key code 0 and any side currently showing key code 0.
     */
    private static void putSoftKeyString(String text) {
        softKeyCache.put(new Integer(16777216), text);
        if (leftSoftKey == 0) {
            leftSoftKeyText = text;
        }
        if (rightSoftKey == 0) {
            rightSoftKeyText = text;
        }
    }

    /**
     * keyCode must have been registered with putSoftKeyEntry; otherwise unboxing the missing entry
     * throws NullPointerException.
     */
    public static int getSoftKeyValue(int keyCode) {
        return ((Integer) softKeyCache.get(new Integer(50331648 | keyCode))).intValue();
    }

    /**
     * Position 1 puts the key on the left, position 0 chooses by value and any other position puts
     * it on the right. With position 0, values 0 and 1 claim the left: a lower value than the
     * current left key pushes that key right. Higher values take the right when it is free or when
     * they beat the right key's value, which then moves left; otherwise they go left.
     */
    public static void setSoftKey(int keyCode, int position) {
        String text = (String) softKeyCache.get(new Integer(16777216 | keyCode));
        int value = ((Integer) softKeyCache.get(new Integer(50331648 | keyCode))).intValue();
        boolean swap = true;
        int swapKey = -1;
        if (position == 0) {
            if (value == 0 || value == 1) {
                if (leftSoftKey != -1) {
                    if (value < leftSoftKeyValue) {
                        swapKey = leftSoftKey;
                    } else {
                        swap = false;
                    }
                }
            } else if (rightSoftKey != -1) {
                if (value > rightSoftKeyValue) {
                    swapKey = rightSoftKey;
                    swap = false;
                }
            } else {
                swap = false;
            }
            // Both sides are cleared before the displaced key is placed again, so a key already on
            // the other side is dropped. Example: left holds value 1 and a value-0 key arrives;
            // the old key is re-set at position 3, the right side, and the new one takes the left.
            if (swapKey != -1) {
                resetSoftKeys();
                if (swap) {
                    setSoftKey(swapKey, 3);
                } else {
                    setSoftKey(swapKey, 1);
                }
            }
        } else if (position != 1) {
            swap = false;
        }
        if (swap) {
            leftSoftKey = keyCode;
            leftSoftKeyText = text;
            leftSoftKeyValue = value;
        } else {
            rightSoftKey = keyCode;
            rightSoftKeyText = text;
            rightSoftKeyValue = value;
        }
    }

    /**
     * Picks a text id from the last row of the table by the number in appProperties[21]; a
     * one-character string counts as no text, and no text returns "".
     */
    public static String getHintText(int hintType) {
        String resourceText = null;
        int[][] textResources = new int[][] { { -1, -2, -2, -2, -2 }, { -1, -2, -2, -2, -1 }, { -1, 234, -2, 235, 236 } };
        String propertyValue = appProperties[21];
        if (propertyValue != null) {
            int parsedValue = Integer.parseInt(propertyValue);
            if ((resourceText = getString(textResources[2][parsedValue])) != null && resourceText.length() == 1) {
                resourceText = null;
            }
        }
        if (resourceText != null) {
            return resourceText;
        }
        return "";
    }

    /**
     * The bar grows to the sprite font height plus 4 if that is taller, and is not shrunk when the
     * data is cleared.
     */
    public static void setExtraData(Object[] data) {
        extraData = data;
        if (extraData != null) {
            int height = Sprite.getFontHeight(extraData) + 2 + 2;
            if (height > bottomBarHeight) {
                bottomBarHeight = height;
            }
        }
    }

    /**
     * Starts a stage's tracking: combo counters and seen types clear, while saved totals stay.
     */
    public static void resetStats() {
        maxCombo = 0;
        comboCount = 0;
        seenFlags = new boolean[26];
    }

    public static void finishCombo() {
        if (maxCombo < comboCount) {
            maxCombo = comboCount;
        }
        comboCount = 0;
    }

    /**
     * actionCounts grows only when a type's threshold holds: type 6 needs a nonzero value, type 9
     * at least 5 and type 8 at most 0. The combo, seen flag and total count every call, so
     * recordAction(9, 3) marks type 9 seen without counting it.
     */
    public static void recordAction(int actionType, int value) {
        if (actionType != 6 || value != 0) {
            if (actionType != 9 || value >= 5) {
                if (actionType != 8 || value <= 0) {
                    actionCounts[actionType]++;
                }
            }
        }
        comboCount++;
        seenFlags[actionType] = true;
        totalActions++;
    }

    /**
     * Counts values whose thousands are at most 40: 40999 counts, 41000 does not.
     */
    public static void countPerfect(int value) {
        if (value / 1000 <= 40) {
            perfectCount++;
        }
    }

    /**
     * Standard chapters open with an intro stage titled by string 227, so their stage s uses
     * chapterNameIds[s - 2]; chapter 1 uses [s - 1] and chapter 10 has the single title 230.
     */
    public static String getStageTitle(int chapter, int stage) {
        if (!isStandardChapter(chapter)) {
            if (chapter == 10) {
                return getString(230);
            }
            return getString(chapterNameIds[stage - 1]);
        }
        if (stage == 1) {
            return getString(227);
        }
        return getString(chapterNameIds[stage - 2]);
    }

    /**
     * Sets default flags and counters, loads saved progress and settings, then resets the tween
     * slots and task queue. [2][0] is the 3800 ms countdown scene 33 spends, [2][1] the playing
     * track (-1 none) and [2][3] the language (-1 until chosen, which checkCondition 52 tests).
     */
    public static void initGame(Object[] gameState, DCDorado dcDorado, Object[] titleFont, Object[] stageFont, Object[] textFont) {
        gameState[1] = new boolean[18];
        gameState[2] = new int[11];
        ((boolean[]) gameState[1])[2] = true;
        ((boolean[]) gameState[1])[3] = false;
        ((boolean[]) gameState[1])[4] = false;
        ((boolean[]) gameState[1])[6] = false;
        ((boolean[]) gameState[1])[7] = true;
        ((int[]) gameState[2])[0] = 3800;
        ((int[]) gameState[2])[1] = -1;
        ((int[]) gameState[2])[3] = -1;
        ((boolean[]) gameState[1])[13] = false;
        gameState[11] = dcDorado;
        GameScreen.titleFont = titleFont;
        GameScreen.stageFont = stageFont;
        GameScreen.textFont = textFont;
        boolean hasLink = appProperties[4] != null;
        ((boolean[]) gameState[1])[12] = hasLink;
        gameState[15] = getMenuState();
        int menuResult = ((TrialMenu) gameState[15]).hasLink ? 4 : 2;
        ((boolean[]) gameState[1])[13] = menuResult == 4;
        try {
            Object[] fontData = new Object[10];
            // A plain proportional medium system font turned into glyph data in slot 6, used as
            // the menu font of scenes 7 and 8.
            Sprite.loadGlyphs(fontData, null, null, Font.getFont(32, 0, 8), 0, -1);
            gameState[6] = fontData;
        } catch (IOException e) {
        }
        byte[] data;
        // Fields are read in exactly the order saveGameData writes them, after skipping the
        // leading byte. A short or damaged record stops at the failing read, keeping what was read
        // and the defaults for the rest.
        if ((data = readRecordStore("gamedata")) != null) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                stream.read();
                ((boolean[]) gameState[1])[2] = stream.readBoolean();
                ((boolean[]) gameState[1])[3] = stream.readBoolean();
                ((boolean[]) gameState[1])[6] = stream.readBoolean();
                chapter = stream.readInt();
                maxChapter = stream.readInt();
                stage = stream.readInt();
                maxStage = stream.readInt();
                for (int i = 0; i < stars.length; i++) {
                    stream.read(stars[i]);
                }
                for (int i = 0; i < GridMenu.cellEnabled.length; i++) {
                    GridMenu.cellEnabled[i] = stream.readBoolean();
                }
                for (int i = 0; i < achievements.length; i++) {
                    achievements[i] = stream.readBoolean();
                }
                for (int i = 0; i < actionCounts.length; i++) {
                    actionCounts[i] = stream.readInt();
                }
                for (int i = 0; i < stageResults.length; i++) {
                    stageResults[i] = stream.readByte();
                }
                perfectCount = stream.readInt();
                totalActions = stream.readInt();
                GameScreen.messageShown = stream.readBoolean();
                GameScreen.tutorialShown = stream.readBoolean();
                for (int i = 0; i < GameScreen.hintsShown.length; i++) {
                    GameScreen.hintsShown[i] = stream.readBoolean();
                }
                for (int i = 0; i < GameScreen.tipsShown.length; i++) {
                    GameScreen.tipsShown[i] = stream.readBoolean();
                }
                PuzzleBoard.loadMarks(stream);
                ((boolean[]) gameState[1])[7] = stream.readBoolean();
            } catch (IOException e) {
            }
        }
        ((int[]) gameState[2])[1] = -1;
        // A preset language property fixes the language chosen in loadGameData; with only one
        // language it is 0, otherwise -1 remains for checkCondition 52 to report. Saved settings
        // override both.
        if (appProperties[6] != null) {
            ((int[]) gameState[2])[3] = languageIndex;
        } else if (languageTable.length == 1) {
            ((int[]) gameState[2])[3] = 0;
        }
        byte[] settings;
        // Settings bytes: 0 language, 1 volume step, 3 the flag kept in [1][10]; the layout
        // matches saveSettings.
        if ((settings = readRecordStore("settings")) != null) {
            ((int[]) gameState[2])[3] = settings[0];
            ((DCDorado) gameState[11]).setLanguage(((int[]) gameState[2])[3]);
            setVolume(settings[1]);
            ((boolean[]) gameState[1])[10] = settings[3] == 1;
        }
        initSlots();
        // A fresh task queue of 30 nodes, the count enterScene clears on every scene change.
        TaskQueue.nodes = new TaskNode[30];
        TaskQueue.head = -1;
    }

    /**
     * Resets the pool: all 8 indices free in order and no slot data.
     */
    private static void initSlots() {
        slotUsed = 0;
        freeSlots = new int[slotCapacity];
        for (int i = 0; i < slotCapacity; i++) {
            freeSlots[i] = i;
        }
        slotData = new int[slotCapacity][];
    }

    /**
     * A negative slotIndex takes the next free index, returning -1 when all 8 are handed out; a
     * non-negative one reuses that slot. New data starts at elapsed 0, and ascending false makes
     * getSlotValue count down from range.
     */
    public static int allocSlot(int slotIndex, int range, int duration, boolean ascending, int curveType) {
        int index = slotIndex;
        if (index < 0) {
            if (slotUsed >= slotCapacity) {
                return -1;
            }
            index = freeSlots[slotUsed++];
        }
        slotData[index] = new int[5];
        slotData[index][0] = range;
        slotData[index][1] = duration;
        slotData[index][2] = curveType;
        slotData[index][3] = ascending ? 1 : -1;
        return index;
    }

    /**
     * Curve 0 maps elapsed out of duration onto range through GameScreen.scaleInt; curves 1 and 2
     * feed a phase scaled onto 64 into Sprite.sine and scale the result from 32768 onto range,
     * curve 1 shifting the phase by 64 and subtracting from range. A descending slot returns range
     * minus the value; any other curve gives 0 before that step.
     */
    public static int getSlotValue(int slotIndex) {
        int result = 0;
        int elapsed = slotData[slotIndex][4];
        switch (slotData[slotIndex][2]) {
            case 0:
                result = GameScreen.scaleInt(elapsed, slotData[slotIndex][1], slotData[slotIndex][0]);
                break;
            case 1:
                int halfCircle = GameScreen.scaleInt(elapsed, slotData[slotIndex][1], 64);
                int sinValue = Sprite.sine(halfCircle + 64 << 8);
                int scaledSin = GameScreen.scaleInt(sinValue, 32768, slotData[slotIndex][0]);
                result = slotData[slotIndex][0] - scaledSin;
                break;
            case 2:
                int scaledTime = GameScreen.scaleInt(elapsed, slotData[slotIndex][1], 64);
                int sinResult = Sprite.sine(scaledTime << 8);
                result = GameScreen.scaleInt(sinResult, 32768, slotData[slotIndex][0]);
                break;
        }
        return slotData[slotIndex][3] > 0 ? result : slotData[slotIndex][0] - result;
    }

    /**
     * One tick per call, stopping at duration so the value holds its end point.
     */
    public static void advanceSlot(int slotIndex) {
        if (slotData[slotIndex][4] < slotData[slotIndex][1]) {
            slotData[slotIndex][4]++;
        }
    }

    public static boolean isSlotDone(int slotIndex) {
        return slotData[slotIndex][4] >= slotData[slotIndex][1];
    }

    /**
     * Chapter 1 has 10 stages, chapter 9 has 12, chapter 10 has 1 and the rest 11, which matches
     * the items checkOptionVisible shows in stage list 65537.
     */
    public static int getStageCount(int chapter) {
        if (chapter == 1) {
            return 10;
        }
        if (chapter == 9) {
            return 12;
        }
        if (chapter == 10) {
            return 1;
        }
        return 11;
    }

    /**
     * Chapters 1 and 10 have no intro stage; everywhere else playable stages start at stage 2.
     */
    public static boolean isStandardChapter(int chapter) {
        return chapter != 1 && chapter != 10;
    }

    /**
     * Zero-based stage index that skips a standard chapter's intro stage: chapter 3 stage 2 and
     * chapter 1 stage 1 both give 0.
     */
    public static int getStageIndex(int chapter, int stage) {
        if (isStandardChapter(chapter)) {
            return stage - 2;
        }
        return stage - 1;
    }

    /**
     * Each entry is a 4-byte image id and a type byte. If any type is 2 or 3 the whole list
     * becomes one Sprite in sprites[0]; otherwise images[0] gets one image per entry, type 0
     * through loadImage, type 1 through Sprite.loadImage and other types null. With every id -1
     * both outputs stay null. Returns the offset after count * 5 bytes.
     */
    public static int readSpriteTable(byte[] data, int offset, int count, Image[][] images, Sprite[] sprites) {
        int pos = offset;
        images[0] = null;
        sprites[0] = null;
        int[] imageIds = new int[count];
        byte[] types = new byte[count];
        boolean hasAny = false;
        boolean hasComplex = false;
        for (int i = 0; i < count; i++) {
            imageIds[i] = readInt(data, pos);
            pos += 4;
            hasAny |= imageIds[i] != -1;
            types[i] = data[pos++];
            hasComplex |= types[i] == 2 || types[i] == 3;
        }
        if (hasAny) {
            if (hasComplex) {
                sprites[0] = new Sprite(Sprite.loadDataArray(imageIds), true);
            } else {
                images[0] = new Image[count];
                for (int i = 0; i < count; i++) {
                    Image img = null;
                    if (types[i] == 0) {
                        img = loadImage(imageIds[i]);
                    } else if (types[i] == 1) {
                        img = Sprite.loadImage(imageIds[i], 0, 1024);
                    }
                    images[0][i] = img;
                }
            }
        }
        return pos;
    }

    /**
     * Big-endian; the first byte's sign bits are shifted out, so it needs no mask.
     */
    public static int readInt(byte[] data, int offset) {
        int pos = offset;
        return data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | (data[pos] & 255);
    }

    /**
     * Unsigned byte with 255 kept as the -1 marker: byte -56 gives 200, byte -1 gives -1.
     */
    public static short toUnsigned(byte value) {
        short result = (short) (value & 255);
        if (result == 255) {
            return -1;
        }
        return result;
    }

    /**
     * Scenes 7, 8, 33 and 34 report false; all others true.
     */
    public static boolean isModalScene(int sceneId) {
        switch (sceneId) {
            case 7:
            case 8:
            case 33:
            case 34:
                return false;
            default:
                return true;
        }
    }

    /**
     * Raises flag [1][8] when game scene 41 or 51 has finished, which updateScene turns into a
     * jump, and clears the remembered track so the next updateSoundTrack starts its track again.
     */
    public static final void checkMenuRequest(Object[] gameState) {
        boolean requested = (currentScreenId == 41 || currentScreenId == 51) && currentScreen.isFinished();
        ((boolean[]) gameState[1])[8] = requested;
        ((int[]) gameState[2])[1] = -1;
    }

    /**
     * Scene 37 initialises the ad banner and scenes 38, 39, 40, 43 and 44 rebuild the trial
     * screens; 34, 35, 36, 42 and 45 do neither. The current screen, if any, is then paused.
     */
    public static final void handleCommand(Object[] gameState) {
        if (currentScreenId != 34 && currentScreenId != 35 && currentScreenId != 45 && currentScreenId != 42 && currentScreenId != 36) {
            if (currentScreenId == 37) {
                AdBanner.init();
            } else if (currentScreenId == 40 || currentScreenId == 38 || currentScreenId == 43 || currentScreenId == 44 || currentScreenId == 39) {
                ((TrialMenu) gameState[15]).buildScreens();
            }
        }
        if (currentScreen != null) {
            currentScreen.onPause();
        }
    }

    /**
     * Advances timers and the active scene by elapsed milliseconds; -1 means stay and other
     * results name transitions for the caller. Sprite.currentTick moves one step per 20 ms with
     * the rest carried: remainder 0 and elapsed 45 give 2 ticks and remainder 5.
     */
    public static final int updateScene(Object[] gameState, int sceneId, int elapsed) {
        Sprite.tickRemainder += elapsed;
        Sprite.currentTick += Sprite.tickRemainder / 20;
        Sprite.tickRemainder %= 20;
        if (!inMapMode) {
            GameMidlet.skipTimerOnce = true;
        }
        // A skip raised by requestSkip consumes this frame and returns 0.
        if (((boolean[]) gameState[1])[15]) {
            ((boolean[]) gameState[1])[15] = false;
            return 0;
        }
        // Flag [1][8] from checkMenuRequest: a finished game screen returns 14 or 25, otherwise
        // the music is re-checked.
        if (((boolean[]) gameState[1])[8]) {
            ((boolean[]) gameState[1])[8] = false;
            if (currentScreenId == 41 && currentScreen.isFinished()) {
                return 14;
            }
            if (currentScreenId == 51 && currentScreen.isFinished()) {
                return 25;
            }
            updateSoundTrack(gameState, sceneId);
        }
        Sprite.elapsedMs += elapsed;
        if (gameState[5] != null) {
            GameScreen.updateMenu((Object[]) gameState[5], elapsed);
        }
        switch (sceneId) {
            // Ends with -2 when the sprite in slot 8 finishes or the countdown from initGame runs
            // out; a touch or confirm key zeroes the countdown so the next update ends the scene.
            case 33:
                ((Sprite) gameState[8]).update(elapsed);
                ((int[]) gameState[2])[0] = ((int[]) gameState[2])[0] - elapsed;
                if (!((Sprite) gameState[8]).isFinished() && ((int[]) gameState[2])[0] >= 0) {
                    break;
                }
                if (((Sprite) gameState[8]).isFinished()) {
                    System.out.println("finished!");
                }
                return -2;
            // Waits out the 5000 ms that enterScene sets.
            case 34:
                ((int[]) gameState[2])[0] = ((int[]) gameState[2])[0] - elapsed;
                if (((int[]) gameState[2])[0] < 0) {
                    return -2;
                }
                break;
            // AdBanner scenes. With no link URLs the scene ends with result 2. Otherwise
            // AdBanner.page picks the menu: 0 and up a content page, -1 the footer row, -2 the
            // header row. A page change resets that menu first; on a selection, page -2 returns to
            // the saved page, -1 ends with 2, the row equal to AdBanner.rowHeight follows the
            // page's link and other rows end with 2.
            case 35:
            case 36:
            case 37:
            case 42:
            case 45: {
                GameMidlet.skipTimerOnce = true;
                int outcome = 0;
                AdBanner.elapsed += elapsed;
                int result;
                if (AdBanner.linkUrls.length == 0) {
                    result = 2;
                } else {
                    Object[] page = null;
                    if (AdBanner.page >= 0) {
                        page = AdBanner.pages[AdBanner.page];
                    } else if (AdBanner.page == -1) {
                        page = AdBanner.footerRow;
                    } else if (AdBanner.page == -2) {
                        page = AdBanner.headerRow;
                    }
                    if (AdBanner.currentMenu != null && AdBanner.currentMenu == page) {
                        int[] selection = GameScreen.updateMenu(AdBanner.currentMenu, elapsed);
                        if (selection != null) {
                            if (AdBanner.shownPage < 0) {
                                if (AdBanner.shownPage == -2) {
                                    AdBanner.page = AdBanner.savedPage;
                                } else {
                                    outcome = 2;
                                }
                            } else if (selection[1] == AdBanner.rowHeight) {
                                // A "nolink" page shows the header row and remembers the page to
                                // return to; a URL the midlet cannot open shows the footer row; an
                                // opened URL ends with 1.
                                if ((AdBanner.adLinkSource = AdBanner.linkUrls[AdBanner.shownPage]).equals("nolink")) {
                                    AdBanner.savedPage = AdBanner.shownPage;
                                    AdBanner.page = -2;
                                } else if (GameMidlet.requestUrl(AdBanner.adLinkSource)) {
                                    outcome = 1;
                                } else {
                                    AdBanner.page = -1;
                                }
                            } else {
                                outcome = 2;
                            }
                        }
                    } else {
                        AdBanner.shownPage = AdBanner.page;
                        AdBanner.currentMenu = page;
                        GameScreen.resetMenu(page);
                    }
                    // Ending clears the banner's pages, rows, arrows and the soft keys.
                    if (outcome != 0) {
                        AdBanner.shownPage = 0;
                        AdBanner.page = 0;
                        resetSoftKeys();
                        AdBanner.currentMenu = null;
                        AdBanner.pages = null;
                        AdBanner.footerRow = null;
                        AdBanner.headerRow = null;
                        AdBanner.leftArrow = null;
                        AdBanner.rightArrow = null;
                    }
                    result = outcome;
                }
                // Flag [1][9] records that a link was opened; enterScene and updateSoundTrack use
                // it to leave the music alone around scene 37.
                if (result != 0) {
                    ((boolean[]) gameState[1])[9] = result == 1;
                    return -3;
                }
                break;
            }
            case 38:
            case 39:
            case 40:
            case 43:
            case 44: {
                // Trial menu result 4 is kept in flag [1][13]; scene 40 ends with -3 and the
                // others with -2.
                int result = ((TrialMenu) gameState[15]).update(elapsed);
                if (result != 0) {
                    ((boolean[]) gameState[1])[13] = result == 4;
                    if (sceneId == 40) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            // Game screen: 1 leads to 14 and 300 to 16. Result 2 finishes the stage; for stages
            // other than a standard chapter's intro the first outcome is stored, e.g. chapter 2
            // stage 3 at index 14, and a win merges the stage's seen action types into
            // achievements.
            case 41: {
                int result = currentScreen.update(elapsed);
                if (result == 1) {
                    return 14;
                }
                if (result == 300) {
                    return 16;
                }
                if (result == 2) {
                    if (!isStandardChapter(chapter) || stage > 1) {
                        boolean won = GameScreen.stageCleared;
                        int resultIndex = (chapter - 1) * 12 + (stage - 1);
                        if (stageResults[resultIndex] == 0) {
                            stageResults[resultIndex] = (byte) (won ? 1 : -1);
                        }
                        if (won) {
                            for (int i = 0; i < achievements.length; i++) {
                                achievements[i] |= seenFlags[i];
                            }
                        }
                    }
                    return -2;
                }
                break;
            }
            case 46: {
                int result = LevelMenu.update(elapsed);
                if (result == -3) {
                    return 7;
                }
                if (result == -2) {
                    return 8;
                }
                break;
            }
            case 47: {
                int result = LevelMenu.update(elapsed);
                if (result == -3) {
                    return 10;
                }
                if (result == -2) {
                    return 11;
                }
                break;
            }
            case 48: {
                int result = GridMenu.update(elapsed);
                if (result == -2) {
                    return 33;
                }
                if (result == -3) {
                    return 32;
                }
                break;
            }
            case 49: {
                int result = GameScreen.updateStory(elapsed);
                if (result != -1) {
                    return result;
                }
                break;
            }
            // Puzzle board: -2 clears GameScreen.globalState and resumes the screen before going
            // to 23.
            case 50: {
                int result = PuzzleBoard.update(elapsed);
                if (result == -2) {
                    GameScreen.globalState = -1;
                    currentScreen.onResume();
                    return 23;
                }
                if (result == -3) {
                    return 22;
                }
                break;
            }
            case 51: {
                int result = currentScreen.update(elapsed);
                if (result == 1) {
                    return 25;
                }
                if (result == 300) {
                    return 26;
                }
                if (result == 2) {
                    return -2;
                }
                break;
            }
            default:
                break;
        }
        // [2][5] counts down the timed notice menu in slot 4; when it reaches zero the menu is
        // released.
        if (((int[]) gameState[2])[5] > 0) {
            ((int[]) gameState[2])[5] = ((int[]) gameState[2])[5] - elapsed;
            if (((int[]) gameState[2])[5] <= 0) {
                if (gameState[4] != null) {
                    GameScreen.releaseMenu((Object[]) gameState[4]);
                    gameState[4] = null;
                }
            }
        }
        return -1;
    }

    /**
     * Draws the scene above the bottom bar; scenes not listed draw nothing here.
     */
    public static final void paintScene(Object[] gameState, int sceneId, Graphics graphics) {
        switch (sceneId) {
            case 33:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, instance.getWidth(), getContentHeight());
                ((Sprite) gameState[8]).draw(graphics, instance.getWidth() >> 1, getContentHeight() >> 1);
                return;
            case 34:
                graphics.setColor(43520);
                graphics.fillRect(0, 0, instance.getWidth(), getContentHeight());
                GameScreen.fillGradient(graphics, 0, 0, instance.getWidth(), getContentHeight(), 2115339, 4297238, 1);
                // Anchor 3 centres the image on both axes.
                graphics.drawImage((Image) gameState[14], instance.getWidth() >> 1, getContentHeight() >> 1, 3);
                return;
            case 35:
            case 36:
            case 37:
            case 42:
            case 45:
                graphics.setColor(43520);
                graphics.fillRect(0, 0, instance.getWidth(), getContentHeight());
                GameScreen.fillGradient(graphics, 0, 0, instance.getWidth(), getContentHeight(), 2115339, 4297238, 1);
                if (AdBanner.shownPage < 0) {
                    if (AdBanner.shownPage == -1) {
                        GameScreen.drawMenuAt(AdBanner.footerRow, graphics, 0, 0);
                    }
                    if (AdBanner.shownPage == -2) {
                        GameScreen.drawMenuAt(AdBanner.headerRow, graphics, 0, 0);
                    }
                    return;
                }
                if (AdBanner.currentMenu != null) {
                    int menuX = 0;
                    if (AdBanner.linkCount > 1) {
                        menuX = AdBanner.rightArrow.getWidth() + 5;
                    }
                    GameScreen.drawMenuAt(AdBanner.currentMenu, graphics, menuX, 0);
                    if (AdBanner.shownPage > -1 && AdBanner.linkCount > 1) {
                        // arrows bounce back and forth
                        int bounce = AdBanner.elapsed / 120 % 5;
                        // Arrows sit 5 pixels in from the edges, vertically centred, and move
                        // outward by the bounce: at 240 ms the offset is 2.
                        graphics.drawImage(AdBanner.leftArrow, 5 - bounce, getContentHeight() / 2, 6);
                        graphics.drawImage(AdBanner.rightArrow, instance.getWidth() - 5 + bounce, getContentHeight() / 2, 10);
                    }
                }
                break;
            case 38:
            case 39:
            case 40:
            case 43:
            case 44: {
                graphics.setColor(43520);
                graphics.fillRect(0, 0, instance.getWidth(), getContentHeight());
                GameScreen.fillGradient(graphics, 0, 0, instance.getWidth(), getContentHeight(), 2115339, 4297238, 1);
                TrialMenu trialMenu = (TrialMenu) gameState[15];
                if (trialMenu.hasLink && !trialMenu.finished) {
                    if (trialMenu.items != null) {
                        GameScreen.drawMenuAt(trialMenu.items, graphics, 0, 0);
                    }
                }
                return;
            }
            case 41:
            case 51:
                currentScreen.drawScene(graphics);
                return;
            case 46:
            case 47:
                LevelMenu.render(graphics);
                return;
            case 48:
                paintBackground(gameState, graphics);
                GridMenu.paint(graphics);
                return;
            case 49:
                GameScreen.drawStory(graphics);
                return;
            case 50:
                paintBackground(gameState, graphics);
                PuzzleBoard.paint(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Clears per-scene state (timer, dialog menu, dialog sprite, every queued task) before the
     * scene's own set-up, then stores the previous scene in [2][2], updates music unless returning
     * from scene 37 after a link was opened, and records menuData and the scene id.
     */
    public static final void enterScene(Object[] gameState, int previousScene, int sceneId, Object[] menuData) {
        Sprite.elapsedMs = 0;
        gameState[5] = null;
        gameState[10] = null;
        for (int i = 0; i < 30; i++) {
            if (TaskQueue.nodes[i] != null) {
                TaskQueue.nodes[i] = null;
            }
        }
        TaskQueue.head = -1;
        switch (sceneId) {
            case 0:
                // Coming from scene 4 saves the settings.
                if (previousScene == 4) {
                    saveSettings(gameState);
                }
                inMapMode = false;
                if (previousScene == 37) {
                    GameScreen.selectMenuItem(menuData, 10);
                }
                ((boolean[]) gameState[1])[5] = true;
                break;
            case 4:
            case 10:
            case 16:
            case 21:
                inMapMode = false;
                break;
            case 17:
                ((boolean[]) gameState[1])[6] = true;
                break;
            // A locked cell shows the empty-cell icon with the same title and description.
            case 18: {
                int selected = GridMenu.selectedIndex;
                String title = getString(GridMenu.nameIds[selected]);
                String message = getString(GridMenu.descriptionIds[selected]);
                Sprite icon = GridMenu.emptyCell;
                if (GridMenu.cellEnabled[selected]) {
                    title = getString(GridMenu.nameIds[selected]);
                    message = getString(GridMenu.descriptionIds[selected]);
                    icon = GridMenu.cellIcons[selected];
                }
                initDialog(gameState, menuData, title, message, icon);
                break;
            }
            // Announces the cell that checkCondition 65/68 just unlocked, whose index is in
            // [2][10].
            case 19:
                initDialog(gameState, menuData, getString(126),
                        getString(GridMenu.nameIds[((int[]) gameState[2])[10]]) + ": " + getString(GridMenu.descriptionIds[((int[]) gameState[2])[10]]),
                        GridMenu.cellIcons[((int[]) gameState[2])[10]]);
                break;
            case 20: {
                // Intro text ids by chapter - 1; chapters 1 and 2 share 188.
                int[] introTextIds = new int[] { 188, 188, 189, 190, 191, 192, 193, 194, 195, 196 };
                initDialogWithHeader(gameState, menuData, getString(61), getString(introTextIds[chapter - 1]), (Sprite) gameState[7], getString(levelNameIds[chapter - 1]));
                break;
            }
            case 22:
                ((boolean[]) gameState[1])[3] = true;
                initDialog(gameState, menuData, getString(64), getString(63), null);
                break;
            case 25: {
                String title = getString(116);
                // The puzzle level's tens digit is its chapter index; index 0 uses string 118
                // instead of the formatted text.
                String message = formatMessage(getString(117), new String[] { getString(levelNameIds[PuzzleBoard.currentLevel / 10]) });
                if (PuzzleBoard.currentLevel / 10 == 0) {
                    message = getString(118);
                }
                initDialog(gameState, menuData, title, message, null);
                break;
            }
            case 31:
                if (maxChapter == 2) {
                    initDialog(gameState, menuData, getString(111), getString(112), null);
                    break;
                }
                initDialog(gameState, menuData, getString(113), getString(114), null);
                break;
            case 34:
                ((int[]) gameState[2])[0] = 5000;
                break;
            case 41:
            case 51:
                inMapMode = true;
                // Back from the pause menu, whose soft keys replaced the screen's: it sets its own again.
                currentScreen.paused = true;
                // Mode 2 clears flag [1][7] on entering the game.
                if (GameScreen.mode == 2) {
                    ((boolean[]) gameState[1])[7] = false;
                }
                break;
            case 46:
            case 47:
                LevelMenu.enter(sceneId == 46, ((boolean[]) gameState[1])[5]);
                ((boolean[]) gameState[1])[5] = false;
                break;
            case 48:
                GridMenu.reset(previousScene != 18);
                break;
            case 49:
                GameScreen.startStory();
                break;
            case 50:
                PuzzleBoard.reset(previousScene == 0);
                break;
            default:
                break;
        }
        ((int[]) gameState[2])[2] = previousScene;
        // Music is left alone when coming back from scene 37 after a link was opened.
        if (!((boolean[]) gameState[1])[9] || previousScene != 37) {
            updateSoundTrack(gameState, sceneId);
        }
        gameState[3] = menuData;
        currentScreenId = sceneId;
    }

    /**
     * The dialog menu in slot 5 gets the pointer first, then the scene; type 0 is a press.
     */
    public static final void pointerScene(Object[] gameState, int sceneId, int x, int y, int type) {
        if (gameState[5] != null) {
            GameScreen.menuPointer((Object[]) gameState[5], x, y, type);
        }
        switch (sceneId) {
            case 8:
                if (type == 0) {
                    // The selected row of the language list is read from the menu's int block at
                    // [15][42].
                    int selected = ((int[]) ((Object[]) gameState[3])[15])[42];
                    putSoftKeyString(languageTable[selected][1]);
                    return;
                }
                break;
            case 33:
            case 34:
                if (type == 0) {
                    ((int[]) gameState[2])[0] = 0;
                    return;
                }
                break;
            case 35:
            case 36:
            case 37:
            case 42:
            case 45:
                if (AdBanner.currentMenu != null) {
                    // Paging by touch applies only on content pages with more than one link and in
                    // the area down to half the content height plus an arrow height; the side
                    // strips wrap, so paging left from page 0 goes to the last page.
                    if (type == 0 && AdBanner.shownPage != -1 && AdBanner.linkUrls.length > 1 && y <= getContentHeight() / 2 + AdBanner.leftArrow.getHeight()) {
                        if (x <= AdBanner.leftArrow.getWidth() + 5) {
                            if (--AdBanner.page < 0) {
                                AdBanner.page = AdBanner.pages.length - 1;
                            }
                            return;
                        }
                        if (x >= instance.getWidth() - AdBanner.rightArrow.getWidth() - 5) {
                            if (++AdBanner.page > AdBanner.pages.length - 1) {
                                AdBanner.page = 0;
                            }
                            return;
                        }
                    }
                    GameScreen.menuPointer(AdBanner.currentMenu, x, y, type);
                }
                return;
            case 38:
            case 39:
            case 40:
            case 43:
            case 44: {
                TrialMenu trialMenu = (TrialMenu) gameState[15];
                if (trialMenu.hasLink && !trialMenu.finished) {
                    if (trialMenu.items != null) {
                        GameScreen.menuPointer(trialMenu.items, x, y, type);
                    }
                }
                return;
            }
            case 41:
            case 51:
                currentScreen.handlePointer(x, y, type);
                return;
            case 46:
            case 47:
                LevelMenu.handlePointer(x, y, type);
                break;
            case 48:
                GridMenu.onPointer(x, y, type);
                return;
            case 49:
                return;
            case 50:
                PuzzleBoard.handlePointer(x, y, type);
                return;
            default:
                break;
        }
    }

    /**
     * Conditions keyed by id; unknown ids are false. Some change state: 62 advances the frontier,
     * 64/72 and 66/71 move the selection and 65/68 unlock a cell.
     */
    public static final boolean checkCondition(Object[] gameState, int conditionId) {
        switch (conditionId) {
            case 52:
                return ((int[]) gameState[2])[3] == -1;
            case 53:
                return ((boolean[]) gameState[1])[14];
            case 54:
                return true;
            case 55:
                return false;
            case 56:
                return ((TrialMenu) gameState[15]).buildScreens2(3);
            case 57:
                return ((TrialMenu) gameState[15]).buildScreens2(5);
            case 58:
                return false;
            case 59:
                return ((boolean[]) gameState[1])[2];
            case 60:
            case 67:
                // True while the frontier chapter has only its first stage unlocked.
                return chapter == maxChapter && maxStage < 2;
            case 61:
                // True when the selection lies beyond the frontier.
                return !(chapter <= maxChapter && (chapter != maxChapter || stage <= maxStage));
            case 62:
                if (GameScreen.stageCleared) {
                    ((boolean[]) gameState[1])[0] = false;
                    // [1][1] records that the cleared stage was the frontier. Clearing it unlocks
                    // the next stage, or after a chapter's last stage the next chapter (up to 10)
                    // at stage 1 with [1][0] set: chapter 3, which has 11 stages, cleared at
                    // maxStage 11 gives maxChapter 4 and maxStage 1.
                    boolean atFrontier = chapter == maxChapter && stage == maxStage;
                    ((boolean[]) gameState[1])[1] = atFrontier;
                    if (((boolean[]) gameState[1])[1]) {
                        int stageCount = getStageCount(chapter);
                        if (maxStage < stageCount) {
                            maxStage++;
                        } else if (maxChapter < 10) {
                            maxChapter++;
                            maxStage = 1;
                            ((boolean[]) gameState[1])[0] = true;
                        }
                    }
                    return true;
                }
                return false;
            case 63:
            case 70:
                return chapter == 10 && stage == getStageCount(chapter);
            case 64:
            case 72:
                if (((boolean[]) gameState[1])[1]) {
                    // After a frontier clear the selection moves to the new frontier stage; the
                    // result is false if a chapter was unlocked, or if the new stage is a standard
                    // chapter's stage 2, its first stage after the intro.
                    stage = maxStage;
                    if (isStandardChapter(chapter) && maxStage == 2) {
                        return false;
                    }
                    return !((boolean[]) gameState[1])[0];
                }
                return false;
            case 65:
            case 68: {
                // Stored star counts index these totals, so they must stay 0..3.
                int[] starTotals = new int[4];
                for (int i = 0; i < stars.length; i++) {
                    for (int j = 0; j < stars[i].length; j++) {
                        starTotals[stars[i][j]]++;
                    }
                }
                int wonStages = 0;
                for (int i = 0; i < stageResults.length; i++) {
                    if (stageResults[i] > 0) {
                        wonStages++;
                    }
                }
                // Cells 0-3 depend on the count of 3-star stages, 4-10 on action counts, 11-18 and
                // 28 on the chapter reached, 19 on total actions, 20-21 on stages won, 22 on
                // action types 4-10 all seen in won stages, 23-27 on the perfect count and 29 on
                // maxChapter 10 with maxStage at the current chapter's stage count.
                boolean[] earned = new boolean[GridMenu.cellEnabled.length];
                earned[0] = starTotals[3] >= 90;
                earned[1] = starTotals[3] >= 80;
                earned[2] = starTotals[3] >= 70;
                earned[3] = starTotals[3] >= 50;
                earned[4] = actionCounts[4] >= 12;
                earned[5] = actionCounts[5] >= 12;
                earned[6] = actionCounts[6] >= 15;
                earned[7] = actionCounts[7] >= 20;
                earned[8] = actionCounts[8] >= 15;
                earned[9] = actionCounts[9] >= 15;
                earned[10] = actionCounts[10] >= 20;
                earned[11] = maxChapter >= 2;
                earned[12] = maxChapter >= 3;
                earned[13] = maxChapter >= 4;
                earned[14] = maxChapter >= 5;
                earned[15] = maxChapter >= 6;
                earned[16] = maxChapter >= 7;
                earned[17] = maxChapter >= 8;
                earned[18] = maxChapter >= 9;
                earned[19] = totalActions >= 6;
                earned[20] = wonStages >= 13;
                earned[21] = wonStages >= 23;
                earned[22] = achievements[4] && achievements[5] && achievements[6] && achievements[7] && achievements[8] && achievements[9] && achievements[10];
                earned[23] = perfectCount >= 2;
                earned[24] = perfectCount >= 4;
                earned[25] = perfectCount >= 6;
                earned[26] = perfectCount >= 8;
                earned[27] = perfectCount >= 9;
                earned[28] = maxChapter >= 6;
                earned[29] = maxChapter == 10 && maxStage == getStageCount(chapter);
                // Unlocks at most one cell per call, the lowest newly earned index, and stores it
                // in [2][10] for scene 19; calling again finds the next.
                for (int i = 0; i < GridMenu.cellEnabled.length; i++) {
                    if (!GridMenu.cellEnabled[i] && earned[i]) {
                        GridMenu.cellEnabled[i] = true;
                        ((int[]) gameState[2])[10] = i;
                        return true;
                    }
                }
                return false;
            }
            case 66:
            case 71:
                if (((boolean[]) gameState[1])[0]) {
                    // After a chapter unlock the selection jumps to that chapter's first stage.
                    chapter = maxChapter;
                    stage = 1;
                }
                return ((boolean[]) gameState[1])[0];
            case 69:
                // Chapter 2's first stage until flag [1][3] is set, which entering scene 22 does.
                return chapter == 2 && stage == 1 && !((boolean[]) gameState[1])[3];
            case 73:
            case 74:
                return ((boolean[]) gameState[1])[6];
            case 75:
                // currentLevel / 10 is the puzzle's chapter index: level 23 with maxChapter 4 gives
                // 2 < 3, so true.
                return PuzzleBoard.currentLevel / 10 < maxChapter - 1;
            case 76:
                return GameScreen.stageCleared;
            case 77:
                return ((boolean[]) gameState[1])[7];
            case 65542:
                // 65542: the selected chapter is beyond the frontier.
                return chapter > maxChapter;
            default:
                return false;
        }
    }

    /**
     * Layers are drawn in order, each covering the last: background, the scene's menu, the dialog
     * frame from [2][6..9] with the scrolling title from slot 12 and the dialog menu from slot 5,
     * the title sprite for scenes 14 and 17, and the scene-0 notice.
     */
    public static final void paintDialog(Object[] gameState, int sceneId, Graphics graphics, Object[] menuData) {
        if (sceneId != 21 && sceneId != 27) {
            paintBackground(gameState, graphics);
        } else if (GameScreen.globalState != -1) {
            currentScreen.drawScene(graphics);
            fillRectColor(graphics, -2013265920, 0, 0, instance.getWidth(), getContentHeight());
        }
        if (sceneId == 18) {
            GridMenu.paint(graphics);
            fillRectColor(graphics, -2013265920, 0, 0, instance.getWidth(), getContentHeight());
        }
        if (sceneId == 25) {
            PuzzleBoard.paint(graphics);
            fillRectColor(graphics, -2013265920, 0, 0, instance.getWidth(), getContentHeight());
        }
        if (sceneId == 16) {
            fillRectColor(graphics, -2013265920, 0, 0, instance.getWidth(), getContentHeight());
        }
        GameScreen.paintMenu(menuData, graphics);
        if (gameState[5] != null) {
            drawStarGrid(graphics, 1, ((int[]) gameState[2])[6], ((int[]) gameState[2])[7], ((int[]) gameState[2])[8], ((int[]) gameState[2])[9]);
            if (gameState[12] != null) {
                drawLabelScroll(graphics, (String) gameState[12], ((int[]) gameState[2])[6] + 4, ((int[]) gameState[2])[7] - (hudHeight >> 1),
                        ((int[]) gameState[2])[8] - 8, hudHeight);
            }
            GameScreen.paintMenu((Object[]) gameState[5], graphics);
        }
        if (titleSprite != null && (sceneId == 14 || sceneId == 17)) {
            titleSprite.draw(graphics, 0, getContentHeight());
        }
        if (sceneId == 0 && gameState[4] != null) {
            GameScreen.paintMenu((Object[]) gameState[4], graphics);
        }
    }

    /**
     * Flag [1][4], set once scene 4's assets are unloaded, switches the fill from white. Flag
     * [1][17] adds the backdrop: the sprite in slot 9 with the score bar, or two gradients when
     * the sprite is absent.
     */
    private static void paintBackground(Object[] gameState, Graphics graphics) {
        graphics.setColor(((boolean[]) gameState[1])[4] ? 43520 : 16777215);
        graphics.fillRect(0, 0, instance.getWidth(), getContentHeight());
        if (((boolean[]) gameState[1])[17]) {
            if (gameState[9] != null) {
                ((Sprite) gameState[9]).draw(graphics, instance.getWidth() >> 1, getContentHeight());
                drawScoreBar(graphics, getContentHeight() >> 1);
                return;
            }
            GameScreen.fillGradient(graphics, 0, 0, instance.getWidth(), getContentHeight(), 162303, 10218495, 1);
            GameScreen.fillGradient(graphics, 0, getContentHeight(), instance.getWidth(), 0, 4555291, 8247359, 1);
        }
    }

    /**
     * Picks the track for a scene and starts it only when it differs from the one in [2][1], so
     * moving between scenes that share a track keeps it playing. Nothing changes around scene 37
     * after a link was opened, or for scenes 75 and 77; scenes with no track stop the music, and
     * game scenes ask the current screen.
     */
    private static void updateSoundTrack(Object[] state, int sceneId) {
        if (!((boolean[]) state[1])[9] || sceneId != 37 && ((int[]) state[2])[2] != 37) {
            if (sceneId == 75 || sceneId == 77) {
                return;
            }
            int trackId = -1;
            switch (sceneId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 14:
                case 15:
                case 18:
                case 19:
                case 20:
                case 22:
                case 23:
                case 24:
                case 25:
                case 30:
                case 31:
                case 32:
                case 46:
                case 47:
                case 48:
                case 50:
                case 65536:
                case 65537:
                    trackId = 65544;
                    break;
                case 17:
                case 49:
                    trackId = 65543;
                    break;
                case 34:
                    trackId = 65543;
                    break;
                case 41:
                case 51:
                    trackId = currentScreen.getMusicTrack();
                    break;
            }
            if (trackId == -1) {
                releasePlayer();
            } else if (trackId != ((int[]) state[2])[1]) {
                playSound(trackId, -1);
            }
            ((int[]) state[2])[1] = trackId;
        }
    }

    /**
     * Carries out a command. -277 to -267 choose stages 12 down to 2 and -265 to -256 chapters 10
     * down to 1, a change of chapter resetting the stage to 1: -270 selects stage 5 and -258
     * chapter 3.
     */
    private static void applyCommand(Object[] menuState, int sceneId, int command) {
        switch (command) {
            case -277:
                stage = 12;
                break;
            case -276:
                stage = 11;
                break;
            case -275:
                stage = 10;
                break;
            case -274:
                stage = 9;
                break;
            case -273:
                stage = 8;
                break;
            case -272:
                stage = 7;
                break;
            case -271:
                stage = 6;
                break;
            case -270:
                stage = 5;
                break;
            case -269:
                stage = 4;
                break;
            case -268:
                stage = 3;
                break;
            case -267:
                stage = 2;
                break;
            case -265:
                if (chapter != 10) {
                    stage = 1;
                }
                chapter = 10;
                break;
            case -264:
                if (chapter != 9) {
                    stage = 1;
                }
                chapter = 9;
                break;
            case -263:
                if (chapter != 8) {
                    stage = 1;
                }
                chapter = 8;
                break;
            case -262:
                if (chapter != 7) {
                    stage = 1;
                }
                chapter = 7;
                break;
            case -261:
                if (chapter != 6) {
                    stage = 1;
                }
                chapter = 6;
                break;
            case -260:
                if (chapter != 5) {
                    stage = 1;
                }
                chapter = 5;
                break;
            case -259:
                if (chapter != 4) {
                    stage = 1;
                }
                chapter = 4;
                break;
            case -258:
                if (chapter != 3) {
                    stage = 1;
                }
                chapter = 3;
                break;
            case -257:
                if (chapter != 2) {
                    stage = 1;
                }
                chapter = 2;
                break;
            case -256:
                if (chapter != 1) {
                    stage = 1;
                }
                chapter = 1;
                break;
            case 1:
            case 20:
            case 30:
            case 36:
                ((boolean[]) menuState[1])[10] = true;
                // Flag [1][10] is one of the saved settings, so it is written at once.
                saveSettings(menuState);
                break;
            case 2:
                GameScreen.mode = 0;
                break;
            case 3:
                GameScreen.mode = 1;
                break;
            case 4:
                GameScreen.mode = 2;
                // Mode 2 also builds the game screen right away through command 12.
                applyCommand(menuState, sceneId, 12);
                break;
            case 5:
                GameMidlet.instance.destroyed = true;
                break;
            case 6:
                ((boolean[]) menuState[1])[2] = false;
                break;
            case 9:
                stage = 1;
                break;
            case 12:
                // Dropping the old screen before System.gc lets its memory be reclaimed before the
                // next one is allocated. A standard chapter's intro stage gets a GameScreen unless
                // in mode 2; otherwise mode 0 gives a MapScreen and other modes a ListScreen.
                currentScreen = null;
                System.gc();
                resetStats();
                if (stage == 1 && isStandardChapter(chapter) && GameScreen.mode != 2) {
                    currentScreen = new GameScreen();
                } else if (GameScreen.mode == 0) {
                    currentScreen = new MapScreen();
                } else {
                    currentScreen = new ListScreen();
                }
                currentScreen.onResume();
                break;
            case 17:
            case 27:
                currentScreen.onHide();
                break;
            case 18:
            case 19:
            case 28:
            case 29:
            case 34:
            case 35: {
                // Reads the volume step the menu holds in menuData[11]: index 1 for command 35,
                // index 2 for the others. Sound 65545 plays once at the new level, and command 19
                // also saves the settings.
                int slot = command == 35 ? 1 : 2;
                if (command == 29) {
                    slot = 2;
                }
                Object[] menuData = (Object[]) menuState[3];
                int value = ((int[]) menuData[11])[slot];
                setVolume(value);
                playSound(65545, 1);
                if (command == 19) {
                    saveSettings(menuState);
                }
                break;
            }
            case 21:
            case 31:
                currentScreen.onUpdate();
                break;
            case 37: {
                Object[] optionState = (Object[]) menuState[3];
                int selected = ((int[]) optionState[15])[42];
                ((int[]) menuState[2])[3] = selected;
                // Only a real change of language reaches DCDorado and the settings store; command
                // 41 below applies and saves unconditionally.
                if (((int[]) menuState[2])[3] != languageIndex) {
                    ((DCDorado) menuState[11]).setLanguage(((int[]) menuState[2])[3]);
                    saveSettings(menuState);
                }
                break;
            }
            case 38:
                // Full progress reset; writing null with mode 1 deletes "gamedata" even after
                // requestForceSave.
                maxChapter = 1;
                maxStage = 1;
                chapter = 1;
                stage = 1;
                ((boolean[]) menuState[1])[3] = false;
                ((boolean[]) menuState[1])[2] = true;
                ((boolean[]) menuState[1])[6] = false;
                stars = new byte[10][12];
                GridMenu.cellEnabled = new boolean[GridMenu.cellEnabled.length];
                actionCounts = new int[26];
                achievements = new boolean[26];
                stageResults = new byte[stageResults.length];
                perfectCount = 0;
                totalActions = 0;
                GameScreen.messageShown = false;
                GameScreen.tutorialShown = false;
                GameScreen.hintsShown = new boolean[GameScreen.hintsShown.length];
                GameScreen.tipsShown = new boolean[GameScreen.tipsShown.length];
                PuzzleBoard.clearMarks();
                ((boolean[]) menuState[1])[7] = true;
                writeRecordStore("gamedata", null, 1);
                break;
            case 39:
                toggleSound(true);
                break;
            case 40:
                toggleSound(false);
                break;
            case 41: {
                Object[] screenState = (Object[]) menuState[3];
                int option = ((int[]) screenState[15])[42];
                ((int[]) menuState[2])[3] = option;
                ((DCDorado) menuState[11]).setLanguage(((int[]) menuState[2])[3]);
                saveSettings(menuState);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Four bytes: language, volume step, byte 2 left 0, and flag [1][10]. Mode 1 lets it write
     * even after requestForceSave.
     */
    private static void saveSettings(Object[] gameState) {
        byte[] data = new byte[4];
        data[0] = (byte) ((int[]) gameState[2])[3];
        data[1] = (byte) volume;
        data[3] = ((boolean[]) gameState[1])[10] ? (byte) 1 : (byte) 0;
        writeRecordStore("settings", data, 1);
    }

    /**
     * Skipped while flag [1][11] is set, which the digit sequence in handleKey raises. The field
     * order must stay in step with the reader in initGame; mode 0 means requestForceSave blocks
     * this write.
     */
    private static void saveGameData(Object[] gameState) {
        if (!((boolean[]) gameState[1])[11]) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);
            try {
                stream.write(0);
                stream.writeBoolean(((boolean[]) gameState[1])[2]);
                stream.writeBoolean(((boolean[]) gameState[1])[3]);
                stream.writeBoolean(((boolean[]) gameState[1])[6]);
                stream.writeInt(chapter);
                stream.writeInt(maxChapter);
                stream.writeInt(stage);
                stream.writeInt(maxStage);
                for (int i = 0; i < stars.length; i++) {
                    stream.write(stars[i]);
                }
                for (int i = 0; i < GridMenu.cellEnabled.length; i++) {
                    stream.writeBoolean(GridMenu.cellEnabled[i]);
                }
                for (int i = 0; i < achievements.length; i++) {
                    stream.writeBoolean(achievements[i]);
                }
                for (int i = 0; i < actionCounts.length; i++) {
                    stream.writeInt(actionCounts[i]);
                }
                for (int i = 0; i < stageResults.length; i++) {
                    stream.writeByte(stageResults[i]);
                }
                stream.writeInt(perfectCount);
                stream.writeInt(totalActions);
                stream.writeBoolean(GameScreen.messageShown);
                stream.writeBoolean(GameScreen.tutorialShown);
                for (int i = 0; i < GameScreen.hintsShown.length; i++) {
                    stream.writeBoolean(GameScreen.hintsShown[i]);
                }
                for (int i = 0; i < GameScreen.tipsShown.length; i++) {
                    stream.writeBoolean(GameScreen.tipsShown[i]);
                }
                PuzzleBoard.saveMarks(stream);
                stream.writeBoolean(((boolean[]) gameState[1])[7]);
                stream.close();
                writeRecordStore("gamedata", byteStream.toByteArray(), 0);
            } catch (IOException e) {
            }
        }
    }

    public static final void requestSkip(Object[] gameState) {
        ((boolean[]) gameState[1])[15] = true;
    }

    private static void initDialog(Object[] menuState, Object[] screenState, String title, String message, Sprite sprite) {
        initDialogWithHeader(menuState, screenState, title, message, sprite, null);
    }

    /**
     * Builds the dialog menu in slot 5 from an optional subtitle row, an optional sprite row and
     * the message, sizes and centres it, and stores the frame rectangle in [2][6..9] for
     * paintDialog.
     */
    private static void initDialogWithHeader(Object[] menuState, Object[] screenState, String title, String message, Sprite sprite, String subtitle) {
        menuState[10] = sprite;
        menuState[12] = title;
        if (title != null) {
            GameScreen.setMenuTitle(screenState, title, null, 0);
        }
        Object[] dialogMenu = new Object[32];
        GameScreen.initState(dialogMenu);
        menuState[5] = dialogMenu;
        GameScreen.initMenu((Object[]) menuState[5], 1, 3, 3);
        GameScreen.setMenuStyle((Object[]) menuState[5], 2);
        int itemIndex = 0;
        if (subtitle != null) {
            itemIndex++;
            GameScreen.setMenuItem((Object[]) menuState[5], 0, 1, subtitle, (Image[]) null, 0);
        }
        if (menuState[10] != null) {
            GameScreen.setMenuItem((Object[]) menuState[5], itemIndex++, 1, null, (Sprite) menuState[10], 0);
        }
        GameScreen.setMenuItem((Object[]) menuState[5], itemIndex, 1, message, (Image[]) null, 0);
        // Padding scales with width: 8 at 240 pixels, 10 at 320.
        int padding = 8 * instance.getWidth() / 240;
        int maxWidth = instance.getWidth() - frameWidth - (padding << 1);
        ((int[]) menuState[2])[8] = maxWidth;
        int maxHeight = getContentHeight() - (frameHeight >> 1) - hudHeight - (padding << 1);
        ((int[]) menuState[2])[9] = maxHeight;
        int width = GameScreen.measureMenuWidth((Object[]) menuState[5], ((int[]) menuState[2])[8]);
        ((int[]) menuState[2])[8] = width;
        int height = GameScreen.measureMenuHeight((Object[]) menuState[5], ((int[]) menuState[2])[8], ((int[]) menuState[2])[9]);
        ((int[]) menuState[2])[9] = height;
        // The box is at least 3/4 of the width and half the content height: a 150-wide menu on a
        // 240 screen becomes 180 and sits at x 30.
        if (((int[]) menuState[2])[8] < instance.getWidth() - (instance.getWidth() >> 2)) {
            ((int[]) menuState[2])[8] = instance.getWidth() - (instance.getWidth() >> 2);
        }
        if (((int[]) menuState[2])[9] < getContentHeight() - (getContentHeight() >> 1)) {
            ((int[]) menuState[2])[9] = getContentHeight() - (getContentHeight() >> 1);
        }
        int centerX = instance.getWidth() - ((int[]) menuState[2])[8] >> 1;
        ((int[]) menuState[2])[6] = centerX;
        int centerY = getContentHeight() - ((int[]) menuState[2])[9] >> 1;
        ((int[]) menuState[2])[7] = centerY;
        GameScreen.setMenuPosition((Object[]) menuState[5], ((int[]) menuState[2])[6], ((int[]) menuState[2])[7], ((int[]) menuState[2])[8], ((int[]) menuState[2])[9]);
        // Grows the menu box to its frame: half a frame width on each side, half a HUD height
        // above and half a frame height below.
        int totalWidth = ((int[]) menuState[2])[8] + frameWidth;
        ((int[]) menuState[2])[8] = totalWidth;
        int totalHeight = ((int[]) menuState[2])[9] + ((frameHeight >> 1) + (hudHeight >> 1));
        ((int[]) menuState[2])[9] = totalHeight;
        int posX = ((int[]) menuState[2])[6] - (frameWidth >> 1);
        ((int[]) menuState[2])[6] = posX;
        int posY = ((int[]) menuState[2])[7] - (hudHeight >> 1);
        ((int[]) menuState[2])[7] = posY;
        ((Object[]) menuState[5])[13] = screenState[13];
    }

    public static final void loadSceneAssets(Object[] gameState, int sceneId, int phase) {
        switch (sceneId) {
            case 0:
                // Scene 0's backdrop sprite is loaded once; flag [1][16] marks it and [1][17] lets
                // paintBackground draw it. Phase 0 also saves progress.
                if (!((boolean[]) gameState[1])[16]) {
                    gameState[9] = new Sprite(Sprite.loadFrame(131215), false);
                    ((boolean[]) gameState[1])[16] = true;
                    ((boolean[]) gameState[1])[17] = true;
                }
                if (phase == 0) {
                    saveGameData(gameState);
                }
                break;
            case 2:
                if (phase == 0) {
                    saveGameData(gameState);
                }
                currentScreen.updateStage(phase);
                ((boolean[]) gameState[1])[8] = false;
                break;
            case 3:
                if (phase == 0) {
                    // Phase 0 asks the trial menu through buildScreens2(2) whether screens are
                    // needed, and phase 1 builds them if so.
                    boolean flag = ((TrialMenu) gameState[15]).buildScreens2(2);
                    ((boolean[]) gameState[1])[14] = flag;
                    return;
                }
                if (phase == 1) {
                    if (((boolean[]) gameState[1])[14]) {
                        ((TrialMenu) gameState[15]).buildScreens();
                    }
                    return;
                }
                break;
            case 4:
                GameScreen.loadStory(phase);
                if (phase == 0) {
                    gameState[8] = new Sprite(Sprite.createSet(131461, true), false);
                    return;
                }
                if (phase == 1) {
                    if (gameState[14] == null) {
                        gameState[14] = loadImage(65536);
                    }
                    return;
                }
                if (phase == 2) {
                    titleSprite = new Sprite(Sprite.loadFrame(131282), false);
                    backButton = new Sprite(Sprite.loadFrame(131216), false);
                    buttons = new Sprite[6];
                    buttons[0] = new Sprite(Sprite.loadFrame(131269), false);
                    buttons[1] = new Sprite(Sprite.loadFrame(131270), false);
                    buttons[2] = new Sprite(Sprite.loadFrame(131271), false);
                    buttons[3] = new Sprite(Sprite.loadFrame(131266), false);
                    buttons[4] = new Sprite(Sprite.loadFrame(131267), false);
                    buttons[5] = new Sprite(Sprite.loadFrame(131268), false);
                    sideButtons = new Sprite[3];
                    sideButtons[0] = new Sprite(Sprite.loadFrame(131272), false);
                    sideButtons[1] = new Sprite(Sprite.loadFrame(131273), false);
                    sideButtons[2] = new Sprite(Sprite.loadFrame(131274), false);
                    return;
                }
                if (phase == 3) {
                    int[] frameIds1 = new int[] { 131353, 131347, 131348, 131355, 131351, 131354, 131350, 131352, 131349 };
                    int[] frameIds2 = new int[] { 131362, 131363, 131357, 131361, 131358, 131359, 131356, 131360, 131364 };
                    starSprites = new Sprite[2][frameIds1.length];
                    for (int i = 0; i < frameIds1.length; i++) {
                        starSprites[0][i] = new Sprite(Sprite.loadFrame(frameIds1[i]), false);
                        starSprites[1][i] = new Sprite(Sprite.loadFrame(frameIds2[i]), false);
                    }
                    return;
                }
                if (phase == 4) {
                    int[] hudFrameIds;
                    hudSprites = new Sprite[(hudFrameIds = new int[] { 131344, 131345, 131346, 131339, 131340, 131341, 131342, 131343 }).length];
                    for (int i = 0; i < hudFrameIds.length; i++) {
                        hudSprites[i] = new Sprite(Sprite.loadFrame(hudFrameIds[i]), false);
                    }
                    hudHeight = hudSprites[1].getHeight();
                    return;
                }
                if (phase == 5) {
                    int[] frameIds = new int[] { 131386, 131387, 131388, 131383, 131384, 131385 };
                    gameState[13] = new Sprite[frameIds.length];
                    for (int i = 0; i < frameIds.length; i++) {
                        ((Sprite[]) gameState[13])[i] = new Sprite(Sprite.loadFrame(frameIds[i]), false);
                    }
                    return;
                }
                if (phase == 6) {
                    scoreSprites = new Sprite[3];
                    scoreSprites[0] = new Sprite(Sprite.loadFrame(131212), false);
                    scoreSprites[1] = new Sprite(Sprite.loadFrame(131213), false);
                    scoreSprites[2] = new Sprite(Sprite.loadFrame(131214), false);
                    return;
                }
                if (phase == 7) {
                    if (starSprites != null) {
                        // Phase 7 reads the star frames loaded in phase 3; the dialog inset is a
                        // quarter of the corner frame's size.
                        frameWidth = starSprites[0][0].getWidth() >> 2;
                        frameHeight = starSprites[0][0].getHeight() >> 2;
                    }
                    return;
                }
                break;
            case 6:
                GridMenu.loadIconGroup(phase);
                break;
            case 8:
                if (phase == 0) {
                    saveGameData(gameState);
                }
                LevelMenu.load(phase);
                break;
            case 10:
                // Backdrop frame by maxChapter - 1; indices 8 to 10 reuse index 0's frame id.
                int[] storyFrames = new int[] { 131465, 131470, 131471, 131469, 131467, 131468, 131473, 131472, 131465, 131465, 131465 };
                gameState[7] = new Sprite(Sprite.loadFrame(storyFrames[maxChapter - 1]), true);
                break;
            case 12:
                PuzzleBoard.loadSprites(phase);
                currentScreen.updateStage(phase);
                break;
        }
    }

    /**
     * Scene 4's unload sets flag [1][4], which switches paintBackground and drawProgressBar to the
     * themed look.
     */
    public static final void unloadSceneAssets(Object[] gameState, int sceneId, int phase) {
        switch (sceneId) {
            case 0:
                ((boolean[]) gameState[1])[16] = false;
                break;
            case 2:
                currentScreen.releaseResources();
                // Phase 6 releases the screen's resources but keeps the screen itself.
                if (phase != 6) {
                    currentScreen = null;
                }
                break;
            case 4:
                gameState[8] = null;
                gameState[14] = null;
                GameScreen.releaseStory();
                ((boolean[]) gameState[1])[4] = true;
                break;
            case 6:
                GridMenu.release();
                break;
            case 8:
                LevelMenu.release();
                break;
            case 10:
                ((Sprite) gameState[7]).release();
                gameState[7] = null;
                break;
            case 12:
                PuzzleBoard.releaseSprites();
                currentScreen.releaseResources();
                currentScreen = null;
                break;
        }
    }

    /**
     * Scenes 35, 36, 37 and 40 give 100. Game scenes give 0 when the screen's selected item is the
     * current level and 5 otherwise; the level is chapter * 10 + stage (chapter 2 stage 3 gives
     * 23), or the puzzle level in mode 2.
     */
    public static int getSceneDelay(int sceneId) {
        switch (sceneId) {
            case 35:
            case 36:
            case 37:
            case 40:
                return 100;
            case 41:
            case 51:
                if (GameScreen.mode == 2) {
                    if (currentScreen.selectedIndex == PuzzleBoard.currentLevel) {
                        return 0;
                    }
                    return 5;
                }
                if (currentScreen.selectedIndex == chapter * 10 + stage) {
                    return 0;
                }
                return 5;
            default:
                return 0;
        }
    }

    /**
     * stopOnly releases the music and clears the current track id so the next scene starts its
     * track afresh; otherwise the frame timing is reset, so the time spent building does not
     * count as one long frame.
     */
    public static final void closeApp(Object[] gameState, boolean stopOnly) {
        if (stopOnly) {
            releasePlayer();
            ((int[]) gameState[2])[1] = -1;
            return;
        }
        GameMidlet.instance.resetTiming();
    }

    /**
     * In game scenes action 1 saves and action 2 restarts the screen; either way flag [1][8] is
     * cleared.
     */
    public static final void handleSceneAction(Object[] gameState, int sceneId, int action) {
        switch (sceneId) {
            case 35:
            case 40:
                if (action == 1) {
                    ((TrialMenu) gameState[15]).buildScreens2(4);
                    ((TrialMenu) gameState[15]).buildScreens();
                    return;
                }
                break;
            case 36:
            case 37:
                if (action == 1) {
                    AdBanner.init();
                    return;
                }
                break;
            case 41:
            case 51:
                if (action == 1) {
                    saveGameData(gameState);
                } else if (action == 2) {
                    currentScreen.restart();
                }
                ((boolean[]) gameState[1])[8] = false;
                break;
            default:
                break;
        }
    }

    /**
     * Items 8 and 9 are disabled when there is only one language; item 8 also once a language is
     * stored in [2][3].
     */
    public static final boolean isEnabledCommand(Object[] gameState, int selectedItem) {
        if (selectedItem == 8 || selectedItem == 9) {
            if (selectedItem == 8 && ((int[]) gameState[2])[3] != -1) {
                return false;
            }
            if (languageTable.length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mode 3 item 0 reads text 23 when flag [1][13] is set; mode 0 item 0 shows the trial link,
     * and items 9 and 12 get no label.
     */
    public static final String getItemLabel(Object[] mainMenuData, int mode, int textId, int dataIndex) {
        if (mode == 3) {
            if (dataIndex == 0 && ((boolean[]) mainMenuData[1])[13]) {
                textId = 23;
            }
        } else if (mode == 0) {
            if (dataIndex == 0) {
                return ((TrialMenu) mainMenuData[15]).getLink();
            }
            if (dataIndex == 9) {
                return null;
            }
            if (dataIndex == 12) {
                return null;
            }
        }
        return getString(textId);
    }

    /**
     * Phase 1 gives scenes 7 and 8 the menu font from slot 6; phase 2 loads the current volume
     * step into the menus of scenes 4, 10 and 26 and preselects the current chapter or stage in
     * lists 65536 and 65537.
     */
    public static final void initMenuOptions(Object[] gameState, int sceneId, Object[] menuData, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (sceneId) {
                    case 7:
                        GameScreen.setMenuFonts(menuData, null, (Object[]) gameState[6], (Object[]) gameState[6]);
                        break;
                    case 8:
                        GameScreen.setMenuFonts(menuData, null, (Object[]) gameState[6], (Object[]) gameState[6]);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                int level = volume;
                switch (sceneId) {
                    case 4:
                        ((int[]) menuData[11])[1] = level;
                        return;
                    case 10:
                        ((int[]) menuData[11])[2] = level;
                        return;
                    case 26:
                        ((int[]) menuData[11])[2] = level;
                        return;
                    case 65536:
                        GameScreen.selectMenuItem(menuData, chapter - 1);
                        ((boolean[]) menuData[14])[7] = true;
                        return;
                    case 65537:
                        GameScreen.selectMenuItem(menuData, stage - 1);
                        ((boolean[]) menuData[14])[7] = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scenes 0, 2 and 12 answer true for phase 1 and scene 8 for phase 11; all else is false.
     */
    public static final boolean isSceneAvailable(int screenId, int phase) {
        if (phase == 1) {
            if (screenId == 0 || screenId == 2 || screenId == 12) {
                return true;
            }
        } else if (phase == 11 && screenId == 8) {
            return true;
        }
        return false;
    }

    /**
     * A count per scene type; scene 0 gives 0 once flag [1][16] shows its backdrop is loaded. The
     * Math.max calls reduce to fixed values: 20 for type 4 and 8 for type 8.
     */
    public static final int getSceneSlotCount(Object[] gameState, int sceneType) {
        switch (sceneType) {
            case 0:
                if (((boolean[]) gameState[1])[16]) {
                    return 0;
                }
                return 1;
            case 2:
                return currentScreen.getStageCount();
            case 3:
                return 4;
            case 4:
                return Math.max(20, 6);
            case 6:
                return 30;
            case 8:
                return Math.max(1, 8);
            case 10:
                return 1;
            case 12:
                return Math.max(3, currentScreen.getStageCount());
            default:
                return 0;
        }
    }

    /**
     * Scenes 8 and 9 list one entry per language from languageTable, with command 41 in scene 8 and
     * 37 in scene 9.
     */
    public static final void initSceneMenu(Object[] gameState, int sceneId, Object[] menuData, int columns, int rows, int style) {
        if (sceneId != 8 && sceneId != 9) {
            GameScreen.initMenu(menuData, columns, rows, style);
        } else {
            String[][] languages = languageTable;
            GameScreen.initMenu(menuData, columns, languages.length, style);
            int command = sceneId == 8 ? 41 : 37;
            for (int i = 0; i < languages.length; i++) {
                GameScreen.setMenuItem(menuData, i, 0, languages[i][0], (Image[]) null, command);
            }
        }
    }

    /**
     * A sprite replaces the text title; flag [14][6] stays set once any sprite was given.
     */
    public static final void setScreenOption(Object[] gameState, Object[] menuData, String text, Sprite sprite, int menuType) {
        String title = sprite == null ? text : null;
        GameScreen.setMenuTitle(menuData, title, null, menuType);
        ((boolean[]) menuData[14])[6] = ((boolean[]) menuData[14])[6] | sprite != null;
        menuData[20] = sprite;
    }

    public static void setTitle(Object[] gameState, String text, Image image, int menuType) {
        GameScreen.setMenuTitle(gameState, image == null ? text : null, image, menuType);
    }

    /**
     * Only for states whose slot 1 is an int[]; the scene states used elsewhere here keep a
     * boolean[] there.
     */
    public static final void setIntFlag(Object[] gameState, int value, int index) {
        ((int[]) gameState[1])[index] = value;
    }

    /**
     * Only visible items are added. In list 65536, indexed by chapter, items past maxChapter get
     * column count -1 and the lock sprite. In stage list 65537 labels become the intro title for a
     * standard chapter's item 0, the text plus the item index for its other items, the text plus
     * index + 1 in chapter 1 and title 230 in chapter 10; items past the frontier are locked and
     * the rest get a sprite by star count.
     */
    public static final void addMenuItem(Object[] gameState, int mode, Object[] fontData, int itemIndex, int columnCount, String text, Sprite sprite, Image[] images, int alignment) {
        if (checkOptionVisible(gameState, mode, itemIndex)) {
            if (mode == 65536) {
                if (itemIndex > maxChapter - 1) {
                    columnCount = -1;
                    sprite = new Sprite(Sprite.loadDataArray(new int[] { 131084, 131084 }), false);
                } else {
                    sprite = new Sprite(Sprite.loadDataArray(new int[] { 131079, 131079 }), false);
                }
            } else if (mode == 65537) {
                if (itemIndex == 0 && isStandardChapter(chapter)) {
                    text = getString(227);
                } else if (isStandardChapter(chapter)) {
                    text = text + " " + itemIndex;
                } else if (chapter < 10) {
                    text = text + " " + (itemIndex + 1);
                } else {
                    text = getString(230);
                }
                if (chapter == maxChapter && itemIndex > maxStage - 1) {
                    columnCount = -1;
                    sprite = new Sprite(Sprite.loadDataArray(new int[] { 131084, 131084 }), false);
                } else {
                    byte starCount;
                    if (itemIndex == 0 && isStandardChapter(chapter)) {
                        starCount = -1;
                    } else {
                        // Stars are stored by real stage index, so a standard chapter's item 3
                        // reads stars[chapter - 1][2].
                        starCount = stars[chapter - 1][itemIndex - (isStandardChapter(chapter) ? 1 : 0)];
                    }
                    switch (starCount) {
                        case -1:
                            sprite = new Sprite(Sprite.loadDataArray(new int[] { 131321, 131321 }), false);
                            break;
                        case 0:
                            sprite = new Sprite(Sprite.loadDataArray(new int[] { 131221, 131221 }), false);
                            break;
                        case 1:
                            sprite = new Sprite(Sprite.loadDataArray(new int[] { -1, -1 }), false);
                            break;
                        case 2:
                            sprite = new Sprite(Sprite.loadDataArray(new int[] { -1, -1 }), false);
                            break;
                        case 3:
                            sprite = new Sprite(Sprite.loadDataArray(new int[] { -1, -1 }), false);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (sprite != null) {
                GameScreen.setMenuItem(fontData, itemIndex, columnCount, text, sprite, alignment);
            } else {
                GameScreen.setMenuItem(fontData, itemIndex, columnCount, text, images, alignment);
            }
        }
        // Mode 0 item 1 gets the speeds table in fontData[31], which is created on first use with
        // as many rows as fontData[15][26] gives.
        if (mode == 0 && itemIndex == 1) {
            int[] speeds = new int[] { 300, 300, 300, 300, 1000, 300 };
            if (fontData[31] == null) {
                fontData[31] = new int[((int[]) fontData[15])[26]][];
            }
            ((int[][]) fontData[31])[itemIndex] = speeds;
        }
    }

    /**
     * With a sprite on either side the images are dropped, the sprites go into fontData[21] and
     * [22], and the item width in fontData[12] grows to fit the second sprite.
     */
    public static final void addMenuItemPair(Object[] gameState, int mode, Object[] fontData, int itemIndex, String text, Sprite sprite1, Image[] images1, String[] altText, Sprite sprite2, Image[] images2, int alignment) {
        if (checkOptionVisible(gameState, mode, itemIndex)) {
            if (sprite1 != null || sprite2 != null) {
                GameScreen.setMenuItemWithOptions(fontData, itemIndex, text, null, altText, null, alignment);
                ((int[]) fontData[12])[itemIndex] = Math.max(((int[]) fontData[12])[itemIndex], sprite2 != null ? sprite2.getWidth() : 0);
                ((Sprite[]) fontData[21])[itemIndex] = sprite1;
                ((Sprite[]) fontData[22])[itemIndex] = sprite2;
                return;
            }
            GameScreen.setMenuItemWithOptions(fontData, itemIndex, text, images1, altText, images2, alignment);
        }
    }

    public static final void addMenuItemCounter(Object[] gameState, int mode, Object[] fontData, int itemIndex, String text, Sprite sprite, Image[] images, int minValue, int maxValue, int alignment) {
        if (checkOptionVisible(gameState, mode, itemIndex)) {
            if (sprite != null) {
                GameScreen.setMenuItemCounter(fontData, itemIndex, text, null, minValue, maxValue, alignment);
                ((Sprite[]) fontData[21])[itemIndex] = sprite;
                return;
            }
            GameScreen.setMenuItemCounter(fontData, itemIndex, text, images, minValue, maxValue, alignment);
        }
    }

    /**
     * Scene type 0 hides items 2, 3, 9, 12 and 13, shows 1 and 10 by link flag [1][12] and
     * settings flag [1][10], and shows 0 only with a trial link. Type 4 hides 0 and 2 and shows 3
     * only with several languages. The stage list shows items up to the chapter's stage count:
     * chapter 1 hides 10 and 11, chapters 2-8 hide 11 and chapter 10 shows item 0 only.
     */
    private static boolean checkOptionVisible(Object[] gameState, int sceneType, int itemIndex) {
        switch (sceneType) {
            case 0:
                if (itemIndex == 13) {
                    return false;
                }
                if (itemIndex == 1) {
                    return ((boolean[]) gameState[1])[12] && !((boolean[]) gameState[1])[10];
                }
                if (itemIndex == 10) {
                    return ((boolean[]) gameState[1])[12] && ((boolean[]) gameState[1])[10];
                }
                if (itemIndex == 12) {
                    return false;
                }
                if (itemIndex == 0) {
                    return ((TrialMenu) gameState[15]).getLink() != null;
                }
                if (itemIndex == 9 || itemIndex == 2 || itemIndex == 3) {
                    return false;
                }
                break;
            case 4:
                if (itemIndex == 0 || itemIndex == 2) {
                    return false;
                }
                if (itemIndex == 3) {
                    return languageTable.length > 1;
                }
                break;
            case 10:
            case 26:
                if (itemIndex == 1 || itemIndex == 3) {
                    return false;
                }
                break;
            case 65537:
                if (chapter == 1) {
                    if (itemIndex == 10 || itemIndex == 11) {
                        return false;
                    }
                    break;
                }
                if (chapter >= 2 && chapter <= 8) {
                    if (itemIndex == 11) {
                        return false;
                    }
                    break;
                }
                if (chapter == 10 && itemIndex != 0) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static void setMenuStyle(Object[] gameState, int contentType) {
        GameScreen.setMenuStyle(gameState, contentType);
    }

    /**
     * Only menu types 4 and 5 are measured and centred; other types fill the content area. Their
     * height never drops below four lines of GameScreen.stageFont.
     */
    public static final void layoutMenu(Object[] gameState, int sceneId, Object[] menuData) {
        int width = instance.getWidth();
        int height = getContentHeight();
        int menuX = 0;
        int menuY = 0;
        int titleOffset = 0;
        // Scenes 14 and 17 shift the menu right past the title sprite's visible width.
        if (titleSprite != null && (sceneId == 14 || sceneId == 17)) {
            titleOffset = titleSprite.getWidth() - titleSprite.getOffsetX();
        }
        int menuType = ((int[]) menuData[15])[14];
        if (menuType == 4 || menuType == 5) {
            int maxW = instance.getWidth() - titleOffset;
            int maxH = getContentHeight() - (hudHeight >> 1);
            boolean panelVisible = sceneId == 14 || sceneId == 17;
            if (panelVisible) {
                // The HUD panel drawn in scenes 14 and 17 takes its height from the available area
                // and pushes the menu down.
                maxH -= hudSprites[6].getOffsetY() + hudSprites[7].getHeight();
            }
            if (maxH < Sprite.getFontHeight(GameScreen.stageFont) << 2) {
                maxH = Sprite.getFontHeight(GameScreen.stageFont) << 2;
            }
            width = GameScreen.measureMenuWidth(menuData, maxW);
            height = GameScreen.measureMenuHeight(menuData, width, maxH);
            if (height < Sprite.getFontHeight(GameScreen.stageFont) << 2) {
                height = Sprite.getFontHeight(GameScreen.stageFont) << 2;
            }
            int offsetX = maxW - width >> 1;
            menuY = (maxH - height >> 1) + (hudHeight >> 1);
            if (panelVisible) {
                menuY += hudSprites[6].getHeight();
            }
            // Without a title sprite a narrow menu is widened to 7/8 of the screen: 210 on a
            // 240-wide screen, centred at x 15.
            if (titleOffset == 0 && width < instance.getWidth() - (instance.getWidth() >> 3)) {
                width = instance.getWidth() - (instance.getWidth() >> 3);
                offsetX = instance.getWidth() - width >> 1;
            }
            menuX = offsetX + titleOffset;
        }
        GameScreen.setMenuPosition(menuData, menuX, menuY, width, height);
    }

    /**
     * Ignores x and y and leaves the clip at (0, 0, width, height). The row image blends by the
     * colour's alpha.
     */
    private static void fillRectColor(Graphics graphics, int colorValue, int x, int y, int width, int height) {
        int[] pixelData = new int[width];
        for (int i = 0; i < width; i++) {
            pixelData[i] = colorValue;
        }
        graphics.setClip(0, 0, width, height);
        // the single row drawn as an image on every line, so alpha blends on hosts whose drawRGB copies it (MicroEmulator)
        Image row = Image.createRGBImage(pixelData, width, 1, true);
        for (int line = 0; line < height; line++) graphics.drawImage(row, 0, line, 20);
    }

    /**
     * Returns centre positions for equal slices of total: the first at half a slice, the rest
     * spread by GameScreen.scaleInt over total minus one slice. One part or fewer gives just the
     * middle, so total 200 gives [100].
     */
    public static int[] splitEvenly(int parts, int total) {
        if (parts <= 1) {
            return new int[] { total >> 1 };
        }
        int[] segments = new int[parts];
        int segmentSize = total / parts;
        int offset = segmentSize >> 1;
        int remaining = total - segmentSize;
        for (int i = 0; i < parts; i++) {
            segments[i] = offset + GameScreen.scaleInt(i, parts - 1, remaining);
        }
        return segments;
    }

    /**
     * Height of the diagonal score bar: one tile step (the fourth value of frame 0's data) for
     * each tile beyond two, plus one tile height.
     */
    public static int getScoreBarHeight() {
        int[] frame = scoreSprites[1].getFrameData(0);
        int step = frame[3];
        return (instance.getWidth() / scoreSprites[1].getWidth() - 2) * step + scoreSprites[1].getHeight();
    }

    /**
     * Draws sprite 2 at the right edge, then sprite 1 tiles leftward, each one step lower, the run
     * centred vertically on y.
     */
    public static void drawScoreBar(Graphics graphics, int y) {
        graphics.setClip(0, 0, instance.getWidth(), getContentHeight());
        int tileHeight = scoreSprites[1].getFrameData(0)[3];
        int startY = y - (getScoreBarHeight() >> 1);
        int width = instance.getWidth();
        scoreSprites[2].draw(graphics, width, startY);
        int drawX = width - scoreSprites[2].getOffsetX();
        while (drawX > 0) {
            scoreSprites[1].draw(graphics, drawX, startY);
            drawX -= scoreSprites[1].getWidth();
            startY += tileHeight;
        }
    }

    /**
     * Nine-slice frame: columns and rows round up and the last column and row are pulled back to
     * end exactly at the far edge. Width 100 with 30-wide cells gives 4 columns at 0, 30, 60 and
     * 70; the clip stops inner cells at the last cell's start so they do not cover the overlap.
     */
    public static void drawStarGrid(Graphics graphics, int colorType, int x, int y, int width, int height) {
        if (starSprites == null) {
            return;
        }
        int cellW = starSprites[colorType][frameCenter].getWidth();
        int cellH = starSprites[colorType][frameCenter].getHeight();
        int cols = width / cellW;
        if (width % cellW != 0) {
            cols++;
        }
        int rows = height / cellH;
        if (height % cellH != 0) {
            rows++;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int offsetX = col * cellW;
                int offsetY = row * cellH;
                int clipW = x + width - cellW;
                int clipH = y + height - cellH;
                // frames 0..8 form a 3x3 grid of corners, edges and center
                int frameIndex = 4;
                if (col == 0) {
                    frameIndex--;
                } else if (col == cols - 1) {
                    frameIndex++;
                    offsetX = width - cellW;
                    clipW = instance.getWidth();
                }
                // Row offsets move the index by 3, so the corners come out as frames 0, 2, 6 and
                // 8.
                if (row == 0) {
                    frameIndex -= 3;
                } else if (row == rows - 1) {
                    frameIndex += 3;
                    offsetY = height - cellH;
                    clipH = getContentHeight();
                }
                graphics.setClip(0, 0, clipW, clipH);
                starSprites[colorType][frameIndex].draw(graphics, x + offsetX, y + offsetY);
            }
        }
        graphics.setClip(0, 0, instance.getWidth(), getContentHeight());
    }

    /**
     * Draws the HUD strip, then the text: centred if it fits in the width minus 12, otherwise
     * scrolled inside a clip, with the old clip restored.
     */
    public static void drawLabelScroll(Graphics graphics, String str, int x, int y, int width, int height) {
        if (hudSprites != null) {
            drawTiledSprites(graphics, 0, hudSprites, x, y, width, height);
        }
        if (str != null) {
            Object[] fontData = GameScreen.titleFont;
            int available = width - 12;
            int drawX = x + 6;
            int textWidth = Sprite.getStringWidth(fontData, str);
            if (textWidth <= available) {
                Sprite.drawString(fontData, graphics, str, drawX + (available >> 1), y + (height - Sprite.getFontHeight(fontData) >> 1), 17);
                return;
            }
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipW = graphics.getClipWidth();
            int oldClipH = graphics.getClipHeight();
            graphics.setClip(drawX, y, available, getContentHeight());
            // pause, scroll left, pause, scroll back
            int overflow = textWidth - available;
            int scrollEnd = 2000 + overflow * 40;
            int pauseEnd = scrollEnd + 2000;
            int cycle = pauseEnd + overflow * 40;
            int pos = Sprite.elapsedMs % cycle;
            int scrollOffset;
            if (pos < 2000) {
                scrollOffset = 0;
            } else if (pos < scrollEnd) {
                scrollOffset = -(pos - 2000) / 40;
            } else if (pos < pauseEnd) {
                scrollOffset = -overflow;
            } else {
                scrollOffset = -overflow + (pos - pauseEnd) / 40;
            }
            Sprite.drawString(fontData, graphics, str, drawX + scrollOffset, y + (height - Sprite.getFontHeight(fontData) >> 1), 20);
            graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    /**
     * Three sprites from tileType: a left cap, a middle tile repeated across, and a right cap, all
     * centred on y + height / 2. The middle tiles are clipped between the caps, and the caller's
     * clip is restored before the right cap.
     */
    public static void drawTiledSprites(Graphics graphics, int tileType, Sprite[] sprites, int x, int y, int width, int height) {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipW = graphics.getClipWidth();
        int savedClipH = graphics.getClipHeight();
        int offset = sprites[tileType].getWidth() - sprites[tileType].getOffsetX();
        int tileWidth = sprites[tileType + 1].getWidth();
        int edge = offset;
        int drawX = x + offset;
        int drawY = y + (height >> 1);
        sprites[tileType].draw(graphics, x, drawY);
        int available = drawX + width - offset - edge;
        int clipStart = drawX > savedClipX ? drawX : savedClipX;
        int clipEnd = savedClipX + savedClipW < available ? savedClipX + savedClipW : available;
        graphics.setClip(clipStart, savedClipY, clipEnd - clipStart, savedClipH);
        while (drawX < x + width - edge) {
            sprites[tileType + 1].draw(graphics, drawX, drawY);
            drawX += tileWidth;
        }
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        sprites[tileType + 2].draw(graphics, x + width - edge, drawY);
    }

    /**
     * The same nine-slice as drawStarGrid for a single sprite set; a null set draws nothing.
     */
    public static void drawTiledGrid(Graphics graphics, Sprite[] sprites, int x, int y, int width, int height) {
        if (sprites == null) {
            return;
        }
        int cellW = sprites[frameCenter].getWidth();
        int cellH = sprites[frameCenter].getHeight();
        int cols = width / cellW;
        if (width % cellW != 0) {
            cols++;
        }
        int rows = height / cellH;
        if (height % cellH != 0) {
            rows++;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int offsetX = col * cellW;
                int offsetY = row * cellH;
                int clipW = x + width - cellW;
                int clipH = y + height - cellH;
                int frameIndex = 4;
                if (col == 0) {
                    frameIndex--;
                } else if (col == cols - 1) {
                    frameIndex++;
                    offsetX = width - cellW;
                    clipW = instance.getWidth();
                }
                if (row == 0) {
                    frameIndex -= 3;
                } else if (row == rows - 1) {
                    frameIndex += 3;
                    offsetY = height - cellH;
                    clipH = getContentHeight();
                }
                graphics.setClip(0, 0, clipW, clipH);
                sprites[frameIndex].draw(graphics, x + offsetX, y + offsetY);
            }
        }
        graphics.setClip(0, 0, instance.getWidth(), getContentHeight());
    }

    /**
     * With flag [1][4] set: a framed panel 75% of the width holding text 32 and a sprite bar,
     * where the empty bar (sprites 0-2) is overdrawn by the full bar (sprites 3-5) clipped to
     * progress percent of its width. Otherwise a plain outlined bar on white.
     */
    public static final void drawProgressBar(Object[] gameState, Graphics graphics, int progress) {
        if (((boolean[]) gameState[1])[4]) {
            graphics.setColor(43520);
            graphics.fillRect(0, 0, instance.getWidth(), getContentHeight());
            GameScreen.fillGradient(graphics, 0, 0, instance.getWidth(), getContentHeight(), 2115339, 4297238, 1);
            int bottomOffset = hudSprites[7].getOffsetY();
            int titleSpriteH = Sprite.getFontHeight(GameScreen.textFont);
            int contSpriteH = ((Sprite[]) gameState[13])[1].getHeight();
            int contentW = GameScreen.scaleInt(75, 100, instance.getWidth());
            int contentH = titleSpriteH + contSpriteH + bottomOffset;
            if (starSprites != null) {
                // The panel size is kept in gridWidth and gridHeight and recomputed only while the
                // star frames are loaded.
                gridWidth = contentW + (starSprites[0][0].getWidth() + starSprites[0][frameTopRight].getWidth() >> 1);
                gridHeight = contentH + (starSprites[0][0].getHeight() + starSprites[0][frameBottomLeft].getHeight() >> 1);
            }
            int gridX = gridWidth;
            int gridY = gridHeight;
            int gridDrawX = instance.getWidth() - gridX >> 1;
            int gridDrawY = getContentHeight() - gridY >> 1;
            drawScoreBar(graphics, gridDrawY + (gridY >> 1));
            drawStarGrid(graphics, 0, gridDrawX, gridDrawY, gridX, gridY);
            drawTiledSprites(graphics, 3, hudSprites, gridDrawX + 4, gridDrawY - (hudHeight >> 1), gridX - 8, hudHeight);
            hudSprites[6].draw(graphics, gridDrawX + gridX, gridDrawY);
            hudSprites[7].draw(graphics, gridDrawX + gridX, gridDrawY + gridY);
            int paddingY = Math.max(frameHeight, hudHeight >> 1);
            int panelX = gridDrawX + frameWidth;
            int panelY = gridDrawY + paddingY;
            int panelW = gridX - (frameWidth << 1);
            int panelH = gridY - frameHeight - paddingY;
            int centerX = panelX + (panelW >> 1);
            int spacingY = (panelH - titleSpriteH - contSpriteH) / 4;
            int titleY = panelY + spacingY;
            Sprite.drawString(GameScreen.textFont, graphics, getString(32), centerX, titleY, 17);
            int progressY = titleY + (titleSpriteH + spacingY);
            int clipOriginX = graphics.getClipX();
            int clipOriginY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            int progressX = panelX + GameScreen.scaleInt(15, 100, panelW);
            int progressW = panelW - GameScreen.scaleInt(30, 100, panelW);
            drawTiledSprites(graphics, 0, (Sprite[]) gameState[13], progressX, progressY, progressW, contSpriteH);
            graphics.setClip(progressX, progressY, GameScreen.scaleInt(progress, 100, progressW), contSpriteH);
            drawTiledSprites(graphics, 3, (Sprite[]) gameState[13], progressX, progressY, progressW, contSpriteH);
            graphics.setClip(clipOriginX, clipOriginY, clipW, clipH);
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, instance.getWidth(), getContentHeight());
        // Half the width and 8/208 of the content height, at least 5: width 176 gives an 88-wide
        // bar, and progress 50 fills 42 pixels.
        int barW = instance.getWidth() * 88 / 176;
        int barH = (getContentHeight() << 3) / 208;
        if (barH < 5) {
            barH = 5;
        }
        int barX = instance.getWidth() - barW >> 1;
        int barY = getContentHeight() - barH >> 1;
        int fillW = (barW - 4) * progress / 100;
        graphics.setColor(0);
        graphics.drawRect(barX, barY, barW - 1, barH - 1);
        graphics.fillRect(barX + 2, barY + 2, fillW, barH - 4);
    }

    /**
     * Reads the property resource "p", lets application properties override it, discovers the
     * languages, picks one and loads the resource override table. Must run after setHost and
     * before any string or resource lookup.
     */
    public static void loadGameData() {
        GameMidlet.skipTimerOnce = true;
        appProperties = new String[24];
        try {
            // Each entry is a byte holding the 1-based index, then a UTF value, until the stream
            // ends.
            InputStream stream = instance.getClass().getResourceAsStream("p");
            if (stream != null) {
                DataInputStream dataStream = new DataInputStream(stream);
                try {
                    while (true) {
                        int index = dataStream.readByte() - 1;
                        String value = dataStream.readUTF();
                        appProperties[index] = value;
                    }
                } catch (EOFException e) {
                    dataStream.close();
                }
            }
        } catch (Exception e) {
        }
        for (int i = 1; i <= 24; i++) {
            String value;
            // Application properties named "DCHOC-1" to "DCHOC-24" override the entries with the
            // same numbers.
            if ((value = GameMidlet.instance.getAppProperty("DCHOC-" + i)) != null) {
                appProperties[i - 1] = value;
            }
        }
        int languageCount = 0;
        Vector languageData = new Vector();
        // Language 0 is read unconditionally, and one more is counted for each "l<n>_0" file that
        // loads; languageIndex is set first so getString reads that language. Files l0_0 and l1_0
        // give a count of 2. Each language contributes strings 0, 1 and 3.
        do {
            languageIndex = languageCount;
            languageData.addElement(getString(0));
            languageData.addElement(getString(1));
            languageData.addElement(getString(3));
            languageCount++;
        } while (loadResource("l" + languageCount + "_0"));
        languageTable = new String[languageCount][2];
        languageNames = new String[languageCount];
        int dataIndex = 0;
        int selectedLanguage = 0;
        for (int i = 0; i < languageCount; i++) {
            languageTable[i][0] = (String) languageData.elementAt(dataIndex++);
            languageNames[i] = (String) languageData.elementAt(dataIndex++);
            // The language whose code equals appProperties[6] is chosen, else language 0.
            if (languageNames[i].equals(appProperties[6])) {
                selectedLanguage = i;
            }
            languageTable[i][1] = (String) languageData.elementAt(dataIndex++);
        }
        languageIndex = selectedLanguage;
        resourceIndex = new Hashtable();
        try {
            // Entries are a UTF language code and two ints until the stream ends; a "void" entry
            // turns the overrides off.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readResource(1441801)));
            try {
                while (true) {
                    String str = stream.readUTF();
                    if ("void".equals(str)) {
                        resourceIndex = null;
                        break;
                    }
                    int resourceId = stream.readInt();
                    int replacementId = stream.readInt();
                    resourceIndex.put(str + resourceId, new Integer(replacementId));
                }
            } catch (EOFException e) {
            }
            stream.close();
        } catch (Exception e) {
        }
        softKeyCache = new Hashtable();
        leftSoftKey = -1;
        rightSoftKey = -1;
        // Bold proportional medium font; the bar fits it plus 6 pixels.
        font = Font.getFont(32, 1, 8);
        bottomBarHeight = font.getHeight() + 2 + 2 + 2;
    }

    /**
     * Parses the resource into a state of its own layout: slot 1 the command table, 8 a type byte
     * per entry, 2 entry offsets into the raw bytes in slot 7, and [10] the counters. Entries form
     * three groups by index: sizes 4, 2 and 3 put entries 0-3 in the first, 4-5 in the second
     * (tile lists) and 6-8 in the third (frame pairs), with [10][3] = 4 and [10][5] = 6.
     */
    public static void loadLevelData(Object[] gameState, int resourceId, Object[] menuData) {
        gameState[0] = new boolean[4];
        gameState[10] = new int[12];
        ((int[]) gameState[10])[0] = -1;
        ((int[]) gameState[10])[1] = -1;
        gameState[16] = menuData;
        byte[] data = readResource(resourceId);
        gameState[7] = data;
        int commandCount = data[0] & 255;
        int pos = 2;
        gameState[1] = new short[commandCount];
        for (int i = 0; i < commandCount; i++) {
            ((short[]) gameState[1])[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
        }
        // One byte is skipped before the group sizes, as one was after the command count by
        // starting at offset 2.
        pos++;
        ((int[]) gameState[10])[2] = data[pos++] & 255;
        ((int[]) gameState[10])[3] = ((int[]) gameState[10])[2];
        ((int[]) gameState[10])[4] = data[pos++] & 255;
        ((int[]) gameState[10])[5] = ((int[]) gameState[10])[3] + ((int[]) gameState[10])[4];
        int thirdGroupSize = data[pos++] & 255;
        int totalCount = ((int[]) gameState[10])[2] + ((int[]) gameState[10])[4] + thirdGroupSize;
        gameState[8] = new byte[totalCount];
        for (int i = 0; i < totalCount; i++) {
            ((byte[]) gameState[8])[i] = data[pos++];
        }
        gameState[2] = new short[totalCount];
        for (int i = 0; i < totalCount; i++) {
            ((short[]) gameState[2])[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
        }
        ((int[]) gameState[10])[1] = data[pos] & 255;
        gameState[15] = new Object[((int[]) gameState[10])[2]][];
        gameState[12] = new short[((int[]) gameState[10])[2]][];
        gameState[13] = new short[((int[]) gameState[10])[4]][];
        gameState[14] = new short[thirdGroupSize][];
        gameState[9] = new byte[((int[]) gameState[10])[2]];
        int resourceCursor = ((int[]) gameState[10])[2];
        for (int i = 0; i < ((int[]) gameState[10])[4]; i++) {
            readSceneTiles(gameState, resourceCursor++);
        }
        for (int i = 0; i < thirdGroupSize; i++) {
            readSceneFrames(gameState, resourceCursor++);
        }
        // The history of visited entries, as deep as the entry count, starts empty with [10][6] at
        // 0.
        gameState[5] = new short[((int[]) gameState[10])[2] + thirdGroupSize + ((int[]) gameState[10])[4]];
        ((int[]) gameState[10])[6] = 0;
        ((boolean[]) gameState[0])[1] = false;
    }

    /**
     * Ignored while flag [0][2] is set. The open menu in slot 11, then the main state's dialog
     * menu, get the key before the scene handler. confirm is a press of '5' or FIRE, or a soft key
     * whose registered value is 0.
     */
    public static final void handleKey(Object[] gameState, int keyCode, int type) {
        if (((boolean[]) gameState[0])[2]) {
            return;
        }
        if (gameState[11] != null) {
            GameScreen.menuKey((Object[]) gameState[11], keyCode, type);
        }
        if (gameState[16] != null) {
            Object[] menuData = (Object[]) gameState[16];
            int sceneId = ((int[]) gameState[10])[0];
            if (menuData[5] != null) {
                GameScreen.menuKey((Object[]) menuData[5], keyCode, type);
            }
            int digit = mapKeyToDigit(keyCode);
            boolean confirm = type == 0 && digit == 53 || type == 3 && getSoftKeyValue(keyCode) == 0;
            switch (sceneId) {
                case 0:
                    // Needs appProperties[15]. The counter in [2][4] places each digit in a
                    // 7-entry ring; reading from counter + 1 onward gives the last seven digits
                    // oldest first, compared with cheatSeq. A match sets flag [1][11], which stops
                    // saveGameData, and shows a notice box 3/4 of the screen for 2000 ms.
                    if (type == 0 && appProperties[15] != null) {
                        if (menuData[0] == null) {
                            menuData[0] = new int[cheatSeq.length];
                        }
                        // ring buffer of the last typed digits
                        ((int[]) menuData[0])[((int[]) menuData[2])[4] % cheatSeq.length] = digit;
                        boolean mismatch = false;
                        for (int i = 0; i < cheatSeq.length && !mismatch; i++) {
                            if (((int[]) menuData[0])[(((int[]) menuData[2])[4] + i + 1) % cheatSeq.length] != cheatSeq[i]) {
                                mismatch = true;
                            }
                        }
                        if (!mismatch) {
                            ((boolean[]) menuData[1])[11] = true;
                            cheatActivated = true;
                            GameScreen.applyCheat();
                            int boxW = instance.getWidth() - (instance.getWidth() >> 2);
                            int boxH = getContentHeight() - (getContentHeight() >> 2);
                            int boxX = instance.getWidth() - boxW >> 1;
                            int boxY = getContentHeight() - boxH >> 1;
                            ((int[]) menuData[2])[5] = 2000;
                            Object[] notice = new Object[32];
                            GameScreen.initState(notice);
                            menuData[4] = notice;
                            GameScreen.initMenu((Object[]) menuData[4], 1, 1, 3);
                            GameScreen.setMenuItem((Object[]) menuData[4], 0, 1, getString(24), (Image[]) null, -1);
                            ((int[]) ((Object[]) menuData[4])[1])[0] = 1;
                            GameScreen.setMenuStyle((Object[]) menuData[4], 4);
                            GameScreen.setMenuPosition((Object[]) menuData[4], boxX, boxY, boxW, boxH);
                        }
                        ((int[]) menuData[2])[4] = ((int[]) menuData[2])[4] + 1;
                        return;
                    }
                    break;
                case 7:
                    return;
                case 8:
                    // In scene 8, moving with 2 or 8 relabels the soft key with the selected
                    // entry's text from languageTable.
                    if (type == 0 && (digit == 50 || digit == 56)) {
                        int selected = ((int[]) ((Object[]) menuData[3])[15])[42];
                        putSoftKeyString(languageTable[selected][1]);
                        return;
                    }
                    break;
                case 33:
                case 34:
                    if (confirm) {
                        ((int[]) menuData[2])[0] = 0;
                        return;
                    }
                    break;
                case 35:
                case 36:
                case 37:
                case 42:
                case 45:
                    if (AdBanner.currentMenu != null) {
                        if (AdBanner.pages != null) {
                            int pressed = 0;
                            if (type == 0) {
                                pressed = mapKeyToDigit(keyCode);
                            }
                            // Keys 4 and 6 page left and right on content pages, wrapping at both
                            // ends.
                            if (AdBanner.shownPage >= 0) {
                                if (pressed == 52) {
                                    if (--AdBanner.page < 0) {
                                        AdBanner.page = AdBanner.pages.length - 1;
                                    }
                                } else if (pressed == 54 && ++AdBanner.page > AdBanner.pages.length - 1) {
                                    AdBanner.page = 0;
                                }
                            }
                        }
                        GameScreen.menuKey(AdBanner.currentMenu, keyCode, type);
                    }
                    return;
                case 38:
                case 39:
                case 40:
                case 43:
                case 44: {
                    TrialMenu trialMenu = (TrialMenu) menuData[15];
                    if (trialMenu.hasLink && !trialMenu.finished) {
                        if (trialMenu.items != null) {
                            GameScreen.menuKey(trialMenu.items, keyCode, type);
                        }
                    }
                    return;
                }
                case 41:
                case 51:
                    currentScreen.handleKey(keyCode, type);
                    return;
                case 46:
                case 47:
                    LevelMenu.handleKey(keyCode, type);
                    break;
                case 48:
                    GridMenu.onKey(keyCode, type);
                    return;
                case 49:
                    GameScreen.storyKey(keyCode, type);
                    return;
                case 50:
                    PuzzleBoard.handleKey(keyCode, type);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Releases first-group menus from the last down, keeps the entry just left in [10][1] when no
     * target is set, and ends the loading state.
     */
    public static final void releaseLevelData(Object[] gameState) {
        for (int i = ((int[]) gameState[10])[2]; --i >= 0;) {
            releaseTileGroup(gameState, i);
        }
        if (((int[]) gameState[10])[1] == -1) {
            ((int[]) gameState[10])[1] = ((int[]) gameState[10])[0];
        }
        ((int[]) gameState[10])[0] = -1;
        gameState[11] = null;
        ((boolean[]) gameState[0])[2] = false;
    }

    /**
     * True for first-group entries only.
     */
    public static final boolean isIndexValid(Object[] gameState, int index) {
        return index < ((int[]) gameState[10])[2];
    }

    /**
     * Finds the entry's offset in the table after the first group, then reads a count byte and
     * that many tiles, 255 standing for -1. With a first group of 4, entry 5 uses offset entry 5
     * and fills [13][1].
     */
    public static final void readSceneTiles(Object[] gameState, int index) {
        byte[] data = (byte[]) gameState[7];
        int pos = ((short[]) gameState[2])[((int[]) gameState[10])[2] + (index - ((int[]) gameState[10])[3])];
        int count = data[pos++] & 255;
        short[] tiles = new short[count];
        for (int i = 0; i < count; i++) {
            tiles[i] = toUnsigned(data[pos++]);
        }
        ((short[][]) gameState[13])[index - ((int[]) gameState[10])[3]] = tiles;
    }

    /**
     * Reads the two frame bytes of a third-group entry, 255 standing for -1.
     */
    public static final void readSceneFrames(Object[] gameState, int index) {
        byte[] data = (byte[]) gameState[7];
        int pos = ((short[]) gameState[2])[((int[]) gameState[10])[2] + ((int[]) gameState[10])[4] + (index - ((int[]) gameState[10])[5])];
        short[] frames = new short[2];
        frames[0] = toUnsigned(data[pos++]);
        frames[1] = toUnsigned(data[pos]);
        ((short[][]) gameState[14])[index - ((int[]) gameState[10])[5]] = frames;
    }

    /**
     * Runs one command. -1 does nothing, -2 repeats the first command listed in slot 3 and -3
     * steps back one entry in the history. A non-negative index looks up its target; choosing the
     * entry just left counts as going back, otherwise the current entry is pushed when flag [0][1]
     * allows. The command then runs through applyCommand.
     */
    public static final void selectTile(Object[] gameState, int commandIndex) {
        short previousTile = -1;
        if (((int[]) gameState[10])[6] > 0) {
            previousTile = ((short[]) gameState[5])[((int[]) gameState[10])[6] - 1];
        }
        if (commandIndex == -1) {
            return;
        }
        if (commandIndex == -2) {
            if (gameState[3] != null && ((short[]) gameState[3]).length > 0) {
                selectTile(gameState, ((short[]) gameState[3])[0]);
            }
            return;
        }
        if (commandIndex == -3) {
            ((boolean[]) gameState[0])[0] = false;
            ((int[]) gameState[10])[1] = previousTile;
            ((int[]) gameState[10])[6] = ((int[]) gameState[10])[6] - 1;
            return;
        }
        if (commandIndex >= 0) {
            short tileData = ((short[]) gameState[1])[commandIndex];
            if (tileData != -1) {
                ((boolean[]) gameState[0])[0] = true;
                ((int[]) gameState[10])[1] = tileData;
                // A first-group entry remembers the row selected in the open menu, its [15][42],
                // in slot 9.
                if (isIndexValid(gameState, ((int[]) gameState[10])[0])) {
                    ((byte[]) gameState[9])[((int[]) gameState[10])[0]] = (byte) ((int[]) ((Object[]) gameState[11])[15])[42];
                }
                if (previousTile == tileData) {
                    ((boolean[]) gameState[0])[0] = false;
                    ((int[]) gameState[10])[6] = ((int[]) gameState[10])[6] - 1;
                } else if (((boolean[]) gameState[0])[1]) {
                    ((short[]) gameState[5])[((int[]) gameState[10])[6]++] = (short) ((int[]) gameState[10])[0];
                }
            }
            applyCommand((Object[]) gameState[16], ((int[]) gameState[10])[0], commandIndex);
        }
    }

    /**
     * Releases and forgets one first-group menu; an empty slot is skipped.
     */
    public static final void releaseTileGroup(Object[] gameState, int index) {
        if (((Object[][]) gameState[15])[index] != null) {
            GameScreen.releaseMenu(((Object[][]) gameState[15])[index]);
            ((Object[][]) gameState[15])[index] = null;
        }
    }

    /**
     * Returns -1 while nothing is loading. gameState[10][11] is the share reserved for the second
     * phase. With 20 reserved and 5 of 10 parts done, the first phase shows 40 and the second 90.
     * The first phase reaches 100 only when all parts are done and Sprite.getCacheCount() is 0.
     * gameState[10][7] must not be 0.
     */
    public static final int getProgressPercent(Object[] gameState) {
        int percent = -1;
        if (((boolean[]) gameState[0])[2]) {
            int basePart = 100 - ((int[]) gameState[10])[11];
            if (((boolean[]) gameState[0])[3]) {
                percent = basePart + ((int[]) gameState[10])[8] * ((int[]) gameState[10])[11] / ((int[]) gameState[10])[7];
            } else {
                percent = ((int[]) gameState[10])[8] * basePart / ((int[]) gameState[10])[7];
                if (((int[]) gameState[10])[8] == ((int[]) gameState[10])[7] && Sprite.getCacheCount() == 0) {
                    percent = 100;
                }
            }
        }
        return percent;
    }
}
