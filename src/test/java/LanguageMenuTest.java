/*
 * Starts the game with the multi-language property set and checks that the language menu comes
 * first, lists only English, and that choosing it loads the strings, which give the sound prompt
 * its title and string 25 its version text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** ms-multiLang=1 asks for the language first, from multi.dat. */
public class LanguageMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start("ms-multiLang: 1");
    }

    @Test
    public void theChosenLanguageFileGivesTheStrings() {
        assertTrue(GameMidlet.currentMenu == GameMidlet.instance.languageMenu);
        assertArrayEquals(new String[] {"English"}, GameMidlet.instance.languageMenu.items);
        // The start menu is still null before a language is chosen and is set once FIRE picks one.
        assertEquals(null, GameMidlet.startMenu);
        Host.press(Host.FIRE);
        assertTrue(GameMidlet.currentMenu == GameMidlet.startMenu);
        assertEquals("Sound on?", GameMidlet.startMenu.title);
        assertTrue(GameMidlet.strings[25].startsWith("Version 1.0.0"));
        Host.toMainMenu(false);
    }
}
