/*
 * Loads model ids 0 to 249 into ModelCache from the /MODELS pack as a Runnable, so it can run on
 * its own thread. The pack is opened before the loop and closed after it, and loaded is set just
 * before closing.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.resources.ResourcePaths;
import com.solsatra.gllib.pack.PackReader;

public final class ModelLoader implements Runnable
{
    private boolean loaded = false;
    
    public ModelLoader() {
        this.loaded = false;
    }
    
    @Override
    public final void run() {
        final PackReader packReader = new PackReader();
        packReader.init(ResourcePaths.gamePackNames);
        packReader.openPack("/MODELS");
        for (int i = 0; i < 250; ++i) {
            ModelCache.loadModel(i, packReader);
        }
        this.loaded = true;
        packReader.close();
    }
}
