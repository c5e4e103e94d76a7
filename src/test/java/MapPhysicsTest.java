import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rigid-body world a stage rests on: chapter 1 stage 1 (hero on one plain block on the platform) read by MapScreen's own
 * loading code, its world stepped by the round update; one tap through MapScreen's pointer handling
 * breaks the block and the hero settles on the platform.
 */
public class MapPhysicsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.start(Emu.JAD); // resources and screen size; the flow stays on its splash
        Emu.waitNode(33, 20000);
    }

    /** Builds the screen as command 12 and node 41 do, and runs it into the play phase. */
    static MapScreen play() {
        GameView.chapter = 1;
        GameView.stage = 1;
        GameView.resetStats();
        MapScreen screen = new MapScreen();
        screen.onResume();
        for (int i = 0; i < screen.getStageCount(); i++) {
            screen.updateStage(i); // its step 9 is loadLevel: the level bytes
        }
        for (int i = 0; i < 20 && GameScene.globalState != 2; i++) {
            screen.getLaneIndex(60); // phase 0 builds the world from the bytes
            if (GameScene.globalState == 1) {
                screen.handleKey('5', 0); // skips the intro
            }
        }
        assertEquals(2, GameScene.globalState);
        return screen;
    }

    static void step(MapScreen screen, int updates) {
        for (int i = 0; i < updates && GameScene.globalState == 2; i++) {
            screen.getLaneIndex(50); // one world step of 1/30 s per update
        }
    }

    @Test
    public void oneTapOnTheBlockWinsAndWithoutItNothingIsDecided() {
        MapScreen screen = play();
        step(screen, 150);
        assertEquals("undecided without a tap", 2, GameScene.globalState);

        screen = play();
        // the block's centre is world (3, 3); 14 px per unit, world y grows upward
        screen.handlePointer(3 * 14 - GameScene.cameraX + GameScene.viewOffsetX,
                -3 * 14 - GameScene.cameraY + GameScene.targetY, 0);
        assertEquals("taps", 1, GameScene.timer);
        step(screen, 150);
        assertEquals("round over", 3, GameScene.globalState);
        assertTrue("won", GameScene.stageCleared);
    }
}
