import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat: with DCHOC-16, 3-6-7-2-3-6-0 on the main menu, then * in a level wins it. */
public class CheatTest {
    @Test
    public void codeOnTheMainMenuThenStarWinsTheLevel() throws Exception {
        Emu.start("src/main/jad/DCDorado-cheat.jad");
        Emu.toMainMenu();
        for (char digit : "3672360".toCharArray()) {
            Emu.key(digit);
        }
        assertNotNull(Emu.gameState()[4]); // the notice: all unlocked, nothing saved
        assertTrue(GridMenu.cellEnabled[29]);
        Emu.waitFor("notice closes after 2 s", () -> Emu.gameState()[4] == null, 5000);
        Emu.toFirstStage();
        Emu.waitFor("play", () -> GameScene.globalState == 2, 20000);
        Emu.key('*');
        Emu.waitFor("won", () -> GameScene.stageCleared, 10000);
        Emu.waitFor("Next", () -> (Integer) Emu.get(null, GameView.class, "leftSoftKey") == 15, 20000);
        Emu.key(-6);
        Emu.waitFor("stage 2 open", () -> GameView.maxStage == 2, 20000);
    }
}
