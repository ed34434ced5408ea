package android.support.a;

/**
 * Preconditions of the support library.
 */
public final class Preconditions
{
    private Preconditions()
    {
    }

    /** Throws IllegalStateException with the message when the state does not hold. */
    public static void checkState(boolean state, String message)
    {
        if(!state)
            throw new IllegalStateException(message);
    }

    /** Throws IllegalArgumentException when the text is null or empty; else returns it. */
    public static String checkNotEmpty(String text)
    {
        if(text == null || text.length() == 0)
            throw new IllegalArgumentException("Given String is empty or null");
        return text;
    }

    /** Throws NullPointerException with the message when the reference is null; else returns it. */
    public static <T> T checkNotNull(T reference, String message)
    {
        if(reference == null)
            throw new NullPointerException(message);
        return reference;
    }
}
