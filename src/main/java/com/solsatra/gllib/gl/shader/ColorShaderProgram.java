/*
 * Draws untextured geometry by feeding a GL program a float position attribute, a four-byte color
 * attribute, a tint uniform and a view-projection matrix. The constructor compiles and links the
 * two sources and looks up the four locations; enableAttribs and disableAttribs switch the two
 * vertex arrays on and off. draw takes vertex data either from a mesh's own GPU buffers or, with a
 * null mesh, from the current batch's client-side buffers in BatchRenderer, then uploads the
 * uniforms and issues one indexed draw. The tint comes from BatchRenderer's static tint fields.
 * The program registers itself as BatchRenderer's current shader, which lets a later draw tell
 * whether another program ran in between.
 */
package com.solsatra.gllib.gl.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.Material;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class ColorShaderProgram
  implements Shader
{
  private int colorAttrib;
  private int colorUniform;
  private boolean initialized = false;
  /**
   * Snapshot of the last uploaded view-projection matrix, which draw compares against to skip
   * uploads.
   */
  private float[] lastMatrix = new float[16];
  private int positionAttrib;
  private int projectionUniform;
  /**
   * Stops repeated enableAttribs calls from re-enabling the arrays; disableAttribs clears it.
   */
  private boolean attribsEnabled = false;
  /**
   * Stays -1 when either stage fails to compile, and every location lookup then runs against -1.
   */
  private int programId = -1;
  
  public ColorShaderProgram(String mVertexShader, String mFragmentShader)
  {
    int vs = ShaderManager.compileShader(GLES20.GL_VERTEX_SHADER, mVertexShader);
    int fs = ShaderManager.compileShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShader);	
    // compileShader returns -1 on failure, so the program is linked only when both stages
    // compiled.
    if ((vs != -1) && (fs != -1))
    {
      this.programId = GLES20.glCreateProgram();
      GLES20.glAttachShader(this.programId, vs);
      GLES20.glAttachShader(this.programId, fs);
      GLES20.glLinkProgram(this.programId);
    }
    // Deleting right after linking is allowed because GL keeps attached shaders alive until the
    // program itself is deleted.
    if (vs != -1) {
      GLES20.glDeleteShader(vs);
    }
    if (fs != -1) {
      GLES20.glDeleteShader(fs);
    }
    BatchRenderer.setCurrentShader(this);
    this.positionAttrib = GLES20.glGetAttribLocation(this.programId, "vPosition");
    this.colorAttrib = GLES20.glGetAttribLocation(this.programId, "vColor");
    this.colorUniform = GLES20.glGetUniformLocation(this.programId, "fxColor");
    this.projectionUniform = GLES20.glGetUniformLocation(this.programId, "projectionMatrix");
    this.initialized = true;
  }
  
  public void disableAttribs()
  {
	this.attribsEnabled = false;
	GLES20.glDisableVertexAttribArray(this.positionAttrib);
	GLES20.glDisableVertexAttribArray(this.colorAttrib);
  }
  
  public void enableAttribs()
  {
    if ((this.initialized) && (!this.attribsEnabled))
    {
      this.attribsEnabled = true;
      GLES20.glEnableVertexAttribArray(this.positionAttrib);
      GLES20.glEnableVertexAttribArray(this.colorAttrib);
    }
  }
  
  public void draw(GLHandle mesh, float[] viewProjectionMatrix, float[] modelMatrix, Material material)
  {
    CameraState meshData;
    if (mesh != null) {
      meshData = mesh.handleState;
    } else {
      meshData = BatchRenderer.getCurrentBatch();
    }
    boolean shaderChanged;
    // Tint channels are 0–255 values scaled to 0–1; for example, 128 gives about 0.502.
    float r = BatchRenderer.tintR / 255.0F;
    float g = BatchRenderer.tintG / 255.0F;
    float b = BatchRenderer.tintB / 255.0F;
    float a = BatchRenderer.tintA / 255.0F;
    // Stride in bytes. For example, 3 position floats plus one 4-byte color slot gives
    // strideFloats 4 and a stride of 16.
    int stride = meshData.strideFloats * 4;
    FloatBuffer vBuffer = BatchRenderer.getVertexBuffer();
    ShortBuffer iBuffer = BatchRenderer.getIndexBuffer();
    // With no indices, nothing is bound, uploaded or drawn.
    if (meshData.indexCount > 0)
    {
      // shaderChanged tells setVertexAttrib and the matrix check to reapply state that another
      // program may have replaced.
      if (BatchRenderer.getCurrentShader() != this) {
        shaderChanged = true;
      } else {
        shaderChanged = false;
      }
      BatchRenderer.setCurrentShader(this);
      if (mesh == null)
      {
        // Draw straight from client-side memory of the current batch
        BatchRenderer.unbindBuffers();
	    	
        GLES20.glVertexAttribPointer(this.positionAttrib, meshData.positionComponents, GLES20.GL_FLOAT, false, stride, vBuffer);
        // Moves to float index positionComponents, which is byte 4*positionComponents, where the
        // first vertex's four color bytes start. The buffer keeps this position after the call.
        vBuffer.position(meshData.positionComponents);
        GLES20.glVertexAttribPointer(this.colorAttrib, 4, GLES20.GL_UNSIGNED_BYTE, true, stride, vBuffer);
      }
      else
      {
        // The vertex buffer (handleIds[0]) and the index buffer (handleIds[1]) are bound so that
        // the attribute offsets and the draw's 0 index offset refer to GPU memory.
        BatchRenderer.bindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.handleIds[0]);
        BatchRenderer.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.handleIds[1]);
	    	
        BatchRenderer.setVertexAttrib(this.positionAttrib, mesh.handleIds[0], this.programId, meshData.positionComponents, GLES20.GL_FLOAT, false, stride, 0, shaderChanged);
        // The color byte offset is positionComponents<<2; with 3 position floats the color starts
        // at byte 12.
        BatchRenderer.setVertexAttrib(this.colorAttrib, mesh.handleIds[0], this.programId, 4, GLES20.GL_UNSIGNED_BYTE, true, stride, meshData.positionComponents << 2, shaderChanged);
      }
      GLES20.glUniform4f(this.colorUniform, r, g, b, a);
      // The matrix is uploaded when the passed array is a different object from lastMatrix, when
      // the program was just switched to, or when the contents differ.
      if ((this.lastMatrix != viewProjectionMatrix) || (shaderChanged) || (!GLLib.arraysEqual(this.lastMatrix, viewProjectionMatrix)))
      {
        GLLib.arrayCopy(viewProjectionMatrix, 0, this.lastMatrix, 0, 16);
        GLES20.glUniformMatrix4fv(this.projectionUniform, 1, false, viewProjectionMatrix, 0);
      }
      if (mesh == null)
      {
          // modeFlags 0 draws line pairs; any other value draws triangles.
          int mode = meshData.modeFlags == 0 ? GLES20.GL_LINES : GLES20.GL_TRIANGLES;
          GLES20.glDrawElements(mode, meshData.indexCount, GLES20.GL_UNSIGNED_SHORT, iBuffer);
      }
      else
      {
          int mode = meshData.modeFlags == 0 ? GLES20.GL_LINES : GLES20.GL_TRIANGLES;
    	  GLES20.glDrawElements(mode, meshData.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
      }
      BatchRenderer.isBatchingSupported();
    }
  }
  
  public int getProgramId()
  {
    return this.programId;
  }
  
  public void release() {
    // Only the GL program is deleted; programId keeps its old value.
    GLES20.glDeleteProgram(this.programId);
  }
}
