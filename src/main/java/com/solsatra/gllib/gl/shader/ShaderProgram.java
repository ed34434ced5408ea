package com.solsatra.gllib.gl.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.Material;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A compiled OpenGL ES shader program.
 */
public class ShaderProgram implements Shader {
    /**
     * Set only as the last step of the constructor; enableAttribs does nothing until it is true.
     */
    private boolean initialized = false;
    private boolean attribsEnabled = false;

    // This is a temporary variable used to determine if need to call
    // glUniformMatrix4fv or not. In case the same matrix is used over and over
    // we don't want to keep sending it to GPU if it has not changed.
    private float[] lastMatrix = new float[16];

    /** The shader's ID, or -1 */
    public int programId = -1;

    /** Indices for standard attributes and uniforms. */
    private int
            positionAttrib,
            uvAttrib,
            colorUniform,
            projectionUniform,
            widthUniform,
            heightUniform,
            textureSamplerUniform,
            paletteSamplerUniform;

    /**
     * Creates, compiles and links a shader program with the given sources and queries important uniforms for this shader program.
     * @param vertexCode The vertex shader source code.
     * @param fragmentCode The fragment shader source code.
     */
    public ShaderProgram(String vertexCode, String fragmentCode) {
        int vertexShader = ShaderManager.compileShader(GLES20.GL_VERTEX_SHADER, vertexCode);
        int fragmentShader = ShaderManager.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode);

        // The program is created and linked only when both shaders compiled. Otherwise programId
        // stays -1 and the lookups below run against -1.
        if (vertexShader != -1 && fragmentShader != -1) {
            programId = GLES20.glCreateProgram();
            GLES20.glAttachShader(programId, vertexShader);
            GLES20.glAttachShader(programId, fragmentShader);
            GLES20.glLinkProgram(programId);
        }
        if (vertexShader != -1) {
            GLES20.glDeleteShader(vertexShader);
        }
        if (fragmentShader != -1) {
            GLES20.glDeleteShader(fragmentShader);
        }

        BatchRenderer.setCurrentShader(this);

        // Locations are looked up once. A name the shader does not declare gives -1, which is why
        // colour, width and height are checked before use.
        positionAttrib = GLES20.glGetAttribLocation(programId, "vPosition");
        uvAttrib = GLES20.glGetAttribLocation(programId, "vUV");
        colorUniform = GLES20.glGetUniformLocation(programId, "fxColor");
        projectionUniform = GLES20.glGetUniformLocation(programId, "projectionMatrix");
        widthUniform = GLES20.glGetUniformLocation(programId, "width");
        heightUniform = GLES20.glGetUniformLocation(programId, "height");
        textureSamplerUniform = GLES20.glGetUniformLocation(programId, "textureSampler");
        paletteSamplerUniform = GLES20.glGetUniformLocation(programId, "paletteSampler");

