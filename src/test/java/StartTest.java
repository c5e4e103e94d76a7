import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program starts in its host and its flow engine reaches the main menu. */
public class StartTest {
    @Test
    public void bootsThroughLanguageListAndTrialGateToMainMenu() throws Exception {
        Emu.start(Emu.JAD);
        Emu.waitNode(33, 20000); // splash and logo pass by themselves: the game clock runs
        Emu.waitNode(34, 20000);
        Emu.waitNode(8, 20000); // first start: language list
        Emu.key('5');
        Emu.waitNode(38, 20000); // trial gate, launch 1 of the JAD's 20
        TrialMenu trial = GameView.getMenuState();
        Emu.waitFor("gate screen", () -> trial.items != null, 5000);
        assertTrue(String.join(" ", ((String[][]) trial.items[16])[1]).endsWith("Plays left: 20"));
        Emu.key(-6);
        Emu.waitNode(0, 20000); // main menu
        assertTrue(trial.exitPending); // the play-time clock runs, up to the JAD's 600 s
        assertEquals(600000, trial.timeout);
        assertEquals(1, GameView.readRecordStore("pc")[0]);
        for (char digit : "3672360".toCharArray()) { // the cheat code, which needs DCHOC-16
            Emu.key(digit);
        }
        assertNull(Emu.gameState()[4]); // no notice
        assertFalse(GridMenu.cellEnabled[29]);
    }
}
