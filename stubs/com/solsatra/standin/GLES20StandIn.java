package com.solsatra.standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the GPU renderer (android.opengl.GLES20) under Robolectric, where no GL exists: a
 * shadow that hands out increasing non-zero ids for the glGen and glCreate calls, answers true to
 * every status query, gives attribute locations numbered per program (GL has 16 attribute slots)
 * and uniform locations, and names itself as the renderer. Every other GL call draws nothing. Registered through
 * robolectric.properties (shadows=com.solsatra.standin.GLES20StandIn).
 */
@Implements(GLES20.class)
public class GLES20StandIn {
    public static final String RENDERER = "GLES20 stand-in";

    private static int nextId = 1;
    private static int nextLocation;
    private static final HashMap<Integer, List<String>> attributes = new HashMap<>();

    private static void fill(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = nextId++;
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] ids, int offset) {
        fill(n, ids, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        fill(n, ids, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] ids, int offset) {
        fill(n, ids, offset);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] ids, int offset) {
        fill(n, ids, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return nextId++;
    }

    @Implementation
    protected static int glCreateProgram() {
        return nextId++;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        List<String> names = attributes.computeIfAbsent(program, p -> new ArrayList<>());
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return nextLocation++;
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_RENDERER ? RENDERER : name == GLES20.GL_EXTENSIONS ? "" : "OpenGL ES 2.0";
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

}
