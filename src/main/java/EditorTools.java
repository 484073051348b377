/**
 * Holds one global switch, enabled, which starts false and any code may set.
 */
public final class EditorTools {
    public static boolean enabled;
}
