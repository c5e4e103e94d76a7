import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprite player all art is drawn with: Sprite on Animation.java sheets read from the packed archives, and
 * a font record made by Sprite's glyph loader for a system font.
 */
public class SpriteTest {
    /**
     * The archives are read through GameView's loader, and images need the emulator's device. The game loop is
     * then stopped, so that nothing else touches the shared statics.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Emu.start(Emu.JAD);
        GameMidlet.instance.destroyApp(true);
    }

    @Test
    public void sheetFromTheArchivePlaysAndDraws() throws Exception {
        // r2 #189: the star badge, 3 frames of 100 ms, a 12 x 12 box of 0xFFD000 around its anchor
        Sprite once = new Sprite(Sprite.loadFrame(131261), false);
        assertEquals(12, once.getWidth());
        assertEquals(300, once.getDuration());
        once.update(99);
        assertEquals(0, frame(once));
        once.update(1);
        assertEquals(1, frame(once));
        once.update(100);
        assertEquals(2, frame(once));
        assertFalse(once.isFinished());
        once.update(100);
        assertTrue(once.isFinished());
        assertEquals(2, frame(once)); // a finished sprite stays on its last frame

        Sprite looping = new Sprite(Sprite.loadFrame(131261), true);
        looping.update(100);
        looping.update(100);
        looping.update(100);
        assertEquals(0, frame(looping));
        assertFalse(looping.isFinished());

        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        once.draw(g, 10, 10);
        assertEquals(0xFFD000, pixel(image, 4, 4));
        assertEquals(0xFFD000, pixel(image, 15, 15));
        assertEquals(0, pixel(image, 3, 3));
        assertEquals(0, pixel(image, 16, 16));
    }

    @Test
    public void systemFontRecordMeasuresWhatItDraws() throws Exception {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Object[] plain = new Object[10];
        Sprite.loadGlyphs(plain, null, null, font, 0xFF0000, -1);
        Object[] outlined = new Object[10];
        Sprite.loadGlyphs(outlined, null, null, font, 0xFFFFFF, 0x0000FF);
        String text = "Gallery 19";
        assertEquals(font.stringWidth(text), Sprite.getStringWidth(plain, text));
        assertEquals(font.getHeight(), Sprite.getFontHeight(plain));
        assertEquals(font.stringWidth(text) + 2, Sprite.getStringWidth(outlined, text));
        assertEquals(font.getHeight() + 2, Sprite.getFontHeight(outlined));

        for (Object[] record : new Object[][] {plain, outlined}) {
            int w = Sprite.getStringWidth(record, text);
            int h = Sprite.getFontHeight(record);
            Image image = Image.createImage(w + 20, h + 20);
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, w + 20, h + 20);
            Sprite.drawString(record, g, text, 10, 10, Graphics.TOP | Graphics.LEFT);
            int inside = 0;
            for (int y = 0; y < h + 20; y++) {
                for (int x = 0; x < w + 20; x++) {
                    if (pixel(image, x, y) != 0) {
                        assertTrue("drawn outside the measured box at " + x + "," + y, x >= 10 && x < 10 + w && y >= 10 && y < 10 + h);
                        inside++;
                    }
                }
            }
            assertTrue(inside > 20);
        }
    }

    private static int frame(Sprite sprite) throws Exception {
        return (Integer) Emu.get(sprite, "frameIndex");
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }
}
