import java.util.Vector;

public final class EditorTools {
    /**
     * A static boolean, so it starts false.
     */
    public static boolean enabled;

    static {
        String[] toolNames = new String[]{"brush", "fill", "marquee", "copy", "paste", "view", "eyedrop"};
        new Vector();
        new Vector();
        new Vector();
        new Vector();
        new Vector();
        new Vector();
        new Vector();
    }
}
