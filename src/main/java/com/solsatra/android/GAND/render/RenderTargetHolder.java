/*
 * Pairs a GL mesh handle with a material and draws the mesh only when both are set. releaseTarget
 * releases the handle and swallows any exception but leaves the field pointing at it, so callers
 * then replace target, as ClippedRenderer does.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Material;

public class RenderTargetHolder implements Drawable {
   public GLHandle target;
   Material material;

   public RenderTargetHolder(GLHandle target, Material material) {
      this.target = target;
      this.material = material;
   }

   @Override
   public void draw() {
      if(this.target != null && this.material != null) {
         BatchRenderer.drawMesh(this.target, this.material);
      }

   }

   public final void releaseTarget() {
      if(this.target != null) {
         try {
            this.target.release();
         } catch (Exception ignored) {
            ;
         }
      }

   }
}
