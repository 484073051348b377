/*
 * Starts the game with the soft-key position property set and checks the swap: with
 * GameMidlet.mirrored on, SOFT_LEFT goes back from the settings menu and leaves play running,
 * while SOFT_RIGHT opens the in-game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** ms-skPos=1 swaps the soft keys. */
public class SoftKeyPositionTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start("ms-skPos: 1");
        Host.toMainMenu(false);
    }

    @Test
    public void theSoftKeysAreSwapped() {
        assertTrue(GameMidlet.mirrored);
        Host.choose("Sound");
        assertTrue(GameMidlet.currentMenu == GameMidlet.settingsMenu);
        Host.press(Host.SOFT_LEFT); // back
        Host.waitForMainMenu();
        Host.choose("New game");
        Host.waitForLevel(0);
        Host.press(Host.SOFT_LEFT);
        assertEquals(100, GameMidlet.state);
        Host.press(Host.SOFT_RIGHT); // the in-game menu
        assertEquals(110, GameMidlet.state);
        assertTrue(GameMidlet.currentMenu == GameMidlet.inGameMenu);
    }
}
