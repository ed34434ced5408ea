/*
 * Collects 2D and 3D draw requests into one shared CPU-side vertex and index array and submits
 * them to OpenGL ES 2.0 in as few draw calls as it can. Each primitive calls setMode, which
 * flushes pending geometry whenever the vertex layout changes, then ensureCapacity; it then writes
 * positions, packed colours or packed UVs and indices, and runs the transform stack over the new
 * vertices before advancing vertexOffset and vertexCount. flush copies the arrays into direct NIO
 * buffers and draws them with the shader looked up for currentBatch and the camera matrix.
 * Changing the texture, blend, depth, clip, tint, camera or render target flushes first, so queued
 * geometry keeps the state it was built under. Between beginRecording and endRecording the arrays
 * grow instead of flushing, and the result goes into GL buffer objects returned as a GLHandle for
 * drawMeshBatch or drawMesh; init must run before any other call.
 */
package com.solsatra.gllib.camera;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.anim.FrameBuffer;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.ShaderManager;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.render.RenderConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the renderer is a single shared set of GL state caches and
 * batch arrays.
 */
public final class BatchRenderer {
    // ── Static fields ──

    private static CameraState currentBatch;
    /**
     * True between beginRecording and endRecording; while it is set, ensureCapacity grows the
     * arrays instead of flushing, and addBatch leaves the direct buffers alone.
     */
    private static boolean recording = false;
    /**
     * When true, textured vertices carry a second UV float, so setMode makes uvComponents 4 and
     * the stride 5.
     */
    private static boolean fourComponent = false;
    public static boolean debugFlag = false;
    private static boolean fpsDebugAllowed = true;
    private static Vector3 lightDirection = new Vector3(-5.0f, 0.0f, 10.0f);
    private static Camera camera;
    /**
     * Starts at -1 so that the first setBlendFunc call, made in init with mode 0, differs and
     * really issues glBlendFunc.
     */
    private static int blendMode = -1;
    private static BitmapFont systemFont;
    private static boolean depthMask = true;
    /**
     * Starts out matching whether init enables GL depth testing, so setDepthState flushes and
     * toggles only when the requested state differs.
     */
    private static boolean depthTest = RenderConfig.useVertexBuffers;
    private static Shader currentShader;

    /**
     * Texture id last bound on each texture unit; bindTextureUnit and bindAltTexture skip
     * glBindTexture when the cached id already matches.
     */
    private static int[] boundTextures = new int[32];
    /**
     * -1 makes the first texture bind call glActiveTexture.
     */
    private static int activeTextureUnit = -1;
    private static int colorR = 255;
    private static int colorG = 255;
    private static int colorB = 255;
    private static int colorA = 255;
    /**
     * The current colour as raw float bits, with red in the low byte, then green, then blue, and
     * alpha in the high byte; fillColorAttrib copies it unchanged into each vertex.
     */
    private static float packedColor = 255.0f;
    /**
     * Z value that setVertex2 writes for every 2D vertex; drawMeshBatch also applies it as an
     * extra z translation.
     */
    public static float depthOffset = 0.0f;
    /**
     * Passed to glDepthRangef in init and to the orthographic camera built in updateViewport.
     */
    private static float nearPlane = -1.0f;
    private static float farPlane = 10000.0f;
    private static int lastProgramId = -1;
    /**
     * Scratch matrices reused by drawMesh and drawMeshBatch, so a draw allocates no array.
     */
    private static float[] modelMatrix = new float[16];
    private static float[] mvpMatrix = new float[16];
    public static int tintR = 255;
    public static int tintG = 255;
    public static int tintB = 255;
    public static int tintA = 255;
    public static FrameBuffer renderTarget;
    private static boolean lightingEnabled = true;
    private static int[] framebufferIds;

    // ── Statistics ──
    private static int drawCalls = 0;
    /**
     * Running totals: vertexTotal counts vertices, or mesh indices, submitted, while vboBytes and
     * vboSizes track the bytes uploaded through uploadBuffer for each buffer id.
     */
    private static int vertexTotal = 0;
    private static int vboBytes = 0;
    private static HashMap<Integer, Integer> vboSizes = new HashMap<>();

    // ── Buffer management ──
    private static float[] vertexData;
    /**
     * Indices of the pending batch; vertexData above holds the interleaved floats, strideFloats
     * per vertex.
     */
    private static short[] indexData;
    /**
     * Direct native-order copies that flush hands to GL; they must be at least as large as the
     * arrays, because flush puts the whole arrays into them.
     */
    private static FloatBuffer vertexBuffer;
    private static ShortBuffer indexBuffer;
    /**
     * The arrays in use when recording began. endRecording puts them back, so any larger arrays
     * grown during recording are dropped afterwards.
     */
    private static float[] savedVertices;
    private static short[] savedIndices;
    /**
     * vertexCount is the number of pending vertices and is the base for new indices; vertexOffset
     * is the float position in vertexData where the next vertex starts.
     */
    private static int vertexCount;
    private static int vertexOffset;
    /**
     * Buffer ids last bound to the element and array targets; vboBound records whether bindBuffer
     * has issued a bind since the last unbindBuffers.
     */
    private static int boundIndexBuffer = 0;
    private static int boundVertexBuffer = 0;
    private static boolean vboBound = false;

    // ── Clip rect ──
    private static int clipX;
    /**
     * Clip rect in screen units, after setClip has moved any negative origin to zero.
     */
    private static int clipY;
    private static int clipW;
    private static int clipH;

    // ── Vertex attrib cache ──
    private static int[] attribPrograms = new int[16];
    /**
     * Per-location copy of the last glVertexAttribPointer arguments, with 16 slots indexed by
     * attribute location.
     */
    private static int[] attribComponents = new int[16];
    private static int[] attribTypes = new int[16];
    private static boolean[] attribNormalized = new boolean[16];
    private static int[] attribStrides = new int[16];
    private static int[] attribPointers = new int[16];
    private static int[] attribBuffers = new int[16];

    // ── Debug rendering ──
    private static int sampleIndex = 0;
    /**
     * Ring of the last 30 per-frame FPS values; entries start at zero, so the average reads low
     * until 30 frames have been painted.
     */
    private static int[] fpsSamples = new int[30];
    private static StringBuffer textBuilder = new StringBuffer();

    // ── Text cache ──
    private static Font[] fontCache;
    /**
     * Parallel arrays that form a cache of rendered text textures, ordered by recent use with slot
     * 0 newest; drawText creates them on first use with RenderConfig.maxTextureUploads entries.
     */
    private static Texture[] textureCache;
    private static int[] colorCache;
    private static String[] textCache;

    // ── Transform stack ──
    private static TransformStack transformStack;

    // ── Constructor ──
    public BatchRenderer() {
    }

    // ── Transform stack ──
    public static void addTranslate(float x, float y, float z) {
        // Writes the next free slot and then raises depth. Every push must be undone with
        // popTransforms or pop, and depth must stay below the size the stack was built with in
        // init.
        TransformStack ts = transformStack;
        transformStack.transforms[ts.depth++].setTranslation(x, y, z);
    }
    public static void addScale(float sx, float sy) {
        TransformStack ts = transformStack;
        VertexTransform vt = transformStack.transforms[ts.depth++];
        // applyTransformStack reads mode 4 as a scale, with params 0 and 1 as the x and y factors
        // and z kept at 1.
        vt.mode = 4;
        vt.params[0] = sx;
        vt.params[1] = sy;
    }
    /**
     * Same as the three-argument form with z set to 0.
     */
    public static void addTranslate(float tx, float ty) {
        TransformStack ts = transformStack;
        transformStack.transforms[ts.depth++].setTranslation(tx, ty, 0.0f);
    }

    // ── State queries ──
    public static boolean isFourComponent() { return fourComponent; }
    /**
     * True only when the local flag and RenderConfig.useBatching are both set.
     */
    public static boolean isFpsDebugAllowed() { return fpsDebugAllowed && RenderConfig.useBatching; }
    public static int getBlendMode() { return blendMode; }
    /**
     * Returns the colour as an ARGB int, unlike packedColor, whose bytes start with red; text
     * caching compares and renders with this form.
     */
    public static int getPackedColor() { return (colorA << 24) | (colorR << 16) | (colorG << 8) | colorB; }
    public static boolean isRecording() { return recording; }

