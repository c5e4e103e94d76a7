import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: won levels unlock a gallery cell by GameView's rules (6 broken blocks: cell 19), the
 * "unlocked" notice (node 19) names it, and the gallery (node 48) shows it in its details (node 18)
 * while a cell not earned stays locked.
 */
public class GalleryTest {
    @Test
    public void wonLevelsUnlockACellShownInTheGallery() throws Exception {
        Emu.start(Emu.JAD);
        Emu.toMainMenu();
        Emu.toFirstStage();
        // Chapter 1's levels: the plain block under the hero is at the screen centre; breaking it
        // drops the hero onto the platform. Won levels follow one another until a cell is earned.
        for (int results = 0; Emu.node() != 19 && results < 8; Thread.sleep(50)) {
            if (Emu.node() == 41 && !Emu.busy()) {
                if (GameScene.globalState == 1) {
                    Emu.key('5'); // skip the stage preview
                } else if (GameScene.globalState == 2) {
                    Emu.tap(160, 146);
                    Thread.sleep(400);
                } else if (GameScene.globalState == 3) {
                    Emu.key('5'); // result: next
                    results++;
                }
            }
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
    }

    /** The dialog's sprite and text, and all of it fits without scrolling. */
    private static void assertDialogShows(String text, Sprite icon) throws Exception {
        Object[] dialog = (Object[]) Emu.gameState()[5];
        assertSame(icon, Emu.gameState()[10]);
        assertEquals(text, ((String[][]) dialog[16])[1][0]);
        assertTrue("dialog scrolls", ((int[]) dialog[15])[2] <= ((int[]) dialog[15])[40]);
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
