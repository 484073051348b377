/*
 * Checks GameMidlet's key latching, cooldown and repeat rules and its record-store slots, all
 * against one emulated game that Host starts once for the class. Before each test the game loop is
 * held by setting hidden and waiting, so only the test touches the shared static key state. Keys
 * are cleared before and after each test so latched presses do not carry over. Presses are fed
 * straight into keyPressed and keyReleased, spaced 250 ms apart where a second press must count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key latching and repeat, and the record slots, with the game loop held. */
public class InputRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Before
    public void holdTheLoop() {
        GameMidlet.hidden = true;
        // Gives the loop time to see hidden before the test changes shared key state.
        Host.sleep(100);
        GameMidlet.clearKeys();
    }

    @After
    public void releaseTheLoop() {
        GameMidlet.clearKeys();
        GameMidlet.hidden = false;
    }

    @Test
    public void aHeldKeyTriggersOnceThenAfterItsCooldowns() {
        GameMidlet.instance.keyPressed(Host.UP);
        assertTrue(GameMidlet.isKeyTriggered(1));
        // The first trigger starts a 400 cooldown; the test then sets it to 0 by hand, standing in
        // for time passing.
        assertEquals(400, GameMidlet.keyCooldown);
        assertFalse(GameMidlet.isKeyTriggered(1));
        GameMidlet.keyCooldown = 0;
        assertTrue(GameMidlet.isKeyTriggered(1));
        // Later triggers while the key is held use the shorter 80 cooldown, and releasing the key
        // resets it to 0.
        assertEquals(80, GameMidlet.keyCooldown);
        GameMidlet.instance.keyReleased(Host.UP);
        assertEquals(0, GameMidlet.keyCooldown);
        assertFalse(GameMidlet.isKeyTriggered(1));
    }

    @Test
    public void aPressIsConsumedOnceAndTakesTheOtherPressesWithIt() {
        GameMidlet.instance.keyPressed(Host.FIRE);
        // Waits past the 200 ms window so that RIGHT is not dropped.
        Host.sleep(250);
        GameMidlet.instance.keyPressed(Host.RIGHT);
        assertTrue(GameMidlet.consumeKeyPressed(8));
        // Consuming one press clears the other pending presses, but the key still counts as down
        // until consumeAnyKey.
        assertFalse(GameMidlet.consumeKeyPressed(16));
        assertTrue(GameMidlet.isKeyDown(8));
        assertTrue(GameMidlet.consumeAnyKey());
        assertFalse(GameMidlet.isKeyDown(8));
        Host.sleep(250);
        GameMidlet.instance.keyPressed(Host.FIRE);
        Host.sleep(100);
        GameMidlet.instance.keyPressed(Host.RIGHT); // within 200 ms of the last press: dropped
        assertFalse(GameMidlet.isKeyDown(8));
    }

    @Test
    public void aDirectionPressedAgainSoonAfterItsReleaseRepeats() {
        GameMidlet.instance.keyPressed(Host.RIGHT);
        assertFalse(GameMidlet.isKeyRepeat(8));
        GameMidlet.instance.keyReleased(Host.RIGHT);
        Host.sleep(250);
        GameMidlet.instance.keyPressed(Host.RIGHT);
        assertTrue(GameMidlet.isKeyRepeat(8));
        GameMidlet.repeatTicks = 20;
        // Once the repeat is seen, it stays on for this hold even with repeatTicks at 20. With
        // repeatTicks at 7, a new press does not repeat.
        assertTrue(GameMidlet.isKeyRepeat(8)); // latched until the next release
        GameMidlet.instance.keyReleased(Host.RIGHT);
        Host.sleep(250);
        GameMidlet.instance.keyPressed(Host.RIGHT);
        GameMidlet.repeatTicks = 7;
        assertFalse(GameMidlet.isKeyRepeat(8));
        GameMidlet.instance.keyReleased(Host.RIGHT);
        Host.sleep(250);
        GameMidlet.instance.keyPressed(Host.LEFT);
        assertFalse(GameMidlet.isKeyRepeat(4)); // another key was released last
    }

    @Test
    public void recordSlotsFillFromIdOne() throws Exception {
        GameMidlet.saveData[0] = 3;
        GameMidlet.saveData[1] = 42;
        GameMidlet.saveData[2] = 1;
        // Slot n is stored as record id n + 1. Writing slot 1 into a fresh store also creates an
        // empty record 1, and writing slot 0 later fills that record without adding a third.
        assertTrue(GameMidlet.writeRecord(1));
        RecordStore store = Host.openStore();
        assertEquals(2, store.getNumRecords());
        assertEquals(0, store.getRecordSize(1));
        assertArrayEquals(new byte[] {3, 42, 1}, store.getRecord(2));
        store.closeRecordStore();
        GameMidlet.soundEnabled = true;
        assertTrue(GameMidlet.writeRecord(0));
        GameMidlet.soundEnabled = false;
        store = Host.openStore();
        assertEquals(2, store.getNumRecords());
        assertArrayEquals(new byte[] {1}, store.getRecord(1));
        store.closeRecordStore();
    }
}
