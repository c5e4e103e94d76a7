import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Won levels unlock a gallery cell by GameView's rules (6 broken blocks: cell 19), the
 * "unlocked" notice (node 19) names it, and the gallery (node 48) shows it in its details (node 18)
 * while a cell not earned stays locked.
 */
public class GalleryTest {
    @Test
    public void wonLevelsUnlockACellShownInTheGallery() throws Exception {
        Emu.start(Emu.JAD);
        Emu.toMainMenu();
        Emu.toFirstStage();
        // Won levels of chapter 1 follow one another until a cell is earned.
        long end = System.currentTimeMillis() + 120000;
        while (Emu.node() != 19) {
            assertTrue("no cell earned", System.currentTimeMillis() < end);
            if (Emu.node() == 41 && !Emu.busy()) {
                if (GameScene.globalState == 1 || GameScene.globalState == 3) {
                    Emu.key('5'); // skip the stage preview / the result: next
                } else if (GameScene.globalState == 2) {
                    tapLeftmostBlock();
                    Thread.sleep(400);
                }
            }
            Thread.sleep(50);
        }
        enter(19);
        assertEquals(19, ((int[]) Emu.gameState()[2])[10]);
        assertTrue(GridMenu.cellEnabled[19]);
        assertFalse(GridMenu.cellEnabled[0]);
        assertDialogShows(GameView.getString(146) + ": " + GameView.getString(176), GridMenu.cellIcons[19]);
        Emu.key(-6);
        // back to the main menu: next level, pause menu, quit, stage map, chapter map
        Emu.waitFor("next level", () -> Emu.node() == 41 && GameScene.globalState == 2, 20000);
        Emu.key(-7); // Menu
        enter(21);
        Emu.select(3); // quit
        Emu.key('5');
        enter(47);
        Emu.key(-7);
        enter(46);
        Emu.key(-7);
        enter(0);
        Emu.select(6); // achievements
        Emu.key('5');
        enter(48);
        Emu.key('5'); // cell 0: not earned
        enter(18);
        assertDialogShows(GameView.getString(157), GridMenu.emptyCell);
        Emu.key(-6);
        enter(48);
        for (int i = 0; i < 3; i++) {
            Emu.key('8');
        }
        int cellW = ((Sprite) Emu.get(null, GridMenu.class, "cellFrame")).getWidth();
        for (int i = 0; i < 4; i++) { // a tap right of the cursor moves it one cell right
            Emu.tap(cursor("cursorX") + cellW / 2 + 2, cursor("cursorY"));
        }
        assertEquals(19, GridMenu.selectedIndex);
        Emu.tap(cursor("cursorX"), cursor("cursorY")); // a tap on the cursor opens the details
        enter(18);
        assertDialogShows(GameView.getString(176), GridMenu.cellIcons[19]);
        Emu.key(-6);
        enter(48);
        assertEquals(19, GridMenu.selectedIndex);
        Emu.key(-7);
        enter(0);
        assertNull(GameView.readRecordStore("gamedata")); // the trial build writes no progress
    }

    /** The dialog's sprite and text, and all of it fits without scrolling. */
    private static void assertDialogShows(String text, Sprite icon) throws Exception {
        Object[] dialog = (Object[]) Emu.gameState()[5];
        assertSame(icon, Emu.gameState()[10]);
        assertEquals(text, ((String[][]) dialog[16])[1][0]);
        assertTrue("dialog scrolls", ((int[]) dialog[15])[2] <= ((int[]) dialog[15])[40]);
    }

    /** Chapter 1's levels are won by breaking their leftmost plain block (type 2). */
    private static void tapLeftmostBlock() throws Exception {
        MapScreen map = (MapScreen) GameView.currentScreen;
        int[] order = (int[]) Emu.get(map, "entityOrder");
        int[][] info = (int[][]) Emu.get(null, MapScreen.class, "entityInfo");
        Object[][] bodies = (Object[][]) Emu.get(map, "entityBodies");
        float[] block = null;
        for (int n = 0; n < (Integer) Emu.get(map, "entityCount"); n++) {
            float[] p = ((Body2) bodies[order[n]][4]).position;
            if (info[order[n]][2] == 2 && (block == null || p[0] < block[0])) {
                block = p;
            }
        }
        if (block != null) { // world units are 14 px, y upward
            Emu.tap(Math.round(block[0] * 14) - GameScene.cameraX + GameScene.viewOffsetX,
                    Math.round(-block[1] * 14) - GameScene.cameraY + GameScene.targetY);
        }
    }

    private static int cursor(String name) throws Exception {
        Emu.waitFor("paint", () -> (Integer) Emu.get(null, GridMenu.class, name) != 0, 2000);
        return (Integer) Emu.get(null, GridMenu.class, name);
    }

    private static void enter(int node) throws Exception {
        Emu.waitNode(node, 20000);
        Thread.sleep(400);
    }
}
