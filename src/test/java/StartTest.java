import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the program starts in its host and its flow engine reaches the first screens. */
public class StartTest {
    @Test
    public void bootsThroughSplashAndLogo() throws Exception {
        Emu.start(Emu.JAD);
        Emu.waitNode(33, 20000);
        Emu.key('5');
        Emu.waitNode(34, 20000);
        assertEquals(34, Emu.node());
    }
}
