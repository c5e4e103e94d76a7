import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** "More games" pages from DCHOC-5 (here a game's link and a "nolink" entry). */
public class LinksTest {
    @Test
    public void pagesOpenALinkAndShowTheNoLinkAndFailurePages() throws Exception {
        Emu.start("src/test/resources/links.jad");
        Emu.toMainMenu();
        Emu.select(1); // More games (first visit)
        Emu.key('5');
        Emu.waitNode(37, 20000);
        Emu.waitFor("a page", () -> AdBanner.currentMenu != null, 5000);
        Emu.key('6');
        Emu.key('6'); // the arrows wrap: page 2, then page 1 again
        Emu.key(-6); // Open
        Emu.waitNode(0, 20000);
        assertEquals("http://localhost:8080/games?id=1&aid=4&clk=0&car=emu&lng=en", Emu.requests.get(0));
        assertEquals(10, ((int[]) ((Object[]) Emu.flow()[11])[15])[42]); // More games (after a visit)

        Emu.key('5');
        Emu.waitNode(37, 20000);
        Emu.waitFor("a page", () -> AdBanner.currentMenu != null, 5000);
        Emu.key('6'); // the "nolink" entry
        Emu.key(-6);
        Emu.waitFor("nolink page", () -> AdBanner.shownPage == -2, 5000);
        Emu.key(-6); // OK: back to its page
        Emu.waitFor("page 2", () -> AdBanner.shownPage == 1, 5000);

        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        throw new ConnectionNotFoundException(); // a phone that cannot open it
                    }
                    return method.invoke(host, args);
                }));
        try {
            Emu.key('4');
            Emu.key(-6);
            Emu.waitFor("failure page", () -> AdBanner.shownPage == -1, 5000);
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
        Emu.key(-6); // OK leaves the pages
        Emu.waitNode(0, 20000);
        assertEquals(1, Emu.requests.size());
    }
}
