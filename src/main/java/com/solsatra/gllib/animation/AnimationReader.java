/*
 * Decodes a binary animation description in the constructor: a bone table, then actions built from
 * commands, then frame sequences. Fields are consumed in a fixed order with no tags, and some are
 * read only to skip them, so every read must match the stream layout. Fixed-point ints become
 * floats by dividing by 100, and frame numbers become times by multiplying by
 * Globals.frameDuration. Each curve reader returns the time of its last key, and the largest of
 * these becomes the sequence duration.
 */
package com.solsatra.gllib.animation;

import com.solsatra.gllib.anim.Globals;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.secure.ByteOrderInputStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads bones, actions and animation sequences from a stream.
 */
public final class AnimationReader {
    private ArrayList<Action> actions;
    
    private ArrayList<FrameSequence> sequences;
    
    private ArrayList<Bone> bones; 
    
    /**
     * An IOException is printed and stops parsing, which leaves the lists holding whatever was
     * read so far. Other exceptions reach the caller, such as an IndexOutOfBoundsException from a
     * bad index.
     */
    public AnimationReader(Sprite sprite, ByteOrderInputStream in) {
        try {
            this.bones = new ArrayList<Bone>();
            this.actions = new ArrayList<Action>();
            this.sequences = new ArrayList<FrameSequence>();
            
            readBones(in);
            
            final short actionsCount = in.readShort();
            
            for (int a = 0; a < actionsCount; a++) {
                final Action action = new Action();
                // This is applied only after the commands are read, so it can be checked against
                // them.
                final short activeIndex = in.readShort();
                final short commands = in.readShort();
                
                // Keeps the last valid bone when a command's index is out of range
                Bone bone = null;
                
                for (int c = 0; c < commands; c++) {
                    final int type = in.read();
                    final short targetId = in.readShort(); 
                    final short boneIndex = in.readShort();
                    
                    if (boneIndex >= 0 && boneIndex < bones.size()) {
                        bone = bones.get(boneIndex);
                    }
                    
                    // Bone starts as null for each action, so any command before the first
                    // in-range index gets a null bone.
                    final Command command = new Command(bone);
                    command.type = type;
                    command.targetId = (int) targetId;
                    
                    // Five 32-bit values follow each command header (one-byte type, short target
                    // id, short bone index), and they are read only to skip them.
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    
                    // For type 1, targetId is passed to the sprite's module width and height
                    // queries.
                    if (command.type == 1) {
                        sprite.getModuleWidth(command.targetId);
                        sprite.getModuleHeight(command.targetId);
                    }
                    
                    action.commands.add(command);
                }
                
                action.activeIndex = activeIndex;
                
                // get throws IndexOutOfBoundsException unless activeIndex is below the command
                // count, which aborts the constructor; a negative activeIndex skips this check.
                if (action.activeIndex >= 0) {
                    action.commands.get(action.activeIndex);
                }
                
                actions.add(action);
            }
            
            final short numSequences = in.readShort();
            
            for (int i = 0; i < numSequences; i++) {
                readSequence(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each track is a skipped short, a key count and then that many (frame, value) short pairs,
     * and it is appended to the sequence as its own entry. Returns the latest end time over all
     * tracks as an int, or 0 when the track count is not positive.
     */
    private static int 
    readIntervalTracks(ByteOrderInputStream in, ArrayList<Object> sequence) 
            throws IOException {
        final short trackCount = in.readShort();
        int lastTime = 0;
        
        for (int track = 0; track < trackCount; ++track) {
            in.readShort();
            final int frameCount = in.readShort();
            final IntervalTrack keys = new IntervalTrack(frameCount);
            
            for (int i = 0; i < frameCount; i++) {
                final int frame = in.readShort();
                final int val = in.readShort();
                
                keys.times[i] = frame * Globals.frameDuration;
                keys.values[i] = val;
            }
            
            sequence.add(keys);
            // The last key is taken as the track's end time, so each track needs at least one key.
            lastTime = (int) Math.max(lastTime, keys.times[keys.times.length - 1]);    
        }
        
        return lastTime;
    }
    
    /**
     * Each key is a frame short and an int divided by 100 (250 gives 2.5), followed by its
     * sampling block. Returns the last key's time as an int; a key count below 1 makes Curve throw
     * IllegalArgumentException.
     */
    private int readTimingCurve(ByteOrderInputStream in, ArrayList<Object> sequence, Bone value) throws IOException {
        final int frameCount = in.readShort();
        TimingCurve timings = new TimingCurve(frameCount);
        
        for (int i = 0; i < frameCount; ++i) {
            final float time = in.readShort() * Globals.frameDuration;
            final float z = in.readInt() / 100.0f;
            
            final int offset = i << 1;
            
            timings.timeValues[offset] = time;
            timings.timeValues[offset + 1] = z;
            
            readCurveSamples(in, timings, i);
        }
        
        sequence.add(timings);
        
        // Index 2*(keyCount-1) holds the last key's time, so 4 keys give index 6.
        return (int) timings.timeValues[(timings.modes.length << 1) - 2];
    }
    
    /**
     * Reads one mode byte for the key at index. A mode other than SAMPLE_NONE or SAMPLE_PRECALC
     * reads nothing more and leaves modes[index] at 0.
     */
    private static void readCurveSamples(ByteOrderInputStream in, Curve curve, int index) throws IOException {
        final int mode = in.read();
        
        switch (mode) {
            case Curve.SAMPLE_NONE:
                curve.modes[index] = Curve.SAMPLE_NONE;
                
                break;
                
            case Curve.SAMPLE_PRECALC:
                // Read collocation points
                final float cp1x = in.readInt() / 100.0f;
                final float cp1y = in.readInt() / 100.0f;
                final float cp2x = in.readInt() / 100.0f;
                final float cp2y = in.readInt() / 100.0f;
                
                curve.modes[index] = Curve.SAMPLE_PRECALC;
                
                // Each key owns 20 (x, y) pairs, which is 40 floats, so key 2 starts at 80.
                int offset = (index * Curve.UNIT_SAMPLES) << 1;
                
                // Precalculate a set of samples
                for (int s = 0; s < Curve.UNIT_SAMPLES; ++s) {
                    final float t = s / (float) (Curve.UNIT_SAMPLES - 1);
                    final float a = 0.0f;
                    final float b = 1.0f;
                    
                    // The endpoints are fixed at 0 and 1, and t runs from 0 to 1 in steps of 1/19.
                    final float x = MathUtil.evalCubicBezier(a, cp1x, cp2x, b, t);
                    final float y = MathUtil.evalCubicBezier(a, cp1y, cp2y, b, t);
                    
                    curve.samples[offset++] = x;
                    curve.samples[offset++] = y;
                }
                
                break;
        }
    }
    
    /**
     * Each key is a frame short and two ints divided by 100, stored as a (time, x, y) triple
     * before its sampling block.
     */
    private int readVector3Curve(ByteOrderInputStream in, ArrayList<Object> sequence, Bone value) throws IOException {
        final int frameCount = in.readShort();
        Vector3Curve vector = new Vector3Curve(frameCount);
        
        for (int i = 0; i < frameCount; ++i) {
            final int frame = in.readShort();
            final int x = in.readInt();
            final int y = in.readInt();
            
            vector.setVector(i, frame * Globals.frameDuration, x / 100.0f, y / 100.0f);
            readCurveSamples(in, vector, i);
        }
        
        sequence.add(vector);
        
        // Index 3*(keyCount-1) holds the last key's time, the first slot of its triple.
        return (int) vector.vectors[(vector.modes.length * 3) - 3];
    }
    
    /**
     * Same layout as readVector3Curve, but both ints are divided by 100 twice, so 12345 becomes
     * 1.2345.
     */
    private int readScaledVector3Curve(ByteOrderInputStream in, ArrayList<Object> sequence, Bone value) throws IOException {
        final int frameCount = in.readShort();
        ScaledVector3Curve svector = new ScaledVector3Curve(frameCount);
        
        for (int i = 0; i < frameCount; ++i) {
            final float frame = in.readShort() * Globals.frameDuration;
            final float x = (( in.readInt() / (float) (100)) / (float) (100));
            final float y = (( in.readInt() / (float) (100)) / (float) (100));
            
            svector.setVector(i, frame, x, y);
            readCurveSamples(in, svector, i);
        }
        
        sequence.add(svector);
        
        return (int) svector.vectors[(svector.modes.length * 3) - 3];
    }
    
    /**
     * The count is read unsigned. A predecessor must be a bone already read; a negative or
     * not-yet-read id, such as -1, gives null.
     */
    private void readBones(ByteOrderInputStream in) throws IOException {
        final int count = in.readUnsignedShort();
        
        for (int i = 0; i < count; i++) {
            Bone predecessor = null;
            final short id = in.readShort();
            
            if (id >= 0 && id < bones.size()) {
                predecessor = bones.get(id);
            }
            
            final Bone bone = new Bone(this, predecessor);
            // A skipped short comes first, then offsetX, offsetY, scaleX, scaleY and rotation,
            // each an int divided by 100.
            in.readShort();
            bone.offsetX = in.readInt() / 100.0f;
            bone.offsetY = in.readInt() / 100.0f;
            bone.scaleX = in.readInt() / 100.0f;
            bone.scaleY = in.readInt() / 100.0f;
            bone.rotation = in.readInt() / 100.0f;
            bones.add(bone);
        }
    }
    
    /**
     * Each entry names a bone and holds four blocks, and every resulting curve and track goes into
     * one flat list in read order.
     */
    private void readSequence(ByteOrderInputStream in) throws IOException {
        int duration = 0;
        final ArrayList<Object> sequence = new ArrayList<Object>();
        final short numActions = in.readShort();
        
        for (int a = 0; a < numActions; ++a) {
            final short boneId = in.readShort();
            // This is not range-checked: an id outside the bone table throws
            // IndexOutOfBoundsException.
            final Bone bone = bones.get(boneId);
            
            // The order matches the stream. Duration is the latest end time, so block ends of 10,
            // 12, 12 and 8 give 12.
            duration = Math.max(duration, readTimingCurve(in, sequence, bone));
            duration = Math.max(duration, readVector3Curve(in, sequence, bone));
            duration = Math.max(duration, readScaledVector3Curve(in, sequence, bone));
            duration = Math.max(duration, readIntervalTracks(in, sequence));
        }
        
        sequences.add(new FrameSequence(sequence, duration));
    }
}
