import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu's story item opens the story pages (node 49): text is revealed letter by
 * letter, 5 turns the page, 5 on the last of the 5 pages returns to the main menu, and a tap on the
 * Skip soft key leaves at once.
 */
public class StoryTest {
    @Test
    public void pagesTurnToTheEndAndSkipLeaves() throws Exception {
        Emu.start(Emu.JAD);
        Emu.toMainMenu();
        Emu.select(7); // story
        Emu.key('5');
        Emu.waitNode(49, 20000);
        for (int page = 0; page < 5; page++) {
            final int shown = page;
            Emu.waitFor("page " + page, () -> (Integer) Emu.get(null, GameScene.class, "storyPage") == shown, 5000);
            Emu.waitFor("text of page " + page, () -> ((int[]) Emu.get(null, GameScene.class, "revealedChars"))[0] > 3, 5000);
            Emu.key('5');
        }
        Emu.waitNode(0, 20000);
        Emu.key('5');
        Emu.waitNode(49, 20000);
        Emu.waitFor("text", () -> ((int[]) Emu.get(null, GameScene.class, "revealedChars"))[0] > 0, 5000);
        assertEquals(0, Emu.get(null, GameScene.class, "storyPage"));
        Emu.tap(GameView.getScreenWidth() - 10, GameView.getContentHeight() + 8); // right soft key: Skip
        Emu.waitNode(0, 20000);
    }
}