    // ── Debug rendering ──
    public static final void paintFpsDebug() {
        // Needs a BitmapFont set through setSystemFont; without one it logs a message and draws
        // nothing.
        if (systemFont == null) {
            GLLib.log("You have enabled GLLibConfig.enableFPSMemoryDebug. Trying to paint FPS debug info but system font is not set. Please specify it by calling GLLib.SetSystemFont(ASprite font) first.");
            return;
        }
        // Saves the current clip and restores it at the end, because the overlay clips to the full
        // screen.
        int cx = clipX;
        int cy = clipY;
        int cw = clipW;
        int ch = clipH;
        int lineHeight = systemFont.ascent;

        int dt = GLLib.getFrameTime();
        // A frame time of zero would divide by zero, so it is treated as 2 ms.
        if (dt == 0) dt = 2;
        // Rounds 1000/dt to the nearest integer: for dt = 16 it gives (8 + 1000) / 16 = 63, where
        // 1000/16 is 62.5.
        int fps = ((dt >> 1) + 1000) / dt;

        fpsSamples[sampleIndex] = fps;
        sampleIndex = (sampleIndex + 1) % fpsSamples.length;
        int sum = 0;
        for (int i = 0; i < fpsSamples.length; i++) sum += fpsSamples[i];
        // Adding half the sample count before dividing rounds the mean of the 30 samples to the
        // nearest integer.
        int avg = (sum + (fpsSamples.length / 2)) / fpsSamples.length;

        setClip(0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight());

        // Black boxes are filled behind both lines before the text is drawn over them.
        setColorRgb(0);
        long freeMemory = Runtime.getRuntime().freeMemory() / 1024;
        long totalMemory = Runtime.getRuntime().totalMemory() / 1024;

        textBuilder.setLength(0);
        textBuilder.append("Mem free/total ").append(freeMemory).append("/").append(totalMemory);
        String memoryStr = textBuilder.toString();

        textBuilder.setLength(0);
        textBuilder.append("FPS: ").append(fps).append("AVG30:").append(avg);
        String fpsStr = textBuilder.toString();

        // drawChars runs with a null target before each fillRect, and the fillRect then takes
        // BitmapFont.textWidth as the box width.
        systemFont.drawChars(memoryStr, null);
        // Each box is the font ascent plus 2 tall, and the second box starts that far down, so the
        // two boxes touch.
        fillRect(0.0f, 0.0f, BitmapFont.textWidth, lineHeight + 2);
        systemFont.drawChars(fpsStr, null);
        fillRect(0.0f, lineHeight + 2, BitmapFont.textWidth, lineHeight + 2);

        systemFont.setAllPalettes(0);
        // Anchor 20 is top plus left in lcdui Graphics terms. Each line sits 1 unit inside its
        // box, which puts the second line at 3 + ascent.
        systemFont.drawText(memoryStr, 1.0f, 1.0f, 20);
        systemFont.drawText(fpsStr, 1.0f, 3 + lineHeight, 20);

        setClip(cx, cy, cw, ch);
    }

    // ── Getters ──
    public static Shader getCurrentShader() { return currentShader; }
    public static Vector3 getLightDirection() { return lightDirection; }
    public static boolean isBatchingSupported() { return false; }
    public static FloatBuffer getVertexBuffer() { return vertexBuffer; }
    public static ShortBuffer getIndexBuffer() { return indexBuffer; }
    public static CameraState getCurrentBatch() { return currentBatch; }

    /**
     * Drops every pushed transform at once, however many were pushed.
     */
    public static void resetTransformStack() { transformStack.depth = 0; }
    public static int getTransformCount() { return transformStack.depth; }

    // ── Init ──
    public static void init() {
        // Enables GL_BLEND (3042), sets source-alpha-over blending (770, 771) and makes clockwise
        // faces front-facing (2304).
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glEnable(3042);
        GLES20.glBlendFunc(770, 771);
        GLES20.glFrontFace(2304);
        // Runs before currentBatch exists. This works because flush reads the batch only when
        // vertexCount is non-zero, and it is zero here.
        setBlendFunc(0, false);

        currentBatch = new CameraState();
        // Initial layout of three position floats, two UV components, a stride of 3 and no
        // indices; setMode rewrites these on the first draw.
        currentBatch.uvComponents = 2;
        currentBatch.positionComponents = 3;
        currentBatch.indexCount = 0;
        currentBatch.strideFloats = 3;

        transformStack = new TransformStack(64);

        if (RenderConfig.useVertexBuffers) {
            // Depth testing (2929) with GL_LEQUAL (515) is switched on only when
            // RenderConfig.useVertexBuffers is set, the same flag the depthTest field starts from.
            GLES20.glEnable(2929);
            GLES20.glDepthRangef(nearPlane, farPlane);
            GLES20.glDepthFunc(515);
        }

        framebufferIds = new int[1];
        GLES20.glGenFramebuffers(1, framebufferIds, 0);

        // Both arrays are sized from RenderConfig.frameTimeoutMs: that many index slots, and five
        // floats per slot, five being the widest stride setMode produces.
        vertexData = new float[5 * RenderConfig.frameTimeoutMs];
        indexData = new short[RenderConfig.frameTimeoutMs];
        // resetBuffers reads vertexData, indexData and currentBatch, so all three must be set
        // before it runs.
        resetBuffers();

        // Shaders are loaded once the batch state exists; updateViewport then creates the camera
        // and the full-screen clip.
        ShaderManager.loadShaders();
        updateViewport();
    }

    private static void resetBuffers() {
        // A direct buffer is reallocated only when it is missing or smaller than its array, in
        // native byte order, at 4 bytes per float and 2 per short.
        if (vertexBuffer == null || vertexBuffer.capacity() < vertexData.length) {
            ByteBuffer buf = ByteBuffer.allocateDirect(vertexData.length * 4);
            buf.order(ByteOrder.nativeOrder());
            vertexBuffer = buf.asFloatBuffer();
            vertexBuffer.capacity();
        }
        if (indexBuffer == null || indexBuffer.capacity() < indexData.length) {
            ByteBuffer buf = ByteBuffer.allocateDirect(indexData.length * 2);
            buf.order(ByteOrder.nativeOrder());
            indexBuffer = buf.asShortBuffer();
        }
        // Empties the pending batch without touching GL.
        vertexCount = 0;
        vertexOffset = 0;
        currentBatch.indexCount = 0;
    }

    // ── Viewport ──
    public static void updateViewport() {
        // The viewport is the logical screen size scaled to device pixels: 320 x 240 at scale 2
        // gives 640 x 480, placed at the GLLib viewport origin.
        int width = GLLib.getScreenWidth();
        int height = GLLib.getScreenHeight();
        int w = (int) (width * GLLib.getScaleX());
        int h = (int) (height * GLLib.getScaleY());
        GLES20.glViewport(GLLib.getViewportX(), GLLib.getViewportY(), w, h);
        // The camera is built once, from the first screen size, and later calls keep it.
        if (camera == null) {
            camera = new OrthoCamera(0.0f, 0.0f, width, height, nearPlane, farPlane);
        }
        // GL_SCISSOR_TEST (3089) stays enabled; setClip then resets the scissor to the whole
        // screen.
        GLES20.glEnable(3089);
        setClip(0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight());
    }

    /** Width of the drawing surface in device pixels. */
    public static int getDisplayWidth() { return GLLib.getSurfaceWidth(); }

    /**
     * Reads the camera, so it is valid only after init or setCamera.
     */
    public static float getCameraZoom() { return camera.getScale(); }
    public static Camera getCamera() { return camera; }

    // ── Buffer growth ──
    private static final void growBuffers() {
        // Doubles both arrays and copies the pending data across; the direct NIO buffers are
        // enlarged later, by ensureDirectBuffers or resetBuffers.
        GLLib.log("OPEN_GL_VBO: -----------------------increase buffer capacity, new size = " + (vertexData.length << 1));
        float[] newVertices = new float[vertexData.length << 1];
        short[] newIndices = new short[indexData.length << 1];
        GLLib.arraycopy(vertexData, 0, newVertices, 0, vertexData.length);
        GLLib.arraycopy(indexData, 0, newIndices, 0, indexData.length);
        indexData = newIndices;
        vertexData = newVertices;
    }

