package com.solsatra.gllib.secure;

final class SeedGenerator
{
    private static int  seed       = 2016;
    
    public static int next()
    {
        // multiply the two 4-digit halves of the seed by 1581, keep 8 digits, then add 1
        int r    = seed;
        int high = r / 10000;
        // From 2016 the first call returns 2016*1581+1 = 3187297. Intermediate sums stay within
        // int.
        seed = ((r % 10000 * 1581 + (high * 1581) % 10000 * 10000) % 100000000 + 1) % 100000000;
        return seed;
    }
}
