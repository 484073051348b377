import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator's Headless host in this JVM (one game per test JVM) and presses
 * keys through the game's own key handlers.
 */
public class Host {
    /**
     * Number keys use the MIDP key codes, which are their ASCII digits: '2'=50, '8'=56, '4'=52,
     * '6'=54, '5'=53. Soft keys are -6 and -7.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, HASH = 35, ZERO = 48;

    /** Starts the game with the JAD properties given as "key: value" lines. */
    public static void start(String... properties) throws Exception {
        // The JAD carries the attributes the emulator needs to find Main, and it is deleted when
        // the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Game,,Main\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                + "MIDlet-Version: 1.0.0\n");
        for (String p : properties) {
            w.write(p + "\n");
        }
        w.close();
        // A 128 x 160 screen, the same size drawnText's stub clip reports.
        final String[] args = {"--usesystemclassloader", "--resizableDevice", "128", "160",
            "Main", "--propertiesjad", jad.getPath()};
        // Headless.main does not return while the game runs. A daemon thread lets the test JVM
        // exit anyway.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        t.setDaemon(true);
        t.start();
        // Returns only once state 10 is reached with a menu set, so the first key press cannot be
        // lost to startup.
        waitFor("the first menu", new Check() {
            public boolean ok() {
                return GameMidlet.state == 10 && GameMidlet.currentMenu != null;
            }
        });
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check) {
        waitFor(what, check, 10000);
    }

    /**
     * Polls every 10 ms and fails with the description after ms milliseconds.
     */
    public static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Holds a key for three frames, then lets it go; presses closer than 200 ms are dropped. */
    public static void press(int keyCode) {
        // A 150 ms hold plus 100 ms gap gives 250 ms between presses, above the 200 ms window in
        // which a press is dropped.
        hold(keyCode, 150);
        sleep(100);
    }

    /** Holds a key until the check passes. */
    public static void holdUntil(int keyCode, String what, Check check) {
        GameMidlet.instance.keyPressed(keyCode);
        try {
            waitFor(what, check);
        } finally {
            // Released in finally, so a timeout cannot leave the key down for later tests.
            GameMidlet.instance.keyReleased(keyCode);
        }
    }

    public static void hold(int keyCode, long ms) {
        GameMidlet.instance.keyPressed(keyCode);
        sleep(ms);
        GameMidlet.instance.keyReleased(keyCode);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the start: answers the sound prompt and passes the brand screens to the main menu. */
    public static void toMainMenu(boolean sound) {
        if (sound) {
            press(UP);
        }
        press(FIRE);
        // At most four more presses to pass the brand screens; stops as soon as the main menu
        // shows.
        for (int i = 0; i < 4 && GameMidlet.currentMenu != GameMidlet.mainMenu; i++) {
            press(FIRE);
        }
        waitForMainMenu();
    }

    /** Waits through the loading bar into play on the given level. */
    public static void waitForLevel(final int level) {
        waitFor("level " + level, new Check() {
            public boolean ok() {
                return GameMidlet.state == 100 && GameLevel.levelIndex == level
                        && GameMidlet.gameplay != null && GameLevel.player != null;
            }
        });
    }

    /** Selects the main-menu item with this text. */
    public static void choose(String item) {
        MenuScreen menu = GameMidlet.currentMenu;
        int i = 0;
        // Fails after more DOWN presses than the menu has items, so an absent item cannot loop
        // forever.
        while (!menu.items[menu.selectedIndex].equals(item)) {
            press(DOWN);
            if (++i > menu.items.length) {
                throw new AssertionError("no item " + item);
            }
        }
        press(FIRE);
    }

    public static void waitForMainMenu() {
        waitFor("the main menu", new Check() {
            public boolean ok() {
                return GameMidlet.state == 10 && GameMidlet.currentMenu == GameMidlet.mainMenu;
            }
        });
    }

    /** Ends the game through its own exit prompt, then starts it again as a new VM would. */
    public static void exitAndRestart() throws Exception {
        choose("Exit");
        press(UP); // yes
        press(FIRE);
        // Kept so the wait below can tell the restarted instance from this one.
        final GameMidlet old = GameMidlet.instance;
        waitFor("the game to end", new Check() {
            public boolean ok() {
                return !GameMidlet.running;
            }
        });
        GameLevel.highestLevel = 0; // a new VM starts with fresh statics
        GameMidlet.soundEnabled = false;
        GameMidlet.paused = false;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the new game's first menu", new Check() {
            public boolean ok() {
                return GameMidlet.instance != old && GameMidlet.state == 10
                        && GameMidlet.currentMenu == GameMidlet.startMenu;
            }
        });
    }

    /** The key sequence that the main menu checks to toggle the cheat. */
    public static void enterCheat() {
        int[] keys = {LEFT, RIGHT, LEFT, LEFT, RIGHT, RIGHT, ZERO};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    public static void waitForState(final int state) {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                return GameMidlet.state == state;
            }
        });
    }

    /** Waits for the results screen after a win. */
    public static void waitForResults() {
        waitFor("the results", new Check() {
            public boolean ok() {
                return GameLevel.levelWon && GameLevel.endTimer == -1;
            }
        });
    }

    /** From play, back to the main menu through the in-game menu. */
    public static void leaveLevel() {
        press(SOFT_LEFT);
        choose("Main menu");
        press(UP); // yes
        press(FIRE);
        waitForMainMenu();
    }

    /** Pages the open dialog with the fire key until it closes. */
    public static void closeDialog() {
        // No timeout: this loops for as long as a bubble stays open.
        while (GameMidlet.gameplay.speechBubble != null) {
            press(FIRE);
            sleep(1100);
        }
    }

    /** Opens the game's record store, the only one the game makes. */
    public static RecordStore openStore() throws Exception {
        // Fails with an index error if no store exists yet.
        return RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    }

    /** Paints the level once, with the loop held; returns the strings drawn, each ended by '|'. */
    public static String drawnText() {
        final StringBuffer text = new StringBuffer();
        // Records only drawString. The clip queries report the full 128 x 160 screen.
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('|');
            }
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y,
                    int anchor) {}
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 128; }
            public int getClipHeight() { return 160; }
        };
        // Holds the loop, and the pause lets it notice before this paint. The finally block always
        // releases it.
        GameMidlet.hidden = true;
        sleep(100);
        try {
            GameMidlet.gameplay.paint(g);
        } finally {
            GameMidlet.hidden = false;
        }
        return text.toString();
    }
}
