/*
 * Runs one level of a physics puzzle: level bytes become boxes in a small 2D rigid-body world, and
 * taps on breakable boxes make them split, grow, shrink, explode or vanish. The round is won when
 * the player box settles on the target box, and lost when it settles no higher than the target's
 * vertex 0. update drives a phase machine (setup, intro, play, result, teardown); once 50 ms or
 * more have built up, updateRows moves the cursor and camera, ages the entities' removal flags,
 * steps the physics and checks the outcome, while drawWorld paints the same state. Each entity is
 * a slot id whose info row, body and place in entityOrder must change together, and addEntity and
 * removeEntity keep them in step. stepPhysics groups touching bodies into islands, solves contact
 * impulses with warm starting and position correction, and puts quiet islands to sleep. The vector
 * helpers share a ring of 1000 pooled vectors, so a pooled result stays valid only until about a
 * thousand further pool calls.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on fields inherited from GameScene: stage holds a pending phase, globalState the current
 * one, score serves as the update-time accumulator, lastKey the last command, and flags the
 * direction bits that move the cursor. GameScene.cameraY is the shared vertical scroll of the
 * view.
 */
public final class MapScreen extends GameScene {
    /**
     * Set only by command 42 during play while GameView.cheatActivated is on; while it is true,
     * the outcome check in updateRows treats the round as won.
     */
    private boolean pointerHeld;
    /**
     * One entry per entity type 4 to 10. loadLevel sets entry type - 4 once it has loaded that
     * type's sprite row into tiles, so each row is loaded at most once. Loading step 1 replaces
     * the array and so resets it.
     */
    private boolean[] levelUnlocked;
    /**
     * The four 16-slot arrays are scratch output for lerpPoints. getEntityAngle and tapAt fill the
     * same arrays, so points read from one stay valid only until the next fill. The largest count
     * written is 2 × 5 + 1 = 11 points, for a subtype with half width 5.
     */
    private float[][] leftNormals = new float[16][];
    private float[][] rightNormals = new float[16][];
    private float[][] topNormals = new float[16][];
    private float[][] bottomNormals = new float[16][];
    /**
     * Number of points sampled along each of the four probe edges in the explosion search: the
     * tested entity's half size along that edge, plus 3.
     */
    private int[] segmentCounts = new int[4];
    /**
     * Indexed first by entity type, then by subtype. drawWorld draws tiles[type][subtype] for
     * every entity, so each type a level uses must have a loaded row.
     */
    private Sprite[][] tiles;
    /**
     * Indexed by subtype; drawn tinted over the breakable entity under the cursor, or over every
     * member of its group.
     */
    private Sprite[] unitSprites;
    /**
     * Indexed by the stage value from getStage. drawWorld draws one over any entity whose stage is
     * positive, except timed stage 1, which shows a countdown instead.
     */
    private Sprite[] cueSprites;
    /**
     * Drawn each frame at the screen position of the type 1 entity, or at 0, 0 if there is none.
     */
    private Sprite cursorSprite;
    /**
     * Runs at the player's position after a loss, while the player itself is hidden, until its
     * animation finishes.
     */
    private Sprite waterSprite;
    /**
     * Milliseconds left during which physics steps are skipped; tapping a stage 1 entity sets it
     * to 5000.
     */
    private int bonusTimer;
    /**
     * True after a win. Each update then widens dashRadius, removes blocks inside it, and slides
     * the player and the camera onto the target.
     */
    private boolean dashing;
    /**
     * Half width, and height, of the clearing area above the target during the win animation; it
     * starts at 3 × zoom = 42 and grows by 3 per update.
     */
    private int dashRadius;
    /**
     * True after a loss; lets waterSprite run and be drawn.
     */
    private boolean returning;
    /**
     * Screen x of the player while it slides onto the target after a win.
     */
    private int playerX;
    /**
     * The cursor was last moved by the pointer, so the view centres between target and player.
     */
    private boolean wasPressed;
    /**
     * Resource ids passed to GameView.readResource: the row is the chapter minus one, and the
     * column comes from GameView.getStageIndex.
     */
    private static int[][] levelResources;
    // Indices into an entity's info row; index 0 holds its x.
    private static int FIELD_Y;
    private static int FIELD_TYPE;
    private static int FIELD_SUBTYPE;
    /**
     * The flags value packs bit 0 for a quarter turn, bits 1 to 3 for the stage, bits 4 to 6 for
     * the group number, and the FLAG_ bits from 256 up for the entity's removal state.
     */
    private static int FIELD_FLAGS;
    private static int FIELD_ROTATED;
    /**
     * Milliseconds; updateRows lowers it by the elapsed time while it is positive.
     */
    private static int FIELD_TIMER;
    private static int FIELD_SIZE;
    /**
     * Raw level bytes read by loadLevel. Phase 0 of update parses them again into entities, so
     * every restart rebuilds the level from the same data.
     */
    private byte[] levelData;
    /**
     * Capacity of every per-slot array; addEntity returns -1 once all 96 slots are live.
     */
    private static int MAX_ENTITIES;
    private int entityCount;
    /**
     * The first entityCount entries are the live slot ids in iteration order, and the rest are
     * free ids. addEntity takes the id at entityCount, and removeEntity swaps the freed id to just
     * past the live part. Example: order 3, 7, 5 with count 3; removing 7 leaves 3, 5, 7 with
     * count 2, and the next add reuses 7.
     */
    private int[] entityOrder;
    /**
     * Maps a slot id to its info row of FIELD_SIZE ints; the row becomes null once the slot is
     * removed. Although static, it is rebuilt at each setup.
     */
    private static int[][] entityInfo;
    /**
     * Maps a slot id to its physics body. Index 4 of a body is its first shape, which every entity
     * uses as a BoxShape for position and hit tests.
     */
    private Object[][] entityBodies;
    /**
     * Six lists of slot ids; an entity whose mods carry group number g joins groups[g - 1].
     * Tapping a type 7 member marks its whole list to die, and removeEntity drops ids from these
     * lists.
     */
    private static int[][] groups;
    /**
     * Slot of the type 1 entity last added, or -1 before the level is parsed; addEntity records
     * it.
     */
    private int targetIndex;
    /**
     * Slot of the type 0 entity. Tapping a stage 2 entity replaces the player, so this index can
     * change during play.
     */
    private int playerIndex;
    /**
     * Counts down; while it is at or below zero, type 10 entities are not drawn. It is set to 500
     * whenever spawnTimer runs out. With spawnTimer starting at 3000 and this at 0, type 10
     * entities stay hidden for the first 3000 ms, then show for 500 ms in each 3000 ms cycle.
     */
    private int spawnDelay;
    private int spawnTimer;
    private Sprite hitEffect;
    private Sprite missEffect;
    /**
     * getStage reads bits 1 to 3 (STAGE_MASK 14, shift 1); the group number is bits 4 to 6
     * (GROUP_MASK 112, shift 4).
     */
    private static int STAGE_SHIFT;
    private static int GROUP_SHIFT;
    private static int STAGE_MASK;
    private static int GROUP_MASK;
    /**
     * Removal states. FLAG_REMOVE adds a hit effect once. FLAG_DELAYED turns into FLAG_DYING with
     * a 250 ms timer on the next tick. FLAG_DYING removes the entity once its timer and the
     * message allow. FLAG_EXPLODE marks a block whose blast still has to be traced. FLAG_TIMED
     * shows a seconds countdown.
     */
    private static int FLAG_DYING;
    private static int FLAG_DELAYED;
    private static int FLAG_EXPLODE;
    private static int FLAG_REMOVE;
    private static int FLAG_TIMED;
    /**
     * Steps per second: stepPhysics advances 1 / TIME_SCALE = 1/30 s per step, or 0 if this value
     * is not positive.
     */
    private float TIME_SCALE = 30.0F;
    /**
     * Both switches are copied into the static warmStartEnabled and positionCorrectionEnabled at
     * the start of each stepPhysics.
     */
    private boolean WARM_STARTING = true;
    private boolean POSITION_CORRECTION = true;
    /**
     * The physics world, an Object[9] whose slots are listed where setup builds it; it is null
     * between teardown and the next setup.
     */
    private Object[] world;
    /**
     * Zero vector, rotated and offset to find the middle of the explosion probe.
     */
    private static float[] originVector;
    /**
     * Shared scratch for the probe's shifted centre; it is overwritten for every probe direction.
     */
    private static float[] scratchVector;
    /**
     * The four sampled probe edges, each pointing into one of the 16-slot scratch arrays.
     */
    private static float[][][] edgeLists;
    /**
     * Reused by tapAt for every hit test, so a tap needs no new vector.
     */
    private float[] probeVector;
    /**
     * Screen units per world unit; toScreenX and toScreenY multiply by it, and taps divide by it.
     */
    private int zoom;
    /**
     * Cursor position in screen units relative to the world origin. Screen y grows downward, so
     * cameraY is never positive. This cameraY hides the base field; the view's y is
     * GameScene.cameraY.
     */
    private int cursorX;
    private int cameraY;
    /**
     * Animation index of the HUD cursor: 0 when nothing is under the cursor, 1 over a breakable
     * entity, 2 over any other entity. drawWorld recomputes it every frame.
     */
    private int hudState;
    /**
     * True when the entity under the cursor is of type 3; drawWorld then shows message 72 as the
     * HUD switches into state 2.
     */
    private boolean cueArmed;
    private Sprite hud;
    /**
     * Effects use the same free-list scheme as entities: the first effectCount entries of
     * effectOrder are live slots, and 32 is the capacity.
     */
    private int effectCount;
    private int[] effectOrder;
    /**
     * Per slot: screen x, screen y, and a kind; kind 0 removes the effect once its sprite
     * finishes.
     */
    private int[][] effectData;
    private Sprite[] effectSprites;
    /**
     * Capacity of the lock table for type 5 entities. Type 5 entities beyond the 24th get no lock
     * slot and are never checked.
     */
    private static int maxPairs;
    private int pairCount;
    /**
     * Free list of lock-table slots, filled with 0 to 23 at setup.
     */
    private int[] pairFree;
    /**
     * Maps a lock slot to the type 5 entity that owns it, or -1 once that entity is removed.
     */
    private int[] pairEntity;
    /**
     * For each lock slot: the slot ids of the entities touching its type 5 entity after the first
     * physics step, with -1 for bodies that are not entities, such as the ground.
     */
    private int[][] pairLocks;
    /**
     * Ring of 1000 two-float vectors, filled on first use; obtainVector hands them out in turn.
     */
    private static float[][] vectorPool;
    private static int poolIndex;
    private static Object[] emptyObjects;
    /**
     * Position-correction passes used by the last island; stepPhysics keeps the largest value in
     * world counter slot 2.
     */
    private static int solverIterations = 0;
    /**
     * Shared parity counter: each island's velocity pass and its position pass each increment it.
     */
    private static int frameCounter = 0;
    /**
     * Static copies of the instance switches, read inside the solver loops.
     */
    private static boolean positionCorrectionEnabled;
    private static boolean warmStartEnabled;

    static {
        emptyObjects = new Object[0];
        vectorPool = new float[1000][];
        poolIndex = 0;
        levelResources = new int[][]{{65549, 65550, 65551, 65552, 65553, 65554, 65555, 65556, 65557, 65558},
                {65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566, 65567, 65568},
                {65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576, 65577, 65578},
                {65579, 65580, 65581, 65582, 65583, 65584, 65585, 65586, 65587, 65588},
                {65589, 65590, 65591, 65592, 65593, 65594, 65595, 65596, 65597, 65598},
                {65599, 65600, 65601, 65602, 65603, 65604, 65605, 65606, 65607, 65608},
                {65609, 65610, 65611, 65612, 65613, 65614, 65615, 65616, 65617, 65618},
                {65619, 65620, 65621, 65622, 65623, 65624, 65625, 65626, 65627, 65628},
                {65629, 65630, 65631, 65632, 65633, 65634, 65635, 65636, 65637, 65638, 65639},
                {65639, 65640, 65641, 65642, 65643, 65644, 65645, 65646, 65647, 65648}};
        FIELD_Y = 1;
        FIELD_TYPE = 2;
        FIELD_SUBTYPE = 3;
        FIELD_FLAGS = 4;
        FIELD_ROTATED = 5;
        FIELD_TIMER = 6;
        FIELD_SIZE = 7;
        MAX_ENTITIES = 96;
        STAGE_SHIFT = 1;
        GROUP_SHIFT = 4;
        STAGE_MASK = 14;
        GROUP_MASK = 112;
        // The FLAG_ bits start at 256, above the eight bits of the mods byte read from the level,
        // so they never overlap level-defined bits.
        FLAG_DYING = 256;
        FLAG_DELAYED = 512;
        FLAG_EXPLODE = 1024;
        FLAG_REMOVE = 2048;
        FLAG_TIMED = 4096;
        float[] origin = new float[2];
        setVector(origin, 0.0F, 0.0F);
        originVector = origin;
        float[] scratch = new float[2];
        setVector(scratch, 0.0F, 0.0F);
        scratchVector = scratch;
        edgeLists = new float[4][][];
        maxPairs = 24;
    }

    /**
     * globalState -1 keeps drawScene and the per-phase switch in update idle until a pending phase
     * is processed.
     */
    public MapScreen() {
        float[] probe = new float[2];
        setVector(probe, 0.0F, 0.0F);
        this.probeVector = probe;
        this.zoom = 14;
        globalState = -1;
        stageThresholds = Sprite.THRESHOLD_TABLE;
        resetGravity(0);
    }

    /**
     * Adds this screen's ten loading steps plus one per background step; updateStage maps step
     * numbers past the base count onto them, in that order.
     */
    public final int getStageCount() {
        return super.getStageCount() + 10 + GameScene.getBackgroundSteps();
    }

