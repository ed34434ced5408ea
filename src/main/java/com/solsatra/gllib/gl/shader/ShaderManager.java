/*
 * Loads the packed shader sources, builds the table of programs chosen by blend mode and mesh
 * kind, and hands programs to the renderer. loadShaders must run first, with a current GL context:
 * it fills shaderSources from the "/shaders" resource, reads the GL renderer string to pick extra
 * defines, and fills the table that getShader indexes. Both program classes use compileShader, so
 * every compiled source passes through globalDefines and the #ifdef stripping in preprocess.
 * getLitShader builds lit programs on demand and caches them. setOverride and setBatchingEnabled
 * let a caller substitute two programs for modes 0–2 while batching is on.
 */
package com.solsatra.gllib.gl.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.Material;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

public final class ShaderManager
{
	/**
	 * Indexed by position in the resource pack; loadShaders reads indices 0–18, so the pack must
	 * hold at least 19 sources.
	 */
	public static String[] shaderSources;
	/**
	 * Shared by every preprocess call; its contents are replaced each time.
	 */
	private static StringBuffer textBuffer;
	/**
	 * Keyed by material.flags only.
	 */
	private static HashMap<Integer, LitShaderProgram> programCache = new HashMap();
	/**
	 * Indexed as [blend mode from BatchRenderer.getBlendMode()][kind 0–4], sized 6 by 5.
	 */
	private static Shader[][] shaders;
	/**
	 * Prepended to every source that compileShader sees; loadShaders appends to it.
	 */
	private static String globalDefines = "";
	private static boolean batchingEnabled = false;
	private static Shader primaryOverride = null;
	private static Shader secondaryOverride = null;
	
	public static void setBatchingEnabled(boolean enabled)
	{
		// Pending batched geometry is flushed before the switch changes which program getShader
		// returns.
		if (batchingEnabled != enabled) {
			BatchRenderer.flush();
		}
		batchingEnabled = enabled;
	}
	
