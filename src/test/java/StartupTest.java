import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void reachesTheMainMenuThroughTheSoundPromptAndBrandScreens() {
        assertTrue(GameMidlet.currentMenu == GameMidlet.startMenu);
        Host.press(Host.FIRE); // "No" is preselected
        assertEquals(5, GameMidlet.state);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(5, GameMidlet.state);
        assertTrue(GameMidlet.currentMenu == GameMidlet.startMenu);
        Host.press(Host.FIRE);
        Host.waitFor("the main menu", new Host.Check() {
            public boolean ok() {
                return GameMidlet.currentMenu == GameMidlet.mainMenu;
            }
        });
        assertEquals(10, GameMidlet.state);
        assertArrayEquals(new String[] {"New game", "Sound", "Help", "About", "Exit"},
                GameMidlet.mainMenu.items);
        assertFalse(GameMidlet.soundEnabled);
    }
}
