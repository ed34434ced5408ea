package com.solsatra.android.GAND.shader;

/**
 * Interface for objects with lifecycle phases
 * Used for start/stop/pause/resume events
 */
public interface Lifecycle {

    /**
     * Called when lifecycle phase starts
     */
    void onStart();

    /**
     * Called when lifecycle phase stops
     */
    void onStop();

    /**
     * Called when lifecycle is paused
     */
    void onPause();

    /**
     * Called when lifecycle is resumed
     */
    void onResume();

}
