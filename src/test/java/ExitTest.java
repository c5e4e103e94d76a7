import org.junit.Test;

/** Exit on the main menu ends the MIDlet through the loop's destroyed path. */
public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        Emu.start(Emu.JAD);
        Emu.toMainMenu();
        Emu.key(-7); // Exit
        Emu.waitFor("the MIDlet to end", Emu::closed, 10000);
    }
}
