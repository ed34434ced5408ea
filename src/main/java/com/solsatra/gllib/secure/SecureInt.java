package com.solsatra.gllib.secure;

import android.support.a.Utils;

/**
 * Secure integer wrapper.
 * Values are encrypted in memory and a checksum is performed on them on every read. If the checksum does not match, the value is automatically zeroed.
 */
public final class SecureInt
{
    private IntCell  key;
    private IntCell  encryptedValue;
    private long   checksum;
    
    private void init()
    {
        key            = new IntCell();
        encryptedValue = new IntCell();
    }
    
    public SecureInt()
    {
        init();
        
        // explicit ZERO to set CheckSum
        setValue(0);
    }
    
    private SecureInt(int value)
    {
        init();
        setValue(value);
    }
    
    /**
     * Return a duplicate object verified by checksum
     */
    @Override
    public final Object clone()
    {
        // Goes through getValue, so a mismatched source yields a 0 copy and is zeroed itself.
        return new SecureInt(getValue());
    }

    public final int getValue()
    {
        int r = (encryptedValue.value ^ key.value);
        r     = (~r);
        if (Utils.checksum((long)r) != checksum)
        {
            r = 0;
            setValue(r);
        }
        return r;
    }
    
    public final void setValue(int value)
    {
        key.value            = SeedGenerator.next();
        // A fresh key on each write changes the stored bits even when the same value is written
        // again.
        encryptedValue.value = ((~value) ^ key.value);
        checksum             = Utils.checksum((long)value);
    }
}
