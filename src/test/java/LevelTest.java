import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The flow around a level, in order: a win, a loss, a restart of the game, level select. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu(false);
    }

    @Test
    public void a_levelIsWonByCollectingItsTargetsThenTheNextLevelStarts() {
        Host.choose("New game");
        assertEquals(20, GameMidlet.state); // loading bar
        Host.waitForLevel(0);
        assertEquals(0, GameLevel.player.type);
        assertEquals(4, GameLevel.player.flags[1]);
        assertEquals(1, GameMidlet.gameplay.targetCount);
        assertEquals(1200, GameLevel.timeLimit);
        Host.hold(Host.RIGHT, 3000);
        assertEquals(1, GameMidlet.gameplay.collectedCount);
        assertTrue(GameLevel.showCounter);
        Host.waitFor("the win", new Host.Check() {
            public boolean ok() {
                return GameLevel.levelWon && GameLevel.endTimer == -1;
            }
        });
        Host.sleep(300);
        assertEquals(0, GameLevel.levelIndex); // results screen until a key
        Host.press(Host.FIRE);
        Host.waitForLevel(1);
        assertEquals(1, GameLevel.player.type);
        assertEquals(0, GameLevel.player.flags[1]);
        assertEquals(1, GameLevel.highestLevel);
        assertEquals(1, GameMidlet.saveData[0]);
    }

    @Test
    public void b_levelIsLostWhenTheTimeRunsOutAndRestarts() {
        GameLevel before = GameMidlet.gameplay;
        assertEquals(0, GameLevel.retries);
        GameLevel.timerStart -= GameLevel.timeLimit; // the clock runs out
        Host.waitFor("the restart", new Host.Check() {
            public boolean ok() {
                return GameLevel.retries == 1;
            }
        });
        Host.waitForLevel(1);
        assertNotSame(before, GameMidlet.gameplay);
        assertEquals(0, GameMidlet.gameplay.collectedCount);
        assertTrue(GameLevel.timeLeft > 0);
    }

    @Test
    public void c_progressSurvivesARestartOfTheGame() throws Exception {
        Host.press(Host.SOFT_LEFT); // in-game menu
        Host.choose("Main menu");
        Host.press(Host.UP); // yes
        Host.press(Host.FIRE);
        Host.waitFor("the main menu", new Host.Check() {
            public boolean ok() {
                return GameMidlet.currentMenu == GameMidlet.mainMenu;
            }
        });
        Host.choose("Exit");
        Host.press(Host.UP); // yes
        Host.press(Host.FIRE);
        final GameMidlet old = GameMidlet.instance;
        Host.waitFor("the game to end", new Host.Check() {
            public boolean ok() {
                return !GameMidlet.running;
            }
        });
        RecordStore store = RecordStore.openRecordStore("iceage2", false);
        assertEquals(1, store.getRecord(2)[0]);
        store.closeRecordStore();
        GameLevel.highestLevel = 0; // a new VM starts with fresh statics
        GameMidlet.paused = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Host.waitFor("the new game's first menu", new Host.Check() {
            public boolean ok() {
                return GameMidlet.instance != old && GameMidlet.state == 10
                        && GameMidlet.currentMenu == GameMidlet.startMenu;
            }
        });
        assertEquals(1, GameLevel.highestLevel);
        Host.toMainMenu(false);
        assertEquals("Continue", GameMidlet.mainMenu.items[0]);
        Host.choose("Continue");
        assertTrue(GameMidlet.currentMenu == GameMidlet.levelMenu);
        assertArrayEquals(new String[] {"Level 1", "Level 2"}, GameMidlet.levelMenu.items);
    }

    @Test
    public void d_levelSelectStartsTheChosenLevel() {
        Host.press(Host.UP);
        assertEquals(0, GameMidlet.levelMenu.selectedIndex);
        Host.press(Host.FIRE);
        Host.waitForLevel(0);
        assertEquals(0, GameLevel.player.type);
    }
}
