/** Ways through levels whose route needs more than one key. */
public class Play {
    /** Level 6: pages the twins' dialog, then collects the targets top right and bottom left. */
    public static void level6() {
        Host.waitFor("the dialog", new Host.Check() {
            public boolean ok() {
                return GameMidlet.gameplay.speechBubble != null;
            }
        });
        // The dialog is closed before the route is walked.
        Host.closeDialog();
        Host.holdUntil(Host.RIGHT, "the first target", new Host.Check() {
            public boolean ok() {
                return GameMidlet.gameplay.collectedCount == 1;
            }
        });
        // The second target is reached along row 18, the bottom row.
        Host.holdUntil(Host.DOWN, "the bottom row", new Host.Check() {
            public boolean ok() {
                return GameLevel.player.getTileY() == 18;
            }
        });
        Host.holdUntil(Host.LEFT, "the second target", new Host.Check() {
            public boolean ok() {
                return GameMidlet.gameplay.collectedCount == 2;
            }
        });
    }
}
