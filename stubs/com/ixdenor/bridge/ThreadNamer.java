// Stand-in for the viewability bridge SDK's thread factory for its background task.
package com.ixdenor.bridge;

import java.util.concurrent.ThreadFactory;

final class ThreadNamer implements ThreadFactory {
    ThreadNamer(ScriptController controller) {
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ViewabilityBridge");
        thread.setDaemon(true);
        return thread;
    }
}
