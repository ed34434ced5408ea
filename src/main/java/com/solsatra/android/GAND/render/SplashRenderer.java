package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.shader.TimeWaveShader;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.gl.shader.ShaderManager;

/**
 * Renders a mesh through the time-wave shader with an oscillating alpha.
 */
public final class SplashRenderer implements Drawable
{
	// The mesh to render
	public GLHandle logoTexture;
	
	
	@Override
	public final void draw()
	{
		// Apply the time-wave shader with depth test enabled
		TimeWaveShader shader = TimeWaveShader.getInstance();
		ShaderManager.setOverride(null, shader);
		BatchRenderer.setDepthState(true, true);
		
		// Compute a looping time value and feed it to the shader
		long totalTime = TimerManager.getCurrentTime();
		// Time wraps every 100000 units and maps to 0 up to just under 10; e.g. 123456 becomes
		// 23456, giving 2.3456.
		float timeNorm = (totalTime % 100000L) / 10000.0f;
		TimeWaveShader.setTime(timeNorm);
		
		// White with an oscillating alpha
		int fadeAlpha = GeomUtil.oscillateInt(2000, 255, 0x7F);
		BatchRenderer.setTint(255, 255, 255, fadeAlpha);
		
		// Render the mesh
		BatchRenderer.drawMeshBatch(this.logoTexture);
		
		// Restore full opacity for subsequent rendering
		BatchRenderer.setTint(255, 255, 255, 0xFF);
		
		// Disable depth test to restore state
		BatchRenderer.setDepthState(false, false);
	}
}
