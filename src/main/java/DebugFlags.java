/**
 * Reports whether debug mode is on; the answer is always false.
 */
public final class DebugFlags {
    public static boolean isDebugMode() {
        return false;
    }
}