    private static void ensureDirectBuffers() {
        // Must run before flush can see grown arrays, because flush puts the whole vertexData and
        // indexData into these buffers.
        if (vertexBuffer.capacity() < vertexData.length) {
            vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        if (indexBuffer.capacity() < indexData.length) {
            indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
    }

    // ── Draw call management ──
    public static void resetDrawCount() { drawCalls = 0; }

    // ── Clip rect getters ──
    public static int getClipX() { return clipX; }
    public static int getClipY() { return clipY; }
    public static int getClipWidth() { return clipW; }
    public static int getClipHeight() { return clipH; }

    // ── Flush ──
    public static boolean flush() {
        // Returns false and does nothing when no vertex is pending; otherwise it issues one draw
        // call and returns true.
        boolean result = false;
        if (vertexCount != 0) {
            // The whole arrays are copied, not just the used part, and each position is rewound so
            // GL reads from the start.
            vertexBuffer.clear();
            vertexBuffer.put(vertexData);
            vertexBuffer.position(0);
            indexBuffer.clear();
            indexBuffer.put(indexData);
            indexBuffer.position(0);
            // Draws with the camera matrix only, because the model transforms were already applied
            // to the vertices on the CPU.
            ShaderManager.getShader(currentBatch).draw(null, camera.getMatrix(), null, null);
            // Clearing the texture lets the next textured draw use any texture without forcing
            // another flush.
            currentBatch.texture = null;

            vertexTotal += vertexCount;
            vertexCount = 0;
            vertexOffset = 0;
            currentBatch.indexCount = 0;
            drawCalls++;
            result = true;
        }
        return result;
    }

    // ── Recording ──
    public static void beginRecording() {
        // Pending screen geometry is drawn first so it does not end up in the recording; the mode
        // becomes textured with three position floats, and blending goes to mode 0.
        flush();
        setMode(2, 3);
        setBlendFunc(0, false);
        recording = true;
        // Sprite.setCullingEnabled is set false while recording, and endRecording sets it true
        // again.
        Sprite.setCullingEnabled(false);
        // Remembers the live arrays, because growBuffers may replace vertexData and indexData
        // during recording and endRecording restores these.
        savedVertices = vertexData;
        savedIndices = indexData;
    }

    public static void unbindBuffers() {
        // Binds 0 to GL_ARRAY_BUFFER (34962) and GL_ELEMENT_ARRAY_BUFFER (34963) only if
        // bindBuffer has bound something, then clears the cache so the next bind is issued.
        if (vboBound) {
            GLES20.glBindBuffer(34962, 0);
            GLES20.glBindBuffer(34963, 0);
            boundIndexBuffer = 0;
            boundVertexBuffer = 0;
            vboBound = false;
        }
    }

    public static GLHandle endRecording() {
        recording = false;
        Sprite.setCullingEnabled(true);
        int[] bufferIds = null;

        // With no recorded indices no GL buffers are created, and the handle gets null ids.
        if (currentBatch.indexCount > 0) {
            bufferIds = new int[2];
            GLES20.glGenBuffers(2, bufferIds, 0);
            int vertexBuf = bufferIds[0];
            int indexBuf = bufferIds[1];
            // Sizes are converted to bytes: vertexOffset floats times 4 here and indexCount shorts
            // times 2 below. 35044 is GL_STATIC_DRAW.
            uploadBuffer(vertexBuf, 34962, vertexOffset << 2, FloatBuffer.wrap(vertexData), 35044);
            uploadBuffer(indexBuf, 34963, currentBatch.indexCount << 1, ShortBuffer.wrap(indexData), 35044);
        }

        // The handle keeps a copy of the batch layout, so later changes to currentBatch do not
        // affect how it draws.
        GLHandle handle = new GLHandle(bufferIds, currentBatch.copy());
        // Restoring the saved arrays and resetting the counters empties the batch for normal
        // drawing.
        vertexData = savedVertices;
        indexData = savedIndices;
        resetBuffers();
        return handle;
    }

    // ── Rotation ──
    public static void addRotateZ(float angle) {
        TransformStack ts = transformStack;
        transformStack.transforms[ts.depth++].setRotation(angle, 3);
    }
    public static void addRotateX(float angle) {
        TransformStack ts = transformStack;
        transformStack.transforms[ts.depth++].setRotation(angle, 1);
    }
    public static void addRotateY(float angle) {
        TransformStack ts = transformStack;
        transformStack.transforms[ts.depth++].setRotation(angle, 2);
    }

    // ── Depth offset ──
    public static void setDepthOffset(float offset) { depthOffset = offset; }

    // ── Camera ──
    public static void setCameraZoom(float zoom) {
        // Flushes first so queued geometry is drawn at the old zoom.
        flush();
        camera.setScale(zoom);
    }

    // ── Shape drawing ──
    private static int buildArcVertices(float x, float y, float w, float h, float startAngle, float sweepAngle, boolean filled) {
        // Brings the start angle into 0..360, so -90 becomes 270. Any sweep that is a multiple of
        // 360, including 0, draws a full circle, and a negative sweep wraps to a positive one.
        float sa = (startAngle % 360.0f + 360.0f) % 360.0f;
        float sw = (sweepAngle % 360.0f == 0.0f) ? 360.0f : (sweepAngle % 360.0f + 360.0f) % 360.0f;
        float ea = sa + sw;
        // The step shrinks as the ellipse grows and is clamped to 6..30 degrees: for w = h = 50,
        // 180 / sqrt(100) gives 18 degrees, so a 90 degree sweep takes 5 segments.
        float stepDegrees = (float) (180.0 / Math.sqrt(w + h));
        if (!(stepDegrees < 30.0f)) stepDegrees = 30.0f;
        if (!(stepDegrees > 6.0f)) stepDegrees = 6.0f;
        // At the 6 degree minimum a full circle needs 60 segments, the bound behind the capacity
        // that drawArc and fillArc reserve.
        int segments = (int) Math.ceil(sw / stepDegrees);
        float cx = x + w / 2.0f;
        float cy = y + h / 2.0f;
        float rx = w / 2.0f;
        float ry = h / 2.0f;
        int off = vertexOffset;
        // A filled arc starts with the centre vertex, so rim vertex i ends up at index vertexCount
        // + i + 1.
        if (filled) {
            setVertex2(off, cx, cy);
            off += currentBatch.strideFloats;
        }
        // Emits segments + 1 rim vertices. The angle is clamped to the end, so the last vertex
        // lands exactly on start + sweep even when the sweep is not a multiple of the step.
        for (int i = 0; i <= segments; i++) {
            float angle = (MathUtil.piApprox * sa) / 180.0f;
            // y is subtracted so that increasing angles run counter-clockwise on a y-down screen.
            setVertex2(off, cx + ((float) Math.cos(angle) * rx), cy - ((float) Math.sin(angle) * ry));
            sa += stepDegrees;
            if (sa > ea) sa = ea;
            off += currentBatch.strideFloats;
            // Each rim vertex after the first closes one piece: a fan triangle from the centre
            // when filled, or a two-index line from the previous rim vertex otherwise.
            if (i > 0) {
                if (filled) {
                    indexData[currentBatch.indexCount++] = (short) vertexCount;
                    indexData[currentBatch.indexCount++] = (short) (vertexCount + i);
                    indexData[currentBatch.indexCount++] = (short) (vertexCount + i + 1);
                } else {
                    indexData[currentBatch.indexCount++] = (short) (vertexCount + i - 1);
                    indexData[currentBatch.indexCount++] = (short) (vertexCount + i);
                }
            }
        }
        // Callers add 1 to get the outline's vertex count, or 2 when the arc is filled, to include
        // the centre.
        return segments;
    }

    public static void drawTriangle(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        // Mode 1 holds filled triangles; the three new vertices are transformed, then coloured,
        // then both offsets advance by three.
        setMode(1, 3);
        ensureCapacity(3);
        int off = vertexOffset;
        setVertexFloats3(off, x1, y1, z1);
        off += currentBatch.strideFloats;
        setVertexFloats3(off, x2, y2, z2);
        setVertexFloats3(off + currentBatch.strideFloats, x3, y3, z3);
        indexData[currentBatch.indexCount++] = (short) vertexCount;
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 1);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 2);
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, 3);
        fillColorAttrib(3, 0);
        vertexOffset += currentBatch.strideFloats * 3;
        vertexCount += 3;
    }

    public static void drawArc(float x, float y, float w, float h, int startAngle, int sweepAngle) {
        // A zero width or height draws nothing.
        if (w == 0.0f || h == 0.0f) return;
        // Mode 0 draws lines, so the arc becomes separate two-index segments.
        setMode(0, 3);
        // At most 60 segments of two indices each.
        ensureCapacity(120);
        int count = buildArcVertices(x, y, w, h, startAngle, sweepAngle, false) + 1;
        fillColorAttrib(count, 0);
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, count);
        vertexOffset += currentBatch.strideFloats * count;
        vertexCount += count;
    }

    public static void fillGradientRect(float x, float y, float w, float h, int colorOne, int colorTwo, int shape, boolean useAlpha) {
        setMode(1, 3);
        ensureCapacity(6);
        // Without useAlpha, both colours are forced opaque.
        if (!useAlpha) {
            colorOne |= 0xFF000000;
            colorTwo |= 0xFF000000;
        }
        // addQuad writes the corners as top-left, top-right, bottom-right, bottom-left, and the
        // colour writes below depend on that order.
        addQuad(x, y, w, h);
        // Shapes 8 and 32 are the reversed directions of 4 and 16.
        if (shape == 8 || shape == 32) {
            int tmp = colorOne;
            colorOne = colorTwo;
            colorTwo = tmp;
        }
        // These setColorArgb calls change the global current colour, and it stays changed after
        // this method returns.
        switch (shape) {
            // Horizontal gradient: left corners 0 and 3 get colorTwo, right corners 1 and 2 get
            // colorOne.
            case 4:
            case 8:
                setColorArgb(colorTwo);
                fillColorAttrib(1, 0);
                setColorArgb(colorOne);
                fillColorAttrib(1, 1);
                fillColorAttrib(1, 2);
                setColorArgb(colorTwo);
                fillColorAttrib(1, 3);
                break;
            // Vertical gradient: top corners 0 and 1 get colorTwo, bottom corners 2 and 3 get
            // colorOne.
            case 16:
            case 32:
                setColorArgb(colorTwo);
                fillColorAttrib(2, 0);
                setColorArgb(colorOne);
                fillColorAttrib(2, 2);
                break;
        }
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, 4);
        vertexOffset += currentBatch.strideFloats << 2;
    }

    // ── Text drawing ──
    private static void drawCachedText(int cacheIndex, int x, int y, int anchor, float scaleX, float scaleY) {
        // Anchor bits follow lcdui Graphics: 2 is vertical centre, 32 bottom, 1 horizontal centre
        // and 8 right, with top-left otherwise. The text size is the current font's size times the
        // scale.
        Font font = GLLib.currentFont;
        String text = textCache[cacheIndex];
        Texture texture = textureCache[cacheIndex];
        int textWidth = (int) (font.stringWidth(text) * scaleX);
        int textHeight = (int) (font.getHeight() * scaleY);
        if ((anchor & 2) != 0) y -= textHeight / 2;
        else if ((anchor & 32) != 0) y -= textHeight;
        if ((anchor & 1) != 0) x -= textWidth / 2;
        else if ((anchor & 8) != 0) x -= textWidth;
        // At unit scale the texture is drawn directly; at any other scale it goes through a
        // temporary translate and scale.
        if (scaleX == 1.0f && scaleY == 1.0f) {
            Texture cached = textureCache[cacheIndex];
            drawTextureRegion(cached, 0, 0, cached.width, cached.height, x, y, 20);
        } else {
            drawTextureScaled(textureCache[cacheIndex], x, y, 20, scaleX, scaleY);
        }
        // Moves the used entry to slot 0 by shifting the newer entries down one, which keeps the
        // cache ordered by recent use.
        for (int c = cacheIndex; c > 0; c--) {
            textCache[c] = textCache[c - 1];
            colorCache[c] = colorCache[c - 1];
            fontCache[c] = fontCache[c - 1];
            textureCache[c] = textureCache[c - 1];
        }
        // Stores the colour in the same ARGB form that drawText compares against.
        colorCache[0] = getPackedColor();
        fontCache[0] = font;
        textCache[0] = text;
        textureCache[0] = texture;
    }

    public static void setVertexAttrib(int index, int bufferId, int programId, int components, int type, boolean normalize, int stride, int pointer, boolean force) {
        // Calls glVertexAttribPointer only when force is set or some argument differs from the
        // cached one for this location, and records the new values.
        if (force || attribBuffers[index] != bufferId || attribPrograms[index] != programId || attribComponents[index] != components
                || attribTypes[index] != type || attribNormalized[index] != normalize
                || attribStrides[index] != stride || attribPointers[index] != pointer) {
            attribBuffers[index] = bufferId;
            attribComponents[index] = components;
            attribPrograms[index] = programId;
            attribTypes[index] = type;
            attribNormalized[index] = normalize;
            attribStrides[index] = stride;
            attribPointers[index] = pointer;
            GLES20.glVertexAttribPointer(index, components, type, normalize, stride, pointer);
        }
    }

    public static void uploadBuffer(int buffer, int target, int sizeBytes, Buffer data, int usage) {
        // Binds through the cache, uploads sizeBytes bytes and then unbinds both targets; the size
        // is recorded per id for deleteBuffers and the statistics.
        bindBuffer(target, buffer);
        GLES20.glBufferData(target, sizeBytes, data, 35044);
        unbindBuffers();
        vboBytes += sizeBytes;
        vboSizes.put(buffer, sizeBytes);
    }

    public static void bindTexture(int unit, Texture texture) {
        bindTextureUnit(unit, texture, false);
    }

    public static void bindTextureUnit(int unit, Texture texture, boolean force) {
        // Uses the texture's first id. The bind is skipped when the unit already holds that id
        // unless force is set, and glActiveTexture (GL_TEXTURE0 + unit) is issued only when the
        // active unit changes.
        int textureId = texture.textureIds[0];
        if (boundTextures[unit] != textureId || force) {
            boundTextures[unit] = textureId;
            if (activeTextureUnit != unit) {
                GLES20.glActiveTexture(33984 + unit);
                activeTextureUnit = unit;
            }
            GLES20.glBindTexture(texture.target, textureId);
        }
    }

    public static void deleteBuffers(int count, int[] ids, int offset) {
        // Deletes ids[0] and ids[1], the pair a GLHandle carries, and subtracts the sizes that
        // uploadBuffer recorded; both ids must have gone through uploadBuffer so that their sizes
        // are in vboSizes.
        GLES20.glDeleteBuffers(2, ids, 0);
        unbindBuffers();
        for (int i = 0; i < 2; i++) {
            int id = ids[i];
            int bytes = vboSizes.get(id);
            vboSizes.remove(id);
            vboBytes -= bytes;
        }
    }

    // ── System font ──
    public static void setSystemFont(BitmapFont font) { systemFont = font; }

    // ── Render target ──
    public static final void setRenderTarget(FrameBuffer target) {
        // Switching targets flushes first, so queued geometry goes to the old target.
        if (target != renderTarget) {
            flush();
            renderTarget = target;
            // A null target, or one whose texture id is -1, selects the default framebuffer 0.
            int texId = target != null ? target.getTextureId() : -1;
            if (texId == -1) {
                GLES20.glBindFramebuffer(36160, 0);
            } else {
                // The scissor is turned off so that the clear covers the whole target, colour and
                // depth (16640), and is then turned back on.
                GLES20.glDisable(3089);
                GLES20.glColorMask(true, true, true, true);
                GLES20.glBindFramebuffer(36160, renderTarget.framebufferIds[0]);
                GLES20.glClear(16640);
                GLES20.glEnable(3089);
            }
            camera.invalidate();
            // Alpha writes are allowed only when drawing to the screen. The camera is invalidated
            // and the clip reapplied because setClip maps the scissor differently for the screen
            // and for a target.
            GLES20.glColorMask(true, true, true, renderTarget == null);
            setClip(clipX, clipY, clipW, clipH);
        }
    }

    // ── Textured quad ──
    public static void drawTexturedQuad(Texture texture, float u0, float v0, float u1, float v1,
            float u2, float v2, float u3, float v3, float x0, float y0, float x1, float y1,
            float x2, float y2, float x3, float y3) {
        // Takes four arbitrary corners, each with its own texel coordinates, and triangulates them
        // as 0-1-3 and 1-2-3, as addQuad does.
        setMode(2, 3);
        // A different texture flushes the batch because a batch draws with one texture; a null
        // batch texture means no textured geometry is pending.
        if (currentBatch.texture != texture && currentBatch.texture != null) {
            flush();
        }
        ensureCapacity(6);
        int off = vertexOffset;
        setVertex2(off, x0, y0);
        off += currentBatch.strideFloats;
        setVertex2(off, x1, y1);
        off += currentBatch.strideFloats;
        setVertex2(off, x2, y2);
        off += currentBatch.strideFloats;
        setVertex2(off, x3, y3);
        indexData[currentBatch.indexCount++] = (short) vertexCount;
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 1);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 3);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 1);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 2);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 3);
        vertexCount += 4;
        currentBatch.texture = texture;
        int texW = texture.texWidth;
        int texH = texture.texHeight;
        // UVs are stored as two 16-bit normalized values in the bits of one float
        int texOff = vertexOffset + currentBatch.positionComponents;
        // Texel coordinates are truncated to int and scaled to 0..65535 across the texture size: u
        // = 32 on a 128-wide texture gives 32 * 65535 / 128 = 16383 in the low half.
        int uvPacked = ((((int) u0 * 65535) / texW) | (((((int) v0 * 65535) / texH) << 16)));
        vertexData[texOff] = Float.intBitsToFloat(uvPacked);
        texOff += currentBatch.strideFloats;
        uvPacked = ((((int) u1 * 65535) / texW) | (((((int) v1 * 65535) / texH) << 16)));
        vertexData[texOff] = Float.intBitsToFloat(uvPacked);
        texOff += currentBatch.strideFloats;
        uvPacked = ((((int) u2 * 65535) / texW) | (((((int) v2 * 65535) / texH) << 16)));
        vertexData[texOff] = Float.intBitsToFloat(uvPacked);
        texOff += currentBatch.strideFloats;
        uvPacked = ((((int) u3 * 65535) / texW) | (((((int) v3 * 65535) / texH) << 16)));
        vertexData[texOff] = Float.intBitsToFloat(uvPacked);
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, 4);
        vertexOffset += currentBatch.strideFloats << 2;
    }

    // ── Drawing ──
    public final static void drawTextureScaled(Texture texture, int x, int y, int anchor, float scaleX, float scaleY) {
        // Pushes a translate and then a scale, draws the whole texture at the origin with the
        // anchor, and pops both, so the anchor offsets are scaled too.
        addTranslate(x, y);
        addScale(scaleX, scaleY);
        drawTextureRegion(texture, 0, 0, texture.width, texture.height, 0.0f, 0.0f, anchor);
        transformStack.pop(2);
    }

    public static void drawTextureRegion(Texture texture, int srcX, int srcY, int width, int height, float dstX, float dstY, int anchor) {
        // An empty region draws nothing.
        if (width <= 0 || height <= 0) return;
        setMode(2, 3);
        if (currentBatch.texture != texture && currentBatch.texture != null) {
            flush();
        }
        ensureCapacity(6);
        currentBatch.texture = texture;
        int texW = texture.texWidth;
        int texH = texture.texHeight;
        // Anchor offsets use the unscaled region size, and each centre flag halves it with integer
        // division.
        if ((anchor & 8) != 0) dstX -= width;
        if ((anchor & 32) != 0) dstY -= height;
        if ((anchor & 2) != 0) dstY -= height / 2;
        if ((anchor & 1) != 0) dstX -= width / 2;
        // The four corners take the UVs of the source rectangle's top-left, top-right,
        // bottom-right and bottom-left corners.
        addQuad(dstX, dstY, width, height);
        // UVs are stored as two 16-bit normalized values in the bits of one float
        int texOff = vertexOffset + currentBatch.positionComponents;
        int uvPacked = (((srcX * 65535) / texW) | ((((srcY * 65535) / texH) << 16)));
        vertexData[texOff] = Float.intBitsToFloat(uvPacked);
        // With four UV components, the second float holds the corner's pixel offset inside the
        // region, width in the low 16 bits and height in the high 16: 0, then width, then both,
        // then height.
        if (currentBatch.uvComponents == 4) vertexData[texOff + 1] = Float.intBitsToFloat(0);
        texOff += currentBatch.strideFloats;
        uvPacked = ((((srcX + width) * 65535) / texW) | ((((srcY * 65535) / texH) << 16)));
        vertexData[texOff] = Float.intBitsToFloat(uvPacked);
        if (currentBatch.uvComponents == 4) vertexData[texOff + 1] = Float.intBitsToFloat(0 | width);
        texOff += currentBatch.strideFloats;
        uvPacked = ((((srcX + width) * 65535) / texW) | (((((srcY + height) * 65535) / texH) << 16)));
        vertexData[texOff] = Float.intBitsToFloat(uvPacked);
        if (currentBatch.uvComponents == 4) vertexData[texOff + 1] = Float.intBitsToFloat(height << 16 | width);
        texOff += currentBatch.strideFloats;
        uvPacked = (((srcX * 65535) / texW) | (((((srcY + height) * 65535) / texH) << 16)));
        vertexData[texOff] = Float.intBitsToFloat(uvPacked);
        if (currentBatch.uvComponents == 4) vertexData[texOff + 1] = Float.intBitsToFloat(height << 16);
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, 4);
        vertexOffset += currentBatch.strideFloats << 2;
    }

    public static void drawTexturedPolygon(Texture texture, short[] points) {
        // Points come as x,y pairs. Positions are made relative to the first point while UVs use
        // the absolute values, so the shape is cut from the texture where its points lie and is
        // drawn with its first point at the origin.
        setMode(2, 3);
        if (currentBatch.texture != texture && currentBatch.texture != null) {
            flush();
        }
        int vertexCnt = points.length / 2;
        // Reserves three indices per vertex, more than the 3 * (n - 2) the fan needs.
        ensureCapacity(vertexCnt * 3);
        int off = vertexOffset;
        for (int i = 0; i < points.length; i += 2) {
            setVertex2(off, points[i] - points[0], points[i + 1] - points[1]);
            off += currentBatch.strideFloats;
        }
        // Fan triangulation around the first vertex: four points give 0-1-2 and 0-2-3. At least
        // three points are needed.
        indexData[currentBatch.indexCount++] = (short) vertexCount;
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 1);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 2);
        for (int i = 3; i < vertexCnt; i++) {
            indexData[currentBatch.indexCount++] = (short) vertexCount;
            indexData[currentBatch.indexCount++] = (short) (vertexCount + i - 1);
            indexData[currentBatch.indexCount++] = (short) (vertexCount + i);
        }
        vertexCount += vertexCnt;
        currentBatch.texture = texture;
        int texW = texture.texWidth;
        int texH = texture.texHeight;
        int texOff = vertexOffset + currentBatch.positionComponents;
        for (int i = 0; i < points.length; i += 2) {
            int uvPacked = ((((int) points[i] * 65535) / texW) | (((((int) points[i + 1] * 65535) / texH) << 16)));
            vertexData[texOff] = Float.intBitsToFloat(uvPacked);
            texOff += currentBatch.strideFloats;
        }
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, vertexCnt);
        vertexOffset += currentBatch.strideFloats * vertexCnt;
    }

    // ── Camera / Shader ──
    public static void setCamera(Camera newCamera) {
        // Flushes so queued geometry uses the old camera; the new one is invalidated before use.
        if (newCamera != camera) {
            flush();
            camera = newCamera;
            newCamera.invalidate();
        }
    }

    public static void setCurrentShader(Shader shader) {
        // Rebinding the same shader skips glUseProgram but still enables its attributes.
        if (currentShader == shader) {
            shader.enableAttribs();
        } else {
            // The previous shader's attributes are disabled before the program changes.
            if (currentShader != null) currentShader.disableAttribs();
            currentShader = shader;
            GLES20.glUseProgram(shader.getProgramId());
            shader.enableAttribs();
        }
    }

    public static void drawMesh(GLHandle handle, Material material) {
        // The model matrix starts as identity and takes every pushed transform. View and model go
        // to the shader separately, whereas drawMeshBatch multiplies them together first.
        Shader shader = material.getShader();
        float[] viewMatrix = camera.getMatrix();
        Matrix.setIdentityM(modelMatrix, 0);
        if (getTransformCount() > 0) applyTransformStack(modelMatrix);
        shader.draw(handle, viewMatrix, modelMatrix, material);
        drawCalls++;
        // The statistics count the mesh's indices as vertices.
        vertexTotal += handle.handleState.indexCount;
    }

    // ── Text ──
    public static final void drawText(String text, int x, int y, int anchor, float scaleX, float scaleY) {
        GLLib.debugHook();
        GLLib.debugHook();
        GLLib.debugHook();
        try {
            // When a system font is set, it draws the text and the rest of this method is skipped.
            if (systemFont != null) {
                systemFont.drawText(text, x, y, anchor);
                return;
            }
            // With RenderConfig.usePremultipliedAlpha set, rendered text textures are cached;
            // otherwise every call renders and uploads a new texture, which drawBitmap releases
            // straight away.
            if (RenderConfig.usePremultipliedAlpha) {
                if (fontCache == null) {
                    textCache = new String[RenderConfig.maxTextureUploads];
                    colorCache = new int[RenderConfig.maxTextureUploads];
                    fontCache = new Font[RenderConfig.maxTextureUploads];
                    textureCache = new Texture[RenderConfig.maxTextureUploads];
                }
                Font currentFont = GLLib.currentFont;
                int currentArgb = getPackedColor();
                int cacheIndex = -1;
                // A cache hit needs the same string, the same ARGB colour and a font with equal
                // face, size, height and style.
                for (int i = 0; i < RenderConfig.maxTextureUploads; i++) {
                    if (text.equals(textCache[i]) && currentArgb == colorCache[i]) {
                        Font cached = fontCache[i];
                        boolean matches = currentFont.getFace() == cached.getFace()
                                && currentFont.getSize() == cached.getSize()
                                && currentFont.getHeight() == cached.getHeight()
                                && currentFont.getStyle() == cached.getStyle();
                        if (matches) {
                            cacheIndex = i;
                            break;
                        }
                    }
                }
                if (cacheIndex == -1) {
                    int currentColor = getPackedColor();
                    Font font = GLLib.currentFont;
                    int textW = font.stringWidth(text);
                    int textH = font.getHeight();
                    // The text is drawn into an lcdui Image whose sides come from
                    // MathUtil.nextPowerOfTwo, then read back as ARGB pixels.
                    int p2w = MathUtil.nextPowerOfTwo(textW);
                    int p2h = MathUtil.nextPowerOfTwo(textH);
                    Image tc = Image.createImage(p2w, p2h);
                    Graphics g = tc.getGraphics();
                    g.setFont(GLLib.currentFont);
                    g.setColor(currentColor);
                    g.drawString(text, 0, 0, 20);
                    int[] pixels = Sprite.getTempIntBuffer(null);
                    tc.getRGB(pixels, 0, p2w, 0, 0, p2w, p2h);
                    Texture texture = new Texture(pixels, p2w, p2h);
                    // The texture in the oldest slot is released before that entry is shifted out.
                    if (textureCache[RenderConfig.maxTextureUploads - 1] != null) {
                        textureCache[RenderConfig.maxTextureUploads - 1].release(false);
                    }
                    for (int j = RenderConfig.maxTextureUploads - 1; j > 0; j--) {
                        textCache[j] = textCache[j - 1];
                        colorCache[j] = colorCache[j - 1];
                        fontCache[j] = fontCache[j - 1];
                        textureCache[j] = textureCache[j - 1];
                    }
                    textCache[0] = text;
                    colorCache[0] = currentColor;
                    fontCache[0] = font;
                    textureCache[0] = texture;
                    // The new entry is drawn from slot 0, where drawCachedText leaves the order
                    // unchanged.
                    drawCachedText(0, x, y, anchor, scaleX, scaleY);
                } else {
                    drawCachedText(cacheIndex, x, y, anchor, scaleX, scaleY);
                }
            } else {
                int textWidth = GLLib.currentFont.stringWidth(text);
                int textHeight = GLLib.currentFont.getHeight();
                int p2w = MathUtil.nextPowerOfTwo(textWidth);
                int p2h = MathUtil.nextPowerOfTwo(textHeight);
                Image tc = Image.createImage(p2w, p2h);
                Graphics g = tc.getGraphics();
                g.setFont(GLLib.currentFont);
                g.setColor(getPackedColor());
                g.drawString(text, 0, 0, 20);
                int[] pixels = Sprite.getTempIntBuffer(null);
                tc.getRGB(pixels, 0, p2w, 0, 0, p2w, p2h);
                int drawX = x;
                int drawY = y;
                // Uses the same anchor rules as drawCachedText, applied to the unscaled text size.
                if ((anchor & 2) != 0) drawY -= textHeight / 2;
                else if ((anchor & 32) != 0) drawY -= textHeight;
                if ((anchor & 1) != 0) drawX -= textWidth / 2;
                else if ((anchor & 8) != 0) drawX -= textWidth;
                drawBitmap(pixels, p2w, drawX, drawY, p2w, p2h);
            }
        } catch (Exception ex) {
            // swallow
        }
    }

    // ── Quad mapping ──
    // Maps the normalized point at points[offset] into the quad by intersecting the two lines
    // interpolated across its opposite edges.
    public static void mapPointToQuad(float[] points, int offset, float x0, float y0, float x1, float y1,
            float x2, float y2, float x3, float y3, float width, float height) {
        // Coordinates are first divided by width and height; when the final denominator is zero,
        // the point is left as it was.
        float u = points[offset] / width;
        float v = points[offset + 1] / height;
        float topV = v * (x1 - x0);
        float t = topV / ((x2 - x3) * (1.0f - v) + topV);
        float leftU = u * (y3 - y0);
        float s = leftU / ((y2 - y1) * (1.0f - u) + leftU);
        float ax = (x3 - x0) * t + x0;
        float ay = (y3 - y0) * t + y0;
        float bx = (x2 - x1) * t + x1;
        float by = t * (y2 - y1) + y1;
        float cx = (x1 - x0) * s + x0;
        float cy = (y1 - y0) * s + y0;
        float dx = (x2 - x3) * s + x3;
        float dy = s * (y2 - y3) + y3;
        float crossAB = ax * by - ay * bx;
        float crossCD = cx * dy - cy * dx;
        float abx = ax - bx;
        float aby = ay - by;
        float cdx = cx - dx;
        float cdy = cy - dy;
        // Intersects line A-B with line C-D through the two-line determinant form.
        float denom = abx * cdy - aby * cdx;
        if (denom != 0.0f) {
            points[offset] = (cdx * crossAB - abx * crossCD) / denom;
            points[offset + 1] = (cdy * crossAB - aby * crossCD) / denom;
        }
    }

    // ── Vertex helpers ──
    public static void transformVertices(float[] vertices, int offset, int stride, int count) {
        // Applies every pushed transform to count vertices, starting at offset and spaced stride
        // floats apart.
        transformStack.applyAll(vertices, offset, stride, count);
    }

    public static final void addBatch(float[] newVertices, short[] newIndices, CameraState batch) {
        CameraState cb = currentBatch;
        // The layouts are compatible only when the stride, every component count and every offset
        // match; & evaluates all of the comparisons.
        boolean compatible = (batch.strideFloats == cb.strideFloats)
                & (batch.positionComponents == cb.positionComponents)
                & (batch.colorOffset == cb.colorOffset)
                & (batch.normalOffset == cb.normalOffset)
                & (batch.uvComponents == cb.uvComponents)
                & (batch.colorComponents == cb.colorComponents)
                & (batch.uvOffset == cb.uvOffset)
                & (batch.secondUvOffset == cb.secondUvOffset)
                & (batch.secondUvComponents == cb.secondUvComponents)
                & (batch.normalComponents == cb.normalComponents)
                & (batch.positionOffset == cb.positionOffset);
        // An incompatible layout, or an empty batch, flushes and takes a copy of the incoming
        // layout with a zero index count, so the new data can be appended as is.
        if (!compatible || currentBatch.indexCount == 0) {
            flush();
            currentBatch = batch.copy();
            currentBatch.indexCount = 0;
            vertexCount = 0;
            vertexOffset = 0;
        }
        // Doubles both arrays until each has strictly more room than the data needs.
        while (newIndices.length + currentBatch.indexCount >= indexData.length
                || newVertices.length + vertexOffset >= vertexData.length) {
            growBuffers();
        }
        // Outside recording, flush will later run on these arrays, so the direct buffers are
        // enlarged to match.
        if (!recording) ensureDirectBuffers();
        // The vertex count is the float count divided by the stride; the copied vertices are
        // transformed like any other primitive.
        int vertexCount_local = newVertices.length / batch.strideFloats;
        GLLib.arraycopy(newVertices, 0, vertexData, vertexOffset, newVertices.length);
        transformVertices(vertexData, vertexOffset, batch.strideFloats, vertexCount_local);
        if (lightingEnabled) {
            int stride = batch.strideFloats;
            float[] lData = vertexData;
            int attribOffset = batch.normalOffset;
            // normalOffset is a byte offset within the vertex; dividing by 4 turns it into a float
            // index.
            int off = (attribOffset / 4) + vertexOffset;
            TransformStack ts = transformStack;
            int td = transformStack.depth;
            int limit = off + vertexCount_local * stride;
            // The value at normalOffset holds three signed bytes, each divided by 127, so byte 127
            // becomes 1.0. The vector is run through the pushed transforms from the top of the
            // stack down, with apply's third argument true, then turned back into bytes.
            for (int i = off; i < limit; i += stride) {
                int bits = Float.floatToIntBits(lData[i]);
                ts.scratch[0] = ((byte) bits) / 127.0f;
                ts.scratch[1] = ((byte) (bits >> 8)) / 127.0f;
                ts.scratch[2] = ((byte) (bits >> 16)) / 127.0f;
                for (int j = td - 1; j >= 0; j--) {
                    ts.transforms[j].apply(ts.scratch, 0, true);
                }
                lData[i] = Float.intBitsToFloat(
                        (((byte) (int) (ts.scratch[0] * 127.0f)) & 255)
                        | (((byte) (int) (ts.scratch[1] * 127.0f)) & 255) << 8
                        | ((((byte) (int) (ts.scratch[2] * 127.0f)) & 255)) << 16);
            }
        }
        for (int i = 0; i < newIndices.length; i++) {
            // Incoming indices are local to the new vertices, so each one is shifted by the number
            // of vertices already pending.
            int index = newIndices[i] + vertexCount;
            GLLib.debugHook();
            indexData[currentBatch.indexCount++] = (short) index;
        }
        vertexOffset += newVertices.length;
        vertexCount += vertexCount_local;
    }

    // ── Bitmap ──
    public static void drawBitmap(int[] pixels, int width, int x, int y, int textureWidthPow2, int textureHeightPow2) {
        // Builds a throwaway texture and draws it top-left anchored, then flushes so GL uses it
        // before it is released.
        Texture texture = Texture.fromPixels(pixels, width, textureHeightPow2);
        int c = 20;
        drawTextureRegion(texture, 0, 0, textureWidthPow2, textureHeightPow2, x, y, c);
        flush();
        texture.release(false);
    }

    // ── Shape helpers ──
    public static void fillArc(float x, float y, float w, float h, int startAngle, int sweepAngle) {
        // Mode 1 draws the arc as a triangle fan from the centre; the count is segments + 2, for
        // the centre and the extra rim vertex.
        if (w == 0.0f || h == 0.0f) return;
        setMode(1, 3);
        // At most 60 segments of three indices each.
        ensureCapacity(180);
        int count = buildArcVertices(x, y, w, h, startAngle, sweepAngle, true) + 2;
        fillColorAttrib(count, 0);
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, count);
        vertexOffset += currentBatch.strideFloats * count;
        vertexCount += count;
    }

    private static final void setVertexFloats3(int off, float x, float y, float z) {
        vertexData[off] = x;
        vertexData[off + 1] = y;
        vertexData[off + 2] = z;
    }

    public static void bindAltTexture(int unit, Texture texture) {
        // Like bindTextureUnit, but binds the texture's first palette id and has no force option;
        // both share the per-unit cache.
        int paletteId = texture.paletteIds[0];
        if (boundTextures[unit] != paletteId) {
            boundTextures[unit] = paletteId;
            if (activeTextureUnit != unit) {
                GLES20.glActiveTexture(33984 + unit);
                activeTextureUnit = unit;
            }
            GLES20.glBindTexture(texture.target, paletteId);
        }
    }

    public static void drawMeshBatch(GLHandle handle) {
        // A missing or empty layout draws nothing.
        CameraState batch = handle.handleState;
        if (batch != null && batch.indexCount != 0) {
            Shader shader = ShaderManager.getShader(batch);
            float[] viewMatrix = camera.getMatrix();
            // With transforms pushed, the model matrix is identity times the stack, shifted in z
            // by a non-zero depthOffset, and premultiplied by the view matrix into mvpMatrix; with
            // no transforms, the view matrix is passed alone.
            if (getTransformCount() > 0) {
                Matrix.setIdentityM(modelMatrix, 0);
                applyTransformStack(modelMatrix);
                if (depthOffset != 0.0f) {
                    Matrix.translateM(modelMatrix, 0, 0.0f, 0.0f, depthOffset);
                }
                Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                shader.draw(handle, mvpMatrix, null, null);
            } else {
                shader.draw(handle, viewMatrix, null, null);
            }
            drawCalls++;
            vertexTotal += handle.handleState.indexCount;
        }
    }

    // ── State management ──
    private static void setMode(int newMode, int positionComponents) {
        // A change of mode or of position count flushes and reapplies the current blend mode with
        // force.
        if (currentBatch.modeFlags != newMode || currentBatch.positionComponents != positionComponents) {
            flush();
            setBlendFunc(blendMode, true);
        }
        // The fields are rewritten even when nothing changed, so uvComponents always follows
        // fourComponent.
        currentBatch.modeFlags = newMode;
        currentBatch.positionComponents = positionComponents;
        currentBatch.uvComponents = fourComponent ? 4 : 2;
        CameraState cs = currentBatch;
        // Sets the vertex stride in floats. It is three position floats plus one float after them.
        // For modes 0 and 1 that float is the packed colour. For mode 2 it is the packed UV, plus
        // one more float when fourComponent sets uvComponents to 4. So the stride is 4, or 5 for
        // four-component textured vertices.
        int stride = (currentBatch.positionComponents) + ((currentBatch.modeFlags == 2) ? (currentBatch.uvComponents >> 1) : 1);
        cs.strideFloats = stride;
    }

    private static void fillColorAttrib(int count, int firstVertex) {
        // Writes packedColor into the float just after the position of count vertices, starting
        // firstVertex vertices after vertexOffset; callers run it before they advance
        // vertexOffset.
        int base = vertexOffset + currentBatch.positionComponents;
        int off = currentBatch.strideFloats * firstVertex + base;
        for (int i = 0; i < count; i++) {
            vertexData[off] = packedColor;
            off += currentBatch.strideFloats;
        }
    }

    public static void bindBuffer(int target, int buffer) {
        // The bind is skipped only when the same buffer is cached for this target and vboBound is
        // set; any other target is always bound.
        if (target == 34963) {
            if (boundIndexBuffer == buffer && vboBound) return;
            boundIndexBuffer = buffer;
        } else if (target == 34962) {
            if (boundVertexBuffer == buffer && vboBound) return;
            boundVertexBuffer = buffer;
        }
        vboBound = true;
        GLES20.glBindBuffer(target, buffer);
    }

    // ── More shape drawing ──
    public static void drawFilledTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        // Same as drawTriangle, except that the vertices are 2D and take depthOffset as z.
        setMode(1, 3);
        ensureCapacity(3);
        int off = vertexOffset;
        setVertex2(off, x1, y1);
        off += currentBatch.strideFloats;
        setVertex2(off, x2, y2);
        setVertex2(off + currentBatch.strideFloats, x3, y3);
        indexData[currentBatch.indexCount++] = (short) vertexCount;
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 1);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 2);
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, 3);
        fillColorAttrib(3, 0);
        vertexOffset += currentBatch.strideFloats * 3;
        vertexCount += 3;
    }

    // ── Transform application ──
    public static void applyTransforms(float[] matrix) {
        transformStack.push(matrix);
    }

    // ── State setters ──
    public static void setLightingEnabled(boolean enabled) {
        // Controls whether addBatch re-transforms the packed vector stored at each vertex's
        // normalOffset.
        lightingEnabled = enabled;
    }

    /**
     * The stride depends on uvComponents, so pending geometry is flushed before it changes.
     */
    public static void setFourComponent(boolean enabled) {
        if (fourComponent != enabled) {
            flush();
            // Only the layout field changes here; setMode recomputes the stride on the next draw.
            currentBatch.uvComponents = enabled ? 4 : 2;
            fourComponent = enabled;
        }
    }

    public static int applyTransform(float tx, float ty, float sx, float sy, float angle) {
        // Pushes only the parts that change something, in the order translate, rotate, scale, and
        // returns how many were pushed for a matching popTransforms; (10, 0, 1, 1, 0) pushes one
        // translate and returns 1.
        int count = 0;
        if (tx != 0.0f || ty != 0.0f) {
            addTranslate(tx, ty);
            count = 1;
        }
        if (angle != 0.0f) {
            addRotateZ(angle);
            count++;
        }
        if (sx != 1.0f || sy != 1.0f) {
            addScale(sx, sy);
            count++;
        }
        return count;
    }

    // ── Transform stack iteration ──
    public static void applyTransformStack(float[] matrix) {
        // Multiplies the stack into matrix from bottom to top. Mode 0 translates, modes 1 to 3
        // rotate by params[2] degrees about x, y and z, mode 4 scales x and y, and mode 6
        // multiplies by params as a 4 x 4 matrix; other modes are skipped.
        TransformStack ts = transformStack;
        int count = ts.depth;
        for (int i = 0; i < count; i++) {
            VertexTransform vt = ts.transforms[i];
            switch (vt.mode) {
                case 0:
                    Matrix.translateM(matrix, 0, vt.params[0], vt.params[1], vt.params[2]);
                    break;
                case 1:
                    Matrix.rotateM(matrix, 0, vt.params[2], 1.0f, 0.0f, 0.0f);
                    break;
                case 2:
                    Matrix.rotateM(matrix, 0, vt.params[2], 0.0f, 1.0f, 0.0f);
                    break;
                case 3:
                    Matrix.rotateM(matrix, 0, vt.params[2], 0.0f, 0.0f, 1.0f);
                    break;
                case 4:
                    Matrix.scaleM(matrix, 0, vt.params[0], vt.params[1], 1.0f);
                    break;
                case 6:
                    // multiplyMM must not write into one of its inputs, so the matrix is copied to
                    // scratch first.
                    System.arraycopy(matrix, 0, VertexTransform.scratchMatrix, 0, matrix.length);
                    Matrix.multiplyMM(matrix, 0, VertexTransform.scratchMatrix, 0, vt.params, 0);
                    break;
            }
        }
    }

    // ── Vertex helpers ──
    private static final void setVertex2(int off, float x, float y) {
        // 2D vertices take depthOffset as z.
        setVertexFloats3(off, x, y, depthOffset);
    }

    // ── Rounded frame ──
    public static void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        // The corners are fixed 50 by 20 quarter ellipses. The middle rect spans w - 50 at full
        // height, and the two side strips are 25 wide, running from y + 10 to y + h - 10.
        fillArc(x, y, 50.0f, 20.0f, 90, 90);
        fillArc(x + w - 50, y, 50.0f, 20.0f, 0, 90);
        fillArc(x + w - 50, y + h - 20, 50.0f, 20.0f, 270, 90);
        fillArc(x, y + h - 20, 50.0f, 20.0f, 180, 90);
        fillRect(x + 25, y, w - 50, h);
        fillRect(x, y + 10, 25.0f, h - 20);
        fillRect(x + w - 25, y + 10, 25.0f, h - 20);
    }

    // ── Transform stack pop ──
    public static void popTransforms(int count) {
        // count must equal the number of pushes being undone, such as applyTransform's return
        // value.
        transformStack.pop(count);
    }

    // ── Capacity ──
    private static final void ensureCapacity(int count) {
        // Only indices are checked. When the batch would reach the array size, it grows during
        // recording and flushes otherwise.
        if (currentBatch.indexCount + count >= indexData.length) {
            if (recording) {
                growBuffers();
            } else {
                flush();
            }
        }
    }

    // ── Blend mode ──
    public static void setBlendMode(int mode) {
        setBlendFunc(mode, false);
    }

    // ── Color ──
    public static final void setColorRgb(int rgb) {
        // Alpha is forced to 255.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        setColor(r, g, b, 255);
    }

    public static void setColorArgb(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // The unsigned shift keeps alpha in 0..255 for colours with the top bit set.
        int a = argb >>> 24;
        setColor(r, g, b, a);
    }

    public static void setColor(int r, int g, int b, int a) {
        // Each component is masked to 8 bits, so 256 becomes 0.
        r &= 255;
        g &= 255;
        b &= 255;
        a &= 255;
        // When GLLib's colour transform is on, the colour goes through it as ARGB and is split
        // again.
        if (GLLib.isColorTransformEnabled()) {
            int packed = (a << 24 | r << 16 | g << 8 | b);
            packed = GLLib.transformColor(packed);
            colorA = packed >>> 24;
            colorR = (packed >> 16) & 255;
            colorG = (packed >> 8) & 255;
            colorB = packed & 255;
        } else {
            colorA = a;
            colorR = r;
            colorG = g;
            colorB = b;
        }
        // Vertices written after this call get the new colour, while queued vertices keep the
        // colour they were written with.
        packedColor = Float.intBitsToFloat(
                (colorR | (colorG << 8) | (colorB << 16) | (colorA << 24)));
    }

    // ── Depth state ──
    public static void setDepthState(boolean depthWrite, boolean depthEnabled) {
        // Each change flushes first, so pending geometry is drawn with the old depth state.
        if (depthMask != depthWrite) {
            flush();
            depthMask = depthWrite;
            GLES20.glDepthMask(depthWrite);
        }
        if (depthTest != depthEnabled) {
            flush();
            depthTest = depthEnabled;
            if (depthEnabled) {
                GLES20.glEnable(2929);
            } else {
                GLES20.glDisable(2929);
            }
        }
    }

    // ── Quad ──
    private static void addQuad(float x, float y, float w, float h) {
        // The corners go top-left, top-right, bottom-right, bottom-left and are triangulated as
        // 0-1-3 and 1-2-3; with four position components, the fourth float is set to 1.
        float x2 = x + w;
        float x3 = x + w;
        float y2 = y + h;
        float y3 = y + h;
        int off = vertexOffset;
        if (currentBatch.positionComponents == 4) {
            setVertex2(off, x, y);
            vertexData[off + 3] = 1.0f;
            off += currentBatch.strideFloats;
            setVertex2(off, x2, y);
            vertexData[off + 3] = 1.0f;
            off += currentBatch.strideFloats;
            setVertex2(off, x3, y2);
            vertexData[off + 3] = 1.0f;
            off += currentBatch.strideFloats;
            setVertex2(off, x, y3);
            vertexData[off + 3] = 1.0f;
        } else {
            setVertex2(off, x, y);
            off += currentBatch.strideFloats;
            setVertex2(off, x2, y);
            off += currentBatch.strideFloats;
            setVertex2(off, x3, y2);
            off += currentBatch.strideFloats;
            setVertex2(off, x, y3);
        }
        indexData[currentBatch.indexCount++] = (short) vertexCount;
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 1);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 3);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 1);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 2);
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 3);
        // Only vertexCount advances here; callers move vertexOffset once they have written colours
        // or UVs.
        vertexCount += 4;
    }

    // ── Drawing ──
    public static void drawLine(float x1, float y1, float x2, float y2) {
        // Mode 0: each line is two vertices and two indices.
        setMode(0, 3);
        ensureCapacity(2);
        int off = vertexOffset;
        setVertex2(off, x1, y1);
        setVertex2(off + currentBatch.strideFloats, x2, y2);
        indexData[currentBatch.indexCount++] = (short) vertexCount;
        indexData[currentBatch.indexCount++] = (short) (vertexCount + 1);
        fillColorAttrib(2, 0);
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, 2);
        vertexOffset += currentBatch.strideFloats << 1;
        vertexCount += 2;
    }

    public static void drawRectOutline(float x, float y, float w, float h) {
        drawLine(x, y, x + w, y);
        drawLine(x + w, y, x + w, y + h);
        drawLine(x + w, y + h, x, y + h);
        // The left edge runs from the top down to one unit past the bottom.
        drawLine(x, y, x, y + h + 1.0f);
    }

    public static void fillRect(float x, float y, float w, float h) {
        // A mode 1 quad filled with the current colour.
        setMode(1, 3);
        ensureCapacity(6);
        addQuad(x, y, w, h);
        transformVertices(vertexData, vertexOffset, currentBatch.strideFloats, 4);
        fillColorAttrib(4, 0);
        vertexOffset += currentBatch.strideFloats << 2;
    }

    // ── Clip / Viewport ──
    public static void setClip(int x, int y, int w, int h) {
        // Flushes so queued geometry keeps the old scissor. A negative origin is clipped away: x =
        // -10 with w = 100 becomes x = 0, w = 90.
        flush();
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        int screenH = GLLib.getScreenHeight();
        int texId = renderTarget != null ? renderTarget.getTextureId() : -1;
        if (texId == -1) {
            // GL counts scissor y from the bottom, so the screen rect is scaled to device pixels
            // and flipped: with height 480, scale 1 and viewport 0, y = 0 and h = 40 give a
            // scissor at y = 440.
            int oy = (int) (screenH * GLLib.getScaleY());
            int cx = (int) ((x * GLLib.getScaleX()) + GLLib.getViewportX());
            int cy = (int) ((y * GLLib.getScaleY()) - GLLib.getViewportY());
            int cw = (int) (w * GLLib.getScaleX());
            int ch = (int) (h * GLLib.getScaleY());
            GLES20.glScissor(cx, oy - cy - ch, cw, ch);
        } else {
            // A render target takes the clip unscaled and unflipped.
            GLES20.glScissor(x, y, w, h);
        }
    }

    public static void setTint(int r, int g, int b, int a) {
        // Flushes only on an actual change, so queued geometry is drawn before the tint values
        // change.
        if (tintA != a || tintR != r || tintG != g || tintB != b) {
            flush();
            tintA = a;
            tintR = r;
            tintG = g;
            tintB = b;
        }
    }

    // ── Blend function ──
    private static void setBlendFunc(int mode, boolean force) {
        // Mode 3 blends additively with GL_SRC_ALPHA and GL_ONE; every other mode uses
        // GL_SRC_ALPHA with GL_ONE_MINUS_SRC_ALPHA. Pending geometry is flushed before the change.
        if (mode != blendMode || force) {
            flush();
            switch (mode) {
                case 3:
                    GLES20.glBlendFunc(770, 1);
                    break;
                default:
                    GLES20.glBlendFunc(770, 771);
                    break;
            }
            blendMode = mode;
        }
    }

    // ── Light ──
    public static void updateLight(float x, float y, float z) {
        lightDirection.set(-5000.0f, 0.0f, 10000.0f);
    }
}
