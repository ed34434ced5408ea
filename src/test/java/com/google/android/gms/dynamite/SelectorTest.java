package com.google.android.gms.dynamite;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
    private static VersionProvider versions(final int remote, final int local) {
        return new VersionProvider() {
            public int getRemoteVersion(Context context, String libraryName) {
                return remote;
            }

            public int getVersion(Context context, String libraryName, boolean allowRemote) {
                return local;
            }
        };
    }

    /** The newer module wins, a tie goes to the remote one, and none is chosen when neither exists. */
    @Test
    public void newerSelectorPicksTheHigherVersion() {
        Context context = RuntimeEnvironment.getApplication();
        Selector selector = new LocalNewerSelector();
        assertEquals(1, selector.select(context, "lib", versions(4, 7)).source);
        assertEquals(-1, selector.select(context, "lib", versions(5, 5)).source);
        assertEquals(0, selector.select(context, "lib", versions(0, 0)).source);
    }
}
