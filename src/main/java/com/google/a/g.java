/*
 * Base checked exception that records no stack trace. bBe is true when the
 * surefire.test.class.path property exists, and bBf is an empty trace for subclasses.
 */
package com.google.a;

public abstract class g extends Exception
{
    protected static final boolean              bBe = System.getProperty("surefire.test.class.path") != null;
    protected static final StackTraceElement[] bBf = new StackTraceElement[0];

    g()
    {
    }

    @Override
    public final synchronized Throwable fillInStackTrace()
    {
        return null;
    }
}
