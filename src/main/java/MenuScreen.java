/*
 * Shared base for the game's screens, tying four jobs to one set of static and instance fields:
 * held-key tracking, a small blinking number in the top-right corner, an end-of-level result
 * sequence, and a generic list widget. The result sequence is a numbered state machine in
 * AchievementState that subclasses step from their tick through updateResult and draw through
 * paintResult, paintFlash and paintResults. It moves cameraX, sets lightX, tweens a flyer and a
 * message, and finally records the star rating. The list widget keeps all its state in a
 * caller-owned Object[] whose slots hold typed arrays, and it must be built in order: createList,
 * setupList, setListItem for each entry, then setListBounds (which runs layoutList). Only after
 * that may updateList, paintList and listKey be called. Static fields such as cameraX, centerX,
 * the fonts and the two arrow sprites are shared by every screen and every list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen {
    public static int platformType;
    /**
     * Bitmask of held directions and fire, kept by onKey: mapped action 50 sets 4, 52 sets 1, 53
     * sets 16, 54 sets 2 and 56 sets 8. A bit stays set from press to release.
     */
    protected int keyFlags;
    /**
     * Raw key code of the last type 3 key event, or -1 when none has arrived since clearKeys.
     */
    protected int keyCode = -1;
    public static int orientation;
    protected int the_state;
    protected boolean loop;
    protected int counter;
    public static Object[] titleFont;
    public static Object[] subtitleFont;
    public static Object[] textFont;
    /**
     * Per-item booleans filled by initTables for indices 0 to 25; indices 11 and 12 are never
     * assigned and keep the default false.
     */
    public static boolean[] itemFlags;
    /**
     * Per-item colors indexed like itemFlags; indices 11 and 12 keep the default 0.
     */
    public static int[] itemColors;
    /**
     * Read by paintTimer as a two-digit value (modulo 100) and by updateRating as the score
     * compared against the three bars thresholds.
     */
    public static int gameType;
    public static int gameMode;
    public static int targetScore;
    public static boolean ratingEnabled;
    /**
     * Indexed [level - 1][column][k] with k from 0 to 2; each entry is subtracted from targetScore
     * to give the limit for three, two and one stars.
     */
    public static int[][][] bars;
    protected static int centerX;
    protected static int centerY;
    protected static boolean flashActive;
    protected static int viewOffsetX;
    protected static int viewHeight;
    protected static int cameraX;
    protected static int cameraY;
    /**
     * Cached text of the corner number, rebuilt only when the displayed value changes.
     */
    private String timerText;
    /**
     * Value timerText was built from; -1 forces a rebuild on the next paint.
     */
    private int lastTimerValue = -1;
    public int selection = -1;
    /**
     * Larger of the screen width and height, refreshed by each loadResources call and used as the
     * travel distance of the message tweens.
     */
    private int screenMax;
    private boolean timerVisible;
    private ImageSprite timerIcon;
    /**
     * Zero means the corner number is drawn steadily; any nonzero value makes updateTimer count
     * milliseconds and paintTimer blink the text.
     */
    private int blinkTime;
    public static boolean soundLoop;
    public static boolean vibration;
    private ImageSprite starSprite;
    private ImageSprite medalSprite;
    /**
     * Handle passed through DeviceScreen.adjust and later handed to DeviceScreen.saveScore; kept
     * static so it survives across screens.
     */
    private static int resultHandle = -1;
    private boolean resultVisible;
    /**
     * Text lines of the results panel, built once in prepareResults so paintResults does no string
     * work per frame.
     */
    private String h1;
    private String h2;
    private String h3;
    private String h5;
    private String h6;
    /**
     * Sample text measured only for its width, so the medal and star icons sit at fixed offsets
     * whatever digits the real lines hold.
     */
    private static String hn = "= xxx";
    private static String h0 = "= ";
    private static String h4 = "x";
    private int rating;
    protected int creditsPos;
    public static boolean[] unlockFlags = new boolean[26];
    public static boolean[] optionFlags = new boolean[6];
    /**
     * Step of the result sequence: 0 to 3 is the camera slide path, 4 and 52 are a two-second
     * wait, 50 to 58 is the rating celebration, 58 means it has settled and 100 means finished and
     * hidden.
     */
    private int AchievementState;
    private int savedCameraX;
    /**
     * Camera pixels moved per tick during state 1, taken from the difference of the slide tween's
     * first two values.
     */
    private int slideStep;
    /**
     * Two-slot tween state prepared by ImageSprite.initState; the constructor creates it because
     * state 0 of updateResult uses it at once.
     */
    private Object[] slideTween;
    private boolean achievementDone;
    /**
     * Static, so it is shared by all screens; paintResult draws the flyer only while it is set.
     */
    private static boolean flyerVisible;
    private ImageSprite flyerSprite;
    private int flyerX;
    private int flyerY;
    private Object[] flyerTweenX;
    private Object[] flyerTweenY;
    private int bannerX;
    /**
     * Extra horizontal offset added to lightX; it grows during the slide states.
     */
    private int slideOffset;
    /**
     * Horizontal position of the light effect, computed from cameraX and viewOffsetX in the slide
     * states and walked toward centerX in state 53.
     */
    private int lightX;
    private String messageText;
    private Object[] messageTween;
    private Object[] messageTween2;
    /**
     * Milliseconds into the 500 ms flash of state 53; flashWidth and flashInset are derived from
     * it each tick.
     */
    private static int flashTime;
    private static int flashWidth;
    private static int flashInset;
    /**
     * Start time of the timed result states; state 4 and state 52 compare it against a 2000 ms
     * wait.
     */
    private static long stateStartTime;
    private static long randomSeed = System.currentTimeMillis();
    /**
     * Every sprite made by createSprite is added here so releaseResources can release them in one
     * pass; null until the first sprite is created.
     */
    private static Vector sprites;
    private static int backgroundOffset;
    public static ImageSprite arrowUp;
    public static ImageSprite arrowDown;
    /**
     * Pixel heights reserved above and below a list's content when layoutList decides the list
     * needs scroll arrows.
     */
    public static int arrowTopHeight;
    public static int arrowBottomHeight;
    /**
     * Continuous scroll request shared by all lists: 0 none, 2 lowers the scroll offset and 1
     * raises it, applied in updateList.
     */
    public static int scrollDirection;
    public static Object[] SMALL_FONT_SET_BLACK;
    public static Object[] MEDIUM_FONT_SET_BLACK;
    public static Object[] BIG_FONT_SET_BLACK;
    /**
     * Font read by wrapText; the caller must set it right before each call because wrapText sets
     * it back to null when done.
     */
    public static Object[] CURRENT_FONT_SET;

    static {
        int[] frameOrder = {0, 3, 1, 1, 3, 1, 0, 1, 0, 0};
        int[] cakeColors = {1285842, 19420, 1394061, 1756159};
        int[] fruitColors = {9419267, 7314691, 5734659, 3891715};
    }

    protected abstract void initialize();

    /**
     * Prepares slideTween up front, so a result sequence can start without any other setup call.
     */
    public MenuScreen() {
        Object[] tween = new Object[2];
        ImageSprite.initState(tween);
        slideTween = tween;
    }

    /**
     * Must run before itemFlags or itemColors is read, since both stay null until then. Entries
     * not named here keep Java defaults, false and 0, which covers indices 11 and 12 of both
     * arrays.
     */
    public static void initTables() {
        itemFlags = new boolean[26];
        itemFlags[0] = false;
        itemFlags[1] = false;
        itemFlags[2] = true;
        itemFlags[3] = false;
        itemFlags[4] = true;
        itemFlags[5] = true;
        itemFlags[6] = true;
        itemFlags[7] = true;
        itemFlags[8] = true;
        itemFlags[9] = true;
        itemFlags[10] = true;
        itemFlags[13] = true;
        itemFlags[14] = true;
        itemFlags[15] = true;
        itemFlags[16] = true;
        itemFlags[17] = true;
        itemFlags[18] = true;
        itemFlags[19] = true;
        itemFlags[20] = false;
        itemFlags[21] = false;
        itemFlags[22] = false;
        itemFlags[23] = false;
        itemFlags[24] = false;
        itemFlags[25] = false;
        itemColors = new int[26];
        itemColors[0] = 16711899;
        itemColors[1] = 16766976;
        itemColors[2] = 8421504;
        itemColors[3] = 2302755;
        itemColors[4] = 14557731;
        itemColors[5] = 3049207;
        itemColors[7] = 10433194;
        itemColors[6] = 15959604;
        itemColors[10] = 6785432;
        itemColors[8] = 3259645;
        itemColors[9] = 3262778;
        itemColors[13] = 14557731;
        itemColors[14] = 3049207;
        itemColors[16] = 10433194;
        itemColors[15] = 15959604;
        itemColors[19] = 6785432;
        itemColors[17] = 3259645;
        itemColors[18] = 3262778;
        itemColors[20] = 9602129;
        itemColors[21] = 9602129;
        itemColors[22] = 9602129;
        itemColors[23] = 16776960;
        itemColors[24] = 8421504;
        itemColors[25] = 16711899;
    }

    /**
     * Makes the corner number visible and steady by resetting the blink clock to 0.
     */
    protected final void enableTimer() {
        showTimer();
    }

    public int getItemCount() {
        return 11;
    }

    /**
     * Loads sprites by stage number: stage 0 the star and medal used by paintResults, stage 1 the
     * corner icon, stage 6 the flyer with id -1, and stage 8 only resets creditsPos. Stages 2 to 4
     * and any other number load nothing. screenMax is refreshed on every call, whatever the stage.
     */
    public void loadResources(int stage) {
        screenMax = Math.max(DeviceScreen.width(), DeviceScreen.height());
        if (stage == 0) {
            starSprite = createSprite(196623, false);
            medalSprite = createSprite(196628, false);
            return;
        }
        if (stage >= 1 && stage <= 4) {
            if (stage == 1) {
                timerIcon = createSprite(196627, false);
            }
            return;
        }
        if (stage == 6) {
            flyerSprite = createSprite(-1, false);
            return;
        }
        if (stage == 8) {
            creditsPos = -1;
        }
    }

    /**
     * Releases every registered sprite and drops the registry, so any sprite created afterwards
     * starts a new one.
     */
    public void releaseResources() {
        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                ((ImageSprite) sprites.elementAt(i)).release();
            }
            sprites = null;
        }
        starSprite = null;
        timerText = null;
        flyerSprite = null;
    }

    /**
     * Forgets the last raw key and every held bit, so keys held across a screen change do not act
     * on the next screen.
     */
    protected final void clearKeys() {
        keyCode = -1;
        keyFlags = 0;
    }

    protected final void setState(int state) {
        this.the_state = state;
    }

    public abstract int tick(int delta);

    public abstract void paint(Graphics graphics);

    /**
     * Types 0 and 1 go through DeviceScreen.mapKey and toggle one bit of keyFlags; type 3 stores
     * the raw code; any other type is ignored. For example, pressing a key that maps to 54 sets
     * bit 2, and releasing it clears bit 2. A key that maps to none of the five actions gives flag
     * 0 and leaves the mask unchanged.
     */
    public void onKey(int code, int type) {
        if (type != 0 && type != 1) {
            if (type == 3) {
                this.keyCode = code;
            }
            return;
        }
        int action = DeviceScreen.mapKey(code);
        int flag = 0;
        switch (action) {
            case 50:
                flag = 4;
                break;
            case 52:
                flag = 1;
                break;
            case 53:
                flag = 16;
                break;
            case 54:
                flag = 2;
                break;
            case 56:
                flag = 8;
                break;
            default:
                break;
        }
        // type 0 is a key press, type 1 a release
        if (type == 0) {
            keyFlags |= flag;
            return;
        }
        keyFlags &= ~flag;
    }

    public abstract void activate();

    public abstract void deactivate();

    public abstract void resume();

    public abstract int getSelection();

    private void showTimer() {
        timerVisible = true;
        blinkTime = 0;
    }

    /**
     * Also forgets the cached value and text, so the next showTimer call rebuilds the text from
     * the current gameType.
     */
    protected final void hideTimer() {
        lastTimerValue = -1;
        timerText = null;
        timerVisible = false;
        blinkTime = 0;
    }

    /**
     * The clock only advances once blinking has been started with a nonzero value, which state 54
     * of updateResult does by setting 1; a steady display stays at 0.
     */
    protected final void updateTimer(int delta) {
        if (timerVisible && blinkTime != 0) {
            blinkTime += delta;
        }
    }

    /**
     * While blinking, the text is drawn during the first 500 ms of each second: a blinkTime of
     * 2300 gives 300 and the text is drawn, while 1700 gives 700 and it is skipped. paintOverlay
     * is called in both phases, but not when the timer is hidden.
     */
    protected final void paintTimer(Graphics graphics) {
        if (!timerVisible) {
            return;
        }
        if (blinkTime == 0 || blinkTime % 1000 < 500) {
            int value;
            // Only the last two digits are shown and negative values show as 0; for example 1234
            // shows 34 and -5 shows 0.
            if ((value = gameType % 100) < 0) {
                value = 0;
            }
            if (value != lastTimerValue) {
                lastTimerValue = value;
                timerText = "" + value;
            }
            int textWidth = ImageSprite.textWidth(textFont, timerText);
            // Right-aligns the text with a 3 pixel margin; when gameMode is positive the icon is
            // drawn immediately to its left.
            int x = DeviceScreen.width() - textWidth - 3;
            if (gameMode > 0) {
                timerIcon.draw(graphics, timerIcon.getOffsetX() + (x - timerIcon.getWidth()), 0);
            }
            ImageSprite.drawText(textFont, graphics, timerText, x, 3, 20);
        }
        paintOverlay(graphics);
    }

    protected abstract void paintOverlay(Graphics graphics);

    /**
     * Expects DeviceScreen.level to be at least 1, because both the title table and bars are
     * indexed with level - 1. Each bar line is h0, then targetScore minus the bar, then h4; for
     * example targetScore 60 with bar 10 gives "= 50x".
     */
    private void prepareResults(boolean replay) {
        resultHandle = DeviceScreen.adjust(resultHandle, screenMax, replay);
        resultVisible = true;
        h1 = DeviceScreen.getString(DeviceScreen.levelTitleIds[DeviceScreen.level - 1]);
        h2 = DeviceScreen.getLevelName(DeviceScreen.level, DeviceScreen.selectedIndex);
        int level = DeviceScreen.level - 1;
        int column = DeviceScreen.getColumn(DeviceScreen.selectedIndex);
        h3 = h0 + (targetScore - bars[level][column][0]) + h4;
        h5 = h0 + (targetScore - bars[level][column][1]) + h4;
        h6 = h0 + (targetScore - bars[level][column][2]) + h4;
    }

    /**
     * Saves only while the panel is shown, that is between prepareResults and finishResult.
     */
    public final void saveResults() {
        if (resultVisible) {
            DeviceScreen.saveScore(resultHandle);
        }
    }

    /**
     * Lays out a divider at one third of the screen height. The title sits above it, anchored
     * bottom and horizontally centered (33), and the level name sits below it (17). Then come
     * three rows, each with a medal frame on the left, a threshold line in the center and a star
     * on the right. Rows are spaced by the tallest of the star, the medal and the text font.
     */
    public final void paintResults(Graphics graphics) {
        if (!resultVisible) {
            return;
        }
        int spacing = DeviceScreen.getSpacing();
        int top = DeviceScreen.height() / 3;
        int rowHeight = Math.max(starSprite.getHeight(), ImageSprite.fontHeight(textFont));
        rowHeight = Math.max(medalSprite.getHeight(), rowHeight);
        int midX = DeviceScreen.width() >> 1;
        // Centre of the first row: half the spacing plus half a row below the divider.
        int y = top + (spacing >> 1) + (rowHeight >> 1);
        DeviceScreen.drawDivider(graphics, top);
        drawString(graphics, titleFont, h1, DeviceScreen.width() >> 1, top, 33);
        drawString(graphics, textFont, h2, DeviceScreen.width() >> 1, top, 17);
        // Icons are placed half the sample width plus half their own width from the center, so
        // they clear the threshold text on both sides.
        int sampleWidth = ImageSprite.textWidth(textFont, hn);
        int medalWidth = medalSprite.getWidth();
        int starWidth = starSprite.getWidth();
        starSprite.draw(graphics, midX + (sampleWidth >> 1) + (starWidth >> 1), y);
        drawString(graphics, textFont, h3, midX, y, 3);
        // The medal sprite is reused for all three rows with frames 0, 1 and 2, in the same order
        // as bars entries 0 to 2.
        medalSprite.setFrame(0);
        medalSprite.draw(graphics, midX - (sampleWidth >> 1) - (medalWidth >> 1), y);
        y += rowHeight;
        starSprite.draw(graphics, midX + (sampleWidth >> 1) + (starWidth >> 1), y);
        drawString(graphics, textFont, h5, midX, y, 3);
        medalSprite.setFrame(1);
        medalSprite.draw(graphics, midX - (sampleWidth >> 1) - (medalWidth >> 1), y);
        y += rowHeight;
        starSprite.draw(graphics, midX + (sampleWidth >> 1) + (starWidth >> 1), y);
        drawString(graphics, textFont, h6, midX, y, 3);
        medalSprite.setFrame(2);
        medalSprite.draw(graphics, midX - (sampleWidth >> 1) - (medalWidth >> 1), y);
    }

    /**
     * A lower gameType is better: it earns 3 stars at or below targetScore minus bar 0, 2 at or
     * below bar 1, 1 at or below bar 2, and 0 otherwise. For example, targetScore 100 with bars
     * 30, 20 and 10 gives limits 70, 80 and 90, so 75 earns 2. Unless keepStored is set, the
     * stored stars only ever rise, through max(rating, stored).
     */
    protected final void updateRating(boolean keepStored) {
        if (!ratingEnabled) {
            return;
        }
        byte stored = DeviceScreen.stars[DeviceScreen.level - 1][DeviceScreen.getColumn(DeviceScreen.selectedIndex)];
        int level = DeviceScreen.level - 1;
        int column = DeviceScreen.getColumn(DeviceScreen.selectedIndex);
        rating = 0;
        if (ratingEnabled) {
            if (gameType <= targetScore - bars[level][column][0]) {
                rating = 3;
            } else if (gameType <= targetScore - bars[level][column][1]) {
                rating = 2;
            } else if (gameType <= targetScore - bars[level][column][2]) {
                rating = 1;
            }
        }
        if (!keepStored) {
            DeviceScreen.stars[level][column] = (byte) Math.max(rating, stored);
        }
    }

    /**
     * Resets the flyer and the completion flag, and replaces all four flyer and message tweens
     * with fresh state. Replay goes to the slide path at state 0 and builds the panel. Otherwise,
     * with rating on, it goes to state 50. With rating off it goes to state 52 and the message
     * tween starts. It then stamps the time and runs one step: with rating on, the two calls move
     * it from 50 through 51 to 53, so the flash begins at once.
     */
    protected final void startResult(boolean replay) {
        if (!replay) {
            DeviceScreen.gameReseted = false;
        }
        flyerVisible = false;
        achievementDone = false;
        Object[] tween = new Object[2];
        ImageSprite.initState(tween);
        flyerTweenX = tween;
        Object[] tween1 = new Object[2];
        ImageSprite.initState(tween1);
        flyerTweenY = tween1;
        Object[] tween2 = new Object[2];
        ImageSprite.initState(tween2);
        messageTween = tween2;
        Object[] tween3 = new Object[2];
        ImageSprite.initState(tween3);
        messageTween2 = tween3;
        AchievementState = replay ? 0 : 50;
        if (replay) {
            prepareResults(true);
        } else if (ratingEnabled) {
            messageText = DeviceScreen.getString(64);
            stateStartTime = System.currentTimeMillis();
            updateResult(0);
        } else {
            // Rating is off here, so the celebration is skipped; state 52 waits two seconds and
            // then settles at 58.
            AchievementState = 52;
            messageText = DeviceScreen.getString(63);
            ImageSprite.setTarget(messageTween, screenMax, 16);
        }
        stateStartTime = System.currentTimeMillis();
        updateResult(0);
    }

    /**
     * The first call while a rated celebration runs (state 50 or higher but not 58) jumps to state
     * 56, so the final message shows at once, and returns false so the caller keeps waiting. Later
     * calls, or calls in any other case, hide the panel, show the corner number, move to state 100
     * and return true.
     */
    protected final boolean finishResult() {
        if (!achievementDone && AchievementState >= 50 && AchievementState != 58 && ratingEnabled) {
            AchievementState = 56;
            DeviceScreen.flush();
            achievementDone = true;
            flyerVisible = false;
            flashActive = false;
            return false;
        }
        resultVisible = false;
        showTimer();
        flyerVisible = false;
        AchievementState = 100;
        Object[] tween = new Object[2];
        ImageSprite.initState(tween);
        flyerTweenX = tween;
        Object[] tween1 = new Object[2];
        ImageSprite.initState(tween1);
        flyerTweenY = tween1;
        return true;
    }

    /**
     * Asks DeviceScreen for flag 14 unless the celebration has completed. After a completed
     * celebration it asks for flag 15, and also flag 23 when fewer than three stars were earned.
     * Any earlier request is flushed first.
     */
    protected final void playResultSound() {
        DeviceScreen.flush();
        if (AchievementState < 50 || !achievementDone) {
            DeviceScreen.setFlag(14, 3);
        }
        if (AchievementState >= 50 && achievementDone) {
            DeviceScreen.setFlag(15, 1);
            if (rating < 3) {
                DeviceScreen.setFlag(23, 3);
            }
        }
    }

    /**
     * Advances the result sequence by one tick and returns true only on the tick where a phase
     * ends: state 2 finishing its tween, or state 4 or 52 passing two seconds. States 3, 58 and
     * 100 do nothing, so a caller can keep calling it every frame.
     */
    protected final boolean updateResult(int delta) {
        switch (AchievementState) {
            case 0:
                // Places the camera 500 pixels plus one screen width left of where it was, so the
                // next states slide it back into view.
                savedCameraX = cameraX;
                AchievementState = 1;
                ImageSprite.setTarget(slideTween, DeviceScreen.width(), 32);
                ImageSprite.setActive(slideTween, true);
                slideStep = ImageSprite.getValue(slideTween, 1) - ImageSprite.getValue(slideTween, 0);
                cameraX = savedCameraX - 500 - DeviceScreen.width();
                lightX = cameraX - viewOffsetX + slideOffset;
                break;
            case 1:
                cameraX += slideStep;
                lightX = cameraX - viewOffsetX + slideOffset;
                // The light lead grows by 2 pixels per tick until it reaches a quarter of the
                // screen width.
                if (slideOffset < DeviceScreen.width() >> 2) {
                    slideOffset += 2;
                }
                // Once the camera is within one screen width of the saved spot, the tween takes
                // over and the results panel is built.
                if (cameraX >= savedCameraX - DeviceScreen.width()) {
                    AchievementState = 2;
                    ImageSprite.setActive(slideTween, false);
                    prepareResults(false);
                    showTimer();
                }
                break;
            case 2:
                // Camera position now comes straight from the tween, counted from one screen left
                // of the saved spot.
                cameraX = savedCameraX - DeviceScreen.width() + ImageSprite.getPosition(slideTween);
                lightX = cameraX - viewOffsetX + slideOffset;
                slideOffset += slideStep;
                if (ImageSprite.isFinished(slideTween)) {
                    AchievementState = 3;
                    return true;
                }
                break;
            case 4:
            case 52:
                // Both timed states end 2000 ms after stateStartTime and settle at 58.
                if ((int) (System.currentTimeMillis() - stateStartTime) > 2000) {
                    AchievementState = 58;
                    return true;
                }
                break;
            case 50:
                AchievementState = 51;
                stateStartTime = System.currentTimeMillis();
                break;
            case 51:
                // Starts the flash from zero and puts the light at the camera position plus
                // viewOffsetX.
                flashTime = 0;
                flashWidth = 0;
                flashInset = 0;
                AchievementState = 53;
                flyerVisible = false;
                lightX = cameraX + viewOffsetX;
                break;
            case 53:
                // Flash profile over 500 ms. From 0 to 250 the width grows linearly to 49 and the
                // inset to 9; from 250 to 300 both hold; from 300 to 500 they shrink back; past
                // 500 the time is clamped and both are zeroed. For example 125 gives width 24 and
                // inset 4, and 400 gives 100 * 49 / 200 = 24 and 4.
                if ((flashTime += delta) > 500) {
                    flashTime = 500;
                    flashInset = 0;
                    flashWidth = 0;
                } else if (flashTime < 250) {
                    flashWidth = flashTime * 49 / 250;
                    flashInset = flashTime * 9 / 250;
                } else if (flashTime < 300) {
                    flashWidth = 49;
                    flashInset = 9;
                } else {
                    flashWidth = (500 - flashTime) * 49 / 200;
                    flashInset = (500 - flashTime) * 9 / 200;
                }
                // The light walks 3 pixels per tick toward centerX + 30; the state changes only
                // after it has arrived and the flash has fully ended.
                if (lightX > centerX + 30) {
                    lightX -= 3;
                } else if (flashTime == 500) {
                    AchievementState = 54;
                    bannerX = DeviceScreen.width();
                    flashActive = false;
                }
                break;
            case 54:
                // Places the flyer at centerX, 22 pixels above viewHeight, shows it, and starts
                // the corner number blinking with blinkTime 1.
                bannerX -= DeviceScreen.width() >> 3;
                AchievementState = 56;
                flyerX = centerX;
                flyerY = viewHeight - 22;
                flyerVisible = true;
                blinkTime = 1;
                break;
            case 56:
                AchievementState = 57;
                // Picks one of four message strings by rating, which updateRating keeps between 0
                // and 3. Both message tweens then run over screenMax with two different second
                // arguments, 16 and 32.
                messageText = DeviceScreen.getString((new int[]{62, 67, 66, 65})[rating]);
                ImageSprite.setTarget(messageTween, screenMax, 16);
                ImageSprite.setTarget(messageTween2, screenMax, 32);
                // When finishResult forced the jump here, the message and flyer tweens are cleared
                // instead of left running.
                if (achievementDone) {
                    ImageSprite.clearActive(messageTween);
                    ImageSprite.clearActive(messageTween2);
                    ImageSprite.clearActive(flyerTweenX);
                }
                break;
            case 57:
                // Waits until the message tween has finished and the flyer tween is done, then
                // marks the celebration complete and requests the result flags.
                flyerVisible = !ImageSprite.isFinished(flyerTweenX);
                if (ImageSprite.isFinished(messageTween) && !flyerVisible) {
                    AchievementState = 58;
                    achievementDone = true;
                    playResultSound();
                }
                break;
            case 58:
                return false;
            case 100:
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Called twice per frame. The back pass (front false) draws the flyer in world space, offset
     * by cameraX and viewOffsetX. The front pass draws a centered divider and the message while
     * the message tween's active flag is set. Nothing is drawn once the sequence reaches state
     * 100.
     */
    public final void paintResult(Graphics graphics, boolean front) {
        if (AchievementState == 100) {
            return;
        }
        if (!front) {
            if (flyerVisible) {
                int x = flyerX;
                int y = flyerY;
                // Reads the same active flag the front pass uses; while the tween runs its
                // position replaces the fixed flyer spot.
                if (((boolean[]) flyerTweenX[0])[1]) {
                    x = ImageSprite.getPosition(flyerTweenX);
                    y = ImageSprite.getPosition(flyerTweenY);
                }
                if (flyerSprite != null) {
                    flyerSprite.draw(graphics, x - cameraX + viewOffsetX, y);
                }
            }
            return;
        }
        if (messageTween != null && ((boolean[]) messageTween[0])[1]) {
            DeviceScreen.drawDivider(graphics, DeviceScreen.height() >> 1);
            drawString(graphics, titleFont, messageText, DeviceScreen.width() >> 1, DeviceScreen.height() >> 1, 3);
        }
    }

    /**
     * Draws only during states 51 and 53: an outer bar flashWidth wide, centered on centerX in
     * world space, and an inner bar narrowed by flashInset on each side. For example width 49 with
     * inset 9 gives an inner bar 31 pixels wide. Both span the full viewHeight.
     */
    public final void paintFlash(Graphics graphics) {
        if (AchievementState == 51 || AchievementState == 53) {
            graphics.setColor(-1430524161);
            graphics.fillRect(centerX - (flashWidth >> 1) - cameraX + viewOffsetX, 0, flashWidth, viewHeight);
            graphics.setColor(-1711276033);
            graphics.fillRect(centerX - (flashWidth >> 1) + flashInset - cameraX + viewOffsetX, 0,
                    flashWidth - (flashInset << 1), viewHeight);
        }
    }

    public static void resetStateTime() {
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Advances a 48-bit linear congruential state with the multiplier and increment of
     * java.util.Random, keeps the upper 32 of those bits, and reduces them modulo 5. A zero seed
     * is replaced by the current time before stepping.
     */
    public static int nextRandom() {
        if (randomSeed == 0L) {
            randomSeed = System.currentTimeMillis();
        }
        // linear congruential step, 48-bit state
        return Math.abs((int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16)) % 5;
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not count: (0,0,10,10) and
     * (10,0,5,5) fail because 10 < 10 is false.
     */
    public static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (x2 < x1 + width1 && x2 + width2 > x1 && y2 < y1 + height1 && y2 + height2 > y1) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new array one longer; the input is left unchanged.
     */
    public static int[] append(int[] values, int value) {
        int[] result = new int[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    public static void drawString(Graphics graphics, Object[] font, String text, int x, int y, int anchor) {
        // anchor bit 2 means vertical center: convert to top with half a line offset
        if ((anchor & 2) != 0) {
            // For example anchor 3 (both centers) becomes 17 (horizontal center with top), and y
            // moves up half a font height.
            anchor = anchor & ~2 | 0x10;
            y -= ImageSprite.fontHeight(font) >> 1;
        }
        ImageSprite.drawText(font, graphics, text, x, y, anchor);
    }

    /**
     * Wraps the single id in a one-element frame list and registers the sprite so releaseResources
     * can free it later.
     */
    protected static ImageSprite createSprite(int id, boolean flag) {
        int[] ids = {id};
        ImageSprite sprite = new ImageSprite(ImageSprite.loadFrames(ids), flag);
        if (sprites == null) {
            sprites = new Vector();
        }
        sprites.addElement(sprite);
        return sprite;
    }

    /**
     * For example a 320 pixel high screen gives 22, unless the soft key bar is taller.
     */
    public static int groundHeight() {
        return Math.max(DeviceScreen.height() * 7 / 100, DeviceScreen.softKeyHeight());
    }

    public static void resetBackground() {
        backgroundOffset = 0;
        if (platformType != 2) {
            DeviceScreen.height();
            DeviceScreen.height();
            DeviceScreen.width();
        }
    }

    public static void setBackgroundOffset(int offset) {
        backgroundOffset = offset;
    }

    /**
     * The plain mode fills the screen and shifts drawing up by backgroundOffset. It paints a
     * gradient over the sky area and a second gradient over the bottom strip of groundHeight
     * pixels. It then sets the vertical translation back to zero, not to any earlier value.
     * Otherwise the shared DeviceScreen.bg draws itself.
     */
    public static void paintBackground(Graphics graphics, boolean plain) {
        if (plain) {
            graphics.setColor(162303);
            graphics.fillRect(0, 0, DeviceScreen.width(), DeviceScreen.height());
            graphics.translate(0, -backgroundOffset);
            fillGradient(graphics, 0, 0, DeviceScreen.width(), DeviceScreen.height() - groundHeight(), 162303, 10218495, 3);
            fillGradient(graphics, 0, DeviceScreen.height() - groundHeight(), DeviceScreen.width(), groundHeight(), 4555291,
                    8247359, 3);
            graphics.translate(0, -graphics.getTranslateY());
            return;
        }
        DeviceScreen.bg.draw(graphics, false);
    }

    /**
     * Allocates the slots every other list function casts: 13 holds 8 flags, 14 holds 47 ints of
     * state, 0 is the two-int result and 1 holds the two key ids. It must run before setupList.
     */
    public static void createList(Object[] list) {
        list[13] = new boolean[8];
        list[14] = new int[47];
        list[0] = new int[2];
        list[1] = new int[2];
        int[] defaultKeys = {-1, -1};
    }

    /**
     * List type 0 is a menu of selectable rows; type 1 is wrapped text that scrolls by line.
     * Per-item arrays are sized here by count: slot 2 item types, 18 raw text, 15 laid-out lines,
     * 8 ids returned on activation, 7 per-item flags where 1 blocks activation. State slot 40 is
     * the selection (-1 for none), slot 0 the scroll offset, 39 the item alignment and 28 the
     * title alignment. Slot 27 keeps the count, and slots 19 to 21 the screen width, height and
     * soft key height.
     */
    public static final void setupList(Object[] list, int type, int count, int align) {
        ((int[]) list[14])[22] = type;
        ((int[]) list[14])[40] = -1;
        ((int[]) list[14])[0] = 0;
        scrollDirection = 0;
        ((int[]) list[14])[39] = align;
        ((int[]) list[14])[1] = 0;
        ((int[]) list[14])[28] = align;
        // -1 marks an empty item; isSelectable rejects it and paintList never draws text for it.
        list[2] = new int[count];
        for (int item = 0; item < count; item++) {
            ((int[]) list[2])[item] = -1;
        }
        list[18] = new String[count];
        list[15] = new String[count][];
        list[8] = new int[count];
        list[7] = new int[count];
        ((int[]) list[14])[27] = count;
        ((int[]) list[14])[30] = 1;
        ((boolean[]) list[13])[6] = false;
        ((int[]) list[14])[44] = 1;
        ((int[]) list[1])[0] = -1;
        ((int[]) list[1])[1] = -1;
        // Each list starts with the three shared black font sets and style 2; callers may replace
        // both afterward.
        setListFonts(list, SMALL_FONT_SET_BLACK, MEDIUM_FONT_SET_BLACK, BIG_FONT_SET_BLACK);
        setListStyle(list, 2);
        ((int[]) list[14])[19] = DeviceScreen.width();
        ((int[]) list[14])[20] = DeviceScreen.height();
        ((int[]) list[14])[21] = DeviceScreen.softKeyHeight();
    }

    /**
     * Flag slots: 0 draws a gradient background from colors 14 to 15; 1 draws a border; 2
     * stretches the title across the screen; 3 lets the title keep its own area above the box; 4
     * lets layoutList reserve arrow space even when everything fits. Slot 16 is the highlight
     * color. An unknown style changes no colors or flags but still recomputes padding and records
     * the style number.
     */
    public static final void setListStyle(Object[] list, int style) {
        switch (style) {
            case 1:
                ((boolean[]) list[13])[0] = true;
                ((int[]) list[14])[14] = 16777215;
                ((int[]) list[14])[15] = 16777215;
                ((boolean[]) list[13])[2] = false;
                ((boolean[]) list[13])[3] = false;
                ((int[]) list[14])[16] = 9486550;
                ((boolean[]) list[13])[1] = false;
                ((boolean[]) list[13])[4] = true;
                break;
            case 2:
                ((boolean[]) list[13])[0] = false;
                ((boolean[]) list[13])[2] = true;
                ((int[]) list[14])[16] = 16776960;
                ((boolean[]) list[13])[1] = false;
                ((boolean[]) list[13])[4] = true;
                break;
            case 3:
                ((boolean[]) list[13])[0] = true;
                ((int[]) list[14])[14] = 13434828;
                ((int[]) list[14])[15] = 10092441;
                ((boolean[]) list[13])[2] = false;
                ((boolean[]) list[13])[3] = true;
                ((int[]) list[14])[16] = 16776960;
                ((boolean[]) list[13])[1] = false;
                ((boolean[]) list[13])[4] = true;
                break;
            case 4:
                ((boolean[]) list[13])[0] = true;
                ((int[]) list[14])[14] = 13434828;
                ((int[]) list[14])[15] = 10092441;
                ((boolean[]) list[13])[2] = true;
                ((boolean[]) list[13])[3] = true;
                ((int[]) list[14])[16] = 16776960;
                ((boolean[]) list[13])[1] = true;
                ((boolean[]) list[13])[4] = false;
                break;
            case 5:
                ((boolean[]) list[13])[0] = true;
                ((int[]) list[14])[14] = 13434828;
                ((int[]) list[14])[15] = 10092441;
                ((boolean[]) list[13])[2] = false;
                ((boolean[]) list[13])[3] = true;
                ((int[]) list[14])[16] = 16776960;
                ((boolean[]) list[13])[1] = true;
                ((boolean[]) list[13])[4] = false;
                break;
            default:
                break;
        }
        // Padding slots 17 (left inset) and 18 (top inset) are 1 with a border and 0 without;
        // layoutList and paintList add them to positions.
        if (((boolean[]) list[13])[1]) {
            ((int[]) list[14])[17] = 1;
            ((int[]) list[14])[18] = 1;
        } else {
            ((int[]) list[14])[17] = 0;
            ((int[]) list[14])[18] = 0;
        }
        ((int[]) list[14])[13] = style;
    }

    /**
     * The title flag is set when either text or an image is given, but only the text is kept in
     * slot 19 for layoutList to measure.
     */
    public static final void setListTitle(Object[] list, String title, Image image, int align) {
        ((boolean[]) list[13])[6] = title != null || image != null;
        list[19] = title;
        ((int[]) list[14])[28] = align;
    }

    /**
     * An occupied slot is cleared first so its old lines and options cannot survive. The new text
     * is only measured and wrapped at the next layoutList.
     */
    public static final void setListItem(Object[] list, int index, int type, String text, int id) {
        if (((int[]) list[2])[index] != -1) {
            removeListItem(list, index);
        }
        ((int[]) list[2])[index] = type;
        ((int[]) list[8])[index] = id;
        ((String[]) list[18])[index] = text;
    }

    /**
     * If the removed item was selected, the selection moves to the next selectable item. When that
     * search wraps round to a lower index, the previous selectable item is used instead. Then the
     * text, lines and options (slot 16, when present) are dropped and the item becomes empty.
     */
    private static void removeListItem(Object[] list, int index) {
        if (((int[]) list[2])[index] != -1 && ((int[]) list[14])[40] == index) {
            ((int[]) list[14])[40] = nextSelectable(list, index);
            if (((int[]) list[14])[40] < index) {
                ((int[]) list[14])[40] = prevSelectable(list, index);
            }
        }
        ((String[]) list[18])[index] = null;
        ((String[][]) list[15])[index] = null;
        ((int[]) list[2])[index] = -1;
        if (list[16] != null) {
            ((String[][]) list[16])[index] = null;
        }
    }

    /**
     * A null font leaves that role unchanged. Heights are cached in state slots 10 (title), 11
     * (text) and 12 (rows) because layout and painting read them often.
     */
    public static final void setListFonts(Object[] list, Object[] headerFont, Object[] bodyFont, Object[] optionFont) {
        if (headerFont != null) {
            list[20] = headerFont;
            ((int[]) list[14])[10] = ImageSprite.fontHeight(headerFont);
        }
        if (bodyFont != null) {
            list[21] = bodyFont;
            ((int[]) list[14])[11] = ImageSprite.fontHeight(bodyFont);
        }
        if (optionFont != null) {
            list[22] = optionFont;
            ((int[]) list[14])[12] = ImageSprite.fontHeight(optionFont);
        }
    }

    /**
     * Computes title geometry and the content top (slot 36), the view height (38) and per-item
     * rectangles in slot 3 as four ints each: x, y, width, height. It also computes the total
     * content height (2) and whether scroll arrows are needed, then fixes the selection. With
     * keepText the raw text is kept and the method returns before touching the selection, so it
     * can serve as a measuring pass.
     */
    public static final void layoutList(Object[] list, int width, int height, boolean keepText) {
        if (((boolean[]) list[13])[1]) {
            // Removes 4 pixels per side for the border, matching the 4 pixel shift in paintList.
            width -= 8;
            height -= 8;
        }
        ((int[]) list[14])[25] = width;
        ((int[]) list[14])[26] = height;
        ((int[]) list[14])[35] = ((int[]) list[14])[17];
        ((int[]) list[14])[37] = width - (((int[]) list[14])[17] << 1);
        // Title height is the title font height plus 6, or the title sprite height plus 6 when
        // that is larger.
        if (((boolean[]) list[13])[6]) {
            ((int[]) list[14])[33] = Math.max(((int[]) list[14])[10], 0) + 6;
            if (DeviceScreen.titleSprite != null) {
                ((int[]) list[14])[33] = Math.max(((int[]) list[14])[33], DeviceScreen.titleSprite.getHeight() + 6);
            }
            int titleWidth = 0;
            // A full-width title is measured against the screen width, otherwise against the list
            // width.
            int areaWidth = ((boolean[]) list[13])[2] ? ((int[]) list[14])[19] : ((int[]) list[14])[25];
            if (list[19] != null) {
                list[17] = new String[]{(String) list[19]};
            }
            int maxWidth = 0;
            boolean hasTitle = false;
            if (list[17] != null) {
                for (int line = 0; line < ((String[]) list[17]).length; line++) {
                    String text = ((String[]) list[17])[line];
                    maxWidth = Math.max(maxWidth, ImageSprite.textWidth((Object[]) list[20], text));
                }
                hasTitle = true;
                // Dropping the raw title makes later layouts reuse the measured line array in slot
                // 17.
                if (!keepText) {
                    list[19] = null;
                }
            }
            if (hasTitle) {
                ((int[]) list[14])[34] = Math.min(maxWidth, areaWidth - 6) + 6;
                titleWidth = ((int[]) list[14])[34];
            } else {
                ((int[]) list[14])[34] = 0;
            }
            ((int[]) list[14])[32] = 0;
            // With alignment bit 1 the title is centered: an area of 240 with a title of 100 gives
            // an x of 70.
            if ((((int[]) list[14])[28] & 1) != 0) {
                ((int[]) list[14])[32] = areaWidth - titleWidth >> 1;
            }
        } else {
            ((int[]) list[14])[33] = 0;
        }
        // Content starts below the title, plus the top inset when the title spans the screen;
        // without a title only the inset applies.
        int top;
        if (((boolean[]) list[13])[6]) {
            top = ((int[]) list[14])[33];
            if (((boolean[]) list[13])[2]) {
                top += ((int[]) list[14])[18];
            }
        } else {
            top = ((int[]) list[14])[18];
        }
        ((int[]) list[14])[36] = top;
        int maxBottom = ((int[]) list[14])[20] - ((int[]) list[14])[21];
        // Slot 24 is written by setListBounds after this method returns, so here it holds the
        // value from any earlier call, 0 on the first.
        int bottom = ((int[]) list[14])[24] + ((int[]) list[14])[26];
        // The plain height is the room without arrows; the scroll height below also subtracts both
        // arrow heights.
        int plainHeight = Math.min(bottom - ((int[]) list[14])[36] - ((int[]) list[14])[18],
                maxBottom - ((int[]) list[14])[36]);
        int scrollHeight = Math.min(bottom - ((int[]) list[14])[18] - arrowBottomHeight, maxBottom)
                - ((int[]) list[14])[36] - arrowTopHeight;
        // Only menus can hold the inline controls, item types 4 and 5; their current value and
        // option count come from slots 11 and 12, which the caller must have filled.
        boolean hasControls = false;
        if (((int[]) list[14])[22] == 0) {
            for (int item = 0; item < ((int[]) list[14])[27]; item++) {
                hasControls |= ((int[]) list[2])[item] == 4 || ((int[]) list[2])[item] == 5;
            }
        }
        list[3] = new int[((int[]) list[14])[27] << 2];
        list[6] = new int[((int[]) list[14])[27]];
        list[5] = new int[((int[]) list[14])[27]];
        if (((int[]) list[14])[22] == 1) {
            list[4] = new int[((int[]) list[14])[27]];
        }
        if (hasControls) {
            list[10] = new int[((int[]) list[14])[27]];
            list[9] = new int[((int[]) list[14])[27]];
        }
        // Menu rows share one height: the row font height plus 6.
        if (((int[]) list[14])[22] == 0) {
            ((int[]) list[14])[42] = Math.max(0, ((int[]) list[14])[12] + 6);
        }
        for (int item = 0; item < ((int[]) list[14])[27]; item++) {
            ((int[]) list[6])[item] = 0;
            int itemWidth = 0;
            // An option item reserves room for its widest option text plus 6.
            if (((int[]) list[2])[item] == 5) {
                ((int[]) list[10])[item] = 0;
                int optionWidth = 0;
                if (((String[][]) list[16])[item] != null) {
                    for (int option = 0; option < ((String[][]) list[16])[item].length; option++) {
                        String text;
                        if ((text = ((String[][]) list[16])[item][option]) != null) {
                            optionWidth = Math.max(optionWidth, ImageSprite.textWidth((Object[]) list[22], text));
                        }
                    }
                    optionWidth += 6;
                }
                ((int[]) list[9])[item] = optionWidth;
                itemWidth = optionWidth;
            }
            if (((int[]) list[2])[item] == 4) {
                // Room for count - 1 bars at 5 pixel pitch plus margins; for example a count of 6
                // gives 4 + 20 + 6 = 30.
                int barWidth = 4 + (((int[]) list[12])[item] - 2) * 5 + 6;
                ((int[]) list[10])[item] = barWidth;
                ((int[]) list[9])[item] = 0;
                itemWidth += barWidth;
            }
            if (((int[]) list[14])[22] == 1) {
                ((int[]) list[4])[item] = 0;
            }
            // Stored lines are reused when the raw text was already consumed by an earlier layout.
            // A menu keeps its text on one line. Text lists wrap it to the inner width minus 6 and
            // minus any control width, after pointing CURRENT_FONT_SET at the body font.
            String[] lines = ((String[][]) list[15])[item];
            String text;
            if ((text = ((String[]) list[18])[item]) != null) {
                if (((int[]) list[14])[22] == 0) {
                    lines = new String[]{text};
                } else {
                    int wrapWidth = ((int[]) list[14])[37] - 6 - itemWidth;
                    CURRENT_FONT_SET = ((int[]) list[14])[22] == 0 ? (Object[]) list[22] : (Object[]) list[21];
                    lines = wrapText(text, wrapWidth, 0, 0, true);
                }
            }
            int itemHeight;
            if (lines != null) {
                int textWidth = 0;
                for (int line = 0; line < lines.length; line++) {
                    String lineText = lines[line];
                    int lineWidth;
                    if (((int[]) list[14])[22] == 0) {
                        lineWidth = ImageSprite.textWidth((Object[]) list[22], lineText);
                    } else {
                        lineWidth = ImageSprite.textWidth((Object[]) list[21], lineText);
                    }
                    textWidth = Math.max(textWidth, lineWidth);
                }
                ((int[]) list[5])[item] = Math.min(textWidth, ((int[]) list[14])[37] - itemWidth - 6) + 6;
                // The measured text is capped at the space left beside any control and padded by
                // 6, then added to the item's width.
                itemWidth += ((int[]) list[5])[item];
                int textHeight;
                // Text items are one line height plus 3 per line; for example a 12 pixel font and
                // 3 lines give 45.
                if (((int[]) list[14])[22] == 0) {
                    textHeight = ((int[]) list[14])[12] + 6;
                } else {
                    textHeight = ((int[]) list[14])[11] * lines.length + 3 * lines.length;
                }
                itemHeight = Math.max(0, textHeight);
                if (!keepText) {
                    ((String[]) list[18])[item] = null;
                }
                ((String[][]) list[15])[item] = lines;
            } else {
                itemHeight = 0;
            }
            // Controls stretch to the full inner width on a final layout, so their right-aligned
            // values line up.
            if (!keepText && (((int[]) list[2])[item] == 5 || ((int[]) list[2])[item] == 4)) {
                itemWidth = ((int[]) list[14])[37];
            }
            // Any non-empty menu row takes the shared row height, whatever its own text height.
            if (((int[]) list[14])[22] == 0 && itemHeight > 0) {
                itemHeight = ((int[]) list[14])[42];
            }
            ((int[]) list[3])[(item << 2) + 2] = itemWidth;
            ((int[]) list[3])[(item << 2) + 3] = itemHeight;
        }
        // Alignment bit 1 centers each item in the inner width.
        for (int item = 0; item < ((int[]) list[14])[27]; item++) {
            if ((((int[]) list[14])[39] & 1) != 0) {
                ((int[]) list[3])[item << 2] = ((int[]) list[14])[37] - ((int[]) list[3])[(item << 2) + 2] >> 1;
            }
        }
        // second pass reserves room for the scroll arrows when the items do not fit
        boolean scrolling = false;
        // The first pass assumes no arrows. It repeats with arrows when the content is taller than
        // the view, or when style flag 4 allows arrows and the arrowed view still holds at least
        // three rows or lines. The second pass always clears the flag, so the loop runs at most
        // twice.
        do {
            if (scrolling) {
                ((int[]) list[14])[36] = top + arrowTopHeight;
                ((int[]) list[14])[38] = scrollHeight;
                // A menu view keeps only whole rows and centers the slack: with a view of 100 and
                // rows of 30 it uses 90 and moves the top down by 5. The arrow centers are then
                // placed in the strips just above and below the view.
                int used = 0;
                if (((int[]) list[14])[22] == 0) {
                    for (int item = 0; item < ((int[]) list[14])[27]; item++) {
                        int itemHeight = ((int[]) list[3])[(item << 2) + 3];
                        if (used + itemHeight < ((int[]) list[14])[38]) {
                            used += itemHeight;
                        }
                    }
                    ((int[]) list[14])[36] = ((int[]) list[14])[36] + (((int[]) list[14])[38] - used >> 1);
                    ((int[]) list[14])[38] = used;
                }
                ((int[]) list[14])[3] = ((int[]) list[14])[25] >> 1;
                ((int[]) list[14])[4] = ((int[]) list[14])[36] - arrowTopHeight + (arrowTopHeight >> 1);
                ((int[]) list[14])[5] = ((int[]) list[14])[36] + ((int[]) list[14])[38] + (arrowBottomHeight >> 1);
            } else {
                ((int[]) list[14])[38] = plainHeight;
            }
            // Text views lose 3 pixels at each edge. On a final layout they shrink to whole lines
            // and center the remainder: a height of 100 with 15 pixel lines keeps 90 and moves the
            // top down by 5.
            if (((int[]) list[14])[22] == 1) {
                ((int[]) list[14])[36] = ((int[]) list[14])[36] + 3;
                ((int[]) list[14])[38] = ((int[]) list[14])[38] - 6;
                if (!keepText) {
                    int lineHeight = ((int[]) list[14])[11] + 3;
                    ((int[]) list[14])[36] = ((int[]) list[14])[36] + (((int[]) list[14])[38] % lineHeight >> 1);
                    ((int[]) list[14])[38] = ((int[]) list[14])[38] / lineHeight * lineHeight;
                }
            }
            int y = 0;
            for (int item = 0; item < ((int[]) list[14])[27]; item++) {
                ((int[]) list[3])[(item << 2) + 1] = y;
                y += ((int[]) list[3])[(item << 2) + 3];
                // In text lists each item's end is rounded up to a whole line, so the next item
                // starts on a line boundary: with 15 pixel lines an end of 40 becomes 45.
                if (((int[]) list[14])[22] == 1 && y != 0) {
                    y = ((y - 1) / (((int[]) list[14])[11] + 3) + 1) * (((int[]) list[14])[11] + 3);
                }
            }
            // The total content height is the end of the last item; with no items the old value
            // stays.
            if (((int[]) list[14])[27] > 0) {
                ((int[]) list[14])[2] = ((int[]) list[3])[(((int[]) list[14])[27] - 1 << 2) + 1]
                        + ((int[]) list[3])[(((int[]) list[14])[27] - 1 << 2) + 3];
            }
            if (scrolling) {
                scrolling = false;
            } else if (((int[]) list[14])[2] > ((int[]) list[14])[38]) {
                scrolling = true;
            } else if (!keepText && ((boolean[]) list[13])[4]) {
                if (((int[]) list[14])[22] == 0 && scrollHeight / ((int[]) list[14])[42] >= 3) {
                    scrolling = true;
                } else if (((int[]) list[14])[22] == 1 && scrollHeight / (((int[]) list[14])[11] + 3) >= 3) {
                    scrolling = true;
                }
            }
        } while (scrolling);
        if (keepText) {
            return;
        }
        // Number of whole menu rows that fit, used by selectListItem to center the selection.
        if (((int[]) list[14])[22] == 0) {
            ((int[]) list[14])[41] = ((int[]) list[14])[38] / ((int[]) list[14])[42];
        }
        // No selection becomes item 0, then a step forward and back settles on a selectable item:
        // with items 0 and 1 both selectable, next(0) is 1 and prev(1) is 0. The scroll offset is
        // then reset and recomputed for that item.
        if (((int[]) list[14])[40] == -1) {
            ((int[]) list[14])[40] = 0;
        }
        ((int[]) list[14])[40] = nextSelectable(list, ((int[]) list[14])[40]);
        if (((int[]) list[14])[40] != -1) {
            ((int[]) list[14])[40] = prevSelectable(list, ((int[]) list[14])[40]);
        }
        ((int[]) list[14])[0] = 0;
        if (((int[]) list[14])[40] != -1) {
            selectListItem(list, ((int[]) list[14])[40]);
        }
    }

    /**
     * Lays the list out at the given size, then stores the position that the two-argument
     * paintList uses.
     */
    public static final void setListBounds(Object[] list, int x, int y, int width, int height) {
        layoutList(list, width, height, false);
        ((int[]) list[14])[23] = x;
        ((int[]) list[14])[24] = y;
    }

    /**
     * Requests the key flags, stops scrolling, restarts the title marquee and the blink clock, and
     * puts both arrows back to animation 0.
     */
    public static final void activateList(Object[] list) {
        playSelectSound(list);
        scrollDirection = 0;
        ((int[]) list[14])[31] = 0;
        ((int[]) list[14])[46] = 0;
        arrowUp.setAnimation(0, -1);
        arrowDown.setAnimation(0, -1);
    }

    /**
     * Runs once per frame. It advances the blink clock, keeping 28 bits so the value stays
     * non-negative, and applies continuous scrolling. It steps the marquees and arrow animations,
     * and returns the pending result pair once: [0 or 1, item id or key code]. Otherwise it
     * returns null.
     */
    public static final int[] updateList(Object[] list, int delta) {
        ((int[]) list[14])[46] = ((int[]) list[14])[46] + delta;
        ((int[]) list[14])[46] = ((int[]) list[14])[46] & 0xfffffff;
        if (scrollDirection != 0 && ((int[]) list[14])[2] > ((int[]) list[14])[38]) {
            ((int[]) list[14])[1] = ((int[]) list[14])[1] + delta;
            // Scrolling moves one line every 300 ms, and leftover milliseconds carry over. With 15
            // pixel lines and 50 ms stored, step is 2 and 10 ms remain.
            int step = ((int[]) list[14])[1] * (((int[]) list[14])[11] + 3) / 300;
            ((int[]) list[14])[1] = ((int[]) list[14])[1] - step * 300 / (((int[]) list[14])[11] + 3);
            if (scrollDirection == 2) {
                ((int[]) list[14])[0] = ((int[]) list[14])[0] - step;
            } else if (scrollDirection == 1) {
                ((int[]) list[14])[0] = ((int[]) list[14])[0] + step;
            }
            // Release handshake with listKey: a release that arrives before any scroll tick sets
            // slot 6 to 2, so this tick still scrolls once and then stops. The offset is then
            // clamped between 0 and the content height minus the view height.
            if (((int[]) list[14])[6] == 2) {
                scrollDirection = 0;
            } else {
                ((int[]) list[14])[6] = 1;
            }
            ((int[]) list[14])[0] = Math.max(((int[]) list[14])[0], 0);
            ((int[]) list[14])[0] = Math.min(((int[]) list[14])[0], ((int[]) list[14])[2] - ((int[]) list[14])[38]);
        }
        // The title and the selected item share marquee working slots 7 to 9: each copies its own
        // saved slots in (29 to 31 for the title, 43 to 45 for the item), runs updateMarquee, and
        // copies them back.
        if (((boolean[]) list[13])[6]) {
            String[] title = null;
            if (list[17] != null) {
                title = (String[]) list[17];
            }
            if (title != null) {
                ((int[]) list[14])[9] = ((int[]) list[14])[31];
                ((int[]) list[14])[7] = ((int[]) list[14])[29];
                ((int[]) list[14])[8] = ((int[]) list[14])[30];
                updateMarquee(list, delta, ImageSprite.textWidth((Object[]) list[20], title[0]), ((int[]) list[14])[34] - 6);
                ((int[]) list[14])[29] = ((int[]) list[14])[7];
                ((int[]) list[14])[30] = ((int[]) list[14])[8];
                ((int[]) list[14])[31] = ((int[]) list[14])[9];
            }
        }
        for (int item = 0; item < ((int[]) list[14])[27]; item++) {
            if (item == ((int[]) list[14])[40] && ((String[][]) list[15])[item] != null) {
                ((int[]) list[14])[9] = ((int[]) list[14])[45];
                String[] lines;
                if ((lines = ((String[][]) list[15])[item]) != null) {
                    ((int[]) list[14])[7] = ((int[]) list[14])[43];
                    ((int[]) list[14])[8] = ((int[]) list[14])[44];
                    updateMarquee(list, delta, ImageSprite.textWidth((Object[]) list[22], lines[0]),
                            ((int[]) list[5])[item] - 6);
                    ((int[]) list[14])[43] = ((int[]) list[14])[7];
                    ((int[]) list[14])[44] = ((int[]) list[14])[8];
                }
                ((int[]) list[14])[45] = ((int[]) list[14])[9];
            }
        }
        arrowUp.update(delta);
        arrowDown.update(delta);
        // In text lists each arrow plays animation 2 while scrolling its way. In menus the
        // one-shot animation 1 started by listKey falls back to 0 when it ends.
        if (((int[]) list[14])[22] == 1) {
            int upAnimation;
            if ((upAnimation = scrollDirection == 2 ? 2 : 0) != arrowUp.getAnimation()) {
                arrowUp.setAnimation(upAnimation, -1);
            }
            int downAnimation;
            if ((downAnimation = scrollDirection == 1 ? 2 : 0) != arrowDown.getAnimation()) {
                arrowDown.setAnimation(downAnimation, -1);
            }
        } else {
            if (arrowUp.isAnimationDone()) {
                arrowUp.setAnimation(0, -1);
            }
            if (arrowDown.isAnimationDone()) {
                arrowDown.setAnimation(0, -1);
            }
        }
        // Reading the result clears the pending flag, which also reopens listKey, because it
        // ignores keys while a result waits.
        if (((boolean[]) list[13])[5]) {
            ((boolean[]) list[13])[5] = false;
            return (int[]) list[0];
        }
        return null;
    }

    /**
     * Paints the title, the optional gradient box and border, the visible items clipped to the
     * view, and the scroll arrows. The caller's clip is restored at the end.
     */
    public static final void paintList(Object[] list, Graphics graphics, int x, int y) {
        if (((boolean[]) list[13])[1]) {
            x += 4;
            y += 4;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int titleX = 0;
        int titleY = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        int boxX = x;
        int boxY = y;
        int boxWidth = ((int[]) list[14])[25];
        int boxHeight = ((int[]) list[14])[26];
        // A full-width title area starts at the screen origin; otherwise it sits at the list
        // position with the list width.
        if (((boolean[]) list[13])[6]) {
            if (((boolean[]) list[13])[2]) {
                titleX = 0;
                titleY = 0;
                titleWidth = ((int[]) list[14])[19];
            } else {
                titleX = x;
                titleY = y;
                titleWidth = ((int[]) list[14])[25];
            }
            titleHeight = ((int[]) list[14])[33];
        }
        // With style flag 3 the box begins below the title, so the gradient does not cover it.
        if (((boolean[]) list[13])[6] && ((boolean[]) list[13])[3]) {
            graphics.setClip(titleX, titleY, titleWidth, titleHeight);
            boxY += titleHeight;
            boxHeight -= titleHeight;
        }
        if (((boolean[]) list[13])[0]) {
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            fillGradient(graphics, boxX, boxY, boxWidth, boxHeight, ((int[]) list[14])[14], ((int[]) list[14])[15], 3);
        }
        // The border wraps the title too when the title is not full width. It is four nested
        // rectangles: offsets 0, 1 and 3 in one color and offset 2 in the background color from
        // slot 14.
        if (((boolean[]) list[13])[1]) {
            if (!((boolean[]) list[13])[2] && ((boolean[]) list[13])[3]) {
                boxY -= titleHeight;
                boxHeight += titleHeight;
            }
            boxX -= 4;
            boxY -= 4;
            boxWidth += 8;
            boxHeight += 8;
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipWidth = graphics.getClipWidth();
            int oldClipHeight = graphics.getClipHeight();
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(255);
            graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
            graphics.drawRect(boxX + 3, boxY + 3, boxWidth - 7, boxHeight - 7);
            graphics.setColor(((int[]) list[14])[14]);
            graphics.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
            graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
        int contentY = y;
        // When a title sprite exists it is drawn centered at the top of the screen. The title text
        // then starts at y 0 with the title font height, shifted right by the centering offset
        // from slot 32.
        if (((boolean[]) list[13])[6]) {
            int textX = titleX + ((int[]) list[14])[32];
            graphics.setClip(textX, titleY, titleWidth, ((int[]) list[14])[33]);
            int textHeight = titleHeight;
            int textY = titleY;
            if (DeviceScreen.titleSprite != null) {
                graphics.setClip(0, 0, DeviceScreen.width(), DeviceScreen.height());
                DeviceScreen.titleSprite.draw(graphics, DeviceScreen.width() >> 1, 0);
            }
            int textWidth = ((int[]) list[14])[34];
            if (DeviceScreen.titleSprite != null) {
                textY = 0;
                textHeight = ImageSprite.fontHeight(titleFont);
            }
            paintItemText(list, graphics, -2, textX, textY, textWidth, textHeight);
            contentY += ((int[]) list[14])[33];
        }
        graphics.setClip(x, contentY, ((int[]) list[14])[25], ((int[]) list[14])[26] - ((int[]) list[14])[33]);
        // With alignment bit 2, content shorter than the view is centered vertically: a view of
        // 100 with content of 60 moves down by 20.
        if ((((int[]) list[14])[39] & 2) != 0 && ((int[]) list[14])[2] < ((int[]) list[14])[38]) {
            y += ((int[]) list[14])[38] - ((int[]) list[14])[2] >> 1;
        }
        // Menus draw only rows that fit wholly inside the view, since the offset moves in whole
        // rows. Text lists draw any item that overlaps the view and let the clip cut partial
        // lines.
        if (((int[]) list[14])[22] == 0) {
            for (int item = 0; item < ((int[]) list[14])[27]; item++) {
                int itemX = x + ((int[]) list[14])[35] + ((int[]) list[3])[item << 2];
                int itemY = ((int[]) list[3])[(item << 2) + 1] - ((int[]) list[14])[0];
                int itemWidth = ((int[]) list[3])[(item << 2) + 2];
                int itemHeight = ((int[]) list[3])[(item << 2) + 3];
                if (itemY >= 0 && itemY + itemHeight <= ((int[]) list[14])[38]) {
                    int drawY = itemY + (y + ((int[]) list[14])[36]);
                    graphics.setClip(x + ((int[]) list[14])[35], y + ((int[]) list[14])[36], ((int[]) list[14])[37],
                            ((int[]) list[14])[38]);
                    paintListItem(list, graphics, item, itemX, drawY, itemWidth, itemHeight, x);
                }
            }
        } else if (((int[]) list[14])[22] == 1) {
            for (int item = 0; item < ((int[]) list[14])[27]; item++) {
                int itemX = ((int[]) list[14])[35] + ((int[]) list[3])[item << 2];
                int itemY = ((int[]) list[14])[36] + ((int[]) list[3])[(item << 2) + 1] - ((int[]) list[14])[0];
                int itemWidth = ((int[]) list[3])[(item << 2) + 2];
                int itemHeight = ((int[]) list[3])[(item << 2) + 3];
                if (itemY + itemHeight >= ((int[]) list[14])[36]
                        && itemY < ((int[]) list[14])[36] + ((int[]) list[14])[38]) {
                    graphics.setClip(x + ((int[]) list[14])[35], y + ((int[]) list[14])[36], ((int[]) list[14])[37],
                            ((int[]) list[14])[38]);
                    paintListItem(list, graphics, item, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        }
        // An arrow shows while content lies beyond that edge or while its press animation 1 plays.
        // Flag 7 hides the down arrow when the slot after the selection is empty.
        boolean canScrollUp = ((int[]) list[14])[0] > 0;
        boolean canScrollDown = ((int[]) list[14])[0] + ((int[]) list[14])[38] < ((int[]) list[14])[2];
        boolean showUp = canScrollUp | arrowUp.getAnimation() == 1;
        boolean showDown = canScrollDown | arrowDown.getAnimation() == 1;
        if (((boolean[]) list[13])[7] && ((int[]) list[14])[40] + 1 < ((int[]) list[2]).length
                && ((int[]) list[2])[((int[]) list[14])[40] + 1] == -1) {
            showDown = false;
        }
        if (showUp) {
            int arrowX = x + ((int[]) list[14])[3];
            int arrowY = y + ((int[]) list[14])[4];
            int left = arrowX - (arrowUp.getWidth() >> 1);
            int top = arrowY - (arrowUp.getHeight() >> 1);
            // The caller's clip is restored first, so arrows drawn outside the content view are
            // not cut off.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            arrowUp.draw(graphics, left + arrowUp.getOffsetX(), top + arrowUp.getOffsetY());
        }
        if (showDown) {
            int arrowX = x + ((int[]) list[14])[3];
            int arrowY = y + ((int[]) list[14])[5];
            int left = arrowX - (arrowDown.getWidth() >> 1);
            int top = arrowY - (arrowDown.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            arrowDown.draw(graphics, left + arrowDown.getOffsetX(), top + arrowDown.getOffsetY());
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void paintList(Object[] list, Graphics graphics) {
        paintList(list, graphics, ((int[]) list[14])[23], ((int[]) list[14])[24]);
    }

    /**
     * Ignored while a result waits. Left and right (52 and 54) change an enabled selected control
     * in a menu: a bar clamps between 0 and count - 1, while options wrap, so value 0 of 3 going
     * left becomes (-1 + 3) % 3 = 2. Fire (53) activates a plain item or cycles a control. Up and
     * down (50 and 56) move the menu selection or start text scrolling. Any change or activation
     * posts result 1.
     */
    public static final void listKey(Object[] list, int code, int type) {
        int result = -1;
        if (!((boolean[]) list[13])[5]) {
            switch (type) {
                case 0:
                    {
                        int action = DeviceScreen.mapKey(code);
                        if (((int[]) list[14])[22] == 0 && ((int[]) list[14])[40] != -1
                                && (((int[]) list[2])[((int[]) list[14])[40]] == 4
                                || ((int[]) list[2])[((int[]) list[14])[40]] == 5)
                                && ((int[]) list[7])[((int[]) list[14])[40]] != 1) {
                            int oldValue = ((int[]) list[11])[((int[]) list[14])[40]];
                            if (action == 52) {
                                ((int[]) list[11])[((int[]) list[14])[40]]--;
                            } else if (action == 54) {
                                ((int[]) list[11])[((int[]) list[14])[40]]++;
                            }
                            if (((int[]) list[2])[((int[]) list[14])[40]] == 4) {
                                ((int[]) list[11])[((int[]) list[14])[40]] = Math.max(Math.min(((int[]) list[11])[((int[]) list[14])[40]],
                                        ((int[]) list[12])[((int[]) list[14])[40]] - 1), 0);
                            } else {
                                ((int[]) list[11])[((int[]) list[14])[40]] = (((int[]) list[11])[((int[]) list[14])[40]]
                                        + ((int[]) list[12])[((int[]) list[14])[40]])
                                        % ((int[]) list[12])[((int[]) list[14])[40]];
                            }
                            if (((int[]) list[11])[((int[]) list[14])[40]] != oldValue) {
                                result = 1;
                            }
                        }
                        // In a menu, fire on an enabled item of type 0 posts result 1. On a
                        // control it advances the value with wraparound, so a bar at its top value
                        // goes back to 0. Other item types ignore it. A text list posts result 0
                        // with the first key id as the code.
                        if (action == 53) {
                            if (((int[]) list[14])[22] == 0) {
                                if (((int[]) list[14])[40] != -1 && ((int[]) list[7])[((int[]) list[14])[40]] != 1) {
                                    if (((int[]) list[2])[((int[]) list[14])[40]] == 0) {
                                        result = 1;
                                        break;
                                    }
                                    if (((int[]) list[2])[((int[]) list[14])[40]] != 5
                                            && ((int[]) list[2])[((int[]) list[14])[40]] != 4) {
                                        break;
                                    }
                                    ((int[]) list[11])[((int[]) list[14])[40]] = (((int[]) list[11])[((int[]) list[14])[40]] + 1)
                                            % ((int[]) list[12])[((int[]) list[14])[40]];
                                    result = 1;
                                }
                                break;
                            }
                            result = 0;
                            code = ((int[]) list[1])[0];
                            break;
                        }
                        // In a menu the selection moves to the previous selectable item, wrapping
                        // around. The up arrow flashes when content lies above, and the key flags
                        // are requested again.
                        if (action == 50) {
                            if (((int[]) list[14])[22] == 0) {
                                int previous;
                                if ((previous = prevSelectable(list, ((int[]) list[14])[40])) != -1) {
                                    selectListItem(list, previous);
                                    if (((int[]) list[14])[0] > 0) {
                                        arrowUp.setAnimation(1, 1);
                                    }
                                    playSelectSound(list);
                                }
                                break;
                            }
                            if (((int[]) list[14])[22] == 1) {
                                scrollDirection = 2;
                                ((int[]) list[14])[6] = 0;
                            }
                            break;
                        }
                        if (action == 56) {
                            if (((int[]) list[14])[22] == 0) {
                                int next;
                                if ((next = nextSelectable(list, ((int[]) list[14])[40])) != -1) {
                                    selectListItem(list, next);
                                    if (((int[]) list[14])[0] + ((int[]) list[14])[38] < ((int[]) list[14])[2]) {
                                        arrowDown.setAnimation(1, 1);
                                    }
                                    playSelectSound(list);
                                }
                                break;
                            }
                            if (((int[]) list[14])[22] == 1) {
                                scrollDirection = 1;
                                ((int[]) list[14])[6] = 0;
                            }
                        }
                        break;
                    }
                // If scrolling already ran a tick it stops now; otherwise slot 6 becomes 2 so
                // updateList scrolls exactly once more.
                case 1:
                    if (((int[]) list[14])[6] == 1) {
                        scrollDirection = 0;
                        break;
                    }
                    ((int[]) list[14])[6] = 2;
                    break;
                // Raw codes: in a menu, the second key id posts result 0. The first key id posts
                // result 1 for an enabled selected item, after cycling it if it is a control. In a
                // text list every raw code posts 0.
                case 3:
                    if (((int[]) list[14])[22] == 0) {
                        if (code == ((int[]) list[1])[1]) {
                            result = 0;
                        }
                        if (((int[]) list[14])[40] != -1 && ((int[]) list[7])[((int[]) list[14])[40]] != 1
                                && code == ((int[]) list[1])[0]) {
                            if (((int[]) list[2])[((int[]) list[14])[40]] == 4 || ((int[]) list[2])[((int[]) list[14])[40]] == 5) {
                                ((int[]) list[11])[((int[]) list[14])[40]] = (((int[]) list[11])[((int[]) list[14])[40]] + 1)
                                        % ((int[]) list[12])[((int[]) list[14])[40]];
                            }
                            result = 1;
                        }
                        break;
                    }
                    result = 0;
                    break;
                default:
                    break;
            }
        }
        // Result 1 carries the selected item's id; result 0 carries the key code, which for fire
        // in a text list is the first key id.
        if (result != -1) {
            ((boolean[]) list[13])[5] = true;
            ((int[]) list[0])[0] = result;
            if (result == 1) {
                ((int[]) list[0])[1] = ((int[]) list[8])[((int[]) list[14])[40]];
                return;
            }
            ((int[]) list[0])[1] = code;
        }
    }

    /**
     * Selects the first selectable item at or after index; nothing changes when there is none. It
     * restarts the item marquee, and when the content overflows it sets the offset in whole rows
     * so the item row sits near the middle. For example, with rows of 20, 5 visible, 10 in total
     * and the item in row 7, the first row becomes min(max(max(0, 5), 0), 10 - 5) = 5, an offset
     * of 100.
     */
    public static final void selectListItem(Object[] list, int index) {
        ((int[]) list[14])[40] = nextSelectable(list, index - 1);
        if (((int[]) list[14])[40] == -1) {
            return;
        }
        ((int[]) list[14])[45] = 0;
        ((int[]) list[14])[43] = 0;
        ((int[]) list[14])[44] = 0;
        if (((int[]) list[14])[2] > ((int[]) list[14])[38]) {
            int firstRow = ((int[]) list[14])[0] / ((int[]) list[14])[42];
            int rowCount = ((int[]) list[14])[2] / ((int[]) list[14])[42];
            int itemRow = ((int[]) list[3])[(index << 2) + 1] / ((int[]) list[14])[42];
            ((int[]) list[14])[0] = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (((int[]) list[14])[41] >> 1)),
                    itemRow - (((int[]) list[14])[41] - 1 >> 1)), 0), rowCount - ((int[]) list[14])[41]) * ((int[]) list[14])[42];
        } else {
            ((int[]) list[14])[0] = 0;
        }
        ((int[]) list[14])[44] = 0;
        ((int[]) list[14])[43] = 0;
    }

    /**
     * Fills bands of step pixels, each colored by linear interpolation at offset / (height - 1);
     * the last band is trimmed to fit. For example, blue going from 0 to 255 over a height of 4
     * with step 3 gives a 3 pixel band at 0 and a 1 pixel band at 255. Equal colors take a single
     * fill.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor,
            int step) {
        if (fromColor != toColor) {
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            int redRange = (toColor >> 16 & 0xff) - red;
            int greenRange = (toColor >> 8 & 0xff) - green;
            int blueRange = (toColor & 0xff) - blue;
            for (int offset = 0; offset < height; offset += step) {
                if (offset + step > height) {
                    step = height - offset;
                }
                graphics.setColor(red + offset * redRange / (height - 1), green + offset * greenRange / (height - 1),
                        blue + offset * blueRange / (height - 1));
                graphics.fillRect(x, y + offset, width, step);
            }
        } else {
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Bounces the working position in slot 7 between -25 and the overflow plus 25, one pixel per
     * 40 ms; slot 8 is the direction, 1 forward. Because paintItemText ignores values below 0 and
     * caps the shift at the overflow, both ends act as pauses. For example, with an overflow of
     * 50, timer 0 and delta 100, the timer goes -100, -60, -20, 20, so the position moves 3.
     */
    private static void updateMarquee(Object[] list, int delta, int textWidth, int visibleWidth) {
        int overflow;
        // Text that fits is pinned at position 0 and the timer is left alone.
        if ((overflow = textWidth - visibleWidth) <= 0) {
            ((int[]) list[14])[7] = 0;
            return;
        }
        overflow += 25;
        ((int[]) list[14])[9] = ((int[]) list[14])[9] - delta;
        while (((int[]) list[14])[9] < 0) {
            if (((int[]) list[14])[8] == 1) {
                ((int[]) list[14])[7] = ((int[]) list[14])[7] + 1;
            } else {
                ((int[]) list[14])[7] = ((int[]) list[14])[7] - 1;
            }
            if (((int[]) list[14])[7] > overflow) {
                ((int[]) list[14])[7] = overflow;
                ((int[]) list[14])[8] = 0;
            } else if (((int[]) list[14])[7] < -25) {
                ((int[]) list[14])[7] = -25;
                ((int[]) list[14])[8] = 1;
            }
            ((int[]) list[14])[9] = ((int[]) list[14])[9] + 40;
        }
    }

    /**
     * Highlights the selected menu row across the full inner width. It then checks an optional
     * blink pattern in slot 23 of alternating durations: even parts show and odd parts hide,
     * measured against the list's blink clock. With {300, 200}, phases 0 to 299 show and 300 to
     * 499 hide. After the text it draws a control's option string or bars.
     */
    private static void paintListItem(Object[] list, Graphics graphics, int item, int x, int y, int width, int height,
            int listX) {
        int textWidth = ((int[]) list[5])[item];
        int indent = ((int[]) list[6])[item];
        if (((int[]) list[14])[22] == 1 && textWidth > 0) {
            indent = 0;
        }
        if (item == ((int[]) list[14])[40] && ((int[]) list[14])[22] == 0) {
            graphics.setColor(((int[]) list[14])[16]);
            graphics.fillRect(listX + ((int[]) list[14])[35], y, ((int[]) list[14])[37], height);
        }
        // an optional on/off pattern makes the item blink
        boolean hidden;
        blink: {
            int[] pattern;
            if (list[23] != null && (pattern = ((int[][]) list[23])[item]) != null) {
                int total = 0;
                for (int part = 0; part < pattern.length; part++) {
                    total += pattern[part];
                }
                int phase = ((int[]) list[14])[46] % total;
                int sum = 0;
                for (int part = 0; part < pattern.length; part++) {
                    sum += pattern[part];
                    if (phase < sum) {
                        hidden = (part & 1) == 1;
                        break blink;
                    }
                }
            }
            hidden = false;
        }
        if (hidden) {
            return;
        }
        paintItemText(list, graphics, item, x + indent, y, textWidth, height);
        if (((int[]) list[2])[item] == 5) {
            int optionWidth = ((int[]) list[9])[item];
            int controlWidth = ((int[]) list[10])[item];
            // The option text sits at the right end, after the control width and a 3 pixel pad,
            // centered vertically on the row font.
            int left = x + width - optionWidth - controlWidth;
            int option = ((int[]) list[11])[item];
            String text;
            if (((String[][]) list[16])[item] != null && (text = ((String[][]) list[16])[item][option]) != null) {
                ImageSprite.drawText((Object[]) list[22], graphics, text, left + controlWidth + 3,
                        y + (height - ((int[]) list[14])[12] >> 1), 20);
            }
        }
        if (((int[]) list[2])[item] == 4) {
            int left = x + width - ((int[]) list[9])[item] - ((int[]) list[10])[item];
            int steps = ((int[]) list[12])[item] - 1;
            int level = ((int[]) list[11])[item];
            // Draws count - 1 bars, 4 pixels wide at a 5 pixel pitch, growing to the row font
            // height; those up to the current value use a second color. For example count 5 with a
            // 12 pixel font gives heights 3, 6, 9 and 12.
            for (int step = 1; step <= steps; step++) {
                int barX = left + (step - 1) * 5 + 3;
                int baseY = y + (height + ((int[]) list[14])[12] >> 1);
                int barHeight = ((int[]) list[14])[12] * step / steps;
                if (level >= step) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(barX, baseY - barHeight, 4, barHeight);
            }
        }
    }

    // item -2 paints the list title
    private static void paintItemText(Object[] list, Graphics graphics, int item, int x, int y, int width, int height) {
        // Text list items go line by line and draw only lines that meet the clip. Titles and menu
        // rows draw one line, centered vertically and scrolled by the marquee when too wide.
        String[] lines;
        if (item == -2) {
            lines = (String[]) list[17];
        } else {
            lines = ((String[][]) list[15])[item];
        }
        if (lines != null) {
            x += 3;
            int fontHeight;
            Object[] font;
            if (item == -2) {
                fontHeight = ((int[]) list[14])[10];
                font = (Object[]) list[20];
            } else if (((int[]) list[14])[22] == 0) {
                fontHeight = ((int[]) list[14])[12];
                font = (Object[]) list[22];
            } else {
                fontHeight = ((int[]) list[14])[11];
                font = (Object[]) list[21];
            }
            if (item != -2 && ((int[]) list[14])[22] == 1) {
                int lineHeight = fontHeight + 3;
                int top = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int first = 0;
                // Works out the first and last lines inside the clip. For example top 0, clip y 40
                // and 15 pixel lines give first 2; a clip height of 30 leaves 40 pixels, so last
                // is first + 3, capped at the line count.
                if (top < clipY) {
                    first = (clipY - top) / lineHeight;
                }
                int rest;
                int last = Math.min(first + ((rest = clipY + clipHeight - (top + first * lineHeight)) == 0 ? 0 : (rest - 1) / lineHeight + 1),
                        ((String[][]) list[15])[item].length);
                int indent = 0;
                int indentLines = 0;
                if (((int[]) list[14])[22] == 1) {
                    indent = ((int[]) list[6])[item];
                    indentLines = ((int[]) list[4])[item];
                }
                for (int line = first; line < last; line++) {
                    String text = ((String[][]) list[15])[item][line];
                    int lineX = x;
                    int lineY = top + lineHeight * line;
                    // The first lines named by slot 4 take the item's indent; other lines are
                    // centered when alignment bit 1 is set.
                    if (line < indentLines) {
                        lineX += indent;
                    } else if ((((int[]) list[14])[39] & 1) != 0) {
                        lineX += (width - ImageSprite.textWidth(font, text) >> 1) - 3;
                    }
                    ImageSprite.drawText(font, graphics, text, lineX, lineY, 20);
                }
            } else {
                int textY = y + (height - fontHeight >> 1);
                int textWidth;
                boolean fits = (textWidth = ImageSprite.textWidth(font, lines[0])) <= width - 6;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // Too-wide text gets a clip narrowed to its box inside the existing clip, and is
                // shifted left by the marquee position, capped at the overflow. The old clip is
                // restored after drawing.
                if (!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, x);
                    int top = Math.max(clipY, y);
                    graphics.setClip(left, top, Math.max(left, Math.min(clipRight, x + (width - 6))) - left,
                            Math.max(top, Math.min(clipBottom, y + height)) - top);
                    if (item == -2) {
                        if (((int[]) list[14])[29] >= 0) {
                            x -= Math.min(textWidth - (((int[]) list[14])[34] - 6), ((int[]) list[14])[29]);
                        }
                    } else if (item == ((int[]) list[14])[40] && ((int[]) list[14])[43] >= 0) {
                        x -= Math.min(textWidth - (((int[]) list[5])[item] - 6), ((int[]) list[14])[43]);
                    }
                }
                ImageSprite.drawText(font, graphics, lines[0], x, textY, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Requests the first key id as a DeviceScreen flag unless the selected item is disabled by
     * flag 1, and always requests the second id when present. Text lists jump back to the top, and
     * the item marquee timer restarts.
     */
    private static void playSelectSound(Object[] list) {
        DeviceScreen.flush();
        int itemFlag = 0;
        if (list[7] != null && ((int[]) list[14])[40] < ((int[]) list[7]).length && ((int[]) list[14])[40] != -1) {
            itemFlag = ((int[]) list[7])[((int[]) list[14])[40]];
        }
        if (((int[]) list[1])[0] != -1 && itemFlag != 1) {
            DeviceScreen.setFlag(((int[]) list[1])[0], 0);
        }
        if (((int[]) list[1])[1] != -1) {
            DeviceScreen.setFlag(((int[]) list[1])[1], 0);
        }
        if (((int[]) list[14])[22] == 1) {
            ((int[]) list[14])[0] = 0;
        }
        ((int[]) list[14])[45] = 0;
    }

    /**
     * Searches forward with wraparound, starting after index, and checks at most count positions.
     * With 4 items and index 3 it tries 0, 1, 2 and then 3. It returns -1 for an empty list or
     * when nothing is selectable; an index of -1 starts the search at 0.
     */
    private static int nextSelectable(Object[] list, int index) {
        if (((int[]) list[14])[27] == 0) {
            return -1;
        }
        int remaining = ((int[]) list[14])[27];
        do {
            index = (index + 1) % ((int[]) list[14])[27];
            int left = remaining;
            remaining = left - 1;
            if (left <= 0) {
                return -1;
            }
        } while (!isSelectable(list, index));
        return index;
    }

    private static int prevSelectable(Object[] list, int index) {
        if (((int[]) list[14])[27] == 0) {
            return -1;
        }
        // -1 is treated as 0, so the backward search begins at the last item.
        if (index == -1) {
            index = 0;
        }
        int remaining = ((int[]) list[14])[27];
        do {
            index = (index + ((int[]) list[14])[27] - 1) % ((int[]) list[14])[27];
            int left = remaining;
            remaining = left - 1;
            if (left <= 0) {
                return -1;
            }
        } while (!isSelectable(list, index));
        return index;
    }

    /**
     * Item types 0, 3, 4, 5 and 7 can take the selection; empty slots (-1) and all other types are
     * skipped.
     */
    private static boolean isSelectable(Object[] list, int index) {
        if (((int[]) list[2])[index] != 0 && ((int[]) list[2])[index] != 3 && ((int[]) list[2])[index] != 4
                && ((int[]) list[2])[index] != 5 && ((int[]) list[2])[index] != 7) {
            return false;
        }
        return true;
    }

    /**
     * Splits the text at the two-character sequence backslash n, not at a newline character. Each
     * part is filled greedily by character width up to maxWidth, less 2 when the font's first flag
     * is set. A line breaks after its last space, dropping that space, or else after the last '.'
     * or '/'; with neither it is cut before the character that overflowed. For example, a width of
     * 50 with 10 pixel characters turns "ab cdef" into "ab" and "cdef".
     */
    public static String[] wrapText(String text, int maxWidth, int ignoredX, int ignoredY, boolean ignoredFlag) {
        char[] breakChars = {'.', '/'};
        Object[] font = CURRENT_FONT_SET;
        int lineWidth = maxWidth - (((boolean[]) font[0])[0] ? 2 : 0);
        int start = 0;
        int end = 0;
        int length = text.length();
        Vector lines = new Vector();
        // An empty string yields one empty line, because the loop below never runs for length 0.
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (end < length) {
            if ((end = text.indexOf("\\n", start)) == -1) {
                end = length;
            }
            boolean done = false;
            while (!done) {
                int pos = start;
                int width = 0;
                int lastSpace = -1;
                int limit = lineWidth;
                // The loop stops one character past the first overflow, which is why the later
                // branches step back.
                while (width <= limit && pos < end) {
                    char ch = text.charAt(pos);
                    width += ((Font) CURRENT_FONT_SET[2]).charWidth(ch);
                    pos++;
                    if (ch == ' ') {
                        lastSpace = pos;
                    }
                }
                if (pos == end && width <= limit) {
                    done = true;
                } else if (lastSpace != -1) {
                    pos = lastSpace - 1;
                } else {
                    pos--;
                    boolean found = false;
                    for (int back = pos; back > start && !found; back--) {
                        char ch = text.charAt(back);
                        int count = breakChars.length;
                        while (--count >= 0 && !found) {
                            if (ch == breakChars[count]) {
                                pos = back + 1;
                                found = true;
                            }
                        }
                    }
                }
                lines.addElement(text.substring(start, pos));
                // After a part ends, the two-character separator is skipped; after a space break,
                // the space is skipped.
                if (done && pos < length) {
                    pos += 2;
                } else if (lastSpace != -1) {
                    pos++;
                }
                start = pos;
            }
        }
        String[] result = new String[lines.size()];
        for (int line = 0; line < result.length; line++) {
            result[line] = (String) lines.elementAt(line);
        }
        // The font is cleared on every return, so each call needs CURRENT_FONT_SET set again
        // first.
        CURRENT_FONT_SET = null;
        return result;
    }

    /**
     * Empties every item through removeListItem but keeps the arrays and count, so items can be
     * set again before the next layout.
     */
    public static final void clearList(Object[] list) {
        if (list[2] != null) {
            for (int item = 0; item < ((int[]) list[14])[27]; item++) {
                removeListItem(list, item);
            }
        }
    }
}
