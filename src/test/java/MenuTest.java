import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu library the game's screens rest on: a menu built with GameScene's menu library, its selection moved by key and by tap, and
 * the chosen item's id read back from updateMenu.
 */
public class MenuTest {
    /**
     * The library's fonts and scroll arrows are set by the MIDlet's boot loader, its row bars by
     * the first scene's assets. The game loop is
     * then stopped, so that nothing else touches the shared statics.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Emu.start(Emu.JAD);
        Emu.waitNode(33, 20000); // the splash's asset group holds the row bars
        GameMidlet.instance.destroyApp(true);
    }

    @Test
    public void keysAndTapsChooseAnItem() throws Exception {
        Object[] menu = new Object[32];
        GameScene.initState(menu);
        GameScene.initMenu(menu, 0, 3, 1); // a row list of 3 items, centred
        GameScene.setMenuItem(menu, 0, 0, "Play", (Image[]) null, 10);
        GameScene.setMenuItem(menu, 1, 0, "Options", (Image[]) null, 20);
        GameScene.setMenuItem(menu, 2, 0, "Exit", (Image[]) null, 30);
        GameScene.setMenuPosition(menu, 60, 10, 240, 200);
        GameScene.paintMenu(menu, Image.createImage(320, 220).getGraphics());
        assertEquals(0, selection(menu));

        GameScene.menuKey(menu, '8', 0);
        assertEquals(1, selection(menu));
        GameScene.menuKey(menu, '5', 0);
        assertArrayEquals(new int[] {1, 20}, GameScene.updateMenu(menu, 20));
        assertNull(GameScene.updateMenu(menu, 20)); // a result is read once

        // a tap on another row selects it; a tap on the selected row chooses it
        int x = 60 + ((int[]) menu[15])[37] + ((int[]) menu[15])[39] / 2;
        int y = 10 + ((int[]) menu[15])[38] + ((int[]) menu[3])[2 * 4 + 1] - ((int[]) menu[15])[0] + 4;
        GameScene.menuPointer(menu, x, y, 0);
        assertEquals(2, selection(menu));
        assertNull(GameScene.updateMenu(menu, 20));
        // the selected row's bar is drawn under that row, wherever the menu stands on the screen
        Image screen = Image.createImage(320, 220);
        GameScene.paintMenu(menu, screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x + 95, y + 4, 1, 1); // right of the label, inside the 200 px bar
        assertEquals(0xffd040, pixel[0] & 0xffffff);
        GameScene.menuPointer(menu, x, y, 0);
        assertArrayEquals(new int[] {1, 30}, GameScene.updateMenu(menu, 20));
    }

    private static int selection(Object[] menu) {
        return ((int[]) menu[15])[42];
    }
}