    /**
     * Loads one resource group per call, so loading can be spread over frames. Steps past the base
     * count: 0 HUD, 1 tile rows 0 to 3, 2 unit sprites, 3 water, 4 cue sprites, 5 cursor, 6 and 7
     * effect templates, 8 confetti, 9 level data, then the background steps.
     */
    public final void updateStage(int stage) {
        // The first call after onPause only clears the flag.
        if (started) {
            started = false;
            return;
        }
        if (stage < super.getStageCount()) {
            super.updateStage(stage);
            return;
        } else {
            int local;
            if ((local = stage - super.getStageCount()) == 0) {
                // The HUD cursor; its animation index follows hudState.
                this.hud = newSprite(new int[]{131217, 131286, 131217}, true);
                return;
            } else if (local == 1) {
                this.levelUnlocked = new boolean[7];
                // Rows 0 to 3 hold sprite ids for entity types 0 to 3, one per subtype. Rows 4 to
                // 10 hold -1 here; loadLevel replaces such a row once a level uses that type.
                int[][] coords = new int[][]{{131104, -1, -1, 131106, -1, 131105}, {-1, -1, 131106, -1, 131107}, {131109, 131110, 131113, 131114, 131115, 131111, 131112}, {131165, 131171, 131168, 131169, 131170, 131166, 131167}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}};
                this.tiles = new Sprite[coords.length][];

                for (int i = 0; i < this.tiles.length; i++) {
                    this.tiles[i] = new Sprite[coords[i].length];

                    for (int j = 0; j < this.tiles[i].length; j++) {
                        this.tiles[i][j] = newSpriteById(coords[i][j], true);
                        this.tiles[i][j].setAnimation(0, -1, false);
                    }
                }

                return;
            } else if (local == 2) {
                int[] frames = new int[]{131172, 131173, 131174, 131175, 131176, 131177, 131178};
                this.unitSprites = new Sprite[frames.length];

                for (int i = 0; i < this.unitSprites.length; i++) {
                    this.unitSprites[i] = newSpriteById(frames[i], true);
                    this.unitSprites[i].setAnimation(0, -1, false);
                }

                return;
            } else if (local == 3) {
                this.waterSprite = newSpriteById(131275, false);
                return;
            } else if (local == 4) {
                this.cueSprites = new Sprite[3];
                this.cueSprites[0] = newSpriteById(131224, true);
                this.cueSprites[1] = newSpriteById(131222, true);
                this.cueSprites[2] = newSpriteById(131223, true);
                return;
            } else if (local == 5) {
                this.cursorSprite = newSpriteById(131108, true);
                return;
            } else if (local == 6) {
                this.hitEffect = newSpriteById(131219, false);
                return;
            } else if (local == 7) {
                this.missEffect = newSpriteById(131220, false);
                return;
            } else if (local == 8) {
                loadConfetti();
                return;
            } else if (local == 9) {
                // Runs after step 1, because loadLevel writes tile rows 4 to 10 and needs
                // levelUnlocked to exist.
                loadLevel();
                return;
            } else if (local >= 10 && local < 10 + GameScene.getBackgroundSteps()) {
                // Background steps are numbered from 0 after the ten fixed steps.
                GameScene.loadBackground(local - 10);
                return;
            }
        }
    }

    /**
     * Clears started so that a later updateStage call is not swallowed, then drops every sprite
     * reference. The loading steps must run again before the next draw.
     */
    public final void releaseResources() {
        started = false;
        super.releaseResources();
        GameScene.releaseConfetti();
        this.tiles = null;
        this.hud = null;
        this.unitSprites = null;
        this.waterSprite = null;
        this.cueSprites = null;
        this.cursorSprite = null;
        this.hitEffect = null;
        this.missEffect = null;
    }

    /**
     * Sets the soft keys for the current phase. Intro shows the ending keys; play shows commands
     * 36 and 9; result shows the ending keys only after a win; other phases leave the keys reset.
     */
    private void spawnFlash() {
        GameView.resetSoftKeys();
        switch (globalState) {
            case 1: {
                this.setEndingKeys();
                return;
            }

            case 2: {
                // update returns 300 for command 36 and 1 for command 9.
                GameView.setSoftKey(36, 1);
                GameView.setSoftKey(9, 3);
                break;
            }

            case 3: {
                if (stageCleared) {
                    this.setEndingKeys();
                    return;
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Per-frame update. It returns 1 or 300 for the matching commands, 2 once teardown completes,
     * and 0 otherwise. stage holds a pending phase and globalState the current one: 0 setup, 1
     * intro, 2 play, 3 result, 4 teardown.
     */
    public final int update(int elapsed) {
        // Phase 0 builds the whole round from levelData: entity slots, the physics world, the lock
        // tables and the camera. It runs again on every restart.
        if (stage != -1) {
            switch (stage) {
                case 0: {
                    this.resetState();
                    this.pointerHeld = false;
                    timer = 0;
                    roundTime = 50;
                    stageLimit = 50;
                    stageCleared = false;
                    this.bonusTimer = 0;
                    this.effectCount = 0;
                    // All effect slots, 0 to 31, start free.
                    this.effectOrder = new int[32];

                    for (int i = 0; i < 32; ++i) {
                        this.effectOrder[i] = i;
                    }

                    this.effectData = new int[32][];
                    this.effectSprites = new Sprite[32];
                    this.spawnTimer = 3000;
                    this.spawnDelay = 0;
                    this.entityCount = 0;
                    // Every slot id from 0 to 95 starts free and in order, so entities get ids in
                    // level order.
                    entityInfo = new int[MAX_ENTITIES][];
                    this.entityBodies = new Object[MAX_ENTITIES][];
                    this.entityOrder = new int[MAX_ENTITIES];

                    for (int i = 0; i < MAX_ENTITIES; ++i) {
                        this.entityOrder[i] = i;
                    }

                    this.targetIndex = -1;
                    this.playerIndex = -1;
                    // Six empty groups; ids are appended as entities with a group number are read.
                    groups = new int[6][0];
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(this.levelData));

                    try {
                        // Layout: one count byte, then five unsigned bytes per entity (x, y, type,
                        // subtype, mods), then one byte for the round time.
                        int count = input.readByte() & 0xFF;

                        for (int i = 0; i < count; ++i) {
                            int x = input.readByte() & 0xFF;
                            int y = input.readByte() & 0xFF;
                            int type = input.readByte() & 0xFF;
                            int subtype = input.readByte() & 0xFF;
                            int mods = input.readByte() & 0xFF;
                            // Level types 8 and 9 trade places. loadLevel applies the same swap,
                            // so the sprite rows it loads match these types.
                            if (type == 8) {
                                type = 9;
                            } else if (type == 9) {
                                type = 8;
                            }

                            // Level y grows downward from a top line at 22, so world y is 22 - y;
                            // a byte of 2 gives a top edge at y 20.
                            int id = this.addEntity(x, 22 - y, type, subtype, mods);
                            if ((mods & GROUP_MASK) != 0) {
                                // Group bits 4 to 6 give numbers 1 to 7, and the list index is
                                // that number minus one; mods 0x20 joins groups[1].
                                int g = ((mods & GROUP_MASK) >> GROUP_SHIFT) - 1;
                                groups[g] = append(groups[g], id);
                            }
                        }

                        // The round time follows the entity records; stageLimit keeps the starting
                        // value.
                        roundTime = input.readByte() & 0xFF;
                        stageLimit = roundTime;
                    } catch (Exception e) {
                    }

                    // The previous world is dropped and collected first, so its memory can be
                    // reclaimed before the new world is allocated.
                    this.world = null;
                    System.gc();
                    Object[] newWorld = new Object[9];
                    Object[] bounds = new Object[2];
                    float[] lower = new float[2];
                    // Broad-phase bounds span -100 to 100 on both axes.
                    setVector(lower, -100.0F, -100.0F);
                    float[] upper = new float[2];
                    setVector(upper, 100.0F, 100.0F);
                    setBounds(bounds, lower, upper);
                    float[] gravity = new float[2];
                    // Gravity of 20 world units per second squared, pointing down.
                    setVector(gravity, 0.0F, -20.0F);
                    // World slots: [0] allow sleep, [1] body/contact/iteration counts, [2] broad phase,
                    // [3] pair callback, [4] contact list, [5] gravity, [6] body list, [7] removed bodies
                    newWorld[0] = new boolean[1];
                    newWorld[1] = new int[3];
                    newWorld[8] = emptyObjects;
                    newWorld[6] = null;
                    newWorld[4] = null;
                    ((int[]) newWorld[1])[0] = 0;
                    ((int[]) newWorld[1])[1] = 0;
                    newWorld[7] = null;
                    ((boolean[]) newWorld[0])[0] = true;
                    newWorld[5] = gravity;
                    // The pair callback holds a reference back to this world array; stepPhysics
                    // reaches the contact list through it.
                    newWorld[3] = new PairCallback();
                    ((PairCallback) newWorld[3]).world = newWorld;
                    newWorld[2] = new BroadPhase(bounds, (PairCallback) newWorld[3]);
                    Object[] emptyDef = new Object[4];
                    initBodyDef(emptyDef);
                    // A body built from a definition with no shape gets zero mass, and therefore
                    // the static bit.
                    createBody(newWorld, emptyDef);
                    this.world = newWorld;
                    // Ground box with half extents 100 by 10, centred at y = -10, so its top face
                    // lies at y = 0, the line that appears at targetY on screen.
                    BoxSpec ground = new BoxSpec();
                    float[] halfExtents = new float[2];
                    setVector(halfExtents, 100.0F, 10.0F);
                    ground.halfExtents = halfExtents;
                    Object[] shapeList = new Object[4];
                    initBodyDef(shapeList);
                    addShapeDef(shapeList, ground);
                    float[] groundPos = new float[2];
                    setVector(groundPos, 0.0F, -10.0F);
                    shapeList[2] = groundPos;
                    createBody(this.world, shapeList);
                    // Bodies are created only after the world exists, in live-slot order.
                    for (int i = 0; i < this.entityCount; i++) {
                        this.initEntityBody(this.entityOrder[i]);
                    }
                    this.pairCount = 0;
                    this.pairEntity = new int[maxPairs];
                    this.pairLocks = new int[maxPairs][];
                    this.pairFree = new int[maxPairs];
                    for (int i = 0; i < maxPairs; i++) {
                        this.pairFree[i] = i;
                    }

                    // One step runs before locks are recorded, so each type 5 entity's contact
                    // list shows what it starts out touching.
                    this.stepPhysics();
                    for (int i = 0; i < this.entityCount; i++) {
                        int idx = this.entityOrder[i];
                        // Each type 5 entity gets a lock slot listing the entities its body
                        // touches now; updateRows later compares its contacts against this list.
                        if (entityInfo[idx][FIELD_TYPE] == 5) {
                            int index = -1;

                            for (int p = 0; p < this.pairCount; p++) {
                                if (this.pairEntity[p] == idx) {
                                    index = p;
                                    break;
                                }
                            }

                            // A new lock slot is taken only when this entity has none yet; once
                            // all 24 are taken, the entity is skipped.
                            if (index < 0) {
                                if (this.pairCount >= maxPairs)
                                    continue;
                                index = this.pairFree[this.pairCount++];
                            }

                            this.pairEntity[index] = idx;
                            // Counts the contact links first, so the lock array has exactly that
                            // length.
                            int lockCount = 0;
                            for (ContactLink link = (ContactLink) this.entityBodies[idx][1]; link != null; link = link.next) {
                                lockCount++;
                            }

                            this.pairLocks[index] = new int[lockCount];
                            ContactLink link = (ContactLink) this.entityBodies[idx][1];

                            for (int li = 0; li < lockCount; li++) {
                                // indexOfBody gives -1 for a body that is not an entity, such as
                                // the ground.
                                this.pairLocks[index][li] = this.indexOfBody(link.other);
                                link = link.next;
                            }
                        }
                    }
                    // viewOffsetX and targetY are where the world origin appears on screen: half
                    // the screen width across, and the content height minus the ground height
                    // down.
                    this.viewOffsetX = GameView.getScreenWidth() >> 1;
                    this.targetY = GameView.getContentHeight() - GameScene.getGroundHeight();
                    // Reads the target's body, so every level must contain a type 1 entity.
                    this.targetX = this.toScreenX(((BoxShape) this.entityBodies[this.targetIndex][4]).position[0]);
                    this.visible = true;
                    this.cameraX = this.targetX;
                    GameScene.cameraY = 0;
                    this.cursorX = this.targetX;
                    // The cursor starts at screen y targetY / 2, halfway between the top of the
                    // content and the ground line.
                    this.cameraY = -(this.targetY >> 1);
                    this.hudState = 0;
                    this.hud.setAnimation(this.hudState, -1, true);
                    this.cueArmed = false;
                    GameScene.initBackground(this.cameraX);
                    GameView.flushKeys(0);
                    this.returning = false;
                    this.dashing = false;
                    // 3 × zoom = 42 screen units for the start of the win clearing.
                    this.dashRadius = this.zoom * 3;
                    this.endStage();
                    GameScene.shortSleep();
                    GameView.playSound(65546, -1);
                    break;
                }

                case 1:
                    this.startEnding(true);
                    break;
                case 2:
                    // Entering play recentres the camera on the target.
                    this.cameraX = this.targetX;
                    break;
                case 3: {
                    // Label 1 after a win, 2 after a loss.
                    this.showLabel(stageCleared ? 1 : 2);
                    this.startEnding(false);
                    if (stageCleared) {
                        GameView.playSound(65547, -1);
                    }
                    break;
                }

                case 4: {
                    GameScene.shortSleep();
                    this.clearParticles();
                    break;
                }

                default:
                    break;
            }

            // The pending phase becomes current. Entering play keeps the held keys.
            globalState = this.stage;
            this.stage = -1;
            if (globalState != 2) {
                this.clearStage();
            }

            this.spawnFlash();
        }

        // refreshPrompt sets paused during intro draws, so the soft keys are applied again here
        // after each such draw.
        if (paused) {
            this.spawnFlash();
            paused = false;
        }

        // Commands 9 and 36 end the screen with return codes 1 and 300. Command 23 restarts from
        // setup. Commands 14 and 15 skip the intro into play, or move from result to teardown once
        // finishEnding agrees.
        if (this.lastKey != -1) {
            int cmd = this.lastKey;
            clearStage();
            if (cmd == 9) {
                return 1;
            }

            if (cmd == 36) {
                return 300;
            }

            if (cmd == 23) {
                this.finishEnding();
                this.setStage(0);
            } else if (cmd == 14 || cmd == 15) {
                if (globalState == 1) {
                    this.finishEnding();
                    this.setStage(2);
                } else if (globalState == 3 && this.finishEnding()) {
                    this.setStage(4);
                }
            }
        }

        // score accumulates elapsed milliseconds; the scene logic runs only once 50 ms or more
        // have built up, and a long gap is cut to 150 ms. Example: 30 ms frames run the logic
        // every second frame with dt 60, and a 400 ms stall runs it once with dt 150.
        this.score += elapsed;
        if (this.score >= 50) {
            int dt = this.score;
            if (dt > 150) {
                dt = 150;
            }

            this.score = 0;
            // Setup moves straight to the intro. Intro and result end when updateEnding reports
            // done. Play continues until updateRows queues the result phase.
            switch (globalState) {
                case 0:
                    this.setStage(1);
                    break;
                case 1: {
                    if (this.updateEnding(dt)) {
                        this.setStage(2);
                    }

                    this.updateRows(dt);
                    break;
                }

                case 2: {
                    this.updateEnding(dt);
                    this.updateRows(dt);
                    break;
                }

                case 3: {
                    if (this.updateEnding(dt)) {
                        this.setStage(4);
                    }

                    this.updateRows(dt);
                    break;
                }

                // Teardown drops the world, queues a fresh setup, calls saveGrade(false) and
                // returns 2.
                case 4:
                    this.world = null;
                    System.gc();
                    this.setStage(0);
                    this.saveGrade(false);
                    return 2;
                default:
                    break;
            }

            this.updateResult();
        }

        return 0;
    }

    /**
     * Intro draws the world, the ending overlay and the result, then asks for the soft keys to be
     * set again. Play draws only the world. Result adds the ending overlay to the world.
     */
    public final void drawScene(Graphics graphics) {
        int sw = GameView.getScreenWidth();
        int sh = GameView.getContentHeight();
        switch (globalState) {
            case 1: {
                this.drawWorld(graphics);
                this.drawEnding(graphics, true);
                this.drawResult(graphics);
                this.refreshPrompt();
                break;
            }

            case 2: {
                this.drawWorld(graphics);
                break;
            }

            case 3: {
                this.drawWorld(graphics);
                this.drawEnding(graphics, true);
                break;
            }

            default:
                break;
        }

        // Resets the clip to the whole content area for later drawing.
        graphics.setClip(0, 0, sw, sh);
    }

    /**
     * Keeps the intro's skip key shown: the soft keys of the current phase are set again on the
     * next update.
     */
    private void refreshPrompt() {
        paused = true;
    }

    /**
     * During play, key 53 taps at the cursor, and command 42 with the cheat flag on sets
     * pointerHeld. In intro or result, key 53 stands for command 14 and so skips ahead.
     */
    public final void handleKey(int cmd, int type) {
        super.handleKey(cmd, type);
        int key = GameView.mapKeyToDigit(cmd);
        if (type == 0) {
            if (globalState == 2) {
                if (key == 53) {
                    // Dividing the cursor position by zoom gives world coordinates, with y negated
                    // because it grows upward in the world. cursorX 70 and cameraY -28 give (5, 2).
                    this.tapAt((float) this.cursorX / this.zoom, this.cameraY / -((float) this.zoom));
                }

                if (GameView.cheatActivated && cmd == 42) {
                    this.pointerHeld = true;
                    return;
                }
            } else if ((globalState == 1 || globalState == 3) && key == 53) {
                this.lastKey = 14;
            }
        }

    }

    /**
     * Taps on on-screen buttons go to handleKey first. Otherwise, during play, a drag (type 2)
     * moves the cursor and a press (type 0) taps at the touched point.
     */
    public final void handlePointer(int x, int y, int type) {
        int idx;
        // Touches on an on-screen button are forwarded as the key and type stored in mapData,
        // three ints per button.
        if ((idx = TaskQueue.findReady(x, y)) >= 0) {
            this.handleKey(GameView.mapData[idx * 3 + 1], GameView.mapData[idx * 3]);
            return;
        }

        if (globalState == 2) {
            if (type == 2) {
                // Inverse of the drawing transform, where screen x = cursorX - cameraX +
                // viewOffsetX and screen y = cameraY - GameScene.cameraY + targetY.
                this.cursorX = x + this.cameraX - this.viewOffsetX;
                this.cameraY = y + GameScene.cameraY - this.targetY;
                // Setting the four low bits of rowCursor hides the direction arrows from then on.
                // When allCleared was set, the first move also turns on lineMoving and shows
                // message 71.
                this.rowCursor |= 0x0F;
                if (this.allCleared) {
                    this.lineMoving = true;
                    this.showMessage(71, -1);
                }

                this.allCleared = false;
                this.wasPressed = true;
                return;
            }
            if (type == 0) {
                this.cursorX = x + this.cameraX - this.viewOffsetX;
                this.cameraY = y + GameScene.cameraY - this.targetY;
                this.tapAt((float) this.cursorX / this.zoom, this.cameraY / -((float) this.zoom));
            }
        }

    }

    /**
     * Recomputes the screen anchors and key tables. started makes the next updateStage call return
     * without loading, and paused makes the next update apply the soft keys again.
     */
    public final void onPause() {
        this.viewOffsetX = GameView.getScreenWidth() >> 1;
        this.targetY = GameView.getContentHeight() - GameScene.getGroundHeight();
        GameScene.initKeyTables();
        paused = true;
        started = true;
    }

    /**
     * Queues setup, so the round restarts from levelData.
     */
    public final void onResume() {
        paused = true;
        this.setStage(0);
    }

    /**
     * Calls clearStage, marks the soft keys for a refresh, and resets GameMidlet's timing.
     */
    public final void onHide() {
        this.clearStage();
        paused = true;
        GameMidlet.instance.resetTiming();
    }

    /**
     * globalState is left at -1, so nothing draws until the phase set by onResume is processed.
     */
    public final void onUpdate() {
        this.onHide();
        this.onResume();
        globalState = -1;
    }

    /**
     * The result phase uses track 65547, which setup's counterpart also starts on a win; every
     * other phase uses 65546, the track setup starts.
     */
    public final int getMusicTrack() {
        if (globalState == 3) {
            return 65547;
        }
        return 65546;
    }

    public final boolean isFinished() {
        return true;
    }

    /**
     * Game logic for one tick of dt milliseconds, in this order: cursor and camera, lock checks
     * and removal states, physics, the win animation, the outcome check, and effect expiry.
     */
    private void updateRows(int elapsed) {
        GameScene.updateParticles(elapsed);
        if (globalState == 2) {
            // Two passes of the same move and clamp, so a held direction moves the cursor 8 screen
            // units per tick.
            for (int pass = 0; pass < 2; ++pass) {
                // Horizontal limits span every entity and the target, plus half a screen on each
                // side. The upper limit is 56 units above the highest entity, but it always
                // reaches at least -mapMaxY: with mapMaxY 190 and the highest entity at -100, it
                // becomes -190.
                int mapMinX = this.targetX;
                int mapMaxX = this.targetX;
                int mapMinY = 0;

                for (int n = 0; n < this.entityCount; ++n) {
                    int idx = this.entityOrder[n];
                    BoxShape shape = (BoxShape) this.entityBodies[idx][4];
                    float[] pos = shape.position;
                    int x = this.toScreenX(pos[0]);
                    if (mapMinX > x) {
                        mapMinX = x;
                    }

                    if (mapMaxX < x) {
                        mapMaxX = x;
                    }

                    int y = this.toScreenY(pos[1]);
                    if (mapMinY > y) {
                        mapMinY = y;
                    }
                }

                mapMinX -= GameView.getScreenWidth() >> 1;
                mapMaxX += GameView.getScreenWidth() >> 1;
                mapMinY -= 56;
                // mapMaxY is the distance from the top fifth of the content down to the ground
                // line; targetY 250 and a content height of 300 give 250 - 60 = 190.
                int mapMaxY = this.targetY - GameView.getContentHeight() / 5;
                if (mapMinY > -mapMaxY) {
                    mapMinY = -mapMaxY;
                }

                // Moving the cursor by keys cancels the pointer-centred view.
                if ((this.flags & 15) != 0) {
                    this.wasPressed = false;
                }

                if ((this.flags & 1) != 0) {
                    this.cursorX -= 4;
                }

                if ((this.flags & 2) != 0) {
                    this.cursorX += 4;
                }

                if ((this.flags & 4) != 0) {
                    this.cameraY -= 4;
                }

                if ((this.flags & 8) != 0) {
                    this.cameraY += 4;
                }

                if (this.cursorX < mapMinX) {
                    this.cursorX = mapMinX;
                }

                if (this.cursorX > mapMaxX) {
                    this.cursorX = mapMaxX;
                }

                // cameraY never goes below the ground line, so the cursor stays at or above it.
                if (this.cameraY > 0) {
                    this.cameraY = 0;
                }

                if (this.cameraY < mapMinY) {
                    this.cameraY = mapMinY;
                }

                // As with pointer moves, the first key move hides the arrows and may swap the
                // prompt for message 71.
                if ((this.flags & 15) != 0) {
                    this.rowCursor |= 0x0F;
                    if ((this.rowCursor & 15) == 15) {
                        if (this.allCleared) {
                            this.lineMoving = true;
                            this.showMessage(71, -1);
                        }

                        this.allCleared = false;
                    }
                }
            }

            this.hud.update(elapsed);
        }

        // spawnTimer cycles every 3000 ms and opens a new 500 ms window in spawnDelay each time it
        // runs out.
        this.spawnTimer -= elapsed;
        this.spawnDelay -= elapsed;
        if (this.spawnTimer < 0) {
            this.spawnTimer = 3000;
            this.spawnDelay = 500;
        }

        for (int n = 0; n < this.entityCount; ++n) {
            int effectId = this.entityOrder[n];
            // Contacts with a non-entity body count as locked whenever the lock set is not empty,
            // and a lock set holding -1 treats every contact as locked. An empty lock set counts
            // nothing as locked, so any contact at all marks the entity.
            if (entityInfo[effectId][FIELD_TYPE] == 5) {
                for (int p = 0; p < this.pairCount; p++) {
                    if (this.pairEntity[p] == effectId) {
                        Object[] body = this.entityBodies[effectId];
                        for (ContactLink link = (ContactLink) body[1]; link != null; link = link.next) {
                            int locked = 0;
                            int other = this.indexOfBody(link.other);

                            for (int k = 0; k < this.pairLocks[p].length; k++) {
                                if (other == -1 || this.pairLocks[p][k] == -1 || this.pairLocks[p][k] == other) {
                                    locked = 1;
                                    break;
                                }
                            }

                            // a locked block touching anything outside its lock set starts to fall
                            if (locked == 0) {
                                entityInfo[effectId][FIELD_FLAGS] |= FLAG_DYING;
                                break;
                            }
                        }
                    }
                }
            } else if (entityInfo[effectId][FIELD_TYPE] == 0) {
                // Type 0 is the player, whose sprite is animated here per entity.
                this.tiles[entityInfo[effectId][FIELD_TYPE]][entityInfo[effectId][FIELD_SUBTYPE]].update(elapsed);
            }

            // Timers stop at the first value at or below zero.
            if (entityInfo[effectId][FIELD_TIMER] > 0) {
                entityInfo[effectId][FIELD_TIMER] -= elapsed;
            }

            // FLAG_REMOVE is one-shot: it is cleared here after adding a hit effect at the entity
            // and starting the message delay.
            if ((entityInfo[effectId][FIELD_FLAGS] & FLAG_REMOVE) != 0) {
                entityInfo[effectId][FIELD_FLAGS] &= ~FLAG_REMOVE;
                BoxShape shape = (BoxShape) this.entityBodies[effectId][4];
                float[] pos = shape.position;
                this.addEffect(this.toScreenX(pos[0]), this.toScreenY(pos[1]), 0, this.hitEffect.copy());
                this.setMessageDelay();
            }

            if ((entityInfo[effectId][FIELD_FLAGS] & FLAG_DYING) != 0) {
                // A dying entity goes once isMessageDone allows it and its timer has run out.
                if (this.isMessageDone() && entityInfo[effectId][FIELD_TIMER] <= 0) {
                    BoxShape shape = (BoxShape) this.entityBodies[effectId][4];
                    this.addEffect(this.toScreenX(shape.position[0]), this.toScreenY(shape.position[1]), 0, this.missEffect.copy());
                    this.removeEntity(effectId);
                    this.highlight = false;
                    // removeEntity moved the last live entity into slot n; it runs next.
                    --n;
                }
            } else if ((entityInfo[effectId][FIELD_FLAGS] & FLAG_DELAYED) != 0) {
                entityInfo[effectId][FIELD_FLAGS] &= ~FLAG_DELAYED;
                entityInfo[effectId][FIELD_FLAGS] |= FLAG_DYING;
                entityInfo[effectId][FIELD_TIMER] = 250;
            }
        }

        // While bonusTimer runs, the world is frozen and no physics step happens.
        if (this.bonusTimer <= 0) {
            if (globalState == 2) {
                for (int step = 0; step < 1; ++step) {
                    this.stepPhysics();
                }
            }
        } else {
            this.bonusTimer -= elapsed;
        }

        // The view centres between the cursor and the player, or between the target and the player
        // after a pointer drag. It is then pulled so the cursor stays within two sixths of the
        // screen width of the centre; a width of 240 allows 80 units. + binds tighter than >>, so
        // each sum is halved.
        if (globalState == 2) {
            BoxShape player = (BoxShape) this.entityBodies[this.playerIndex][4];
            int playerScreenX = this.toScreenX(player.position[0]);
            this.cameraX = this.cursorX + playerScreenX >> 1;
            int mapMaxY = this.targetY - GameView.getContentHeight() / 5;
            GameScene.cameraY = 0;
            // The view scrolls up only by the amount cameraY passes -mapMaxY: cameraY -220 with
            // mapMaxY 190 gives GameScene.cameraY -30.
            if (this.cameraY < -mapMaxY) {
                GameScene.cameraY = this.cameraY - -mapMaxY;
            }

            if (this.wasPressed) {
                this.cameraX = this.targetX + playerScreenX >> 1;
            }

            if (this.cursorX - this.cameraX > GameView.getScreenWidth() / 6 << 1) {
                this.cameraX = this.cursorX - (GameView.getScreenWidth() / 6 << 1);
            }

            if (this.cursorX - this.cameraX < -(GameView.getScreenWidth() / 6 << 1)) {
                this.cameraX = this.cursorX + (GameView.getScreenWidth() / 6 << 1);
            }
        }

        this.cursorSprite.update(elapsed);
        // Tile row 1, sprites 2 and 4, are animated here once per tick for every entity that
        // shares them.
        this.tiles[1][2].update(elapsed);
        this.tiles[1][4].update(elapsed);
        GameScene.updateBackground(elapsed, this.cameraX, GameScene.cameraY);
        // Win animation. The clearing rectangle spans targetX ± dashRadius across and runs from
        // dashRadius above the ground line down to it. Every entity other than the player and the
        // target whose centre falls inside is removed with a miss effect.
        if (this.dashing) {
            this.dashRadius += 3;

            for (int n = 0; n < this.entityCount; ++n) {
                int line = this.entityOrder[n];
                if (entityInfo[line][FIELD_TYPE] != 1 && entityInfo[line][FIELD_TYPE] != 0) {
                    BoxShape shape = (BoxShape) this.entityBodies[line][4];
                    int worldX = this.toScreenX(shape.position[0]);
                    int worldY = this.toScreenY(shape.position[1]);
                    if (this.intersects(worldX, worldY, 1, 1, this.targetX - this.dashRadius, -this.dashRadius, this.dashRadius << 1, this.dashRadius)) {
                        this.addEffect(worldX, worldY, 0, this.missEffect.copy());
                        this.removeEntity(line);
                    }
                }
            }

            // The player slides half the remaining distance per tick, for example from 60 to 80 to
            // 90 toward a targetX of 100, and keeps its angle.
            if (this.playerX != this.targetX) {
                this.playerX += (this.targetX - this.playerX) / 2;
                BoxShape player = (BoxShape) this.entityBodies[this.playerIndex][4];
                player.position[0] = (float) this.playerX / this.zoom;
                setBodyTransform(this.entityBodies[this.playerIndex], player.position, (float) -scale(this.getEntityAngle(this.playerIndex), 256.0, 6.283185307179586));
            }

            // The camera moves a third of the gap each tick and snaps to the target once that
            // third rounds to zero.
            if (this.cameraX != this.targetX) {
                int step = (this.targetX - this.cameraX) / 3;
                this.cameraX += step;
                if (step == 0) {
                    this.cameraX = this.targetX;
                }
            }
        }

        if (this.returning && !this.waterSprite.isFinished()) {
            this.waterSprite.update(elapsed);
        }

        // Outcome check: the player must be asleep or nearly still (|vx| + |vy| < 0.002). A centre
        // at or below target vertex 0's y loses. A centre between the x values of target vertices
        // 1 and 0, with any player corner at most 0.5 above vertex 0's y, wins. Otherwise play
        // goes on.
        if (globalState == 2) {
            this.updateTips(elapsed);
            BoxShape player = (BoxShape) this.entityBodies[this.playerIndex][4];
            BoxShape target = (BoxShape) this.entityBodies[this.targetIndex][4];
            this.playerX = this.toScreenX(player.position[0]);
            Object[] body = player.getBody();
            boolean sleepingCond = (((int[]) body[3])[0] & 8) == 8
                    || Math.abs(((float[]) body[9])[0]) + Math.abs(((float[]) body[9])[1]) < 0.002F;

            int result;
            if (sleepingCond) {
                // the player either fell below the target or came to rest on top of it
                if (player.position[1] <= addInPlace(target.rotation.multiply(target.vertices[0]), target.position)[1]) {
                    result = -1;
                } else if (player.position[0] >= addInPlace(target.rotation.multiply(target.vertices[1]), target.position)[0]
                        && player.position[0] <= addInPlace(target.rotation.multiply(target.vertices[0]), target.position)[0]
                        && (addInPlace(player.rotation.multiply(player.vertices[0]), player.position)[1] - 0.5
                                <= addInPlace(target.rotation.multiply(target.vertices[0]), target.position)[1]
                        || addInPlace(player.rotation.multiply(player.vertices[1]), player.position)[1] - 0.5
                                <= addInPlace(target.rotation.multiply(target.vertices[0]), target.position)[1]
                        || addInPlace(player.rotation.multiply(player.vertices[2]), player.position)[1] - 0.5
                                <= addInPlace(target.rotation.multiply(target.vertices[0]), target.position)[1]
                        || addInPlace(player.rotation.multiply(player.vertices[3]), player.position)[1] - 0.5
                                <= addInPlace(target.rotation.multiply(target.vertices[0]), target.position)[1])) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }

            // pointerHeld overrides the check with a win.
            int line = result;
            if (this.pointerHeld) {
                line = 1;
            }

            // stageCleared, dashing and, after a loss, the hidden player are all set before the
            // result phase is queued.
            if (line != 0) {
                stageCleared = line == 1;
                this.dashing = stageCleared;
                this.saveGrade(true);
                if (!stageCleared) {
                    this.visible = false;
                    this.returning = true;
                }

                this.setStage(3);
            }
        }

        // Finished kind 0 effects are swapped out of the live part; --n revisits the slot that
        // received the last live effect.
        for (int n = 0; n < this.effectCount; ++n) {
            int line = this.effectOrder[n];
            switch (this.effectData[line][2]) {
                case 0:
                    if (this.effectSprites[line].isFinished()) {
                        for (int k = 0; k < this.effectCount; k++) {
                            if (this.effectOrder[k] != line) {
                                continue;
                            }
                            this.effectOrder[k] = this.effectOrder[--this.effectCount];
                            this.effectOrder[this.effectCount] = line;
                            this.effectData[line] = null;
                            this.effectSprites[line] = null;
                            break;
                        }
                        --n;
                        break;
                    }
                    this.effectSprites[line].update(elapsed);
                    break;
                default:
                    break;
            }
        }

        this.tick(elapsed);
    }

    /**
     * Layers in order: back background, beam, entities with their cue marks, the cursor sprite at
     * the target, the overlay on the hovered breakable, particles, effects, front background, HUD,
     * then in play the HUD cursor and arrows, and finally the result.
     */
    private void drawWorld(Graphics graphics) {
        GameScene.drawBackgroundLayers(graphics, true);
        this.drawBeam(graphics);

        int hintShown = 0;
        int posX = 0;
        int cameraTileY = 0;
        
        for (int ent = 0; ent < this.entityCount; ent++) {
            int idx = this.entityOrder[ent]; 
            BoxShape shape = (BoxShape) this.entityBodies[idx][4]; 
            float[] pos = shape.position; 
            // World to screen: toScreenX minus cameraX plus viewOffsetX, and toScreenY minus
            // GameScene.cameraY plus targetY.
            int x = this.toScreenX(pos[0]) - this.cameraX + this.viewOffsetX;
            int y = this.toScreenY(pos[1]) - GameScene.cameraY + this.targetY;

            if (entityInfo[idx][FIELD_TYPE] == 10 && this.spawnDelay <= 0) {
                continue;
            }
            
            // After a loss the player is hidden, and only the water sprite is drawn in its place
            // until that animation ends.
            if (!this.visible && entityInfo[idx][FIELD_TYPE] == 0) {
                if (this.returning && !this.waterSprite.isFinished()) {
                    this.waterSprite.draw(graphics, x, y);
                }
            } else if (entityInfo[idx][FIELD_TYPE] != 1) {
                // Angles are in 256ths of a turn and are shifted left by 8 before drawTinted.
                int angle = (int) this.getEntityAngle(idx);

                this.tiles[entityInfo[idx][FIELD_TYPE]][entityInfo[idx][FIELD_SUBTYPE]].drawTinted(graphics, x, y, angle << 8);
                // Timed stage 1 shows timer / 1000 + 1, so 4200 ms shows 5 and 999 ms shows 1.
                // Other positive stages draw cueSprites[stage].
                int stage = getStage(entityInfo[idx][FIELD_FLAGS]);
                if (stage > 0) {
                    if (stage == 1 && (entityInfo[idx][FIELD_FLAGS] & FLAG_TIMED) != 0) {
                        this.drawText(graphics, titleFont, "" + (entityInfo[idx][FIELD_TIMER] / 1000 + 1), x, y, 3);
                    } else {
                        this.cueSprites[stage].draw(graphics, x, y);
                    }
                }

                // Only the first type 2 entity gets the hint icon while lineMoving is set.
                if (this.lineMoving && hintShown == 0 && entityInfo[idx][FIELD_TYPE] == 2) {
                    hintShown = 1;
                    this.nextIcon.draw(graphics, x, y);
                }
            } else {
                // The target is drawn untinted, and its screen position is kept for the cursor
                // sprite.
                this.tiles[entityInfo[idx][FIELD_TYPE]][entityInfo[idx][FIELD_SUBTYPE]].draw(graphics, x, y);
                posX = x;
                cameraTileY = y;
            }
        }

        this.cursorSprite.draw(graphics, posX, cameraTileY);
        // hudState is rebuilt from what lies under the cursor each frame, and stays 0 if nothing
        // does.
        this.hudState = 0;

        int targetIdx = -1;

        for (int n = 0; n < this.entityCount; ++n) {
            int idx = this.entityOrder[n]; 
            BoxShape shape = (BoxShape) this.entityBodies[idx][4]; 
            // The first entity containing the cursor's world point wins. Hovering a breakable one
            // ends lineMoving, and turns on highlight if lineMoving was set.
            if (shape.containsPoint(newVector((float) this.cursorX / this.zoom, this.cameraY / -((float) this.zoom)))) {
                this.setPendingTips(entityInfo[idx][FIELD_TYPE], getStage(entityInfo[idx][FIELD_FLAGS]));
                if (isBreakable(idx)) {
                    targetIdx = idx;
                    if (this.lineMoving) {
                        this.highlight = true;
                    }

                    this.lineMoving = false;
                    this.hudState = 1;
                } else {
                    this.cueArmed = entityInfo[idx][FIELD_TYPE] == 3;
                    this.hudState = 2;
                }
                break;
            }
        }

        int groupIdx = -1;

        // A hovered type 7 entity lights its whole group; members that have already been removed
        // are skipped.
        if (targetIdx >= 0 && entityInfo[targetIdx][FIELD_TYPE] == 7) {
            for (int i = 0; i < groups.length; i++) {
                for (int j = 0; j < groups[i].length; j++) {
                    if (groups[i][j] == targetIdx) {
                        groupIdx = i;
                        i = groups.length;
                        break;
                    }
                }
            }
        }

        if (groupIdx >= 0) {
            for (int i = 0; i < groups[groupIdx].length; i++) {
                int idx = groups[groupIdx][i];
                if (this.entityBodies[idx] == null) continue;
                
                int cx, cy;
                BoxShape shape = (BoxShape) this.entityBodies[idx][4]; 
                float[] pos = shape.position; 
                cx = this.toScreenX(pos[0]) - this.cameraX + this.viewOffsetX;
                cy = this.toScreenY(pos[1]) - GameScene.cameraY + this.targetY;
                
                int angle = (int) this.getEntityAngle(idx);
                this.unitSprites[entityInfo[idx][FIELD_SUBTYPE]].drawTinted(graphics, cx, cy, angle << 8);
            }
        } else if (targetIdx >= 0) {
            int cx, cy;
            float[] pos = ((BoxShape) this.entityBodies[targetIdx][4]).position; 
            cx = this.toScreenX(pos[0]) - this.cameraX + this.viewOffsetX;
            cy = this.toScreenY(pos[1]) - GameScene.cameraY + this.targetY;
            int angle = (int) this.getEntityAngle(targetIdx);
            
            // Type 10 redraws its tile under the overlay, so a hovered one shows even outside its
            // spawn window.
            if (entityInfo[targetIdx][FIELD_TYPE] == 10) {
                this.tiles[10][entityInfo[targetIdx][FIELD_SUBTYPE]].drawTinted(graphics, cx, cy, angle << 8);
            }
            this.unitSprites[entityInfo[targetIdx][FIELD_SUBTYPE]].drawTinted(graphics, cx, cy, angle << 8);
        }

        GameScene.drawParticles(graphics, 0, 0);
        this.drawNodes(graphics);
        GameScene.drawBackgroundLayers(graphics, false);
        this.drawHud(graphics);
        if (globalState == 2) {
            if (hudState != hud.getAnimation()) {
                // Message 72 shows once, on the change into state 2 over a type 3 entity.
                if (hudState == 2 && hud.getAnimation() != 2 && cueArmed) {
                    showMessage(72, 0);
                }
                hud.setAnimation(hudState, -1, true);
            }

            // The HUD cursor is drawn at the cursor's screen point, using the same transform as
            // the entities.
            posX = cursorX - cameraX + viewOffsetX;
            cameraTileY = cameraY - GameScene.cameraY + targetY;
            hud.draw(graphics, posX, cameraTileY);
            // Direction arrows show until rowCursor's four low bits are set, which the first
            // cursor move does.
            if ((rowCursor & 15) != 15) {
                if ((rowCursor & 1) == 0) {
                    directionSprites[0].draw(graphics, posX, cameraTileY);
                }

                if ((rowCursor & 2) == 0) {
                    directionSprites[1].draw(graphics, posX, cameraTileY);
                }

                if ((rowCursor & 4) == 0) {
                    directionSprites[2].draw(graphics, posX, cameraTileY);
                }

                if ((rowCursor & 8) == 0) {
                    directionSprites[3].draw(graphics, posX, cameraTileY);
                }
            }
        }

        this.drawResult(graphics);
    }

    protected final void onStart() {
        loadLevel();
    }

    /**
     * Reads the level bytes for GameView.chapter and stage, then loads the sprite rows for the
     * types 4 to 10 that the level uses. Runs from onStart and from loading step 9.
     */
    public final void loadLevel() {
        this.levelData = null;
        if (this.levelData == null) {
            this.levelData = GameView.readResource(levelResources[GameView.chapter - 1][GameView.getStageIndex(GameView.chapter, GameView.stage)]);
            // Chapter 2, stage 3 gives selectedIndex 23.
            selectedIndex = GameView.chapter * 10 + GameView.stage;
        }

        // One flag per type 4 to 10; only the type byte of each five-byte record is used.
        boolean[] used = new boolean[7];
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(this.levelData));

        try {
            int entityCount = input.readByte() & 0xFF;

            for (int i = 0; i < entityCount; ++i) {
                input.readByte();
                input.readByte();
                int spriteId = input.readByte() & 0xFF;
                input.readByte();
                input.readByte();
                if (spriteId == 8) {
                    spriteId = 9;
                } else if (spriteId == 9) {
                    spriteId = 8;
                }

                if (spriteId >= 4 && spriteId <= 10) {
                    used[spriteId - 4] = true;
                }
            }
        } catch (Exception e) {
        }

        // Sprite ids for types 4 to 10, one row per type and one id per subtype.
        int[][] ids = new int[][]{{131137, 131140, 131139, 131138, 131143, 131142, 131141}, {131144, 131145, 131147, 131149, 131150, 131148, 131146}, {131116, 131117, 131119, 131121, 131122, 131118, 131120}, {131151, 131153, 131157, 131156, 131152, 131154, 131155}, {131130, 131131, 131132, 131134, 131133, 131135, 131136}, {131164, 131162, 131158, 131159, 131160, 131163, 131161}, {131123, 131129, 131125, 131126, 131127, 131128, 131124}};

        for (int i = 0; i < 7; ++i) {
            // A row is loaded once and reused by later levels until the screen reloads.
            if (used[i] && !this.levelUnlocked[i]) {
                this.levelUnlocked[i] = true;
                this.tiles[i + 4] = new Sprite[ids[i].length];

                for (int j = 0; j < this.tiles[i + 4].length; ++j) {
                    this.tiles[i + 4][j] = newSpriteById(ids[i][j], true);
                    this.tiles[i + 4][j].setAnimation(0, -1, false);
                }
            }
        }

    }

    /**
     * Takes the next free slot, fills its info row and returns the slot id, or returns -1 when 96
     * slots are live. A type 0 entity becomes the player and a type 1 entity the target.
     */
    private int addEntity(int x, int y, int type, int subtype, int flags) {
        if (this.entityCount >= MAX_ENTITIES) {
            return -1;
        } else {
            int id = this.entityOrder[this.entityCount++];
            entityInfo[id] = new int[FIELD_SIZE];
            entityInfo[id][0] = x;
            entityInfo[id][FIELD_Y] = y;
            entityInfo[id][FIELD_TYPE] = type;
            entityInfo[id][FIELD_SUBTYPE] = subtype;
            entityInfo[id][FIELD_FLAGS] = flags;
            // Mods bit 0 marks a quarter turn; initEntityBody swaps the box's width and height
            // whenever this field is nonzero.
            entityInfo[id][FIELD_ROTATED] = (flags & 1) == 0 ? 0 : scaleInt(90, 360, 256);
            if (type == 0) {
                this.playerIndex = id;
            }

            if (type == 1) {
                this.targetIndex = id;
            }

            return id;
        }
    }

    /**
     * Half width in world units by subtype; together with getFrameOffsetB it gives the box's half
     * extents. Subtypes 0 to 6 give half sizes 1×1, 2×1, 3×1, 4×1, 5×1, 2×2 and 4×2.
     */
    private static int fadeLookup(int subtype) {
        switch (subtype) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 2;
            case 6:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Half height: 2 for subtypes 5 and 6, and 1 for all others.
     */
    private static int getFrameOffsetB(int subtype) {
        switch (subtype) {
            case 5:
            case 6:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Stage from flag bits 1 to 3, minus one: flags 0 give -1, meaning no cue, and flags 0x04 give
     * (4 >> 1) - 1 = 1.
     */
    private static int getStage(int flags) {
        return ((flags & STAGE_MASK) >> STAGE_SHIFT) - 1;
    }

    /**
     * Builds the box body for slot i from its info row: half extents come from the subtype,
     * swapped when rotated, and the centre sits one half extent in from the stored top-left
     * corner. Example: x 3, y 20 and subtype 1 give half extents 2 by 1 and a centre at (5, 19).
     */
    private void initEntityBody(int i) {
        int width = fadeLookup(entityInfo[i][FIELD_SUBTYPE]);
        int height = getFrameOffsetB(entityInfo[i][FIELD_SUBTYPE]);
        if (entityInfo[i][FIELD_ROTATED] != 0) {
            int swap = width;
            width = height;
            height = swap;
        }

        BoxSpec box = new BoxSpec();
        float[] halfExtents = new float[2];
        setVector(halfExtents, width, height);
        box.halfExtents = halfExtents;
        // The target keeps BoxSpec's own density and friction; every other entity gets density 1
        // and friction 0.3.
        if (entityInfo[i][FIELD_TYPE] != 1) {
            box.density = 1.0F;
            box.friction = 0.3F;
        }

        Object[] def = new Object[4];
        initBodyDef(def);
        addShapeDef(def, box);
        float[] position = new float[2];
        setVector(position, entityInfo[i][0] + width, entityInfo[i][FIELD_Y] - height);
        def[2] = position;
        this.entityBodies[i] = createBody(this.world, def);
    }

    // Body slots: [0] world, [1] contact links, [2] rotation, [3] flags and shape count, [4] shapes,
    // [5] angle, angular velocity, mass, inverse mass, inertia, inverse inertia, linear damping,
    // angular damping, sleep time, previous angle; [6]/[7] list links, [8] position, [9] velocity,
    // [10] force, [11] local center, [12] previous position
    private void stepPhysics() {
        // One step of 1/30 s. It prunes and updates contacts, then, for each island of connected
        // awake bodies, integrates velocity, solves contacts, integrates position, corrects
        // overlap, stores impulses for warm starting, syncs shapes and tests for sleep.
        float timeStep = this.TIME_SCALE > 0.0F ? 1.0F / this.TIME_SCALE : 0.0F;
        warmStartEnabled = this.WARM_STARTING;
        positionCorrectionEnabled = this.POSITION_CORRECTION;
        Object[] worldData = this.world;
        PairCallback callback = (PairCallback) worldData[3];
        // callback.world was set to this same world at setup, so its slot 4 is the world's contact
        // list.
        Actor pending = (Actor) callback.world[4];
        // drop contacts that were flagged for removal
        while (pending != null) {
            Actor contact = pending;
            pending = pending.next;
            // A dropped contact that still has manifolds unlinks its two contact nodes from its
            // bodies and wakes both; the contact count in world slot 1 drops by one.
            if ((contact.nodeState & 2) > 0) {
                if (contact.prev != null) {
                    contact.prev.next = contact.next;
                }
                if (contact.next != null) {
                    contact.next.prev = contact.prev;
                }
                if (contact == callback.world[4]) {
                    callback.world[4] = contact.next;
                }
                if (contact.flags > 0) {
                    Object[] body1 = contact.shape1.data;
                    Object[] body2 = contact.shape2.data;
                    wakeUp(body1);
                    wakeUp(body2);
                    unlinkNodes(contact, body1, body2);
                }
                if (contact.flags > 0) {
                    wakeUp(contact.shape1.data);
                    wakeUp(contact.shape2.data);
                }
                ((int[]) callback.world[1])[1] = ((int[]) callback.world[1])[1] - 1;
            }
        }

        for (Actor contact = (Actor) ((PairCallback) worldData[3]).world[4]; contact != null; contact = contact.next) {
            // Contacts between two sleeping bodies are not updated.
            if (!isSleeping(contact.shape1.data) || !isSleeping(contact.shape2.data)) {
                int oldManifoldCount = contact.flags;
                contact.update();
                int newManifoldCount = contact.flags;
                // A contact that gains manifolds pushes one node onto the head of each body's
                // contact list, and one that loses all its manifolds is unlinked. These lists
                // drive island building and the lock checks in updateRows.
                if (oldManifoldCount == 0 && newManifoldCount > 0) {
                    Object[] body1 = contact.shape1.data;
                    Object[] body2 = contact.shape2.data;
                    contact.node1.contact = contact;
                    contact.node1.other = body2;
                    contact.node1.prev = null;
                    contact.node1.next = (ContactLink) body1[1];
                    if (contact.node1.next != null) {
                        contact.node1.next.prev = contact.node1;
                    }
                    body1[1] = contact.node1;
                    contact.node2.contact = contact;
                    contact.node2.other = body1;
                    contact.node2.prev = null;
                    contact.node2.next = (ContactLink) body2[1];
                    if (contact.node2.next != null) {
                        contact.node2.next.prev = contact.node2;
                    }
                    body2[1] = contact.node2;
                } else if (oldManifoldCount > 0 && newManifoldCount == 0) {
                    unlinkNodes(contact, contact.shape1.data, contact.shape2.data);
                }
            }
        }

        Object[] island = new Object[3];
        // Island buffers are sized for every body and every contact, so one island can hold them
        // all.
        int bodyCount = ((int[]) worldData[1])[0];
        int contactCount = ((int[]) worldData[1])[1];
        island[1] = new int[2];
        ((int[]) island[1])[0] = 0;
        ((int[]) island[1])[1] = 0;
        island[0] = new Object[bodyCount][];
        island[2] = new Actor[contactCount];
        for (int i = 0; i < contactCount; i++) {
            ((Actor[]) island[2])[i] = new ContactBuilder();
        }
        // Clears the visited bit 4 on all bodies and bit 1 on all contacts before islands are
        // built.
        for (Object[] body = (Object[]) worldData[6]; body != null; body = (Object[]) body[7]) {
            ((int[]) body[3])[0] &= ~4;
        }
        for (Actor contact = (Actor) worldData[4]; contact != null; contact = contact.next) {
            contact.nodeState &= ~1;
        }

        // Depth-first stack. A body is pushed only while its visited bit is clear and that bit is
        // set on push, so the stack never holds more than the body count.
        int stackSize = ((int[]) worldData[1])[0];
        Object[][] stack = new Object[stackSize][];
        for (Object[] seed = (Object[]) worldData[6]; seed != null; seed = (Object[]) seed[7]) {
            // Seeds skip any body with bits 1, 2, 4 or 8 set: static, frozen by freezeBody,
            // already visited, or asleep.
            if ((((int[]) seed[3])[0] & 0xF) > 0) {
                continue;
            }
            // collect the island of bodies connected to this one through contacts
            ((int[]) island[1])[0] = 0;
            ((int[]) island[1])[1] = 0;
            int stackCount = 0;
            stack[stackCount++] = seed;
            ((int[]) seed[3])[0] |= 4;
            while (stackCount > 0) {
                Object[] body = stack[--stackCount];
                Object[][] islandBodies = (Object[][]) island[0];
                int bodyIndex = ((int[]) island[1])[0];
                ((int[]) island[1])[0] = bodyIndex + 1;
                islandBodies[bodyIndex] = body;
                ((int[]) body[3])[0] &= ~8;
                // Every body reached is woken. Static bodies join the island but their contacts
                // are not followed, so the ground does not tie every block resting on it into one
                // island.
                if ((((int[]) body[3])[0] & 1) <= 0) {
                    for (ContactLink link = (ContactLink) body[1]; link != null; link = link.next) {
                        if ((link.contact.nodeState & 1) <= 0) {
                            Actor contact = link.contact;
                            Actor[] contacts = (Actor[]) island[2];
                            int contactIndex = ((int[]) island[1])[1];
                            ((int[]) island[1])[1] = contactIndex + 1;
                            // The island keeps contact.getChild() for each contact reached; the
                            // contact's bit 1 stops it from being added twice.
                            contacts[contactIndex] = contact.getChild();
                            link.contact.nodeState |= 1;
                            Object[] other = link.other;
                            if ((((int[]) other[3])[0] & 4) <= 0) {
                                stack[stackCount++] = other;
                                ((int[]) other[3])[0] |= 4;
                            }
                        }
                    }
                }
            }

            // Velocity integration for bodies with nonzero inverse mass: v += dt × (gravity +
            // inverse mass × force). Angular velocity gets no torque term, and both damping
            // factors are 1, as createBody sets them. The previous position and angle are saved
            // for the shape sync.
            float[] gravity = (float[]) worldData[5];
            for (int i = 0; i < ((int[]) island[1])[0]; i++) {
                Object[] body = ((Object[][]) island[0])[i];
                float[] data = (float[]) body[5];
                if (data[3] != 0.0F) {
                    float[] velocity = (float[]) body[9];
                    velocity[0] += timeStep * (gravity[0] + data[3] * ((float[]) body[10])[0]);
                    velocity[1] += timeStep * (gravity[1] + data[3] * ((float[]) body[10])[1]);
                    data[1] = data[1] + timeStep * data[5] * 0.0F;
                    scaleInPlace(velocity, data[6]);
                    data[1] = data[1] * data[7];
                    float[] previousPosition = (float[]) body[12];
                    float[] position = (float[]) body[8];
                    previousPosition[0] = position[0];
                    previousPosition[1] = position[1];
                    data[9] = data[0];
                }
            }

            // The solver holds the total manifold count and one constraint per manifold.
            Object[] solver = new Object[2];
            Actor[] contacts = (Actor[]) island[2];
            int islandContactCount = ((int[]) island[1])[1];
            solver[0] = new int[1];
            ((int[]) solver[0])[0] = 0;
            for (int i = 0; i < islandContactCount; i++) {
                ((int[]) solver[0])[0] = ((int[]) solver[0])[0] + contacts[i].flags;
            }
            solver[1] = new ObjectList(((int[]) solver[0])[0]);
            for (int i = 0; i < ((int[]) solver[0])[0]; i++) {
                ObjectList constraints = (ObjectList) solver[1];
                // Constraint slots: [0] point count, [1] manifold, [2] two points, [3] friction
                // and restitution, [4] and [5] the two bodies, [6] the normal.
                Object[] constraint = new Object[7];
                constraint[0] = new int[1];
                constraint[3] = new float[2];
                constraint[2] = new Object[2][];
                for (int j = 0; j < 2; j++) {
                    Object[][] points = (Object[][]) constraint[2];
                    Object[] point = new Object[3];
                    // Point slots: [0] normal impulse, tangent impulse, position impulse, normal
                    // mass, tangent mass, separation and velocity bias; [1] and [2] the anchors in
                    // each body's local frame.
                    point[0] = new float[7];
                    point[1] = obtainVector();
                    point[2] = obtainVector();
                    points[j] = point;
                }
                constraint[6] = obtainVector();
                constraint[1] = new Frame();
                constraints.append(constraint);
            }

            int constraintIndex = 0;
            for (int i = 0; i < islandContactCount; i++) {
                Actor contact = contacts[i];
                Object[] body1 = contact.shape1.data;
                Object[] body2 = contact.shape2.data;
                int manifoldCount = contact.flags;
                ObjectList manifolds = contact.buildPath();
                float friction = contact.friction;
                float restitution = contact.restitution;
                // Velocities as they were before any impulse, used for the restitution test.
                float[] v1 = copyVector((float[]) body1[9]);
                float[] v2 = copyVector((float[]) body2[9]);
                float w1 = ((float[]) body1[5])[1];
                float w2 = ((float[]) body2[5])[1];
                float[] data1 = (float[]) body1[5];
                float[] data2 = (float[]) body2[5];
                for (int m = 0; m < manifoldCount; m++) {
                    Frame manifold = (Frame) manifolds.item(m);
                    // Each constraint gets its own copy of the manifold normal, which the later
                    // passes read.
                    float[] normal = copyVector(manifold.matrix);
                    Object[] constraint = (Object[]) ((ObjectList) solver[1]).item(constraintIndex);
                    constraint[4] = body1;
                    constraint[5] = body2;
                    constraint[1] = manifold;
                    constraint[6] = copyVector(normal);
                    ((int[]) constraint[0])[0] = manifold.index;
                    ((float[]) constraint[3])[0] = friction;
                    ((float[]) constraint[3])[1] = restitution;
                    for (int p = 0; p < ((int[]) constraint[0])[0]; p++) {
                        ContactPoint contactPoint = manifold.slots[p];
                        Object[] point = ((Object[][]) constraint[2])[p];
                        float[] pointData = (float[]) point[0];
                        pointData[0] = contactPoint.normalImpulse;
                        pointData[1] = contactPoint.tangentImpulse;
                        pointData[5] = contactPoint.separation;
                        // r1 and r2 run from each body's position to the contact point; their
                        // transposed rotations give local anchors that later passes rotate back
                        // each time.
                        float[] r1 = subtractVectors(contactPoint.position, (float[]) body1[8]);
                        float[] r2 = subtractVectors(contactPoint.position, (float[]) body2[8]);
                        point[1] = ((Rotation) body1[2]).multiplyTransposed(r1);
                        point[2] = ((Rotation) body2[2]).multiplyTransposed(r2);
                        float rr1 = dot(r1, r1);
                        float rr2 = dot(r2, r2);
                        float rn1 = dot(r1, normal);
                        float rn2 = dot(r2, normal);
                        float invMassSum = data1[3] + data2[3];
                        // Effective mass along the normal: 1 / (inverse masses + inverse inertia ×
                        // (r·r - (r·n)²) for each body). With r1 = (1, 0), normal (0, 1) and a
                        // static body 2, r1·r1 = 1 and r1·n = 0, so the mass is 1 / (invMass1 +
                        // invI1).
                        pointData[3] = 1.0F / (invMassSum + (data1[5] * (rr1 - rn1 * rn1) + data2[5] * (rr2 - rn2 * rn2)));
                        float[] tangent = perpendicular(normal);
                        float rt1 = dot(r1, tangent);
                        float rt2 = dot(r2, tangent);
                        // The same effective mass, along the tangent.
                        pointData[4] = 1.0F / (data1[3] + data2[3] + (data1[5] * (rr1 - rt1 * rt1) + data2[5] * (rr2 - rt2 * rt2)));
                        pointData[6] = 0.0F;
                        // A positive separation gives a bias of -60 × separation, so points 0.01
                        // apart get -0.6, and the solver lets that much closing speed through
                        // before pushing.
                        if (pointData[5] > 0.0F) {
                            pointData[6] = -60.0F * pointData[5];
                        }
                        // Relative velocity at the contact: v2 + w2 × r2 - v1 - w1 × r1, built
                        // from the pre-impulse copies.
                        float[] relative = subtractInPlace(addInPlace(subtractInPlace(crossScalar(w2, r2), newVector(-w1 * r1[1], w1 * r1[0])), v2), v1);
                        float vn;
                        // Restitution is added only for approach speeds above 1: vn -3 with
                        // restitution 0.2 adds 0.6 to the bias.
                        if ((vn = dot((float[]) constraint[6], relative)) < -1.0F) {
                            pointData[6] = pointData[6] + -((float[]) constraint[3])[1] * vn;
                        }
                    }
                    constraintIndex++;
                }
            }

            // apply the impulses kept from the previous step, or reset them
            for (int i = 0; i < ((int[]) solver[0])[0]; i++) {
                Object[] constraint = (Object[]) ((ObjectList) solver[1]).item(i);
                Object[] body1 = (Object[]) constraint[4];
                Object[] body2 = (Object[]) constraint[5];
                float[] data1 = (float[]) body1[5];
                float[] data2 = (float[]) body2[5];
                float invMass1 = data1[3];
                float invI1 = data1[5];
                float invMass2 = data2[3];
                float invI2 = data2[5];
                float[] normal = (float[]) constraint[6];
                float[] tangent = perpendicular(normal);
                // Warm start: reapplies last step's impulse P = normal × normal impulse + tangent
                // × tangent impulse, subtracted from body 1 and added to body 2, with the angular
                // change from r × P.
                if (warmStartEnabled) {
                    for (int p = 0; p < ((int[]) constraint[0])[0]; p++) {
                        Object[] point = ((Object[][]) constraint[2])[p];
                        float[] pointData = (float[]) point[0];
                        float[] local1 = (float[]) point[1];
                        float[] local2 = (float[]) point[2];
                        Rotation rotation1 = (Rotation) body1[2];
                        Rotation rotation2 = (Rotation) body2[2];
                        float px = normal[0] * pointData[0] + tangent[0] * pointData[1];
                        float py = normal[1] * pointData[0] + tangent[1] * pointData[1];
                        float r1x = rotation1.xAxis[0] * local1[0] + rotation1.yAxis[0] * local1[1];
                        float r1y = rotation1.xAxis[1] * local1[0] + rotation1.yAxis[1] * local1[1];
                        float r2x = rotation2.xAxis[0] * local2[0] + rotation2.yAxis[0] * local2[1];
                        float r2y = rotation2.xAxis[1] * local2[0] + rotation2.yAxis[1] * local2[1];
                        data1[1] = data1[1] - invI1 * (r1x * py - r1y * px);
                        ((float[]) body1[9])[0] -= px * invMass1;
                        ((float[]) body1[9])[1] -= py * invMass1;
                        data2[1] = data2[1] + invI2 * (r2x * py - r2y * px);
                        ((float[]) body2[9])[0] += px * invMass2;
                        ((float[]) body2[9])[1] += py * invMass2;
                        // The position impulse starts fresh each step.
                        pointData[2] = 0.0F;
                    }
                } else {
                    for (int p = 0; p < ((int[]) constraint[0])[0]; p++) {
                        float[] pointData = (float[]) ((Object[][]) constraint[2])[p][0];
                        pointData[0] = 0.0F;
                        pointData[1] = 0.0F;
                        pointData[2] = 0.0F;
                    }
                }
            }

            // velocity iterations run on every other step only
            int iterations = frameCounter++ % 2 == 0 ? 6 : 0;
            // frameCounter is shared with the position pass below, which also increments it, so
            // the parity seen here depends on how many islands and passes came before.
            for (int it = 0; it < iterations; it++) {
                for (int i = 0; i < ((ObjectList) solver[1]).size(); i++) {
                    Object[] constraint = (Object[]) ((ObjectList) solver[1]).item(i);
                    Object[] body1 = (Object[]) constraint[4];
                    Object[] body2 = (Object[]) constraint[5];
                    float[] data1 = (float[]) body1[5];
                    float[] data2 = (float[]) body2[5];
                    float[] vel1 = (float[]) body1[9];
                    float[] vel2 = (float[]) body2[9];
                    Rotation rotation1 = (Rotation) body1[2];
                    Rotation rotation2 = (Rotation) body2[2];
                    float invMass1 = data1[3];
                    float invI1 = data1[5];
                    float invMass2 = data2[3];
                    float invI2 = data2[5];
                    float[] normal = (float[]) constraint[6];
                    float[] tangent = perpendicularPooled(normal);
                    // Normal impulses for both points are solved first and friction second, so the
                    // friction limit uses this iteration's normal impulse.
                    for (int p = 0; p < ((Object[][]) constraint[2]).length; p++) {
                        Object[] point = ((Object[][]) constraint[2])[p];
                        float[] pointData = (float[]) point[0];
                        float[] local1 = (float[]) point[1];
                        float[] local2 = (float[]) point[2];
                        float r1x = rotation1.xAxis[0] * local1[0] + rotation1.yAxis[0] * local1[1];
                        float r1y = rotation1.xAxis[1] * local1[0] + rotation1.yAxis[1] * local1[1];
                        float r2x = rotation2.xAxis[0] * local2[0] + rotation2.yAxis[0] * local2[1];
                        float r2y = rotation2.xAxis[1] * local2[0] + rotation2.yAxis[1] * local2[1];
                        float dvx = vel2[0] + -data2[1] * r2y - vel1[0] - -data1[1] * r1y;
                        float dvy = vel2[1] + data2[1] * r2x - vel1[1] - data1[1] * r1x;
                        float vn = dvx * normal[0] + dvy * normal[1];
                        // lambda = -normal mass × (vn - bias). The accumulated impulse is clamped
                        // at zero, so contacts push and never pull, and only the change is
                        // applied.
                        float lambda = -pointData[3] * (vn - pointData[6]);
                        float newImpulse = Math.max(pointData[0] + lambda, 0.0F);
                        float impulse = newImpulse - pointData[0];
                        float px = normal[0] * impulse;
                        float py = normal[1] * impulse;
                        vel1[0] -= px * invMass1;
                        vel1[1] -= py * invMass1;
                        data1[1] = data1[1] - invI1 * (r1x * py - r1y * px);
                        vel2[0] += px * invMass2;
                        vel2[1] += py * invMass2;
                        data2[1] = data2[1] + invI2 * (r2x * py - r2y * px);
                        pointData[0] = newImpulse;
                    }
                    for (int p = 0; p < ((Object[][]) constraint[2]).length; p++) {
                        Object[] point = ((Object[][]) constraint[2])[p];
                        float[] pointData = (float[]) point[0];
                        float[] local1 = (float[]) point[1];
                        float[] local2 = (float[]) point[2];
                        float r1x = rotation1.xAxis[0] * local1[0] + rotation1.yAxis[0] * local1[1];
                        float r1y = rotation1.xAxis[1] * local1[0] + rotation1.yAxis[1] * local1[1];
                        float r2x = rotation2.xAxis[0] * local2[0] + rotation2.yAxis[0] * local2[1];
                        float r2y = rotation2.xAxis[1] * local2[0] + rotation2.yAxis[1] * local2[1];
                        float dvx = vel2[0] + -data2[1] * r2y - vel1[0] - -data1[1] * r1y;
                        float dvy = vel2[1] + data2[1] * r2x - vel1[1] - data1[1] * r1x;
                        float vt = dvx * tangent[0] + dvy * tangent[1];
                        float lambda = pointData[4] * -vt;
                        // Friction is bounded by friction × current normal impulse: 0.3 with a
                        // normal impulse of 2 allows -0.6 to 0.6.
                        float maxFriction = ((float[]) constraint[3])[0] * pointData[0];
                        float newImpulse = clamp(pointData[1] + lambda, -maxFriction, maxFriction);
                        float impulse = newImpulse - pointData[1];
                        float px = tangent[0] * impulse;
                        float py = tangent[1] * impulse;
                        vel1[0] -= px * invMass1;
                        vel1[1] -= py * invMass1;
                        data1[1] = data1[1] - invI1 * (r1x * py - r1y * px);
                        vel2[0] += px * invMass2;
                        vel2[1] += py * invMass2;
                        data2[1] = data2[1] + invI2 * (r2x * py - r2y * px);
                        pointData[1] = newImpulse;
                    }
                }
            }

            // Position and angle advance by velocity × dt, and the rotation is rebuilt from the
            // new angle.
            for (int i = 0; i < ((int[]) island[1])[0]; i++) {
                Object[] body = ((Object[][]) island[0])[i];
                float[] data = (float[]) body[5];
                if (data[3] != 0.0F) {
                    float[] position = (float[]) body[8];
                    float[] velocity = (float[]) body[9];
                    float[] delta = new float[2];
                    setVector(delta, velocity[0] * timeStep, velocity[1] * timeStep);
                    addInPlace(position, delta);
                    data[0] = data[0] + timeStep * data[1];
                    ((Rotation) body[2]).setAngle(data[0]);
                }
            }

            if (positionCorrectionEnabled) {
                // Up to 11 or 2 correction passes, chosen by frameCounter parity.
                int maxIterations = frameCounter++ % 2 == 0 ? 11 : 2;
                solverIterations = 0;
                while (solverIterations < maxIterations) {
                    float baumgarte = 0.2F;
                    float minSeparation = 0.0F;
                    for (int i = 0; i < ((ObjectList) solver[1]).size(); i++) {
                        Object[] constraint = (Object[]) ((ObjectList) solver[1]).item(i);
                        Object[] body1 = (Object[]) constraint[4];
                        Object[] body2 = (Object[]) constraint[5];
                        float[] data1 = (float[]) body1[5];
                        float[] data2 = (float[]) body2[5];
                        float[] pos1 = (float[]) body1[8];
                        float[] pos2 = (float[]) body2[8];
                        Rotation rotation1 = (Rotation) body1[2];
                        Rotation rotation2 = (Rotation) body2[2];
                        float invMass1 = data1[3];
                        float invI1 = data1[5];
                        float invMass2 = data2[3];
                        float invI2 = data2[5];
                        float[] normal = (float[]) constraint[6];
                        for (int p = 0; p < ((Object[][]) constraint[2]).length; p++) {
                            Object[] point = ((Object[][]) constraint[2])[p];
                            float[] pointData = (float[]) point[0];
                            float[] local1 = (float[]) point[1];
                            float[] local2 = (float[]) point[2];
                            float r1x = rotation1.xAxis[0] * local1[0] + rotation1.yAxis[0] * local1[1];
                            float r1y = rotation1.xAxis[1] * local1[0] + rotation1.yAxis[1] * local1[1];
                            float r2x = rotation2.xAxis[0] * local2[0] + rotation2.yAxis[0] * local2[1];
                            float r2y = rotation2.xAxis[1] * local2[0] + rotation2.yAxis[1] * local2[1];
                            float p1x = pos1[0] + r1x;
                            float p1y = pos1[1] + r1y;
                            float p2x = pos2[0] + r2x;
                            float p2y = pos2[1] + r2y;
                            // The current separation is the stored separation plus how far the
                            // anchors have moved apart along the normal. Only overlap beyond a
                            // 0.005 slop is corrected, by 0.2 of it and at most 0.2 per pass:
                            // separation -0.05 gives 0.2 × -0.045 = -0.009.
                            float separation = (p2x - p1x) * normal[0] + (p2y - p1y) * normal[1] + pointData[5];
                            minSeparation = Math.min(minSeparation, separation);
                            float correction = baumgarte * clamp(separation + 0.005F, -0.2F, 0.0F);
                            float lambda = -pointData[3] * correction;
                            float oldImpulse = pointData[2];
                            // The accumulated position impulse also never goes below zero.
                            pointData[2] = Math.max(oldImpulse + lambda, 0.0F);
                            float impulse = pointData[2] - oldImpulse;
                            float px = normal[0] * impulse;
                            float py = normal[1] * impulse;
                            pos1[0] -= px * invMass1;
                            pos1[1] -= py * invMass1;
                            data1[0] = data1[0] - invI1 * (r1x * py - r1y * px);
                            rotation1.setAngle(data1[0]);
                            pos2[0] += px * invMass2;
                            pos2[1] += py * invMass2;
                            data2[0] = data2[0] + invI2 * (r2x * py - r2y * px);
                            rotation2.setAngle(data2[0]);
                        }
                    }
                    // Stops once no point overlaps by more than the slop.
                    if (minSeparation >= -0.005F) {
                        break;
                    }
                    solverIterations++;
                }
            }

            // Impulses are written back into the manifold points so the next step can warm start
            // from them.
            for (int i = 0; i < ((ObjectList) solver[1]).size(); i++) {
                Object[] constraint = (Object[]) ((ObjectList) solver[1]).item(i);
                Frame manifold = (Frame) constraint[1];
                for (int p = 0; p < ((int[]) constraint[0])[0]; p++) {
                    manifold.slots[p].normalImpulse = ((float[]) ((Object[][]) constraint[2])[p][0])[0];
                    manifold.slots[p].tangentImpulse = ((float[]) ((Object[][]) constraint[2])[p][0])[1];
                }
            }

            // Shapes are swept from the saved previous transform to the new one, and accumulated
            // forces are cleared.
            for (int i = 0; i < ((int[]) island[1])[0]; i++) {
                Object[] body = ((Object[][]) island[0])[i];
                if (((float[]) body[5])[3] != 0.0F) {
                    ((Rotation) body[2]).setAngle(((float[]) body[5])[0]);
                    Rotation previousRotation = new Rotation(((float[]) body[5])[9]);
                    for (Body2 shape = (Body2) body[4]; shape != null; shape = shape.next) {
                        shape.synchronize((float[]) body[12], previousRotation, (float[]) body[8], (Rotation) body[2]);
                    }
                    clearVector((float[]) body[10]);
                }
            }
            ((int[]) worldData[1])[2] = Math.max(((int[]) worldData[1])[2], solverIterations);

            // Sleep test, run only when the world allows sleep. A body's sleep time grows while it
            // allows sleep and both its spin and its speed are under fixed limits, and resets
            // otherwise. The island sleeps once every dynamic body has been quiet for 0.5 s, about
            // 15 steps at 1/30 s.
            if (((boolean[]) worldData[0])[0]) {
                float minSleepTime = Float.MAX_VALUE;
                for (int i = 0; i < ((int[]) island[1])[0]; i++) {
                    Object[] body = ((Object[][]) island[0])[i];
                    float[] data = (float[]) body[5];
                    if (data[3] != 0.0F) {
                        if ((((int[]) body[3])[0] & 0x10) == 0) {
                            data[8] = 0.0F;
                            minSleepTime = 0.0F;
                        }
                        if ((((int[]) body[3])[0] & 0x10) != 0
                                && !(data[1] * data[1] > 0.00012345679F)
                                && !(dot((float[]) body[9], (float[]) body[9]) > 0.0001F)) {
                            data[8] = data[8] + timeStep;
                            minSleepTime = Math.min(minSleepTime, data[8]);
                        } else {
                            data[8] = 0.0F;
                            minSleepTime = 0.0F;
                        }
                    }
                }
                if (minSleepTime >= 0.5F) {
                    for (int i = 0; i < ((int[]) island[1])[0]; i++) {
                        Object[] body = ((Object[][]) island[0])[i];
                        ((int[]) body[3])[0] |= 8;
                    }
                }
            }

            // Static bodies lose their visited bit, so later islands can include them too.
            for (int i = 0; i < ((int[]) island[1])[0]; i++) {
                Object[] body = ((Object[][]) island[0])[i];
                if ((((int[]) body[3])[0] & 1) > 0) {
                    ((int[]) body[3])[0] &= ~4;
                }
            }
        }
        ((BroadPhase) worldData[2]).tree.flush();
    }

    // Removes both contact links of a contact from their bodies' lists.
    private static void unlinkNodes(Actor contact, Object[] body1, Object[] body2) {
        if (contact.node1.prev != null) {
            contact.node1.prev.next = contact.node1.next;
        }
        if (contact.node1.next != null) {
            contact.node1.next.prev = contact.node1.prev;
        }
        if (contact.node1 == body1[1]) {
            body1[1] = contact.node1.next;
        }
        // The node's links are cleared so a later relink starts clean.
        contact.node1.prev = null;
        contact.node1.next = null;
        if (contact.node2.prev != null) {
            contact.node2.prev.next = contact.node2.next;
        }
        if (contact.node2.next != null) {
            contact.node2.next.prev = contact.node2.prev;
        }
        if (contact.node2 == body2[1]) {
            body2[1] = contact.node2.next;
        }
        contact.node2.prev = null;
        contact.node2.next = null;
    }

    /**
     * Applies a tap at world point (x, y) to the first live entity containing it. Unbreakable
     * entities, and entities already being removed, ignore it. Otherwise the entity's stage cue
     * runs, then its type decides how it breaks, and timer counts the tap.
     */
    private void tapAt(float x, float y) {
        Object[] tapped;
        int n = 0;
        while (true) {
            // Entities are scanned in entityOrder order.
            if (n >= this.entityCount) {
                tapped = null;
                break;
            }
            int idx = this.entityOrder[n];
            BoxShape shape = (BoxShape) this.entityBodies[idx][4];
            this.probeVector[0] = x;
            this.probeVector[1] = y;
            if (shape.containsPoint(this.probeVector)) {
                tapped = this.entityBodies[idx];
                break;
            }
            n++;
        }
        if (tapped == null) {
            return;
        }
        int id;
        if (!isBreakable(id = this.indexOfBody(tapped))) {
            return;
        }
        if (id < 0) {
            return;
        }
        int timed = 0;
        int moved;
        // An entity already marked REMOVE or DYING is left alone, and the tap is not counted.
        if ((entityInfo[id][FIELD_FLAGS] & (FLAG_REMOVE | FLAG_DYING)) != 0) {
            moved = 0;
        } else {
            // A tap clears message 71 if it is the one showing.
            if (this.messageId == 71) {
                this.clearMessage();
            }
            // Passes the entity's group number minus 4; an entity with no group passes -4.
            this.showRandomComment(((entityInfo[id][FIELD_FLAGS] & GROUP_MASK) >> GROUP_SHIFT) - 1 - 3);
            int cue;
            // Stage 1: the tapped entity gets FLAG_TIMED, physics freezes for 5000 ms, and after
            // the type switch its timer is set to 5000 unless the entity was replaced.
            if ((cue = getStage(entityInfo[id][FIELD_FLAGS])) == 1) {
                entityInfo[id][FIELD_FLAGS] |= FLAG_TIMED;
                this.bonusTimer = 5000;
                timed = 1;
            } else if (cue == 2) {
                // Stage 2: the player is rebuilt as a subtype 5 box (half size 2 by 2) at the old
                // player's position and angle, then the old player is removed. setBodyTransform
                // copies the position, so the old body's own array can be passed.
                int oldPlayer = this.playerIndex;
                this.playerIndex = this.addEntity(0, 0, 0, 5, 0);
                this.initEntityBody(this.playerIndex);
                setBodyTransform(this.entityBodies[this.playerIndex], (float[]) this.entityBodies[oldPlayer][8], (float) -scale(this.getEntityAngle(oldPlayer), 256.0, 6.283185307179586));
                this.removeEntity(oldPlayer);
            }
            GameView.finishCombo();
            switch (entityInfo[id][FIELD_TYPE]) {
                case 4: {
                    // explosive blocks set off their neighbours until nothing new catches
                    entityInfo[id][FIELD_FLAGS] |= FLAG_EXPLODE | FLAG_REMOVE;
                    int spread;
                    // Each pass handles every entity still marked EXPLODE: it becomes DELAYED and
                    // probes four neighbouring areas. Breakable hits become DELAYED, except type 4
                    // ones not yet DELAYED, which are marked EXPLODE and force another pass.
                    // DELAYED blocks are never re-armed, so each one explodes once and the loop
                    // ends.
                    do {
                        spread = 0;
                        for (int e = 0; e < this.entityCount; e++) {
                            int source = this.entityOrder[e];
                            if ((entityInfo[source][FIELD_FLAGS] & FLAG_EXPLODE) != 0) {
                                entityInfo[source][FIELD_FLAGS] &= ~FLAG_EXPLODE;
                                entityInfo[source][FIELD_FLAGS] |= FLAG_DELAYED;
                                // Probe offsets of 0.75 world units right, left, up and down from
                                // the source's centre.
                                float[][] offsets = {{0.75F, 0.0F}, {-0.75F, 0.0F}, {0.0F, 0.75F}, {0.0F, -0.75F}};
                                for (int dir = 0; dir < 4; dir++) {
                                    float dx = offsets[dir][0];
                                    float dy = offsets[dir][1];
                                    int hitCount = 0;
                                    // hits holds at most one entry per other live entity.
                                    int[] hits = new int[this.entityCount];
                                    BoxShape shape = (BoxShape) this.entityBodies[source][4];
                                    float[] center = scratchVector;
                                    center[0] = shape.position[0] + dx;
                                    center[1] = shape.position[1] + dy;
                                    float[] c0 = addInPlace(shape.rotation.multiply(shape.vertices[0]), center);
                                    float[] c1 = addInPlace(shape.rotation.multiply(shape.vertices[1]), center);
                                    float[] c2 = addInPlace(shape.rotation.multiply(shape.vertices[2]), center);
                                    float[] c3 = addInPlace(shape.rotation.multiply(shape.vertices[3]), center);
                                    float[] middle = addInPlace(shape.rotation.multiply(originVector), center);
                                    // Each corner moves 0.25 toward the middle on each axis. For
                                    // corners at (±1, ±1) around the origin, probing right gives x
                                    // from 0 to 1.5 and y from -0.75 to 0.75, reaching 0.5 past
                                    // the right side.
                                    if (c0[0] < middle[0]) {
                                        c0[0] += 0.25F;
                                    } else {
                                        c0[0] -= 0.25F;
                                    }
                                    if (c0[1] < middle[1]) {
                                        c0[1] += 0.25F;
                                    } else {
                                        c0[1] -= 0.25F;
                                    }
                                    if (c1[0] < middle[0]) {
                                        c1[0] += 0.25F;
                                    } else {
                                        c1[0] -= 0.25F;
                                    }
                                    if (c1[1] < middle[1]) {
                                        c1[1] += 0.25F;
                                    } else {
                                        c1[1] -= 0.25F;
                                    }
                                    if (c2[0] < middle[0]) {
                                        c2[0] += 0.25F;
                                    } else {
                                        c2[0] -= 0.25F;
                                    }
                                    if (c2[1] < middle[1]) {
                                        c2[1] += 0.25F;
                                    } else {
                                        c2[1] -= 0.25F;
                                    }
                                    if (c3[0] < middle[0]) {
                                        c3[0] += 0.25F;
                                    } else {
                                        c3[0] -= 0.25F;
                                    }
                                    if (c3[1] < middle[1]) {
                                        c3[1] += 0.25F;
                                    } else {
                                        c3[1] -= 0.25F;
                                    }
                                    // Every other entity is tested by sampling points along the
                                    // probe's four edges; the first sample inside it records one
                                    // hit and ends that entity's test.
                                    for (int m = 0; m < this.entityCount; m++) {
                                        int other;
                                        if ((other = this.entityOrder[m]) != source) {
                                            BoxShape otherShape = (BoxShape) this.entityBodies[other][4];
                                            int subtype = entityInfo[other][FIELD_SUBTYPE];
                                            // Samples per edge are the tested entity's half size
                                            // along that edge plus 3, swapped when it is rotated.
                                            // An unrotated subtype 4 (half 5 by 1) gets 8 points
                                            // on edges 0 and 2 and 4 on edges 1 and 3.
                                            this.segmentCounts[0] = ((entityInfo[other][FIELD_FLAGS] & 1) == 0 ? fadeLookup(subtype) : getFrameOffsetB(subtype)) + 3;
                                            this.segmentCounts[1] = ((entityInfo[other][FIELD_FLAGS] & 1) != 0 ? fadeLookup(subtype) : getFrameOffsetB(subtype)) + 3;
                                            this.segmentCounts[2] = ((entityInfo[other][FIELD_FLAGS] & 1) == 0 ? fadeLookup(subtype) : getFrameOffsetB(subtype)) + 3;
                                            this.segmentCounts[3] = ((entityInfo[other][FIELD_FLAGS] & 1) != 0 ? fadeLookup(subtype) : getFrameOffsetB(subtype)) + 3;
                                            edgeLists[0] = lerpPoints(c0, c1, this.segmentCounts[0], this.leftNormals);
                                            edgeLists[1] = lerpPoints(c1, c2, this.segmentCounts[1], this.rightNormals);
                                            edgeLists[2] = lerpPoints(c2, c3, this.segmentCounts[2], this.topNormals);
                                            edgeLists[3] = lerpPoints(c3, c0, this.segmentCounts[3], this.bottomNormals);
                                            for (int edge = 0; edge < 4; edge++) {
                                                for (int seg = 0; seg < this.segmentCounts[edge]; seg++) {
                                                    if (otherShape.containsPoint(edgeLists[edge][seg])) {
                                                        hits[hitCount++] = other;
                                                        edge = 4;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    int[] found = new int[hitCount];
                                    System.arraycopy(hits, 0, found, 0, hitCount);
                                    // Unbreakable entities in range are left alone.
                                    for (int h = 0; h < found.length; h++) {
                                        if (isBreakable(found[h])) {
                                            if (entityInfo[found[h]][FIELD_TYPE] == 4 && (entityInfo[found[h]][FIELD_FLAGS] & FLAG_DELAYED) == 0) {
                                                entityInfo[found[h]][FIELD_FLAGS] |= FLAG_EXPLODE;
                                                spread = 1;
                                            } else {
                                                entityInfo[found[h]][FIELD_FLAGS] |= FLAG_DELAYED;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } while (spread != 0);
                    break;
                }
                case 6: {
                    // Subtype 0 is already a unit piece and dies like an ordinary block; larger
                    // subtypes split.
                    if (entityInfo[id][FIELD_SUBTYPE] != 0) {
                        // split the block into unit pieces
                        BoxShape shape = (BoxShape) this.entityBodies[id][4];
                        float[] c0 = addInPlace(shape.rotation.multiply(shape.vertices[0]), shape.position);
                        float[] c1 = addInPlace(shape.rotation.multiply(shape.vertices[1]), shape.position);
                        float[] c2 = addInPlace(shape.rotation.multiply(shape.vertices[2]), shape.position);
                        float[] c3 = addInPlace(shape.rotation.multiply(shape.vertices[3]), shape.position);
                        int width = fadeLookup(entityInfo[id][FIELD_SUBTYPE]);
                        int height = getFrameOffsetB(entityInfo[id][FIELD_SUBTYPE]);
                        if (entityInfo[id][FIELD_ROTATED] != 0) {
                            int swap = width;
                            width = height;
                            height = swap;
                        }
                        // Both sides get 2 × height + 1 points, and odd indices are row centres.
                        // Each row likewise gets 2 × width + 1 points, and odd ones are cell
                        // centres. For width 2 and height 1, the sides have 3 points with the row
                        // centre at index 1, and the row has 5 points with cell centres at 1 and
                        // 3.
                        // The angle is taken first: getEntityAngle refills the arrays that hold
                        // the side points.
                        float angle = (float) -scale(this.getEntityAngle(id), 256.0, 6.283185307179586);
                        float[][] sideA = lerpPoints(c1, c2, (height << 1) + 1, this.leftNormals);
                        float[][] sideB = lerpPoints(c0, c3, (height << 1) + 1, this.rightNormals);
                        for (int row = 0; row < height << 1; row += 2) {
                            float[][] cells = lerpPoints(sideA[row + 1], sideB[row + 1], (width << 1) + 1, this.topNormals);
                            for (int col = 0; col < width << 1; col += 2) {
                                // Each unit piece copies the block's type and flags, is built at
                                // the origin, and is then moved to its cell centre with the
                                // block's angle.
                                int piece = this.addEntity(0, 0, entityInfo[id][FIELD_TYPE], 0, entityInfo[id][FIELD_FLAGS]);
                                this.initEntityBody(piece);
                                setBodyTransform(this.entityBodies[piece], cells[col + 1], angle);
                            }
                        }
                        // The replaced entity's slot is gone, so timed is cleared to keep the
                        // timer code below from reading its null row.
                        this.removeEntity(id);
                        timed = 0;
                        break;
                    }
                    entityInfo[id][FIELD_FLAGS] |= FLAG_DYING | FLAG_REMOVE;
                    entityInfo[id][FIELD_TIMER] = 250;
                    break;
                }
                case 7: {
                    // Type 7: every member of the entity's group dies with a 250 ms timer, and the
                    // tapped entity also gets a hit effect.
                    int groupIdx = -1;
                    for (int g = 0; g < groups.length; g++) {
                        for (int j = 0; j < groups[g].length; j++) {
                            if (groups[g][j] == id) {
                                groupIdx = g;
                                g = groups.length;
                                break;
                            }
                        }
                    }
                    if (groupIdx >= 0) {
                        for (int j = 0; j < groups[groupIdx].length; j++) {
                            int member = groups[groupIdx][j];
                            entityInfo[member][FIELD_FLAGS] |= FLAG_DYING;
                            entityInfo[member][FIELD_TIMER] = 250;
                        }
                    }
                    entityInfo[id][FIELD_FLAGS] |= FLAG_DYING | FLAG_REMOVE;
                    entityInfo[id][FIELD_TIMER] = 250;
                    break;
                }
                case 8: {
                    // Type 8 with a nonzero subtype shrinks to a subtype 0 piece at the same place
                    // and angle; subtype 0 dies.
                    if (entityInfo[id][FIELD_SUBTYPE] != 0) {
                        int piece = this.addEntity(0, 0, entityInfo[id][FIELD_TYPE], 0, entityInfo[id][FIELD_FLAGS]);
                        this.initEntityBody(piece);
                        setBodyTransform(this.entityBodies[piece], (float[]) this.entityBodies[id][8], (float) -scale(this.getEntityAngle(id), 256.0, 6.283185307179586));
                        this.removeEntity(id);
                        timed = 0;
                        break;
                    }
                    entityInfo[id][FIELD_FLAGS] |= FLAG_DYING | FLAG_REMOVE;
                    entityInfo[id][FIELD_TIMER] = 250;
                    break;
                }
                case 9: {
                    int subtype;
                    int newSubtype;
                    // Type 9 grows: subtype 0 becomes 5 (half 2 by 2), and subtypes 1 and 2 become
                    // 6 (half 4 by 2); other subtypes die. The new piece shows a hit effect on the
                    // next tick.
                    if ((subtype = entityInfo[id][FIELD_SUBTYPE]) == 0) {
                        newSubtype = 5;
                    } else {
                        if (subtype != 1 && subtype != 2) {
                            entityInfo[id][FIELD_FLAGS] |= FLAG_DYING | FLAG_REMOVE;
                            entityInfo[id][FIELD_TIMER] = 250;
                            break;
                        }
                        newSubtype = 6;
                    }
                    int piece = this.addEntity(0, 0, entityInfo[id][FIELD_TYPE], newSubtype, entityInfo[id][FIELD_FLAGS]);
                    this.initEntityBody(piece);
                    setBodyTransform(this.entityBodies[piece], (float[]) this.entityBodies[id][8], (float) -scale(this.getEntityAngle(id), 256.0, 6.283185307179586));
                    this.removeEntity(id);
                    timed = 0;
                    entityInfo[piece][FIELD_FLAGS] |= FLAG_REMOVE;
                    entityInfo[piece][FIELD_TIMER] = 250;
                    break;
                }
                default:
                    entityInfo[id][FIELD_FLAGS] |= FLAG_DYING | FLAG_REMOVE;
                    entityInfo[id][FIELD_TIMER] = 250;
                    break;
            }
            // A timed entity that still exists gets a 5000 ms countdown.
            if (timed != 0 && (entityInfo[id][FIELD_FLAGS] & FLAG_TIMED) != 0) {
                entityInfo[id][FIELD_TIMER] = 5000;
            }
            moved = 1;
        }
        if (moved != 0) {
            // timer counts the taps that acted.
            timer++;
        }
    }

    /**
     * The player (0), the target (1) and type 3 entities are not breakable, so taps, explosions
     * and the hover overlay pass them by.
     */
    private static boolean isBreakable(int entityID) {
        return entityInfo[entityID][FIELD_TYPE] != 1
               && entityInfo[entityID][FIELD_TYPE] != 0
               && entityInfo[entityID][FIELD_TYPE] != 3;
    }

    /**
     * Fills result[0 .. segments - 1] with a first, b last, and interior points between them
     * placed by scale. The end arrays are stored as given and the interior ones come from the
     * vector ring, so the result is valid only until about 1000 more pool calls. segments must be
     * at least 2 and fit in result.
     */
    private static float[][] lerpPoints(float[] a, float[] b, int segments, float[][] result) {
        result[0] = a;
        result[segments - 1] = b;
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];

        for (int i = 1; i < segments - 1; ++i) {
            result[i] = obtainVector();
            result[i][0] = a[0] + scale(i, segments - 1, dx);
            result[i][1] = a[1] + scale(i, segments - 1, dy);
        }

        return result;
    }

    /**
     * Removes slot sourceId everywhere: records the action unless the win animation is running,
     * spawns confetti, destroys the shape, moves the body to the world's removed list, empties its
     * lock slot, drops it from its group, and returns the slot to the free part of entityOrder.
     */
    private void removeEntity(int sourceId) {
        if (!this.dashing) {
            GameView.recordAction(entityInfo[sourceId][FIELD_TYPE], entityInfo[sourceId][FIELD_SUBTYPE]);
        }

        Object[] body = this.entityBodies[sourceId];
        BoxShape shape = (BoxShape) body[4];
        spawnConfetti(this.toScreenX(shape.position[0]), this.toScreenY(shape.position[1]));
        shape.destroy();
        Object[] worldData = this.world;
        // unlink the body and move it to the world's removed list
        if ((((int[]) body[3])[0] & 0x20) <= 0) {
            if (body[6] != null) {
                ((Object[]) body[6])[7] = body[7];
            }

            if (body[7] != null) {
                ((Object[]) body[7])[6] = body[6];
            }

            if (body == worldData[6]) {
                worldData[6] = body[7];
            }

            ((int[]) body[3])[0] |= 0x20;
            ((int[]) worldData[1])[0] = ((int[]) worldData[1])[0] - 1;
            body[6] = null;
            body[7] = worldData[7];
            worldData[7] = body;
        }

        // The lock slot stays counted in pairCount, but its owner becomes -1, which no live slot
        // matches.
        for (int p = 0; p < this.pairCount; p++) {
            if (this.pairEntity[p] == sourceId) {
                this.pairEntity[p] = -1;
                this.pairLocks[p] = new int[0];
            }
        }

        // Drops the id from its group by building a list one shorter.
        for (int g = 0; g < groups.length; ++g) {
            for (int i = 0; i < groups[g].length; ++i) {
                if (groups[g][i] == sourceId) {
                    int[] newGroup = new int[groups[g].length - 1];
                    int index = 0;

                    for (int j = 0; j < groups[g].length; ++j) {
                        if (groups[g][j] != sourceId) {
                            newGroup[index++] = groups[g][j];
                        }
                    }

                    groups[g] = newGroup;
                    break;
                }
            }
        }

        // The freed id is swapped to index entityCount and becomes the next id addEntity hands
        // out.
        for (int e = 0; e < this.entityCount; ++e) {
            if (this.entityOrder[e] == sourceId) {
                this.entityOrder[e] = this.entityOrder[--this.entityCount];
                this.entityOrder[this.entityCount] = sourceId;
                this.entityBodies[sourceId] = null;
                entityInfo[sourceId] = null;
            }
        }
    }

    /**
     * Linear search over the live slots; returns -1 for bodies that belong to no entity, such as
     * the ground or the empty body.
     */
    private int indexOfBody(Object[] body) {
        for (int i = 0; i < this.entityCount; ++i) {
            int idx = this.entityOrder[i];
            if (this.entityBodies[idx] == body) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Angle of slot i in 256ths of a turn, derived from its shape's corners rather than from its
     * body angle. Points are sampled along one edge, one is picked by size, and the slope from the
     * centre's height to that point goes through a fixed-point arctangent.
     */
    private double getEntityAngle(int i) {
        BoxShape shape = (BoxShape) this.entityBodies[i][4];
        float[] pos = shape.position;
        float[] p1 = addInPlace(shape.rotation.rotate(shape.vertices[0]), shape.position);
        float[] p2 = addInPlace(shape.rotation.rotate(shape.vertices[1]), shape.position);
        float[] p3 = addInPlace(shape.rotation.rotate(shape.vertices[3]), shape.position);
        int width = fadeLookup(entityInfo[i][FIELD_SUBTYPE]);
        int height = getFrameOffsetB(entityInfo[i][FIELD_SUBTYPE]);
        float[][] edgePts;
        // Unrotated entities sample from vertex 0 to vertex 1 and rotated ones from vertex 0 to
        // vertex 3, always with 2 × width + 1 points.
        if ((entityInfo[i][FIELD_FLAGS] & 1) == 0) {
            edgePts = lerpPoints(p1, p2, (width << 1) + 1, this.leftNormals);
        } else {
            edgePts = lerpPoints(p1, p3, (width << 1) + 1, this.rightNormals);
        }

        float[] target;
        // Picks edgePts[width - 1] for height 1, index 0 for width 2, and index 2 otherwise: width
        // 2 with height 1 gives index 1 of 5 points.
        if (height == 1) {
            target = edgePts[width - 1];
        } else if (width == 2) {
            target = edgePts[0];
        } else {
            target = edgePts[2];
        }

        // corner shares the picked point's x and the centre's y, so the slope is measured against
        // the horizontal through the centre.
        float[] corner = newVector(target[0], pos[1]);
        double dx = corner[0] - pos[0];
        // Slope (centre y - point y) / (point x - centre x) in 16.16 fixed point, where a slope of
        // 1 is 65536.
        int dyFixed = (int) ((corner[1] - target[1]) / dx * 65536.0);
        int negative = 0;
        int rev = 0;
        int q;
        // fixed-point (16.16) arctangent approximation
        if (dyFixed == 0) {
            // A flat slope gives q 0, so the angle is 32 before the adjustments below.
            q = 0;
        } else {
            if (dyFixed < 0) {
                negative = 1;
                dyFixed = -dyFixed;
            }

            // Slopes above 1 use the reciprocal and subtract the result from a constant, keeping
            // the polynomial's input within 0 to 1. A slope of 1 gives res of about 51471, and an
            // angle of about 64.
            if (dyFixed > 65536) {
                rev = 1;
                dyFixed = fixedDiv(65536, dyFixed);
            }

            int x2 = fixedMul(dyFixed, dyFixed);
            int x3 = fixedMul(x2, dyFixed);
            int x4 = fixedMul(x3, dyFixed);
            // res = (s + c1·s³) / (1 + c2·s² + c3·s⁴), with the three constants in 16.16.
            int res = fixedDiv(dyFixed + fixedMul(28284, x3), 65536 + fixedMul(50098, x2) + fixedMul(3822, x4));
            if (rev != 0) {
                res = 102943 - res;
            }

            if (negative != 0) {
                res = -res;
            }

            q = res;
        }

        // q / 65536 radians times 128 / π converts to 256ths of a turn, then 32 is added. A point
        // left of the centre adds half a turn (128), negative values wrap, and rotated entities
        // add a quarter turn (64).
        double angle = q / 65536.0 * 128.0 / 3.141592653589793 + 32.0;
        if (corner[0] < pos[0]) {
            angle += 128.0;
        }

        if (angle < 0.0) {
            angle += 256.0;
        }

        if ((entityInfo[i][FIELD_FLAGS] & 1) != 0) {
            angle += 64.0;
        }

        return angle % 256.0;
    }

    /**
     * 16.16 multiply done in 64 bits so the product cannot overflow before the shift: 131072 ×
     * 98304 >> 16 = 196608, which is 2.0 × 1.5 = 3.0.
     */
    private static int fixedMul(int x, int y) {
        return (int) ((long) x * y >> 16);
    }

    /**
     * 16.16 divide; the dividend is widened and shifted first to keep the fraction.
     */
    private static int fixedDiv(int x, int y) {
        return (int) (((long) x << 16) / y);
    }

    /**
     * Truncates toward zero: x 2.5 at zoom 14 gives 35.
     */
    private int toScreenX(double x) {
        return (int) (x * this.zoom);
    }

    /**
     * Screen y grows downward, so world y is negated: y 1.07 gives -14.
     */
    private int toScreenY(double y) {
        return (int) -(y * this.zoom);
    }

    /**
     * Takes the next free effect slot and returns it, or returns -1 when all 32 are live.
     * Positions are world-screen units, which drawNodes turns into view coordinates.
     */
    private int addEffect(int x, int y, int id, Sprite sprite) {
        if (this.effectCount >= 32) {
            return -1;
        } else {
            int slot = this.effectOrder[this.effectCount++];
            this.effectData[slot] = new int[3];
            this.effectData[slot][0] = x;
            this.effectData[slot][1] = y;
            this.effectData[slot][2] = 0;
            this.effectSprites[slot] = sprite;
            return slot;
        }
    }

    /**
     * Draws each live effect with the same camera transform as the entities.
     */
    private void drawNodes(Graphics graphics) {
        for (int i = 0; i < this.effectCount; ++i) {
            int idx = this.effectOrder[i];
            this.effectSprites[idx].draw(graphics, this.effectData[idx][0] - this.cameraX + this.viewOffsetX, this.effectData[idx][1] - GameScene.cameraY + this.targetY);
        }

    }

    public static void setZero(float[] vector) {
        setVector(vector, 0.0F, 0.0F);
    }

    public static void setVector(float[] vector, float x, float y) {
        vector[0] = x;
        vector[1] = y;
    }

    // Returns the next vector from a shared ring of 1000 reusable vectors.
    public static float[] obtainVector() {
        // The ring is filled on first use. poolIndex advances before each use, so the first call
        // returns slot 1 and slot 0 follows slot 999. A vector is handed out again 1000 calls
        // later, so callers must not hold one longer than that.
        if (vectorPool[0] == null) {
            for (int i = 0; i < 1000; i++) {
                float[] vector = new float[2];
                setVector(vector, 0.0F, 0.0F);
                vectorPool[i] = vector;
            }
        }
        if (++poolIndex == 1000) {
            poolIndex = 0;
        }
        return vectorPool[poolIndex];
    }

    /**
     * Pooled: overwrites and returns the next ring vector.
     */
    public static float[] newVector(float x, float y) {
        float[] vector = obtainVector();
        vector[0] = x;
        vector[1] = y;
        return vector;
    }

    private static void clearVector(float[] vector) {
        vector[0] = 0.0F;
        vector[1] = 0.0F;
    }

    /**
     * The plain helpers return new arrays; the Pooled ones return ring vectors.
     */
    public static final float[] addVectors(float[] a, float[] b) {
        float[] result = new float[2];
        setVector(result, a[0] + b[0], a[1] + b[1]);
        return result;
    }

    public static final float[] addVectorsPooled(float[] a, float[] b) {
        return newVector(a[0] + b[0], a[1] + b[1]);
    }

    public static final float[] subtractVectors(float[] a, float[] b) {
        float[] result = new float[2];
        setVector(result, a[0] - b[0], a[1] - b[1]);
        return result;
    }

    public static final float[] subtractVectorsPooled(float[] a, float[] b) {
        return newVector(a[0] - b[0], a[1] - b[1]);
    }

    public static final float[] negate(float[] vector) {
        float[] result = new float[2];
        setVector(result, -vector[0], -vector[1]);
        return result;
    }

    public static final float[] negateInPlace(float[] vector) {
        vector[0] = -vector[0];
        vector[1] = -vector[1];
        return vector;
    }

    /**
     * Changes a and returns it, so calls can chain on a fresh result.
     */
    public static final float[] addInPlace(float[] a, float[] b) {
        a[0] += b[0];
        a[1] += b[1];
        return a;
    }

    private static float[] subtractInPlace(float[] a, float[] b) {
        a[0] -= b[0];
        a[1] -= b[1];
        return a;
    }

    private static float[] scaleInPlace(float[] vector, float factor) {
        vector[0] *= factor;
        vector[1] *= factor;
        return vector;
    }

    public static final float length(float[] vector) {
        return (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
    }

    /**
     * Normalizes in place and returns the old length; below 1.1920929e-07 it returns 0 and leaves
     * the vector unchanged.
     */
    public static final float normalize(float[] vector) {
        float length;
        if ((length = length(vector)) < 1.1920929e-07F) {
            return 0.0F;
        }
        float inverse = 1.0F / length;
        vector[0] *= inverse;
        vector[1] *= inverse;
        return length;
    }

    public static final float[] absVector(float[] vector) {
        float[] result = new float[2];
        setVector(result, Math.abs(vector[0]), Math.abs(vector[1]));
        return result;
    }

    /**
     * A fresh array, unlike the pooled helpers, so the result can be kept.
     */
    public static final float[] copyVector(float[] vector) {
        float[] result = new float[2];
        setVector(result, vector[0], vector[1]);
        return result;
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }

    /**
     * Rotates a quarter turn clockwise, (x, y) to (y, -x): (0, 1) gives (1, 0). The solver uses it
     * as the tangent of a contact normal.
     */
    public static float[] perpendicular(float[] vector) {
        float[] result = new float[2];
        setVector(result, 1.0F * vector[1], -1.0F * vector[0]);
        return result;
    }

    public static float[] perpendicularPooled(float[] vector) {
        return newVector(1.0F * vector[1], -1.0F * vector[0]);
    }

    /**
     * Cross product of a spin with a vector, (-s·y, s·x): spin 2 and (1, 0) give (0, 2), the
     * velocity of that point under that spin.
     */
    private static float[] crossScalar(float s, float[] vector) {
        float[] result = new float[2];
        setVector(result, -s * vector[1], s * vector[0]);
        return result;
    }

    public static float[] minVector(float[] a, float[] b) {
        float[] result = new float[2];
        setVector(result, a[0] < b[0] ? a[0] : b[0], a[1] < b[1] ? a[1] : b[1]);
        return result;
    }

    public static float[] minVectorPooled(float[] a, float[] b) {
        return newVector(a[0] < b[0] ? a[0] : b[0], a[1] < b[1] ? a[1] : b[1]);
    }

    public static float[] maxVector(float[] a, float[] b) {
        float[] result = new float[2];
        setVector(result, a[0] > b[0] ? a[0] : b[0], a[1] > b[1] ? a[1] : b[1]);
        return result;
    }

    public static float[] maxVectorPooled(float[] a, float[] b) {
        return newVector(a[0] > b[0] ? a[0] : b[0], a[1] > b[1] ? a[1] : b[1]);
    }

    /**
     * Bounds value to the range low..high; the solver uses it for friction and correction limits.
     */
    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(value, high));
    }

    /**
     * Clamps each component of value into low..high; the result is a ring vector.
     */
    public static final float[] clampVector(float[] value, float[] low, float[] high) {
        return maxVectorPooled(low, minVectorPooled(value, high));
    }

    /**
     * Body flag bit 1 is set by createBody for zero-mass bodies.
     */
    public static final boolean isStatic(Object[] body) {
        return (((int[]) body[3])[0] & 1) == 1;
    }

    /**
     * Bit 8 is set once an island has stayed quiet long enough, and cleared by wakeUp or by island
     * building.
     */
    private static boolean isSleeping(Object[] body) {
        return (((int[]) body[3])[0] & 8) == 8;
    }

    /**
     * Moves a body straight to a position and angle; ignored for frozen bodies (bit 2). The
     * position is copied, so a caller may pass another body's position array. Shapes are synced
     * with the new transform as both old and new, and the broad phase is flushed at once.
     */
    private static void setBodyTransform(Object[] body, float[] position, float angle) {
        if ((((int[]) body[3])[0] & 2) == 2) {
            return;
        }
        ((float[]) body[5])[0] = angle;
        ((Rotation) body[2]).setAngle(((float[]) body[5])[0]);
        body[8] = copyVector(position);
        for (Body2 shape = (Body2) body[4]; shape != null; shape = shape.next) {
            shape.synchronize((float[]) body[8], (Rotation) body[2], (float[]) body[8], (Rotation) body[2]);
        }
        ((BroadPhase) ((Object[]) body[0])[2]).tree.flush();
    }

    /**
     * Marks the body frozen, stops it, and destroys its shapes; frozen bodies are skipped as
     * island seeds and by setBodyTransform.
     */
    public static final void freezeBody(Object[] body) {
        ((int[]) body[3])[0] |= 2;
        float[] velocity = (float[]) body[9];
        velocity[0] = 0.0F;
        velocity[1] = 0.0F;
        ((float[]) body[5])[1] = 0.0F;
        for (Body2 shape = (Body2) body[4]; shape != null; shape = shape.next) {
            shape.destroy();
        }
    }

    /**
     * Clears the sleep bit and resets the sleep time, so the body must stay quiet for a full 0.5 s
     * again.
     */
    private static void wakeUp(Object[] body) {
        ((int[]) body[3])[0] &= ~8;
        ((float[]) body[5])[8] = 0.0F;
    }

    // Body definition slots: [0] allow sleep, [1] shape specs, [2] position, [3] velocity
    private static void initBodyDef(Object[] def) {
        // Defaults: sleep allowed, one empty shape slot, position and velocity at zero.
        def[0] = new boolean[1];
        def[1] = new ShapeSpec[1];
        float[] position = new float[2];
        setVector(position, 0.0F, 0.0F);
        def[2] = position;
        float[] velocity = new float[2];
        setVector(velocity, 0.0F, 0.0F);
        def[3] = velocity;
        ((boolean[]) def[0])[0] = true;
    }

    /**
     * Only one shape slot exists; once it is filled, further specs are ignored.
     */
    private static void addShapeDef(Object[] def, ShapeSpec spec) {
        for (int i = 0; i < 1; i++) {
            if (((ShapeSpec[]) def[1])[0] == null) {
                ((ShapeSpec[]) def[1])[0] = spec;
                return;
            }
        }
    }

    /**
     * Both sides must accept each other: first's mask must meet second's category, and first's
     * category must meet second's mask. Categories 1 and 2 with masks 2 and 1 collide; if either
     * mask were 0, they would not.
     */
    public static boolean shouldCollide(Body2 first, Body2 second) {
        return (first.maskBits & second.categoryBits) != 0 && (first.categoryBits & second.maskBits) != 0;
    }

    /**
     * Builds a body from a definition and adds it to the world: mass and inertia from its box,
     * centre of mass, inverse values, shapes and sleep flag, then links it at the head of the
     * world's body list and counts it. The body's slots are listed above stepPhysics.
     */
    private static Object[] createBody(Object[] worldData, Object[] def) {
        Object[] body = new Object[13];
        body[3] = new int[2];
        body[5] = new float[10];
        ((int[]) body[3])[0] = 0;
        body[8] = copyVector((float[]) def[2]);
        ((float[]) body[5])[0] = 0.0F;
        body[2] = new Rotation(((float[]) body[5])[0]);
        body[12] = copyVector((float[]) body[8]);
        ((float[]) body[5])[9] = ((float[]) body[5])[0];
        body[0] = worldData;
        ((float[]) body[5])[6] = clamp(1.0F, 0.0F, 1.0F);
        ((float[]) body[5])[7] = clamp(1.0F, 0.0F, 1.0F);
        float[] force = new float[2];
        setVector(force, 0.0F, 0.0F);
        body[10] = force;
        ((float[]) body[5])[2] = 0.0F;
        Object[][] massData = new Object[1][];
        ((int[]) body[3])[1] = 0;
        float[] localCenter = new float[2];
        setVector(localCenter, 0.0F, 0.0F);
        body[11] = localCenter;
        ShapeSpec spec;
        for (int i = 0; i < 1 && (spec = ((ShapeSpec[]) def[1])[0]) != null; i++) {
            Object[] mass = new Object[2];
            mass[0] = new float[2];
            ((float[]) mass[0])[1] = 0.0F;
            ((float[]) mass[0])[0] = 0.0F;
            float[] massCenter = new float[2];
            setVector(massCenter, 0.0F, 0.0F);
            mass[1] = massCenter;
            massData[0] = mass;
            Object[] shapeMass = massData[0];
            if (spec.density == 0.0F) {
                ((float[]) shapeMass[0])[0] = 0.0F;
                clearVector((float[]) shapeMass[1]);
                ((float[]) shapeMass[0])[1] = 0.0F;
            }
            // State 1 is a box; any other state adds no mass.
            switch (spec.state) {
                case 1: {
                    BoxSpec box = (BoxSpec) spec;
                    ((float[]) shapeMass[0])[0] = 4.0F * spec.density * box.halfExtents[0] * box.halfExtents[1];
                    clearVector((float[]) shapeMass[1]);
                    ((float[]) shapeMass[0])[1] = ((float[]) shapeMass[0])[0] / 3.0F * dot(box.halfExtents, box.halfExtents);
                    break;
                }
                default:
                    ((float[]) shapeMass[0])[0] = 0.0F;
                    clearVector((float[]) shapeMass[1]);
                    ((float[]) shapeMass[0])[1] = 0.0F;
                    break;
            }
            ((float[]) body[5])[2] = ((float[]) body[5])[2] + ((float[]) shapeMass[0])[0];
            // The local centre of mass sums each shape's offset weighted by its mass, and is
            // divided by the total mass below.
            addInPlace((float[]) body[11], scaleInPlace(addInPlace(copyVector(spec.localPosition), (float[]) shapeMass[1]), ((float[]) shapeMass[0])[0]));
            ((int[]) body[3])[1] = ((int[]) body[3])[1] + 1;
        }
        // With mass, the body's position moves to its centre of mass; without mass, the body
        // becomes static (bit 1).
        if (((float[]) body[5])[2] > 0.0F) {
            scaleInPlace((float[]) body[11], 1.0F / ((float[]) body[5])[2]);
            addInPlace((float[]) body[8], ((Rotation) body[2]).multiply((float[]) body[11]));
        } else {
            ((int[]) body[3])[0] |= 1;
        }
        ((float[]) body[5])[4] = 0.0F;
        // Inertia about the centre of mass adds mass × distance² for each shape's offset.
        for (int i = 0; i < ((int[]) body[3])[1]; i++) {
            ShapeSpec shapeSpec = ((ShapeSpec[]) def[1])[i];
            Object[] shapeMass = massData[i];
            ((float[]) body[5])[4] = ((float[]) body[5])[4] + ((float[]) shapeMass[0])[1];
            float[] offset = subtractInPlace(addInPlace(copyVector(shapeSpec.localPosition), (float[]) shapeMass[1]), (float[]) body[11]);
            ((float[]) body[5])[4] = ((float[]) body[5])[4] + ((float[]) shapeMass[0])[0] * dot(offset, offset);
        }
        // Inverse mass and inverse inertia stay 0 for a static body, so neither gravity nor
        // impulses move it.
        if (((float[]) body[5])[2] > 0.0F) {
            ((float[]) body[5])[3] = 1.0F / ((float[]) body[5])[2];
        } else {
            ((float[]) body[5])[3] = 0.0F;
        }
        if (((float[]) body[5])[4] > 0.0F) {
            ((float[]) body[5])[5] = 1.0F / ((float[]) body[5])[4];
        } else {
            ((float[]) body[5])[4] = 0.0F;
            ((float[]) body[5])[5] = 0.0F;
        }
        // The starting velocity is the definition's velocity; the spin term is zero.
        body[9] = addVectors((float[]) def[3], crossScalar(0.0F, (float[]) body[11]));
        ((float[]) body[5])[1] = 0.0F;
        body[1] = null;
        body[6] = null;
        body[7] = null;
        body[4] = null;
        // Shapes are prepended, so body[4] holds the last shape created.
        for (int i = 0; i < ((int[]) body[3])[1]; i++) {
            Body2 shape = Body2.create(((ShapeSpec[]) def[1])[i], body, (float[]) body[11]);
            shape.next = (Body2) body[4];
            body[4] = shape;
        }
        ((float[]) body[5])[8] = 0.0F;
        // Bit 0x10 allows the body to sleep.
        if (((boolean[]) def[0])[0]) {
            ((int[]) body[3])[0] |= 0x10;
        }
        // Sleeping or static bodies start with no velocity.
        if ((((int[]) body[3])[0] & 8) > 0 || ((float[]) body[5])[3] == 0.0F) {
            clearVector((float[]) body[9]);
            ((float[]) body[5])[1] = 0.0F;
        }
        // Prepends the body to the world's body list, where body[6] links to the previous body and
        // body[7] to the next.
        body[6] = null;
        body[7] = worldData[6];
        if (worldData[6] != null) {
            ((Object[]) worldData[6])[6] = body;
        }
        worldData[6] = body;
        ((int[]) worldData[1])[0] = ((int[]) worldData[1])[0] + 1;
        return body;
    }

    /**
     * Holder slots: [0] one boolean, [1] two ints.
     */
    public static void initCounters(Object[] holder) {
        holder[0] = new boolean[1];
        holder[1] = new int[2];
    }

    /**
     * Bounds keep copies, so later changes to lower or upper do not move them.
     */
    private static void setBounds(Object[] bounds, float[] lower, float[] upper) {
        bounds[0] = copyVector(lower);
        bounds[1] = copyVector(upper);
    }

    public static void copyBounds(Object[] bounds, Object[] source) {
        setBounds(bounds, copyVector((float[]) source[0]), copyVector((float[]) source[1]));
    }

    public static void initBounds(Object[] bounds) {
        float[] lower = new float[2];
        setVector(lower, 0.0F, 0.0F);
        bounds[0] = lower;
        float[] upper = new float[2];
        setVector(upper, 0.0F, 0.0F);
        bounds[1] = upper;
    }

    /**
     * Pooled bounds use ring vectors and are overwritten after about 1000 more pool calls.
     */
    public static void initBoundsPooled(Object[] bounds) {
        bounds[0] = obtainVector();
        bounds[1] = obtainVector();
    }

    public static void clearTriple(int[] values) {
        values[0] = 0;
        values[1] = 0;
        values[2] = 0;
    }

    public static void copyTriple(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
    }

    public static final void assignTriple(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
    }

    /**
     * Tests bit 0 of the first value.
     */
    public static final boolean isLowBitClear(int[] values) {
        return (values[0] & 1) == 0;
    }

    public static final boolean isLowBitSet(int[] values) {
        return (values[0] & 1) == 1;
    }

    /**
     * Transform slots: [0] a rotation, [1] and [2] zero vectors.
     */
    public static void initTransform(Object[] transform) {
        transform[0] = new Rotation();
        float[] first = new float[2];
        setVector(first, 0.0F, 0.0F);
        transform[1] = first;
        float[] second = new float[2];
        setVector(second, 0.0F, 0.0F);
        transform[2] = second;
    }

    /**
     * Holder slots: [0] and [1] hold two ints each and [2] one int, all zero.
     */
    public static void initIntPairs(Object[] holder) {
        holder[2] = new int[1];
        holder[0] = new int[2];
        holder[1] = new int[2];
        int[] first = (int[]) holder[0];
        ((int[]) holder[0])[1] = 0;
        first[0] = 0;
        int[] second = (int[]) holder[1];
        ((int[]) holder[1])[1] = 0;
        second[0] = 0;
        ((int[]) holder[2])[0] = 0;
    }
}
