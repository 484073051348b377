/*
 * Starts the game once for the whole class and then drives and inspects the running midlet's
 * static state: the path from the sound prompt through the brand screens to the main menu, reading
 * resource packs by packed id and by name, the loaded strings, and text wrapping. All tests share
 * that one started game; the menu test expects the game still at the start menu, while the other
 * tests read only resources, strings and text measures.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test, so the game keeps running and its static fields carry over
        // from one test to the next.
        Host.start();
    }

    @Test
    public void reachesTheMainMenuThroughTheSoundPromptAndBrandScreens() {
        assertTrue(GameMidlet.currentMenu == GameMidlet.startMenu);
        Host.press(Host.FIRE); // "No" is preselected
        // Answering the prompt sets state 5; the next two presses leave both the state and the
        // start menu unchanged, and only the fourth press leads on to the main menu.
        assertEquals(5, GameMidlet.state);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(5, GameMidlet.state);
        assertTrue(GameMidlet.currentMenu == GameMidlet.startMenu);
        Host.press(Host.FIRE);
        // The main menu appears asynchronously, so the test waits for it rather than checking
        // straight away.
        Host.waitForMainMenu();
        assertEquals(10, GameMidlet.state);
        assertArrayEquals(new String[] {"New game", "Sound", "Help", "About", "Exit"},
                GameMidlet.mainMenu.items);
        // Sound stays off because the prompt was answered with the preselected "No".
        assertFalse(GameMidlet.soundEnabled);
    }

    @Test
    public void packsAreReadByPackedIdAndByName() {
        byte[] icons = ResourceCache.loadPackedResource(65547);
        assertEquals((byte) 0x89, icons[0]);
        assertEquals('P', icons[1]);
        // An id with no entry gives null rather than throwing.
        assertEquals(null, ResourceCache.loadPackedResource((1 << 16) | 999));
        byte[] arrays = ResourceCache.loadResource("arrays.bin");
        // Loading the same name twice must give equal contents.
        byte[] again = ResourceCache.loadResource("arrays.bin");
        assertArrayEquals(arrays, again);
        assertEquals(0, arrays[0]);
        // an entry past the stream's buffer, reached by skipping forward from the table
        ResourceCache.reset();
        byte[] observe = ResourceCache.loadResource("observe.sg");
        assertArrayEquals(new byte[] {1, 0, 0, 1}, new byte[] {observe[0], observe[1], observe[2], observe[3]});
        // A name absent from the pack also gives null.
        assertEquals(null, ResourceCache.loadResource("missing.bin"));
        ResourceCache.reset();
        assertArrayEquals(arrays, ResourceCache.loadResource("arrays.bin"));
        // an earlier entry after a later one reopens the pack
        assertArrayEquals(icons, ResourceCache.loadPackedResource(65547));
    }

    @Test
    public void stringsAreLoadedWithTheVersionInTheAboutText() {
        assertEquals("Yes", GameMidlet.getString(17));
        // An index one past the end returns null instead of throwing.
        assertEquals(null, GameMidlet.getString(GameMidlet.strings.length));
        // The about text at index 25 begins with the version line, ended by a newline.
        assertTrue(GameMidlet.strings[25].startsWith("Version 1.0.0\n"));
        assertEquals(9, GameMidlet.levelNames.length);
        assertEquals("Level 9", GameMidlet.levelNames[8]);
    }

    @Test
    public void textWrapsAtNewlinesAndAtTheWidth() {
        // Null text yields a single empty line, not an empty array.
        assertArrayEquals(new String[] {""}, GameMidlet.wrapText(null, 100, 0));
        // A newline forces a break even though the whole text fits within 100.
        assertArrayEquals(new String[] {"a b", "c"}, GameMidlet.wrapText("a b\nc", 100, 0));
        String[] lines = GameMidlet.wrapText("one two three four five six seven", 60, 0);
        assertTrue(lines.length > 1);
        // Rejoining the lines with single spaces must give back the input, so breaks fall only on
        // spaces, each break drops exactly one space, and no word is lost.
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Every wrapped line must measure within the width of 60.
            assertTrue(TextRenderer.textWidth(0, lines[i]) <= 60);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertEquals("one two three four five six seven", joined.toString());
        // A single word wider than 30 has no space to break on, so it is cut inside the word: the
        // first line is a non-empty prefix that still fits.
        String[] cut = GameMidlet.wrapText("abcdefghijklmnopqrstuvwxyz", 30, 0);
        assertTrue(TextRenderer.textWidth(0, cut[0]) <= 30);
        assertTrue(cut[0].length() > 0 && "abcdefghijklmnopqrstuvwxyz".startsWith(cut[0]));
    }
}
