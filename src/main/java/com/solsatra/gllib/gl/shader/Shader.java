/*
 * Contract shared by the color and lit programs: enabling attributes, drawing a mesh with matrices
 * and a material, exposing the program id and releasing it.
 */
package com.solsatra.gllib.gl.shader;

import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.Material;

public interface Shader
{
  public abstract void disableAttribs();

  public abstract void draw(GLHandle mesh, float[] viewProjectionMatrix, float[] modelMatrix, Material material);

  public abstract void enableAttribs();

  public abstract int getProgramId();

  public abstract void release();
}
