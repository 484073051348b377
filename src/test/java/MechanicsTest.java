/*
 * Checks single mechanics on the levels that hold them, with every level unlocked by the cheat: on
 * level 0 the elephant pushing a stone, a tree in the way, the swamp and observe mode; on level 1
 * the tiger's dash, leap and one-way tiles; on level 2 Sid's vines; on level 6 the script
 * commands. Each test starts its own level through playLevel, so none relies on another's end
 * state. place moves the player with the game loop held, and x and y read whole pixels from the 8
 * bit fixed point positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The abilities of the three characters and the level objects, on the levels that hold them. */
public class MechanicsTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu(false);
        Host.enterCheat(); // on: all levels unlocked
        Host.enterCheat(); // off again
        // The unlock stays after the cheat is off, so Continue lists every level.
        Host.waitForMainMenu();
    }

    /** From play or the main menu, starts level n from the level menu. */
    static void playLevel(int n) {
        // State 100 means a level is running, which must be left before the main menu offers
        // Continue.
        if (GameMidlet.state == 100) {
            Host.leaveLevel();
        }
        Host.choose("Continue");
        // The level menu wraps, so pressing DOWN reaches any index.
        while (GameMidlet.levelMenu.selectedIndex != n) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.waitForLevel(n);
        Host.sleep(200);
    }

    /** Puts the player on a tile, facing one way, with the game loop held meanwhile. */
    static void place(int row, int col, int facing) {
        GameMidlet.hidden = true;
        Host.sleep(100);
        // setTile takes row, then column; flags[1] holds the facing, 2 being right.
        GameLevel.player.setTile(row, col);
        GameLevel.player.flags[1] = (byte) facing;
        GameMidlet.hidden = false;
        Host.sleep(100);
    }

    /**
     * Returns the first actor in the level's list with the given type, or null if there is none.
     */
    static Actor actorOfType(int type) {
        for (int i = 0; i < GameMidlet.gameplay.actors.size(); i++) {
            Actor a = (Actor) GameMidlet.gameplay.actors.elementAt(i);
            if (a.type == type) {
                return a;
            }
        }
        return null;
    }

    static int x() {
        // Shifting by 8 drops the fraction bits, leaving whole pixels.
        return GameLevel.player.posX >> 8;
    }

    static int y() {
        return GameLevel.player.posY >> 8;
    }

    @Test
    public void theElephantPushesAStoneUntilAWall() {
        playLevel(0);
        Actor stone = actorOfType(4);
        // Pixel 156 lies in column 19 with 8 px tiles.
        assertEquals(156, stone.posX >> 8);
        // Row 5 matches the stone's y of 44, which lies in pixels 40 to 47.
        place(5, 16, 2);
        final Actor pushed = stone;
        Host.holdUntil(Host.RIGHT, "the stone against the wall in column 23", new Host.Check() {
            public boolean ok() {
                // Done once the stone sits in column 22 beside the wall and the player stands
                // exactly one tile, 8 px, behind it.
                return pushed.getTileX() == 22 && x() == (pushed.posX >> 8) - 8;
            }
        });
        // A sideways push leaves the stone's row unchanged.
        assertEquals(44, stone.posY >> 8);
        Host.sleep(200);
        assertFalse(stone.isMoving());
    }

    @Test
    public void aTreeStandsInTheWay() {
        playLevel(0);
        // Row 8 matches the tree's y of 68; the player starts in column 3 and walks right into it.
        place(8, 3, 2);
        Host.hold(Host.RIGHT, 1500);
        assertTrue("x " + x(), x() > 40 && x() < 56); // the tree's box starts at x 56
        assertEquals(68, y());
    }

    @Test
    public void theSwampSinksThePlayerUnlessLeftOverAnExit() {
        playLevel(0);
        place(14, 12, 2);
        // keyPressed with no release keeps the player walking right until the next placement.
        GameMidlet.instance.keyPressed(Host.RIGHT);
        Host.waitFor("the swamp", new Host.Check() {
            public boolean ok() {
                return GameLevel.inSwamp;
            }
        });
        // A timer of 0 or more runs while in the swamp; -1, checked below, means out of it.
        assertTrue(GameLevel.swampTimer >= 0);
        assertTrue(GameLevel.swampLeft.sprite.visible); // moving sideways
        Host.holdUntil(Host.RIGHT, "the way out", new Host.Check() {
            public boolean ok() {
                return !GameLevel.inSwamp; // over the floor beyond
            }
        });
        assertTrue(x() < 144);
        assertEquals(-1, GameLevel.swampTimer);
        int retries = GameLevel.retries;
        // This second entry is not walked out of, so the swamp sinks the player and the level
        // restarts.
        place(14, 12, 2);
        Host.holdUntil(Host.RIGHT, "the swamp again", new Host.Check() {
            public boolean ok() {
                return GameLevel.inSwamp;
            }
        });
        final GameLevel level = GameMidlet.gameplay;
        // Waits, up to 10 seconds, for a different GameLevel running with a player in it.
        Host.waitFor("the level to restart", new Host.Check() {
            public boolean ok() {
                return GameMidlet.gameplay != level && GameMidlet.state == 100
                        && GameLevel.player != null;
            }
        }, 10000);
        assertEquals(retries + 1, GameLevel.retries);
    }

    @Test
    public void observeModeMovesAFreeCameraAndKeepsTheClock() {
        playLevel(0);
        Actor player = GameLevel.player;
        Host.press(Host.HASH);
        assertTrue(GameLevel.observing);
        assertNull(GameLevel.player);
        assertTrue(GameMidlet.gameplay.cutscene);
        int left = GameLevel.timeLeft;
        int observerX = GameLevel.observer.posX;
        Host.hold(Host.RIGHT, 1000);
        // The keys now move the observer, a free camera, not the player.
        assertTrue(GameLevel.observer.posX > observerX);
        // The clock stands still while observing.
        assertEquals(left, GameLevel.timeLeft);
        Host.press(Host.HASH);
        assertFalse(GameLevel.observing);
        assertTrue(GameLevel.player == player);
        // Leaving observe mode brings back the same player object, and the clock goes on from
        // about where it stopped.
        assertTrue(GameLevel.timeLeft > left - 10);
    }

    @Test
    public void theTigerDashesLeapsTheGapAndPassesOneWayTiles() {
        playLevel(1);
        place(2, 2, 2);
        Host.hold(Host.RIGHT, 150);
        Host.sleep(60);
        Host.hold(Host.RIGHT, 400); // pressed again right after letting go
        assertEquals(13, GameLevel.player.sprite.sequence);
        place(2, 6, 2);
        GameMidlet.instance.keyPressed(Host.RIGHT);
        Host.waitFor("the leap over column 8", new Host.Check() {
            public boolean ok() {
                return GameLevel.player.sprite.sequence == 9;
            }
        });
        // 768 is 3 << 8, three pixels per step, three times the 256 of Sid's climb below.
        assertEquals(768, GameLevel.player.speedX);
        Host.holdUntil(Host.RIGHT, "the far side of the one-way column 12", new Host.Check() {
            public boolean ok() {
                // Column 13 starts at pixel 104, so x above 108 is clear of the one-way column 12.
                return x() > 108;
            }
        });
        // Walking back left for a second must stop at the one-way column, whose pixels are 96 to
        // 103.
        Host.hold(Host.LEFT, 1000);
        assertTrue("x " + x(), x() >= 104); // not back through it
    }

    @Test
    public void sidClimbsTheVines() {
        playLevel(2);
        place(10, 14, 2);
        GameMidlet.instance.keyPressed(Host.RIGHT);
        Host.waitFor("the climb across the vine at column 16", new Host.Check() {
            public boolean ok() {
                return GameLevel.player.sprite.sequence == 11;
            }
        });
        // 256 is 1 << 8, one pixel per step.
        assertEquals(256, GameLevel.player.speedX);
        Host.waitFor("the far side", new Host.Check() {
            public boolean ok() {
                return x() > 140;
            }
        });
        // Releases the key left pressed above before the next placement.
        GameMidlet.instance.keyReleased(Host.RIGHT);
        place(7, 11, 0);
        GameMidlet.instance.keyPressed(Host.UP);
        Host.waitFor("the climb up the vine at row 4", new Host.Check() {
            public boolean ok() {
                return GameLevel.player.sprite.sequence == 8;
            }
        });
        // A negative speedY moves up.
        assertEquals(-256, GameLevel.player.speedY);
        // Row 4 holds the vine being climbed.
        assertEquals(4, GameLevel.player.getTileY());
        Host.waitFor("the top", new Host.Check() {
            public boolean ok() {
                return y() < 28;
            }
        });
        GameMidlet.instance.keyReleased(Host.UP);
    }

    @Test
    public void level6RunsItsScriptCommands() {
        playLevel(6);
        // actorRegistry maps ids, boxed as Integer, to actors; the bracketed numbers in this test
        // are the script opcodes each step exercises.
        final Actor twins = (Actor) GameLevel.actorRegistry.get(new Integer(2000));
        assertEquals(8, twins.type); // spawned (4)
        Host.waitFor("its animation (18)", new Host.Check() {
            public boolean ok() {
                // Input stays locked while the scripted sequence plays.
                return GameLevel.inputLocked && twins.sprite.sequence == 1;
            }
        });
        Host.waitFor("the dialog (6)", new Host.Check() {
            public boolean ok() {
                return GameMidlet.gameplay.speechBubble != null;
            }
        });
        assertTrue(twins.sprite.finished); // what the condition (7) waited for
        assertEquals(1, twins.sprite.sequence);
        // 64 and 80 are half of 128 and 160, the screen size the about test in MenuTest draws
        // into.
        assertEquals((twins.posX >> 8) - 64, GameLevel.camera[0]); // the camera came (1)
        assertEquals((twins.posY >> 8) - 80, GameLevel.camera[1]);
        assertTrue(GameMidlet.gameplay.zones.containsKey(new Integer(3))); // zones added (11)
        assertEquals(2, GameMidlet.gameplay.activeScripts.size());
        Actor bubble = GameMidlet.gameplay.speechBubble;
        assertEquals(0, bubble.flags[6]);
        int lines = bubble.textLines[0].length;
        // flags[6] goes from 0 to 2 on the next page, so more than two lines are needed for one to
        // exist.
        assertTrue(lines > 2);
        Host.press(Host.FIRE);
        Host.sleep(1300);
        Host.press(Host.FIRE);
        assertEquals(2, bubble.flags[6]); // the next page
        // Pages on until the dialog closes.
        while (GameMidlet.gameplay.speechBubble != null) {
            Host.sleep(1100);
            Host.press(Host.FIRE);
        }
        Host.waitFor("the camera back on the player at the map's corner (1)", new Host.Check() {
            public boolean ok() {
                return !GameMidlet.gameplay.zones.containsKey(new Integer(3)); // removed (11)
            }
        });
        assertFalse(GameLevel.inputLocked);
        assertEquals(0, GameLevel.camera[0]);
        assertEquals(0, GameLevel.camera[1]);
        assertEquals(3, GameMidlet.gameplay.activeScripts.size()); // the zone-3 script is gone
        for (int i = 0; i < 3; i++) {
            int[][] script = (int[][]) GameMidlet.gameplay.activeScripts.elementAt(i);
            assertTrue(script[0][0] != 4);
        }
        // Level 6 has two targets.
        assertEquals(2, GameMidlet.gameplay.targetCount);
        Host.waitFor("the twins to go after the wait (3, 5)", new Host.Check() {
            public boolean ok() {
                return !GameMidlet.gameplay.actors.contains(twins);
            }
        });
        assertNull(GameLevel.actorRegistry.get(new Integer(2000)));
        Actor pig = (Actor) GameLevel.actorRegistry.get(new Integer(1000));
        assertTrue(pig.sprite.visible);
        Host.hold(Host.RIGHT, 3000);
        assertFalse(pig.sprite.visible); // hidden (2) once the player is in its zone (7)
        // Reaching the pig's zone also counts one target as collected.
        assertEquals(1, GameMidlet.gameplay.collectedCount);
    }

    @Test
    public void oneWayAndGapTilesFollowTheTigersFacingAndLeap() {
        playLevel(1);
        // Holds the game loop so it cannot change the tiger while these checks run.
        GameMidlet.hidden = true;
        Host.sleep(100);
        Actor tiger = GameLevel.player;
        tiger.speedX = 0;
        tiger.flags[1] = 2;
        assertTrue(GameLevel.isWalkable(tiger, 2, 12)); // kind 240, facing right
        tiger.flags[1] = 6;
        assertFalse(GameLevel.isWalkable(tiger, 2, 12));
        assertFalse(GameLevel.isWalkable(tiger, 2, 8)); // the gap
        tiger.sprite.setSequence(11, 1);
        assertTrue(GameLevel.isWalkable(tiger, 2, 8)); // while leaping
        assertFalse(GameLevel.isWalkable(tiger, -1, 8));
        // Sets sequence 3 again before the loop resumes, so the tiger does not stay in the leap
        // sequence.
        tiger.sprite.setSequence(3, 0);
        assertTrue(GameLevel.isSpecialTile(45));
        assertFalse(GameLevel.isSpecialTile(0));
        GameMidlet.hidden = false;
    }
}
