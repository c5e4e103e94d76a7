import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Options, reset progress, asks first; yes clears the progress and its record. */
public class ResetTest {
    @Test
    public void resetProgressAsksAndClears() throws Exception {
        Emu.start(Emu.JAD);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); // saved by an earlier run:
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[4]);
        out.writeInt(3); // chapter
        out.writeInt(3); // newest chapter
        out.writeInt(1); // stage
        out.writeInt(5); // newest stage
        GameView.writeRecordStore("gamedata", bytes.toByteArray(), 1);
        Emu.stop();
        Emu.start(Emu.JAD);
        Emu.toMainMenu();
        assertEquals(3, GameView.maxChapter);
        Emu.select(8); // Options
        Emu.key('5');
        Emu.waitNode(4, 20000);
        Emu.select(4); // Reset progress
        Emu.key('5');
        Emu.waitNode(5, 20000); // "Delete all progress?"
        Emu.select(1); // No
        Emu.key('5');
        Emu.waitNode(4, 20000);
        assertEquals(3, GameView.maxChapter);
        Emu.key('5');
        Emu.waitNode(5, 20000);
        Emu.select(0); // Yes
        Emu.key('5');
        Emu.waitNode(4, 20000);
        assertEquals(1, GameView.maxChapter);
        assertEquals(1, GameView.maxStage);
        assertNull(GameView.readRecordStore("gamedata"));
    }
}
