/*
 * Walks the menus of a fresh game in name order, each test starting where the previous one
 * stopped: the sound prompt, main menu wrapping, settings, help and the scrolling about text, then
 * a level with the in-game menu, restart, pause, leaving, the cheat, a new game over saved
 * progress and exit. Yes/no prompts open on No, so UP then FIRE answers yes. Clock checks read
 * GameLevel.timeLeft before and after a wait, allowing a small margin for the frames that run. The
 * last test restarts the program and reads the sound flag back from record 1 of the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every menu item and screen of the full game, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void a_yesAtTheSoundPromptTurnsSoundOn() {
        // Sound starts off until the prompt is answered.
        assertFalse(GameMidlet.soundEnabled);
        // UP moves from No to Yes.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertTrue(GameMidlet.soundEnabled);
        assertEquals("Sound: on", GameMidlet.settingsMenu.items[0]);
        assertEquals(5, GameMidlet.state); // brand screens
        Host.toMainMenu(false);
    }

    @Test
    public void b_mainMenuWrapsUpAndDown() {
        assertEquals(0, GameMidlet.mainMenu.selectedIndex);
        Host.press(Host.UP);
        // UP from the first item wraps to the last.
        assertEquals(GameMidlet.mainMenu.items.length - 1, GameMidlet.mainMenu.selectedIndex);
        Host.press(Host.DOWN);
        assertEquals(0, GameMidlet.mainMenu.selectedIndex);
    }

    @Test
    public void c_soundTogglesSoundAndItsLabel() {
        Host.choose("Sound");
        assertTrue(GameMidlet.currentMenu == GameMidlet.settingsMenu);
        Host.press(Host.FIRE);
        assertFalse(GameMidlet.soundEnabled);
        assertEquals("Sound: off", GameMidlet.settingsMenu.items[0]);
        Host.press(Host.FIRE);
        assertTrue(GameMidlet.soundEnabled);
        assertEquals("Sound: on", GameMidlet.settingsMenu.items[0]);
        // SOFT_RIGHT is back while the soft keys are not swapped.
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMainMenu();
    }

    @Test
    public void d_helpShowsItsText() {
        Host.choose("Help");
        assertTrue(GameMidlet.currentMenu == GameMidlet.helpMenu);
        assertEquals(GameMidlet.strings[26], GameMidlet.helpMenu.items[0]);
        Host.press(Host.FIRE); // only the back key leaves the help
        assertTrue(GameMidlet.currentMenu == GameMidlet.helpMenu);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMainMenu();
    }

    /** The topmost row of the about text in the scrolling window, as drawn at this frame. */
    static int topTextRow(int frame) {
        // The scroll offset follows frameCounter, so setting it chooses the frame that is drawn.
        GameMidlet.frameCounter = frame;
        // Renders into a 128 by 160 image so the pixels can be read back.
        Image image = Image.createImage(128, 160);
        Graphics g = image.getGraphics();
        GameMidlet.aboutMenu.render(g);
        int[] row = new int[128];
        // Rows 20 to 136 bound the text window; the first row holding a white pixel is the top of
        // the text.
        for (int y = 20; y < 137; y++) {
            image.getRGB(row, 0, 128, 0, y, 128, 1);
            for (int x = 0; x < 128; x++) {
                // Masks off alpha so only the colour is compared.
                if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
                    return y;
                }
            }
        }
        // -1 when no text lies in the window.
        return -1;
    }

    @Test
    public void e_aboutScrollsItsTextUpwardByItself() {
        Host.choose("About");
        GameMidlet.hidden = true; // holds the game loop while the screen is drawn here
        Host.sleep(100);
        assertTrue(GameMidlet.currentMenu == GameMidlet.aboutMenu);
        assertTrue(GameMidlet.aboutMenu.items[0].startsWith("Version 1.0.0\n"));
        int frame = GameMidlet.frameCounter;
        int first = topTextRow(frame);
        int later = topTextRow(frame + 2);
        GameMidlet.hidden = false;
        // The text starts below the window's top, so its rise can be measured.
        assertTrue(first > 20);
        // Two frames later the text is 16 px higher, 8 px per frame.
        assertEquals(first - 16, later);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMainMenu();
    }

    @Test
    public void f_newGameWithoutProgressStartsLevel0() {
        Host.choose("New game");
        Host.waitForLevel(0);
        assertEquals(0, GameLevel.levelIndex);
    }

    @Test
    public void g_inGameMenuFreezesTheClockAndResumeKeepsIt() {
        Host.sleep(500);
        Host.press(Host.SOFT_LEFT);
        // State 110 is the in-game menu, where the clock stops.
        assertEquals(110, GameMidlet.state);
        assertTrue(GameMidlet.currentMenu == GameMidlet.inGameMenu);
        int left = GameLevel.timeLeft;
        Host.sleep(2000);
        // Two seconds in the menu take nothing off the clock.
        assertEquals(left, GameLevel.timeLeft);
        Host.press(Host.FIRE); // Resume
        assertEquals(100, GameMidlet.state);
        // After resuming, the clock runs again from the frozen value: lower, but by less than 15.
        assertTrue(GameLevel.timeLeft > left - 15);
        assertTrue(GameLevel.timeLeft < left);
    }

    @Test
    public void h_soundAndHelpReturnToTheInGameMenu() {
        Host.press(Host.SOFT_LEFT);
        Host.choose("Sound");
        assertTrue(GameMidlet.currentMenu == GameMidlet.settingsMenu);
        Host.press(Host.SOFT_RIGHT);
        // Back returns to the in-game menu, not the main menu, while a level runs.
        assertTrue(GameMidlet.currentMenu == GameMidlet.inGameMenu);
        Host.choose("Help");
        assertTrue(GameMidlet.currentMenu == GameMidlet.helpMenu);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(GameMidlet.currentMenu == GameMidlet.inGameMenu);
    }

    @Test
    public void i_restartAsksAndYesRestartsTheLevel() {
        GameLevel before = GameMidlet.gameplay;
        Host.choose("Restart");
        assertTrue(GameMidlet.currentMenu == GameMidlet.retryMenu);
        Host.press(Host.FIRE); // "No" is preselected
        assertTrue(GameMidlet.currentMenu == GameMidlet.inGameMenu);
        Host.choose("Restart");
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForLevel(0);
        assertNotSame(before, GameMidlet.gameplay);
        assertEquals(2, GameLevel.retries); // counted on each opening of the prompt
    }

    @Test
    public void j_hidingTheGameShowsThePauseScreenUntilAKey() {
        // Hiding and showing the canvas, like pauseApp below, brings up the pause screen.
        GameMidlet.instance.hideNotify();
        Host.sleep(300);
        GameMidlet.instance.showNotify();
        Host.waitForState(4); // the pause screen
        int left = GameLevel.timeLeft;
        Host.sleep(1000);
        Host.press(Host.FIRE);
        assertEquals(100, GameMidlet.state);
        // The second spent on the pause screen does not count against the clock.
        assertTrue(GameLevel.timeLeft > left - 15);
        GameMidlet.midlet.pauseApp();
        Host.waitForState(4); // the pause screen
        Host.press(Host.FIRE);
        assertEquals(100, GameMidlet.state);
    }

    @Test
    public void k_mainMenuItemAsksAndYesLeavesTheLevel() {
        Host.press(Host.SOFT_LEFT);
        Host.choose("Main menu");
        assertTrue(GameMidlet.currentMenu == GameMidlet.leaveMenu);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForMainMenu();
        // Leaving the level drops its GameLevel.
        assertEquals(null, GameMidlet.gameplay);
    }

    @Test
    public void l_theCheatSequenceUnlocksAllLevels() {
        Host.enterCheat();
        // The cheat is on at once; the unlock follows within later frames.
        assertTrue(GameMidlet.cheatActive);
        Host.waitFor("the unlock", new Host.Check() {
            public boolean ok() {
                return GameLevel.highestLevel == 8;
            }
        });
        Host.waitForMainMenu();
        assertEquals("Continue", GameMidlet.mainMenu.items[0]);
    }

    @Test
    public void m_withTheCheatTheWinKeyEndsALevelAsWon() {
        Host.choose("Continue");
        assertEquals(9, GameMidlet.levelMenu.items.length);
        Host.press(Host.DOWN); // from level 9 round to level 1
        Host.press(Host.FIRE);
        Host.waitForLevel(0);
        assertEquals(0, GameLevel.levelIndex);
        Host.press(Host.ZERO);
        // With the cheat on, ZERO wins the level although no target was collected.
        assertTrue(GameLevel.levelWon);
        assertEquals(0, GameMidlet.gameplay.collectedCount);
        Host.press(Host.SOFT_LEFT);
        assertTrue(GameMidlet.currentMenu == GameMidlet.inGameMenu);
        Host.choose("Main menu");
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForMainMenu();
        Host.enterCheat(); // again turns the cheat off
        assertFalse(GameMidlet.cheatActive);
    }

    @Test
    public void n_newGameWithProgressAsksFirst() {
        // Progress exists from the cheat, so New game asks first.
        Host.choose("New game");
        assertTrue(GameMidlet.currentMenu == GameMidlet.newGameMenu);
        Host.press(Host.FIRE); // "No" is preselected
        Host.waitForMainMenu();
        Host.choose("New game");
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForLevel(0);
        assertEquals(0, GameLevel.levelIndex);
        // Yes resets progress to level 0 both in memory and in the save data.
        assertEquals(0, GameLevel.highestLevel);
        assertEquals(0, GameMidlet.saveData[0]);
        Host.leaveLevel();
        // Without progress the first item is New game again.
        assertEquals("New game", GameMidlet.mainMenu.items[0]);
    }

    @Test
    public void o_exitAsksAndYesClosesTheGameWithItsRecordsSaved() throws Exception {
        Host.choose("Exit");
        assertTrue(GameMidlet.currentMenu == GameMidlet.quitMenu);
        Host.press(Host.FIRE); // "No" is preselected
        Host.waitForMainMenu();
        // No keeps the game running.
        assertTrue(GameMidlet.running);
        Host.exitAndRestart();
        RecordStore store = Host.openStore();
        // Record 1 holds the sound flag, 1 for on, left on since the sound tests.
        assertEquals(1, store.getRecord(1)[0]); // sound on
        store.closeRecordStore();
        assertTrue(GameMidlet.soundEnabled);
        // The settings label follows the flag loaded from the store.
        assertEquals("Sound: on", GameMidlet.settingsMenu.items[0]);
    }
}
