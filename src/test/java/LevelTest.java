/*
 * Plays the full game in name order, each test starting where the previous one left it: a new game
 * won level by level, level select, a loss on time and a restart of the whole program. Every level
 * but 6 has one target reached by holding a single key; level 6 is played by Play.level6. Time is
 * spent by moving GameLevel.timerStart back rather than by waiting. Progress is checked in memory,
 * in GameMidlet.saveData and in record 2 of the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The flow around the levels, in order: all nine won, level select, a loss, a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu(false);
    }

    @Test
    public void a_allNineLevelsAreWonInTurnThenTheMainMenuReturns() {
        Host.choose("New game");
        assertEquals(20, GameMidlet.state); // loading bar
        // One key per character: the player's type is level % 3, so level 5 gives 2 and uses UP.
        int[] keys = {Host.RIGHT, Host.RIGHT, Host.UP};
        for (int level = 0; level < 9; level++) {
            Host.waitForLevel(level);
            assertEquals(level % 3, GameLevel.player.type);
            if (level == 0) {
                assertEquals(4, GameLevel.player.flags[1]);
                assertEquals(1200, GameLevel.timeLimit);
                // With 960 of 1200 counted as spent, level 0 must be graded B on its results
                // screen below.
                GameLevel.timerStart -= 960; // four fifths of the time used
            }
            if (level == 6) {
                // Level 6 has two targets and a dialog, so one held key cannot finish it.
                Play.level6();
            } else {
                assertEquals(1, GameMidlet.gameplay.targetCount);
                Host.holdUntil(keys[level % 3], "the target", new Host.Check() {
                    public boolean ok() {
                        return GameMidlet.gameplay.collectedCount == 1;
                    }
                });
            }
            assertEquals(GameMidlet.gameplay.targetCount, GameMidlet.gameplay.collectedCount);
            assertTrue(GameLevel.showCounter);
            Host.waitForResults();
            Host.sleep(300);
            assertEquals(level, GameLevel.levelIndex); // results screen until a key
            if (level == 0 || level == 8) { // 100 - 80 / 3 gives a B; level 8 has no time limit
                assertEquals(level == 0 ? 1200 : 0, GameLevel.timeLimit);
                // The drawn text must hold string 54 followed by the grade letter between bars.
                String grade = GameMidlet.strings[54] + (level == 0 ? "|B|" : "|A|");
                assertTrue(Host.drawnText().contains(grade));
            }
            // FIRE leaves the results and starts the next level, or after level 8 returns to the
            // main menu.
            Host.press(Host.FIRE);
        }
        Host.waitForMainMenu();
        // 8 is the index of the last level, kept both in GameLevel and in the save data.
        assertEquals(8, GameLevel.highestLevel);
        assertEquals(8, GameMidlet.saveData[0]);
        // With saved progress the first main menu item is Continue instead of New game.
        assertEquals("Continue", GameMidlet.mainMenu.items[0]);
    }

    @Test
    public void b_levelSelectStartsTheChosenLevel() {
        Host.choose("Continue");
        // Continue opens the level menu, one item per level.
        assertTrue(GameMidlet.currentMenu == GameMidlet.levelMenu);
        assertEquals(9, GameMidlet.levelMenu.items.length);
        // The level menu wraps, so pressing UP always reaches index 1, the second level.
        while (GameMidlet.levelMenu.selectedIndex != 1) {
            Host.press(Host.UP);
        }
        Host.press(Host.FIRE);
        Host.waitForLevel(1);
        assertEquals(1, GameLevel.player.type);
        // Level 1 starts facing 0, unlike the 4 of level 0.
        assertEquals(0, GameLevel.player.flags[1]);
    }

    @Test
    public void c_levelIsLostWhenTheTimeRunsOutAndRestarts() {
        GameLevel before = GameMidlet.gameplay;
        // No retries yet on this freshly chosen level.
        assertEquals(0, GameLevel.retries);
        Host.hold(Host.RIGHT, 500);
        // Moving the start back by the full limit leaves no time, which loses the level.
        GameLevel.timerStart -= GameLevel.timeLimit; // the clock runs out
        Host.waitFor("the restart", new Host.Check() {
            public boolean ok() {
                return GameLevel.retries == 1;
            }
        });
        Host.waitForLevel(1);
        // A restart builds a new GameLevel with the player back at x 20 px and a full clock again.
        assertNotSame(before, GameMidlet.gameplay);
        assertEquals(20, GameLevel.player.posX >> 8);
        assertTrue(GameLevel.timeLeft > 0);
    }

    @Test
    public void d_progressSurvivesARestartOfTheGame() throws Exception {
        Host.leaveLevel();
        Host.exitAndRestart();
        RecordStore store = Host.openStore();
        // Record 2 holds the highest level in its first byte, written before the program exited.
        assertEquals(8, store.getRecord(2)[0]);
        store.closeRecordStore();
        assertEquals(8, GameLevel.highestLevel);
        Host.toMainMenu(false);
        assertEquals("Continue", GameMidlet.mainMenu.items[0]);
        Host.choose("Continue");
        assertTrue(GameMidlet.currentMenu == GameMidlet.levelMenu);
        // Every level is offered, under the names in GameMidlet.levelNames.
        assertArrayEquals(GameMidlet.levelNames, GameMidlet.levelMenu.items);
    }
}
