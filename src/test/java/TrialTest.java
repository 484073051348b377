/*
 * Starts the game as a trial with buy and upsell links set, and swaps the emulator for a proxy
 * that records each URL passed to platformRequest before handing the call on. The tests run in
 * name order and share the running game and the recorded requests: a_ checks the trial main menu,
 * b_ picks the two link entries, and c_ plays the three trial levels with the cheat and expects
 * the end screen, whose buy entry makes the third request.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The trial (ms-demoMode) with its buy link, and the upsell link (ms-upSell). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    /**
     * A synchronized Vector, since the tests poll its size while waiting on the running game.
     */
    static final Vector<Object> requests = new Vector<Object>();

    @BeforeClass
    public static void start() throws Exception {
        // These attribute pairs turn on the trial and upsell modes and give the URLs the tests
        // later expect to find in requests.
        Host.start("ms-demoMode: 2", "ms-demoUrl: http://localhost/buy", "ms-upSell: 2",
                "ms-upSellUrl: http://localhost/more");
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every call is forwarded unchanged to the real emulator; platformRequest is only recorded
        // first, so the links still reach the host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.addElement(a[0]);
                        }
                        return m.invoke(host, a);
                    }
                }));
        // The proxy is in place before the main menu is reached, so it sees every request the menu
        // entries make.
        Host.toMainMenu(false);
    }

    @Test
    public void a_theTrialHasItsOwnMainMenu() {
        assertTrue(GameMidlet.demoMode);
        assertArrayEquals(new String[] {"Buy full game", "Play trial", "More games", "Sound",
            "Help", "About", "Exit"}, GameMidlet.mainMenu.items);
    }

    @Test
    public void b_buyAndMoreGamesHandTheirLinksToThePlatformAndUnlockNothing() {
        Host.choose("Buy full game");
        Host.choose("More games");
        // Requests are awaited rather than checked at once; their order, buy then more, follows
        // the order of the choices.
        Host.waitFor("two requests", new Host.Check() {
            public boolean ok() {
                return requests.size() == 2;
            }
        });
        assertEquals("http://localhost/buy", requests.elementAt(0));
        assertEquals("http://localhost/more", requests.elementAt(1));
        assertTrue(GameMidlet.demoMode);
        // Neither link unlocks anything: highestLevel stays 0.
        assertEquals(0, GameLevel.highestLevel);
        assertTrue(GameMidlet.currentMenu == GameMidlet.mainMenu);
    }

    @Test
    public void c_theTrialEndsAfterLevel3EvenWithTheCheat() {
        Host.enterCheat();
        assertTrue(GameMidlet.cheatActive);
        // After the pause, the first entry must still be the buy link, so the cheat does not lift
        // the trial.
        Host.sleep(200);
        assertEquals("Buy full game", GameMidlet.mainMenu.items[0]);
        Host.choose("Play trial");
        // Play trial asks for confirmation first, and FIRE accepts it.
        assertTrue(GameMidlet.currentMenu == GameMidlet.confirmMenu);
        Host.press(Host.FIRE);
        for (int level = 0; level < 3; level++) {
            Host.waitForLevel(level);
            Host.press(Host.ZERO); // the cheat's win key
            Host.waitForResults();
            // The pause gives the results screen time before FIRE moves on.
            Host.sleep(300);
            Host.press(Host.FIRE);
        }
        // After the third win no fourth level starts; the end menu appears and levelIndex stays at
        // 2, the last trial level.
        Host.waitFor("the end of the trial", new Host.Check() {
            public boolean ok() {
                return GameMidlet.currentMenu == GameMidlet.endMenu;
            }
        });
        assertEquals(2, GameLevel.levelIndex);
        // FIRE on the end menu sends the buy link, making three requests in all.
        Host.press(Host.FIRE);
        Host.waitFor("the buy request", new Host.Check() {
            public boolean ok() {
                return requests.size() == 3;
            }
        });
        assertEquals("http://localhost/buy", requests.elementAt(2));
        // The right soft key leaves the end menu, and the main menu then offers no Continue entry.
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMainMenu();
        assertFalse(GameMidlet.mainMenu.items[0].equals("Continue"));
    }
}
