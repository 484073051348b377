/*
 * Loads level 0 once through a new game, then checks what the loader built from the level's files:
 * the opcode rows of its first script, the 20 by 24 tile map with its stone and tree, sprite
 * sequences and their durations, and which tile kinds can be walked on. Two tests act on running
 * play: one adds a one-row condition script and waits for the speech bubble it raises over the
 * player, the other walks the player into the top left corner. Changes to the script list are made
 * with the game loop held through GameMidlet.hidden.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a level rests on, checked on level 0 as the game loads it. */
public class LevelRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu(false);
        Host.choose("New game");
        Host.waitForLevel(0);
    }

    @Test
    public void scriptRowsHoldTheParameterCountOfTheirOpcode() {
        int[][] script = GameMidlet.gameplay.scripts[0];
        assertEquals(0, script[0][0]); // id
        assertEquals(1, script[0][1]); // active
        assertEquals(-1, script[0][2]); // owner
        // Row 0 is the header, so six opcode rows follow, whose opcodes ops lists in order.
        assertEquals(6 + 1, script.length);
        int[] ops = {0, 2, 4, 11, 7, 2};
        for (int i = 1; i < script.length; i++) {
            assertEquals(ops[i - 1], script[i][0]);
            // Each row is its opcode followed by exactly paramCounts[opcode] values, so its length
            // is one more than that count.
            assertEquals(ResourceArrays.paramCounts[ops[i - 1]] + 1, script[i].length);
        }
        // Row 3 is the opcode 4 row with eight entries, so paramCounts[4] must be 7.
        assertArrayEquals(new int[] {4, 1000, 3, 0, 1, -1, 2, 13}, script[3]);
        // One time limit for each of the nine levels that LevelTest plays through.
        assertEquals(9, ResourceArrays.timeLimits.length);
    }

    @Test
    public void theMapIsReadWithItsTilesAndObjects() {
        assertEquals(20, GameLevel.mapRows);
        assertEquals(24, GameLevel.mapColumns);
        // 24 columns of 8 px give 192; tile lookups take the row first, then the column.
        assertEquals(192, GameLevel.mapPixelWidth);
        assertEquals(1, GameLevel.getTileAt(0, 0));
        assertEquals(0, GameLevel.getTileAt(1, 1));
        assertEquals(2, GameLevel.getTileAt(13, 14));
        // Row 20 is one past the last row (0 to 19), so the lookup gives -1 rather than a tile.
        assertEquals(-1, GameLevel.getTileAt(20, 0));
        Actor stone = null;
        Actor tree = null;
        for (int i = 0; i < GameMidlet.gameplay.actors.size(); i++) {
            Actor a = (Actor) GameMidlet.gameplay.actors.elementAt(i);
            if (a.type == 4) {
                stone = a;
            } else if (a.type == 5) {
                tree = a;
            }
        }
        // Positions carry 8 fraction bits, so 156 << 8 is pixel 156.
        assertEquals(156 << 8, stone.posX);
        assertEquals(44 << 8, stone.posY);
        assertEquals(1, stone.category);
        assertEquals(60 << 8, tree.posX);
        assertEquals(68 << 8, tree.posY);
    }

    @Test
    public void spritesAreReadWithTheirRectsAndSequences() {
        Sprite tiger = new Sprite("player_tiger");
        assertEquals(16, tiger.sequences.length);
        assertEquals(400, tiger.getSequenceDuration(9));
        assertEquals(100, tiger.getSequenceDuration(0));
        assertArrayEquals(new short[] {-3, -3, 6, 6}, tiger.frameRects[0]);
        assertEquals(8, tiger.frames[0].width);
        assertEquals(-4, tiger.partOffsetX[0][0]);
        Sprite observe = new Sprite("observe");
        assertEquals(4, observe.frames.length);
        assertEquals(300, GameLevel.levelTiles.getSequenceDuration(2));
        assertEquals(600, GameLevel.sharedTiles.getSequenceDuration(2));
        Sprite plain = new Sprite("brand0"); // no .sg: one frame shown for 100
        // 150 runs past the single frame's 100, so the sequence ends and, having no next frame,
        // stays on frame 0.
        plain.advance(150);
        assertTrue(plain.finished);
        assertEquals(0, plain.frameIndex);
    }

    @Test
    public void aFailedConditionOfAScriptWithoutOwnerShowsItsLineOverThePlayer() {
        // header: id, active, owner, repeat, step, wait, executed, extra; then "player not in
        // zone 1 yet", with text 34
        int[][] script = {{99, 1, -1, 0, 0, -1, 0, 0}, {7, 1, 1, -1, 0, 0, 34, 0}};
        // Holding the loop while the shared script list changes; the sleep gives it time to stop
        // first.
        GameMidlet.hidden = true;
        Host.sleep(100);
        GameMidlet.gameplay.activeScripts.addElement(script);
        GameMidlet.hidden = false;
        Host.waitFor("the line", new Host.Check() {
            public boolean ok() {
                return GameMidlet.gameplay.speechBubble != null;
            }
        });
        // With owner -1 the line is spoken by the player.
        assertSame(GameLevel.player, GameMidlet.gameplay.speaker);
        GameMidlet.hidden = true;
        Host.sleep(100);
        // Removed again because the later tests share this loaded level.
        GameMidlet.gameplay.activeScripts.removeElement(script);
        GameMidlet.hidden = false;
        Host.closeDialog();
    }

    @Test
    public void walkabilityFollowsTheKindOfTheTile() {
        Actor elephant = GameLevel.player;
        assertTrue(GameLevel.isWalkable(elephant, 1, 1)); // floor, kind 10
        assertTrue(GameLevel.isWalkable(elephant, 13, 14)); // swamp, kind 300
        assertFalse(GameLevel.isWalkable(elephant, 0, 5)); // wall, kind 100
        assertFalse(GameLevel.isWalkable(elephant, -1, 5)); // off the map
        assertFalse(GameLevel.isWalkable(elephant, 5, 24));
    }

    @Test
    public void wallsStopThePlayer() {
        Host.hold(Host.LEFT, 800);
        Host.hold(Host.UP, 800);
        int x = GameLevel.player.posX >> 8;
        int y = GameLevel.player.posY >> 8;
        assertTrue("x " + x, x >= 11 && x <= 13); // the 6 px box against the wall at x < 8
        assertTrue("y " + y, y >= 11 && y <= 13);
        // Pixels 11 to 13 fall in column 1 (pixels 8 to 15), the first column right of the wall.
        assertEquals(1, GameLevel.player.getTileX());
    }
}
