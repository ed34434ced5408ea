/*
 * Tracks touch-pointer input as a small per-frame state machine. It keeps one pointer in scalar
 * fields, or, when RenderConfig.inputBufferSize is above 1, each pointer slot in parallel arrays.
 * The onPointer handlers store coordinates in the slot chosen by setCurrentPointer and raise
 * pending flags. endFrame turns those flags into states and takes a snapshot of the coordinates,
 * and the next call to updatePointers advances one-frame states (1 and 3 become 4, 2 becomes 0).
 * All state is static and shared, and resetPointers must run before multi-pointer events arrive,
 * because the handlers and endFrame index the arrays without a null check.
 */
package com.solsatra.gllib;

import com.solsatra.gllib.render.RenderConfig;

public final class PointerInput {
    /**
     * When set, setCurrentPointer may switch activePointer between slots 0 and 1; when clear,
     * setCurrentPointer leaves activePointer as it is.
     */
    public static boolean multiPointerEnabled = false;
    /**
     * Slot whose events also drive rawX/rawY, the pending flags and currentState; within this
     * class only setCurrentPointer assigns it, to 0 or 1.
     */
    public static int activePointer = 0;
    /**
     * State codes as tested by the queries: 0 idle, 1 pressed (isPointerPressed), 2 released
     * (isPointerReleased), 3 dragged (isPointerDragged), 4 held (isPointerDown).
     */
    private static int currentState;
    /**
     * Raised by the event handlers, or for release by updatePointers(true), and turned into a
     * state by the next endFrame.
     */
    private static boolean pressedPending;
    private static boolean releasedPending;
    private static boolean draggedPending;
    /**
     * Latest event position of the active pointer; curX/curY hold the copy taken at endFrame, and
     * prevX/prevY hold the copy from the endFrame before that.
     */
    private static int rawX;
    private static int rawY;
    private static int curX;
    private static int prevX;
    private static int curY;
    private static int prevY;
    private static int currentPointer;
    /**
     * Per-slot arrays, all sized RenderConfig.inputBufferSize and only allocated in multi-pointer
     * mode: pointerX/Y hold the latest event positions, frameX/Y the endFrame snapshot and
     * prevPointerX/Y the snapshot before it.
     */
    private static int[] pointerX;
    private static int[] pointerY;
    private static int[] frameX;
    private static int[] frameY;
    private static int[] prevPointerX;
    private static int[] prevPointerY;
    /**
     * Per-slot counterparts of the pending flags and currentState.
     */
    private static boolean[] pressedFlags;
    private static boolean[] releasedFlags;
    private static boolean[] draggedFlags;
    private static int[] pointerStates;

    public static final void resetPointers() {
        currentState = 0;
        if (RenderConfig.inputBufferSize > 1) {
            // Arrays are allocated on the first call only, with pressedFlags checked for all of
            // them; later calls reuse them, so they keep the length inputBufferSize had then.
            if (pressedFlags == null) {
                pointerX = new int[RenderConfig.inputBufferSize];
                pointerY = new int[RenderConfig.inputBufferSize];
                prevPointerX = new int[RenderConfig.inputBufferSize];
                prevPointerY = new int[RenderConfig.inputBufferSize];
                frameX = new int[RenderConfig.inputBufferSize];
                frameY = new int[RenderConfig.inputBufferSize];
                pointerStates = new int[RenderConfig.inputBufferSize];
                pressedFlags = new boolean[RenderConfig.inputBufferSize];
                releasedFlags = new boolean[RenderConfig.inputBufferSize];
                draggedFlags = new boolean[RenderConfig.inputBufferSize];
            }
            // Only states are cleared; coordinates and per-slot flags carry over.
            for (int i = 0; i < RenderConfig.inputBufferSize; i++) {
                pointerStates[i] = 0;
            }
        }
    }

