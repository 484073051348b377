/** Ways through levels whose route needs more than one key. */
public class Play {
    /** Level 6: pages the twins' dialog, then collects the targets top right and bottom left. */
    public static void level6() {
        Host.waitFor("the dialog", new Host.Check() {
            public boolean ok() {
                return GameMidlet.gameplay.speechBubble != null;
            }
        });
        while (GameMidlet.gameplay.speechBubble != null) {
            Host.press(Host.FIRE);
            Host.sleep(1100);
        }
        Host.hold(Host.RIGHT, 3000);
        Host.hold(Host.DOWN, 3500);
        Host.hold(Host.LEFT, 4500);
    }
}
