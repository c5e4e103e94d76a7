import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Options: the volume slider and the language switch, saved and applied at the next start. */
public class OptionsTest {
    @Test
    public void volumeAndLanguageAreSavedAndAppliedAtTheNextStart() throws Exception {
        Emu.start(Emu.JAD);
        Emu.toMainMenu();
        Emu.select(8); // Options
        Emu.key('5');
        Emu.waitNode(4, 20000);
        Emu.key('6'); // the volume slider (selected first): 0 -> 1
        Emu.waitFor("volume 1", () -> volume().getInt(null) == 1, 20000);
        Emu.select(3); // Language
        Emu.key('5');
        Emu.waitNode(9, 20000);
        Emu.key('8'); // Deutsch
        Emu.key('5');
        Emu.waitNode(4, 20000);
        assertEquals("Zurück", Emu.get(null, GameView.class, "rightSoftKeyText"));
        Emu.key(-7); // back to the main menu, which saves the settings
        Emu.waitNode(0, 20000);

        Emu.stop();
        volume().setInt(null, 0); // a new launch starts silent, as a fresh VM does
        Emu.start(Emu.JAD);
        Emu.waitNode(38, 30000); // no language list: the saved language is taken
        assertEquals("Optionen", GameView.getString(15));
        assertEquals(1, volume().getInt(null));
    }

    static Field volume() throws Exception {
        Field f = GameView.class.getDeclaredField("volume");
        f.setAccessible(true);
        return f;
    }
}
