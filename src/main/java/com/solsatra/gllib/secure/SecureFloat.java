/*
 * Keeps the whole part of a float passed through GLLib.encodeInt and the fractional part as it is.
 * getValue decodes the whole part and adds the fraction back: 3.75 is stored as encodeInt(3) plus
 * 0.75, and -2.5 as encodeInt(-2) plus -0.5.
 */
package com.solsatra.gllib.secure;

import com.solsatra.gllib.GLLib;

public final class SecureFloat
{
    public float fraction;
    public int   encodedInt;

    public SecureFloat(float value)
    {
        encodedInt = GLLib.encodeInt((int)value);
        fraction   = value - ((int)value);
    }
    
    public SecureFloat()
    {
        encodedInt = GLLib.defaultEncodedInt();
    }
    
    public final float getValue()
    {
        return GLLib.decodeInt(encodedInt) + (fraction - (int)fraction);
    }
    
    public final void setValue(float value)
    {
        encodedInt = GLLib.encodeInt((int)value);
        fraction   = value - ((int)value);
    }
}
