/*
 * Shared base for the game's screens: subclasses supply per-frame update, drawing, input and
 * lifecycle hooks, while this class holds the static state and helpers they share. Screen sprites
 * load one group per call through updateStage and are released together by releaseResources. The
 * HUD bar and its sliding message box run through startStage, tick and drawHud. A numbered phase
 * machine (startEnding, updateEnding, drawEnding, finishEnding) plays the opening camera scroll
 * and the stage-result sequence. Static helpers add a 128-slot particle pool, a 100-slot effect
 * system, a typed-out story pager, a parallax background, and a row/text menu engine whose whole
 * state lives in an Object[] addressed by slot index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScene {
    /**
     * Value 2 switches many paths: the HUD shows roundTime instead of timer, showMessage returns
     * at once, saveGrade writes PuzzleBoard marks, the ending uses phases 4 and 52, and
     * loadBackground builds two layers instead of nine.
     */
    public static int mode;
    /**
     * Bitmask of held keys kept by handleKey: the mapped codes 52, 54, 50, 56 and 53 set bits 1,
     * 2, 4, 8 and 16 on press and clear them on release; clearStage sets it back to 0.
     */
    protected int flags;
    /**
     * Key recorded by handleKey when mode_set is 3; -1 means nothing is recorded, and clearStage
     * restores that.
     */
    protected int lastKey = -1;
    public static int globalState;
    protected int stage;
    protected boolean paused;
    protected int score;
    public static Object[] titleFont;
    public static Object[] stageFont;
    public static Object[] textFont;
    public static boolean[] keyEnabled;
    public static int[] colorTable;
    /**
     * Compared by saveGrade against stageLimit minus each of the stage's thresholds; drawHud shows
     * only its last two digits, and shows a negative value as 00.
     */
    public static int timer;
    /**
     * Used instead of timer for the HUD digits in mode 2.
     */
    public static int roundTime;
    /**
     * Base from which the three stageThresholds entries are subtracted to give the grade cutoffs
     * shown by prepareResult and tested by saveGrade.
     */
    public static int stageLimit;
    public static boolean stageCleared;
    /**
     * Reset by resetState; in mode 2 a failed round with this set shows message 123 instead of
     * 122.
     */
    protected boolean resultShown;
    /**
     * Indexed [chapter - 1][stage index][0..2]; entries 0, 1 and 2 give the three-, two- and
     * one-grade cutoffs, each as an amount taken from stageLimit.
     */
    public static int[][][] stageThresholds;
    /**
     * World point the clear sequence centres on: the beam is drawn at targetX from the top down to
     * targetY, beam particles start there, and the flying page starts at (targetX, targetY - 22).
     */
    protected static int targetX;
    protected static int viewWidth;
    protected static int viewHeight;
    protected static boolean drawBackground;
    /**
     * World-to-screen conversion used by the ending, beam and particle code: screenX = worldX -
     * cameraX + viewOffsetX.
     */
    protected static int viewOffsetX;
    protected static int targetY;
    /**
     * Moved by updateEnding during the opening scroll; its value before the scroll is kept in
     * savedCameraX and is where the scroll ends.
     */
    protected static int cameraX;
    protected static int cameraY;
    protected boolean visible;
    /**
     * When true, getStageCount reports 0 steps and updateStage returns right after setting
     * halfWidth, so no sprites are loaded.
     */
    protected boolean skipResources;
    public int selectedIndex = -1;
    /**
     * Set by updateStage to the larger of screen width and content height; the HUD slides over a
     * quarter of it, and the result panel and result tweens slide over the full value.
     */
    private int halfWidth;
    protected boolean started = false;
    /**
     * Set before a reload; updateStage step 8 then keeps allCleared, highlight, lineMoving and
     * rowCursor as they were and clears the flag.
     */
    public boolean layoutDirty = false;
    private Sprite barLeft;
    private Sprite barMiddle;
    private Sprite barRight;
    /**
     * Slot handle from GameView.allocSlot for the HUD slide-in; the previous handle is passed back
     * in on each startStage and the returned one stored.
     */
    private static int hudSlot;
    private boolean active;
    private Sprite numberLabel;
    private Sprite timeLabel;
    private Sprite timerIcon;
    /**
     * Counts down by tick's delta; setMessageDelay starts it at 300, and drawHud shows timerIcon
     * while it is above 0.
     */
    private int messageTimer;
    /**
     * 0 keeps the HUD digits steady; once phase 54 sets it to 1, tick adds each delta and drawHud
     * hides the digits for the second half of every 1000.
     */
    private int flashTimer;
    private Sprite scoreLabel;
    private Sprite modeScoreLabel;
    private Sprite[] menuFrame;
    private String labelText;
    private int messageX;
    private int messageY;
    /**
     * Time left before the message box slides out; set by showMessage and counted down by tick.
     */
    private int messageDuration;
    protected int messageId;
    public static boolean messageShown;
    public static boolean tutorialShown;
    /**
     * Two-element tween driving the message box's horizontal slide; startStage creates it and
     * endStage nulls it, which turns showMessage into a no-op until the next startStage.
     */
    private Object[] spriteList;
    private Sprite titleLabel;
    private Sprite subtitleLabel;
    /**
     * Slot handle for the result panel slide, reused across prepareResult calls in the same way as
     * hudSlot.
     */
    private static int resultSlot;
    private boolean resultVisible;
    private String titleText;
    private String line1Text;
    private String line2Text;
    private String line3Text;
    private String line4Text;
    /**
     * Font for the result title; prepareResult sets it to titleFont.
     */
    private Object[] titleBox = null;
    /**
     * drawResult measures this instead of each real row, so the grade label and right-hand icon
     * sit at the same x on all three rows whatever their digits.
     */
    private static String sampleLine;
    private static String linePrefix;
    private static String lineSuffix;
    /**
     * 0 to 3, set by saveGrade; it picks the result text, the grade cell sprite (grade - 1),
     * whether the wide banner sweeps, and whether the retry soft key and the hint box are offered.
     */
    private int grade;
    protected boolean allCleared;
    protected boolean highlight;
    protected boolean lineMoving;
    /**
     * 0 when allCleared is true, otherwise -1; set in updateStage step 8 unless layoutDirty is
     * set.
     */
    protected int rowCursor;
    protected Sprite[] directionSprites;
    protected Sprite nextIcon;
    protected Sprite wrapBox;
    /**
     * Hint and tip numbers queued by setPendingTips and turned into messages by updateTips; -1
     * means none queued.
     */
    private int pendingHint;
    private int pendingTip;
    /**
     * Per-index once-only flags: a hint or tip whose flag is set is not shown again by updateTips.
     */
    public static boolean[] hintsShown;
    public static boolean[] tipsShown;
    /**
     * Ending state: 0-3 run the opening camera scroll, 4 and 52 wait on the result banner, 50-57
     * play the clear sequence, 58 holds the finished result, and 100 means drawEnding draws
     * nothing.
     */
    private int phase;
    /**
     * Camera x before the opening scroll; phase 2 eases the camera back to this value.
     */
    private int savedCameraX;
    /**
     * Per-update camera step of phase 1, taken as the difference between the first two samples of
     * scrollTween.
     */
    private int scrollStep;
    private Object[] scrollTween;
    private boolean resultPlayed;
    /**
     * Whether the flying page is drawn; phase 57 keeps it on only while pageTweenX is still
     * running.
     */
    private static boolean pageVisible;
    private Sprite pageLabel;
    private int pageX;
    private int pageY;
    private Object[] pageTweenX;
    private Object[] pageTweenY;
    private Sprite wideLabel;
    private int wideX;
    /**
     * Slider position relative to the camera during the opening; drawEnding converts sliderX to
     * screen space when drawing the slide label.
     */
    private int sliderOffset;
    private Sprite slideLabel;
    private boolean sliderVisible;
    private boolean sliderAnimating;
    private int sliderX;
    private String resultText;
    private Object[] resultTween;
    private static boolean gradeVisible;
    /**
     * Grade cell sprites from updateStage step 9; grade g draws index g - 1, and grade 0 draws
     * nothing.
     */
    private static Sprite[] cellSprites;
    private Object[] gradeTween;
    private static Sprite flashIcon;
    /**
     * Time into the beam animation, clamped at 500; beamWidth and beamInner are derived from it in
     * phase 53.
     */
    private static int beamTime;
    private static int beamWidth;
    private static int beamInner;
    private static Sprite confettiA;
    private static Sprite confettiB;
    private static Sprite confettiC;
    /**
     * Start of the current result wait; phases 4 and 52 wait until more than 2000 ms have passed
     * since it.
     */
    private static long resultStartTime;
    /**
     * 48-bit state for nextInt; seeded from the clock at class load and reseeded if it ever
     * becomes 0.
     */
    private static long randomSeed;
    /**
     * Every sprite made by newSprite, so releaseResources can release them in one pass.
     */
    private static Vector disposables;
    /**
     * Wrapped lines, box size and font of the hint box built by prepareHint and drawn in phase 58;
     * startStage clears the lines and font.
     */
    private static String[] wrappedLines;
    private static int wrapWidth;
    private static int wrapHeight;
    private static Object[] wrapFont;
    /**
     * Shared by every particle: updateParticles adds gravity × a particle's weight to its vertical
     * velocity, so changing it also changes particles already in flight.
     */
    private static int gravity;
    /**
     * Parallel arrays of the 128-slot particle pool; a slot is live while its life is above 0, and
     * positions are kept in 1/1024-pixel units (x << 10).
     */
    private static int[] particleLife;
    private static int[] particleGravity;
    private static Sprite[] particleSprites;
    private static int[] particleStartX;
    private static int[] particleStartY;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVx;
    private static int[] particleVy;
    private static int[] particleWidth;
    private static int[] particleHeight;
    private static int[] particleType;
    private static int[] particleColor;
    /**
     * 256 fixed-point sine samples built lazily by initEffect; values peak near ±1024, which is
     * why callers shift products right by 10.
     */
    private static short[] sineTable;
    private static Sprite[] storyImages;
    /**
     * Five pages of wrapped story text made by startStory; revealedChars holds how many characters
     * of each line of the current page are visible.
     */
    private static String[][] storyPages;
    private static int[] revealedChars;
    private static Object[] storyFont;
    private static Sprite[] storyFrame;
    private static int storyPage;
    /**
     * Counts down to the next character reveal; starting at 0 makes the first updateStory call
     * reveal at once.
     */
    private static int revealTimer;
    private static int storyX;
    private static int storyY;
    private static int storyWidth;
    private static int storyHeight;
    /**
     * Pending story input: -1 none, 14 leave, 15 next page; updateStory consumes it.
     */
    private static int storyKey;
    private static Vector storySprites;
    private static Sprite cloudSprite;
    /**
     * Three clouds, each {x, y}; cloud i's y stays inside band i of one eighth of the ground
     * height.
     */
    private static int[][] cloudPos;
    private static int[] cloudPeriods;
    private static int[] cloudOffset;
    private static int[] cloudTime;
    /**
     * Distance a cloud travels in one period, twice the screen width.
     */
    private static int cloudSpan;
    /**
     * Particle emitter driven through Sprite's emitter calls; loadBackground creates it only when
     * none exists.
     */
    private static Object[] emitter;
    /**
     * Outside mode 2, layers 0-8 come from the theme row of layerIds: 0 is drawn in front, 1-5
     * scroll at 1/1 to 1/5 of scrollPos, 6 is the sprite the emitter is placed against, and 7 and
     * 8 are tiled at the ground line without scrolling. Mode 2 uses two layers.
     */
    private static Sprite[] backgroundLayers;
    private static Sprite landmark;
    private static Sprite[] borderSprites;
    private static int groundY;
    private static int scrollPos;
    private static int scrollY;
    private static int landmarkX;
    private static boolean showBorders;
    /**
     * Maps chapter - 1 to a theme 0-3 that selects the row of layer ids, the sky and ground fill
     * colours and the cloud sprite.
     */
    private static int[] chapterThemes = {0, 3, 1, 1, 3, 1, 0, 1, 0, 0};
    private static int[] skyColors = {1285842, 19420, 1394061, 16312837};
    private static int[] groundColors = {9419267, 7314691, 5734659, 3891715};
    private static Vector backgroundDisposables;
    public static Sprite upArrow;
    public static Sprite downArrow;
    public static int menuTopPadding;
    public static int menuBottomPadding;
    /**
     * Shared menu scroll state: 0 idle, 1 scrolling down (offset grows), 2 scrolling up.
     */
    public static int scrollDirection;
    public static Object[] menuTitleFont;
    public static Object[] menuTextFont;
    public static Object[] menuItemFont;
    /**
     * Font splitLines measures with; callers set it just before the call, and splitLines clears it
     * before returning.
     */
    private static Object[] wrapFontRef;

    static {
        storyKey = -1;
        sineTable = null;
        gravity = 5;
        particleLife = new int[128];
        particleGravity = new int[128];
        particleSprites = new Sprite[128];
        particleStartX = new int[128];
        particleStartY = new int[128];
        particleX = new int[128];
        particleY = new int[128];
        particleVx = new int[128];
        particleVy = new int[128];
        particleWidth = new int[128];
        particleHeight = new int[128];
        particleType = new int[128];
        particleColor = new int[128];
        // Both slot handles start at -1 and are replaced by whatever GameView.allocSlot returns.
        hudSlot = -1;
        resultSlot = -1;
        // Result rows read "= " + value + "x"; sampleLine stands in for a row when measuring
        // width.
        sampleLine = "= xxx";
        linePrefix = "= ";
        lineSuffix = "x";
        hintsShown = new boolean[26];
        tipsShown = new boolean[6];
        randomSeed = System.currentTimeMillis();
    }

    protected abstract void onStart();

    /**
     * Only the opening scroll tween is made here; the other tweens are built by startStage,
     * startEnding and finishEnding.
     */
    public GameScene() {
        Object[] tween = new Object[2];
        Sprite.initTween(tween);
        scrollTween = tween;
    }

    /**
     * Fills two 26-entry tables; indices 11 and 12 are never assigned, so they keep false and 0.
     * Colour entries 13-19 repeat entries 4-10 (13=4, 14=5, 15=6, 16=7, 17=8, 18=9, 19=10), and
     * entries 20-22 share one colour.
     */
    public static void initKeyTables() {
        (keyEnabled = new boolean[26])[0] = false;
        keyEnabled[1] = false;
        keyEnabled[2] = true;
        keyEnabled[3] = false;
        keyEnabled[4] = true;
        keyEnabled[5] = true;
        keyEnabled[6] = true;
        keyEnabled[7] = true;
        keyEnabled[8] = true;
        keyEnabled[9] = true;
        keyEnabled[10] = true;
        keyEnabled[13] = true;
        keyEnabled[14] = true;
        keyEnabled[15] = true;
        keyEnabled[16] = true;
        keyEnabled[17] = true;
        keyEnabled[18] = true;
        keyEnabled[19] = true;
        keyEnabled[20] = false;
        keyEnabled[21] = false;
        keyEnabled[22] = false;
        keyEnabled[23] = false;
        keyEnabled[24] = false;
        keyEnabled[25] = false;
        (colorTable = new int[26])[0] = 16711899;
        colorTable[1] = 16766976;
        colorTable[2] = 8421504;
        colorTable[3] = 2302755;
        colorTable[4] = 14557731;
        colorTable[5] = 3049207;
        colorTable[7] = 10433194;
        colorTable[6] = 15959604;
        colorTable[10] = 6785432;
        colorTable[8] = 3259645;
        colorTable[9] = 3262778;
        colorTable[13] = 14557731;
        colorTable[14] = 3049207;
        colorTable[16] = 10433194;
        colorTable[15] = 15959604;
        colorTable[19] = 6785432;
        colorTable[17] = 3259645;
        colorTable[18] = 3262778;
        colorTable[20] = 9602129;
        colorTable[21] = 9602129;
        colorTable[22] = 9602129;
        colorTable[23] = 16776960;
        colorTable[24] = 8421504;
        colorTable[25] = 16711899;
    }

    /**
     * startStage reads frame data from scoreLabel, so updateStage step 2 must have run with
     * skipResources false; start is false here, so no stage-start messages are queued.
     */
    protected final void resetState() {
        startStage(false);
        pendingHint = -1;
        pendingTip = -1;
        resultShown = false;
    }

    /**
     * Number of updateStage steps, 0 to 10; 0 when skipResources so the caller loads nothing.
     */
    public int getStageCount() {
        if (skipResources)
            return 0;

        return 11;
    }

    // 分步加载资源
    public void updateStage(int curStage) {
        // Computed before the skip check, so the slide distances are set even when no sprites
        // load.
        halfWidth = Math.max(GameView.getScreenWidth(), GameView.getContentHeight());
        if (skipResources) {
            return;
        }
        // Each step loads one small group so loading can be spread over frames; step 5 loads
        // nothing, and steps above 10 are ignored.
        if (curStage == 0) {
            this.titleLabel = newSpriteById(131221, false);
            this.subtitleLabel = newSpriteById(131261, false);
            return;
        }
        if (curStage >= 1 && curStage <= 4) {
            if (curStage == 1) {
                this.barLeft = newSpriteById(131227, false);
                this.barMiddle = newSpriteById(131228, false);
                this.barRight = newSpriteById(131226, false);
                return;
            }
            if (curStage == 2) {
                // scoreLabel is built from three resources; startStage later reads frame data from
                // it and drawHud draws it outside mode 2.
                this.scoreLabel = newSprite(new int[]{131283, 131284, 131285}, false);
                // modeScoreLabel is loaded only in mode 2, the only mode in which drawHud draws
                // it.
                if (GameScene.mode == 2) {
                    this.modeScoreLabel = newSpriteById(131464, false);
                    return;
                }
            } else {
                if (curStage == 3) {
                    this.numberLabel = newSpriteById(131225, false);
                    this.timeLabel = newSpriteById(131218, false);
                    this.timerIcon = newSpriteById(131281, true);
                    return;
                }
                if (curStage == 4) {
                    // Nine frame tiles for the message and hint boxes; the size of tile 4 is the
                    // padding unit in drawHud, prepareHint and updateEnding.
                    int[] resIds = new int[]{
                            131382, 131381, 131375, 131379, 131374,
                            131380, 131378, 131376, 131377
                    };
                    this.menuFrame = new Sprite[resIds.length];
                    for (int i = 0; i < resIds.length; i++) {
                        this.menuFrame[i] = newSpriteById(resIds[i], false);
                    }
                }
            }
            return;
        }
        if (curStage != 5) {
            if (curStage == 6) {
                this.pageLabel = newSpriteById(131104, false);
                this.wideLabel = newSpriteById(131338, false);
                this.slideLabel = newSpriteById(131179, true);
                return;
            }
            if (curStage == 7) {
                this.directionSprites = new Sprite[4];
                this.directionSprites[0] = newSpriteById(131291, true);
                this.directionSprites[1] = newSpriteById(131290, true);
                this.directionSprites[2] = newSpriteById(131288, true);
                this.directionSprites[3] = newSpriteById(131289, true);
                return;
            }
            if (curStage == 8) {
                this.nextIcon = newSpriteById(131265, true);
                this.wrapBox = newSpriteById(131277, true);

                if (!this.layoutDirty) {
                    // True only at chapter 1, stage 1 when the furthest chapter and stage reached
                    // are also 1; startStage(true) then shows message 70 with no time limit.
                    this.allCleared = GameView.chapter == 1 && GameView.stage == 1 && GameView.maxChapter == 1 && GameView.maxStage == 1;
                }

                if (!this.layoutDirty) {
                    this.lineMoving = false;
                    this.highlight = false;
                    this.rowCursor = (this.allCleared ? 0 : -1);
                }

                // A reload with layoutDirty set keeps the values above untouched and only clears
                // the flag.
                if (this.layoutDirty) {
                    this.layoutDirty = false;
                    return;
                }
            } else {
                if (curStage == 9) {
                    (GameScene.cellSprites = new Sprite[3])[0] = newSpriteById(131264, true);
                    GameScene.cellSprites[1] = newSpriteById(131263, true);
                    GameScene.cellSprites[2] = newSpriteById(131262, true);
                    return;
                }
                if (curStage == 10) {
                    // flashIcon's duration also sets the life of beam and confetti particles, so
                    // spawnBeamParticles and spawnConfetti need this step done.
                    GameScene.flashIcon = newSpriteById(131410, true);
                }
            }
        }
    }

    public void releaseResources() {
        // Releases every sprite made through newSprite, then drops the fields that point at them.
        if (GameScene.disposables != null) {
            for (int i = 0; i < GameScene.disposables.size(); ++i) {
                ((Sprite) GameScene.disposables.elementAt(i)).release();
            }
            GameScene.disposables = null;
        }
        this.titleLabel = null;
        this.barLeft = null;
        this.barMiddle = null;
        this.barRight = null;
        this.scoreLabel = null;
        this.modeScoreLabel = null;
        this.numberLabel = null;
        this.timeLabel = null;
        this.timerIcon = null;
        this.menuFrame = null;
        this.pageLabel = null;
        this.wideLabel = null;
        this.slideLabel = null;
        this.directionSprites = null;
        this.nextIcon = null;
        this.wrapBox = null;
        GameScene.cellSprites = null;
        GameScene.flashIcon = null;
        // Background sprites are released in every mode, but the cloud, emitter and layer
        // references are cleared only outside mode 2.
        if (GameScene.backgroundDisposables != null) {
            for (int i = 0; i < GameScene.backgroundDisposables.size(); ++i) {
                ((Sprite) GameScene.backgroundDisposables.elementAt(i)).release();
            }
            GameScene.backgroundDisposables = null;
        }
        if (GameScene.mode != 2) {
            GameScene.cloudSprite = null;
            GameScene.cloudPos = null;
            GameScene.cloudPeriods = null;
            GameScene.cloudOffset = null;
            GameScene.cloudTime = null;
            if (GameScene.emitter != null) {
                Sprite.releaseEmitter(GameScene.emitter);
                GameScene.emitter = null;
            }
            GameScene.backgroundLayers = null;
            GameScene.landmark = null;
            GameScene.borderSprites = null;
        }
    }

    protected final void clearStage() {
        // Forgets the recorded key and every held-key bit.
        this.lastKey = -1;
        this.flags = 0;
    }

    protected final void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Scene action 2: restarts the loaded round at phase 0 without reloading, as onResume does.
     */
    public void restart() {
        paused = true;
        setStage(0);
    }

    public abstract int update(int elapsed);

    public abstract void drawScene(Graphics g);

    /***
     *
     * @param key 按键
     * @param mode_set 0 按下 1 松开 3 记录按键
     */
    public void handleKey(int key, int mode_set) {
        // Only 0 and 1 touch flags; 3 just records the key, and any other value is ignored.
        if (mode_set != 0 && mode_set != 1) {
            if (mode_set == 3) {
                this.lastKey = key;
            }
            return;
        }

        // Codes other than the five below leave bit at 0, so the OR or AND-NOT leaves flags
        // unchanged.
        int digit = GameView.mapKeyToDigit(key);
        int bit = 0;
        switch (digit) {
            case 50:
                bit = 4;
                break;
            case 52:
                bit = 1;
                break;
            case 53:
                bit = 16;
                break;
            case 54:
                bit = 2;
                break;
            case 56:
                bit = 8;
                break;
            default:
                break;
        }

        // Example: a press mapped to 54 takes flags from 0 to 2, and its release clears bit 2
        // again without touching other held keys.
        if (mode_set == 0) {
            this.flags |= bit;
            return;
        }

        this.flags &= ~bit;
    }

    public abstract void handlePointer(int x, int y, int type);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onHide();

    public abstract void onUpdate();

    public abstract int getMusicTrack();

    /****
     *
     * 游戏结束,通关与否
     */
    public abstract boolean isFinished();

    public static void applyCheat() {
        GridMenu.enableAll();
    }

    private void startStage(boolean start) {
        // Clears the post-result hint so phase 58's box does not carry into the next stage.
        GameScene.wrappedLines = null;
        GameScene.wrapFont = null;
        // A fresh message tween is built before the showMessage calls below, since showMessage
        // returns early while spriteList is null.
        Object[] tween = new Object[2];
        Sprite.initTween(tween);
        this.spriteList = tween;
        // Animation 0 is set first so frame 0's data can be read: rect[0] becomes the box's x
        // anchor and rect[1] plus half of rect[3] its y anchor.
        this.scoreLabel.setAnimation(0, 1, true);

        final int[] rect = this.scoreLabel.getFrameData(0);
        this.messageX = rect[0];
        this.messageY = rect[1] + (rect[3] >> 1);

        // showLabel(0) then restarts animation 0 as a loop for drawing.
        this.showLabel(0);
        this.labelText = null;

        if (start) {
            // A negative showTime keeps message 70 up for 100000000 ms, so it stays until replaced
            // or cleared.
            if (this.allCleared) {
                this.showMessage(70, -1);
            }

            // The tutorial message appears once; the flag is saved with the game.
            if (GameView.chapter == 1 && GameView.stage == 4 && !GameScene.tutorialShown) {
                this.showMessage(73, 0);
                GameScene.tutorialShown = true;
            }
        }

        // The HUD slides over a quarter of halfWidth; the previous slot handle is passed back so
        // allocSlot can reuse it.
        GameScene.hudSlot = GameView.allocSlot(GameScene.hudSlot, this.halfWidth >> 2, 20, start, 0);

        this.messageTimer = 0;

        this.active = true;

        this.flashTimer = 0;
    }

    /**
     * After this, tick and drawHud do nothing and showMessage returns early until startStage runs
     * again.
     */
    protected final void endStage() {
        this.spriteList = null;
        this.labelText = null;
        this.messageTimer = 0;
        this.active = false;
        this.flashTimer = 0;
    }

    /**
     * Starts 300 ms during which drawHud also shows timerIcon; isMessageDone turns true when it
     * runs out.
     */
    protected final void setMessageDelay() {
        this.messageTimer = 300;
    }

    protected final boolean isMessageDone() {
        return this.messageTimer <= 0;
    }

    protected final void showLabel(int bodyPart) {
        this.scoreLabel.setAnimation(bodyPart, -1, true);
    }

    protected final void showMessage(int messageId, int showTime) {
        // Needs startStage to have run: without a tween the message is dropped.
        if (this.spriteList == null) return;

        if (GameScene.mode == 2)
            return;

        // Message 72 is shown once; the static flag is saved with the game.
        if (messageId == 72) {

            if (GameScene.messageShown)
                return;

            GameScene.messageShown = true;
        }

        this.messageId = messageId;

        // showTime below 0 means effectively permanent; 0 means the default 3000 ms.
        if (showTime < 0) {
            showTime = 100000000;
        } else if (showTime == 0) {
            showTime = 3000;
        }

        this.labelText = GameView.getString(messageId);

        // Reading time grows with length: showTime 0 and a 40-character string give 3000 + 40 × 50
        // = 5000 ms.
        this.messageDuration = showTime + this.labelText.length() * 50;

        // Slides the box in over the screen width; tick keeps this tween paused until the HUD slot
        // has finished its own slide.
        Sprite.startTween(this.spriteList, GameView.getScreenWidth(), 12, false, 2);
    }

    /**
     * Hides the box at once without sliding it out; the tween and the remaining duration are left
     * as they are.
     */
    protected final void clearMessage() {
        this.labelText = null;
    }

    protected final void tick(int delta) {

        // Nothing moves until startStage sets active; timerIcon, scoreLabel and spriteList must
        // all exist by then.
        if (this.active) {

            GameView.advanceSlot(GameScene.hudSlot);

            this.timerIcon.update(delta);

            if (this.messageTimer > 0) {
                this.messageTimer -= delta;
            }

            this.scoreLabel.update(delta);
            // The message tween is held while the HUD is still sliding in, so a message starts
            // moving only after the bar has arrived.
            Sprite.setTweenPaused(this.spriteList, !GameView.isSlotDone(GameScene.hudSlot));
            // When the duration runs out, a tween whose flag [1] is set and flag [0] clear is
            // restarted with true as its fourth argument so the box slides back out; if flag [0]
            // is already set and that tween has finished, the text is dropped.
            if (this.messageDuration > 0 && (this.messageDuration -= delta) <= 0) {
                if (((boolean[]) this.spriteList[0])[1] && !((boolean[]) this.spriteList[0])[0]) {
                    Sprite.startTween(this.spriteList, GameView.getScreenWidth(), 12, true, 1);
                } else if (((boolean[]) this.spriteList[0])[1] && Sprite.isTweenDone(this.spriteList)) {
                    this.labelText = null;
                }
            }

            // Also drops the text as soon as a tween with both flags set finishes, whether or not
            // the duration branch ran this frame.
            if (((boolean[]) this.spriteList[0])[1] && Sprite.isTweenDone(this.spriteList) && ((boolean[]) this.spriteList[0])[0]) {
                this.labelText = null;
            }

            // flashTimer stays 0 until phase 54 sets it to 1; from then it grows with time and
            // drives the digit blinking in drawHud.
            if (this.flashTimer != 0) {
                this.flashTimer += delta;
            }
        }
    }

    /***
     *
     * 边框 指针 提示
     */
    protected final void drawHud(Graphics g) {
        if (!this.active)
            return;

        // While the slot is sliding, yOff is the slot value minus the quarter-halfWidth distance
        // given to allocSlot, so the bar is drawn above its rest position; once the slot is done
        // yOff is 0.
        int sliding = !GameView.isSlotDone(GameScene.hudSlot) ? 1 : 0;
        int yOff = sliding != 0 ? GameView.getSlotValue(GameScene.hudSlot) - (this.halfWidth >> 2) : 0;

        int leftW = this.barLeft.getWidth();
        int cycleW = this.barMiddle.getWidth();
        // Middle tiles are placed three quarters of their width apart so neighbours overlap; a
        // 40-pixel tile gives a step of 30, starting three quarters of the way across the left
        // cap.
        int step = cycleW - (cycleW >> 2);

        // 重复打印中间条
        for (int x = leftW - (leftW >> 2); x < GameView.getScreenWidth(); x += step) {
            this.barMiddle.draw(g, x, yOff);
        }

        this.barLeft.draw(g, 0, yOff);

        this.barRight.draw(g, GameView.getScreenWidth(), yOff);

        // With flashTimer running, the digits show for the first 500 of every 1000 and are hidden
        // for the rest.
        if (this.flashTimer == 0 || this.flashTimer % 1000 < 500) {
            this.numberLabel.draw(g, GameView.getScreenWidth(), yOff);

            // 个位+十位
            int timerPart = GameScene.timer % 100;

            if (GameScene.mode == 2) {
                timerPart = GameScene.roundTime % 100;
            }

            // Negative values are shown as 00.
            if (timerPart < 0) timerPart = 0;
            this.timeLabel.setFrame(timerPart / 10);
            this.timeLabel.draw(g, GameView.getScreenWidth(), yOff);
            final int[] animRect = this.timeLabel.getFrameData(0);

            final int timeBgWidth = animRect[2];
            // timerIcon is drawn at the units digit's position, and only while messageTimer is
            // running.
            if (this.messageTimer > 0) {
                this.timerIcon.draw(g, GameView.getScreenWidth() + timeBgWidth, yOff);
            }

            this.timeLabel.setFrame(timerPart % 10);
            this.timeLabel.draw(g, GameView.getScreenWidth() + timeBgWidth, yOff);
        }

        if (GameScene.mode == 2) {
            this.modeScoreLabel.draw(g, 0, yOff);
        } else {
            this.scoreLabel.draw(g, 0, yOff);
        }

        // Lines wrap to the space right of messageX less two frame tiles; the box is the widest
        // wrapped line plus those two tiles.
        if (this.labelText != null) {
            final int boxAdd = this.menuFrame[4].getWidth() << 1;
            final int maxLineW = GameView.getScreenWidth() - boxAdd - this.messageX;

            final Object[] font = GameScene.textFont;
            int w = 0;
            final String[] lines = wrapText(this.labelText, font, maxLineW);
            for (int li = 0; li < lines.length; ++li) {
                int lineW = Sprite.getStringWidth(font, lines[li]) + boxAdd;
                if (w < lineW) {
                    w = lineW;
                }
            }
            final int boxH = Sprite.getFontHeight(font) * lines.length + this.menuFrame[4].getHeight();
            // The tween value is subtracted from messageX, so the box moves horizontally as the
            // tween plays.
            final int anchorOff = Sprite.getTweenValue(this.spriteList);
            final int boxX = this.messageX - anchorOff;
            final int boxY = this.messageY - Sprite.getFontHeight(font);

            GameView.drawTiledGrid(g, this.menuFrame, boxX, boxY + yOff, w, boxH);
            int textY = boxY + (this.menuFrame[4].getHeight() >> 1);
            for (int li = 0; li < lines.length; ++li) {
                // Anchor 17 is HCENTER | TOP in Graphics terms, so each line is centred in the
                // box.
                Sprite.drawString(font, g, lines[li], boxX + (w >> 1), textY + yOff, 17);
                textY += Sprite.getFontHeight(font);
            }
        }
    }

    private void prepareResult(boolean start) {
        // The result panel slides over the full halfWidth, unlike the HUD's quarter.
        GameScene.resultSlot = GameView.allocSlot(GameScene.resultSlot, this.halfWidth, 32, start, 2);
        this.resultVisible = true;
        this.titleBox = GameScene.titleFont;
        this.titleText = GameView.getString(GameView.chapterNameIds[GameView.chapter - 1]);
        this.line1Text = GameView.getStageTitle(GameView.chapter, GameView.stage);
        int chapterIndex = GameView.chapter - 1;
        int stageIndex = GameView.getStageIndex(GameView.chapter, GameView.stage);
        // Rows show the time cutoffs for three, two and one grades. Example: stageLimit 120 and
        // thresholds {60, 30, 0} give "= 60x", "= 90x" and "= 120x", the same bounds saveGrade
        // tests timer against.
        this.line2Text = new StringBuffer().append(GameScene.linePrefix).append(GameScene.stageLimit - GameScene.stageThresholds[chapterIndex][stageIndex][0]).append(GameScene.lineSuffix).toString();
        this.line3Text = new StringBuffer().append(GameScene.linePrefix).append(GameScene.stageLimit - GameScene.stageThresholds[chapterIndex][stageIndex][1]).append(GameScene.lineSuffix).toString();
        this.line4Text = new StringBuffer().append(GameScene.linePrefix).append(GameScene.stageLimit - GameScene.stageThresholds[chapterIndex][stageIndex][2]).append(GameScene.lineSuffix).toString();
    }

    public final void updateResult() {
        if (this.resultVisible) {
            GameView.advanceSlot(GameScene.resultSlot);
        }
    }

    public final void drawResult(Graphics graphics) {
        if (!this.resultVisible) {
            return;
        }
        // The chapter name is bottom-anchored on the banner line (33) and the stage title
        // top-anchored on it (17); the three rows start half a bar plus half a row below the
        // banner top and are rowH apart.
        int panelH = GameView.getScoreBarHeight();
        int top = GameView.getContentHeight() / 3;
        int max = Math.max(this.titleLabel.getHeight(), Sprite.getFontHeight(GameScene.textFont));
        int rowH = Math.max(this.subtitleLabel.getHeight(), max);
        int centerX = GameView.getScreenWidth() >> 1;
        int rowsTop = top + (panelH >> 1) + (rowH >> 1);
        // Slot value minus halfWidth: negative while the panel slides in, 0 once it has arrived,
        // and added to every y below.
        int slide = GameView.getSlotValue(GameScene.resultSlot) - this.halfWidth;
        int row1Y = rowsTop + slide;
        int bannerY = top + slide;
        GameView.drawScoreBar(graphics, bannerY);
        drawText(graphics, this.titleBox, this.titleText, GameView.getScreenWidth() >> 1, bannerY, 33);
        drawText(graphics, GameScene.textFont, this.line1Text, GameView.getScreenWidth() >> 1, bannerY, 17);
        // Icons are placed from the width of sampleLine rather than each row, so all three rows
        // line up.
        int textW = Sprite.getStringWidth(GameScene.textFont, GameScene.sampleLine);
        int gradeW = this.subtitleLabel.getWidth();
        int iconW = this.titleLabel.getWidth();
        this.titleLabel.draw(graphics, centerX + (textW >> 1) + (iconW >> 1), row1Y);
        drawText(graphics, GameScene.textFont, this.line2Text, centerX, row1Y, 3);
        // subtitleLabel frames 0, 1 and 2 label the rows built from thresholds 0, 1 and 2.
        this.subtitleLabel.setFrame(0);
        this.subtitleLabel.draw(graphics, centerX - (textW >> 1) - (gradeW >> 1), row1Y);
        int row2Y = row1Y + rowH;
        this.titleLabel.draw(graphics, centerX + (textW >> 1) + (iconW >> 1), row2Y);
        drawText(graphics, GameScene.textFont, this.line3Text, centerX, row2Y, 3);
        this.subtitleLabel.setFrame(1);
        this.subtitleLabel.draw(graphics, centerX - (textW >> 1) - (gradeW >> 1), row2Y);
        int row3Y = row2Y + rowH;
        this.titleLabel.draw(graphics, centerX + (textW >> 1) + (iconW >> 1), row3Y);
        drawText(graphics, GameScene.textFont, this.line4Text, centerX, row3Y, 3);
        this.subtitleLabel.setFrame(2);
        this.subtitleLabel.draw(graphics, centerX - (textW >> 1) - (gradeW >> 1), row3Y);
    }

    /*****
     * 关卡通过-计算星级
     */
    protected final void saveGrade(boolean preview) {
        // In mode 2 only a final call writes: the cleared flag is ORed into the level's mark, so a
        // marked level stays marked. A preview call in mode 2 does nothing.
        if (GameScene.mode == 2) {
            if (!preview) {
                PuzzleBoard.marked[PuzzleBoard.currentLevel] |= GameScene.stageCleared;
                return;
            }
        } else {
            // A failed stage returns before grade is set, so grade keeps whatever value it already
            // had.
            if (!GameScene.stageCleared) {
                return;
            }
            byte oldGrade = GameView.stars[GameView.chapter - 1][GameView.getStageIndex(GameView.chapter, GameView.stage)];
            int chapterIndex = GameView.chapter - 1;
            int stageIndex = GameView.getStageIndex(GameView.chapter, GameView.stage);
            this.grade = 0;
            if (GameScene.stageCleared) {
                // Example with stageLimit 120 and thresholds {60, 30, 0}: timer 55 gives 3, 75
                // gives 2, 100 gives 1 and 130 gives 0. A time exactly on a cutoff earns the
                // better grade.
                if (GameScene.timer <= GameScene.stageLimit - GameScene.stageThresholds[chapterIndex][stageIndex][0]) {
                    this.grade = 3;
                } else if (GameScene.timer <= GameScene.stageLimit - GameScene.stageThresholds[chapterIndex][stageIndex][1]) {
                    this.grade = 2;
                } else if (GameScene.timer <= GameScene.stageLimit - GameScene.stageThresholds[chapterIndex][stageIndex][2]) {
                    this.grade = 1;
                }
            }
            // A preview only computes grade for the ending; a saved grade is never lowered, since
            // the larger of the new and stored values is kept.
            if (!preview) {
                GameView.stars[chapterIndex][stageIndex] = (byte) Math.max(this.grade, oldGrade);
            }
        }
    }

    protected final void setPendingTips(int hint, int tip) {
        this.pendingHint = hint;
        this.pendingTip = tip;
    }

    protected final void showRandomComment(int kind) {
        // kind 0 picks message 77 or 78 and kind 1 picks 79 or 80 at random, each for the default
        // time; other kinds show nothing.
        if (kind == 0) {
            showMessage((new int[]{77, 78})[nextInt(2)], 0);
            return;
        }
        if (kind == 1) {
            showMessage((new int[]{79, 80})[nextInt(2)], 0);
        }
    }

    protected final void updateTips(int delta) {
        // Needs the step 7 and step 8 sprites; their animations advance here even when nothing is
        // pending.
        this.directionSprites[0].update(delta);
        this.directionSprites[1].update(delta);
        this.directionSprites[2].update(delta);
        this.directionSprites[3].update(delta);
        this.nextIcon.update(delta);
        this.wrapBox.update(delta);
        if (this.pendingHint >= 0) {
            // 提示编号与消息编号成对
            int[] pairs = {4, 81, 5, 82, 9, 83, 6, 84, 7, 85, 8, 86, 10, 87};
            for (int i = 0; i < pairs.length; i += 2) {
                if (this.pendingHint == pairs[i] && !GameScene.hintsShown[this.pendingHint]) {
                    GameScene.hintsShown[this.pendingHint] = true;
                    showMessage(pairs[i + 1], 0);
                    this.pendingHint = -1;
                    break;
                }
            }
        }
        if (this.pendingTip >= 0) {
            // Tips 1 and 2 map to messages 75 and 76 under the same once-only rule; after a match
            // pendingTip is -1, so no later pair can match in this loop.
            int[] pairs = {1, 75, 2, 76};
            for (int i = 0; i < pairs.length; i += 2) {
                if (this.pendingTip == pairs[i] && !GameScene.tipsShown[this.pendingTip]) {
                    GameScene.tipsShown[this.pendingTip] = true;
                    showMessage(pairs[i + 1], 0);
                    this.pendingTip = -1;
                }
            }
        }
    }

    /**
     * On a cleared non-challenge stage the sequence goes 50, 51 and 53, and plays on from there
     * until the skip key's finishEnding jumps to 56.
     */
    protected final void startEnding(boolean intro) {
        // intro true plays the opening, false the result; inMapMode is cleared only for the
        // result.
        if (!intro) {
            GameView.inMapMode = false;
        }
        GameScene.showBorders = false;
        GameScene.pageVisible = false;
        GameScene.gradeVisible = false;
        this.sliderVisible = false;
        this.resultPlayed = false;
        // Fresh tweens every time, so nothing from an earlier ending carries over.
        Object[] pageTweenX = new Object[2];
        Sprite.initTween(pageTweenX);
        this.pageTweenX = pageTweenX;
        Object[] pageTweenY = new Object[2];
        Sprite.initTween(pageTweenY);
        this.pageTweenY = pageTweenY;
        Object[] resultTween = new Object[2];
        Sprite.initTween(resultTween);
        this.resultTween = resultTween;
        Object[] gradeTween = new Object[2];
        Sprite.initTween(gradeTween);
        this.gradeTween = gradeTween;
        if (GameScene.mode == 2) {
            // Mode 2 opening shows message 120 filled with the 1-based level number and starts the
            // HUD straight away.
            if (intro) {
                this.phase = 4;
                this.resultText = GameView.formatMessage(GameView.getString(120), new String[]{new StringBuffer().append("").append(PuzzleBoard.currentLevel + 1).toString()});
                startStage(true);
            } else {
                this.phase = 52;
                // Mode 2 result text: 121 on a clear, 122 on a fail, or 123 on a fail after
                // resultShown was set.
                this.resultText = GameView.getString(GameScene.stageCleared ? 121 : 122);
                if (!GameScene.stageCleared && this.resultShown) {
                    this.resultText = GameView.getString(123);
                }
            }
            Sprite.startTween(this.resultTween, this.halfWidth, 16, true, 2);
        } else {
            // Outside mode 2 the opening starts at phase 0 with the result panel sliding in, a
            // clear starts at 50, and a fail jumps to 52 with message 56 and its banner tween.
            this.phase = intro ? 0 : 50;
            if (intro) {
                GameScene.showBorders = true;
                prepareResult(true);
            } else if (GameScene.stageCleared) {
                this.resultText = GameView.getString(57);
                GameScene.resultStartTime = System.currentTimeMillis();
                // This call and the one at the end both run for a clear, moving it from 50 through
                // 51 to 53 before startEnding returns.
                updateEnding(0);
            } else {
                this.phase = 52;
                this.resultText = GameView.getString(56);
                Sprite.startTween(this.resultTween, this.halfWidth, 16, true, 2);
            }
        }
        // For the other paths this single call turns phase 0 into 1 by setting up the scroll, or
        // leaves 4 and 52 waiting on the fresh start time.
        GameScene.resultStartTime = System.currentTimeMillis();
        updateEnding(0);
    }

    protected final boolean finishEnding() {
        // In mode 2 the ending ends at once.
        if (GameScene.mode == 2) {
            this.phase = 100;
            return true;
        }
        // First skip during an unfinished clear sequence: jump to 56, where resultPlayed makes
        // every result tween finish immediately; false tells the caller the ending is still
        // running.
        if (!this.resultPlayed && this.phase >= 50 && this.phase != 58 && GameScene.stageCleared) {
            this.phase = 56;
            GameView.resetSoftKeys();
            this.resultPlayed = true;
            GameScene.pageVisible = false;
            this.sliderAnimating = false;
            GameScene.drawBackground = false;
            return false;
        }
        // Second skip, or any other case: tear the ending down. startStage gets true only when the
        // ending was the opening (phase below 50), so stage-start messages are not repeated after
        // a result.
        GameScene.showBorders = false;
        this.resultVisible = false;
        startStage(this.phase < 50);
        this.sliderVisible = false;
        GameScene.pageVisible = false;
        this.phase = 100;
        Object[] pageTweenX = new Object[2];
        Sprite.initTween(pageTweenX);
        this.pageTweenX = pageTweenX;
        Object[] pageTweenY = new Object[2];
        Sprite.initTween(pageTweenY);
        this.pageTweenY = pageTweenY;
        return true;
    }

    /**
     * Before the result has played only key 14 is offered; afterwards key 15, plus key 23 when the
     * grade is below 3. In mode 2, key 14 before the result and key 15 after a clear.
     */
    protected final void setEndingKeys() {
        GameView.resetSoftKeys();
        if (GameScene.mode == 2) {
            if (this.phase < 50) {
                GameView.setSoftKey(14, 3);
                return;
            }
            if (GameScene.stageCleared) {
                GameView.setSoftKey(15, 1);
                return;
            }
        } else {
            if (this.phase < 50 || !this.resultPlayed) {
                GameView.setSoftKey(14, 3);
            }
            if (this.phase >= 50 && this.resultPlayed) {
                GameView.setSoftKey(15, 1);
                if (this.grade < 3) {
                    GameView.setSoftKey(23, 3);
                }
            }
        }
    }

    /*****
     * 开场/结算动画的阶段推进
     */
    protected final boolean updateEnding(int delta) {
        // Called every frame; true is returned only when the opening scroll finishes (phase 2 to
        // 3) or a result wait in phase 4 or 52 ends, except a cleared mode-2 result.
        if (GameScene.gradeVisible) {
            GameScene.cellSprites[0].update(delta);
            GameScene.cellSprites[1].update(delta);
            GameScene.cellSprites[2].update(delta);
        }
        if (this.sliderAnimating) {
            this.slideLabel.update(delta);
        }
        switch (this.phase) {
            case 0: {
                // Sets up the opening: the camera jumps back 500 plus one screen width from where
                // it was, and the slide label starts one label width left of the camera.
                this.savedCameraX = GameScene.cameraX;
                this.phase = 1;
                Sprite.startTween(this.scrollTween, GameView.getScreenWidth(), 32, true, 2);
                Sprite.setTweenPaused(this.scrollTween, true);
                // The tween is started paused so its first step can be sampled as the speed of the
                // constant-speed part of the scroll.
                this.scrollStep = Sprite.getTweenValueAt(this.scrollTween, 1) - Sprite.getTweenValueAt(this.scrollTween, 0);
                GameScene.cameraX = this.savedCameraX - 500 - GameView.getScreenWidth();
                this.sliderOffset = -this.slideLabel.getWidth();
                this.sliderAnimating = true;
                this.sliderVisible = true;
                this.sliderX = GameScene.cameraX - GameScene.viewOffsetX + this.sliderOffset;
                break;
            }
            case 1:
                // Constant-speed part: the camera steps right by scrollStep per update, while the
                // slider's own offset creeps right 2 pixels at a time up to a quarter screen.
                GameScene.cameraX += this.scrollStep;
                this.sliderX = GameScene.cameraX - GameScene.viewOffsetX + this.sliderOffset;
                if (this.sliderOffset < GameView.getScreenWidth() >> 2) {
                    this.sliderOffset += 2;
                }
                // Example with savedCameraX 1000 and width 240: phase 1 starts at 260 and hands
                // over at 760 or more; phase 2 then sets the camera to 760 plus the tween value,
                // reaching 1000 when that value reaches 240.
                if (GameScene.cameraX >= this.savedCameraX - GameView.getScreenWidth()) {
                    this.phase = 2;
                    Sprite.setTweenPaused(this.scrollTween, false);
                    GameScene.showBorders = false;
                    // The result panel and the HUD, with its stage-start messages, start as the
                    // camera begins to ease in.
                    prepareResult(false);
                    startStage(true);
                }
                break;
            case 2:
                GameScene.cameraX = this.savedCameraX - GameView.getScreenWidth() + Sprite.getTweenValue(this.scrollTween);
                this.sliderX = GameScene.cameraX - GameScene.viewOffsetX + this.sliderOffset;
                this.sliderOffset += this.scrollStep;
                // Returning true tells the caller the scroll is done; the slider keeps moving in
                // phase 3.
                if (Sprite.isTweenDone(this.scrollTween)) {
                    this.phase = 3;
                    return true;
                }
                break;
            case 3:
                // Keeps moving the slider right until it leaves the screen, then the opening is
                // over.
                if (this.sliderVisible) {
                    this.sliderX = GameScene.cameraX - GameScene.viewOffsetX + this.sliderOffset;
                    if (this.sliderX < GameView.getScreenWidth()) {
                        this.sliderOffset += this.scrollStep;
                        break;
                    }
                    this.sliderVisible = false;
                    this.phase = 100;
                }
                break;
            case 4:
            case 52:
                // Waits for more than 2000 ms since resultStartTime and for the banner tween to
                // finish.
                if (((int) (System.currentTimeMillis() - GameScene.resultStartTime) > 2000 ? 1 : 0) != 0 && Sprite.isTweenDone(this.resultTween)) {
                    // A cleared mode-2 result moves to 58 but returns false, so it waits for a
                    // key; every other case reports the wait over.
                    if (GameScene.mode == 2 && this.phase != 4 && GameScene.stageCleared) {
                        this.phase = 58;
                        return false;
                    }
                    this.phase = 58;
                    return true;
                }
                break;
            case 50:
                this.phase = 51;
                GameScene.resultStartTime = System.currentTimeMillis();
                break;
            case 51:
                // Beam values restart from 0; message 57 shows and the slider is placed at the
                // camera position plus viewOffsetX.
                GameScene.beamTime = 0;
                GameScene.beamWidth = 0;
                GameScene.beamInner = 0;
                this.phase = 53;
                showMessage(57, 0);
                GameScene.pageVisible = false;
                this.sliderX = GameScene.cameraX + GameScene.viewOffsetX;
                this.sliderAnimating = true;
                this.sliderVisible = true;
                break;
            case 53:
                GameScene.beamTime += delta;
                GameScene.flashIcon.update(delta);
                // Beam envelope: width grows to 139 (inner 27) over 250 ms, holds until 300, then
                // shrinks to 0 at 500. Example: beamTime 125 gives width 69 and inner 13; beamTime
                // 400 gives 100 × 139 / 200 = 69 and inner 13. Particles spawn only during the
                // first 300 ms.
                if (GameScene.beamTime > 500) {
                    GameScene.beamTime = 500;
                    GameScene.beamInner = 0;
                    GameScene.beamWidth = 0;
                } else if (GameScene.beamTime < 250) {
                    GameScene.beamWidth = GameScene.beamTime * 139 / 250;
                    GameScene.beamInner = GameScene.beamTime * 27 / 250;
                    spawnBeamParticles();
                } else if (GameScene.beamTime < 300) {
                    GameScene.beamWidth = 139;
                    GameScene.beamInner = 27;
                    spawnBeamParticles();
                } else {
                    GameScene.beamWidth = (500 - GameScene.beamTime) * 139 / 200;
                    GameScene.beamInner = (500 - GameScene.beamTime) * 27 / 200;
                }
                // The slider moves left 3 pixels per update until within 84 pixels of targetX;
                // phase 54 needs both the beam finished and the slider stopped.
                if (this.sliderX > GameScene.targetX + 84) {
                    this.sliderX -= 3;
                } else {
                    this.sliderAnimating = false;
                }
                if (GameScene.beamTime == 500 && !this.sliderAnimating) {
                    this.phase = 54;
                    this.wideX = GameView.getScreenWidth();
                    GameScene.drawBackground = false;
                }
                break;
            case 54: {
                // The wide banner sweeps left by an eighth of the screen per update, but only for
                // a three-grade result; any other grade goes straight on.
                this.wideX -= GameView.getScreenWidth() >> 3;
                if (this.grade >= 3 && this.wideX >= -this.wideLabel.getWidth()) {
                    break;
                }
                this.phase = 56;
                // The page flies from (targetX, targetY - 22) to the slider's centre horizontally
                // and 32 pixels up; element [1][1] of each tween gets the start value, and
                // drawEnding uses the tween values directly as the page position.
                this.pageX = GameScene.targetX;
                this.pageY = GameScene.targetY - 22;
                Sprite.startTween(this.pageTweenX, this.sliderX + (this.slideLabel.getWidth() >> 1) - this.pageX, 32, true, 0);
                ((int[]) this.pageTweenX[1])[1] = this.pageX;
                Sprite.startTween(this.pageTweenY, -32, 32, true, 3);
                ((int[]) this.pageTweenY[1])[1] = this.pageY;
                GameScene.pageVisible = true;
                // Starts the HUD digit blinking.
                this.flashTimer = 1;
                break;
            }
            case 56:
                this.phase = 57;
                GameScene.gradeVisible = true;
                // Result text by grade: 0 uses 55, 1 uses 60, 2 uses 59 and 3 uses 58.
                this.resultText = GameView.getString((new int[]{55, 60, 59, 58})[this.grade]);
                Sprite.startTween(this.resultTween, this.halfWidth, 16, true, 2);
                Sprite.startTween(this.gradeTween, this.halfWidth, 32, true, 2);
                // When reached through the skip key, all tweens are finished at once so the result
                // appears without animation.
                if (this.resultPlayed) {
                    Sprite.finishTween(this.resultTween);
                    Sprite.finishTween(this.gradeTween);
                    Sprite.finishTween(this.pageTweenX);
                }
                break;
            case 57:
                // The page stays visible only while its horizontal tween runs.
                GameScene.pageVisible = !Sprite.isTweenDone(this.pageTweenX);
                if (Sprite.isTweenDone(this.resultTween) && !GameScene.pageVisible) {
                    this.phase = 58;
                    // Below three grades a hint is built from one of messages 88-90, filled with
                    // the three-grade cutoff, stageLimit minus threshold 0.
                    if (this.grade < 3) {
                        String template = GameView.getString((new int[]{88, 89, 90})[nextInt(3)]);
                        int chapterIndex = GameView.chapter - 1;
                        int stageIndex = GameView.getStageIndex(GameView.chapter, GameView.stage);
                        String hint = GameView.formatMessage(template,
                                new String[]{new StringBuffer().append("").append(GameScene.stageLimit - GameScene.stageThresholds[chapterIndex][stageIndex][0]).toString()});
                        // The hint wraps to the screen width less two frame tiles, and prepareHint
                        // takes one more tile off for the border.
                        prepareHint(GameScene.textFont, hint, GameView.getScreenWidth() - (this.menuFrame[4].getWidth() << 1));
                    }
                    this.resultPlayed = true;
                    setEndingKeys();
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

    public final void drawEnding(Graphics graphics, boolean overlay) {
        // Phase 100 draws nothing.
        if (this.phase == 100) {
            return;
        }
        // overlay false draws world-space items converted with cameraX and viewOffsetX; overlay
        // true draws screen-space banners and the hint box.
        if (!overlay) {
            if (GameScene.pageVisible) {
                int x = this.pageX;
                int y = this.pageY;
                // Until pageTweenX's flag [1] is set the stored start point is drawn; after that
                // the tween values are.
                if (((boolean[]) this.pageTweenX[0])[1]) {
                    x = Sprite.getTweenValue(this.pageTweenX);
                    y = Sprite.getTweenValue(this.pageTweenY);
                }
                if (this.pageLabel != null) {
                    this.pageLabel.draw(graphics, x - GameScene.cameraX + GameScene.viewOffsetX, y);
                }
            }
            if (this.sliderVisible) {
                this.slideLabel.draw(graphics, this.sliderX - GameScene.cameraX + GameScene.viewOffsetX, GameView.getContentHeight());
            }
            if (GameScene.gradeVisible && this.grade > 0) {
                // While the result tween runs, the grade cell slides with gradeTween; afterwards
                // it sits at the screen centre. This pass ends after drawing it.
                int offset = (!Sprite.isTweenDone(this.resultTween) ? 1 : 0) != 0 ? Sprite.getTweenValue(this.gradeTween) - this.halfWidth : 0;
                GameScene.cellSprites[this.grade - 1].draw(graphics, GameView.getScreenWidth() >> 1, (GameView.getContentHeight() >> 1) + offset);
                return;
            }
        } else {
            // The wide banner is clipped to the content area while it sweeps.
            if (this.phase == 54) {
                graphics.setClip(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
                this.wideLabel.draw(graphics, this.wideX, GameView.getContentHeight());
            }
            if (this.resultTween != null && ((boolean[]) this.resultTween[0])[1]) {
                int offset = (!Sprite.isTweenDone(this.resultTween) ? 1 : 0) != 0 ? Sprite.getTweenValue(this.resultTween) - this.halfWidth : 0;
                GameView.drawScoreBar(graphics, (GameView.getContentHeight() >> 1) + offset);
                if (GameScene.gradeVisible && this.grade > 0) {
                    GameScene.cellSprites[this.grade - 1].draw(graphics, GameView.getScreenWidth() >> 1, (GameView.getContentHeight() >> 1) + offset);
                }
                drawText(graphics, GameScene.titleFont, this.resultText, GameView.getScreenWidth() >> 1, (GameView.getContentHeight() >> 1) + offset, 3);
            }
            // Hint box with its left edge fixed at x 64, resting on the bottom of the content
            // area; width and height come from prepareHint.
            if (this.phase == 58 && GameScene.wrappedLines != null) {
                int boxY = GameView.getContentHeight() - GameScene.wrapHeight;
                GameView.drawTiledGrid(graphics, this.menuFrame, 64, boxY, GameScene.wrapWidth, GameScene.wrapHeight);
                int textY = boxY + (this.menuFrame[4].getHeight() >> 1);
                for (int i = 0; i < GameScene.wrappedLines.length; i++) {
                    Sprite.drawString(GameScene.wrapFont, graphics, GameScene.wrappedLines[i], 64 + (GameScene.wrapWidth >> 1), textY, 17);
                    textY += Sprite.getFontHeight(GameScene.wrapFont);
                }
            }
        }
    }

    private static void spawnBeamParticles() {
        // Overwrites the shared gravity, which affects every live particle.
        GameScene.gravity = 150;
        int x = GameScene.targetX + GameScene.viewOffsetX - GameScene.cameraX;
        int life = GameScene.flashIcon.getDuration();
        for (int i = 0; i < 5; i++) {
            // Ten particles per call, five thrown left and five right with a horizontal speed of
            // 1500-3999 and vy -4500 to -10499, weight 2-4, living one flashIcon cycle.
            addParticle(GameScene.flashIcon, 16777215, x, GameScene.targetY, -1500 - nextInt(2500), -4500 - nextInt(6000), 2, life, 2 + nextInt(3), 0, 0);
            addParticle(GameScene.flashIcon, 16777215, x, GameScene.targetY, 1500 + nextInt(2500), -4500 - nextInt(6000), 2, life, 2 + nextInt(3), 0, 0);
        }
    }

    public final void drawBeam(Graphics graphics) {
        // Drawn only in phases 51 and 53: two rectangles centred on targetX from the top down to
        // targetY, the inner one narrower by beamInner on each side.
        if (this.phase == 51 || this.phase == 53) {
            graphics.setColor(-1430524161);
            graphics.fillRect(GameScene.targetX - (GameScene.beamWidth >> 1) - GameScene.cameraX + GameScene.viewOffsetX, 0, GameScene.beamWidth, GameScene.targetY);
            graphics.setColor(-1711276033);
            graphics.fillRect(GameScene.targetX - (GameScene.beamWidth >> 1) + GameScene.beamInner - GameScene.cameraX + GameScene.viewOffsetX, 0,
                    GameScene.beamWidth - (GameScene.beamInner << 1), GameScene.targetY);
        }
    }

    /**
     * Three looping confetti sprites for spawnConfetti; releaseConfetti drops them.
     */
    protected static void loadConfetti() {
        GameScene.confettiA = new Sprite(Sprite.loadFrame(131280), true);
        GameScene.confettiB = new Sprite(Sprite.loadFrame(131278), true);
        GameScene.confettiC = new Sprite(Sprite.loadFrame(131279), true);
        GameScene.confettiA.setAnimation(0, -1, true);
        GameScene.confettiB.setAnimation(0, -1, true);
        GameScene.confettiC.setAnimation(0, -1, true);
    }

    protected static void spawnConfetti(int x, int y) {
        // x and y are world positions; the particles start at their screen position with targetY
        // added. Thirty per call, half to each side, with half the speed ranges of the beam
        // particles; flashIcon must be loaded for their life span.
        GameScene.gravity = 150;
        int px = x + GameScene.viewOffsetX - GameScene.cameraX;
        int py = y - GameScene.cameraY + GameScene.targetY;
        int life = GameScene.flashIcon.getDuration();
        for (int i = 0; i < 5; i++) {
            addParticle(GameScene.confettiA, -1, px, py, -750 - nextInt(1250), -2250 - nextInt(3000), 2, life, 2 + nextInt(3), 0, 0);
            addParticle(GameScene.confettiA, -1, px, py, 750 + nextInt(1250), -2250 - nextInt(3000), 2, life, 2 + nextInt(3), 0, 0);
            addParticle(GameScene.confettiB, -1, px, py, -750 - nextInt(1250), -2250 - nextInt(3000), 2, life, 2 + nextInt(3), 0, 0);
            addParticle(GameScene.confettiB, -1, px, py, 750 + nextInt(1250), -2250 - nextInt(3000), 2, life, 2 + nextInt(3), 0, 0);
            addParticle(GameScene.confettiC, -1, px, py, -750 - nextInt(1250), -2250 - nextInt(3000), 2, life, 2 + nextInt(3), 0, 0);
            addParticle(GameScene.confettiC, -1, px, py, 750 + nextInt(1250), -2250 - nextInt(3000), 2, life, 2 + nextInt(3), 0, 0);
        }
    }

    protected static void releaseConfetti() {
        GameScene.confettiA = null;
        GameScene.confettiB = null;
        GameScene.confettiC = null;
    }

    /**
     * Restarts the 2000 ms wait of phases 4 and 52.
     */
    public static void resetResultTime() {
        GameScene.resultStartTime = System.currentTimeMillis();
    }

    public static void shortSleep() {
        try {
            // Pauses the calling thread for 150 ms; an interruption or other exception just ends
            // the pause.
            Thread.sleep(150);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 线性同余随机数
    public static int nextInt(int bound) {
        // Same multiplier, addend and 48-bit mask as java.util.Random; the top 32 bits of the
        // state go through Math.abs and are reduced modulo bound. bound must be positive: 0 throws
        // ArithmeticException.
        if (GameScene.randomSeed == 0L) {
            GameScene.randomSeed = System.currentTimeMillis();
        }
        return Math.abs((int) ((GameScene.randomSeed = GameScene.randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16)) % bound;
    }

    /**
     * Multiplies before dividing to keep precision; value·to must fit in an int. Example:
     * scaleInt(50, 100, 240) = 120. from 0 throws.
     */
    public static int scaleInt(int value, int from, int to) {
        return value * to / from;
    }

    /**
     * Float and double forms of scaleInt; in floating point a from of 0 gives infinity or NaN
     * instead of an exception.
     */
    public static float scale(float value, float from, float to) {
        return value * to / from;
    }

    public static double scale(double value, double from, double to) {
        return value * to / from;
    }

    public static boolean intersects(int x, int y, int w, int h, int x1, int y1, int w1, int h1) {
        // Strict overlap: rectangles that only share an edge do not intersect. Example: (0, 0, 10,
        // 10) against (10, 0, 5, 5) is false because 10 < 10 fails.
        if (x1 < x + w && x1 + w1 > x && y1 < y + h && y1 + h1 > y) {
            return true;
        }
        return false;
    }

    public static int[] append(int[] values, int value) {
        // Returns a new array one longer; the input array is left as it was.
        int[] result = new int[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    public static void drawText(Graphics graphics, Object[] font, String text, int x, int y, int anchor) {
        // Bit 2 (Graphics.VCENTER) is replaced by TOP (0x10) and y raised by half the font height,
        // so text can be centred vertically. Example: anchor 3 becomes 17.
        if ((anchor & 2) != 0) {
            anchor = anchor & ~2 | 0x10;
            y -= Sprite.getFontHeight(font) >> 1;
        }
        Sprite.drawString(font, graphics, text, x, y, anchor);
    }

    protected static Sprite newSprite(int[] resIds, boolean loop) {
        Sprite sprite = new Sprite(Sprite.loadDataArray(resIds), loop);
        // Registered so releaseResources releases it.
        if (GameScene.disposables == null) {
            GameScene.disposables = new Vector<>();
        }
        GameScene.disposables.addElement(sprite);
        return sprite;
    }

    protected static Sprite newSpriteById(int resId, boolean loop) {
        return newSprite(new int[]{resId}, loop);
    }

    private void prepareHint(Object[] font, String text, int maxWidth) {
        // Wraps to maxWidth less one tile, then adds a tile back to each line's width; the box
        // height is lines × font height plus one tile.
        int frameW = this.menuFrame[4].getWidth();
        GameScene.wrapWidth = 0;
        GameScene.wrappedLines = wrapText(text, font, maxWidth - frameW);
        for (int i = 0; i < GameScene.wrappedLines.length; i++) {
            int lineW = Sprite.getStringWidth(font, GameScene.wrappedLines[i]) + frameW;
            if (GameScene.wrapWidth < lineW) {
                GameScene.wrapWidth = lineW;
            }
        }
        GameScene.wrapHeight = Sprite.getFontHeight(font) * GameScene.wrappedLines.length + this.menuFrame[4].getHeight();
        GameScene.wrapFont = font;
    }

    public static void resetGravity(int value) {
        // The argument is not read; gravity is set to 50.
        GameScene.gravity = 50;
    }

    public static int addParticle(Sprite sprite, int color, int x, int y, int vx, int vy, int type, int life, int weight, int width, int height) {
        int slot;
        // Takes the first slot whose life is 0 or less and returns -1 when all 128 are live. The
        // type argument is not stored; every particle gets type 2.
        for (slot = 0; slot < 128 && GameScene.particleLife[slot] > 0; slot++) {}
        if (slot == 128) {
            return -1;
        }
        GameScene.particleLife[slot] = life;
        GameScene.particleStartX[slot] = x;
        GameScene.particleStartY[slot] = y;
        // Positions are kept scaled by 1024 so small velocities still move a particle.
        GameScene.particleX[slot] = x << 10;
        GameScene.particleY[slot] = y << 10;
        GameScene.particleVx[slot] = vx;
        GameScene.particleVy[slot] = vy;
        GameScene.particleWidth[slot] = width;
        GameScene.particleHeight[slot] = height;
        GameScene.particleType[slot] = 2;
        GameScene.particleGravity[slot] = weight;
        GameScene.particleSprites[slot] = sprite;
        GameScene.particleColor[slot] = color;
        return slot;
    }

    public static void updateParticles(int delta) {
        for (int i = 0; i < 128; i++) {
            if (GameScene.particleLife[i] > 0) {
                // A particle ends only when its life reaches 0; leaving the screen does not free
                // its slot.
                GameScene.particleLife[i] -= delta;
                // Per update, position += velocity × delta / 16 in 1/1024-pixel units: vx 2048
                // with delta 16 moves 2048 units, 2 pixels. vy grows by gravity × weight × delta /
                // 16, so gravity 150 and weight 2 add 300 per 16 ms.
                GameScene.particleX[i] += GameScene.particleVx[i] * delta >> 4;
                GameScene.particleY[i] += GameScene.particleVy[i] * delta >> 4;
                GameScene.particleVy[i] += GameScene.gravity * GameScene.particleGravity[i] * delta >> 4;
                if (GameScene.particleSprites[i] != null) {
                    GameScene.particleSprites[i].update(delta);
                }
            }
        }
    }

    public static void drawParticles(Graphics graphics, int x, int y) {
        for (int i = 0; i < 128; i++) {
            if (GameScene.particleLife[i] > 0) {
                graphics.setColor(GameScene.particleColor[i]);
                // Positions are converted back to pixels; a particle with no sprite is drawn as a
                // filled rectangle of its stored size in its colour.
                int px = GameScene.particleX[i] >> 10;
                int py = GameScene.particleY[i] >> 10;
                if (GameScene.particleSprites[i] != null) {
                    GameScene.particleSprites[i].draw(graphics, px, py);
                } else {
                    graphics.fillRect(px, py, GameScene.particleWidth[i], GameScene.particleHeight[i]);
                }
            }
        }
    }

    public static void clearParticles() {
        // Frees every slot by zeroing life; the other arrays keep old values that addParticle
        // overwrites.
        for (int i = 0; i < 128; i++) {
            GameScene.particleLife[i] = 0;
        }
    }

    public static void initEffect(Object[] effect, int resId, int unused) {
        // effect[0] is the area {x, y, width, height}; effect[1] holds 100 sprites; effect[2]
        // holds 100 rows of 17 ints used as 0-1 position, 2-3 start, 4-5 target, 6-7 size, 8 life
        // left, 9 total life, 10 type data, 11 type.
        effect[0] = new int[4];
        effect[2] = new int[100][17];
        effect[1] = new Sprite[100];
        for (int i = 0; i < ((Sprite[]) effect[1]).length; i++) {
            ((Sprite[]) effect[1])[i] = new Sprite(Sprite.loadFrame(resId), false);
            ((Sprite[]) effect[1])[i].setAnimation(0, -1, true);
            ((int[][]) effect[2])[i][8] = 0;
        }
        // The sine table comes from a rotation recurrence, velocity -= value × 25/1024 then value
        // += velocity × 25/1024, starting from value 0 and velocity 1024. Each entry advances
        // 25/1024 rad, so 256 entries span about 6.25 rad, close to one full turn, with peaks near
        // ±1024.
        int value = 0;
        int velocity = 1024;
        // 正弦表
        if (GameScene.sineTable == null) {
            GameScene.sineTable = new short[256];
            for (int i = 0; i < 256; i++) {
                GameScene.sineTable[i] = (short) value;
                velocity -= value * 25 >> 10;
                value += velocity * 25 >> 10;
            }
        }
        // Retargets only type-11 slots; right after init no slot is live.
        setEffectTarget(effect, 0, 0);
    }

    /**
     * The area is anchored at 0, 0; spawn positions and fall distances read its width [2] and
     * height [3].
     */
    public static final void setEffectArea(Object[] effect, int width, int height) {
        ((int[]) effect[0])[0] = 0;
        ((int[]) effect[0])[1] = 0;
        ((int[]) effect[0])[2] = width;
        ((int[]) effect[0])[3] = height;
    }

    public static final void setEffectTarget(Object[] effect, int x, int y) {
        for (int i = 0; i < ((int[][]) effect[2]).length; i++) {
            if (((int[][]) effect[2])[i][11] == 11) {
                ((int[][]) effect[2])[i][4] = x;
                ((int[][]) effect[2])[i][5] = y;
            }
        }
    }

    public static final void drawEffect(Object[] effect, Graphics graphics, int x, int y, int width, int height) {
        for (int index = 0; index < ((int[][]) effect[2]).length; index++) {
            // Only live slots are drawn; most types turn elapsed time into a progress of 0-255.
            // Example: total life 1000 with 250 left gives 255 × 750 / 1000 = 191.
            if (((int[][]) effect[2])[index][8] > 0) {
                int px = ((int[][]) effect[2])[index][0];
                int py = ((int[][]) effect[2])[index][1];
                int type;
                switch (type = ((int[][]) effect[2])[index][11]) {
                    case 0:
                        {
                            int progress = 255 * (((int[][]) effect[2])[index][9] - ((int[][]) effect[2])[index][8])
                                    / ((int[][]) effect[2])[index][9];
                            // Type 0 rises by up to a quarter of the height passed in.
                            py = ((int[][]) effect[2])[index][1] - (height >> 2) * progress / 255;
                            px = ((int[][]) effect[2])[index][0];
                            break;
                        }
                    case 1:
                    case 2:
                        {
                            int progress = 255 * (((int[][]) effect[2])[index][9] - ((int[][]) effect[2])[index][8])
                                    / ((int[][]) effect[2])[index][9];
                            // Types 1 and 2 unpack spawn data: bits 8-15 add to the drift, bits
                            // 16-23 set the wobble frequency, bits 24-31 the wobble amplitude.
                            // They fall by the area height and drift left for type 1, right for
                            // type 2.
                            int spread = ((int[][]) effect[2])[index][10] >> 8 & 0xff;
                            int frequency = ((int[][]) effect[2])[index][10] >> 16 & 0xff;
                            int amplitude = ((int[][]) effect[2])[index][10] >>> 24;
                            int fall = ((int[]) effect[0])[3];
                            int drift = (((int[]) effect[0])[2] >> 2) + spread;
                            int direction = type == 1 ? -1 : 1;
                            py = ((int[][]) effect[2])[index][1] + fall * progress / 255;
                            px = ((int[][]) effect[2])[index][0] + direction * (drift * progress / 255) + (amplitude * sin(frequency * progress) >> 10);
                            break;
                        }
                    case 3:
                    case 4:
                        {
                            int progress = 255 * (((int[][]) effect[2])[index][9] - ((int[][]) effect[2])[index][8])
                                    / ((int[][]) effect[2])[index][9];
                            int fall = ((int[]) effect[0])[3];
                            // Types 3 and 4 fall straight by the area height; type 4 also drifts
                            // left by a quarter of the area height.
                            int drift = type == 4 ? ((int[]) effect[0])[3] >> 2 : 0;
                            py = ((int[][]) effect[2])[index][1] + fall * progress / 255;
                            px = ((int[][]) effect[2])[index][0] - drift * progress / 255;
                            break;
                        }
                    case 5:
                    case 6:
                        {
                            int life = ((int[][]) effect[2])[index][8];
                            int progress = 255 * (((int[][]) effect[2])[index][9] - life) / ((int[][]) effect[2])[index][9];
                            // Types 5 and 6 fall by the area height plus 50 and sway on the sine
                            // table; type 5's amplitude is height / 16, type 6's height / 32 with
                            // the phase doubled.
                            int fall = ((int[]) effect[0])[3] + 50;
                            int amplitude = (type == 6 ? ((int[]) effect[0])[3] >> 4 : ((int[]) effect[0])[3] >> 3) / 2;
                            py = ((int[][]) effect[2])[index][1] + fall * progress / 255;
                            if (type == 6) {
                                progress <<= 1;
                            }
                            px = ((int[][]) effect[2])[index][0] + (amplitude * sin(progress) >> 10);
                            break;
                        }
                    case 7:
                        {
                            int progress = 255 * (((int[][]) effect[2])[index][9] - ((int[][]) effect[2])[index][8])
                                    / ((int[][]) effect[2])[index][9];
                            // Type 7 rises by a tenth of the height passed in with a sway of width
                            // / 25; its phase runs 0 to 1000, which the 256-entry lookup wraps
                            // almost four times.
                            int amplitude = width / 25;
                            int rise = height / 10;
                            py = ((int[][]) effect[2])[index][1] - rise * progress / 255;
                            px = ((int[][]) effect[2])[index][0] + (amplitude * sin(progress * 1000 / 255) >> 10);
                            break;
                        }
                    case 9:
                        // Type 9 plays its sprite once: life is zeroed as soon as the elapsed time
                        // reaches the sprite's duration.
                        if (((int[][]) effect[2])[index][9] - ((int[][]) effect[2])[index][8] >= ((Sprite[]) effect[1])[index].getDuration()) {
                            ((int[][]) effect[2])[index][8] = 0;
                        }
                        break;
                    case 10:
                        // Type 10 moves only while its sprite plays, by up to a sixth of width and
                        // height; direction code [10] 3, 4 and 5 moves left, 1, 6 and 7 right, 2,
                        // 4 and 6 up, 0, 5 and 7 down.
                        if (((int[][]) effect[2])[index][9] - ((int[][]) effect[2])[index][8] < ((Sprite[]) effect[1])[index].getDuration()) {
                            int progress = 255 * (((int[][]) effect[2])[index][9] - ((int[][]) effect[2])[index][8])
                                    / ((int[][]) effect[2])[index][9];
                            int dx = width / 6;
                            int dy = height / 6;
                            if (((int[][]) effect[2])[index][10] != 3 && ((int[][]) effect[2])[index][10] != 4
                                    && ((int[][]) effect[2])[index][10] != 5) {
                                if (((int[][]) effect[2])[index][10] == 1 || ((int[][]) effect[2])[index][10] == 6
                                        || ((int[][]) effect[2])[index][10] == 7) {
                                    px += dx * progress / 255;
                                }
                            } else {
                                px -= dx * progress / 255;
                            }
                            if (((int[][]) effect[2])[index][10] != 2 && ((int[][]) effect[2])[index][10] != 4
                                    && ((int[][]) effect[2])[index][10] != 6) {
                                if (((int[][]) effect[2])[index][10] != 0 && ((int[][]) effect[2])[index][10] != 5
                                        && ((int[][]) effect[2])[index][10] != 7) {
                                    break;
                                }
                                py += dy * progress / 255;
                                break;
                            }
                            py -= dy * progress / 255;
                        }
                        break;
                    default:
                        break;
                }
                // With no sprite array a 4-pixel square is drawn instead.
                if (effect[1] != null) {
                    ((Sprite[]) effect[1])[index].draw(graphics, px, py);
                } else {
                    graphics.setColor(16711680);
                    graphics.fillRect(px - 2, py - 2, 4, 4);
                }
            }
        }
    }

    public static final int updateEffect(Object[] effect, int delta) {
        int freeIndex = -1;
        // Ages every live slot and returns the highest-index free slot, or -1 when all 100 are
        // live.
        for (int i = 0; i < ((int[][]) effect[2]).length; i++) {
            if (((int[][]) effect[2])[i][8] > 0) {
                if (effect[1] != null) {
                    ((Sprite[]) effect[1])[i].update(delta);
                }
                ((int[][]) effect[2])[i][8] -= delta;
                switch (((int[][]) effect[2])[i][11]) {
                    // Type 11 moves linearly from its start to its target over its lifetime.
                    case 11:
                        {
                            int elapsed = ((int[][]) effect[2])[i][9] - ((int[][]) effect[2])[i][8];
                            int px = ((int[][]) effect[2])[i][2] + (((int[][]) effect[2])[i][4] - ((int[][]) effect[2])[i][2])
                                    * elapsed / ((int[][]) effect[2])[i][9];
                            ((int[][]) effect[2])[i][0] = px;
                            ((int[][]) effect[2])[i][1] = ((int[][]) effect[2])[i][3] + (((int[][]) effect[2])[i][5]
                                    - ((int[][]) effect[2])[i][3]) * (((int[][]) effect[2])[i][9] - ((int[][]) effect[2])[i][8])
                                    / ((int[][]) effect[2])[i][9];
                            break;
                        }
                    default:
                        break;
                }
            } else {
                freeIndex = i;
            }
        }
        return freeIndex;
    }

    public static final boolean isEffectIdle(Object[] effect) {
        for (int i = 0; i < ((int[][]) effect[2]).length; i++) {
            if (((int[][]) effect[2])[i][8] > 0) {
                return false;
            }
        }
        return true;
    }

    public static final void spawnEffect(Object[] effect, int type, int x, int y) {
        int data = Integer.MIN_VALUE;
        // Both sides of the comparison are the same call, so area is screen width / 12; it bounds
        // the random starting y of types 1-6.
        int area = GameView.getScreenWidth() > GameView.getScreenWidth() ? GameView.getContentHeight() / 12 : GameView.getScreenWidth() / 12;
        int found = 0;
        // Fills only the first free slot; when none is free the call does nothing.
        for (int i = 0; i < ((int[][]) effect[2]).length && found == 0; i++) {
            if (((int[][]) effect[2])[i][8] <= 0) {
                found = 1;
                ((int[][]) effect[2])[i][11] = type;
                if (effect[1] != null) {
                    ((int[][]) effect[2])[i][6] = ((Sprite[]) effect[1])[i].getWidth();
                    ((int[][]) effect[2])[i][7] = ((Sprite[]) effect[1])[i].getHeight();
                } else {
                    ((int[][]) effect[2])[i][6] = 4;
                    ((int[][]) effect[2])[i][7] = 4;
                }
                // Lifetime is the sprite's duration, or 10000 when the effect has no sprites.
                if (effect[1] != null) {
                    ((int[][]) effect[2])[i][8] = ((Sprite[]) effect[1])[i].getDuration();
                } else {
                    ((int[][]) effect[2])[i][8] = 10000;
                }
                ((int[][]) effect[2])[i][9] = ((int[][]) effect[2])[i][8];
                switch (((int[][]) effect[2])[i][11]) {
                    case 1:
                    case 2:
                        {
                            // Types 1 and 2 start at a random x across the area, shifted a quarter
                            // width right for type 1 or left for type 2, against the direction
                            // each drifts.
                            int side = ((int[][]) effect[2])[i][11] == 1 ? 1 : -1;
                            ((int[][]) effect[2])[i][0] = 0 + nextInt(((int[]) effect[0])[2]) + side * (((int[]) effect[0])[2] >> 2);
                            ((int[][]) effect[2])[i][1] = 0 + nextInt(area);
                            ((int[][]) effect[2])[i][10] = nextInt(2) | nextInt(((int[]) effect[0])[2]) << 8 | nextInt(8) << 16
                                    | nextInt(3) << 24;
                            break;
                        }
                    case 3:
                    case 4:
                        ((int[][]) effect[2])[i][0] = 0 + nextInt(((int[]) effect[0])[2]);
                        ((int[][]) effect[2])[i][1] = 0 - nextInt(area);
                        break;
                    case 5:
                    case 6:
                        ((int[][]) effect[2])[i][0] = 0 + nextInt(((int[]) effect[0])[2]);
                        ((int[][]) effect[2])[i][1] = 0 - nextInt(area);
                        ((int[][]) effect[2])[i][10] = nextInt(3);
                        break;
                    // Other types start at the given x, y with type data Integer.MIN_VALUE.
                    default:
                        ((int[][]) effect[2])[i][0] = x;
                        ((int[][]) effect[2])[i][1] = y;
                        ((int[][]) effect[2])[i][10] = data;
                        break;
                }
                ((int[][]) effect[2])[i][2] = ((int[][]) effect[2])[i][0];
                ((int[][]) effect[2])[i][3] = ((int[][]) effect[2])[i][1];
            }
        }
    }

    public static final void clearEffect(Object[] effect) {
        for (int i = 0; i < ((int[][]) effect[2]).length; i++) {
            ((int[][]) effect[2])[i][8] = 0;
        }
    }

    private static int sin(int angle) {
        // Only the low 8 bits pick an entry, so angles wrap every 256.
        return GameScene.sineTable[angle & 0xff];
    }

    public static void loadStory(int step) {
        // Story assets load one step per call: steps 0-4 make the five page images, step 0 also
        // allocating the array, and step 5 loads ten frame pieces.
        if (step == 0) {
            (GameScene.storyImages = new Sprite[5])[0] = newStorySprite(131446);
            return;
        }
        if (step == 1) {
            GameScene.storyImages[1] = newStorySprite(131447);
            return;
        }
        if (step == 2) {
            GameScene.storyImages[2] = newStorySprite(131448);
            return;
        }
        if (step == 3) {
            GameScene.storyImages[3] = newStorySprite(131449);
            return;
        }
        if (step == 4) {
            GameScene.storyImages[4] = newStorySprite(131450);
            return;
        }
        if (step == 5) {
            int[] resIds;
            GameScene.storyFrame = new Sprite[(resIds = new int[]{131451, 131452, 131453, 131454, 131455, 131456, 131457, 131458, 131459, 131460}).length];
            for (int i = 0; i < resIds.length; i++) {
                GameScene.storyFrame[i] = new Sprite(Sprite.loadFrame(resIds[i]), false);
            }
        }
    }

    public static void releaseStory() {
        // Releases the page images through storySprites and drops the text and font.
        if (GameScene.storySprites != null) {
            for (int i = 0; i < GameScene.storySprites.size(); i++) {
                ((Sprite) GameScene.storySprites.elementAt(i)).release();
            }
            GameScene.storySprites = null;
        }
        GameScene.storyImages = null;
        GameScene.storyPages = null;
        GameScene.storyFont = null;
    }

    public static void storyKey(int key, int type) {
        // type 3 records the key as is; a press (type 0) mapped to 53 counts as 15, the next-page
        // key.
        if (type == 3) {
            GameScene.storyKey = key;
        }
        if (type == 0 && GameView.mapKeyToDigit(key) == 53) {
            GameScene.storyKey = 15;
        }
    }

    /**
     * Needs loadStory step 5 (storyFrame) and textFont. Text width leaves one and a half frame
     * tiles for the border.
     */
    public static void startStory() {
        // Soft keys 15 and 14 are the next-page and leave keys that updateStory acts on.
        GameView.resetSoftKeys();
        GameView.setSoftKey(15, 1);
        GameView.setSoftKey(14, 3);
        GameScene.storyKey = -1;
        // The panel is inset 3 pixels on the left, right and top and reaches the bottom of the
        // content area.
        GameScene.storyHeight = GameView.getContentHeight() - 3;
        GameScene.storyX = 3;
        GameScene.storyY = 3;
        GameScene.storyWidth = GameView.getScreenWidth() - (GameScene.storyX << 1);
        GameScene.storyPage = 0;
        GameScene.storyFont = GameScene.textFont;
        int textWidth = GameScene.storyWidth - GameScene.storyFrame[4].getWidth() - (GameScene.storyFrame[4].getWidth() >> 1);
        // All five pages are wrapped up front; revealedChars is sized to page 0's line count.
        GameScene.revealedChars = new int[(GameScene.storyPages = new String[][]{wrapText(GameView.getString(198), GameScene.storyFont, textWidth),
                wrapText(GameView.getString(199), GameScene.storyFont, textWidth), wrapText(GameView.getString(200), GameScene.storyFont, textWidth),
                wrapText(GameView.getString(201), GameScene.storyFont, textWidth), wrapText(GameView.getString(202), GameScene.storyFont, textWidth)})[GameScene.storyPage].length];
    }

    public static int updateStory(int delta) {
        // A pending key is handled once: 14 returns -2 at any time, and 15 turns the page or
        // returns -2 after page 4, the last of five.
        if (GameScene.storyKey != -1) {
            int key = GameScene.storyKey;
            GameScene.storyKey = -1;
            if (key == 14) {
                return -2;
            }
            if (key == 15) {
                if (GameScene.storyPage >= 4) {
                    return -2;
                }
                GameScene.storyPage++;
                GameScene.revealedChars = new int[GameScene.storyPages[GameScene.storyPage].length];
            }
        }
        // Reveals one character every 50 ms; -1 means keep showing the story.
        if ((GameScene.revealTimer -= delta) > 0) {
            return -1;
        }
        GameScene.revealTimer = 50;
        // 逐字显示
        for (int i = 0; i < GameScene.revealedChars.length; i++) {
            if (GameScene.revealedChars[i] < GameScene.storyPages[GameScene.storyPage][i].length()) {
                GameScene.revealedChars[i]++;
                break;
            }
        }
        return -1;
    }

    public static void drawStory(Graphics graphics) {
        graphics.setColor(43520);
        graphics.fillRect(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
        // Vertical gradient from the first colour at the top to the second at the bottom.
        fillGradient(graphics, 0, 0, GameView.getScreenWidth(), GameView.getContentHeight(), 2693381, 6504192, 1);
        int left = GameScene.storyX;
        int top = GameScene.storyY;
        int width = GameScene.storyWidth;
        int height = GameScene.storyHeight;
        int tileW = GameScene.storyFrame[4].getWidth();
        int tileH = GameScene.storyFrame[4].getHeight();
        // The frame is tiled from a 3 × 3 set of pieces: middle piece 4 moves -1 or +1 for the
        // first and last columns and -3 or +3 for the first and last rows, so the corners get 0,
        // 2, 6 and 8.
        int columns = width / tileW;
        if (width % tileW != 0) {
            columns++;
        }
        int rows = height / tileH;
        if (height % tileH != 0) {
            rows++;
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int cellX = column * tileW;
                int cellY = row * tileH;
                // Inner tiles are clipped short of the last column and row, which are pulled back
                // to end exactly at the panel's width and height, so the border stays whole when
                // the size is not a multiple of the tile.
                int clipW = left + width - tileW;
                int clipH = top + height - tileH;
                int tile = 4;
                if (column == 0) {
                    tile--;
                } else if (column == columns - 1) {
                    tile++;
                    cellX = width - tileW;
                    clipW = GameView.getScreenWidth();
                }
                if (row == 0) {
                    tile -= 3;
                } else if (row == rows - 1) {
                    tile += 3;
                    cellY = height - tileH;
                    clipH = GameView.getContentHeight();
                }
                graphics.setClip(0, 0, clipW, clipH);
                GameScene.storyFrame[tile].draw(graphics, left + cellX, top + cellY);
            }
        }
        graphics.setClip(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
        // Piece 9 repeats down the left border at positions spread evenly by GameView.splitEvenly.
        int[] positions = GameView.splitEvenly(GameScene.storyHeight / GameScene.storyFrame[4].getHeight(), GameScene.storyHeight - GameScene.storyFrame[4].getHeight());
        for (int i = 0; i < positions.length; i++) {
            GameScene.storyFrame[9].draw(graphics, GameScene.storyX + (GameScene.storyFrame[4].getWidth() >> 1), GameScene.storyY + (GameScene.storyFrame[4].getHeight() >> 1) + positions[i]);
        }
        int textLeft = GameScene.storyX + GameScene.storyFrame[4].getWidth();
        int textTop = GameScene.storyY + (GameScene.storyFrame[4].getHeight() >> 2);
        int textWidth = GameScene.storyWidth - GameScene.storyFrame[4].getWidth() - (GameScene.storyFrame[4].getWidth() >> 1);
        int textHeight = GameScene.storyHeight - (GameScene.storyFrame[4].getHeight() >> 1);
        int centerX = textLeft + (textWidth >> 1);
        int imageH = GameScene.storyImages[0].getHeight();
        // Text lines that fit under the image, capped at the longest page; the height left over is
        // split into thirds, one above the image and one between image and text.
        int visibleLines = (textHeight - imageH) / Sprite.getFontHeight(GameScene.storyFont);
        int maxLines = 0;
        for (int i = 0; i < GameScene.storyPages.length; i++) {
            if (maxLines < GameScene.storyPages[i].length) {
                maxLines = GameScene.storyPages[i].length;
            }
        }
        if (visibleLines > maxLines) {
            visibleLines = maxLines;
        }
        int linesH = visibleLines * Sprite.getFontHeight(GameScene.storyFont);
        int gap = (textHeight - (imageH + linesH)) / 3;
        int imageY = textTop + gap;
        GameScene.storyImages[GameScene.storyPage].draw(graphics, centerX, imageY + GameScene.storyImages[GameScene.storyPage].getOffsetY());
        int lineY;
        int firstLineY = lineY = imageY + (GameScene.storyImages[GameScene.storyPage].getHeight() + gap);
        int shownLines = 0;
        for (int i = 0; i < GameScene.revealedChars.length; i++) {
            if (GameScene.revealedChars[i] != 0) {
                shownLines++;
            }
        }
        int overflow;
        // Scrolls by whole lines once more lines are revealed than fit. Example: font height 10,
        // room for 4 lines and 6 shown lines give overflow 20, so the first two lines are skipped
        // below.
        if ((overflow = lineY + shownLines * Sprite.getFontHeight(GameScene.storyFont) - (lineY + linesH)) > 0) {
            lineY -= overflow / Sprite.getFontHeight(GameScene.storyFont) * Sprite.getFontHeight(GameScene.storyFont);
        }
        for (int i = 0; i < GameScene.storyPages[GameScene.storyPage].length; i++) {
            // Lines above the text area are skipped by advancing lineY.
            if (lineY < firstLineY) {
                lineY += Sprite.getFontHeight(GameScene.storyFont);
            } else {
                int revealed;
                // Drawing stops at the first line with nothing revealed.
                if ((revealed = GameScene.revealedChars[i]) == 0) {
                    return;
                }
                String line = GameScene.storyPages[GameScene.storyPage][i];
                // x comes from the full line's width, so a partly revealed line does not shift as
                // characters appear.
                int lineX = centerX - (Sprite.getStringWidth(GameScene.storyFont, line) >> 1);
                // A partly revealed line is drawn cut short and ends the loop.
                if (revealed < line.length()) {
                    line = line.substring(0, revealed);
                    i = GameScene.storyPages[GameScene.storyPage].length;
                }
                Sprite.drawString(GameScene.storyFont, graphics, line, lineX, lineY, 20);
                lineY += Sprite.getFontHeight(GameScene.storyFont);
            }
        }
    }

    private static Sprite newStorySprite(int resId) {
        int[] resIds = {resId};
        Sprite sprite = new Sprite(Sprite.loadDataArray(resIds), true);
        if (GameScene.storySprites == null) {
            GameScene.storySprites = new Vector<>();
        }
        GameScene.storySprites.addElement(sprite);
        return sprite;
    }

    public static int getBackgroundSteps() {
        // Steps are counted from 0, and step 0 loads nothing in either mode.
        if (GameScene.mode == 2) {
            return 3;
        }
        return 15;
    }

    public static void loadBackground(int step) {
        if (step != 0) {
            if (GameScene.mode == 2) {
                if (step == 1) {
                    (GameScene.backgroundLayers = new Sprite[2])[0] = newBackgroundSprite(131462, false);
                    return;
                }
                if (step == 2) {
                    GameScene.backgroundLayers[1] = newBackgroundSprite(131463, false);
                    return;
                }
                if (step == 3) {
                    return;
                }
            } else {
                // Rows of layerIds are the four themes; the first six ids are the same in every
                // row.
                int chapterIndex = GameView.chapter - 1;
                int[][] layerIds = {{131243, 131244, 131245, 131246, 131247, 131241, 131242, 131237, 131233},
                        {131243, 131244, 131245, 131246, 131247, 131241, 131249, 131238, 131235},
                        {131243, 131244, 131245, 131246, 131247, 131241, 131250, 131240, 131236},
                        {131243, 131244, 131245, 131246, 131247, 131241, 131248, 131239, 131234}};
                if (step == 1) {
                    (GameScene.backgroundLayers = new Sprite[9])[0] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][0], false);
                    return;
                }
                if (step == 2) {
                    GameScene.backgroundLayers[1] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][1], false);
                    return;
                }
                if (step == 3) {
                    GameScene.backgroundLayers[2] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][2], false);
                    return;
                }
                if (step == 4) {
                    GameScene.backgroundLayers[3] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][3], false);
                    return;
                }
                if (step == 5) {
                    GameScene.backgroundLayers[4] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][4], false);
                    return;
                }
                if (step == 6) {
                    GameScene.backgroundLayers[5] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][5], false);
                    return;
                }
                if (step == 7) {
                    GameScene.backgroundLayers[6] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][6], false);
                    return;
                }
                if (step == 8) {
                    GameScene.backgroundLayers[7] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][7], false);
                    return;
                }
                if (step == 9) {
                    GameScene.backgroundLayers[8] = newBackgroundSprite(layerIds[GameScene.chapterThemes[chapterIndex]][8], false);
                    return;
                }
                if (step == 10) {
                    // Landmark chosen by chapter from an 11-entry table.
                    GameScene.landmark = newBackgroundSprite((new int[]{131253, 131252, 131255, 131258, 131260, 131257, 131259, 131256, 131253, 131253,
                            131253})[GameView.chapter - 1], true);
                    return;
                }
                if (step == 11) {
                    (GameScene.borderSprites = new Sprite[2])[0] = newBackgroundSprite(131181, false);
                    return;
                }
                if (step == 12) {
                    GameScene.borderSprites[1] = newBackgroundSprite(131180, false);
                    return;
                }
                if (step == 13) {
                    GameScene.cloudSprite = newBackgroundSprite((new int[]{131229, 131231, 131232, 131230})[GameScene.chapterThemes[GameView.chapter - 1]], false);
                    return;
                }
                // The emitter is created only when none exists, so a repeated load keeps the
                // existing one.
                if (step == 14 && GameScene.emitter == null) {
                    Object[] newEmitter = new Object[2];
                    Sprite.createEmitter(newEmitter);
                    GameScene.emitter = newEmitter;
                    Sprite.startEmitter(newEmitter);
                }
            }
        }
    }

    public static void resetClouds() {
        // Needs cloudPos from initBackground; only cloud heights are re-rolled, each in its own
        // band of one eighth of the ground height. Example: groundY 320 gives 40-pixel bands, so
        // cloud 1 lands between 40 and 79.
        GameScene.groundY = GameView.getContentHeight();
        if (GameScene.mode != 2) {
            for (int i = 0; i < 3; i++) {
                GameScene.cloudPos[i][1] = GameScene.groundY / 8 * i + nextInt(GameScene.groundY / 8);
            }
            // Places the emitter at the right edge of layer 6, below the ground line by half plus
            // a fifth of its height less its y offset.
            Sprite.setEmitterPosition(GameScene.emitter, GameScene.backgroundLayers[6].getOffsetX() + GameScene.backgroundLayers[6].getWidth(),
                    GameScene.groundY - GameScene.backgroundLayers[6].getOffsetY() + GameScene.backgroundLayers[6].getHeight() / 2 + GameScene.backgroundLayers[6].getHeight() / 5);
        }
    }

    public static int getGroundHeight() {
        if (GameScene.mode == 2) {
            return 0;
        }
        // Height of layer 1; 0 in mode 2.
        return GameScene.backgroundLayers[1].getHeight();
    }

    public static void initBackground(int scrollPos) {
        GameScene.scrollPos = scrollPos;
        GameScene.scrollY = 0;
        if (GameScene.mode != 2) {
            GameScene.groundY = GameView.getContentHeight();
            GameScene.showBorders = false;
            GameScene.cloudPos = new int[3][2];
            GameScene.cloudSpan = GameView.getScreenWidth() << 1;
            // The landmark starts half a screen past the initial scroll.
            GameScene.landmarkX = scrollPos + (GameView.getScreenWidth() >> 1);
            GameScene.cloudTime = new int[3];
            GameScene.cloudOffset = new int[3];
            for (int i = 0; i < 3; i++) {
                GameScene.cloudPos[i][0] = nextInt(GameScene.cloudSpan);
                GameScene.cloudPos[i][1] = GameScene.groundY / 8 * i + nextInt(GameScene.groundY / 8);
                GameScene.cloudTime[i] = 0;
                GameScene.cloudOffset[i] = 0;
            }
            // Cloud periods in the same units as the update delta; only the first three of the
            // four are read.
            GameScene.cloudPeriods = new int[]{240000, 200000, 160000, 120000};
            Sprite.setEmitterPosition(GameScene.emitter, GameScene.backgroundLayers[6].getOffsetX() + GameScene.backgroundLayers[6].getWidth(),
                    GameScene.groundY - GameScene.backgroundLayers[6].getOffsetY() + GameScene.backgroundLayers[6].getHeight() / 2 + GameScene.backgroundLayers[6].getHeight() / 5);
        }
    }

    public static void updateBackground(int delta, int scrollPos, int scrollY) {
        GameScene.scrollPos = scrollPos;
        GameScene.scrollY = scrollY;
        if (GameScene.mode != 2) {
            GameScene.groundY = GameView.getContentHeight();
            GameScene.landmark.update(delta);
            GameScene.cloudSprite.update(delta);
            for (int i = 0; i < 3; i++) {
                GameScene.cloudTime[i] += delta;
                // Each cloud's time wraps at its period and maps linearly to 0 .. cloudSpan.
                // Example: span 480, period 240000 and time 120000 give offset 240.
                GameScene.cloudTime[i] = GameScene.cloudTime[i] % GameScene.cloudPeriods[i];
                GameScene.cloudOffset[i] = GameScene.cloudTime[i] * GameScene.cloudSpan / GameScene.cloudPeriods[i];
            }
            Sprite.updateEmitter(GameScene.emitter, GameView.getScreenWidth() >> 1, GameView.getContentHeight() >> 1);
        }
    }

    public static void drawBackgroundLayers(Graphics graphics, boolean back) {
        if (GameScene.mode == 2) {
            if (back) {
                // Mode 2 back pass: layer 0 is tiled in rows down the screen, and layer 1 rows
                // stack upward from the ground with 1 pixel of overlap until a sixth of the
                // height.
                for (int y = 0; y < GameView.getContentHeight(); y += GameScene.backgroundLayers[0].getHeight()) {
                    drawTiled(graphics, GameScene.backgroundLayers[0], -(GameScene.scrollPos % GameScene.backgroundLayers[1].getWidth()), y, 0);
                }
                for (int y = GameView.getContentHeight() - getGroundHeight() - GameScene.backgroundLayers[1].getHeight(); y > GameView.getContentHeight() / 6; y -= GameScene.backgroundLayers[1].getHeight() - 1) {
                    drawTiled(graphics, GameScene.backgroundLayers[1], -(GameScene.scrollPos % GameScene.backgroundLayers[1].getWidth()), y, -1);
                }
            }
        } else {
            // Parallax: layer k moves at 1/k of scrollPos, and the front layer 0 at twice it.
            int nearX = -GameScene.scrollPos << 1;
            int layer1X = -GameScene.scrollPos;
            int layer2X = -GameScene.scrollPos / 2;
            int layer3X = -GameScene.scrollPos / 3;
            int layer4X = -GameScene.scrollPos / 4;
            int layer5X = -GameScene.scrollPos / 5;
            if (back) {
                // Nothing is drawn until initBackground has made cloudPos. Back-pass order: sky
                // fill, ground fill, ground strips, emitter for theme 0, clouds, then bands 5 to
                // 1, with the landmark drawn before band 3 so that band covers it.
                if (GameScene.cloudPos != null) {
                    graphics.setColor(GameScene.skyColors[GameScene.chapterThemes[GameView.chapter - 1]]);
                    graphics.fillRect(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
                    graphics.setColor(GameScene.groundColors[GameScene.chapterThemes[GameView.chapter - 1]]);
                    graphics.fillRect(0, -GameScene.scrollY + GameScene.groundY, GameView.getScreenWidth(), GameView.getContentHeight());
                    drawTiled(graphics, GameScene.backgroundLayers[8], 0, -GameScene.scrollY + GameScene.groundY, 0);
                    GameScene.backgroundLayers[6].draw(graphics, 0, -GameScene.scrollY + GameScene.groundY + GameScene.backgroundLayers[6].getHeight() / 5);
                    drawTiled(graphics, GameScene.backgroundLayers[7], 0, -GameScene.scrollY + GameScene.groundY, 0);
                    if (GameScene.chapterThemes[GameView.chapter - 1] == 0) {
                        Sprite.drawEmitter(GameScene.emitter, graphics, 0, -GameScene.scrollY, true);
                    }
                    for (int i = 0; i < 3; i++) {
                        int offset;
                        // Cloud x wraps: an offset more than half a span behind is moved forward
                        // by a whole span.
                        if ((offset = GameScene.cloudPos[i][0] - GameScene.cloudOffset[i]) < -(GameScene.cloudSpan >> 1)) {
                            offset = GameScene.cloudSpan + offset;
                        }
                        GameScene.cloudSprite.draw(graphics, GameScene.cloudPos[i][0] + offset - (GameScene.cloudSpan >> 1), -GameScene.scrollY + GameScene.cloudPos[i][1]);
                    }
                    drawTiled(graphics, GameScene.backgroundLayers[5], layer5X, -GameScene.scrollY + GameScene.groundY, 0);
                    drawTiled(graphics, GameScene.backgroundLayers[4], layer4X, -GameScene.scrollY + GameScene.groundY, 0);
                    GameScene.landmark.draw(graphics, layer3X + GameScene.landmarkX, -GameScene.scrollY + GameScene.groundY);
                    drawTiled(graphics, GameScene.backgroundLayers[3], layer3X, -GameScene.scrollY + GameScene.groundY, 0);
                    drawTiled(graphics, GameScene.backgroundLayers[2], layer2X, -GameScene.scrollY + GameScene.groundY, 0);
                    drawTiled(graphics, GameScene.backgroundLayers[1], layer1X, -GameScene.scrollY + GameScene.groundY, 0);
                    return;
                }
            } else {
                // Front pass: the ending's world-space items come first, so layer 0 is drawn over
                // them.
                GameView.currentScreen.drawEnding(graphics, false);
                if (GameScene.cloudPos != null) {
                    drawTiled(graphics, GameScene.backgroundLayers[0], nearX, -GameScene.scrollY + GameScene.groundY, 0);
                    if (GameScene.chapterThemes[GameView.chapter - 1] == 0) {
                        Sprite.drawEmitter(GameScene.emitter, graphics, 0, -GameScene.scrollY, false);
                    }
                    // Top and bottom border strips are shown only while showBorders is set, which
                    // startEnding does for the opening.
                    if (GameScene.showBorders) {
                        drawTiled(graphics, GameScene.borderSprites[0], 0, 0, 0);
                        drawTiled(graphics, GameScene.borderSprites[1], 0, GameView.getContentHeight(), 0);
                    }
                }
            }
        }
    }

    private static void drawTiled(Graphics graphics, Sprite sprite, int x, int y, int gap) {
        // Step is frame 0's width when frame data exists, plus gap; a negative gap makes tiles
        // overlap.
        int step = sprite.getWidth() + gap;
        int[] rect;
        if ((rect = sprite.getFrameData(0)) != null) {
            step = rect[2] + gap;
        }
        // x is moved by whole steps to the first position at or past the right edge, then tiles
        // are drawn leftwards until off the left edge. Example: step 100, width 240, x -30: x
        // becomes 270 and tiles go at 270, 170, 70 and -30.
        for (; x > GameView.getScreenWidth(); x -= step) {}
        for (; x < GameView.getScreenWidth(); x += step) {}
        for (; x > -step; x -= step) {
            sprite.draw(graphics, x, y);
        }
    }

    private static Sprite newBackgroundSprite(int resId, boolean loop) {
        int[] resIds = {resId};
        Sprite sprite = new Sprite(Sprite.loadDataArray(resIds), loop);
        // Background sprites are tracked apart from screen sprites, in backgroundDisposables.
        if (GameScene.backgroundDisposables == null) {
            GameScene.backgroundDisposables = new Vector<>();
        }
        GameScene.backgroundDisposables.addElement(sprite);
        return sprite;
    }

    public static void initState(Object[] menu) {
        // Allocates the fixed slots: [14] eight flags, [15] 49 metrics, [0] the {kind, value}
        // result pair, [1] the confirm and cancel soft-key ids. Must run before initMenu.
        menu[14] = new boolean[8];
        menu[15] = new int[49];
        menu[0] = new int[2];
        menu[1] = new int[2];
        menu[13] = new int[]{-1, -1};
    }

    /**
     * style goes to metric 21: 0 lays items out as single-line rows, 1 as wrapped text scrolled by
     * line. Every item starts empty (-1) and nothing is selected (metric 42 = -1).
     */
    public static final void initMenu(Object[] menu, int style, int count, int align) {
        ((int[]) menu[15])[21] = style;
        ((int[]) menu[15])[42] = -1;
        ((int[]) menu[15])[0] = 0;
        GameScene.scrollDirection = 0;
        ((int[]) menu[15])[41] = align;
        ((int[]) menu[15])[1] = 0;
        ((int[]) menu[15])[29] = align;
        menu[2] = new int[count];
        for (int i = 0; i < count; i++) {
            ((int[]) menu[2])[i] = -1;
        }
        menu[19] = new String[count];
        menu[16] = new String[count][];
        menu[8] = new int[count];
        menu[7] = new int[count];
        menu[23] = new Image[count][];
        menu[21] = new Sprite[count];
        ((int[]) menu[15])[26] = count;
        ((int[]) menu[15])[31] = 1;
        ((boolean[]) menu[14])[6] = false;
        ((int[]) menu[15])[46] = 1;
        ((int[]) menu[1])[0] = -1;
        ((int[]) menu[1])[1] = -1;
        // Fonts and frame style 2 are applied, and the layout area starts as the whole content
        // area.
        setMenuFonts(menu, GameScene.menuTitleFont, GameScene.menuTextFont, GameScene.menuItemFont);
        setMenuStyle(menu, 2);
        int screenWidth = GameView.getScreenWidth();
        ((int[]) menu[15])[18] = screenWidth;
        int screenHeight = GameView.getContentHeight();
        ((int[]) menu[15])[19] = screenHeight;
        ((int[]) menu[15])[20] = 0;
    }

    /**
     * Flags: [0] draw the frame, [1] 8-pixel border with 1-pixel padding, [2] title spans the full
     * screen, [3] clip the title apart from the body, [4] allow the extra layout pass that
     * reserves arrow room. Metric 15 is the highlight colour; unknown styles keep the old flags.
     */
    public static final void setMenuStyle(Object[] menu, int style) {
        switch (style) {
            case 1:
                ((boolean[]) menu[14])[0] = true;
                ((boolean[]) menu[14])[2] = false;
                ((boolean[]) menu[14])[3] = false;
                ((int[]) menu[15])[15] = 9486550;
                ((boolean[]) menu[14])[1] = false;
                ((boolean[]) menu[14])[4] = true;
                break;
            case 2:
                ((boolean[]) menu[14])[0] = false;
                ((boolean[]) menu[14])[2] = true;
                ((int[]) menu[15])[15] = 16776960;
                ((boolean[]) menu[14])[1] = false;
                ((boolean[]) menu[14])[4] = true;
                break;
            case 3:
                ((boolean[]) menu[14])[0] = true;
                ((boolean[]) menu[14])[2] = false;
                ((boolean[]) menu[14])[3] = true;
                ((int[]) menu[15])[15] = 16776960;
                ((boolean[]) menu[14])[1] = false;
                ((boolean[]) menu[14])[4] = true;
                break;
            case 4:
                ((boolean[]) menu[14])[0] = true;
                ((boolean[]) menu[14])[2] = true;
                ((boolean[]) menu[14])[3] = true;
                ((int[]) menu[15])[15] = 16776960;
                ((boolean[]) menu[14])[1] = true;
                ((boolean[]) menu[14])[4] = false;
                break;
            case 5:
                ((boolean[]) menu[14])[0] = true;
                ((boolean[]) menu[14])[2] = false;
                ((boolean[]) menu[14])[3] = true;
                ((int[]) menu[15])[15] = 16776960;
                ((boolean[]) menu[14])[1] = true;
                ((boolean[]) menu[14])[4] = false;
                break;
            default:
                break;
        }
        if (((boolean[]) menu[14])[1]) {
            ((int[]) menu[15])[16] = 1;
            ((int[]) menu[15])[17] = 1;
        } else {
            ((int[]) menu[15])[16] = 0;
            ((int[]) menu[15])[17] = 0;
        }
        ((int[]) menu[15])[14] = style;
    }

    /**
     * A title shows when either text or an icon is given; metric 29 is its alignment, with bit 1
     * centring it.
     */
    public static final void setMenuTitle(Object[] menu, String title, Image icon, int align) {
        ((boolean[]) menu[14])[6] = title != null || icon != null;
        menu[25] = title;
        menu[26] = icon;
        ((int[]) menu[15])[29] = align;
    }

    /**
     * Replacing an item first clears the old one, releasing its sprites.
     */
    public static final void setMenuItem(Object[] menu, int index, int type, String text, Image[] icons, int id) {
        if (((int[]) menu[2])[index] != -1) {
            clearMenuItem(menu, index);
        }
        ((int[]) menu[2])[index] = type;
        ((int[]) menu[8])[index] = id;
        ((Image[][]) menu[23])[index] = icons;
        ((String[]) menu[19])[index] = text;
    }

    public static final void setMenuItem(Object[] menu, int index, int type, String text, Sprite icon, int id) {
        setMenuItem(menu, index, type, text, (Image[]) null, id);
        ((Sprite[]) menu[21])[index] = icon;
    }

    public static final void setMenuItemWithOptions(Object[] menu, int index, String text, Image[] icons, String[] choices, Image[] choiceIcons, int id) {
        // Options item (type 5): its value starts at 0 and its value count is the larger of the
        // choice and choice-icon counts. The shared arrays are made on first use, sized to the
        // item count.
        setMenuItem(menu, index, 5, text, icons, id);
        if (menu[11] == null) {
            menu[11] = new int[((int[]) menu[15])[26]];
            menu[12] = new int[((int[]) menu[15])[26]];
        }
        ((int[]) menu[11])[index] = 0;
        ((int[]) menu[12])[index] = choices != null ? choices.length : 0;
        if (menu[17] == null) {
            menu[17] = new String[((int[]) menu[15])[26]][];
        }
        ((String[][]) menu[17])[index] = choices;
        ((int[]) menu[12])[index] = Math.max(((int[]) menu[12])[index], choiceIcons != null ? choiceIcons.length : 0);
        if (menu[24] == null) {
            menu[24] = new Image[((int[]) menu[15])[26]][];
        }
        ((Image[][]) menu[24])[index] = choiceIcons;
        if (menu[22] == null) {
            menu[22] = new Sprite[((int[]) menu[15])[26]];
        }
    }

    public static final void setMenuItemCounter(Object[] menu, int index, String text, Image[] icons, int value, int maxValue, int id) {
        // Counter (type 4) with values 0..maxValue, so maxValue 5 gives six values and five bars.
        setMenuItem(menu, index, 4, text, icons, id);
        if (menu[11] == null) {
            menu[11] = new int[((int[]) menu[15])[26]];
            menu[12] = new int[((int[]) menu[15])[26]];
        }
        ((int[]) menu[11])[index] = value;
        ((int[]) menu[12])[index] = maxValue + 1;
    }

    private static void clearMenuItem(Object[] menu, int index) {
        // Removing the selected item moves the selection to the next selectable one, or to the
        // previous one when the forward search wrapped to an earlier index.
        if (((int[]) menu[2])[index] != -1 && ((int[]) menu[15])[42] == index) {
            int next = nextSelectable(menu, index);
            ((int[]) menu[15])[42] = next;
            if (((int[]) menu[15])[42] < index) {
                int previous = previousSelectable(menu, index);
                ((int[]) menu[15])[42] = previous;
            }
        }
        if (menu[23] != null) {
            ((Image[][]) menu[23])[index] = null;
        }
        if (menu[24] != null) {
            ((Image[][]) menu[24])[index] = null;
        }
        if (menu[21] != null && ((Sprite[]) menu[21])[index] != null) {
            ((Sprite[]) menu[21])[index].release();
            ((Sprite[]) menu[21])[index] = null;
        }
        if (menu[22] != null && ((Sprite[]) menu[22])[index] != null) {
            ((Sprite[]) menu[22])[index].release();
            ((Sprite[]) menu[22])[index] = null;
        }
        ((String[]) menu[19])[index] = null;
        ((String[][]) menu[16])[index] = null;
        ((int[]) menu[2])[index] = -1;
        if (menu[17] != null) {
            ((String[][]) menu[17])[index] = null;
        }
    }

    public static final void setMenuFonts(Object[] menu, Object[] titleFont, Object[] textFont, Object[] itemFont) {
        // Each non-null font goes to slots 27-29 with its height in metrics 10-12; a null argument
        // leaves the old one.
        if (titleFont != null) {
            menu[27] = titleFont;
            int height = Sprite.getFontHeight(titleFont);
            ((int[]) menu[15])[10] = height;
        }
        if (textFont != null) {
            menu[28] = textFont;
            int height = Sprite.getFontHeight(textFont);
            ((int[]) menu[15])[11] = height;
        }
        if (itemFont != null) {
            menu[29] = itemFont;
            int height = Sprite.getFontHeight(itemFont);
            ((int[]) menu[15])[12] = height;
        }
        // Slot 30 keeps the item font for unselected rows; when text and item fonts differ, the
        // selected row switches to the title font and its height.
        menu[30] = menu[29];
        int itemHeight = ((int[]) menu[15])[12];
        ((int[]) menu[15])[13] = itemHeight;
        if (textFont != itemFont) {
            menu[29] = menu[27];
            int titleHeight = ((int[]) menu[15])[10];
            ((int[]) menu[15])[12] = titleHeight;
        }
    }

    public static final int measureMenuWidth(Object[] menu, int width) {
        // Runs a measuring layout, then takes the wider of the title and the widest item with side
        // padding; 8 more for a bordered style.
        layoutMenu(menu, width, Integer.MAX_VALUE, true);
        int titleW = 0;
        if (!((boolean[]) menu[14])[2]) {
            titleW = Math.max(0, ((int[]) menu[15])[35] + ((int[]) menu[15])[36]);
        }
        int itemW = 0;
        for (int i = 0; i < ((int[]) menu[15])[26]; i++) {
            itemW = Math.max(itemW, ((int[]) menu[3])[(i << 2) + 2]);
        }
        int max = Math.max(titleW, ((int[]) menu[15])[24] - (((int[]) menu[15])[39] - itemW));
        if (((boolean[]) menu[14])[1]) {
            max += 8;
        }
        return max;
    }

    public static final int measureMenuHeight(Object[] menu, int width, int height) {
        layoutMenu(menu, width, height, true);
        // Visible height limited to the content and rounded down to whole lines or rows. Example:
        // rows of 40 and content 130 in a visible 150 give 120, so height 200 returns 200 - (150 -
        // 120) = 170.
        int min = Math.min(((int[]) menu[15])[40], ((int[]) menu[15])[2]);
        if (((int[]) menu[15])[21] == 1) {
            int lineH = ((int[]) menu[15])[11] + 8;
            min = min / lineH * lineH;
        } else if (((int[]) menu[15])[21] == 0) {
            int rowH = ((int[]) menu[15])[44];
            min = min / rowH * rowH;
        }
        int result = ((int[]) menu[15])[25] - (((int[]) menu[15])[40] - min);
        if (((boolean[]) menu[14])[1]) {
            result += 8;
        }
        return result;
    }

    /*****
     * 菜单排版
     */
    public static final void layoutMenu(Object[] menu, int width, int height, boolean measureOnly) {
        // With measureOnly true the raw title and item text are kept, so the layout can run again.
        // The final pass wraps them into [18] and [16], drops the raw copies, and later layouts
        // reuse the stored lines. A measure pass must therefore come before setMenuPosition, not after
        // it. The 8 px border is taken out of both dimensions first.
        if (((boolean[]) menu[14])[1]) {
            width -= 8;
            height -= 8;
        }
        ((int[]) menu[15])[24] = width;
        ((int[]) menu[15])[25] = height;
        int padding = ((int[]) menu[15])[16];
        ((int[]) menu[15])[37] = padding;
        int innerWidth = width - (((int[]) menu[15])[16] << 1);
        ((int[]) menu[15])[39] = innerWidth;
        // Row layout with side-button art: the list is as wide as the middle button less 8 and
        // centred.
        if (((int[]) menu[15])[21] == 0 && GameView.sideButtons != null) {
            int barWidth = GameView.sideButtons[1].getWidth() - 8;
            ((int[]) menu[15])[39] = barWidth;
            int left = width - ((int[]) menu[15])[39] >> 1;
            ((int[]) menu[15])[37] = left;
        }
        // Title height is the larger of the title font and icon plus 16, and at least the back
        // button's height plus 16; title text width is capped to the title area less icon and
        // padding.
        if (((boolean[]) menu[14])[6]) {
            int titleIconW = 0;
            int titleIconH = 0;
            if (menu[26] != null) {
                titleIconW = ((Image) menu[26]).getWidth() + 16;
                titleIconH = ((Image) menu[26]).getHeight();
            }
            if (menu[20] != null) {
                titleIconW = ((Sprite) menu[20]).getWidth() + 16;
                titleIconH = ((Sprite) menu[20]).getHeight();
            }
            ((int[]) menu[15])[36] = titleIconW;
            int titleH = Math.max(((int[]) menu[15])[10], titleIconH) + 16;
            ((int[]) menu[15])[34] = titleH;
            if (GameView.backButton != null) {
                int max = Math.max(((int[]) menu[15])[34], GameView.backButton.getHeight() + 16);
                ((int[]) menu[15])[34] = max;
            }
            int usedW = titleIconW;
            int titleAreaW = ((boolean[]) menu[14])[2] ? ((int[]) menu[15])[18] : ((int[]) menu[15])[24];
            // Raw title text becomes one line in slot 18; the final pass drops slot 25 so later
            // layouts reuse slot 18.
            if (menu[25] != null) {
                menu[18] = new String[]{(String) menu[25]};
            }
            int textW = 0;
            int hasText = 0;
            if (menu[18] != null) {
                for (int i = 0; i < ((String[]) menu[18]).length; i++) {
                    String line = ((String[]) menu[18])[i];
                    textW = Math.max(textW, Sprite.getStringWidth((Object[]) menu[27], line));
                }
                hasText = 1;
                if (!measureOnly) {
                    menu[25] = null;
                }
            }
            if (hasText != 0) {
                int titleTextW = Math.min(textW, titleAreaW - usedW - 16) + 16;
                ((int[]) menu[15])[35] = titleTextW;
                usedW += ((int[]) menu[15])[35];
            } else {
                ((int[]) menu[15])[35] = 0;
            }
            ((int[]) menu[15])[33] = 0;
            // Alignment bit 1 centres the title's icon and text in the title area.
            if ((((int[]) menu[15])[29] & 1) != 0) {
                ((int[]) menu[15])[33] = titleAreaW - usedW >> 1;
            }
        } else {
            ((int[]) menu[15])[34] = 0;
        }
        int listTop;
        // The list starts under the title; when the title spans the screen the vertical padding is
        // added as well.
        if (((boolean[]) menu[14])[6]) {
            listTop = ((int[]) menu[15])[34];
            if (((boolean[]) menu[14])[2]) {
                listTop += ((int[]) menu[15])[17];
            }
        } else {
            listTop = ((int[]) menu[15])[17];
        }
        ((int[]) menu[15])[38] = listTop;
        int screenBottom = 0 + ((int[]) menu[15])[19];
        int bottom;
        // listHeight is the room from listTop to the bottom less padding, kept on screen;
        // scrollHeight also leaves menuTopPadding and menuBottomPadding for the arrows.
        int listHeight = Math.min((bottom = ((int[]) menu[15])[23] + ((int[]) menu[15])[25]) - ((int[]) menu[15])[38]
                - ((int[]) menu[15])[17], screenBottom - ((int[]) menu[15])[38]);
        int scrollHeight = Math.min(bottom - ((int[]) menu[15])[17] - GameScene.menuBottomPadding, screenBottom) - ((int[]) menu[15])[38] - GameScene.menuTopPadding;
        int maxIconW = 0;
        int maxIconH = 0;
        int hasChoices = 0;
        // In row layout every row gets one size, from the largest icon or choice icon plus 16 in
        // any item; sprites are measured in each of their animations.
        if (((int[]) menu[15])[21] == 0) {
            for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
                Image[] images;
                if ((images = ((Image[][]) menu[23])[k]) != null) {
                    for (int f = 0; f < images.length; f++) {
                        if (images[f] != null) {
                            maxIconW = Math.max(maxIconW, images[f].getWidth() + 16);
                            maxIconH = Math.max(maxIconH, images[f].getHeight() + 16);
                        }
                    }
                }
                Sprite sprite;
                if ((sprite = ((Sprite[]) menu[21])[k]) != null) {
                    for (int f = 0; f < sprite.getAnimationCount(); f++) {
                        sprite.setAnimation(f, -1, true);
                        maxIconW = Math.max(maxIconW, sprite.getWidth() + 16);
                        maxIconH = Math.max(maxIconH, sprite.getHeight() + 16);
                    }
                }
                hasChoices |= ((int[]) menu[2])[k] != 4 && ((int[]) menu[2])[k] != 5 ? 0 : 1;
                if (((int[]) menu[2])[k] == 5) {
                    Image[] choiceImages;
                    if ((choiceImages = ((Image[][]) menu[24])[k]) != null) {
                        for (int f = 0; f < choiceImages.length; f++) {
                            if (choiceImages[f] != null) {
                                maxIconH = Math.max(maxIconH, choiceImages[f].getHeight() + 16);
                            }
                        }
                    }
                    Sprite choiceSprite;
                    if ((choiceSprite = ((Sprite[]) menu[22])[k]) != null) {
                        for (int f = 0; f < choiceSprite.getAnimationCount(); f++) {
                            choiceSprite.setAnimation(f, -1, true);
                            maxIconH = Math.max(maxIconH, choiceSprite.getHeight() + 16);
                        }
                    }
                }
            }
        }
        // Per-item rectangles in [3], four ints each: x, y measured from the list top, width,
        // height.
        menu[3] = new int[((int[]) menu[15])[26] << 2];
        menu[6] = new int[((int[]) menu[15])[26]];
        menu[5] = new int[((int[]) menu[15])[26]];
        if (((int[]) menu[15])[21] == 1) {
            menu[4] = new int[((int[]) menu[15])[26]];
        }
        if (hasChoices != 0) {
            menu[10] = new int[((int[]) menu[15])[26]];
            menu[9] = new int[((int[]) menu[15])[26]];
        }
        if (((int[]) menu[15])[21] == 0) {
            // Row height is the tallest icon or the item font plus 16.
            int rowH = Math.max(maxIconH, ((int[]) menu[15])[12] + 16);
            ((int[]) menu[15])[44] = rowH;
        }
        for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
            int iconW = 0;
            int itemH = 0;
            if (((int[]) menu[15])[21] == 0) {
                iconW = maxIconW;
                itemH = maxIconH;
            } else {
                if (((Image[][]) menu[23])[k] != null) {
                    iconW = ((Image[][]) menu[23])[k][0].getWidth() + 16;
                    itemH = ((Image[][]) menu[23])[k][0].getHeight();
                }
                if (((Sprite[]) menu[21])[k] != null) {
                    iconW = ((Sprite[]) menu[21])[k].getWidth() + 16;
                    itemH = ((Sprite[]) menu[21])[k].getHeight();
                }
            }
            if (((int[]) menu[15])[21] != 0) {
                ((int[]) menu[6])[k] = iconW;
            }
            int itemW = 0;
            // Options width: widest choice icon plus widest choice text, each with 16 padding.
            if (((int[]) menu[2])[k] == 5) {
                int choiceIconW = 0;
                Image[] images;
                if ((images = ((Image[][]) menu[24])[k]) != null) {
                    for (int f = 0; f < images.length; f++) {
                        if (images[f] != null) {
                            choiceIconW = Math.max(choiceIconW, images[f].getWidth() + 16);
                        }
                    }
                }
                Sprite sprite;
                if ((sprite = ((Sprite[]) menu[22])[k]) != null) {
                    for (int f = 0; f < sprite.getAnimationCount(); f++) {
                        sprite.setAnimation(f, -1, true);
                        choiceIconW = Math.max(choiceIconW, sprite.getWidth() + 16);
                    }
                }
                ((int[]) menu[10])[k] = choiceIconW;
                int choiceTextW = 0;
                if (((String[][]) menu[17])[k] != null) {
                    for (int c = 0; c < ((String[][]) menu[17])[k].length; c++) {
                        String choice;
                        if ((choice = ((String[][]) menu[17])[k][c]) != null) {
                            choiceTextW = Math.max(choiceTextW, Sprite.getStringWidth((Object[]) menu[29], choice));
                        }
                    }
                    choiceTextW += 16;
                }
                ((int[]) menu[9])[k] = choiceTextW;
                itemW = 0 + (choiceIconW + choiceTextW);
            }
            if (((int[]) menu[2])[k] == 4) {
                // Counter width: 12-pixel bars on a 13-pixel pitch plus margins. Example: six
                // values (five bars) give 12 + 4 × 13 + 16 = 80.
                int barsW = 12 + (((int[]) menu[12])[k] - 2) * 13 + 16;
                ((int[]) menu[10])[k] = barsW;
                ((int[]) menu[9])[k] = 0;
                itemW += barsW;
            }
            int wrapIconW = 0;
            int wrapLineCount = 0;
            // Text layout wraps its first lines beside the icon: an icon h pixels tall covers (h -
            // 1) / lineHeight + 1 lines, lineHeight being the text font plus 8. Example: a
            // 30-pixel icon with 20-pixel lines covers 2 lines.
            if (((int[]) menu[15])[21] == 1) {
                if (((Image[][]) menu[23])[k] != null) {
                    wrapIconW = ((Image[][]) menu[23])[k][0].getWidth() + 16;
                    int imageHeight = ((Image[][]) menu[23])[k][0].getHeight();
                    wrapLineCount = (imageHeight - 1) / (((int[]) menu[15])[11] + 8) + 1;
                }
                if (((Sprite[]) menu[21])[k] != null) {
                    wrapIconW = ((Sprite[]) menu[21])[k].getWidth() + 16;
                    int spriteHeight = ((Sprite[]) menu[21])[k].getHeight();
                    wrapLineCount = (spriteHeight - 1) / (((int[]) menu[15])[11] + 8) + 1;
                }
                ((int[]) menu[4])[k] = wrapLineCount;
            }
            String[] lines = ((String[][]) menu[16])[k];
            String text;
            // Row layout keeps text on one line; text layout wraps it with splitLines to the list
            // width less padding and any value part.
            if ((text = ((String[]) menu[19])[k]) != null) {
                if (((int[]) menu[15])[21] == 0) {
                    lines = new String[]{text};
                } else {
                    int available = ((int[]) menu[15])[39] - 16 - itemW;
                    GameScene.wrapFontRef = ((int[]) menu[15])[21] == 0 ? (Object[]) menu[29] : (Object[]) menu[28];
                    lines = splitLines(text, available, wrapIconW, wrapLineCount, true);
                }
            }
            if (lines != null) {
                int maxLineW = 0;
                for (int l = 0; l < lines.length; l++) {
                    String line = lines[l];
                    int lineW;
                    if (((int[]) menu[15])[21] == 0) {
                        lineW = Sprite.getStringWidth((Object[]) menu[29], line);
                    } else {
                        lineW = Sprite.getStringWidth((Object[]) menu[28], line);
                    }
                    if (l < wrapLineCount) {
                        lineW += wrapIconW;
                    }
                    maxLineW = Math.max(maxLineW, lineW);
                }
                // Text width is capped to what the list width leaves and stored with 16 padding.
                int textW = Math.min(maxLineW, ((int[]) menu[15])[39] - itemW - 16);
                ((int[]) menu[5])[k] = textW + 16;
                itemW += ((int[]) menu[5])[k];
                int textH;
                if (((int[]) menu[15])[21] == 0) {
                    textH = ((int[]) menu[15])[12] + 16;
                } else {
                    // In text layout each line takes the text font height plus 8.
                    textH = ((int[]) menu[15])[11] * lines.length + 8 * lines.length;
                }
                itemH = Math.max(itemH, textH);
                // The final pass drops the raw text; measuring passes keep it so the layout can
                // run again.
                if (!measureOnly) {
                    ((String[]) menu[19])[k] = null;
                }
                ((String[][]) menu[16])[k] = lines;
            } else if (((Image[][]) menu[23])[k] == null && ((Sprite[]) menu[21])[k] == null) {
                itemH = 0;
            }
            if (((int[]) menu[15])[21] == 1 && lines == null) {
                itemW += iconW;
            }
            // In the final pass options and counters span the full list width, so their value part
            // sits at the right edge.
            if (!measureOnly && (((int[]) menu[2])[k] == 5 || ((int[]) menu[2])[k] == 4)) {
                itemW = ((int[]) menu[15])[39];
            }
            if (((int[]) menu[15])[21] == 0 && itemH > 0) {
                itemH = ((int[]) menu[15])[44];
            }
            ((int[]) menu[3])[(k << 2) + 2] = itemW;
            ((int[]) menu[3])[(k << 2) + 3] = itemH;
        }
        // Row layout centres every row; text layout centres only with alignment bit 1, otherwise x
        // stays 0.
        for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
            if (((int[]) menu[15])[21] == 0 || (((int[]) menu[15])[41] & 1) != 0) {
                ((int[]) menu[3])[k << 2] = ((int[]) menu[15])[39] - ((int[]) menu[3])[(k << 2) + 2] >> 1;
            }
        }
        // 内容超出时留出滚动箭头位置再排一次
        int retry = 0;
        // The first pass uses listHeight. If the content is taller, or in a final pass of an
        // arrow-capable style where at least three rows or lines fit, a second pass reserves arrow
        // room using scrollHeight; the second pass always ends the loop.
        do {
            if (retry != 0) {
                int top = listTop + GameScene.menuTopPadding;
                ((int[]) menu[15])[38] = top;
                ((int[]) menu[15])[40] = scrollHeight;
                int fitted = 0;
                // Row layout counts the rows that fit and centres them vertically in the scroll
                // area, shrinking the visible height to them.
                if (((int[]) menu[15])[21] == 0) {
                    for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
                        int itemH = ((int[]) menu[3])[(k << 2) + 3];
                        if (fitted + itemH < ((int[]) menu[15])[40]) {
                            fitted += itemH;
                        }
                    }
                    int centered = ((int[]) menu[15])[38] + (((int[]) menu[15])[40] - fitted >> 1);
                    ((int[]) menu[15])[38] = centered;
                    ((int[]) menu[15])[40] = fitted;
                }
                // Both arrows are centred horizontally, the up arrow in the middle of the top
                // padding and the down arrow in the middle of the bottom padding.
                int arrowX = ((int[]) menu[15])[24] >> 1;
                ((int[]) menu[15])[3] = arrowX;
                int upY = ((int[]) menu[15])[38] - GameScene.menuTopPadding + (GameScene.menuTopPadding >> 1);
                ((int[]) menu[15])[4] = upY;
                int downY = ((int[]) menu[15])[38] + ((int[]) menu[15])[40] + (GameScene.menuBottomPadding >> 1);
                ((int[]) menu[15])[5] = downY;
            } else {
                ((int[]) menu[15])[40] = listHeight;
            }
            // Text layout insets the area by 8 at top and bottom; the final pass also trims it to
            // whole lines and centres the remainder. Example: 130 after the inset with 20-pixel
            // lines becomes 120, with the top moved down 5.
            if (((int[]) menu[15])[21] == 1) {
                int top = ((int[]) menu[15])[38] + 8;
                ((int[]) menu[15])[38] = top;
                int area = ((int[]) menu[15])[40] - 16;
                ((int[]) menu[15])[40] = area;
                if (!measureOnly) {
                    int lineH = ((int[]) menu[15])[11] + 8;
                    int alignedTop = ((int[]) menu[15])[38] + (((int[]) menu[15])[40] % lineH >> 1);
                    ((int[]) menu[15])[38] = alignedTop;
                    int alignedArea = ((int[]) menu[15])[40] / lineH * lineH;
                    ((int[]) menu[15])[40] = alignedArea;
                }
            }
            // Items stack from 0; in text layout each next item starts on a line boundary.
            // Example: 20-pixel lines and an item ending at 45 put the next item at 60.
            int offsetY = 0;
            for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
                ((int[]) menu[3])[(k << 2) + 1] = offsetY;
                offsetY += ((int[]) menu[3])[(k << 2) + 3];
                if (((int[]) menu[15])[21] == 1 && offsetY != 0) {
                    offsetY = ((offsetY - 1) / (((int[]) menu[15])[11] + 8) + 1) * (((int[]) menu[15])[11] + 8);
                }
            }
            // Total content height is the last item's top plus its height.
            if (((int[]) menu[15])[26] > 0) {
                int totalH = ((int[]) menu[3])[(((int[]) menu[15])[26] - 1 << 2) + 1]
                        + ((int[]) menu[3])[(((int[]) menu[15])[26] - 1 << 2) + 3];
                ((int[]) menu[15])[2] = totalH;
            }
            if (retry != 0) {
                retry = 0;
            } else if (((int[]) menu[15])[2] > ((int[]) menu[15])[40]) {
                retry = 1;
            } else if (!measureOnly && ((boolean[]) menu[14])[4]) {
                if (((int[]) menu[15])[21] == 0 && scrollHeight / ((int[]) menu[15])[44] >= 3) {
                    retry = 1;
                } else if (((int[]) menu[15])[21] == 1 && scrollHeight / (((int[]) menu[15])[11] + 8) >= 3) {
                    retry = 1;
                }
            }
        } while (retry != 0);
        if (measureOnly) {
            return;
        }
        // Visible rows are the whole rows that fit in the visible height.
        if (((int[]) menu[15])[21] == 0) {
            int visibleRows = ((int[]) menu[15])[40] / ((int[]) menu[15])[44];
            ((int[]) menu[15])[43] = visibleRows;
        }
        // The selection snaps to the nearest selectable item at or cyclically before the old one
        // (next, then previous of that); the scroll offset resets and selectMenuItem brings the
        // item into view.
        if (((int[]) menu[15])[42] == -1) {
            ((int[]) menu[15])[42] = 0;
        }
        int next = nextSelectable(menu, ((int[]) menu[15])[42]);
        ((int[]) menu[15])[42] = next;
        if (((int[]) menu[15])[42] != -1) {
            int previous = previousSelectable(menu, ((int[]) menu[15])[42]);
            ((int[]) menu[15])[42] = previous;
        }
        ((int[]) menu[15])[0] = 0;
        // Afterwards the drawn origin is set to Integer.MAX_VALUE, so pointer input lands outside
        // the menu until setMenuPosition or a draw sets a real origin.
        if (((int[]) menu[15])[42] != -1) {
            selectMenuItem(menu, ((int[]) menu[15])[42]);
        }
        ((int[]) menu[15])[27] = Integer.MAX_VALUE;
        ((int[]) menu[15])[28] = Integer.MAX_VALUE;
    }

    public static final void setMenuPosition(Object[] menu, int x, int y, int width, int height) {
        // Lays the menu out for real, so any measuring must come first; the origin used by
        // menuPointer starts at x, y.
        layoutMenu(menu, width, height, false);
        ((int[]) menu[15])[22] = x;
        ((int[]) menu[15])[23] = y;
        ((int[]) menu[15])[27] = x;
        ((int[]) menu[15])[28] = y;
    }

    public static final void resetMenu(Object[] menu) {
        // Also stops scrolling, resets the title marquee timer and the blink clock, and puts both
        // arrows on animation 0; upArrow and downArrow must be loaded.
        updateMenuKeys(menu);
        GameScene.scrollDirection = 0;
        ((int[]) menu[15])[32] = 0;
        ((int[]) menu[15])[48] = 0;
        GameScene.upArrow.setAnimation(0, -1, true);
        GameScene.downArrow.setAnimation(0, -1, true);
    }

    public static final int[] updateMenu(Object[] menu, int delta) {
        // Clock for blink patterns, kept within 28 bits so it stays positive.
        int ticks = ((int[]) menu[15])[48] + delta;
        ((int[]) menu[15])[48] = ticks;
        int wrapped = ((int[]) menu[15])[48] & 0xfffffff;
        ((int[]) menu[15])[48] = wrapped;
        if (GameScene.scrollDirection != 0 && ((int[]) menu[15])[2] > ((int[]) menu[15])[40]) {
            int elapsed = ((int[]) menu[15])[1] + delta;
            ((int[]) menu[15])[1] = elapsed;
            // Scrolls one text line per 300 ms and carries the leftover time. Example: 20-pixel
            // lines and delta 50 move 3 pixels and carry 5 ms.
            int pixels = ((int[]) menu[15])[1] * (((int[]) menu[15])[11] + 8) / 300;
            int rest = ((int[]) menu[15])[1] - pixels * 300 / (((int[]) menu[15])[11] + 8);
            ((int[]) menu[15])[1] = rest;
            if (GameScene.scrollDirection == 2) {
                int offset = ((int[]) menu[15])[0] - pixels;
                ((int[]) menu[15])[0] = offset;
            } else if (GameScene.scrollDirection == 1) {
                int offset = ((int[]) menu[15])[0] + pixels;
                ((int[]) menu[15])[0] = offset;
            }
            // After a release (state 2) scrolling stops following this step, so a short tap still
            // moves once; otherwise the state becomes 1, meaning a step has happened.
            if (((int[]) menu[15])[6] == 2) {
                GameScene.scrollDirection = 0;
            } else {
                ((int[]) menu[15])[6] = 1;
            }
            // Offset clamped to 0 .. content height - visible height.
            int max = Math.max(((int[]) menu[15])[0], 0);
            ((int[]) menu[15])[0] = max;
            int min = Math.min(((int[]) menu[15])[0], ((int[]) menu[15])[2] - ((int[]) menu[15])[40]);
            ((int[]) menu[15])[0] = min;
        }
        if (((boolean[]) menu[14])[6]) {
            if (menu[20] != null) {
                ((Sprite) menu[20]).update(delta);
            }
            String[] lines = null;
            if (menu[18] != null) {
                lines = (String[]) menu[18];
            }
            // The shared scratch metrics 7-9 are loaded with the title's marquee state, advanced,
            // and stored back; the selected item uses 45-47 the same way.
            if (lines != null) {
                ((int[]) menu[15])[9] = ((int[]) menu[15])[32];
                ((int[]) menu[15])[7] = ((int[]) menu[15])[30];
                ((int[]) menu[15])[8] = ((int[]) menu[15])[31];
                updateMarquee(menu, delta, Sprite.getStringWidth((Object[]) menu[27], lines[0]), ((int[]) menu[15])[35] - 16);
                ((int[]) menu[15])[30] = ((int[]) menu[15])[7];
                ((int[]) menu[15])[31] = ((int[]) menu[15])[8];
                ((int[]) menu[15])[32] = ((int[]) menu[15])[9];
            }
        }
        for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
            if (((Sprite[]) menu[21])[k] != null && ((Sprite[]) menu[21])[k] != null) {
                ((Sprite[]) menu[21])[k].update(delta);
            }
            if (menu[22] != null && ((Sprite[]) menu[22])[k] != null) {
                ((Sprite[]) menu[22])[k].update(delta);
            }
            if (k == ((int[]) menu[15])[42] && ((String[][]) menu[16])[k] != null) {
                ((int[]) menu[15])[9] = ((int[]) menu[15])[47];
                String[] lines;
                if ((lines = ((String[][]) menu[16])[k]) != null) {
                    ((int[]) menu[15])[7] = ((int[]) menu[15])[45];
                    ((int[]) menu[15])[8] = ((int[]) menu[15])[46];
                    updateMarquee(menu, delta, Sprite.getStringWidth((Object[]) menu[29], lines[0]), ((int[]) menu[5])[k] - 16);
                    ((int[]) menu[15])[45] = ((int[]) menu[15])[7];
                    ((int[]) menu[15])[46] = ((int[]) menu[15])[8];
                }
                ((int[]) menu[15])[47] = ((int[]) menu[15])[9];
            }
        }
        // Text layout shows animation 2 on the arrow in the scroll direction; row layout returns
        // an arrow to animation 0 once its press animation has finished.
        GameScene.upArrow.update(delta);
        GameScene.downArrow.update(delta);
        if (((int[]) menu[15])[21] == 1) {
            int upAnim;
            if ((upAnim = GameScene.scrollDirection == 2 ? 2 : 0) != GameScene.upArrow.getAnimation()) {
                GameScene.upArrow.setAnimation(upAnim, -1, true);
            }
            int downAnim;
            if ((downAnim = GameScene.scrollDirection == 1 ? 2 : 0) != GameScene.downArrow.getAnimation()) {
                GameScene.downArrow.setAnimation(downAnim, -1, true);
            }
        } else {
            if (GameScene.upArrow.isFinished()) {
                GameScene.upArrow.setAnimation(0, -1, true);
            }
            if (GameScene.downArrow.isFinished()) {
                GameScene.downArrow.setAnimation(0, -1, true);
            }
        }
        // A pending result is returned once and its flag cleared.
        if (((boolean[]) menu[14])[5]) {
            ((boolean[]) menu[14])[5] = false;
            return (int[]) menu[0];
        }
        return null;
    }

    public static final void drawMenuAt(Object[] menu, Graphics graphics, int x, int y) {
        // The origin moves 4 inside a bordered menu.
        if (((boolean[]) menu[14])[1]) {
            x += 4;
            y += 4;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int titleX = 0;
        int titleY = 0;
        int titleW = 0;
        int titleH = 0;
        int bodyX = x;
        int bodyY = y;
        int bodyW = ((int[]) menu[15])[24];
        int bodyH = ((int[]) menu[15])[25];
        if (((boolean[]) menu[14])[6]) {
            if (((boolean[]) menu[14])[2]) {
                titleX = 0;
                titleY = 0;
                titleW = ((int[]) menu[15])[18];
            } else {
                titleX = x;
                titleY = y;
                titleW = ((int[]) menu[15])[24];
            }
            titleH = ((int[]) menu[15])[34];
        }
        if (((boolean[]) menu[14])[6] && ((boolean[]) menu[14])[3]) {
            graphics.setClip(titleX, titleY, titleW, titleH);
            bodyY += titleH;
            bodyH -= titleH;
        }
        // Frame behind the body; with HUD art a star grid and tiled top pieces are drawn, and end
        // pieces 6 and 7 only when the frame top, less piece 6's y offset, lies below the title
        // height.
        if (((boolean[]) menu[14])[0]) {
            graphics.setClip(bodyX, bodyY, bodyW, bodyH);
            int frameH = bodyH;
            int frameW = bodyW;
            int frameY = bodyY;
            int frameX = bodyX;
            if (GameView.titleSprite != null && GameView.currentScreenId == 14) {
                frameX -= GameView.titleSprite.getWidth() - GameView.titleSprite.getOffsetX();
                frameW += GameView.titleSprite.getWidth() - GameView.titleSprite.getOffsetX();
            }
            if (GameView.hudSprites != null) {
                int top = frameY - (GameView.hudHeight >> 1);
                int height = frameH + (GameView.hudHeight >> 1);
                int tall;
                if ((tall = top - GameView.hudSprites[6].getOffsetY() > ((int[]) menu[15])[34] ? 1 : 0) != 0) {
                    height += GameView.hudSprites[7].getOffsetY();
                }
                GameView.drawStarGrid(graphics, 0, frameX, top, frameW, height + (GameView.hudHeight >> 2));
                GameView.drawTiledSprites(graphics, 3, GameView.hudSprites, frameX + 4, top, frameW - 8, 0);
                if (tall != 0) {
                    GameView.hudSprites[6].draw(graphics, frameX + frameW, top);
                    GameView.hudSprites[7].draw(graphics, frameX + frameW, top + height);
                }
            }
        }
        int listY = y;
        // Title header: icon then text, with the back button centred at the top when present; the
        // list then starts below the title.
        if (((boolean[]) menu[14])[6]) {
            int headerX = titleX + ((int[]) menu[15])[33];
            graphics.setClip(headerX, titleY, titleW, ((int[]) menu[15])[34]);
            int headerH = titleH;
            int headerY = titleY;
            if (GameView.backButton != null) {
                graphics.setClip(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
                GameView.backButton.draw(graphics, GameView.getScreenWidth() >> 1, 0);
            }
            int textW = ((int[]) menu[15])[35];
            int iconW = ((int[]) menu[15])[36];
            drawItemIcon(menu, graphics, -2, headerX, headerY, iconW, headerH);
            if (GameView.backButton != null) {
                headerY = 0;
                headerH = Sprite.getFontHeight(GameScene.titleFont);
            }
            drawItemText(menu, graphics, -2, headerX + iconW, headerY, textW, headerH);
            listY += ((int[]) menu[15])[34];
        }
        graphics.setClip(x, listY, ((int[]) menu[15])[24], ((int[]) menu[15])[25] - ((int[]) menu[15])[34]);
        // Alignment bit 2 centres content shorter than the visible area.
        if ((((int[]) menu[15])[41] & 2) != 0 && ((int[]) menu[15])[2] < ((int[]) menu[15])[40]) {
            y += ((int[]) menu[15])[40] - ((int[]) menu[15])[2] >> 1;
        }
        if (((int[]) menu[15])[21] == 0) {
            drawMenuBars(menu, graphics, x, y, false);
            drawMenuBars(menu, graphics, x, y, true);
            for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
                int itemX = x + ((int[]) menu[15])[37] + ((int[]) menu[3])[k << 2];
                int itemTop = ((int[]) menu[3])[(k << 2) + 1] - ((int[]) menu[15])[0];
                int itemW = ((int[]) menu[3])[(k << 2) + 2];
                int itemH = ((int[]) menu[3])[(k << 2) + 3];
                // Row layout draws only rows wholly inside the visible area; text layout draws any
                // item that overlaps it, clipped.
                if (itemTop >= 0 && itemTop + itemH <= ((int[]) menu[15])[40]) {
                    int itemY = itemTop + (y + ((int[]) menu[15])[38]);
                    if (((String[][]) menu[16])[k] != null) {
                        graphics.setClip(x + ((int[]) menu[15])[37], y + ((int[]) menu[15])[38], ((int[]) menu[15])[39],
                                ((int[]) menu[15])[40]);
                        drawMenuItem(menu, graphics, k, itemX, itemY, itemW, itemH, x);
                    }
                }
            }
        } else if (((int[]) menu[15])[21] == 1) {
            for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
                int itemX = ((int[]) menu[15])[37] + ((int[]) menu[3])[k << 2];
                int itemY = ((int[]) menu[15])[38] + ((int[]) menu[3])[(k << 2) + 1] - ((int[]) menu[15])[0];
                int itemW = ((int[]) menu[3])[(k << 2) + 2];
                int itemH = ((int[]) menu[3])[(k << 2) + 3];
                if (itemY + itemH >= ((int[]) menu[15])[38] && itemY < ((int[]) menu[15])[38] + ((int[]) menu[15])[40]) {
                    graphics.setClip(x + ((int[]) menu[15])[37], y + ((int[]) menu[15])[38], ((int[]) menu[15])[39],
                            ((int[]) menu[15])[40]);
                    drawMenuItem(menu, graphics, k, x + itemX, y + itemY, itemW, itemH, x);
                }
            }
        }
        // An arrow shows when there is more content that way or while its press animation plays;
        // flag 7 hides the down arrow when the slot after the selected item is empty.
        int canScrollUp = ((int[]) menu[15])[0] > 0 ? 1 : 0;
        int canScrollDown = ((int[]) menu[15])[0] + ((int[]) menu[15])[40] < ((int[]) menu[15])[2] ? 1 : 0;
        int showUp = canScrollUp | (GameScene.upArrow.getAnimation() == 1 ? 1 : 0);
        int showDown = canScrollDown | (GameScene.downArrow.getAnimation() == 1 ? 1 : 0);
        if (((boolean[]) menu[14])[7] && ((int[]) menu[15])[42] + 1 < ((int[]) menu[2]).length
                && ((int[]) menu[2])[((int[]) menu[15])[42] + 1] == -1) {
            showDown = 0;
        }
        if (showUp != 0) {
            int arrowX = x + ((int[]) menu[15])[3];
            int arrowY = y + ((int[]) menu[15])[4];
            int left = arrowX - (GameScene.upArrow.getWidth() >> 1);
            int top = arrowY - (GameScene.upArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            GameScene.upArrow.draw(graphics, left + GameScene.upArrow.getOffsetX(), top + GameScene.upArrow.getOffsetY());
        }
        if (showDown != 0) {
            int arrowX = x + ((int[]) menu[15])[3];
            int arrowY = y + ((int[]) menu[15])[5];
            int left = arrowX - (GameScene.downArrow.getWidth() >> 1);
            int top = arrowY - (GameScene.downArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            GameScene.downArrow.draw(graphics, left + GameScene.downArrow.getOffsetX(), top + GameScene.downArrow.getOffsetY());
        }
        // Restores the caller's clip; the origin is kept for pointer hit tests.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        ((int[]) menu[15])[27] = x;
        ((int[]) menu[15])[28] = y;
    }

    public static final void paintMenu(Object[] menu, Graphics graphics) {
        drawMenuAt(menu, graphics, ((int[]) menu[15])[22], ((int[]) menu[15])[23]);
    }

    /**
     * type 0 is a press, 1 a release, 3 a soft key; input is ignored while a result waits to be
     * read by updateMenu.
     */
    public static final void menuKey(Object[] menu, int key, int type) {
        int result = -1;
        if (!((boolean[]) menu[14])[5]) {
            switch (type) {
                case 0:
                    {
                        int digit = GameView.mapKeyToDigit(key);
                        // In row layout, 52 and 54 change an enabled option or counter: counters
                        // clamp to 0 .. count - 1 and options wrap. Example: an option at 2 of 3
                        // becomes 0 on 54; a counter at its top stays put and reports nothing.
                        if (((int[]) menu[15])[21] == 0 && ((int[]) menu[15])[42] != -1
                                && (((int[]) menu[2])[((int[]) menu[15])[42]] == 4
                                || ((int[]) menu[2])[((int[]) menu[15])[42]] == 5)
                                && ((int[]) menu[7])[((int[]) menu[15])[42]] != 1) {
                            int oldValue = ((int[]) menu[11])[((int[]) menu[15])[42]];
                            if (digit == 52) {
                                ((int[]) menu[11])[((int[]) menu[15])[42]]--;
                            } else if (digit == 54) {
                                ((int[]) menu[11])[((int[]) menu[15])[42]]++;
                            }
                            if (((int[]) menu[2])[((int[]) menu[15])[42]] == 4) {
                                ((int[]) menu[11])[((int[]) menu[15])[42]] = Math.max(Math.min(((int[]) menu[11])[((int[]) menu[15])[42]],
                                        ((int[]) menu[12])[((int[]) menu[15])[42]] - 1), 0);
                            } else {
                                ((int[]) menu[11])[((int[]) menu[15])[42]] = (((int[]) menu[11])[((int[]) menu[15])[42]]
                                        + ((int[]) menu[12])[((int[]) menu[15])[42]])
                                        % ((int[]) menu[12])[((int[]) menu[15])[42]];
                            }
                            if (((int[]) menu[11])[((int[]) menu[15])[42]] != oldValue) {
                                result = 1;
                            }
                        }
                        // 53 in row layout: an action item reports itself, an option or counter
                        // steps forward with wrap, and disabled or other items do nothing. In text
                        // layout it reports result 0 with the confirm soft-key id.
                        if (digit == 53) {
                            if (((int[]) menu[15])[21] == 0) {
                                if (((int[]) menu[15])[42] != -1 && ((int[]) menu[7])[((int[]) menu[15])[42]] != 1) {
                                    if (((int[]) menu[2])[((int[]) menu[15])[42]] == 0) {
                                        result = 1;
                                        break;
                                    }
                                    if (((int[]) menu[2])[((int[]) menu[15])[42]] != 5
                                            && ((int[]) menu[2])[((int[]) menu[15])[42]] != 4) {
                                        break;
                                    }
                                    ((int[]) menu[11])[((int[]) menu[15])[42]] = (((int[]) menu[11])[((int[]) menu[15])[42]] + 1)
                                            % ((int[]) menu[12])[((int[]) menu[15])[42]];
                                    result = 1;
                                }
                                break;
                            }
                            result = 0;
                            key = ((int[]) menu[1])[0];
                            break;
                        }
                        // 50 and 56 move the selection in row layout, playing the arrow's press
                        // animation when more lies that way; in text layout they start continuous
                        // scrolling.
                        if (digit == 50) {
                            if (((int[]) menu[15])[21] == 0) {
                                int previous;
                                if ((previous = previousSelectable(menu, ((int[]) menu[15])[42])) != -1) {
                                    selectMenuItem(menu, previous);
                                    if ((((int[]) menu[15])[0] > 0 ? 1 : 0) != 0) {
                                        GameScene.upArrow.setAnimation(1, 1, true);
                                    }
                                    updateMenuKeys(menu);
                                }
                                break;
                            }
                            if (((int[]) menu[15])[21] == 1) {
                                GameScene.scrollDirection = 2;
                                ((int[]) menu[15])[6] = 0;
                            }
                            break;
                        }
                        if (digit == 56) {
                            if (((int[]) menu[15])[21] == 0) {
                                int next;
                                if ((next = nextSelectable(menu, ((int[]) menu[15])[42])) != -1) {
                                    selectMenuItem(menu, next);
                                    if ((((int[]) menu[15])[0] + ((int[]) menu[15])[40] < ((int[]) menu[15])[2] ? 1 : 0) != 0) {
                                        GameScene.downArrow.setAnimation(1, 1, true);
                                    }
                                    updateMenuKeys(menu);
                                }
                                break;
                            }
                            if (((int[]) menu[15])[21] == 1) {
                                GameScene.scrollDirection = 1;
                                ((int[]) menu[15])[6] = 0;
                            }
                        }
                        break;
                    }
                case 1:
                    // On release, a scroll that has already stepped stops now; otherwise the
                    // release is marked so updateMenu stops after one step.
                    if (((int[]) menu[15])[6] == 1) {
                        GameScene.scrollDirection = 0;
                        break;
                    }
                    ((int[]) menu[15])[6] = 2;
                    break;
                case 3:
                    // Soft keys in row layout: the cancel id reports 0; the confirm id on an
                    // enabled selection reports 1, cycling an option or counter first. In text
                    // layout any soft key reports 0.
                    if (((int[]) menu[15])[21] == 0) {
                        if (key == ((int[]) menu[1])[1]) {
                            result = 0;
                        }
                        if (((int[]) menu[15])[42] != -1 && ((int[]) menu[7])[((int[]) menu[15])[42]] != 1
                                && key == ((int[]) menu[1])[0]) {
                            if (((int[]) menu[2])[((int[]) menu[15])[42]] == 4 || ((int[]) menu[2])[((int[]) menu[15])[42]] == 5) {
                                ((int[]) menu[11])[((int[]) menu[15])[42]] = (((int[]) menu[11])[((int[]) menu[15])[42]] + 1)
                                        % ((int[]) menu[12])[((int[]) menu[15])[42]];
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
        // Result posted as {kind, value}: kind 1 carries the selected item's id, kind 0 the key.
        if (result != -1) {
            ((boolean[]) menu[14])[5] = true;
            ((int[]) menu[0])[0] = result;
            if (result == 1) {
                ((int[]) menu[0])[1] = ((int[]) menu[8])[((int[]) menu[15])[42]];
                return;
            }
            ((int[]) menu[0])[1] = key;
        }
    }

    /**
     * Touch zones win over the menu and are replayed as key events. mapData is read in
     * threes: [0] type, [1] key. Local coordinates come from the last drawn origin.
     */
    public static final void menuPointer(Object[] menu, int x, int y, int type) {
        int zone;
        if ((zone = TaskQueue.findReady(x, y)) >= 0) {
            menuKey(menu, GameView.mapData[zone * 3 + 1], GameView.mapData[zone * 3]);
            return;
        }
        int localX = x - ((int[]) menu[15])[27];
        int localY = y - ((int[]) menu[15])[28];
        if (type == 0) {
            // Arrow hit areas are the arrow size plus 20 pixels, centred on the arrow position,
            // and exist only when the content overflows.
            if (((int[]) menu[15])[2] > ((int[]) menu[15])[40]) {
                if (localX >= ((int[]) menu[15])[3] - (GameScene.upArrow.getWidth() + 20 >> 1) && localX < ((int[]) menu[15])[3] + (GameScene.upArrow.getWidth() + 20 >> 1)
                        && localY >= ((int[]) menu[15])[4] - (GameScene.upArrow.getHeight() + 20 >> 1)
                        && localY < ((int[]) menu[15])[4] + (GameScene.upArrow.getHeight() + 20 >> 1)) {
                    if (((int[]) menu[15])[21] == 0) {
                        int previous;
                        if ((previous = previousSelectable(menu, ((int[]) menu[15])[42])) != -1) {
                            selectMenuItem(menu, previous);
                            if ((((int[]) menu[15])[0] > 0 ? 1 : 0) != 0) {
                                GameScene.upArrow.setAnimation(1, 1, true);
                            }
                            updateMenuKeys(menu);
                        }
                    } else {
                        GameScene.scrollDirection = 2;
                    }
                }
                if (localX >= ((int[]) menu[15])[3] - (GameScene.downArrow.getWidth() + 20 >> 1) && localX < ((int[]) menu[15])[3] + (GameScene.downArrow.getWidth() + 20 >> 1)
                        && localY >= ((int[]) menu[15])[5] - (GameScene.downArrow.getHeight() + 20 >> 1)
                        && localY < ((int[]) menu[15])[5] + (GameScene.downArrow.getHeight() + 20 >> 1)) {
                    if (((int[]) menu[15])[21] == 0) {
                        int next;
                        if ((next = nextSelectable(menu, ((int[]) menu[15])[42])) != -1) {
                            selectMenuItem(menu, next);
                            if ((((int[]) menu[15])[0] + ((int[]) menu[15])[40] < ((int[]) menu[15])[2] ? 1 : 0) != 0) {
                                GameScene.downArrow.setAnimation(1, 1, true);
                            }
                            updateMenuKeys(menu);
                        }
                    } else {
                        GameScene.scrollDirection = 1;
                    }
                }
            }
            if (((int[]) menu[15])[21] == 0) {
                int listX = localX - ((int[]) menu[15])[37];
                int listY = localY - ((int[]) menu[15])[38];
                // Tapping the selected row activates it: an action reports, and options and
                // counters step forward with wrap, counters included; tapping another row just
                // selects it.
                if (listX >= 0 && listX < ((int[]) menu[15])[39] && listY >= 0 && listY < ((int[]) menu[15])[40]) {
                    int contentY = listY + ((int[]) menu[15])[0];
                    for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
                        int itemTop = ((int[]) menu[3])[(k << 2) + 1];
                        int itemH = ((int[]) menu[3])[(k << 2) + 3];
                        if (contentY >= itemTop && contentY < itemTop + itemH) {
                            if (((int[]) menu[15])[42] == k) {
                                int chosen = 0;
                                if (((int[]) menu[2])[k] == 0) {
                                    chosen = 1;
                                } else if (((int[]) menu[2])[k] == 5 || ((int[]) menu[2])[k] == 4) {
                                    ((int[]) menu[11])[k] = (((int[]) menu[11])[k] + 1) % ((int[]) menu[12])[k];
                                    chosen = 1;
                                }
                                if (chosen != 0) {
                                    ((boolean[]) menu[14])[5] = true;
                                    ((int[]) menu[0])[0] = 1;
                                    ((int[]) menu[0])[1] = ((int[]) menu[8])[k];
                                }
                            } else {
                                selectMenuItem(menu, k);
                                updateMenuKeys(menu);
                            }
                        }
                    }
                }
            }
        } else if (type == 1) {
            // Lifting the pointer stops scrolling.
            GameScene.scrollDirection = 0;
        }
    }

    public static final void selectMenuItem(Object[] menu, int index) {
        // Selects the first selectable item at or after index; when there is none the selection
        // becomes -1 and nothing else changes. Marquees restart.
        int next = nextSelectable(menu, index - 1);
        ((int[]) menu[15])[42] = next;
        if (((int[]) menu[15])[42] == -1) {
            return;
        }
        ((int[]) menu[15])[47] = 0;
        ((int[]) menu[15])[45] = 0;
        ((int[]) menu[15])[46] = 0;
        // Scrolls so the row lands near the middle of the view, clamped to the list. Example: 4
        // visible rows of 40, item row 6 of 10, first row 0: max(0, 4) = 4, min(4, 5) = 4, kept
        // within 0..6, offset 160.
        if (((int[]) menu[15])[2] > ((int[]) menu[15])[40]) {
            int firstRow = ((int[]) menu[15])[0] / ((int[]) menu[15])[44];
            int totalRows = ((int[]) menu[15])[2] / ((int[]) menu[15])[44];
            int itemRow = ((int[]) menu[3])[(index << 2) + 1] / ((int[]) menu[15])[44];
            int offset = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (((int[]) menu[15])[43] >> 1)),
                    itemRow - (((int[]) menu[15])[43] - 1 >> 1)), 0), totalRows - ((int[]) menu[15])[43]) * ((int[]) menu[15])[44];
            ((int[]) menu[15])[0] = offset;
        } else {
            ((int[]) menu[15])[0] = 0;
        }
        ((int[]) menu[15])[46] = 0;
        ((int[]) menu[15])[45] = 0;
    }

    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int step) {
        // Each band's colour moves linearly between the two ends by row / (height - 1), and the
        // last band is shortened to fit; rectangles start at x 0 whatever x is passed. Example:
        // red 100 to 200 over 101 rows gives 150 at row 50.
        if (fromColor != toColor) {
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            int redDelta = (toColor >> 16 & 0xff) - red;
            int greenDelta = (toColor >> 8 & 0xff) - green;
            int blueDelta = (toColor & 0xff) - blue;
            for (int row = 0; row < height; row += step) {
                if (row + step > height) {
                    step = height - row;
                }
                graphics.setColor(red + row * redDelta / (height - 1), green + row * greenDelta / (height - 1), blue + row * blueDelta / (height - 1));
                graphics.fillRect(0, y + row, width, step);
            }
        } else {
            graphics.setColor(fromColor);
            graphics.fillRect(0, y, width, height);
        }
    }

    private static String[] wrapText(String text, Object[] font, int width) {
        // Sets the font splitLines measures with before calling it.
        GameScene.wrapFontRef = font;
        return splitLines(text, width, 0, 0, true);
    }

    // 文字过长时来回滚动
    private static void updateMarquee(Object[] menu, int delta, int textWidth, int areaWidth) {
        // Text wider than its area moves one pixel every 40 ms, bouncing between -25 and the
        // overflow plus 25; text that fits gets offset 0. Example: 150 in 100 moves between -25
        // and 75.
        int overflow;
        if ((overflow = textWidth - areaWidth) <= 0) {
            ((int[]) menu[15])[7] = 0;
            return;
        }
        overflow += 25;
        int timer = ((int[]) menu[15])[9] - delta;
        ((int[]) menu[15])[9] = timer;
        while (((int[]) menu[15])[9] < 0) {
            if (((int[]) menu[15])[8] == 1) {
                int offset = ((int[]) menu[15])[7] + 1;
                ((int[]) menu[15])[7] = offset;
            } else {
                int offset = ((int[]) menu[15])[7] - 1;
                ((int[]) menu[15])[7] = offset;
            }
            if (((int[]) menu[15])[7] > overflow) {
                ((int[]) menu[15])[7] = overflow;
                ((int[]) menu[15])[8] = 0;
            } else if (((int[]) menu[15])[7] < -25) {
                ((int[]) menu[15])[7] = -25;
                ((int[]) menu[15])[8] = 1;
            }
            int next = ((int[]) menu[15])[9] + 40;
            ((int[]) menu[15])[9] = next;
        }
    }

    private static void drawMenuItem(Object[] menu, Graphics graphics, int index, int x, int y, int width, int height, int originX) {
        int textW = ((int[]) menu[5])[index];
        int iconW = ((int[]) menu[6])[index];
        // In text layout with text, the icon sits beside the first lines through drawItemText's
        // indent, so no icon width is added to x.
        if (((int[]) menu[15])[21] == 1 && textW > 0) {
            iconW = 0;
        }
        // The selected row gets a colour bar only when no HUD art is loaded.
        if (index == ((int[]) menu[15])[42] && ((int[]) menu[15])[21] == 0 && GameView.hudSprites == null) {
            graphics.setColor(((int[]) menu[15])[15]);
            graphics.fillRect(originX + ((int[]) menu[15])[37], y, ((int[]) menu[15])[39], height);
        }
        int hidden;
        // Blink pattern: alternating shown and hidden durations; the clock modulo their sum picks
        // a segment, and odd segments hide the item. Example: {300, 200} at clock 1320 is at 320,
        // the hidden segment.
        blink: {
            int[] pattern;
            if (menu[31] != null && (pattern = ((int[][]) menu[31])[index]) != null) {
                int cycle = 0;
                for (int p = 0; p < pattern.length; p++) {
                    cycle += pattern[p];
                }
                int position = ((int[]) menu[15])[48] % cycle;
                int sum = 0;
                for (int p = 0; p < pattern.length; p++) {
                    sum += pattern[p];
                    if (position < sum) {
                        hidden = (p & 1) == 1 ? 1 : 0;
                        break blink;
                    }
                }
            }
            hidden = 0;
        }
        if (hidden != 0) {
            return;
        }
        if (((int[]) menu[15])[21] != 0) {
            drawItemIcon(menu, graphics, index, x, y, ((int[]) menu[6])[index], height);
        }
        drawItemText(menu, graphics, index, x + iconW, y, textW, height);
        if (((int[]) menu[2])[index] == 5) {
            int choiceTextW = ((int[]) menu[9])[index];
            int choiceIconW = ((int[]) menu[10])[index];
            // The option's value sits at the right: choice icon, then choice text.
            int choiceX = x + width - choiceTextW - choiceIconW;
            int choice = ((int[]) menu[11])[index];
            Image image;
            if (((Image[][]) menu[24])[index] != null && (image = ((Image[][]) menu[24])[index][choice]) != null) {
                graphics.drawImage(image, choiceX + (choiceIconW >> 1), y + (height >> 1), 3);
            }
            if (((Sprite[]) menu[22])[index] != null) {
                Sprite sprite = ((Sprite[]) menu[22])[index];
                if (choice != sprite.getAnimation()) {
                    sprite.setAnimation(choice, -1, true);
                }
                sprite.draw(graphics, choiceX + sprite.getOffsetX() + (choiceIconW - sprite.getWidth() >> 1), y + sprite.getOffsetY() + (height - sprite.getHeight() >> 1));
            }
            String choiceText;
            if (((String[][]) menu[17])[index] != null && (choiceText = ((String[][]) menu[17])[index][choice]) != null) {
                int textX = choiceX + choiceIconW + 8;
                Object[] font = (Object[]) menu[29];
                int fontH = ((int[]) menu[15])[12];
                if (((int[]) menu[15])[21] == 0 && index != ((int[]) menu[15])[42]) {
                    font = (Object[]) menu[30];
                    fontH = ((int[]) menu[15])[13];
                }
                Sprite.drawString(font, graphics, choiceText, textX, y + (height - fontH >> 1), 20);
            }
        }
        // Bar b of n is font height × b / n tall, so they rise left to right; bars up to the value
        // are filled in one colour and the rest in 0.
        if (((int[]) menu[2])[index] == 4) {
            int barsX = x + width - ((int[]) menu[9])[index] - ((int[]) menu[10])[index];
            int barCount = ((int[]) menu[12])[index] - 1;
            int value = ((int[]) menu[11])[index];
            // 音量条
            for (int bar = 1; bar <= barCount; bar++) {
                int barX = barsX + (bar - 1) * 13 + 8;
                int barBottom = y + (height + ((int[]) menu[15])[12] >> 1);
                int barH = ((int[]) menu[15])[12] * bar / barCount;
                if (value >= bar) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(barX, barBottom - barH, 12, barH);
            }
        }
    }

    private static void drawItemIcon(Object[] menu, Graphics graphics, int index, int x, int y, int width, int height) {
        int isTitle;
        int frame;
        // Icon frame: 0 normal, 1 selected, 2 state not 0, 3 an option or counter at value 0;
        // titles and text layout use 0.
        if ((isTitle = index == -2 ? 1 : 0) == 0 && ((int[]) menu[15])[21] != 1) {
            if (((int[]) menu[7])[index] == 0) {
                frame = ((int[]) menu[15])[42] == index ? 1 : 0;
            } else {
                frame = 2;
            }
            if ((((int[]) menu[2])[index] == 5 || ((int[]) menu[2])[index] == 4) && ((int[]) menu[11])[index] == 0) {
                frame = 3;
            }
        } else {
            frame = 0;
        }
        Image image = null;
        if (isTitle != 0) {
            image = (Image) menu[26];
        } else if (((Image[][]) menu[23])[index] != null) {
            image = ((Image[][]) menu[23])[index][frame];
        }
        if (image != null) {
            int imageX = x + (width - image.getWidth() >> 1);
            int imageY = y;
            // In text layout with more lines than the icon spans, the icon is centred on the lines
            // beside it; otherwise it is centred in the given height.
            if (isTitle == 0 && ((int[]) menu[15])[21] != 0) {
                if (((String[][]) menu[16])[index] != null && ((String[][]) menu[16])[index].length > ((int[]) menu[4])[index]) {
                    int linesH = ((int[]) menu[4])[index] * (((int[]) menu[15])[11] + 8) - 8;
                    if (image.getHeight() > linesH) {
                        linesH += 8;
                    }
                    imageY += linesH - image.getHeight() >> 1;
                }
            } else {
                imageY += height - image.getHeight() >> 1;
            }
            graphics.drawImage(image, imageX, imageY, 20);
        }
        Sprite sprite;
        if (isTitle != 0) {
            sprite = (Sprite) menu[20];
        } else {
            sprite = ((Sprite[]) menu[21])[index];
        }
        if (sprite != null) {
            if (frame != sprite.getAnimation()) {
                sprite.setAnimation(frame, -1, true);
            }
            int spriteX = x + (width - sprite.getWidth() >> 1);
            int spriteY = y;
            if (isTitle == 0 && ((int[]) menu[15])[21] != 0) {
                if (((String[][]) menu[16])[index] != null && ((String[][]) menu[16])[index].length > ((int[]) menu[4])[index]) {
                    int linesH = ((int[]) menu[4])[index] * (((int[]) menu[15])[11] + 8) - 8;
                    if (sprite.getHeight() > linesH) {
                        linesH += 8;
                    }
                    spriteY += linesH - sprite.getHeight() >> 1;
                }
            } else {
                spriteY += height - sprite.getHeight() >> 1;
            }
            sprite.draw(graphics, spriteX + sprite.getOffsetX(), spriteY + sprite.getOffsetY());
        }
    }

    private static void drawItemText(Object[] menu, Graphics graphics, int index, int x, int y, int width, int height) {
        String[] lines;
        if (index == -2) {
            lines = (String[]) menu[18];
        } else {
            lines = ((String[][]) menu[16])[index];
        }
        if (lines != null) {
            int textX = x + 8;
            int fontH;
            Object[] font;
            if (index == -2) {
                fontH = ((int[]) menu[15])[10];
                font = (Object[]) menu[27];
            } else if (((int[]) menu[15])[21] == 0) {
                fontH = ((int[]) menu[15])[12];
                font = (Object[]) menu[29];
                if (((int[]) menu[15])[21] == 0 && index != ((int[]) menu[15])[42]) {
                    fontH = ((int[]) menu[15])[13];
                    font = (Object[]) menu[30];
                }
            } else {
                fontH = ((int[]) menu[15])[11];
                font = (Object[]) menu[28];
            }
            if (index != -2 && ((int[]) menu[15])[21] == 1) {
                int lineH = fontH + 8;
                int top = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int first = 0;
                if (top < clipY) {
                    first = (clipY - top) / lineH;
                }
                int remaining;
                int last = Math.min(first + ((remaining = clipY + clipHeight - (top + first * lineH)) == 0 ? 0 : (remaining - 1) / lineH + 1),
                        ((String[][]) menu[16])[index].length);
                int indent = 0;
                int indentLines = 0;
                if (((int[]) menu[15])[21] == 1) {
                    indent = ((int[]) menu[6])[index];
                    indentLines = ((int[]) menu[4])[index];
                }
                for (int l = first; l < last; l++) {
                    String line = ((String[][]) menu[16])[index][l];
                    int lineX = textX;
                    int lineY = top + lineH * l;
                    if (l < indentLines) {
                        lineX += indent;
                    } else if ((((int[]) menu[15])[41] & 1) != 0) {
                        lineX += (width - Sprite.getStringWidth(font, line) >> 1) - 8;
                    }
                    Sprite.drawString(font, graphics, line, lineX, lineY, 20);
                }
            } else {
                // One-line text: if too wide it is clipped and shifted by the marquee offset; item
                // text that fits is centred.
                int textY = y + (height - fontH >> 1);
                int textW;
                int fits = (textW = Sprite.getStringWidth(font, lines[0])) <= width - 16 ? 1 : 0;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (fits == 0) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, textX);
                    int top = Math.max(clipY, y);
                    graphics.setClip(left, top, Math.max(left, Math.min(clipRight, textX + (width - 16))) - left,
                            Math.max(top, Math.min(clipBottom, y + height)) - top);
                    if (index == -2) {
                        if (((int[]) menu[15])[30] >= 0) {
                            textX -= Math.min(textW - (((int[]) menu[15])[35] - 16), ((int[]) menu[15])[30]);
                        }
                    } else if (index == ((int[]) menu[15])[42] && ((int[]) menu[15])[45] >= 0) {
                        textX -= Math.min(textW - (((int[]) menu[5])[index] - 16), ((int[]) menu[15])[45]);
                    }
                }
                if (index != -2) {
                    if (width > textW) {
                        graphics.setClip(0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
                        Sprite.drawString(font, graphics, lines[0], x + (width >> 1), textY, 17);
                    } else {
                        Sprite.drawString(font, graphics, lines[0], textX, textY, 20);
                    }
                } else {
                    Sprite.drawString(font, graphics, lines[0], textX, textY, 20);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    private static void updateMenuKeys(Object[] menu) {
        // Offers the confirm soft key only when the selected item's state is not 1, and the cancel
        // key whenever it is set; text layout also scrolls back to the top.
        GameView.resetSoftKeys();
        int state = 0;
        if (menu[7] != null && ((int[]) menu[15])[42] < ((int[]) menu[7]).length && ((int[]) menu[15])[42] != -1) {
            state = ((int[]) menu[7])[((int[]) menu[15])[42]];
        }
        if (((int[]) menu[1])[0] != -1 && state != 1) {
            GameView.setSoftKey(((int[]) menu[1])[0], 0);
        }
        if (((int[]) menu[1])[1] != -1) {
            GameView.setSoftKey(((int[]) menu[1])[1], 0);
        }
        if (((int[]) menu[15])[21] == 1) {
            ((int[]) menu[15])[0] = 0;
        }
        ((int[]) menu[15])[47] = 0;
    }

    /**
     * Scans forward cyclically, testing at most item-count positions; -1 when nothing is
     * selectable. Starting from -1 begins at item 0.
     */
    private static int nextSelectable(Object[] menu, int index) {
        if (((int[]) menu[15])[26] == 0) {
            return -1;
        }
        int tries = ((int[]) menu[15])[26];
        do {
            index = (index + 1) % ((int[]) menu[15])[26];
            int left = tries;
            tries = left - 1;
            if (left <= 0) {
                return -1;
            }
        } while (!isSelectable(menu, index));
        return index;
    }

    /**
     * Same scan backwards; -1 is treated as 0, so the scan starts from the last item.
     */
    private static int previousSelectable(Object[] menu, int index) {
        if (((int[]) menu[15])[26] == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        int tries = ((int[]) menu[15])[26];
        do {
            index = (index + ((int[]) menu[15])[26] - 1) % ((int[]) menu[15])[26];
            int left = tries;
            tries = left - 1;
            if (left <= 0) {
                return -1;
            }
        } while (!isSelectable(menu, index));
        return index;
    }

    /**
     * Types 0, 3, 4, 5 and 7 can be selected; empty slots (-1) and other types are passed over.
     */
    private static boolean isSelectable(Object[] menu, int index) {
        if (((int[]) menu[2])[index] != 0 && ((int[]) menu[2])[index] != 3 && ((int[]) menu[2])[index] != 4 && ((int[]) menu[2])[index] != 5
                && ((int[]) menu[2])[index] != 7) {
            return false;
        }
        return true;
    }

    // 按宽度分行, "\\n" 处强制换行
    private static String[] splitLines(String text, int width, int indent, int indentLines, boolean unused) {
        char[] breakChars = {'.', '/'};
        Object[] font;
        // Bitmap fonts (slot 9 set) measure each glyph from their width table plus spacing; other
        // fonts use Font.charWidth, and lose 2 pixels of width when their flag 6[0] is set.
        int maxWidth = width - ((font = GameScene.wrapFontRef)[9] == null && ((boolean[]) font[6])[0] ? 2 : 0);
        int start = 0;
        int lineEnd = 0;
        int length = text.length();
        Vector vector = new Vector<>();
        int lineCount = 0;
        // Empty text yields one empty line.
        if (text.length() == 0) {
            vector.addElement(text);
        }
        while (lineEnd < length) {
            if ((lineEnd = text.indexOf("\\n", start)) == -1) {
                lineEnd = length;
            }
            int done = 0;
            while (done == 0) {
                int end = start;
                int lineWidth = 0;
                int lastSpace = -1;
                int available = maxWidth;
                if (lineCount < indentLines) {
                    available -= indent;
                }
                // Characters are added until the width passes the limit, so end stops one past the
                // character that overflowed.
                while (lineWidth <= available && end < lineEnd) {
                    char charAt = text.charAt(end);
                    Object[] currentFont = GameScene.wrapFontRef;
                    int charWidth;
                    if (currentFont[9] != null) {
                        int charIndex = Sprite.glyphIndex(currentFont, charAt);
                        charWidth = ((byte[]) currentFont[3])[charIndex] + ((int[]) currentFont[7])[2];
                    } else {
                        charWidth = ((Font) currentFont[8]).charWidth(charAt);
                    }
                    lineWidth = lineWidth + charWidth;
                    end++;
                    if (charAt == ' ') {
                        lastSpace = end;
                    }
                }
                // Break choice: the whole segment fits; else at the last space, which is then
                // skipped; else one character back, moved to just after the last '.' or '/' when
                // one exists. Example with room for 10 one-unit characters: "hello big world"
                // gives "hello big" and "world".
                if (end == lineEnd && lineWidth <= available) {
                    done = 1;
                } else if (lastSpace != -1) {
                    end = lastSpace - 1;
                } else {
                    end--;
                    int found = 0;
                    for (int k = end; k > start && found == 0; k--) {
                        char charAt = text.charAt(k);
                        int b = breakChars.length;
                        while (--b >= 0 && found == 0) {
                            if (charAt == breakChars[b]) {
                                end = k + 1;
                                found = 1;
                            }
                        }
                    }
                }
                vector.addElement(text.substring(start, end));
                lineCount++;
                // After a fitted segment with more text following, the two-character break marker
                // is skipped.
                if (done != 0 && end < length) {
                    end += 2;
                } else if (lastSpace != -1) {
                    end++;
                }
                start = end;
            }
        }
        String[] lines = new String[vector.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        // wrapFontRef is cleared here, so every call needs it set first.
        GameScene.wrapFontRef = null;
        return lines;
    }

    public static final void releaseMenu(Object[] menu) {
        // Clears every item, releasing their sprites, then releases the title sprite.
        if (menu[2] != null) {
            for (int i = 0; i < ((int[]) menu[15])[26]; i++) {
                clearMenuItem(menu, i);
            }
        }
        if (menu[20] != null) {
            ((Sprite) menu[20]).release();
        }
    }

    private static void drawMenuBars(Object[] menu, Graphics graphics, int x, int y, boolean selected) {
        if (GameView.sideButtons == null) {
            return;
        }
        // Called twice: the first pass draws unselected visible rows with alternating button art,
        // the second only the selected row's art, so it lands on top.
        int row = 0;
        for (int k = 0; k < ((int[]) menu[15])[26]; k++) {
            int itemTop = ((int[]) menu[3])[(k << 2) + 1] - ((int[]) menu[15])[0];
            int itemH = ((int[]) menu[3])[(k << 2) + 3];
            if (itemTop >= 0 && itemTop + itemH <= ((int[]) menu[15])[40] && ((String[][]) menu[16])[k] != null) {
                int itemY = itemTop + (y + ((int[]) menu[15])[38]);
                if (!selected && ((int[]) menu[15])[42] != k) {
                    GameView.sideButtons[1 + row % 2].draw(graphics, x + ((int[]) menu[15])[37] + (((int[]) menu[15])[39] >> 1), itemY + (itemH >> 1));
                } else if (((int[]) menu[15])[42] == k) {
                    GameView.sideButtons[0].draw(graphics, x + ((int[]) menu[15])[37] + (((int[]) menu[15])[39] >> 1), itemY + (itemH >> 1));
                }
                row++;
            }
        }
    }
}
