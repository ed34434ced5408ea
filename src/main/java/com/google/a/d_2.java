/*
 * Checked exception handed out by SV: normally one shared instance with an empty stack trace, and
 * a new instance on each call when bBe is set.
 */
package com.google.a;

public final class d_2 extends g
{
    private static final d_2 bBc;

    static
    {
        bBc = new d_2();
        bBc.setStackTrace(bBf);
    }

    private d_2()
    {
    }

    public static d_2 SV()
    {
        return bBe ? new d_2() : bBc;
    }
}
