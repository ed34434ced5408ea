/*
 * Holds state as public fields with no methods, so any code may read or change them directly and
 * no range is checked.
 */
package com.solsatra.android.GAND.board;

/**
 * Plain mutable holder. A value of -1 marks unset indices, phase starts at -2, and frameDelays
 * holds 114 zeroed entries.
 */
public final class StateData {

    public int typeId;
    public int posX;
    public int posY;
    public int targetIndex = -1;
    public int prevIndex = -1;
    public boolean flipX = false;
    public boolean flipY = false;
    public int tickCount;
    public int stepIndex = -1;
    public int lastStep = -1;
    public boolean completed;
    public int phase = -2;
    public int queueIndex = -1;
    public int layer = -1;
    public int slotCount;
    public int slotIndex;
    public boolean hidden;
    public boolean paused;
    public float rotation;
    /**
     * With no initializer, scale starts at 0f, as do rotation and speed.
     */
    public float scale;
    public float speed;
    /**
     * The length stays 114, so an index outside 0 to 113 throws ArrayIndexOutOfBoundsException.
     */
    public int[] frameDelays = new int[114];
    public int repeatCount = 0;
    public boolean fired;
    public int frameIndex;
    public boolean selected = false;
    /**
     * Starts as null.
     */
    public String label;
    public boolean dirty;
}