        initialized = true;
    }


    @Override
    public final int getProgramId() {
        return programId;
    }

    /**
     * Disable the vertex attributes used by this shader.
     */
    @Override
    public final void disableAttribs() {
        // Clears the flag so the next enableAttribs call enables both arrays again. Unlike
        // enableAttribs, this runs even when they are already disabled.
        attribsEnabled = false;
        GLES20.glDisableVertexAttribArray(uvAttrib);
        GLES20.glDisableVertexAttribArray(positionAttrib);
    }

    /** Enable the vertex attributes used by this shader. */
    @Override
    public final void enableAttribs() {
        // Repeated calls are cheap: the arrays are enabled once, until disableAttribs clears the
        // flag.
        if (initialized && !attribsEnabled) {
            attribsEnabled = true;
            GLES20.glEnableVertexAttribArray(positionAttrib);
            GLES20.glEnableVertexAttribArray(uvAttrib);
        }
    }

    /**
     * Draws geometry with this shader program.
     *
     * @param dataHandle A handle to bind buffers for, or null to use the current camera's shared vertex buffer.
     * @param projMatrix The projection matrix to send.
     * @param modelViewMatrix Not used by this shader.
     * @param material The material to use, or null to use the current camera's texture material.
     */
    @Override
    public void draw(GLHandle dataHandle, float[] projMatrix, float[] modelViewMatrix, Material material) {
        // True when another shader was current. It forces the projection upload and is passed to
        // setVertexAttrib.
        boolean changed = BatchRenderer.getCurrentShader() != this;

        CameraState state = dataHandle != null ? dataHandle.handleState : BatchRenderer.getCurrentBatch();
        // Each 0..255 value is scaled to 0..1, e.g. 255 gives 1.0 and 128 about 0.502.
        float r = BatchRenderer.tintR / 255f, g = BatchRenderer.tintG / 255f, b = BatchRenderer.tintB / 255f, a = BatchRenderer.tintA / 255f;
        // Stride in bytes from a count of four-byte units per vertex, e.g. strideFloats of 6 gives
        // 24.
        int vertexStride = 4 * state.strideFloats;
        FloatBuffer vertexBuffer = BatchRenderer.getVertexBuffer();
        ShortBuffer indexBuffer = BatchRenderer.getIndexBuffer();

        // indexCount is the count passed to glDrawElements. With zero or less, nothing is bound,
        // uploaded or drawn.
        if (state.indexCount > 0) {
            BatchRenderer.setCurrentShader(this);

            // Bind up buffers, if a dataHandle was specified then bind buffers for that dataHandle.
            // Otherwise the shared client-side vertex buffer is used.
            if (dataHandle == null) {
                BatchRenderer.unbindBuffers();
                // With no array buffer bound, GL reads the positions from client memory at
                // vertexBuffer's current position.
                GLES20.glVertexAttribPointer(positionAttrib, state.positionComponents, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            } else {
                BatchRenderer.bindBuffer(GLES20.GL_ARRAY_BUFFER, dataHandle.handleIds[0]);
                BatchRenderer.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, dataHandle.handleIds[1]);
                BatchRenderer.setVertexAttrib(positionAttrib, dataHandle.handleIds[0], programId, state.positionComponents, GLES20.GL_FLOAT, false, vertexStride, 0, changed);
            }

            if (colorUniform != -1) {
                GLES20.glUniform4f(colorUniform, r, g, b, a);
            }
            if (lastMatrix != projMatrix || changed || !GLLib.arraysEqual(lastMatrix, projMatrix)) {
                // The contents are copied rather than the reference kept, so the next call can
                // compare against what was uploaded.
                GLLib.arrayCopy(projMatrix, 0, lastMatrix, 0, 16);
                GLES20.glUniformMatrix4fv(projectionUniform, 1, false, projMatrix, 0);
            }

            // A material's diffuse map wins over the batch texture. The palette checks below
            // always read state.texture, even when a material is given.
            Texture texture = (material != null ? material.diffuseMap : state.texture);
            BatchRenderer.bindTexture(0, texture);

            // Palette textures use unit 0 for the indexed image and unit 1 for the palette, and
            // the samplers are pointed at those units.
            if (state.texture.hasPalette()) {
                BatchRenderer.bindAltTexture(1, texture);
                if (BatchRenderer.isFourComponent()) {
                    if (widthUniform != -1 && heightUniform != -1) {
                        GLES20.glUniform1f(widthUniform, state.texture.texWidth);
                        GLES20.glUniform1f(heightUniform, state.texture.texHeight);
                    }
                }
                GLES20.glUniform1i(textureSamplerUniform, 0);
                GLES20.glUniform1i(paletteSamplerUniform, 1);
            }

            // Subclass hook: runs after standard uniforms and textures are set, just before the
            // draw call.
            onDrawPrepare();

            if (dataHandle == null) {
                ((Buffer) vertexBuffer).position(state.positionComponents);
                // Normalized unsigned shorts map 0..65535 to 0.0..1.0, e.g. 32768 is about 0.5.
                GLES20.glVertexAttribPointer(uvAttrib, state.uvComponents, GLES20.GL_UNSIGNED_SHORT, true, vertexStride, vertexBuffer);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, state.indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            } else {
                // Here the offset is in bytes: positionComponents floats times 4, e.g. 3 gives 12.
                BatchRenderer.setVertexAttrib(uvAttrib, dataHandle.handleIds[0], programId, state.uvComponents, GLES20.GL_UNSIGNED_SHORT, true, vertexStride, state.positionComponents * 4, changed);
                // With an element buffer bound, the final 0 is a byte offset into it, not a client
                // pointer.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, state.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            }

            BatchRenderer.isBatchingSupported();
        }
    }

    /**
     * Called after setting standard uniforms and binding textures but before drawing.
     */
    protected void onDrawPrepare() {
    }

    @Override
    public void release() {
        // programId is left unchanged after deletion.
        GLES20.glDeleteProgram(programId);
    }
}