    /**
     * Records a press for slot currentPointer. The scalar fields change only when that slot is the
     * active one, so another slot's press leaves currentState untouched. The state itself changes
     * at the next endFrame.
     */
    public static void onPointerPressed(int x, int y) {
        if (currentPointer > RenderConfig.inputBufferSize) {
            new StringBuilder().append("pointerPressed: pointer ID ").append(currentPointer).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            if (currentPointer == activePointer) {
                rawX = x;
                rawY = y;
            }
            pointerX[currentPointer] = x;
            pointerY[currentPointer] = y;
            pressedFlags[currentPointer] = true;
            if (currentPointer == activePointer) {
                pressedPending = true;
            }
        } else {
            // Single-pointer mode ignores currentPointer, and every event goes to the scalar
            // fields.
            rawX = x;
            rawY = y;
            pressedPending = true;
        }
    }

    /**
     * Same flow as onPointerPressed, raising the drag flags instead.
     */
    public static void onPointerDragged(int x, int y) {
        if (currentPointer > RenderConfig.inputBufferSize) {
            new StringBuilder().append("pointerDragged: pointer ID ").append(currentPointer).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            if (currentPointer == activePointer) {
                rawX = x;
                rawY = y;
            }
            pointerX[currentPointer] = x;
            pointerY[currentPointer] = y;
            draggedFlags[currentPointer] = true;
            if (currentPointer == activePointer) {
                draggedPending = true;
            }
        } else {
            rawX = x;
            rawY = y;
            draggedPending = true;
        }
    }

    /**
     * Same flow, raising the release flags; when endFrame applies a release it also drops any
     * pending drag.
     */
    public static void onPointerReleased(int x, int y) {
        if (currentPointer > RenderConfig.inputBufferSize) {
            new StringBuilder().append("pointerReleased: pointer ID ").append(currentPointer).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            if (currentPointer == activePointer) {
                rawX = x;
                rawY = y;
            }
            pointerX[currentPointer] = x;
            pointerY[currentPointer] = y;
            releasedFlags[currentPointer] = true;
            if (currentPointer == activePointer) {
                releasedPending = true;
            }
        } else {
            rawX = x;
            rawY = y;
            releasedPending = true;
        }
    }

    /**
     * Advances the states left from the previous frame: 1 and 3 become 4, 2 becomes 0, and 4 and 0
     * stay. Passing true also forces a release: coordinates become -1 and release flags are raised
     * for every slot, so the next endFrame sets state 2 and discards pending presses and drags.
     */
    public static final void updatePointers(boolean processState) {
        switch (currentState) {
            case 1:
            case 3:
                setPointerState(activePointer, 4);
                break;
            case 2:
                setPointerState(activePointer, 0);
                break;
        }
        // prev takes the copy made by the last endFrame before endFrame overwrites cur.
        prevX = curX;
        prevY = curY;
        if (processState) {
            rawY = -1;
            rawX = -1;
            if (pointerX != null) {
                for (int i = 0; i < pointerX.length; i++) {
                    pointerX[i] = -1;
                    pointerY[i] = -1;
                }
            }
            releasedPending = true;
            draggedPending = false;
            pressedPending = false;
        }
        if (RenderConfig.inputBufferSize > 1 && pointerStates != null) {
            for (int i = 0; i < RenderConfig.inputBufferSize; i++) {
                // The first switch has already moved pointerStates[activePointer], so this loop
                // sees 4 or 0 there and leaves it, and no slot advances twice.
                switch (pointerStates[i]) {
                    case 1:
                    case 3:
                        setPointerState(i, 4);
                        break;
                    case 2:
                        setPointerState(i, 0);
                        break;
                }
                // prevPointer keeps the frameX/Y written at the last endFrame, mirroring
                // prevX/prevY.
                prevPointerX[i] = frameX[i];
                prevPointerY[i] = frameY[i];
                if (processState) {
                    pressedFlags[i] = false;
                    draggedFlags[i] = false;
                    releasedFlags[i] = true;
                }
            }
        }
    }

