import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trial gate of a JAD with 2 s of play and 1 launch (the shipped JAD has 600 s, 20). */
public class TrialTest {
    static final String JAD = "src/test/resources/trial-short.jad";

    @Test
    public void playTimeEndsTheTrialAndTheLaunchLimitKeepsTheGateShut() throws Exception {
        Emu.start(JAD);
        Emu.toMainMenu();
        Emu.toFirstStage();
        Emu.waitNode(43, 10000); // 2 s into the level: the trial has ended
        TrialMenu ended = GameView.getMenuState();
        Emu.waitFor("trial end screen", () -> ended.items != null, 5000);
        Emu.key(-6); // Buy

        Emu.waitFor("buy link and exit", () -> Emu.closed() && Emu.requests.contains("http://localhost:8080/buy"), 10000);
        Emu.requests.clear();

        Emu.start(JAD); // launch 2 of 1
        Emu.waitNode(34, 20000);
        Emu.key('5');
        Emu.waitNode(38, 20000);
        TrialMenu trial = GameView.getMenuState();
        assertEquals(1, trial.state); // the "trial has ended" screen: Buy or Exit only
        Emu.waitFor("gate screen", () -> trial.items != null, 5000);
        Emu.key(-7); // Exit
        Emu.waitFor("exit", Emu::closed, 10000);
        assertEquals(38, Emu.node());
        assertTrue(Emu.requests.isEmpty());
        assertEquals(2, GameView.readRecordStore("pc")[0]);
    }
}
