/*
 * Builds a full-screen game canvas that is also the central hub for input, resources, sound,
 * saving and the game's screen-state hooks. The platform key callbacks fill small key buffers, and
 * flushInputs later passes them on to the midlet's handlePointer; paint draws only inside
 * repaintNow. Resources come from packed archives, and one archive at a time is cached in
 * resourceData. Strings are looked up per language, and resource ids can be remapped through
 * resourceIndex. Sound goes through an MMAPI Player, and progress and settings are stored in the
 * "gamedata" and "settings" record stores. Most other static methods take a shared Object[] state
 * whose slot 1 is a boolean flag array and slot 2 an int value array. setMidlet must run first,
 * then initResources, before any resource, string or label call, because they fill instance,
 * languageCodes, resourceIndex and resourceTable.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member except the constructor, the platform callbacks and paint is static, so all code
 * reaches the one canvas through instance, which setMidlet creates.
 */
public final class GameCanvas
extends FullCanvas
        implements SoundListener, PlayerListener {
    /**
     * Receives dispatched key events, the scene paint, and startApp and pauseApp calls from the
     * visibility callbacks.
     */
    private static GameMidlet midlet;
    /**
     * Set by showCanvas so that the showNotify caused by setCurrent is ignored once instead of
     * restarting the app.
     */
    private static boolean suppressResume;
    /**
     * Command id shown on the left soft key, or -1 when the key is empty; flushInputs sends this
     * id instead of the raw key code.
     */
    private static int leftCommand;
    /**
     * Label text for the left soft key, taken from resourceTable when setLabel places a command
     * there.
     */
    private static String leftLabel;
    /**
     * Optional icon drawn instead of leftLabel when it is not null.
     */
    private static Image leftIcon;
    /**
     * Priority value of the command on the left key; setLabel compares new commands against it to
     * decide which side they take.
     */
    private static int leftPriority;
    private static int rightCommand;
    private static String rightLabel;
    private static Image rightIcon;
    private static int rightPriority;
    /**
     * One table holds four properties per command id, told apart by a tag in the top byte of the
     * key: 0 for the string id, 16777216 (1 << 24) for the loaded label, 33554432 (2 << 24) for
     * the icon and 50331648 (3 << 24) for the priority. Command ids must therefore fit in the low
     * 24 bits.
     */
    private static Hashtable resourceTable;
    private static Font font;
    /**
     * True only while repaintNow runs; paint draws nothing outside that window.
     */
    private static boolean repainting;
    private static GameCanvas instance;
    /**
     * Keys that are currently held, in press order. The array grows by one slot whenever it is
     * full, and keyQueueCount is the index of the last entry, with -1 meaning empty.
     */
    private static int[] keyQueue;
    private static int keyQueueCount;
    /**
     * Presses since the last flushInputs, capped at five entries; pressedCount is the last used
     * index, -1 when none.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    private static int[] releasedKeys;
    private static int releasedCount;
    private static int[] repeatedKeys;
    private static int repeatedCount;
    /**
     * Set by the key callbacks and cleared by flushInputs; each one tells flushInputs which buffer
     * has something to deliver.
     */
    private static boolean hasPressed;
    private static boolean hasReleased;
    private static boolean hasRepeated;
    /**
     * Glyph set for drawing soft-key labels with AnimatedSprite text; when null, paint falls back
     * to the system font with an outline.
     */
    private static Object[] args;
    /**
     * Height reserved for the soft-key bar. initResources sets it from the font, and setArgs can
     * only make it larger.
     */
    private static int barHeight;
    /**
     * Only the first entry is passed to Manager.createPlayer, so all sound data is played as that
     * type.
     */
    private static final String[] mimeTypes;
    /**
     * Holds either an MMAPI Player or a Nokia Sound; every use checks instanceof before casting.
     */
    private static Object player;
    /**
     * Id of the sound last started, kept so setPlayerState can recreate the player at a new
     * volume; -1 means nothing is playing.
     */
    private static int currentSoundId;
    /**
     * Sound level, with 0 meaning muted. startPlayer scales it by 20 for VolumeControl, so level 3
     * gives 60.
     */
    private static int volume;
    /**
     * Loop count of the current sound, reused when setPlayerState restarts it.
     */
    private static int loopCount;
    private static boolean lightsEnabled;
    /**
     * Name of the archive now held in resourceData, or null; loadArchive skips reading when the
     * requested name matches.
     */
    private static String loadedResource;
    /**
     * Whole bytes of the cached archive, including its length header, count and offset table.
     */
    private static byte[] resourceData;
    /**
     * Selects the "l<index>_<n>" string archives and the code used for resource remapping.
     */
    private static int languageIndex;
    /**
     * Per-language code, read as string 1 of each language; it is matched against property 7 and
     * prefixed to resourceIndex keys.
     */
    private static String[] languageCodes;
    /**
     * For each language, [0] is the name shown in language menus (string 0) and [1] is the label
     * (string 3) that handleEvent puts on command 0.
     */
    private static String[][] languageTable;
    /**
     * Application properties 1 to 24, stored at index property minus one and filled by
     * initResources.
     */
    private static String[] appProperties;
    /**
     * Maps language code plus resource id to a replacement id; a replacement of -1 makes the
     * resource absent. It is null when the table holds a "void" entry.
     */
    private static Hashtable resourceIndex;
    /**
     * Once set, writeRecordStore drops every write that is not marked forced.
     */
    private static boolean exiting;
    private static LinkPrompt extras;
    public static int currentWorld = 1;
    public static int currentStage = 1;
    public static int unlockedWorlds = 1;
    public static int unlockedStages = 1;
    /**
     * Star value per world (10 rows) and stage (11 columns); addOption reads values -1 to 3 to
     * choose the stage icon.
     */
    public static byte[][] stageStars = new byte[10][11];
    public static final int[] labelIds = new int[]{91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    private static int[] labelIdsAlt = new int[]{103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113};
    public static GameScreen scene;
    /**
     * Command id last passed to handleCommand; refreshFlags and updateScene use it to pick which
     * scene state to return to.
     */
    private static int lastAction;
    /**
     * Key codes that, entered as the last presses on screen 0, unlock the cheat.
     */
    private static int[] cheatCode = new int[]{51, 54, 55, 50, 51, 54, 48};
    /**
     * False outside gameplay, which makes updateScene ask the midlet to skip updates;
     * handleCommand sets it for states 43 and 50.
     */
    public static boolean animating;
    public static boolean cheatUnlocked;
    private static AnimatedSprite[] buttonImages;
    public static AnimatedSprite[] iconImages;
    public static AnimatedSprite titleImage;
    /**
     * Index of the centre piece in each 3x3 tile set; paintTiles measures all tiles by it.
     */
    private static int tileIndex = 4;
    /**
     * A quarter of the first tile's size, set in enterState step 7 and used as frame margin by
     * setupMessageBox.
     */
    private static int tileWidth;
    private static int tileHeight;
    private static AnimatedSprite[][] tileImages;
    public static AnimatedSprite[] digitImages;
    public static int digitHeight;
    private static AnimatedSprite[] arrowImages;
    /**
     * Number of slots allocSlot can hand out before returning -1.
     */
    private static int maxSlots = 8;
    /**
     * Position in slotIds of the next free slot id.
     */
    private static int nextSlot;
    /**
     * Free slot ids in the order they are handed out; initSlots fills it with 0 to maxSlots - 1.
     */
    private static int[] slotIds;
    /**
     * Per slot a five-int record built by allocSlot, or null when the slot was never allocated.
     */
    private static int[][] slots;

    /**
     * Each buffer starts with five entries and a count of -1, which marks it empty, because the
     * callbacks pre-increment before storing.
     */
    public GameCanvas() {
        keyQueue = new int[5];
        pressedKeys = new int[5];
        releasedKeys = new int[5];
        repeatedKeys = new int[5];
        GameCanvas.keyQueueCount = -1;
        GameCanvas.pressedCount = -1;
        GameCanvas.releasedCount = -1;
        GameCanvas.repeatedCount = -1;
    }

    /**
     * Appends the key to the held-key queue and, if fewer than five presses are waiting, to the
     * press buffer. hasPressed is set even when the press buffer is full, so a sixth press in one
     * frame still triggers a flush but is not delivered.
     */
    protected final void keyPressed(int keyCode) {
        int[] oldQueue;
        // The count is bumped first and the queue grows only when the new index falls outside it.
        // For example, count 4 in a 5-slot array becomes 5, so the array grows to 6 before the
        // store.
        if (++keyQueueCount >= keyQueue.length) {
            oldQueue = keyQueue;
            GameCanvas.keyQueue = new int[oldQueue.length + 1];
            System.arraycopy(oldQueue, 0, keyQueue, 0, oldQueue.length);
        }
        keyQueue[keyQueueCount] = keyCode;
        // Caps the buffer at indices 0 to 4, which matches the five-slot array the constructor
        // allocates.
        if (pressedCount < 4) {
            pressedKeys[++pressedCount] = keyCode;
        }
        hasPressed = true;
    }

    public static int canvasHeight() {
        return ((Displayable) instance).getHeight();
    }

    /**
     * Wraps a resource's bytes for DataInputStream reading; -1 yields null without touching the
     * archive cache.
     */
    public static DataInputStream openRecordStream(int n2) {
        if (n2 != -1) {
            return new DataInputStream(new ByteArrayInputStream(GameCanvas.loadResource(n2)));
        }
        return null;
    }

    /**
     * Returns record 1 of the named store, or null on any failure, including a missing store,
     * since the store is opened without create. It sets GameMidlet.skipUpdate first, as every slow
     * I/O path in this class does.
     */
    public static byte[] readRecordStore(String string) {
        GameMidlet.skipUpdate = true;
        byte[] recordStore = null;
        try {
            final RecordStore recordStore2;
            // Record ids in a fresh record store start at 1, and writeRecordStore always recreates
            // the store before adding, so the single saved record is id 1.
            recordStore = (recordStore2 = RecordStore.openRecordStore(string, false)).getRecord(1);
            recordStore2.closeRecordStore();
        } catch (Exception ex) {
        }
        return recordStore;
    }

    /**
     * A resource id packs the archive number in its high 16 bits and the chunk index in its low 16
     * bits. For example, 327718 is 5 << 16 plus 38, which reads chunk 38 of archive "r5". The id
     * can first be replaced by the current language's entry in resourceIndex. Returns null for -1
     * or for a replacement of -1.
     */
    public static byte[] loadResource(int n2) {
        byte[] loadResourceById = null;
        if (n2 != -1) {
            Integer n3;
            // The lookup key is the language code followed by the decimal id, for example code +
            // "65536". This needs languageCodes to be built already.
            if (GameCanvas.resourceIndex != null && (n3 = (Integer) GameCanvas.resourceIndex.get(languageCodes[languageIndex] + n2)) != null && (n2 = n3.intValue()) == -1) {
                return null;
            }
            // Uses an unsigned shift, so ids with the top bit set still produce a positive archive
            // number.
            int n4 = n2 >>> 16;
            int n5 = n2 & '\uffff';
            String s = new StringBuffer().append("r").append(n4).toString();
            loadArchive(s);
            loadResourceById = readChunk(n5);
        }
        return loadResourceById;
    }

    /**
     * Creates a player for the resource and prefetches it unless it is already PREFETCHED (state
     * 300). It then sets the loop count, sets the level to volume times 20 when a VolumeControl
     * exists, and starts it. Exceptions are swallowed, so the returned player may be unstarted, or
     * null when creation failed.
     */
    private static Player startPlayer(int mediaId, int loopCount, int n3) {
        Player createPlayer = null;
        try {
            // createPlayer returns null on failure; the resulting NullPointerException lands in
            // the catch and null is returned.
            if ((createPlayer = createPlayer(mediaId)).getState() != 300) {
                createPlayer.prefetch();
            }
            createPlayer.setLoopCount(loopCount);
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl) ((Controllable) createPlayer).getControl("VolumeControl")) != null) {
                // VolumeControl levels run 0 to 100, so volume steps of 20 cover that range from 0
                // to 5.
                volumeControl.setLevel(n3 * 20);
            }
            createPlayer.start();
        } catch (Exception ex) {
        }
        return createPlayer;
    }

    /**
     * Archive layout: an int at 0 holds the total length, an int at 4 holds the chunk count, and
     * ints from 8 hold each chunk's start offset. A chunk runs to the next chunk's start, or to
     * the end of the data for the last one. For example, chunk 1 starts at the int read at 12 and
     * its length is the int at 16 minus that start.
     */
    private static byte[] readChunk(int i) {
        int length = resourceData.length;
        int intAt = readIntAt(4);
        int intAt2 = readIntAt(8 + (i << 2));
        int n;
        // The last chunk has no following offset entry, so its end is the archive length instead.
        if (i == intAt - 1) {
            n = length - intAt2;
        } else {
            n = readIntAt(8 + (i << 2) + 4) - intAt2;
        }
        byte[] array = new byte[n];
        System.arraycopy(resourceData, intAt2, array, 0, n);
        return array;
    }

    /**
     * With one argument, only "%U" is replaced. With several, "%0U", "%1U" and so on are replaced
     * by the argument of that index. Each marker is replaced only at its first occurrence, because
     * replaceToken uses a single indexOf. An exception, for example from a null array, returns the
     * text as far as it was replaced.
     */
    public static String replaceTokens(String tokens, String[] args) {
        try {
            if (args.length == 1) {
                tokens = replaceToken(tokens, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; ++i) {
                    tokens = replaceToken(tokens, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
                }
            }
        } catch (Exception ex) {
        }
        return tokens;
    }

    /**
     * Delivers buffered key events to midlet.handlePointer: presses first, then releases, then
     * repeats. The event type is 0 for a press, 1 for a release, 2 for a repeat and 3 for a
     * soft-key command. Each buffer is reset to empty after delivery, so every event is passed on
     * once.
     */
    public static void flushInputs() {
        if (hasPressed) {
            for (int i = 0; i <= pressedCount; ++i) {
                flushKeys(3);
                final int n;
                // -6 and -7 are the left and right soft keys. Pressing one sends the command
                // currently placed on that key with type 3, or nothing when the key is empty.
                if ((n = pressedKeys[i]) == -6) {
                    if (leftCommand != -1) {
                        midlet.handlePointer(leftCommand, 3);
                    }
                } else if (n == -7) {
                    if (rightCommand != -1) {
                        midlet.handlePointer(rightCommand, 3);
                    }
                } else {
                    midlet.handlePointer(n, 0);
                }
            }
            hasPressed = false;
            pressedCount = -1;
        }
        if (hasReleased) {
            // Each release removes every copy of that key from the held queue again before it is
            // reported, so flushKeys(0) will not later send a second release for it.
            for (int j = 0; j <= releasedCount; ++j) {
                final int n2 = releasedKeys[j];
                int n3 = 0;
                // This is the same in-place compaction as keyReleased. Entries are shifted down by
                // the number of matches found so far. For example, queue [4, 6, 8] with 6 released
                // becomes [4, 8] with the count lowered by one.
                for (int k = 0; k <= keyQueueCount; ++k) {
                    if (keyQueue[k] == n2) {
                        ++n3;
                    }
                    if (k + n3 <= keyQueueCount) {
                        keyQueue[k] = keyQueue[k + n3];
                    }
                }
                keyQueueCount -= n3;
                // Soft-key releases are not reported, because their press was already turned into
                // a command.
                if (n2 != -6 && n2 != -7) {
                    midlet.handlePointer(n2, 1);
                }
            }
            hasReleased = false;
            releasedCount = -1;
        }
        if (hasRepeated) {
            for (int l = 0; l <= repeatedCount; ++l) {
                final int n4 = repeatedKeys[l];
                midlet.handlePointer(n4, 2);
            }
            hasRepeated = false;
            repeatedCount = -1;
        }
    }

    /**
     * Setting the flag, repainting and servicing repaints makes the platform run paint
     * synchronously while the flag is still true. Without serviceRepaints, paint could run after
     * the flag is cleared and would draw nothing.
     */
    public static void repaintNow() {
        repainting = true;
        ((Canvas) instance).repaint();
        ((Canvas) instance).serviceRepaints();
        repainting = false;
    }

    public static void markExiting() {
        exiting = true;
    }

    /**
     * Runs whenever the canvas becomes visible. The first show after showCanvas is consumed by
     * suppressResume; later shows, such as the return from an interruption, call startApp. Any
     * Throwable is swallowed so the platform callback cannot fail.
     */
    protected final void showNotify() {
        try {
            if (suppressResume) {
                suppressResume = false;
                return;
            }
            midlet.startApp();
        } catch (Throwable t) {
        }
    }

    /**
     * Decodes an image from resource bytes after applying the language remap. Returns null for -1
     * or when the remap marks the image absent. The remapped id is passed to loadResource, which
     * looks it up in resourceIndex once more.
     */
    public static Image loadImage(int n) {
        Image imageFromSrc = null;
        if (n != -1) {
            Integer n2;
            // This is the same remap test as in loadResource, kept here so an absent image gives
            // null instead of decoding empty data.
            if (GameCanvas.resourceIndex != null && (n2 = (Integer) GameCanvas.resourceIndex.get(languageCodes[languageIndex] + n)) != null && (n = n2.intValue()) == -1) {
                return null;
            }
            byte[] loadResourceById;
            imageFromSrc = Image.createImage(loadResourceById = loadResource(n), 0, loadResourceById.length);
        }
        return imageFromSrc;
    }

    /**
     * Clears both soft keys but keeps their priorities; paint skips keys whose command is -1.
     */
    public static void resetLabels() {
        leftCommand = -1;
        leftIcon = null;
        leftLabel = null;
        rightCommand = -1;
        rightIcon = null;
        rightLabel = null;
    }

    /**
     * Folds the keypad and the game-action keys into one code space. Digit keys (48 to 57), '*'
     * (42) and '#' (35) pass through unchanged. Otherwise FIRE (8) gives 53, UP (1) 50, DOWN (6)
     * 56, LEFT (2) 52 and RIGHT (5) 54, and any other key gives 0. For example, a joystick left
     * reports 52, the same as key 4.
     */
    public static int mapKeyCode(int n) {
        if ((n >= 48 && n <= 57) || n == 42 || n == 35) {
            return n;
        }
        int gameAction = 0;
        try {
            gameAction = ((Canvas) instance).getGameAction(n);
        } catch (Exception ex) {
        }
        // getGameAction may throw for key codes the device does not know; the catch leaves 0,
        // which maps to 0.
        if (gameAction != 0) {
            int n2;
            if (gameAction == 8) {
                n2 = 53;
            } else if (gameAction == 1) {
                n2 = 50;
            } else if (gameAction == 6) {
                n2 = 56;
            } else if (gameAction == 2) {
                n2 = 52;
            } else if (gameAction == 5) {
                n2 = 54;
            } else {
                n2 = 0;
            }
            return n2;
        }
        return 0;
    }

    public static int getBarHeight() {
        return GameCanvas.barHeight;
    }

    /**
     * Registers command n with string id i, its loaded label, an optional icon and a priority.
     * setLabel and getLabelValue read these entries back, so a command must be registered here
     * before it is placed on a soft key.
     */
    public static void putLabel(int n, int i, Image value, int value2) {
        resourceTable.put(new Integer(0 | n), new Integer(i));
        resourceTable.put(new Integer(16777216 | n), loadString(i));
        if (value != null) {
            resourceTable.put(new Integer(33554432 | n), value);
        }
        resourceTable.put(new Integer(50331648 | n), new Integer(value2));
    }

    /**
     * Returns null for -1 and "" for -2. Other ids pick the archive "l<language>_<high 16 bits>"
     * and the chunk given by the low 16 bits, then read it as a DataInput UTF string. For example,
     * id 117 in language 0 reads chunk 117 of "l0_0". Any failure returns null.
     */
    public static String loadString(int n) {
        String utf = null;
        if (n == -1) {
            return null;
        }
        if (n == -2) {
            return "";
        }
        try {
            // The same id split as loadResource, but the archive name also carries the current
            // language index.
            final int n2 = n >>> 16;
            final int n3 = n & '\uffff';
            // Switching archives discards the cached resource archive, so alternating string and
            // resource lookups reload data each time.
            loadArchive(new StringBuffer().append("l").append(languageIndex).append("_").append(n2).toString());
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readChunk(n3)));
            utf = dataInputStream.readUTF();
            dataInputStream.close();
        } catch (Exception ex) {
        }
        return utf;
    }

    /**
     * Turns display light 0 on at level 100 through the Nokia DeviceControl API, unless lights
     * have been disabled.
     */
    public static void flashLights() {
        if (GameCanvas.lightsEnabled) {
            DeviceControl.setLights(0, 100);
        }
    }

    /**
     * Returns the priority stored by putLabel. Auto-unboxing throws NullPointerException for a
     * command that was never registered.
     */
    public static int getLabelValue(int n) {
        return (Integer) resourceTable.get(new Integer(50331648 | n));
    }

    public static int canvasWidth() {
        return ((Displayable) instance).getWidth();
    }

    /**
     * Does nothing when muted or for id -1. Otherwise it closes the current player and remembers
     * the id and loop count, so setPlayerState can rebuild the same sound later, before starting
     * the new one.
     */
    public static void playSound(int n, int n2) {
        if (GameCanvas.volume != 0 && n != -1) {
            releaseSound(null);
            releasePlayer();
            GameCanvas.loopCount = n2;
            currentSoundId = n;
            player = startPlayer(n, n2, GameCanvas.volume);
        }
    }

    /**
     * Loads a whole archive into resourceData and caches it under its name; asking for the cached
     * name again costs nothing. It returns false when the resource is missing, which initResources
     * uses to count languages. On failure, loadedResource stays null, so the next call retries.
     */
    private static boolean loadArchive(String s) {
        boolean b = false;
        // A matching name means resourceData already holds this archive, so no stream is opened.
        if (s.equals(GameCanvas.loadedResource)) {
            b = true;
        } else {
            // The cache is cleared before reading, so a failed load never leaves resourceData
            // labelled with the old name.
            GameMidlet.skipUpdate = true;
            GameCanvas.loadedResource = null;
            GameCanvas.resourceData = null;
            try {
                final int n2 = 4;
                GameCanvas.resourceData = new byte[n2];
                InputStream stream;
                // The first four bytes go into a four-byte buffer so that readIntAt(0) can read
                // the total length before the full array is allocated.
                if ((stream = ((Object) GameCanvas.instance).getClass().getResourceAsStream(s)) != null) {
                    stream.read(GameCanvas.resourceData, 0, n2);
                    // the first four bytes hold the total archive length
                    final int n3;
                    // The full array repeats the four header bytes at offset 0 and keeps every
                    // later offset in the archive's own coordinates, which readChunk relies on.
                    final byte[] resourceData = new byte[n3 = readIntAt(0)];
                    GameCanvas.resourceData = resourceData;
                    int i = n2;
                    // InputStream.read may return fewer bytes than requested, so reading loops
                    // until the declared length is filled.
                    while (i < n3) {
                        i += stream.read(GameCanvas.resourceData, i, n3 - i);
                    }
                    stream.close();
                    GameCanvas.loadedResource = s;
                    b = true;
                }
            } catch (Exception ex) {
            }
        }
        return b;
    }

    /**
     * Reads property 22 as an index into the third row of the table and loads that string. A
     * result exactly one character long is discarded. Anything missing, -1 or discarded gives "".
     * For example, property "1" loads string 120, while "2" maps to -2 and so returns "".
     */
    public static String loadHint(int n) {
        String loadString = null;
        final int[][] array = {{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 120, -2, 121, 122}};
        String s = null;
        int int1 = 0;
        // parseInt throws NumberFormatException if the property is not numeric, and an index
        // outside 0 to 4 throws ArrayIndexOutOfBoundsException; neither is caught here.
        if ((s = GameCanvas.appProperties[21]) != null) {
            int1 = Integer.parseInt(s);
            // A one-character string is treated as no hint and falls through to "".
            if ((loadString = loadString(array[2][int1])) != null && loadString.length() == 1) {
                loadString = null;
            }
        }
        if (loadString != null) {
            return loadString;
        }
        return "";
    }

    /**
     * Sets the glyph set used for soft-key labels and enlarges the bar to fit it. The bar is the
     * set's line height plus 4, so a 12-pixel line needs 16. The bar never shrinks here, so the
     * tallest font seen wins.
     */
    public static void setArgs(Object[] args) {
        GameCanvas.args = args;
        if (GameCanvas.args != null) {
            int n;
            // Only grows the bar; a smaller font keeps the height from initResources or an earlier
            // call.
            if ((n = AnimatedSprite.lineHeight(GameCanvas.args) + 2 + 2) > GameCanvas.barHeight) {
                GameCanvas.barHeight = n;
            }
        }
    }

    /**
     * Places command n on a soft key; mode 1 forces the left key and modes other than 0 and 1
     * force the right key. Mode 0 decides by priority. Priorities 0 and 1 prefer the left key, and
     * a lower priority than the current left command displaces it to the right. Higher priorities
     * prefer the right key and displace a lower right command to the left. When displacement
     * happens, resetLabels clears both keys, so whatever sat on the other side is dropped.
     */
    public static void setLabel(int n, int i) {
        final String s = (String) resourceTable.get(new Integer(16777216 | n));
        final Image leftIcon = (Image) resourceTable.get(new Integer(33554432 | n));
        final int value = (Integer) resourceTable.get(new Integer(50331648 | n));
        int n2 = 1;
        int n3 = -1;
        // Automatic placement. Example: with the left key empty, a priority-0 command goes left. A
        // second priority-0 command does not beat it (0 < 0 is false) and goes right.
        if (i == 0) {
            // Left-preferring priorities. When the left key is taken, the new command wins it only
            // with a strictly smaller priority; otherwise it goes right.
            if (value == 0 || value == 1) {
                if (GameCanvas.leftCommand != -1) {
                    if (value < GameCanvas.leftPriority) {
                        n3 = GameCanvas.leftCommand;
                    } else {
                        n2 = 0;
                    }
                }
            } else if (GameCanvas.rightCommand == -1) {
                n2 = 0;
            } else if (value > GameCanvas.rightPriority) {
                n3 = GameCanvas.rightCommand;
                n2 = 0;
            }
            // The displaced command is re-placed with a forced mode: 3 sends it right when the new
            // one goes left, and 1 sends it left when the new one goes right.
            if (n3 != -1) {
                resetLabels();
                if (n2 != 0) {
                    setLabel(n3, 3);
                } else {
                    setLabel(n3, 1);
                }
            }
        } else if (i != 1) {
            n2 = 0;
        }
        // n2 still being 1 here means left.
        if (n2 != 0) {
            GameCanvas.leftCommand = n;
            GameCanvas.leftIcon = leftIcon;
            GameCanvas.leftLabel = s;
            GameCanvas.leftPriority = value;
            return;
        }
        GameCanvas.rightCommand = n;
        GameCanvas.rightIcon = leftIcon;
        GameCanvas.rightLabel = s;
        GameCanvas.rightPriority = value;
    }

    /**
     * A Player is closed rather than stopped, so it cannot be restarted and setPlayerState will
     * create a fresh one. A Sound is only stopped. The reference in player is kept in both cases.
     */
    public static void stopSound() {
        if (GameCanvas.player != null) {
            try {
                // The return after closing means the Sound cast below runs only when player is not
                // a Player.
                if (GameCanvas.player instanceof Player) {
                    ((Player) GameCanvas.player).close();
                    return;
                }
                ((Sound) GameCanvas.player).stop();
            } catch (Exception ex) {
            }
        }
    }

    public static void setLanguage(int languageIndex) {
        GameCanvas.languageIndex = languageIndex;
    }

    /**
     * Sets suppressResume before setCurrent so the showNotify that follows does not call
     * midlet.startApp.
     */
    public static void showCanvas(boolean b) {
        GameCanvas.suppressResume = true;
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    public static void stopPlayer() {
        releaseSound(null);
    }

    /**
     * Soft keys do not repeat into the game. Other repeats are buffered up to five per flush;
     * hasRepeated is set even when the buffer is full.
     */
    protected final void keyRepeated(int n) {
        if (n != -6 && n != -7) {
            if (repeatedCount < 4) {
                repeatedKeys[++repeatedCount] = n;
            }
            hasRepeated = true;
        }
    }

    /**
     * Draws only when repainting is set. The midlet paints the scene first, then the clip is reset
     * to the full screen and the soft-key labels are drawn over it. Labels sit on a baseline two
     * pixels above the bottom. Each side shows its icon, or text in the glyph set, or outlined
     * system-font text, in that order of preference.
     */
    public final void paint(Graphics g) {
        // Repaints the platform starts outside repaintNow draw nothing, so the screen keeps the
        // last frame.
        if (GameCanvas.repainting) {
            midlet.paint(g);
            final Graphics g2 = g;
            final int width = ((Displayable) instance).getWidth();
            final int height = ((Displayable) instance).getHeight();
            // The midlet's paint may leave a reduced clip, which would hide the soft-key labels.
            g2.setClip(0, 0, width, height);
            // The common bottom line for both labels, two pixels above the screen edge.
            final int n = height - 2;
            g2.setFont(font);
            if (leftCommand != -1) {
                if (leftIcon != null) {
                    // The icon is anchored TOP|LEFT (20), so its top is placed at the bottom line
                    // minus its height.
                    g2.drawImage(leftIcon, 2, n - leftIcon.getHeight(), 20);
                } else if (args != null) {
                    AnimatedSprite.drawText(args, g2, leftLabel, 2, n, 4 | 32);
                } else {
                    // outlined label: four dark copies around a white one
                    final int n3 = n - 1;
                    g2.setColor(0);
                    g2.drawString(leftLabel, 2, n3, 4 | 32);
                    g2.drawString(leftLabel, 3, n3 - 1, 4 | 32);
                    g2.drawString(leftLabel, 4, n3, 4 | 32);
                    g2.drawString(leftLabel, 3, n3 + 1, 4 | 32);
                    g2.setColor(16777215);
                    g2.drawString(leftLabel, 3, n3, 4 | 32);
                }
            }
            if (rightCommand != -1) {
                if (rightIcon != null) {
                    // This is the mirror of the left icon: the right edge sits two pixels from the
                    // screen edge.
                    g2.drawImage(rightIcon, width - 2 - rightIcon.getWidth(), n - rightIcon.getHeight(), 20);
                } else if (args != null) {
                    // drawText is given a LEFT|BOTTOM anchor, so the x position is the screen
                    // width minus 2 minus the measured text width, which right-aligns the label.
                    AnimatedSprite.drawText(args, g2, rightLabel, ((Displayable) instance).getWidth() - 2 - AnimatedSprite.measureText(args, rightLabel), n, 4 | 32);
                } else {
                    final int n4 = width - 2;
                    final int n5 = n - 1;
                    g2.setColor(0);
                    g2.drawString(rightLabel, n4 - 1, n5, 8 | 32);
                    g2.drawString(rightLabel, n4, n5 - 1, 8 | 32);
                    g2.drawString(rightLabel, n4 + 1, n5, 8 | 32);
                    g2.drawString(rightLabel, n4, n5 + 1, 8 | 32);
                    g2.setColor(16777215);
                    g2.drawString(rightLabel, n4, n5, 8 | 32);
                }
            }
        }
    }

    /**
     * Pauses the current sound while the audio device is taken by something else and resumes it
     * when the device returns. It acts on the stored player, not the one passed in, and resumes
     * only while a sound is current (currentSoundId not -1). State 400 is STARTED.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s == PlayerListener.DEVICE_UNAVAILABLE && player.getState() == 400 && GameCanvas.currentSoundId != -1 && GameCanvas.player != null) {
            try {
                ((Player) GameCanvas.player).stop();
            } catch (Exception ex) {
            }
        }
        // After DEVICE_AVAILABLE, a player not in STARTED state is started again; a closed player
        // makes start throw, which is ignored.
        if (s == PlayerListener.DEVICE_AVAILABLE && player.getState() != 400 && GameCanvas.currentSoundId != -1) {
            try {
                ((Player) GameCanvas.player).start();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Removes every copy of the key from the held queue, so a key reported twice by the device is
     * fully cleared. It then records the release, up to five per flush; hasReleased is set even
     * when the buffer is full.
     */
    protected final void keyReleased(final int n) {
        int n2 = 0;
        for (int i = 0; i <= keyQueueCount; ++i) {
            if (keyQueue[i] == n) {
                ++n2;
            }
            if (i + n2 <= keyQueueCount) {
                keyQueue[i] = keyQueue[i + n2];
            }
        }
        keyQueueCount -= n2;
        // This is the same five-entry cap as the other event buffers.
        if (releasedCount < 4) {
            releasedKeys[++releasedCount] = n;
        }
        hasReleased = true;
    }

    public final void soundStateChanged(Sound sound, int n) {
    }

    /**
     * Replaces the whole store with a single record holding array, or only deletes it when array
     * is null (used to wipe progress). When n is 1 the write is forced and still happens after
     * markExiting; other writes are dropped once exiting is set. Failures are ignored.
     */
    public static void writeRecordStore(String string, final byte[] array, final int n) {
        GameMidlet.skipUpdate = true;
        // The skip comes after skipUpdate is set but before any store is touched, so an unforced
        // write during exit leaves the old data intact.
        if (exiting && n != 1) {
            return;
        }
        try {
            // Deleting first makes the added record id 1 again, which readRecordStore reads; the
            // failure for a missing store is ignored.
            RecordStore.deleteRecordStore(string);
        } catch (Exception ex) {
        }
        if (array != null) {
            try {
                final RecordStore recordStore;
                (recordStore = RecordStore.openRecordStore(string, true)).addRecord(array, 0, array.length);
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Applies a new sound level. Level 0 closes and forgets the current sound. Otherwise the
     * current player is closed and, since a closed Player reports state 0, rebuilt from
     * currentSoundId and loopCount at the new level. For example, going from 3 to 1 while a
     * looping sound plays restarts it with VolumeControl level 20. A Sound object is released and
     * then resumed instead.
     */
    private static void setPlayerState(final int volume) {
        GameCanvas.volume = volume;
        if (volume == 0) {
            releasePlayer();
            return;
        }
        // Closing first is what lets the new volume take effect, because startPlayer sets the
        // level only when a player is built.
        releaseSound(GameCanvas.player);
        if (GameCanvas.volume != 0 && GameCanvas.player != null) {
            try {
                if (GameCanvas.player instanceof Player) {
                    final Player player;
                    // State 0 is CLOSED. After releaseSound this is the normal case, so the sound
                    // restarts from the beginning.
                    if ((player = (Player) GameCanvas.player).getState() == 0) {
                        GameCanvas.player = startPlayer(currentSoundId, loopCount, GameCanvas.volume);
                        return;
                    }
                    // Reached only if releaseSound left the player open, for example because close
                    // threw.
                    player.start();
                } else {
                    ((Sound) GameCanvas.player).resume();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Replaces only the first occurrence of the marker and returns the text unchanged when the
     * marker is absent. For example, ("Level %U", "%U", "3") gives "Level 3".
     */
    private static String replaceToken(final String s, final String s2, final String value) {
        final int index;
        if ((index = s.indexOf(s2)) >= 0) {
            return new StringBuffer().append(s.substring(0, index)).append(value).append(s.substring(index + s2.length())).toString();
        }
        return s;
    }

    /**
     * Reads a big-endian 32-bit int from the cached archive at byte offset n.
     */
    private static int readIntAt(final int n) {
        return (resourceData[n] & 0xFF) << 24 | (resourceData[n + 1] & 0xFF) << 16 | (resourceData[n + 2] & 0xFF) << 8 | (resourceData[n + 3] & 0xFF);
    }

    /**
     * Creates the single canvas on first call, so later calls only swap the midlet. Must run
     * before initResources, which loads through instance.getClass().
     */
    public static void setMidlet(final GameMidlet gameMidlet) {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
        }
        GameCanvas.midlet = gameMidlet;
    }

    /**
     * Closes the current player and forgets both it and its id, so setPlayerState has nothing to
     * restart and playerUpdate ignores later device events.
     */
    public static void releasePlayer() {
        releaseSound(GameCanvas.player);
        GameCanvas.currentSoundId = -1;
        GameCanvas.player = null;
    }

    /**
     * Forwards the loss of visibility to midlet.pauseApp and swallows any Throwable, like
     * showNotify.
     */
    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch (Throwable t) {
        }
    }

    /**
     * Builds a Player from a resource's bytes with the first MIME type and registers the canvas as
     * its listener, so playerUpdate receives its device events. Returns null if loading or
     * creation fails.
     */
    private static Player createPlayer(final int n) {
        try {
            final Player player;
            (player = Manager.createPlayer(new ByteArrayInputStream(loadResource(n)), GameCanvas.mimeTypes[0])).addPlayerListener(GameCanvas.instance);
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Setup that must run once after setMidlet and before any string or resource use. It reads the
     * bundled properties, lets the application descriptor override them, and counts the available
     * languages from their string archives. It then picks the default language, loads the resource
     * remap table, and sets up the label table, font and bar height.
     */
    public static void initResources() {
        GameMidlet.skipUpdate = true;
        GameCanvas.appProperties = new String[24];
        try {
            InputStream stream;
            // The properties resource "p" is a sequence of (byte key, UTF value) pairs read until
            // EOFException, with keys 1 to 24 stored at key minus one.
            if ((stream = ((Object) GameCanvas.instance).getClass().getResourceAsStream("p")) != null) {
                final DataInputStream dataInputStream = new DataInputStream(stream);
                try {
                    while (true) {
                        // A key outside 1 to 24 throws ArrayIndexOutOfBoundsException, which the
                        // outer catch absorbs, so later pairs are not read.
                        GameCanvas.appProperties[dataInputStream.readByte() - 1] = dataInputStream.readUTF();
                    }
                } catch (EOFException ex2) {
                    dataInputStream.close();
                }
            }
        } catch (Exception ex) {
        }
        String s = null;
        // Descriptor properties "DCHOC-1" to "DCHOC-24" override the bundled values of the same
        // number when present.
        for (int i = 1; i <= 24; ++i) {
            if ((s = ((MIDlet) GameMidlet.instance).getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) != null) {
                GameCanvas.appProperties[i - 1] = s;
            }
        }
        // Ends as the number of languages: each loop reads strings 0, 1 and 3 of the current
        // language and continues while the next "l<n>_0" archive exists. For example, with l0_0
        // and l1_0 present, the loop runs twice and leaves 2.
        int languageIndex = 0;
        final Vector<String> vector = new Vector<String>();
        int n = 0;
        int n2 = 0;
        String s2 = null;
        // The loop sets languageIndex before each loadString so the strings come from that
        // language's archives.
        do {
            GameCanvas.languageIndex = languageIndex;
            vector.addElement(loadString(0));
            vector.addElement(loadString(1));
            vector.addElement(loadString(3));
            s2 = new StringBuffer().append("l").append(++languageIndex).append("_0").toString();
        } while (loadArchive(s2));
        // The vector holds three strings per language in load order (name, code, label), which the
        // loop below reads back in that order.
        GameCanvas.languageTable = new String[languageIndex][2];
        GameCanvas.languageCodes = new String[languageIndex];
        n = 0;
        n2 = 0;
        for (int l = 0; l < languageIndex; ++l) {
            GameCanvas.languageTable[l][0] = (String) vector.elementAt(n++);
            GameCanvas.languageCodes[l] = (String) vector.elementAt(n++);
            // The language whose code equals property 7 becomes the default; otherwise language 0
            // is used. A language with a null code makes equals throw NullPointerException here.
            if (GameCanvas.languageCodes[l].equals(GameCanvas.appProperties[6])) {
                n2 = l;
            }
            GameCanvas.languageTable[l][1] = (String) vector.elementAt(n++);
        }
        // languageCodes and languageIndex must be final before the remap table is read, because
        // loadResource indexes languageCodes as soon as resourceIndex is not null.
        GameCanvas.languageIndex = n2;
        // An empty table during the read below means loadResource finds no remap for the table's
        // own id.
        GameCanvas.resourceIndex = new Hashtable();
        try {
            final DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(loadResource(327718)));
            try {
                while (true) {
                    s2 = dataInputStream2.readUTF();
                    // A "void" entry turns remapping off entirely for the rest of the run, even if
                    // entries were already read.
                    if ("void".equals(s2)) {
                        GameCanvas.resourceIndex = null;
                        break;
                    }
                    final int int2 = dataInputStream2.readInt();
                    final int int3 = dataInputStream2.readInt();
                    GameCanvas.resourceIndex.put(new StringBuffer().append(s2).append(int2).toString(), new Integer(int3));
                }
            } catch (EOFException ex4) {
            }
            dataInputStream2.close();
        } catch (Exception ex3) {
        }
        // Soft keys start empty and the bar height is the small bold proportional font's height
        // plus six pixels.
        GameCanvas.resourceTable = new Hashtable();
        leftCommand = -1;
        rightCommand = -1;
        barHeight = (font = Font.getFont(32, 1, 8)).getHeight() + 2 + 2 + 2;
    }

    /**
     * Takes the 1-based property number used in the files and descriptor; 0 or above 24 throws.
     */
    public static String getAppProperty2(final int n) {
        return GameCanvas.appProperties[n - 1];
    }

    /**
     * With 0, sends a release for every held key and empties the queue, for example when a screen
     * change must not leave keys stuck down. Any other value does nothing.
     */
    public static void flushKeys(final int n) {
        if (n == 0) {
            for (int i = 0; i <= keyQueueCount; ++i) {
                midlet.handlePointer(keyQueue[i], 1);
            }
            keyQueueCount = -1;
        }
    }

    /**
     * Closes a Player unless it is already CLOSED (state 0), or releases a Sound. It ignores null
     * and swallows errors. It does not clear the player field; releasePlayer does that.
     */
    private static void releaseSound(final Object o) {
        if (o != null) {
            try {
                if (o instanceof Player) {
                    final Player player;
                    if ((player = (Player) o).getState() != 0) {
                        player.close();
                    }
                } else {
                    ((Sound) o).release();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Creates the LinkPrompt once on first request and returns the same object afterwards.
     */
    public static LinkPrompt getExtras() {
        if (GameCanvas.extras == null) {
            GameCanvas.extras = new LinkPrompt();
        }
        return GameCanvas.extras;
    }

    /**
     * Builds the shared state: slot 1 becomes boolean[17] flags and slot 2 int[10] values with
     * defaults. It then stores the font sets and adds the LinkPrompt, restores saved progress from
     * "gamedata" and saved settings from "settings", and resets the slot allocator. int[0] starts
     * at 3800, the splash countdown in milliseconds that updateScene state 35 uses.
     */
    public static void loadProgress(final Object[] array, final DCDorado dcDorado, final Object[] array2, final Object[] array3, final Object[] array4) {
        // Flags and values not set below start false and 0; int[1] (last cue) and int[3] (chosen
        // language) start at -1, meaning none.
        array[1] = new boolean[17];
        array[2] = new int[10];
        ((boolean[]) array[1])[2] = true;
        ((boolean[]) array[1])[3] = false;
        ((boolean[]) array[1])[4] = false;
        ((boolean[]) array[1])[5] = false;
        ((boolean[]) array[1])[6] = true;
        ((int[]) array[2])[0] = 3800;
        ((int[]) array[2])[1] = -1;
        ((int[]) array[2])[3] = -1;
        ((boolean[]) array[1])[12] = false;
        // Slot 10 keeps the DCDorado object so language changes can call restart on it.
        array[10] = dcDorado;
        GameScreen.fontSet = array2;
        GameScreen.bitmapSet = array3;
        GameScreen.menuFont = array4;
        ((boolean[]) array[1])[11] = GameCanvas.appProperties[4] != null;
        array[13] = getExtras();
        ((boolean[]) array[1])[12] = ((LinkPrompt) array[13]).enabled;
        // Slot 6 receives a glyph set built from the small plain system font; an IOException
        // leaves the slot empty.
        try {
            final Object[] array5 = new Object[10];
            AnimatedSprite.loadGlyphs(array5, null, null, Font.getFont(32, 0, 8), 0, -1);
            array[6] = array5;
        } catch (IOException ex) {
        }
        byte[] recordStore;
        // The read order must match saveProgress exactly: one skipped byte, flags 2, 3 and 5, the
        // current world, unlocked worlds, the current stage and unlocked stages as ints, ten rows
        // of stage stars, then fastForward, locked and the two latch arrays. An IOException keeps
        // whatever was read before it.
        if ((recordStore = readRecordStore("gamedata")) != null) {
            try {
                final DataInputStream dataInputStream;
                (dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore))).read();
                ((boolean[]) array[1])[2] = dataInputStream.readBoolean();
                ((boolean[]) array[1])[3] = dataInputStream.readBoolean();
                ((boolean[]) array[1])[5] = dataInputStream.readBoolean();
                currentWorld = dataInputStream.readInt();
                unlockedWorlds = dataInputStream.readInt();
                currentStage = dataInputStream.readInt();
                unlockedStages = dataInputStream.readInt();
                // Each read fills up to one 11-byte row, in the same row order saveProgress
                // writes.
                for (int i = 0; i < stageStars.length; ++i) {
                    dataInputStream.read(stageStars[i]);
                }
                GameScreen.fastForward = dataInputStream.readBoolean();
                GameScreen.locked = dataInputStream.readBoolean();
                for (int j = 0; j < GameScreen.keyLatched.length; ++j) {
                    GameScreen.keyLatched[j] = dataInputStream.readBoolean();
                }
                for (int k = 0; k < GameScreen.axisLatched.length; ++k) {
                    GameScreen.axisLatched[k] = dataInputStream.readBoolean();
                }
            } catch (IOException ex2) {
            }
        }
        ((int[]) array[2])[1] = -1;
        // Language choice: a configured default counts as chosen, and a single language is chosen
        // automatically. Otherwise int[3] stays -1 and checkCondition 51 reports that the player
        // must pick one.
        if (GameCanvas.appProperties[6] != null) {
            ((int[]) array[2])[3] = GameCanvas.languageIndex;
        } else if (GameCanvas.languageTable.length == 1) {
            ((int[]) array[2])[3] = 0;
        }
        byte[] recordStore2;
        // The settings record holds the language in byte 0, the volume in byte 1 and flag 9 in
        // byte 3. A saved record overrides the language decided above and restarts DCDorado with
        // it.
        if ((recordStore2 = readRecordStore("settings")) != null) {
            ((int[]) array[2])[3] = recordStore2[0];
            ((DCDorado) array[10]).restart(((int[]) array[2])[3]);
            setPlayerState(recordStore2[1]);
            ((boolean[]) array[1])[9] = (recordStore2[3] == 1);
        }
        // Resets the slot ids so allocSlot starts handing out slot 0 again.
        initSlots();
    }

    /**
     * World 10 has a single stage; every other world number gives 10.
     */
    private static int maxStageOf(final int n) {
        if (n == 1) {
            return 10;
        }
        if (n == 10) {
            return 1;
        }
        return 10;
    }

    /**
     * Converts a 1-based number to an array index.
     */
    public static int toIndex(final int n) {
        return n - 1;
    }

    /**
     * World 10 uses string 117 for its only stage; other worlds use labelIdsAlt for stage n2 from
     * 1 to 11.
     */
    public static String getStageLabel(final int n, final int n2) {
        if (n == 10) {
            return loadString(117);
        }
        return loadString(labelIdsAlt[n2 - 1]);
    }

    /**
     * Sets flag 7 when the last command was 43 or 50, so the next updateScene returns 32 or 43 to
     * resume that screen. It also clears the remembered cue so updateCue starts the music again
     * even if the id is unchanged.
     */
    public static final void refreshFlags(final Object[] array) {
        int n = 0;
        if (GameCanvas.lastAction == 43 || GameCanvas.lastAction == 50) {
            n = 1;
        }
        ((boolean[]) array[1])[7] = (n != 0);
        ((int[]) array[2])[1] = -1;
    }

    /**
     * Advances the screen state n by n2 milliseconds. It returns -1 to stay, or another code that
     * the caller acts on: 0 after requestSkip, 32, 43 or 34 for gameplay outcomes, -2 or -3 when a
     * timed or menu screen ends. It also drives the global animation clock and the timeout of the
     * popup in slot 4.
     */
    public static final int updateScene(final Object[] array, final int n, final int n2) {
        // tweenAlpha carries leftover milliseconds and currentTick counts whole 20 ms steps. For
        // example, 15 left over plus 33 elapsed is 48, which adds 2 ticks and keeps 8.
        AnimatedSprite.tweenAlpha += n2;
        AnimatedSprite.currentTick += AnimatedSprite.tweenAlpha / 20;
        AnimatedSprite.tweenAlpha %= 20;
        // Outside gameplay the midlet is asked to skip updates on every frame.
        if (!GameCanvas.animating) {
            GameMidlet.skipUpdate = true;
        }
        // A skip requested through requestSkip ends the screen once and is then cleared.
        if (((boolean[]) array[1])[14]) {
            ((boolean[]) array[1])[14] = false;
            return 0;
        }
        // Set by refreshFlags. The first update after it returns to the remembered gameplay state;
        // any other command only refreshes the music cue.
        if (((boolean[]) array[1])[7]) {
            ((boolean[]) array[1])[7] = false;
            if (GameCanvas.lastAction == 43) {
                return 32;
            }
            if (GameCanvas.lastAction == 50) {
                return 43;
            }
            updateCue(array, n);
        }
        // elapsedTicks is reset by handleCommand and times the scrolling title in paintMenuScreen.
        AnimatedSprite.elapsedTicks += n2;
        if (array[5] != null) {
            GameScreen.updateMenu((Object[]) array[5], n2);
        }
        switch (n) {
            // Splash state: ends when the animation in slot 8 finishes or the countdown in int[0]
            // goes below zero. A skip from handleEvent sets the countdown to 0, so the next update
            // with time passing ends it.
            case 35: {
                ((AnimatedSprite) array[8]).advance(n2);
                ((int[]) array[2])[0] -= n2;
                if (!((AnimatedSprite) array[8]).isFinished() && ((int[]) array[2])[0] >= 0) {
                    break;
                }
                if (((AnimatedSprite) array[8]).isFinished()) {
                    System.out.println("finished!");
                }
                return -2;
            }
            // Timed image screen: handleCommand 36 sets the 5000 ms countdown, and a skip sets it
            // to 0.
            case 36: {
                ((int[]) array[2])[0] -= n2;
                if (((int[]) array[2])[0] < 0) {
                    return -2;
                }
                break;
            }
            // Link menu states. MenuScreens.pendingAction names the wanted menu: an index into
            // screens, -1 for the exit menu or -2 for the back menu. If another menu is showing,
            // it is swapped in first. Otherwise the menu is updated, and a finished choice sets
            // n15: 1 after a link opened, 2 to leave. A nonzero n15 tears the menus down and
            // returns -3, with flag 8 set only after a link opened.
            case 37:
            case 38:
            case 39:
            case 44:
            case 47: {
                GameMidlet.skipUpdate = true;
                int n15 = 0;
                MenuScreens.version += n2;
                int n3;
                if (MenuScreens.labels.length == 0) {
                    n3 = 2;
                } else {
                    Object[] commitMenu = null;
                    // pendingAction is changed by left and right presses in handleEvent and by the
                    // outcomes below; this picks the menu it refers to.
                    if (MenuScreens.pendingAction >= 0) {
                        commitMenu = MenuScreens.screens[MenuScreens.pendingAction];
                    } else if (MenuScreens.pendingAction == -1) {
                        commitMenu = MenuScreens.exitMenu;
                    } else if (MenuScreens.pendingAction == -2) {
                        commitMenu = MenuScreens.backMenu;
                    }
                    // A menu counts as active only when it is the object pendingAction selects, so
                    // a change of selection falls to the else branch and activates the new one.
                    if (MenuScreens.items != null && MenuScreens.items == commitMenu) {
                        final int[] updateMenu;
                        if ((updateMenu = GameScreen.updateMenu(MenuScreens.items, n2)) != null) {
                            // A negative pendingState means the exit menu (-1) or the back menu
                            // (-2) is showing. Finishing the back menu restores the saved screen
                            // through returnAction; finishing the exit menu leaves.
                            if (MenuScreens.pendingState < 0) {
                                if (MenuScreens.pendingState == -2) {
                                    MenuScreens.pendingAction = MenuScreens.returnAction;
                                } else {
                                    n15 = 2;
                                }
                            } else if (updateMenu[1] == MenuScreens.itemHeight) {
                                if ((MenuScreens.linkUrl = MenuScreens.labels[MenuScreens.pendingState]).equals("nolink")) {
                                    MenuScreens.returnAction = MenuScreens.pendingState;
                                    MenuScreens.pendingAction = -2;
                                } else if (GameMidlet.openUrl(MenuScreens.linkUrl)) {
                                    n15 = 1;
                                } else {
                                    MenuScreens.pendingAction = -1;
                                }
                            } else {
                                n15 = 2;
                            }
                        }
                    } else {
                        // Remembers which menu is now shown; pendingState is the value the rest of
                        // the logic compares against.
                        MenuScreens.pendingState = MenuScreens.pendingAction;
                        MenuScreens.items = commitMenu;
                        GameScreen.activateMenu(commitMenu);
                    }
                    // Clears every MenuScreens reference and the soft keys so the next screen
                    // starts clean.
                    if (n15 != 0) {
                        MenuScreens.pendingState = 0;
                        MenuScreens.pendingAction = 0;
                        resetLabels();
                        MenuScreens.items = null;
                        MenuScreens.screens = null;
                        MenuScreens.exitMenu = null;
                        MenuScreens.backMenu = null;
                        MenuScreens.arrowLeft = null;
                        MenuScreens.arrowRight = null;
                    }
                    n3 = n15;
                }
                // A screen with no labels at all gives n3 of 2 and leaves at once, with flag 8
                // false.
                if (n3 != 0) {
                    ((boolean[]) array[1])[8] = (n3 == 1);
                    return -3;
                }
                break;
            }
            // LinkPrompt screens. A nonzero result from its updateMenu ends the screen, and flag
            // 12 records whether that result was 4. State 42 returns -3; the others return -2.
            case 40:
            case 41:
            case 42:
            case 45:
            case 46: {
                final int n16;
                if ((n16 = ((LinkPrompt) array[13]).updateMenu(n2)) != 0) {
                    ((boolean[]) array[1])[12] = (n16 == 4);
                    if (n == 42) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            // Gameplay: the scene's mapKey result 1 gives 32, 300 gives 34 and 2 gives -2; other
            // results keep playing.
            case 43: {
                final int n17;
                if ((n17 = scene.mapKey(n2)) == 1) {
                    return 32;
                }
                if (n17 == 300) {
                    return 34;
                }
                if (n17 == 2) {
                    return -2;
                }
                break;
            }
            default:
                break;
        }
        // int[5] counts down the popup in slot 4 (2000 ms for the cheat notice), and the popup is
        // disposed once it runs out.
        if (((int[]) array[2])[5] > 0) {
            ((int[]) array[2])[5] -= n2;
            if (((int[]) array[2])[5] <= 0 && array[4] != null) {
                GameScreen.disposeMenu((Object[]) array[4]);
                array[4] = null;
            }
        }
        return -1;
    }

    /**
     * Draws the full-screen background for state n. The splash state uses a white background with
     * its animation centred; menu and prompt states use a colour fill overlaid with a vertical
     * gradient. Gameplay states delegate to the scene; states 48, 49 and 65537 to 65539 draw
     * nothing.
     */
    public static final void paintScene(final Object[] array, final int n, final Graphics graphics) {
        switch (n) {
            // The animation is drawn at the screen centre; its own anchoring decides the final
            // placement.
            case 35: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
                ((AnimatedSprite) array[8]).draw(graphics, ((Displayable) instance).getWidth() >> 1, ((Displayable) instance).getHeight() >> 1);
                return;
            }
            case 36: {
                graphics.setColor(43520);
                graphics.fillRect(0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
                GameScreen.fillGradient(graphics, 0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight(), 2115339, 4297238, 2);
                graphics.drawImage((Image) array[12], ((Displayable) instance).getWidth() >> 1, ((Displayable) instance).getHeight() >> 1, 3);
                return;
            }
            // Shows the exit or back menu when one is active; otherwise shows the current link
            // menu, shifted right to make room for arrows when there is more than one screen.
            case 37:
            case 38:
            case 39:
            case 44:
            case 47: {
                graphics.setColor(43520);
                graphics.fillRect(0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
                GameScreen.fillGradient(graphics, 0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight(), 2115339, 4297238, 2);
                final Graphics graphics2 = graphics;
                if (MenuScreens.pendingState < 0) {
                    if (MenuScreens.pendingState == -1) {
                        GameScreen.paintMenuAt(MenuScreens.exitMenu, graphics2, 0, 0);
                    }
                    if (MenuScreens.pendingState == -2) {
                        GameScreen.paintMenuAt(MenuScreens.backMenu, graphics2, 0, 0);
                    }
                    return;
                }
                if (MenuScreens.items != null) {
                    int width = 0;
                    // Arrows are drawn only with more than one screen, so a single screen uses the
                    // full width.
                    if (MenuScreens.activeCount > 1) {
                        width = MenuScreens.arrowRight.getWidth() + 5;
                    }
                    GameScreen.paintMenuAt(MenuScreens.items, graphics2, width, 0);
                    if (MenuScreens.pendingState > -1 && MenuScreens.activeCount > 1) {
                        // The arrows bob outward and back by 0 to 4 pixels, one step each 120
                        // units of MenuScreens.version. For example, version 840 gives 7 % 5 = 2
                        // pixels. Anchors 6 and 10 are LEFT|VCENTER and RIGHT|VCENTER.
                        final int n2 = MenuScreens.version / 120 % 5;
                        graphics2.drawImage(MenuScreens.arrowLeft, 5 - n2, ((Displayable) instance).getHeight() / 2, 6);
                        graphics2.drawImage(MenuScreens.arrowRight, ((Displayable) instance).getWidth() - 5 + n2, ((Displayable) instance).getHeight() / 2, 10);
                    }
                }
                break;
            }
            case 40:
            case 41:
            case 42:
            case 45:
            case 46: {
                graphics.setColor(43520);
                graphics.fillRect(0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
                GameScreen.fillGradient(graphics, 0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight(), 2115339, 4297238, 2);
                final LinkPrompt linkPrompt;
                if ((linkPrompt = (LinkPrompt) array[13]).enabled && !linkPrompt.finished && linkPrompt.screen != null) {
                    GameScreen.paintMenuAt(linkPrompt.screen, graphics, 0, 0);
                }
                return;
            }
            // Both gameplay state ids draw the same scene.
            case 43:
            case 50: {
                scene.paint(graphics);
                return;
            }
            case 48:
            case 49:
            case 65537:
            case 65538:
            case 65539: {
                return;
            }
            default:
                break;
        }
    }

    /**
     * Called when the screen machine moves from state to command n, where menu is the menu being
     * shown. It clears the message box and its sprite and restarts the scroll clock, then applies
     * per-command setup. It records the previous state in int[2], switches the music cue (except
     * when coming back from link state 39 after a link opened), stores the menu in slot 3 and
     * remembers n in lastAction.
     */
    public static final void handleCommand(final Object[] array, int state, int n, Object[] menu) {
        // Resetting the clock makes a long message-box title start its scroll cycle from the left
        // pause.
        AnimatedSprite.elapsedTicks = 0;
        array[5] = null;
        array[9] = null;
        switch (n) {
            // Coming from state 4, settings are saved; coming from state 39, item 10 of the new
            // menu is preselected.
            case 0: {
                if (state == 4) {
                    saveSettings(array);
                }
                animating = false;
                // Returning from the link menus, the cursor is placed on item 10 of the main menu.
                if (state == 39) {
                    GameScreen.selectItem(menu, 10);
                }
                break;
            }
            case 4:
            case 10:
            case 18:
            case 23:
                animating = false;
                break;
            case 19:
                ((boolean[]) array[1])[5] = true;
                break;
            // Shows a message box titled with string 61, with the current world's description, its
            // sprite from slot 7 and its name. currentWorld must be 1 to 10 to index both tables.
            case 22: {
                final int[] values = new int[]{81, 81, 82, 83, 84, 85, 86, 87, 88, 89};
                setupMessageBox(array, menu, loadString(61), loadString(values[currentWorld - 1]), (AnimatedSprite) array[7], loadString(labelIds[currentWorld - 1]));
                break;
            }
            // 5000 ms countdown for the timed screen that updateScene state 36 runs down.
            case 36:
                ((int[]) array[2])[0] = 5000;
                break;
            // Gameplay states turn on animating, which stops updateScene from setting skipUpdate.
            case 43:
            case 50:
                animating = true;
                break;
            // Builds a message box whose title and body both load id -2, which loadString returns
            // as "".
            case 65536:
                if (unlockedWorlds == 2) {
                    setupMessage(array, menu, loadString(-2), loadString(-2));
                    break;
                }
                setupMessage(array, menu, loadString(-2), loadString(-2));
                break;
            default:
                break;
        }
        ((int[]) array[2])[2] = state;
        // Flag 8 records that a link was opened; returning from state 39 then keeps the current
        // music instead of switching cue.
        if (!((boolean[]) array[1])[8] || state != 39) {
            updateCue(array, n);
        }
        array[3] = menu;
        lastAction = n;
    }

    /**
     * Routes a key event to the current state n. n2 is the key code and n3 the event type from
     * flushInputs (0 press, 1 release, 2 repeat, 3 soft-key command). An open message box in slot
     * 5 sees every event first.
     */
    public static final void handleEvent(final Object[] array, final int n, final int n2, final int n3) {
        // The message box still gets the event even though the state's own handling below
        // continues too.
        if (array[5] != null) {
            GameScreen.handleMenuInput((Object[]) array[5], n2, n3);
        }
        final int mapKeyCode = mapKeyCode(n2);
        // A skip is a press that maps to the fire key code, or a soft-key command with priority 0.
        // getLabelValue throws for an unregistered command, which the short-circuit avoids for
        // non-command events.
        final boolean skip = (n3 == 0 && mapKeyCode == 53) || (n3 == 3 && getLabelValue(n2) == 0);
        switch (n) {
            // On screen 0, presses feed a seven-entry ring buffer compared against cheatCode, but
            // only when property 16 is set. int[4] counts presses and picks the write slot.
            case 0: {
                if (n3 == 0 && GameCanvas.appProperties[15] != null) {
                    if ((int[]) array[0] == null) {
                        array[0] = new int[GameCanvas.cheatCode.length];
                    }
                    // ring buffer of the last keys, compared against the cheat sequence
                    ((int[]) array[0])[((int[]) array[2])[4] % GameCanvas.cheatCode.length] = mapKeyCode;
                    int n7 = 0;
                    // After writing at count % 7, slots (count + 1 + i) % 7 run from the oldest to
                    // the newest press. For example, count 9 writes slot 2 and checks slots 3, 4,
                    // 5, 6, 0, 1, 2 in order against the code.
                    for (int i = 0; i < GameCanvas.cheatCode.length && n7 == 0; ++i) {
                        if (((int[]) array[0])[(((int[]) array[2])[4] + i + 1) % GameCanvas.cheatCode.length] != GameCanvas.cheatCode[i]) {
                            n7 = 1;
                        }
                    }
                    // A match sets flag 10, which stops saveProgress from storing progress. It
                    // then shows string 24 in a popup three quarters of the screen in size,
                    // centred above the soft-key bar, for 2000 ms.
                    if (n7 == 0) {
                        ((boolean[]) array[1])[10] = true;
                        GameCanvas.cheatUnlocked = true;
                        final Object[] array2 = array;
                        // Popup size: 3/4 of the width, and 3/4 of the height minus the bar. For
                        // example, 240x320 with a 20-pixel bar gives 180x220, placed at x 30 and y
                        // 50.
                        final int n8 = GameCanvas.instance.getWidth() - (GameCanvas.instance.getWidth() >> 2);
                        final int n9 = GameCanvas.instance.getHeight() - (GameCanvas.instance.getHeight() >> 2) - GameCanvas.barHeight;
                        final int n10 = GameCanvas.instance.getWidth() - n8 >> 1;
                        final int n11 = instance.getHeight() - n9 >> 1;
                        ((int[]) array2[2])[5] = 2000;
                        final Object[] array3 = new Object[32];
                        GameScreen.initFields(array3);
                        array2[4] = array3;
                        GameScreen.initMenu((Object[]) array2[4], 1, 1, 3);
                        GameScreen.setItem((Object[]) array2[4], 0, 1, loadString(24), (Image[]) null, -1);
                        ((int[]) ((Object[]) array2[4])[1])[0] = 1;
                        GameScreen.applyStyle((Object[]) array2[4], 4);
                        GameScreen.setViewport((Object[]) array2[4], n10, n11, n8, n9);
                    }
                    ((int[]) array[2])[4] = ((int[]) array[2])[4] + 1;
                    return;
                }
                return;
            }
            // In the language list, up or down (mapped 50 or 56) relabels command 0 with the label
            // of the highlighted language. The soft key showing it is updated at once, so the
            // confirm key reads in that language.
            case 8: {
                if (n3 == 0 && (mapKeyCode == 50 || mapKeyCode == 56)) {
                    final String s;
                    // Key 16777216 is the label entry of command 0; the menu's int[15][40] is used
                    // as the highlighted language index.
                    resourceTable.put(new Integer(16777216), s = GameCanvas.languageTable[((int[]) ((Object[]) array[3])[15])[40]][1]);
                    if (GameCanvas.leftCommand == 0) {
                        GameCanvas.leftLabel = s;
                    }
                    if (GameCanvas.rightCommand == 0) {
                        GameCanvas.rightLabel = s;
                        return;
                    }
                    return;
                }
                return;
            }
            // The splash and timed screens end early on a skip by zeroing their countdown.
            case 35:
            case 36: {
                if (skip) {
                    ((int[]) array[2])[0] = 0;
                }
                return;
            }
            case 37:
            case 38:
            case 39:
            case 44:
            case 47: {
                if (MenuScreens.items != null) {
                    if (MenuScreens.screens != null) {
                        int mapKeyCode2 = 0;
                        if (n3 == 0) {
                            mapKeyCode2 = mapKeyCode(n2);
                        }
                        // Left and right cycle pendingAction through the link screens with
                        // wrap-around, but only while a link screen and not the exit or back menu
                        // is shown. updateScene swaps in the new menu on the next frame.
                        if (MenuScreens.pendingState >= 0) {
                            if (mapKeyCode2 == 52) {
                                if (--MenuScreens.pendingAction < 0) {
                                    MenuScreens.pendingAction = MenuScreens.screens.length - 1;
                                }
                            } else if (mapKeyCode2 == 54 && ++MenuScreens.pendingAction > MenuScreens.screens.length - 1) {
                                MenuScreens.pendingAction = 0;
                            }
                        }
                    }
                    GameScreen.handleMenuInput(MenuScreens.items, n2, n3);
                    return;
                }
                return;
            }
            case 40:
            case 41:
            case 42:
            case 45:
            case 46: {
                final LinkPrompt linkPrompt;
                if ((linkPrompt = (LinkPrompt) array[13]).enabled && !linkPrompt.finished && linkPrompt.screen != null) {
                    GameScreen.handleMenuInput(linkPrompt.screen, n2, n3);
                }
                return;
            }
            case 43:
            case 50:
                scene.handleKey(n2, n3);
                return;
            case 65539:
                return;
            default:
                break;
        }
    }

    /**
     * Answers the screen machine's numbered questions about state and progress. Some conditions
     * also change progress when asked: 60 unlocks the next stage or world, 62/70 move to the next
     * stage and 64/69 move to the new world. The order in which the machine asks them therefore
     * matters.
     */
    public static final boolean checkCondition(final Object[] array, final int n) {
        switch (n) {
            case 51:
                // True while no language has been chosen, int[3] being -1.
                return ((int[]) array[2])[3] == -1;
            case 52:
                return ((boolean[]) array[1])[13];
            case 53:
                return true;
            case 54:
                return false;
            case 55:
                return ((LinkPrompt) array[13]).handleCommand(3);
            case 56:
                return ((LinkPrompt) array[13]).handleCommand(5);
            case 57:
                return false;
            case 58:
                return ((boolean[]) array[1])[2];
            case 59:
                // True when the current position lies beyond what is unlocked: a later world, or
                // the frontier world with a stage past unlockedStages.
                if (currentWorld <= unlockedWorlds && (currentWorld != unlockedWorlds || currentStage <= unlockedStages)) {
                    return false;
                }
                return true;
            case 60:
                // After a cleared stage, flag 1 records whether it was the frontier and flag 0
                // whether a new world opened. Example: clearing world 3 stage 10 with 3/10
                // unlocked reaches the stage limit 10, so world 4 opens at stage 1 and flag 0 is
                // set. In world 10 nothing further unlocks.
                if (GameScreen.stageCleared) {
                    ((boolean[]) array[1])[0] = false;
                    ((boolean[]) array[1])[1] = currentWorld == unlockedWorlds && currentStage == unlockedStages;
                    if (((boolean[]) array[1])[1]) {
                        // maxStageOf gives the number of stages in the current world, so the
                        // frontier moves by a stage until the world's last one.
                        final int maxStageOf = maxStageOf(currentWorld);
                        if (unlockedStages < maxStageOf) {
                            ++unlockedStages;
                        } else if (unlockedWorlds < 10) {
                            ++unlockedWorlds;
                            unlockedStages = 1;
                            ((boolean[]) array[1])[0] = true;
                        }
                    }
                    return true;
                }
                return false;
            case 61:
            case 68:
                // True only on the last stage of world 10, the end of the game.
                return currentWorld == 10 && currentStage == maxStageOf(currentWorld);
            case 62:
            case 70:
                // Moves to the newly unlocked stage after a frontier clear. It answers true only
                // when no new world opened; that case is handled by 64/69.
                if (((boolean[]) array[1])[1]) {
                    currentStage = unlockedStages;
                    return !((boolean[]) array[1])[0];
                }
                return false;
            case 63:
            case 66:
                return false;
            case 64:
            case 69:
                // After a frontier clear that opened a world, moves to that world's first stage
                // and answers true.
                if (((boolean[]) array[1])[0]) {
                    currentWorld = unlockedWorlds;
                    currentStage = 1;
                }
                return ((boolean[]) array[1])[0];
            case 65:
            case 65540:
                // True when the current world is the frontier and only its first stage is
                // unlocked.
                return currentWorld == unlockedWorlds && unlockedStages < 2;
            case 67:
                return false;
            case 71:
            case 72:
                return ((boolean[]) array[1])[5];
            case 73:
                return currentWorld > unlockedWorlds;
            case 74:
                // True once any world beyond the first is unlocked.
                return 0 < unlockedWorlds - 1;
            case 75:
                return GameScreen.stageCleared;
            case 76:
                return ((boolean[]) array[1])[6];
            default:
                return false;
        }
    }

    /**
     * Paints menu state n. The background is either the dimmed gameplay scene (state 23) or a fill
     * plus optional gradients. States 20 and 18 are also dimmed, then the menu is drawn. After
     * that come the message box with its tiled frame, title band and possibly scrolling title, and
     * on screen 0 the cheat popup.
     */
    public static final void paintMenuScreen(final Object[] array, final int n, final Graphics graphics, final Object[] menu) {
        if (n == 23) {
            if (GameScreen.activeStage != -1) {
                scene.paint(graphics);
                fillOverlay(graphics, -2013265920, 0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
            }
        } else {
            // Flag 4 is set once state 4 is left, switching the fill from the start-up colour to
            // the menu colour.
            graphics.setColor(((boolean[]) array[1])[4] ? 43520 : 16777215);
            graphics.fillRect(0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
            // Flag 16 adds two gradients: one for the area above the soft-key bar and one for the
            // bar itself.
            if (((boolean[]) array[1])[16]) {
                GameScreen.fillGradient(graphics, 0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight() - barHeight, 162303, 10218495, 2);
                GameScreen.fillGradient(graphics, 0, ((Displayable) instance).getHeight() - barHeight, ((Displayable) instance).getWidth(), barHeight, 4555291, 8247359, 2);
            }
        }
        if (n == 20) {
            fillOverlay(graphics, -2013265920, 0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
        }
        if (n == 18) {
            fillOverlay(graphics, -2013265920, 0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
        }
        GameScreen.paintMenu(menu, graphics);
        // int[6] to int[9] hold the frame rectangle setupMessageBox computed as x, y, width and
        // height.
        if (array[5] != null) {
            paintTiles(graphics, 1, ((int[]) array[2])[6], ((int[]) array[2])[7], ((int[]) array[2])[8], ((int[]) array[2])[9]);
            if ((String) array[11] != null) {
                final String title = (String) array[11];
                final int x = ((int[]) array[2])[6] + 4;
                // The title band is centred on the frame's top edge, so half of it sits above the
                // frame.
                final int y = ((int[]) array[2])[7] - (digitHeight >> 1);
                final int width = ((int[]) array[2])[8] - 8;
                if (digitImages != null) {
                    drawTiledRow(graphics, 0, digitImages, x, y, width, digitHeight);
                }
                if (title != null) {
                    final Object[] fontSet = GameScreen.fontSet;
                    final int textWidth = width - 12;
                    final int textX = x + 6;
                    final int measured;
                    // A title that fits is centred (anchor 17 is HCENTER|TOP) inside a 6-pixel
                    // margin on each side.
                    if ((measured = AnimatedSprite.measureText(fontSet, title)) <= textWidth) {
                        AnimatedSprite.drawText(fontSet, graphics, title, textX + (textWidth >> 1), y + (digitHeight - AnimatedSprite.lineHeight(fontSet) >> 1), 17);
                    } else {
                        // too long for the box: pause, scroll left, pause, scroll back
                        final int clipX = graphics.getClipX();
                        final int clipY = graphics.getClipY();
                        final int clipWidth = graphics.getClipWidth();
                        final int clipHeight = graphics.getClipHeight();
                        graphics.setClip(textX, y, textWidth, ((Displayable) instance).getHeight());
                        // Scroll timing at 40 ms per pixel. For example, a 10-pixel overflow gives
                        // scrolledEnd 2400, pauseEnd 4400 and a 4800 ms period. Phase 2200 gives
                        // offset -5, phase 3000 gives -10, and phase 4600 gives -5 on the way
                        // back.
                        final int overflow = measured - textWidth;
                        final int scrolledEnd = 2000 + overflow * 40;
                        final int pauseEnd = scrolledEnd + 2000;
                        final int period = pauseEnd + overflow * 40;
                        final int phase = AnimatedSprite.elapsedTicks % period;
                        int offset;
                        if (phase < 2000) {
                            offset = 0;
                        } else if (phase < scrolledEnd) {
                            offset = -(phase - 2000) / 40;
                        } else if (phase < pauseEnd) {
                            offset = -overflow;
                        } else {
                            offset = -overflow + (phase - pauseEnd) / 40;
                        }
                        AnimatedSprite.drawText(fontSet, graphics, title, textX + offset, y + (digitHeight - AnimatedSprite.lineHeight(fontSet) >> 1), 20);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
            GameScreen.paintMenu((Object[]) array[5], graphics);
        }
        if (n == 0 && (Object[]) array[4] != null) {
            GameScreen.paintMenu((Object[]) array[4], graphics);
        }
    }

    /**
     * Runs action state, which handleFrame reads from the level script, against the shared state.
     * Actions cover sound and language settings, play mode, world and stage selection, starting
     * and stopping the scene, and wiping progress. Actions missing from the switch do nothing.
     */
    private static void handleAction(final Object[] array, final int n, int state) {
        switch (state) {
            // Sets flag 9, which canSelect uses to swap main-menu item 1 for item 10, and saves it
            // to the settings record.
            case 1:
            case 38:
            case 48:
            case 54:
                ((boolean[]) array[1])[9] = true;
                saveSettings(array);
                return;
            case 2:
                GameScreen.mode = 0;
                return;
            case 3:
                GameScreen.mode = 1;
                return;
            // Mode 2 also starts a new level through action 30.
            case 4:
                GameScreen.mode = 2;
                handleAction(array, n, 30);
                return;
            case 5:
                GameMidlet.instance.exiting = true;
                return;
            case 6:
                ((boolean[]) array[1])[2] = false;
                return;
            // Actions 7 to 16 select worlds 1 to 10; the stage goes back to 1 only when the world
            // actually changes, so reselecting the same world keeps the stage.
            case 7:
                if (currentWorld != 1) {
                    currentStage = 1;
                }
                currentWorld = 1;
                return;
            case 8:
                if (currentWorld != 2) {
                    currentStage = 1;
                }
                currentWorld = 2;
                return;
            case 9:
                if (currentWorld != 3) {
                    currentStage = 1;
                }
                currentWorld = 3;
                return;
            case 10:
                if (currentWorld != 4) {
                    currentStage = 1;
                }
                currentWorld = 4;
                return;
            case 11:
                if (currentWorld != 5) {
                    currentStage = 1;
                }
                currentWorld = 5;
                return;
            case 12:
                if (currentWorld != 6) {
                    currentStage = 1;
                }
                currentWorld = 6;
                return;
            case 13:
                if (currentWorld != 7) {
                    currentStage = 1;
                }
                currentWorld = 7;
                return;
            case 14:
                if (currentWorld != 8) {
                    currentStage = 1;
                }
                currentWorld = 8;
                return;
            case 15:
                if (currentWorld != 9) {
                    currentStage = 1;
                }
                currentWorld = 9;
                return;
            case 16:
                if (currentWorld != 10) {
                    currentStage = 1;
                }
                currentWorld = 10;
                return;
            case 18:
                currentStage = 1;
                return;
            case 19:
                currentStage = 2;
                return;
            case 20:
                currentStage = 3;
                return;
            case 21:
                currentStage = 4;
                return;
            case 22:
                currentStage = 5;
                return;
            case 23:
                currentStage = 6;
                return;
            case 24:
                currentStage = 7;
                return;
            case 25:
                currentStage = 8;
                return;
            case 26:
                currentStage = 9;
                return;
            case 27:
                currentStage = 10;
                return;
            case 28:
                currentStage = 11;
                return;
            case 29:
                currentStage = 12;
                return;
            // The old scene reference is dropped before System.gc so its memory can be reclaimed
            // before the new LevelScene allocates its own.
            case 30:
                scene = null;
                System.gc();
                (scene = new LevelScene()).onStart();
                break;
            case 35:
            case 45:
                scene.onStop();
                return;
            case 36:
            case 37:
            case 46:
            case 47:
            case 52:
            // Volume actions take a level from the menu's int[11] (index 1 for action 53, index 2
            // otherwise), apply it and play a sample at that level. Only action 37 saves it.
            case 53: {
                final int slot = (state == 53) ? 1 : 2;
                final Object[] menu = (Object[]) array[3];
                // applyMenuAction seeds these same two entries with the current volume when the
                // menu is built.
                final int level = ((int[]) menu[11])[slot];
                setPlayerState(level);
                playSound(65542, 1);
                if (state == 37) {
                    saveSettings(array);
                    return;
                }
                break;
            }
            case 39:
            case 49:
                scene.onTick();
                return;
            // Applies the highlighted language only when it differs from the current one, then
            // restarts DCDorado in that language and saves the choice.
            case 55: {
                final Object[] menu = (Object[]) array[3];
                ((int[]) array[2])[3] = ((int[]) menu[15])[40];
                if (((int[]) array[2])[3] != GameCanvas.languageIndex) {
                    ((DCDorado) array[10]).restart(((int[]) array[2])[3]);
                    saveSettings(array);
                    return;
                }
                break;
            }
            // Resets progress to world 1 stage 1, clears the stars and latches, restores the
            // default flags and deletes the "gamedata" store with a forced write.
            case 56:
                unlockedWorlds = 1;
                unlockedStages = 1;
                currentWorld = 1;
                currentStage = 1;
                ((boolean[]) array[1])[3] = false;
                ((boolean[]) array[1])[2] = true;
                ((boolean[]) array[1])[5] = false;
                stageStars = new byte[10][11];
                GameScreen.fastForward = false;
                GameScreen.locked = false;
                GameScreen.keyLatched = new boolean[GameScreen.keyLatched.length];
                GameScreen.axisLatched = new boolean[GameScreen.axisLatched.length];
                ((boolean[]) array[1])[6] = true;
                writeRecordStore("gamedata", null, 1);
                return;
            // Turns sound on at the previous level, or 3 when muted, or turns it off.
            case 57:
                setSoundEnabled(true);
                return;
            case 58:
                setSoundEnabled(false);
                return;
            case 59: {
                final Object[] menu = (Object[]) array[3];
                ((int[]) array[2])[3] = ((int[]) menu[15])[40];
                ((DCDorado) array[10]).restart(((int[]) array[2])[3]);
                saveSettings(array);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns the label for item n3 of menu n, with n2 as the default string id. On menu 3 item 0
     * shows string 23 while flag 12 is set. On menu 0 item 0 shows the LinkPrompt footer, and
     * items 9 and 12 have no label.
     */
    public static final String getLabel(final Object[] array, final int n, final int n2, final int n3) {
        int n4 = n2;
        if (n == 3) {
            if (n3 == 0 && ((boolean[]) array[1])[12]) {
                n4 = 23;
            }
        } else if (n == 0) {
            if (n3 == 0) {
                return ((LinkPrompt) array[13]).getFooterText();
            }
            if (n3 == 9) {
                return null;
            }
            if (n3 == 12) {
                return null;
            }
        }
        return loadString(n4);
    }

    /**
     * Prepares menu n after it is built. n2 of 1 gives menus 7 and 8 the font set from slot 6. n2
     * of 2 loads the current volume into the sound sliders and moves the cursor to the current
     * world (menu 15) or stage (menu 16), setting flag 7 in the menu's flags. Other cases do
     * nothing.
     */
    public static final void applyMenuAction(final Object[] array, final int n, final Object[] array2, final int n2) {
        if (n2 != 0) {
            int currentVolume = 0;
            if (n2 == 1) {
                switch (n) {
                    default: {
                        return;
                    }
                    case 7: {
                        GameScreen.setFonts(array2, null, (Object[]) array[6], (Object[]) array[6]);
                        break;
                    }
                    case 8: {
                        GameScreen.setFonts(array2, null, (Object[]) array[6], (Object[]) array[6]);
                        return;
                    }
                }
            } else if (n2 == 2) {
                // The volume is written to the same int[11] indices that handleAction reads back:
                // 1 for menu 4 and 2 for menu 10.
                currentVolume = volume;
                switch (n) {
                    default: {
                        return;
                    }
                    case 4:
                        ((int[]) array2[11])[1] = currentVolume;
                        return;
                    case 10:
                        ((int[]) array2[11])[2] = currentVolume;
                        return;
                    case 16:
                        GameScreen.selectItem(array2, currentStage - 1);
                        ((boolean[]) array2[14])[7] = true;
                        return;
                    case 15:
                        GameScreen.selectItem(array2, currentWorld - 1);
                        ((boolean[]) array2[14])[7] = true;
                        return;
                    case 29:
                        return;
                }
            }
        }
    }

    /**
     * The language menus 8 and 9 cannot be entered when only one language exists; menu 8 also
     * closes once a language has been chosen.
     */
    public static final boolean isSelectable(final Object[] array, final int n) {
        if (n == 8 || n == 9) {
            if (n == 8 && ((int[]) array[2])[3] != -1) {
                return false;
            }
            if (GameCanvas.languageTable.length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only items 0 and 2 of group 1 and item 8 of group 11 are visible; every other combination
     * answers false.
     */
    public static boolean isVisibleOption(final int n, final int n2) {
        if (n2 == 1) {
            if (n == 0 || n == 2) {
                return true;
            }
        } else if (n2 == 11) {
            if (n == 8) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Supplies per-menu values. Menus 2 and 12 use the scene's type, menu 0 gives 0 once flag 15
     * is set and 1 before, and unlisted menus give 0.
     */
    public static final int getMenuValue(final Object[] array, final int n) {
        switch (n) {
            default: {
                return 0;
            }
            case 0: {
                if (((boolean[]) array[1])[15]) {
                    return 0;
                }
                return 1;
            }
            case 10: {
                return 1;
            }
            case 2: {
                return scene.getType();
            }
            case 4: {
                return 20;
            }
            case 8: {
                return Math.max(1, 0);
            }
            case 12: {
                return Math.max(0, scene.getType());
            }
            case 6: {
                return 0;
            }
            case 3: {
                return 4;
            }
        }
    }

    /**
     * Runs setup step n2 on entering state n. State 4 loads the start-up assets over several
     * steps. States 0, 2 and 8 save progress at step 0, and states 2 and 12 load the stage
     * numbered by the step. State 3 checks and builds the link screens, and state 10 creates the
     * world sprite in slot 7.
     */
    public static final void enterState(final Object[] array, final int n, final int n2) {
        switch (n) {
            // The first entry to state 0 turns on flags 15 and 16, the main-menu variant and the
            // background gradients. Leaving clears 15, so the next entry sets both again.
            case 0:
                if (!((boolean[]) array[1])[15]) {
                    ((boolean[]) array[1])[15] = true;
                    ((boolean[]) array[1])[16] = true;
                }
                if (n2 == 0) {
                    saveProgress(array);
                    return;
                }
                break;
            case 2:
                if (n2 == 0) {
                    saveProgress(array);
                }
                scene.loadStage(n2);
                ((boolean[]) array[1])[7] = false;
                return;
            case 3:
                if (n2 == 0) {
                    ((boolean[]) array[1])[13] = ((LinkPrompt) array[13]).handleCommand(2);
                    return;
                }
                if (n2 == 1) {
                    if (((boolean[]) array[1])[13]) {
                        ((LinkPrompt) array[13]).buildScreens();
                        return;
                    }
                    break;
                }
                break;
            // State 4 steps: 0 the splash animation, 1 the timed image, 2 the title, buttons and
            // icons, 3 the two tile sets, 4 the title band pieces, 6 the meter arrows, and 7 the
            // tile margins. Later steps depend on earlier ones, for example step 7 needs step 3's
            // tiles.
            case 4:
                if (n2 == 0) {
                    // Slot 8 is the animation updateScene and paintScene use for state 35.
                    array[8] = new AnimatedSprite(AnimatedSprite.createSet(65825, true), false);
                    return;
                }
                if (n2 == 1) {
                    if ((Image) array[12] == null) {
                        array[12] = loadImage(65536);
                    }
                    return;
                }
                if (n2 == 2) {
                    // The title and the buttons with index 0, 1, 3, 4 and 5 load fixed sets;
                    // button 2 is built from id -1.
                    titleImage = new AnimatedSprite(AnimatedSprite.loadSet(65757), false);
                    (buttonImages = new AnimatedSprite[6])[0] = new AnimatedSprite(AnimatedSprite.loadSet(65774), false);
                    buttonImages[1] = new AnimatedSprite(AnimatedSprite.loadSet(65775), false);
                    buttonImages[2] = new AnimatedSprite(AnimatedSprite.loadSet(-1), false);
                    buttonImages[3] = new AnimatedSprite(AnimatedSprite.loadSet(65771), false);
                    buttonImages[4] = new AnimatedSprite(AnimatedSprite.loadSet(65772), false);
                    buttonImages[5] = new AnimatedSprite(AnimatedSprite.loadSet(65773), false);
                    (iconImages = new AnimatedSprite[3])[0] = new AnimatedSprite(AnimatedSprite.loadSet(65776), false);
                    iconImages[1] = new AnimatedSprite(AnimatedSprite.loadSet(65777), false);
                    iconImages[2] = new AnimatedSprite(AnimatedSprite.loadSet(65778), false);
                    return;
                }
                // Both tile sets are nine pieces in the 3x3 grid order paintTiles indexes, one set
                // per look.
                if (n2 == 3) {
                    final int[] array2 = {65801, 65795, 65796, 65803, 65799, 65802, 65798, 65800, 65797};
                    final int[] array3 = {65810, 65811, 65805, 65809, 65806, 65807, 65804, 65808, 65812};
                    tileImages = new AnimatedSprite[2][array2.length];
                    for (int i = 0; i < array2.length; ++i) {
                        tileImages[0][i] = new AnimatedSprite(AnimatedSprite.loadSet(array2[i]), false);
                        tileImages[1][i] = new AnimatedSprite(AnimatedSprite.loadSet(array3[i]), false);
                    }
                    break;
                }
                // The title band pieces. digitHeight comes from the repeated middle piece (index
                // 1), which drawTiledRow uses as the band height.
                if (n2 == 4) {
                    final int[] array2 = new int[]{65792, 65793, 65794, 65787, 65788, 65789, 65790, 65791};
                    digitImages = new AnimatedSprite[array2.length];
                    for (int j = 0; j < array2.length; ++j) {
                        digitImages[j] = new AnimatedSprite(AnimatedSprite.loadSet(array2[j]), false);
                    }
                    digitHeight = digitImages[1].getHeight2();
                    return;
                }
                if (n2 == 6) {
                    (arrowImages = new AnimatedSprite[3])[0] = new AnimatedSprite(AnimatedSprite.loadSet(65753), false);
                    arrowImages[1] = new AnimatedSprite(AnimatedSprite.loadSet(65754), false);
                    arrowImages[2] = new AnimatedSprite(AnimatedSprite.loadSet(65755), false);
                    return;
                }
                // Frame margins are a quarter of the top-left tile. For example, a 32x24 tile
                // gives tileWidth 8 and tileHeight 6.
                if (n2 == 7) {
                    if (tileImages != null) {
                        tileWidth = tileImages[0][0].getWidth2() >> 2;
                        tileHeight = tileImages[0][0].getHeight2() >> 2;
                    }
                    return;
                }
                break;
            case 6:
                return;
            case 8:
                if (n2 == 0) {
                    saveProgress(array);
                }
                return;
            // Slot 7 gets the sprite for the highest unlocked world; unlockedWorlds must be 1 to
            // 11 to index the table.
            case 10: {
                final int[] values = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                array[7] = new AnimatedSprite(AnimatedSprite.loadSet(values[unlockedWorlds - 1]), true);
                break;
            }
            case 12:
                scene.loadStage(n2);
                return;
            default:
                break;
        }
    }

    /**
     * Releases what enterState created for state n. Leaving gameplay state 2 releases the scene,
     * and drops the reference unless the next step n2 is 6. Leaving state 4 drops the splash
     * assets and sets flag 4 so menus switch background colour.
     */
    public static final void leaveState(final Object[] array, final int n, final int n2) {
        switch (n) {
            case 0:
                ((boolean[]) array[1])[15] = false;
                return;
            // With n2 of 6 the released scene object stays referenced, so a later call can reach
            // it.
            case 2:
                scene.release();
                if (n2 != 6) {
                    scene = null;
                    return;
                }
                break;
            // Slots 8 and 12 held the splash animation and image; flag 4 marks the start-up
            // sequence as done.
            case 4:
                array[8] = null;
                array[12] = null;
                ((boolean[]) array[1])[4] = true;
                return;
            case 6:
                return;
            case 8:
                return;
            case 10:
                ((AnimatedSprite) array[7]).release();
                array[7] = null;
                break;
            case 12:
                scene.release();
                scene = null;
                return;
            default:
                break;
        }
    }

    /**
     * Frame delay per state: 100 ms for link menus, 0 for others. Gameplay uses 5 until the
     * scene's levelId matches the current position, for example 23 for world 2 stage 3, and 0
     * after.
     */
    public static int getFrameDelay(final int n) {
        switch (n) {
            case 37:
            case 38:
            case 39:
            case 42:
                return 100;
            case 43:
            case 50:
                // The id is world times 10 plus stage.
                if (scene.levelId == currentWorld * 10 + currentStage) {
                    return 0;
                }
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Pausing closes sound and clears the remembered cue so the music starts again after resuming;
     * resuming restarts the midlet's timers.
     */
    public static final void setPaused(final Object[] array, final boolean b) {
        if (b) {
            releasePlayer();
            ((int[]) array[2])[1] = -1;
            return;
        }
        GameMidlet.instance.initTimers();
    }

    /**
     * Finishes state n with step n2. For states 37 and 42, step 1 rebuilds the link prompt
     * screens. For states 38 and 39, step 1 loads the link table and builds the link menus. For
     * gameplay states, step 1 saves and step 2 restarts the stage, and flag 7 is cleared.
     */
    public static final void finishState(final Object[] array, final int n, final int n2) {
        switch (n) {
            case 37:
            case 42:
                if (n2 == 1) {
                    ((LinkPrompt) array[13]).handleCommand(4);
                    ((LinkPrompt) array[13]).buildScreens();
                    return;
                }
                break;
            case 38:
            case 39:
                if (n2 == 1) {
                    // The link table resource is a count byte followed by count groups of four
                    // ints, stored by column in linkTable[j][i]. For example, a count of 2 reads 8
                    // ints. A short resource leaves the remaining entries 0.
                    final byte[] data = loadResource(65648);
                    final ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    final DataInputStream dataInputStream = new DataInputStream(stream);
                    try {
                        // readByte is signed, so a count above 127 would be negative and make the
                        // array allocation throw.
                        final byte count = dataInputStream.readByte();
                        MenuScreens.linkTable = new int[4][count];
                        for (int i = 0; i < count; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                MenuScreens.linkTable[j][i] = dataInputStream.readInt();
                            }
                        }
                        dataInputStream.close();
                        stream.close();
                    } catch (IOException ex) {
                    }
                    // Registers command 34 with string 124 and priority 0 before MenuScreens.init,
                    // which receives 34 as its command id.
                    putLabel(34, 124, null, 0);
                    final String[] labels = MenuScreens.loadLabels();
                    MenuScreens.init(MenuScreens.linkTable[1], MenuScreens.linkTable[3], MenuScreens.linkTable[0], MenuScreens.linkTable[2], labels, 34, 5);
                    return;
                }
                break;
            // Clearing flag 7 stops the next updateScene from jumping back into gameplay.
            case 43:
            case 50:
                if (n2 == 1) {
                    saveProgress(array);
                } else if (n2 == 2) {
                    scene.restart();
                }
                ((boolean[]) array[1])[7] = false;
                break;
            default:
                break;
        }
    }

    /**
     * Turning sound on keeps a nonzero level, or uses 3 when it was muted; turning it off sets 0,
     * which setPlayerState treats as stop.
     */
    private static void setSoundEnabled(final boolean b) {
        int max;
        if (b) {
            if ((max = GameCanvas.volume) == 0) {
                max = 3;
            }
        } else {
            max = 0;
        }
        setPlayerState(max);
    }

    /**
     * Chooses the background sound for command n and plays it looped without end (-1). A cue equal
     * to the one in int[2][1] is left running so music carries across screens, and a cue of -1
     * stops sound. The chosen cue is stored for the next comparison.
     */
    private static void updateCue(final Object[] array, final int n) {
        // After a link was opened, moving to or from link state 39 keeps the current sound.
        if (((boolean[]) array[1])[8] && (n == 39 || ((int[]) array[2])[2] == 39)) {
            return;
        }
        if (n == 74 || n == 76) {
            return;
        }
        // Commands not listed have no cue and stop the sound.
        int n2 = -1;
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 28:
            case 33:
            case 34:
            case 48:
            case 49:
            case 65536:
            case 65537:
            case 65538: {
                n2 = 65541;
                break;
            }
            case 19:
            case 65539: {
                n2 = 65541;
                break;
            }
            case 36: {
                n2 = 65541;
                break;
            }
            // Gameplay takes its cue from the scene result, so different outcomes can play
            // different sounds.
            case 43:
            case 50: {
                n2 = scene.getResult();
                break;
            }
            default:
                break;
        }
        // No cue: close the player and forget the sound.
        if (n2 == -1) {
            releasePlayer();
        } else if (n2 != ((int[]) array[2])[1]) {
            playSound(n2, -1);
        }
        ((int[]) array[2])[1] = n2;
    }

    /**
     * Writes the four-byte settings record that loadProgress reads: language in byte 0, volume in
     * byte 1 and flag 9 in byte 3. It is forced (1), so it is written even during exit.
     */
    private static void saveSettings(final Object[] array) {
        final byte[] array2 = new byte[4];
        array2[0] = (byte) ((int[]) array[2])[3];
        array2[1] = (byte) volume;
        array2[3] = (((boolean[]) array[1])[9] ? (byte) 1 : (byte) 0);
        writeRecordStore("settings", array2, 1);
    }

    /**
     * Serialises progress in the exact order loadProgress reads it and stores it as "gamedata". It
     * is not forced (0), so nothing is saved after markExiting.
     */
    private static void saveProgress(final Object[] array) {
        // Once the cheat is unlocked (flag 10), progress is never written, so cheated unlocks last
        // only for the running session.
        if (!((boolean[]) array[1])[10]) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.write(0);
                dataOutputStream.writeBoolean(((boolean[]) array[1])[2]);
                dataOutputStream.writeBoolean(((boolean[]) array[1])[3]);
                dataOutputStream.writeBoolean(((boolean[]) array[1])[5]);
                dataOutputStream.writeInt(currentWorld);
                dataOutputStream.writeInt(unlockedWorlds);
                dataOutputStream.writeInt(currentStage);
                dataOutputStream.writeInt(unlockedStages);
                for (int i = 0; i < stageStars.length; ++i) {
                    dataOutputStream.write(stageStars[i]);
                }
                dataOutputStream.writeBoolean(GameScreen.fastForward);
                dataOutputStream.writeBoolean(GameScreen.locked);
                for (int j = 0; j < GameScreen.keyLatched.length; ++j) {
                    dataOutputStream.writeBoolean(GameScreen.keyLatched[j]);
                }
                for (int k = 0; k < GameScreen.axisLatched.length; ++k) {
                    dataOutputStream.writeBoolean(GameScreen.axisLatched[k]);
                }
                dataOutputStream.close();
                writeRecordStore("gamedata", byteArrayOutputStream.toByteArray(), 0);
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Makes the next updateScene return 0 once.
     */
    public static final void requestSkip(final Object[] array) {
        ((boolean[]) array[1])[14] = true;
    }

    /**
     * Decides whether item n2 is added to menu n; addOption, addTwoOption and addSlider skip items
     * it rejects. Unlisted menus accept everything.
     */
    private static boolean canSelect(final Object[] array, final int n, final int n2) {
        switch (n) {
            default: {
                return true;
            }
            case 0: {
                if (n2 == 13) {
                    return false;
                }
                // Main-menu items 1 and 10 both need property 5 (flag 11) and depend on flag 9 in
                // opposite ways, so at most one of them appears.
                if (n2 == 1) {
                    if (((boolean[]) array[1])[11] && !((boolean[]) array[1])[9]) {
                        return true;
                    }
                    return false;
                } else {
                    if (n2 == 10) {
                        if (((boolean[]) array[1])[11] && ((boolean[]) array[1])[9]) {
                            return true;
                        }
                        return false;
                    } else {
                        if (n2 == 12) {
                            return false;
                        }
                        if (n2 == 0) {
                            if (((LinkPrompt) array[13]).getFooterText() != null) {
                                return true;
                            }
                            return false;
                        } else {
                            if (n2 == 9) {
                                return false;
                            }
                            if (n2 == 6) {
                                return false;
                            }
                            if (n2 == 2) {
                                return false;
                            }
                            if (n2 == 3) {
                                return true;
                            }
                            if (n2 == 4) {
                                return false;
                            }
                            if (n2 == 5) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
            case 2: {
                if (n2 == 1) {
                    return false;
                }
                if (n2 == 4) {
                    return false;
                }
                return true;
            }
            case 4: {
                if (n2 == 0) {
                    return false;
                }
                if (n2 == 1) {
                    return true;
                }
                if (n2 == 2) {
                    return false;
                }
                if (n2 == 3) {
                    if (GameCanvas.languageTable.length > 1) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
            case 10: {
                if (n2 == 1) {
                    return false;
                }
                if (n2 == 2) {
                    return true;
                }
                if (n2 == 3) {
                    return false;
                }
                return true;
            }
            // Stage list: world 10 offers only its single stage, and other worlds drop items 10
            // and 11, leaving ten stages as maxStageOf expects.
            case 16: {
                if (currentWorld != 10) {
                    if (n2 == 10) {
                        return false;
                    }
                    if (n2 == 11) {
                        return false;
                    }
                    return true;
                } else {
                    if (n2 == 0) {
                        return true;
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Language menus 8 and 9 are built with one row per language, labelled by name, instead of the
     * requested row count. Menu 8 rows trigger action 59, which always applies. Menu 9 rows
     * trigger action 55, which applies only a change.
     */
    public static final void layoutOption(final Object[] array, final int n, final Object[] array2, final int n2, final int n3, final int n4) {
        if (n != 8 && n != 9) {
            GameScreen.initMenu(array2, n2, n3, n4);
        } else {
            final String[][] array3;
            GameScreen.initMenu(array2, n2, (array3 = GameCanvas.languageTable).length, n4);
            // The action id stored in each row is what handleFrame later passes to handleAction.
            final int n5 = (n == 8) ? 59 : 55;
            for (int i = 0; i < array3.length; ++i) {
                GameScreen.setItem(array2, i, 0, array3[i][0], (Image[]) null, n5);
            }
        }
    }

    /**
     * Uses the sprite instead of the text title when one is given. Flag 6 in the menu's flags is
     * OR'd, so once any sprite title is set it stays set.
     */
    public static final void setupButton(final Object[] array, final Object[] array2, final String value, final AnimatedSprite value2, final int n) {
        final String title = (value2 == null) ? value : null;
        GameScreen.setTitle(array2, title, null, n);
        ((boolean[]) array2[14])[6] |= (value2 != null);
        array2[20] = value2;
    }

    /**
     * An image replaces the text title, so the title is null whenever an image is given.
     */
    public static void addLabelSlot(final Object[] array, final String s, final Image image, final int n) {
        GameScreen.setTitle(array, (image == null) ? s : null, image, n);
    }

    public static final void setIntSlot(final Object[] array, final int n, final int n2) {
        ((int[]) array[1])[n2] = n;
    }

    /**
     * Adds item n2 to menu n if canSelect allows it. World (15) and stage (16) lists get lock or
     * star icons and lose their action when locked. Stage rows are numbered from 1. Item 1 of menu
     * 0 also receives a six-entry frame timing table.
     */
    public static final void addOption(final Object[] array, final int n, final Object[] array2, int n2, int n3, String s, AnimatedSprite animatedSprite, final Image[] array3, int n4) {
        if (canSelect(array, n, n2)) {
            // Worlds past the unlocked ones get action -1 and the locked icon pair.
            if (n == 15) {
                if (n2 > unlockedWorlds - 1) {
                    n3 = -1;
                    animatedSprite = new AnimatedSprite(AnimatedSprite.createSet(new int[]{65662, 65662}), false);
                } else {
                    animatedSprite = new AnimatedSprite(AnimatedSprite.createSet(new int[]{65657, 65657}), false);
                }
            } else if (n == 16) {
                if (currentWorld < 10) {
                    s = new StringBuffer().append(s).append(" ").append(n2 + 1).toString();
                } else {
                    s = loadString(117);
                }
                // Only stages of the frontier world can be locked; every stage of an earlier world
                // is open.
                if (currentWorld == unlockedWorlds && n2 > unlockedStages - 1) {
                    n3 = -1;
                    animatedSprite = new AnimatedSprite(AnimatedSprite.createSet(new int[]{65662, 65662}), false);
                } else {
                    // Star values -1 to 3 choose the icon; any other value keeps the sprite that
                    // was passed in.
                    switch (stageStars[currentWorld - 1][n2]) {
                        case -1: {
                            animatedSprite = new AnimatedSprite(AnimatedSprite.createSet(new int[]{-1, -1}), false);
                            break;
                        }
                        case 0: {
                            animatedSprite = new AnimatedSprite(AnimatedSprite.createSet(new int[]{65761, 65761}), false);
                            break;
                        }
                        case 1: {
                            animatedSprite = new AnimatedSprite(AnimatedSprite.createSet(new int[]{65824, 65824}), false);
                            break;
                        }
                        case 2: {
                            animatedSprite = new AnimatedSprite(AnimatedSprite.createSet(new int[]{65823, 65823}), false);
                            break;
                        }
                        case 3: {
                            animatedSprite = new AnimatedSprite(AnimatedSprite.createSet(new int[]{65822, 65822}), false);
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
            if (animatedSprite != null) {
                GameScreen.setItemIcon(array2, n2, n3, s, animatedSprite, n4);
            } else {
                GameScreen.setItem(array2, n2, n3, s, array3, n4);
            }
        }
        // The timing table is indexed by item, and the outer array is created on first use with
        // the length in int[15][26].
        if (n == 0 && n2 == 1) {
            final int[] timings = new int[]{300, 300, 300, 300, 1000, 300};
            if ((int[][]) array2[31] == null) {
                array2[31] = new int[((int[]) array2[15])[26]][];
            }
            ((int[][]) array2[31])[n2] = timings;
        }
    }

    /**
     * Adds a two-choice item. Sprites, when either is given, replace both image arrays. The item's
     * frame count in int[12] is raised to the second sprite's set count, and both sprites are
     * stored in slots 21 and 22.
     */
    public static final void addTwoOption(final Object[] array, final int n, final Object[] array2, final int n2, final String s, AnimatedSprite animatedSprite, final Image[] array3, final String[] array4, AnimatedSprite animatedSprite2, final Image[] array5, final int n3) {
        if (canSelect(array, n, n2)) {
            if (animatedSprite != null || animatedSprite2 != null) {
                GameScreen.setItemWithOptions(array2, n2, s, null, array4, null, n3);
                ((int[]) array2[12])[n2] = Math.max(((int[]) array2[12])[n2], (animatedSprite2 != null) ? animatedSprite2.getSetCount() : 0);
                ((AnimatedSprite[]) array2[21])[n2] = animatedSprite;
                ((AnimatedSprite[]) array2[22])[n2] = animatedSprite2;
            } else {
                GameScreen.setItemWithOptions(array2, n2, s, array3, array4, array5, n3);
            }
        }
    }

    /**
     * Adds a slider item; a sprite replaces the image array and is stored in slot 21 for the item.
     */
    public static final void addSlider(final Object[] array, final int n, final Object[] array2, final int n2, final String s, AnimatedSprite animatedSprite, final Image[] array3, final int n3, final int n4, final int n5) {
        if (canSelect(array, n, n2)) {
            if (animatedSprite != null) {
                GameScreen.setSliderItem(array2, n2, s, null, n3, n4, n5);
                ((AnimatedSprite[]) array2[21])[n2] = animatedSprite;
            } else {
                GameScreen.setSliderItem(array2, n2, s, array3, n3, n4, n5);
            }
        }
    }

    public static void applyStyle(final Object[] array, final int n) {
        GameScreen.applyStyle(array, n);
    }

    /**
     * Positions menu array2 on screen. Styles 4 and 5 are measured and centred in the area above
     * the soft-key bar, with extra room for a header on menus 14 and 19. Their height is at least
     * four text lines and their width at least 7/8 of the screen. Other styles cover the full
     * screen.
     */
    public static final void layoutPanel(final Object[] array, final int n, final Object[] array2) {
        int value3 = ((Displayable) GameCanvas.instance).getWidth();
        int value4 = ((Displayable) GameCanvas.instance).getHeight();
        int n2 = 0;
        int n3 = 0;
        final int style = ((int[]) array2[15])[14];
        // Example for styles 4 and 5: on a 240-pixel-wide screen the menu is at least 210 wide and
        // so starts at x 15.
        if (style == 4 || style == 5) {
            final int n5 = GameCanvas.instance.getWidth();
            int n6 = GameCanvas.instance.getHeight() - GameCanvas.barHeight - (GameCanvas.digitHeight >> 1);
            // Menus 14 and 19 reserve the title band's offset and height, from pieces 6 and 7, for
            // a header above the menu.
            final boolean withHeader = n == 14 || n == 19;
            if (withHeader) {
                n6 -= GameCanvas.digitImages[6].getOffsetY() + GameCanvas.digitImages[7].getHeight2();
            }
            // A floor of four line heights stops the panel from collapsing on small screens.
            if (n6 < AnimatedSprite.lineHeight(GameScreen.bitmapSet) << 2) {
                n6 = AnimatedSprite.lineHeight(GameScreen.bitmapSet) << 2;
            }
            value3 = GameScreen.measureMenuWidth(array2, n5);
            if ((value4 = GameScreen.measureMenuHeight(array2, value3, n6)) < AnimatedSprite.lineHeight(GameScreen.bitmapSet) << 2) {
                value4 = AnimatedSprite.lineHeight(GameScreen.bitmapSet) << 2;
            }
            n2 = n5 - value3 >> 1;
            n3 = (n6 - value4 >> 1) + (GameCanvas.digitHeight >> 1);
            if (withHeader) {
                n3 += GameCanvas.digitImages[6].getHeight2();
            }
            // The minimum width is applied after centring, so x is recomputed from the widened
            // panel.
            if (value3 < GameCanvas.instance.getWidth() - (GameCanvas.instance.getWidth() >> 3)) {
                value3 = GameCanvas.instance.getWidth() - (GameCanvas.instance.getWidth() >> 3);
                n2 = GameCanvas.instance.getWidth() - value3 >> 1;
            }
        }
        GameScreen.setViewport(array2, n2, n3, value3, value4);
    }

    /**
     * States 7, 8, 35 and 36 do not accept input; every other state does.
     */
    public static boolean acceptsInput(final int n) {
        switch (n) {
            default: {
                return true;
            }
            case 7:
            case 8:
            case 35:
            case 36: {
                return false;
            }
        }
    }

    /**
     * Covers a width-by-height rectangle with one ARGB colour blended over the existing pixels,
     * since drawRGB is called with processAlpha true. It builds a single row of the colour and
     * repeats it vertically. The clip is left set to that rectangle.
     */
    private static void fillOverlay(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int[] array = new int[n4];
        for (int i = 0; i < n4; ++i) {
            array[i] = n;
        }
        // Limits drawing to the rectangle, so the drawRGB call cannot paint outside it.
        graphics.setClip(0, 0, n4, n5);
        try {
            // scanline length 0 repeats the single row over the whole height
            graphics.drawRGB(array, 0, 0, 0, 0, n4, n5, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a percent-complete bar centred on a white screen. The bar is half the screen width,
     * and its height is 8/208 of the screen height, at least 5. For example, 240x320 gives a
     * 120x12 outline at (60, 154), and 50% fills (120 - 4) * 50 / 100 = 58 pixels.
     */
    public static final void paintProgress(final Object[] array, final Graphics graphics, final int n) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, ((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
        // Screen width times 88/176 is half the width.
        final int n2 = ((Displayable) instance).getWidth() * 88 / 176;
        int n8;
        if ((n8 = (((Displayable) instance).getHeight() << 3) / 208) < 5) {
            n8 = 5;
        }
        final int n9 = ((Displayable) instance).getWidth() - n2 >> 1;
        final int n10 = ((Displayable) instance).getHeight() - n8 >> 1;
        // The fill sits 2 pixels inside the outline on each side, so its full length is the bar
        // width minus 4.
        final int n11 = ((n2 - 2 - 2) * n) / 100;
        graphics.setColor(0);
        graphics.drawRect(n9, n10, n2 - 1, n8 - 1);
        graphics.fillRect(n9 + 2, n10 + 2, n11, n8 - 2 - 2);
    }

    /**
     * Draws a horizontal three-piece strip of total width n4 from the sprites at n, n + 1 and n +
     * 2: a left cap, a middle piece repeated across, and a right cap. Everything is centred
     * vertically on y + height/2. The middle copies are clipped to the gap between the caps and
     * the current clip, which is restored before the right cap is drawn.
     */
    public static void drawTiledRow(final Graphics graphics, final int n, final AnimatedSprite[] array, final int n2, final int n3, final int n4, final int n5) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Cap width is the sprite width minus its x offset; the same value is used for the right
        // cap.
        final int n6 = array[n].getWidth2() - array[n].getOffsetX();
        final int step = array[n + 1].getWidth2();
        final int n7 = n6;
        int n8 = n2 + n6;
        final int n9 = n3 + (n5 >> 1);
        array[n].draw(graphics, n2, n9);
        // Right end of the middle section: the strip's right edge minus the right cap.
        final int n10 = n8 + n4 - n6 - n7;
        final int left = (n8 > clipX) ? n8 : clipX;
        // The middle clip is the overlap of [left end, right end] with the existing clip, so tiles
        // never overwrite the caps.
        graphics.setClip(left, clipY, ((clipX + clipWidth < n10) ? (clipX + clipWidth) : n10) - left, clipHeight);
        for (; n8 < n2 + n4 - n7; n8 += step) {
            array[n + 1].draw(graphics, n8, n9);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        array[n + 2].draw(graphics, n2 + n4 - n7, n9);
    }

    private static void setupMessage(final Object[] array, final Object[] array2, final String s, final String s2) {
        setupMessageBox(array, array2, s, s2, null, null);
    }

    /**
     * Builds the message box in slot 5: an optional heading row, an optional sprite row, then the
     * body. It fits the box to the screen minus frame margins, with at least 3/4 of the width and
     * half of the height, centred above the soft-key bar. Afterwards int[6..9] are enlarged to the
     * outer frame rectangle that paintMenuScreen draws around the box.
     */
    private static void setupMessageBox(final Object[] array, final Object[] array2, final String s, final String s2, final AnimatedSprite animatedSprite, final String s3) {
        array[9] = animatedSprite;
        array[11] = s;
        if (s != null) {
            GameScreen.setTitle(array2, s, null, 0);
        }
        final Object[] array3 = new Object[32];
        GameScreen.initFields(array3);
        array[5] = array3;
        GameScreen.initMenu((Object[]) array[5], 1, 3, 3);
        GameScreen.applyStyle((Object[]) array[5], 2);
        // Counts rows as they are added so the body always comes last.
        int n = 0;
        if (s3 != null) {
            GameScreen.setItem((Object[]) array[5], 0, 1, s3, (Image[]) null, 0);
            ++n;
        }
        if ((AnimatedSprite) array[9] != null) {
            GameScreen.setItemIcon((Object[]) array[5], n++, 1, null, (AnimatedSprite) array[9], 0);
        }
        GameScreen.setItem((Object[]) array[5], n, 1, s2, (Image[]) null, 0);
        // The margin scales with screen width: 8 pixels on a 240-pixel screen and 4 on a 120-pixel
        // one. The starting size is the screen minus the tile margin and twice this margin.
        final int n2 = 8 * instance.getWidth() / 240;
        ((int[]) array[2])[8] = GameCanvas.instance.getWidth() - GameCanvas.tileWidth - (n2 << 1);
        ((int[]) array[2])[9] = (GameCanvas.instance.getHeight() - GameCanvas.barHeight - (GameCanvas.tileHeight >> 1) - GameCanvas.digitHeight - (n2 << 1));
        ((int[]) array[2])[8] = GameScreen.measureMenuWidth((Object[]) array[5], ((int[]) array[2])[8]);
        ((int[]) array[2])[9] = GameScreen.measureMenuHeight((Object[]) array[5], ((int[]) array[2])[8], ((int[]) array[2])[9]);
        // After measuring, the box is widened to at least 3/4 of the screen width. For example, on
        // a 240-pixel screen a box measured at 150 becomes 180.
        if (((int[]) array[2])[8] < GameCanvas.instance.getWidth() - (GameCanvas.instance.getWidth() >> 2)) {
            ((int[]) array[2])[8] = GameCanvas.instance.getWidth() - (GameCanvas.instance.getWidth() >> 2);
        }
        if (((int[]) array[2])[9] < GameCanvas.instance.getHeight() - (GameCanvas.instance.getHeight() >> 1)) {
            ((int[]) array[2])[9] = GameCanvas.instance.getHeight() - (GameCanvas.instance.getHeight() >> 1);
        }
        ((int[]) array[2])[6] = GameCanvas.instance.getWidth() - ((int[]) array[2])[8] >> 1;
        ((int[]) array[2])[7] = GameCanvas.instance.getHeight() - GameCanvas.barHeight - ((int[]) array[2])[9] >> 1;
        // The viewport gets the inner rectangle; the values adjusted after it describe the frame,
        // which extends by half a tile at each side and by half the title band above.
        GameScreen.setViewport((Object[]) array[5], ((int[]) array[2])[6], ((int[]) array[2])[7], ((int[]) array[2])[8], ((int[]) array[2])[9]);
        ((int[]) array[2])[8] += GameCanvas.tileWidth;
        ((int[]) array[2])[9] += (GameCanvas.tileHeight >> 1) + (GameCanvas.digitHeight >> 1);
        ((int[]) array[2])[6] -= GameCanvas.tileWidth >> 1;
        ((int[]) array[2])[7] -= GameCanvas.digitHeight >> 1;
        ((Object[]) array[5])[13] = (int[]) array2[13];
    }

    /**
     * Draws a nine-piece tiled frame from set n covering x n2, y n3, width n4 and height n5. The
     * number of columns and rows is rounded up, and the last column and row are pulled back to end
     * exactly at the far edge. The clip is reset to the full screen afterwards.
     */
    public static void paintTiles(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (GameCanvas.tileImages == null) {
            return;
        }
        final int width2 = GameCanvas.tileImages[n][GameCanvas.tileIndex].getWidth2();
        final int height2 = GameCanvas.tileImages[n][GameCanvas.tileIndex].getHeight2();
        // Columns are width divided by tile width, rounded up. For example, a width of 50 with
        // 16-pixel tiles gives 4 columns, and the last one starts at offset 34.
        int n7 = n4 / width2;
        if (n4 % width2 != 0) {
            ++n7;
        }
        int n9 = n5 / height2;
        if (n5 % height2 != 0) {
            ++n9;
        }
        for (int j = 0; j < n9; ++j) {
            for (int k = 0; k < n7; ++k) {
                int n11 = k * width2;
                int n12 = j * height2;
                // Inner tiles are clipped to end where the last column and row begin, so an
                // overlapping inner tile never covers the right or bottom edge pieces.
                int n13 = n2 + n4 - width2;
                int n14 = n3 + n5 - height2;
                // 3x3 tile grid: corners, edges and the centre piece (index 4)
                int n10 = 4;
                // Piece index from the centre 4: minus 1 for the first column and plus 1 for the
                // last, minus 3 for the first row and plus 3 for the last. So the corners are 0,
                // 2, 6 and 8, and the edges are 1, 3, 5 and 7.
                if (k == 0) {
                    --n10;
                } else if (k == n7 - 1) {
                    ++n10;
                    n11 = n4 - width2;
                    n13 = ((Displayable) GameCanvas.instance).getWidth();
                }
                if (j == 0) {
                    n10 -= 3;
                } else if (j == n9 - 1) {
                    n10 += 3;
                    n12 = n5 - height2;
                    n14 = ((Displayable) GameCanvas.instance).getHeight();
                }
                // Edge pieces in the last column or row get a clip reaching the screen edge so
                // they are drawn in full.
                graphics.setClip(0, 0, n13, n14);
                GameCanvas.tileImages[n][n10].draw(graphics, n2 + n11, n3 + n12);
            }
        }
        graphics.setClip(0, 0, ((Displayable) GameCanvas.instance).getWidth(), ((Displayable) GameCanvas.instance).getHeight());
    }

    /**
     * Total vertical rise of the meter: one step per segment that fits across the screen minus
     * two, plus one segment height. For example, a 240-pixel screen, 20-pixel segments, a step of
     * 3 and a height of 10 give (12 - 2) * 3 + 10 = 40.
     */
    public static int getMeterWidth() {
        final int[] frame = GameCanvas.arrowImages[1].getFrameData(0);
        final int step = frame[0];
        return (GameCanvas.instance.getWidth() / GameCanvas.arrowImages[1].getWidth2() - 2) * step + GameCanvas.arrowImages[1].getHeight2();
    }

    /**
     * Draws the meter from the right edge leftwards: the end arrow first, then segments moved down
     * by step each, starting half the meter's rise above y so it is centred on y.
     */
    public static void paintMeter(final Graphics graphics, int y) {
        graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        final int[] frame = GameCanvas.arrowImages[1].getFrameData(0);
        final int step = frame[0];
        // Centring uses getMeterWidth, so the two methods must agree on the step and segment size.
        y -= getMeterWidth() >> 1;
        final int width = GameCanvas.instance.getWidth();
        GameCanvas.arrowImages[2].draw(graphics, width, y);
        int x = width - GameCanvas.arrowImages[2].getOffsetX();
        while (x > 0) {
            GameCanvas.arrowImages[1].draw(graphics, x, y);
            x -= GameCanvas.arrowImages[1].getWidth2();
            y += step;
        }
    }

    /**
     * Resets the allocator: ids 0 to maxSlots - 1 become free in order and all slot records are
     * cleared.
     */
    private static void initSlots() {
        GameCanvas.nextSlot = 0;
        GameCanvas.slotIds = new int[GameCanvas.maxSlots];
        for (int i = 0; i < GameCanvas.maxSlots; ++i) {
            GameCanvas.slotIds[i] = i;
        }
        GameCanvas.slots = new int[GameCanvas.maxSlots][];
    }

    /**
     * Allocates slot record n, reusing the given slot when resolved is not negative, or taking the
     * next free id otherwise. It returns -1 when all maxSlots ids are taken. The record holds n,
     * the limit 32, 2, 1 or -1 from b, and a counter starting at 0.
     */
    public static int allocSlot(int resolved, final int n, final boolean b) {
        if (resolved < 0) {
            if (GameCanvas.nextSlot >= GameCanvas.maxSlots) {
                return -1;
            }
            resolved = GameCanvas.slotIds[GameCanvas.nextSlot++];
        }
        GameCanvas.slots[resolved] = new int[5];
        GameCanvas.slots[resolved][0] = n;
        GameCanvas.slots[resolved][1] = 32;
        GameCanvas.slots[resolved][2] = 2;
        GameCanvas.slots[resolved][3] = (b ? 1 : -1);
        return resolved;
    }

    /**
     * Raises the slot's counter by one until it reaches the limit in entry 1, so with the default
     * 32 it stops at 32.
     */
    public static void incrementSlot(final int n) {
        if (GameCanvas.slots[n][4] < GameCanvas.slots[n][1]) {
            ++GameCanvas.slots[n][4];
        }
    }

    /**
     * Parses level script n into state array. Byte 0 is the action count, followed after one
     * skipped byte by that many big-endian shorts (slot 1). Then come one skipped byte, the layer,
     * frame-list and pair counts, an item byte per item (slot 8), a data offset per item (slot 2)
     * and the starting item. Items are numbered layers first, then frame lists, then pairs, and
     * the frame lists and pairs are loaded at once.
     */
    public static void initLevel(final Object[] array, final int n, final Object[] array2) {
        array[0] = new boolean[4];
        array[10] = new int[12];
        ((int[]) array[10])[0] = -1;
        ((int[]) array[10])[1] = -1;
        array[16] = array2;
        final byte[] data = loadResource(n);
        array[7] = data;
        // & 255 reads the count as unsigned, so counts up to 255 work.
        final int count = data[0] & 255;
        int n2 = 2;
        array[1] = new short[count];
        for (int i = 0; i < count; ++i) {
            ((short[]) array[1])[i] = (short) ((data[n2++] & 255) << 8 | (data[n2++] & 255));
        }
        // Skips one byte between the action table and the counts.
        ++n2;
        ((int[]) array[10])[2] = data[n2++] & 255;
        ((int[]) array[10])[3] = ((int[]) array[10])[2];
        ((int[]) array[10])[4] = data[n2++] & 255;
        ((int[]) array[10])[5] = ((int[]) array[10])[3] + ((int[]) array[10])[4];
        // int[10][3] and [5] are the first frame-list and first pair item numbers; loadFrames and
        // loadPairs subtract them to index their own arrays.
        final int n3 = data[n2++] & 255;
        final int n4 = ((int[]) array[10])[2] + ((int[]) array[10])[4] + n3;
        array[8] = new byte[n4];
        for (int i = 0; i < n4; ++i) {
            ((byte[]) array[8])[i] = data[n2++];
        }
        array[2] = new short[n4];
        for (int i = 0; i < n4; ++i) {
            ((short[]) array[2])[i] = (short) ((data[n2++] & 255) << 8 | (data[n2++] & 255));
        }
        ((int[]) array[10])[1] = data[n2] & 255;
        // Per-layer storage is only allocated here; layers are filled elsewhere, while frame lists
        // and pairs are read right away.
        array[15] = new Object[((int[]) array[10])[2]][];
        array[12] = new short[((int[]) array[10])[2]][];
        array[13] = new short[((int[]) array[10])[4]][];
        array[14] = new short[n3][];
        array[9] = new byte[((int[]) array[10])[2]];
        // Frame-list items start right after the layers, so the item number continues from the
        // layer count.
        int i = ((int[]) array[10])[2];
        int j = 0;
        while (j < ((int[]) array[10])[4]) {
            loadFrames(array, i);
            ++j;
            ++i;
        }
        for (int k = 0; k < n3; ++k, ++i) {
            loadPairs(array, i);
        }
        array[5] = new short[((int[]) array[10])[2] + n3 + ((int[]) array[10])[4]];
        ((int[]) array[10])[6] = 0;
        ((boolean[]) array[0])[1] = false;
    }

    /**
     * True when n is a layer item, the only items whose selection handleFrame records.
     */
    public static final boolean hasMore(final Object[] array, final int n) {
        if (n >= ((int[]) array[10])[2]) {
            return false;
        }
        return true;
    }

    /**
     * Reads n2 entries of (int id, byte type) starting at offset n and returns the offset after
     * them, n plus 5 * n2. If any entry is type 2 or 3, all ids become one AnimatedSprite in
     * array3[0]. Otherwise array2[0] gets an Image per entry: type 0 through loadImage, type 1
     * through AnimatedSprite.loadImage, and other types null. With all ids -1, both outputs stay
     * null.
     */
    public static int readImageTable(final byte[] array, int n, final int n2, final Image[][] array2, final AnimatedSprite[] array3) {
        array2[0] = null;
        array3[0] = null;
        final int[] ids = new int[n2];
        final byte[] types = new byte[n2];
        int animated = 0;
        int present = 0;
        for (int i = 0; i < n2; ++i) {
            ids[i] = readInt(array, n);
            n += 4;
            // Tracks whether any entry is not -1, so a table of all -1 produces nothing.
            present |= ((ids[i] != -1) ? 1 : 0);
            types[i] = array[n++];
            animated |= ((types[i] == 2 || types[i] == 3) ? 1 : 0);
        }
        // A single animated entry turns the whole table into a sprite set, so mixing kinds is not
        // supported.
        if (present != 0) {
            if (animated != 0) {
                array3[0] = new AnimatedSprite(AnimatedSprite.createSet(ids), true);
            } else {
                array2[0] = new Image[n2];
                for (int i = 0; i < n2; ++i) {
                    Image image = null;
                    if (types[i] == 0) {
                        image = loadImage(ids[i]);
                    } else if (types[i] == 1) {
                        image = AnimatedSprite.loadImage(ids[i], 0, 1024);
                    }
                    array2[0][i] = image;
                }
            }
        }
        return n;
    }

    /**
     * Reads the frame list for item n: a count byte, then that many bytes converted with
     * toUnsigned, so 255 becomes -1. The result is stored by position within the frame-list group.
     */
    public static final void loadFrames(final Object[] array, int n) {
        final byte[] data = (byte[]) array[7];
        // Index layers + (n - first frame item) equals n, because the first frame item number is
        // the layer count, so item n's offset is read directly.
        int n2 = ((short[]) array[2])[((int[]) array[10])[2] + (n - ((int[]) array[10])[3])];
        final int count = data[n2++] & 255;
        final short[] frames = new short[count];
        for (int i = 0; i < count; i++) {
            frames[i] = toUnsigned(data[n2++]);
        }
        ((short[][]) array[13])[n - ((int[]) array[10])[3]] = frames;
    }

    /**
     * Reads a byte as 0 to 254, with 255 reserved to mean -1. For example, byte -56 gives 200 and
     * byte -1 gives -1.
     */
    public static short toUnsigned(final byte b) {
        final short n;
        if ((n = (short) (b & 255)) == 255) {
            return -1;
        }
        return n;
    }

    /**
     * Big-endian int from a byte array at offset n; the first byte needs no mask, since shifting
     * it 24 bits discards the sign extension.
     */
    public static int readInt(final byte[] array, int n) {
        return array[n++] << 24 | (array[n++] & 255) << 16 | (array[n++] & 255) << 8 | (array[n] & 255);
    }

    /**
     * Reads the two-byte pair for item n, each value through toUnsigned, and stores it by position
     * within the pair group. The offset index works out to n, as in loadFrames.
     */
    public static final void loadPairs(final Object[] array, int n) {
        int n2 = ((short[]) array[2])[((int[]) array[10])[2] + ((int[]) array[10])[4] + (n - ((int[]) array[10])[5])];
        final short[] array3;
        (array3 = new short[2])[0] = toUnsigned(((byte[]) array[7])[n2++]);
        array3[1] = toUnsigned(((byte[]) array[7])[n2]);
        ((short[][]) array[14])[n - ((int[]) array[10])[5]] = array3;
    }

    /**
     * Applies script value n. -1 does nothing, -2 replays the first entry of slot 3, and -3 goes
     * back one step in the history. A value of 0 or more looks up its target in the action table.
     * A target other than -1 becomes the current value in int[10][1], after recording the
     * selection of the current layer. Moving to the previous history entry pops the history;
     * otherwise the current item is pushed when flag 1 is set. handleAction then runs with that
     * action.
     */
    public static final void handleFrame(final Object[] array, final int n) {
        short n2 = -1;
        if (((int[]) array[10])[6] > 0) {
            n2 = ((short[]) array[5])[((int[]) array[10])[6] - 1];
        }
        if (n != -1) {
            // Replays through the same method, so the first entry of slot 3 can be any of these
            // values.
            if (n == -2) {
                if ((short[]) array[3] != null && ((short[]) array[3]).length > 0) {
                    handleFrame(array, ((short[]) array[3])[0]);
                }
            } else {
                // Back step: the current value becomes the last history entry and the depth in
                // int[10][6] drops by one. This assumes a non-empty history.
                if (n == -3) {
                    ((boolean[]) array[0])[0] = false;
                    ((int[]) array[10])[1] = n2;
                    ((int[]) array[10])[6] = ((int[]) array[10])[6] - 1;
                    return;
                }
                if (n >= 0) {
                    short n3;
                    // -1 in the action table means no move, but handleAction still runs for n.
                    if ((n3 = ((short[]) array[1])[n]) != -1) {
                        ((boolean[]) array[0])[0] = true;
                        ((int[]) array[10])[1] = n3;
                        if (hasMore(array, ((int[]) array[10])[0])) {
                            ((byte[]) array[9])[((int[]) array[10])[0]] = (byte) ((int[]) ((Object[]) array[11])[15])[40];
                        }
                        // Reaching the item on top of the history counts as going back, so it is
                        // popped instead of pushed. This keeps the history from growing on
                        // back-and-forth moves.
                        if (n2 == n3) {
                            ((boolean[]) array[0])[0] = false;
                            ((int[]) array[10])[6] = ((int[]) array[10])[6] - 1;
                        } else if (((boolean[]) array[0])[1]) {
                            ((short[]) array[5])[((int[]) array[10])[6]++] = (short) ((int[]) array[10])[0];
                        }
                    }
                    handleAction((Object[]) array[16], ((int[]) array[10])[0], n);
                }
            }
        }
    }

    /**
     * Disposes layer n's menu if it exists and clears the reference, so calling twice is harmless.
     */
    public static final void releaseLayer(final Object[] array, final int n) {
        if (((Object[][]) array[15])[n] != null) {
            GameScreen.disposeMenu(((Object[][]) array[15])[n]);
            ((Object[][]) array[15])[n] = null;
        }
    }

    /**
     * Returns -1 unless loading (flag 0 of slot 0... flag 2) is active. The first phase scales
     * done/total items into the range 0 to 100 minus the reserved share int[11], and reports 100
     * once everything is done and the sprite cache is empty. The second phase adds the reserved
     * share on top. For example, a 20% share with 5 of 10 items gives 40 in the first phase and 90
     * in the second.
     */
    public static final int getProgressPercent(final Object[] array) {
        int n = -1;
        if (((boolean[]) array[0])[2]) {
            if (((boolean[]) array[0])[3]) {
                // Second phase: the first phase's share is treated as complete and the reserved
                // share is filled in proportion.
                n = 100 - ((int[]) array[10])[11] + ((int[]) array[10])[8] * ((int[]) array[10])[11] / ((int[]) array[10])[7];
            } else {
                n = ((int[]) array[10])[8] * (100 - ((int[]) array[10])[11]) / ((int[]) array[10])[7];
                if (((int[]) array[10])[8] == ((int[]) array[10])[7] && AnimatedSprite.getCacheCount() == 0) {
                    n = 100;
                }
            }
        }
        return n;
    }

    static {
        // Only the first MIME type is used by createPlayer; lights start enabled so flashLights
        // acts by default.
        mimeTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg", null};
        lightsEnabled = true;
    }
}
