import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The chapter intro puzzle (GameScreen and the tile board at the end of Sprite.java) of
 * chapters 2 to 9.
 */
public class IntroPuzzleTest {
    /**
     * Starts over a saved "gamedata" record with chapter 2 open (as after winning chapter 1), goes
     * from the main menu to stage 1 of chapter 2, skips the intro banner and waits for live play
     * on its board (r1 #114).
     */
    private static int[] openChapter2Intro() throws Exception {
        // chapter map (at chapter 2), stage map (at the intro), chapter 2 notice, story page
        playNewestChapter(2, new int[] {46, 47, 22, 20});
        assertTrue(GameView.currentScreen instanceof GameScreen);
        Emu.waitFor("chapter banner", () -> GameScreen.phase == 1, 20000);
        Emu.key('5'); // skips the banner and the pointer to the board's reveal
        Emu.waitFor("live play", () -> GameScreen.phase == 6, 10000);
        return (int[]) ((Object[]) Emu.get(GameView.currentScreen, "gameData"))[4];
    }

    /**
     * Starts over a saved "gamedata" record with the chapter open and goes from the main menu
     * through the given nodes (5 on each) to its first stage, node 41.
     */
    private static void playNewestChapter(int chapter, int[] nodes) throws Exception {
        Emu.start(Emu.JAD);
        Emu.waitNode(33, 20000);
        Emu.saveChapter(chapter);
        Emu.stop();

        Emu.start(Emu.JAD);
        Emu.toMainMenu();
        Emu.select(4); // play
        Emu.key('5');
        for (int next : nodes) {
            Emu.waitNode(next, 20000);
            Emu.key('5');
        }
        Emu.waitNode(41, 20000);
    }

    @Test
    public void chapter2BoardPlayedWithKeysToAWin() throws Exception {
        int[] board = openChapter2Intro();
        int perfect = (Integer) Emu.get(null, GameView.class, "perfectCount");
        assertEquals(2, board[26]); // cursor on cells (2,4)-(3,4); the move is (0,4)<->(1,4)
        Emu.key('4');
        Emu.key('4');
        Emu.key('5');
        Emu.waitFor("puzzle solved banner", () -> GameScreen.phase == 16, 10000);
        assertTrue(GameScene.stageCleared);
        Emu.key('5'); // skips the rest of the ending
        // the screen ends after the banner and the closing animation; the flow records the win
        Emu.waitFor("the flow after the intro", () -> Emu.node() != 41 && !Emu.busy(), 20000);
        assertEquals(2, GameView.maxStage);
        assertEquals(perfect + 1, Emu.get(null, GameView.class, "perfectCount"));
    }

    @Test
    public void boardLeftAloneTimesOutToALoss() throws Exception {
        int[] board = openChapter2Intro();
        board[2] = 300; // the clock's last 300 ms of 60 s
        Emu.waitFor("time-up banner", () -> GameScreen.phase == 9, 5000);
        assertFalse(GameScene.stageCleared);
        Emu.waitNode(23, 30000); // stage failed menu
        assertEquals(1, GameView.maxStage);
    }

    /** Chapter 10 has no intro puzzle: its only stage is a level (MapScreen). */
    @Test
    public void chapter10OnlyStageIsALevel() throws Exception {
        // chapter map (at chapter 10), stage map (at its one stage), story page
        playNewestChapter(10, new int[] {46, 47, 20});
        assertTrue(GameView.currentScreen instanceof MapScreen);
    }
}
