/**
 * Sends the given exception's stack trace to the standard error stream.
 */
public final class ExceptionPrinter
{
    public static void printException(Exception e)
    {
        e.printStackTrace();
    }
}