	public static final int compileShader(int shaderType, String source)
	{
		// globalDefines goes in front so its #define lines take part in the #ifdef stripping;
		// preprocess removes the directive lines themselves before GL sees the source.
		String str = preprocess("" + globalDefines + source);
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, str);
		GLES20.glCompileShader(shader);
		int[] compileStatus = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		// On failure, the processed source and the info log are logged and -1 is returned, the
		// value both program constructors test for.
		if (compileStatus[0] == 0)
		{
			GLLib.log("Shader compilation error. Shader source: \n" + str, "OPEN_GL", 6);
			GLLib.log("Error: \n" + GLES20.glGetShaderInfoLog(shader), "OPEN_GL", 6);
			shader = -1;
		}
		return shader;
	}
	
	// Lit programs are cached per material flag combination.
	public static Shader getLitShader(Material material)
	{
		int flags = material.flags;
		// A lookup by flags alone means the defines of the first material with given flags are the
		// ones compiled; for example, two materials both with flags 5 share one program.
		LitShaderProgram litShader = programCache.get(Integer.valueOf(flags));
		if (litShader == null)
		{
			String defines = material.buildShaderDefines();
			// Source 7 is the vertex body and source 6 the fragment body, both preceded by the
			// same defines.
			String vertexSource = defines;
			vertexSource += shaderSources[7];
			String fragmentSource = defines;
			fragmentSource += shaderSources[6];
			litShader = new LitShaderProgram(vertexSource, fragmentSource);
			programCache.put(Integer.valueOf(flags), litShader);
		}
		return litShader;
	}
	
	public static Shader getShader(CameraState meshData)
	{
		// The blend mode selects the row of the shaders table.
		int k = BatchRenderer.getBlendMode();
		Shader shader = null;
		// modeFlags 0 and 1 use column 0, the color program. Mode 2 picks by texture: a palette
		// texture uses column 3 when BatchRenderer reports four components and column 2 otherwise,
		// format 6408 (GL_RGBA) uses column 1, and any other format uses column 4. Any other
		// modeFlags value returns null. Overrides apply only while batching is enabled.
		switch (meshData.modeFlags)
		{
		case 0:
		case 1:
			if ((batchingEnabled) && (primaryOverride != null)) {
				shader = primaryOverride;
	        } 
	        else {
	        	shader = shaders[k][0];
	        }
			break;
	    case 2: 
	    	if ((batchingEnabled) && (secondaryOverride != null)) {
	    		shader = secondaryOverride;
	        }
	    	else if (meshData.texture.hasPalette())
	    	{
	    		if (BatchRenderer.isFourComponent()) {
	    			shader = shaders[k][3];
	    		} else {
	    			shader = shaders[k][2];
	    		}
	        } 
	        else if (meshData.texture.format == 6408) {
	        	shader = shaders[k][1];
	        } else {
	        	shader = shaders[k][4];
	        }
	        break;
		}
		return shader;
	}
	
	public static void setOverride(Shader primary, Shader secondary)
	{
		// The previous overrides' GL programs are released before the new ones are stored; passing
		// null clears an override.
		if (primaryOverride != null) {
			primaryOverride.release();
		}
		if (secondaryOverride != null) {
			secondaryOverride.release();
		}
		primaryOverride = primary;
		secondaryOverride = secondary;
	}
	
	public static void loadShaders()
	{
		try
		{
			GLLib instance = GLLib.instance;
			InputStream stream = GLLib.getResourceAsStream("/shaders");
			if (stream == null)
			{
				GLLib.log("GLLib's file \"shaders\" wasn't found in pack", "", 6);
			}
			else
			{
				// Layout: count, count offsets, then all sources concatenated
				DataInputStream dataStream = new DataInputStream(stream);
				// The header holds count, then count ints giving byte offsets into the data that
				// follows the header.
				int count = dataStream.readInt();
				int[] offsets = new int[count];
				shaderSources = new String[count];
	                
				for (int k = 0; k < count; k++) {
					offsets[k] = dataStream.readInt();
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				// Reading goes to the underlying stream; DataInputStream adds no buffering, so
				// this continues right after the header.
				while ((n = stream.read(chunk)) != -1) {
					bytes.write(chunk, 0, n);
				}
				byte[] data = bytes.toByteArray();
				for (int m = 0; m < count; m++)
				{
					int length = 0;
					// Each source runs up to the next offset and the last one runs to the end. For
					// example, offsets 0, 10 and 25 with 40 data bytes give lengths 10, 15 and 15.
					if (m < count - 1) {
						length = offsets[(m + 1)] - offsets[m];
					} else {
						length = data.length - offsets[m];
					}
					// Bytes are decoded with the platform default charset.
					shaderSources[m] = new String(data, offsets[m], length);
				}
				dataStream.close();
				stream.close();
			}
		}
		catch (IOException e)
		{
			GLLib.printException(e);
		}
		// The renderer name is matched after lowercasing. A Mali GPU also adds MALI to
		// globalDefines, which affects every later compile, lit programs included.
		String renderer = GLES20.glGetString(GLES20.GL_RENDERER).toLowerCase();
		String defines = "";
		if (renderer.indexOf("mali") != -1)
		{
			defines = defines + "#define INDEX_SHIFT\n";
			globalDefines += "#define MALI\n";
		}
		else if (renderer.indexOf("powervr") != -1)
		{
			defines = defines + "#define PRECISION_HP\n";
		}
		else if (renderer.indexOf("tegra") != -1)
		{
			defines = defines + "#define PRECISION_HP\n";
			defines = defines + "#define INDEX_SHIFT\n";
	    }
	    // PRECISION_HP is appended for every GPU, so PowerVR and Tegra end up with it twice.
	    defines = defines + "#define PRECISION_HP\n";
	    // Rows are blend modes 0–5. Columns are 0 color program, 1 RGBA texture, 2 palette, 3
	    // palette with four components, and 4 other textures, matching getShader. Each textured
	    // fragment source is a column-specific part followed by a per-row part; column 1 gets no
	    // renderer defines.
	    shaders = (Shader[][])Array.newInstance(Shader.class, new int[] { 6, 5 });
	    GLLib.log("Load Shaders. Defines: " + defines, "OPEN_GL", 3);
	    shaders[0][0] = new ColorShaderProgram(shaderSources[1], shaderSources[0]);
	    shaders[0][1] = new ShaderProgram(shaderSources[9], shaderSources[11] + shaderSources[8]);
	    shaders[0][2] = new ShaderProgram(shaderSources[9], defines + shaderSources[14] + shaderSources[8]);
	    shaders[0][3] = new ShaderProgram(shaderSources[13], defines + shaderSources[15] + shaderSources[8]);
	    shaders[0][4] = new ShaderProgram(shaderSources[9], defines + shaderSources[16] + shaderSources[8]);
	        
	    shaders[2][0] = new ColorShaderProgram(shaderSources[1], shaderSources[3]);
	    shaders[2][1] = new ShaderProgram(shaderSources[9], shaderSources[11] + shaderSources[12]);
	    shaders[2][2] = new ShaderProgram(shaderSources[9], defines + shaderSources[14] + shaderSources[12]);
	    shaders[2][3] = new ShaderProgram(shaderSources[13], defines + shaderSources[15] + shaderSources[12]);
	    shaders[2][4] = new ShaderProgram(shaderSources[9], defines + shaderSources[16] + shaderSources[12]);
	        
	    shaders[1][0] = new ColorShaderProgram(shaderSources[1], shaderSources[4]);
	    shaders[1][1] = new ShaderProgram(shaderSources[9], shaderSources[11] + shaderSources[17]);
	    shaders[1][2] = new ShaderProgram(shaderSources[9], defines + shaderSources[14] + shaderSources[17]);
	    shaders[1][3] = new ShaderProgram(shaderSources[13], defines + shaderSources[15] + shaderSources[17]);
	    shaders[1][4] = new ShaderProgram(shaderSources[9], defines + shaderSources[16] + shaderSources[17]);
	        
	    shaders[4][0] = new ColorShaderProgram(shaderSources[1], shaderSources[5]);
	    shaders[4][1] = new ShaderProgram(shaderSources[9], shaderSources[11] + shaderSources[18]);
	    shaders[4][2] = new ShaderProgram(shaderSources[9], defines + shaderSources[14] + shaderSources[18]);
	    shaders[4][3] = new ShaderProgram(shaderSources[13], defines + shaderSources[15] + shaderSources[18]);
	    shaders[4][4] = new ShaderProgram(shaderSources[9], defines + shaderSources[16] + shaderSources[18]);
	        
	    shaders[5][0] = new ColorShaderProgram(shaderSources[1], shaderSources[2]);
	    shaders[5][1] = new ShaderProgram(shaderSources[9], shaderSources[11] + shaderSources[10]);
	    shaders[5][2] = new ShaderProgram(shaderSources[9], defines + shaderSources[14] + shaderSources[10]);
	    shaders[5][3] = new ShaderProgram(shaderSources[13], defines + shaderSources[15] + shaderSources[10]);
	    shaders[5][4] = new ShaderProgram(shaderSources[9], defines + shaderSources[16] + shaderSources[10]);
	         
	    // Row 3 shares row 0's program objects, so releasing one affects both.
	    shaders[3][0] = shaders[0][0];
	    shaders[3][1] = shaders[0][1];
	    shaders[3][2] = shaders[0][2];
	    shaders[3][3] = shaders[0][3];
	    shaders[3][4] = shaders[0][4];
	      
	}
	  
	// Minimal preprocessor: strips directives and drops lines inside #ifdef blocks
	// whose symbol is not defined in the same source.
	public static String preprocess(String draw)
	{
		// A source with no '#' is returned unchanged.
		if (draw.indexOf("#") != -1)
		{
			if (textBuffer == null) {
				textBuffer = new StringBuffer(); 
			} else {
				textBuffer.setLength(0);
			}
			ArrayList defines = new ArrayList();
			String[] lines = draw.split("\n");
			String defineToken = "#define";
            
			String ifdefToken = "#ifdef";
			String elseToken = "#else";
			String endifToken = "#endif";
            
			// In the first pass, each line containing #define contributes its trimmed remainder as
			// a symbol; "#define A 1" yields "A 1", which does not match "#ifdef A". A define
			// anywhere in the source counts, even one below its #ifdef.
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].indexOf(defineToken) != -1) {
					defines.add(lines[i].replaceAll(defineToken, "").trim());
				}
			}
			// flag set means lines are being skipped.
			boolean flag = false;
			for (int i = 0; i < lines.length; i++)
			{
				boolean define = lines[i].indexOf(defineToken) != -1;
				boolean ifdef = lines[i].indexOf(ifdefToken) != -1;
				boolean elze = lines[i].indexOf(elseToken) != -1;
				boolean endif = lines[i].indexOf(endifToken) != -1;
				// Directive lines are never copied; for example, "#ifdef X\na\n#else\nb\n#endif"
				// without X defined outputs "b\n".
				if ((!flag) && (!define) && (!ifdef) && (!elze) && (!endif))
				{
					textBuffer.append(lines[i]);
					textBuffer.append("\n");
				}
				if (ifdef) {
					if (!defines.contains(lines[i].replaceAll(ifdefToken, "").trim())) {
						flag = true;
					}
				}
				if (endif) {
					flag = false;
				}
				// #else inverts skipping and #endif clears it, so nested blocks are not tracked.
				if (elze) {
					if (!flag) {
						flag = true;
					} else {
						flag = false;
					}
				}
			}
			draw = textBuffer.toString();
		}
		return draw;
	}
}
