import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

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
    static MapScreen play() throws Exception {
        return play(null);
    }

    /** As play(), with the given level bytes in place of the stage's (r1.txt gives the format). */
    static MapScreen play(byte[] level) throws Exception {
        GameView.chapter = 1;
        GameView.stage = 1;
        GameView.resetStats();
        MapScreen screen = new MapScreen();
        screen.onResume();
        for (int i = 0; i < screen.getStageCount(); i++) {
            screen.updateStage(i); // its step 9 is loadLevel: the level bytes
        }
        if (level != null) {
            Field data = MapScreen.class.getDeclaredField("levelData");
            data.setAccessible(true);
            data.set(screen, level);
        }
        for (int i = 0; i < 20 && GameScene.globalState != 2; i++) {
            screen.update(60); // phase 0 builds the world from the bytes
            if (GameScene.globalState == 1) {
                screen.handleKey('5', 0); // skips the intro
            }
        }
        assertEquals(2, GameScene.globalState);
        return screen;
    }

    static void step(MapScreen screen, int updates) {
        for (int i = 0; i < updates && GameScene.globalState == 2; i++) {
            screen.update(50); // one world step of 1/30 s per update
        }
    }

    @Test
    public void oneTapOnTheBlockWinsAndWithoutItNothingIsDecided() throws Exception {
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

    /**
     * A splitting block two cells high (type 6, subtype 5: 2 x 2 cells of 2 x 2 units) on the
     * platform, the hero on top: one tap splits it into four one-cell pieces in two rows.
     */
    @Test
    public void aTwoRowSplittingBlockBreaksIntoItsFourCells() throws Exception {
        MapScreen screen = play(new byte[] {3, 0, 20, 1, 2, 0, 2, 16, 6, 5, 0, 3, 14, 0, 0, 0, 5});
        screen.handlePointer(4 * 14 - GameScene.cameraX + GameScene.viewOffsetX,
                -4 * 14 - GameScene.cameraY + GameScene.targetY, 0);
        int[][] info = (int[][]) Emu.get(null, MapScreen.class, "entityInfo");
        Object[][] bodies = (Object[][]) Emu.get(screen, "entityBodies");
        int[] order = (int[]) Emu.get(screen, "entityOrder");
        Set<String> centres = new TreeSet<String>();
        for (int n = 0; n < (Integer) Emu.get(screen, "entityCount"); n++) {
            if (info[order[n]][2] == 6) {
                float[] centre = ((BoxShape) bodies[order[n]][4]).position;
                centres.add(Math.round(centre[0]) + "," + Math.round(centre[1]));
            }
        }
        assertEquals("[3,3, 3,5, 5,3, 5,5]", centres.toString());
    }
}