    /**
     * Sets slot t to state s; in multi mode the active slot's state is copied into currentState,
     * so both views agree.
     */
    private static void setPointerState(int t, int s) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_SwitchState: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            dispatchPointerRange(t, pointerStates[t], s);
            pointerStates[t] = s;
            if (t == activePointer) {
                currentState = s;
                return;
            }
            return;
        }
        dispatchActivePointer(currentState, s);
        currentState = s;
    }

    /**
     * Calls dispatchPointerRange only in multi mode, and that method calls back only when
     * inputBufferSize <= 1, so the pair cannot recurse; in either mode they end after the range
     * check.
     */
    private static void dispatchActivePointer(int o, int n) {
        if (RenderConfig.inputBufferSize > 1) {
            dispatchPointerRange(activePointer, o, n);
        }
    }

    private static void dispatchPointerRange(int pid, int o, int n) {
        if (pid > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_ChangeStateCallback: pointer ID ").append(pid).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize <= 1) {
            dispatchActivePointer(o, n);
        }
    }

    /**
     * Applies one frame's input. It first advances last frame's states, then applies pending drag,
     * press and release in that order, so the last one wins. Example: a press and a release in the
     * same frame leave state 2, so isPointerPressed never reports that press, and the next
     * endFrame turns the 2 into 0.
     */
    public static final void endFrame() {
        updatePointers(false);
        if (draggedPending) {
            setPointerState(activePointer, 3);
            draggedPending = false;
        }
        if (pressedPending) {
            setPointerState(activePointer, 1);
            pressedPending = false;
        }
        if (releasedPending) {
            setPointerState(activePointer, 2);
            releasedPending = false;
            draggedPending = false;
        }
        // Copy of the active position for this frame; it reaches prevX at the next updatePointers.
        curX = rawX;
        curY = rawY;
        if (RenderConfig.inputBufferSize > 1) {
            // Slots follow the same drag, press, release order as the active pointer.
            for (int i = 0; i < RenderConfig.inputBufferSize; i++) {
                if (draggedFlags[i]) {
                    setPointerState(i, 3);
                    draggedFlags[i] = false;
                }
                if (pressedFlags[i]) {
                    setPointerState(i, 1);
                    pressedFlags[i] = false;
                }
                if (releasedFlags[i]) {
                    setPointerState(i, 2);
                    releasedFlags[i] = false;
                    draggedFlags[i] = false;
                }
                // frameX/Y become prevPointerX/Y at the next updatePointers.
                frameX[i] = pointerX[i];
                frameY[i] = pointerY[i];
            }
        }
    }

    /**
     * State 4 arrives only one endFrame after a press or drag, so this is false on the frame the
     * press is applied; isPointerHeldDown also counts 1 and 3.
     */
    public static final boolean isPointerDown(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_IsDown: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            return pointerStates[t] == 4;
        }
        return currentState == 4;
    }

    public static final boolean isPointerHeldDown(int pid) {
        if (pid > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_IsHeldDown: pointer ID ").append(pid).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            int s = pointerStates[pid];
            if (s == 4 || s == 1 || s == 3) {
                return true;
            }
            return false;
        } else if (currentState == 4 || currentState == 1 || currentState == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only between the endFrame that applied the press and the next one.
     */
    public static final boolean isPointerPressed(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_IsPressed: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            return pointerStates[t] == 1;
        }
        return currentState == 1;
    }

    public static final boolean isPointerDragged(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_IsDragged: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            return pointerStates[t] == 3;
        }
        return currentState == 3;
    }

    public static final boolean isPointerReleased(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_IsReleased: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            return pointerStates[t] == 2;
        }
        return currentState == 2;
    }

    /**
     * Returns the raw state code 0 to 4 as listed at currentState.
     */
    public static final int getPointerState(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_GetState: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (RenderConfig.inputBufferSize > 1) {
            return pointerStates[t];
        }
        return currentState;
    }

    /**
     * When slot 1 is active, a request for slot 0 reads slot 1, so callers that use 0 follow the
     * active pointer. Returns the latest event position rather than the endFrame copy, and -1
     * after updatePointers(true).
     */
    public static final int getPointerX(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_GetX: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (activePointer == 1 && t == 0) {
            t = 1;
        }
        if (RenderConfig.inputBufferSize > 1) {
            return pointerX[t];
        }
        return rawX;
    }

    public static final int getPointerY(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_GetY: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (activePointer == 1 && t == 0) {
            t = 1;
        }
        if (RenderConfig.inputBufferSize > 1) {
            return pointerY[t];
        }
        return rawY;
    }

    /**
     * Same slot remapping as getPointerX; returns the position copied at the endFrame before the
     * latest one.
     */
    public static final int getPrevPointerX(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_GetPrevX: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (activePointer == 1 && t == 0) {
            t = 1;
        }
        if (RenderConfig.inputBufferSize > 1) {
            return prevPointerX[t];
        }
        return prevX;
    }

    public static final int getPrevPointerY(int t) {
        if (t > RenderConfig.inputBufferSize) {
            new StringBuilder().append("Pointer_GetPrevY: pointer ID ").append(t).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
            GLLib.debugBreak();
        }
        if (activePointer == 1 && t == 0) {
            t = 1;
        }
        if (RenderConfig.inputBufferSize > 1) {
            return prevPointerY[t];
        }
        return prevY;
    }

    /**
     * Single-pointer mode always reports slot 0.
     */
    public static int getCurrentPointer() {
        if (RenderConfig.inputBufferSize > 1) {
            return currentPointer;
        }
        return 0;
    }

    // True when more than one pointer is in a non-idle state.
    private static boolean hasMultiplePointersActive() {
        // Walks every slot of pointerStates, so this needs the multi-pointer arrays.
        int count = 0;
        for (int i = 0; i < RenderConfig.inputBufferSize; i++) {
            if (pointerStates[i] != 0) {
                count++;
            }
        }
        return count > 1;
    }

    /**
     * Chooses the slot that later events are written to; IDs at or above inputBufferSize are
     * ignored, and single-pointer mode ignores every call.
     */
    public static void setCurrentPointer(int pointer) {
        if (RenderConfig.inputBufferSize > 1) {
            if (pointer > RenderConfig.inputBufferSize) {
                new StringBuilder().append("Pointer_SetCurrentPointer: pointer ID ").append(pointer).append(" out of range.  Change GLLibConfig.touchScreen_numPointers.");
                GLLib.debugBreak();
            }
            if (pointer < RenderConfig.inputBufferSize) {
                // Any pointer other than 1 makes slot 0 active. Pointer 1 takes over only when at
                // most one slot is non-idle, and then every state resets to 0. Example: with size
                // 2, slot 0 held (4) and slot 1 idle, the count is 1, so activePointer becomes 1
                // and slot 0 drops to 0.
                if (multiPointerEnabled) {
                    boolean active = hasMultiplePointersActive();
                    if (pointer != 1 || active) {
                        activePointer = 0;
                    } else {
                        activePointer = 1;
                        currentState = 0;
                        for (int i = 0; i < RenderConfig.inputBufferSize; i++) {
                            pointerStates[i] = 0;
                        }
                    }
                }
                currentPointer = pointer;
            }
        }
    }

    /**
     * Returns the configured buffer size even in single-pointer mode, where it is 1 or less.
     */
    public static int getPointerCount() {
        return RenderConfig.inputBufferSize;
    }

    /**
     * True when slot 1 is the active pointer, which within this class only setCurrentPointer
     * arranges.
     */
    public static boolean isAuxPointerActive() {
        return activePointer == 1;
    }
}
