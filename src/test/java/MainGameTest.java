import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main game (mode 0), through the program's own flow: main menu -> chapter map 46 ->
 * stage map 47 -> level 41 (MapScreen); stage 1 is won with the cursor keys and 5, stage 2 (LEVEL_F)
 * is lost with a tap on the wrong pillar, retried from the failed menu 23 and won with a tap on the
 * right one; the pause menu 21 opens and returns; the unlocked stage and the stars are loaded back
 * at the next start.
 */
public class MainGameTest {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static GameScene screen() {
        return GameView.currentScreen;
    }

    /** Waits for node 41 with the round of chapter 1, the given stage, in play (phase 2). */
    static void waitPlay(int stage) throws Exception {
        Emu.waitFor("stage " + stage + " in play", () -> {
            boolean shown = Emu.node() == 41 && GameView.currentScreen.selectedIndex == 10 + stage;
            if (shown && GameScene.globalState == 1) {
                Emu.key('5'); // skips the intro
            }
            return shown && GameScene.globalState == 2;
        }, 20000);
    }

    /** A tap on the world point (x, y) (14 px per unit, y upward) of the screen on show. */
    static void tapWorld(float x, float y) throws Exception {
        Emu.tap(Math.round(x * 14) - GameScene.cameraX + GameScene.viewOffsetX,
                Math.round(-y * 14) - GameScene.cameraY + GameScene.targetY);
    }

    static int cursorY() throws Exception {
        return (Integer) Emu.get(screen(), "cameraY"); // MapScreen's cursor, px above the ground
    }

    static void waitResult(boolean won) throws Exception {
        Emu.waitFor("round over", () -> GameScene.globalState == 3, 20000);
        assertEquals(won, GameScene.stageCleared);
    }

    @Test
    public void winsLosesRetriesUnlocksAndKeepsItOverARestart() throws Exception {
        Emu.start(Emu.FULL);
        Emu.toMainMenu();
        Emu.toFirstStage();

        // stage 1: the cursor goes down onto the block (world y 2..4) with 8, and 5 breaks it
        waitPlay(1);
        for (int n = 0; n < 40 && (cursorY() < -4 * 14 || cursorY() > -2 * 14); n++) {
            Emu.key(cursorY() < -4 * 14 ? '8' : '2');
        }
        Emu.key('5');
        waitResult(true);
        assertEquals(1, GameScene.timer);
        Emu.waitFor("continue", () -> (Integer) Emu.get(null, GameView.class, "leftSoftKey") == 15, 20000);
        assertEquals(500, Emu.get(null, GameScene.class, "beamTime")); // the result's beam ran its course
        Emu.key(SOFT_LEFT); // continue: condition 62 unlocks stage 2, condition 64 plays it
        waitPlay(2);
        assertEquals(3, GameView.stars[0][0]); // saved as the result closed; chapter 1 has no intro stage
        assertEquals(2, GameView.maxStage);

        // pause menu (soft key 9) and back: the round keeps its soft keys
        Emu.key(SOFT_RIGHT);
        Emu.waitNode(21, 20000);
        Emu.key('5'); // resume
        Emu.waitNode(41, 20000);
        Emu.waitFor("soft keys", () -> (Integer) Emu.get(null, GameView.class, "rightSoftKey") == 9, 5000);

        // stage 2: breaking the right pillar drops the hero into the water
        tapWorld(18, 2);
        waitResult(false);
        Emu.waitNode(23, 20000); // stage failed
        assertEquals(0, GameView.stars[0][1]);
        Emu.key('5'); // retry
        waitPlay(2);
        tapWorld(5, 5); // the spare block: a second tap costs a star
        tapWorld(14, 3); // the left pillar
        waitResult(true);
        assertEquals(2, Emu.get(screen(), "grade"));
        Emu.waitFor("retry key", () -> (Integer) Emu.get(null, GameView.class, "rightSoftKey") == 23, 20000);
        Emu.key(SOFT_RIGHT); // retry the won round
        Emu.waitFor("replay", () -> GameScene.globalState != 3, 20000);
        waitPlay(2);
        tapWorld(14, 3);
        waitResult(true);
        Emu.waitFor("continue", () -> (Integer) Emu.get(null, GameView.class, "leftSoftKey") == 15, 20000);
        Emu.key(SOFT_LEFT);
        waitPlay(3);
        assertEquals(3, GameView.stars[0][1]);
        assertEquals(3, GameView.maxStage);

        // a restart: a phone starts a new VM, so the progress statics begin at their defaults
        Emu.stop();
        GameView.stars = new byte[10][12];
        GameView.maxStage = 1;
        Emu.start(Emu.FULL);
        Emu.toMainMenu();
        assertEquals(3, GameView.maxStage);
        assertEquals(3, GameView.stars[0][0]);
        assertEquals(3, GameView.stars[0][1]);
    }
}
