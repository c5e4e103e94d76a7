import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Challenge mode (mode 2): a level chosen on PuzzleBoard's grid (scene 50) is played by
 * ListScreen (scene 51) to a win; its cleared mark is saved with "gamedata" and loaded at the next
 * start.
 */
public class ChallengeTest {
    @Test
    public void wonLevelIsMarkedAndTheMarkIsKeptOverARestart() throws Exception {
        Emu.start(Emu.FULL);
        Emu.toMainMenu();
        openGrid();
        Emu.key('5'); // level 1 while chapter 1 is not finished: the locked dialog (condition 75)
        Emu.waitNode(25, 20000);
        Emu.stop();
        // Challenge levels 1-10 open with chapter 2 of the main game: the player has finished
        // chapter 1 there (the main game, not replayed here).
        Emu.saveChapter(2);
        Emu.start(Emu.FULL);
        Emu.toMainMenu();
        openGrid();
        Emu.key('6'); // level 2
        Emu.key('4'); // level 1
        assertEquals(0, PuzzleBoard.currentLevel);
        Emu.key('5');
        Emu.waitNode(51, 20000);
        ListScreen game = (ListScreen) GameView.currentScreen;
        Emu.waitFor("play", () -> game.globalState == 2, 10000);
        assertEquals(30, game.roundTime); // the level's last byte: seconds to play
        // The cursor starts above the hero: hold 8 until it is on the block under the hero, break it.
        GameView view = (GameView) Emu.get(null, GameView.class, "instance");
        view.keyPressed('8');
        Emu.waitFor("cursor on the block", () -> (Integer) Emu.get(game, "cameraY2") >= 90, 5000);
        view.keyReleased('8');
        Emu.key('5');
        Emu.waitFor("won", () -> game.globalState == 3 && GameScene.stageCleared, 10000);
        Emu.key('5');
        Emu.waitNode(50, 10000);
        assertTrue(PuzzleBoard.marked[0]);
        Emu.key(-7); // back to the main menu, which saves the progress
        Emu.waitNode(0, 20000);

        Emu.stop();
        PuzzleBoard.clearMarks(); // a new launch is a fresh VM
        GameView.maxChapter = 1;
        Emu.start(Emu.FULL);
        Emu.toMainMenu();
        assertTrue(PuzzleBoard.marked[0]);
        assertEquals(2, GameView.maxChapter);
    }

    private static void openGrid() throws Exception {
        Emu.select(5); // Challenge: command 4 (mode 2) -> grid
        Emu.key('5');
        Emu.waitNode(50, 20000);
    }
}
