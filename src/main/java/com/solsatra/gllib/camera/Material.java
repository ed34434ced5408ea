/*
 * Describes how a mesh is shaded: a bit set of features, optional textures, colors, and a cached
 * shader. Setting a texture also sets or clears its feature bit, and each flag change marks the
 * material dirty. The next getShader then asks ShaderManager for a lit shader again.
 * buildShaderDefines turns the set bits into preprocessor lines for shader source.
 */
package com.solsatra.gllib.camera;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.ShaderManager;
import com.solsatra.gllib.math.Quaternion;
import com.solsatra.gllib.math.Vector3;

public class Material{
	public static final int USE_SPECULAR 		= 0x00000001;
	public static final int USE_VERTEX_COLOR 	= 0x00000002;
	public static final int USE_DIFFUSE 		= 0x00000004;
	public static final int USE_LIGHTMAP 		= 0x00000008;
	public static final int USE_CUBEMAP			= 0x00000010;
	public static final int USE_GRAYSCALE		= 0x00000020;
	
	public int flags = 0;
	
	public Texture diffuseMap;
	public Texture lightmap;
	public Texture cubeMap;
	
	public Vector3 diffuseColor = new Vector3(1.0F, 1.0F, 1.0F);
	public int shininess = 100;
	public Quaternion specularColor = new Quaternion(0.0F, 0.0F, 0.0F, 1.0F);
	
	public Vector3 tint = new Vector3(1.0F, 1.0F, 1.0F);
	
	private Shader litShader;
	public boolean dirty = true;
	
	public final void setTint(int r, int g, int b){
		// Channels are scaled from 0 to 255 down to 0 to 1, so 255 gives 1.0 and 128 about 0.502.
		tint.set(r / 255.0F, g / 255.0F, b / 255.0F);
	}
	
	public final void setSpecularColor(int r, int g, int b, int pow){
		// pow goes into the quaternion's fourth component with the same 0 to 255 scaling.
		specularColor.set(r / 255.0f, g / 255.0f, b / 255.0f, pow / 255.0f);
	}
	
	public final boolean hasFlag(int flag){
		return (flags & flag) != 0;
	}
	
	public final void setFlag(int flag, boolean val){
		if (val)
			flags |= flag;
		else
			flags = GLLib.clearFlag(flags, flag);
		
		dirty = true;
	}
	
	public final void setDiffuseMap(Texture texture){
		diffuseMap = texture;
		setFlag(USE_DIFFUSE, texture != null);
		dirty = true;
	}
	
	public final void setCubeMap(Texture texture){
		cubeMap = texture;
		setFlag(USE_CUBEMAP, texture != null);
		dirty = true;
	}
	
	public final void setLightmap(Texture texture){
		lightmap = texture;
		setFlag(USE_LIGHTMAP, texture != null);
		dirty = true;
	}
	
	public String buildShaderDefines(){
		// Defines are emitted in a fixed order, so the same flags always give the same text.
		String prepend = "";
		if (hasFlag(USE_DIFFUSE))
			prepend += "#define DIFFUSE_TEXTURE\n";
		
		if (hasFlag(USE_LIGHTMAP))
			prepend += "#define LIGHTMAP_TEXTURE\n";
		
		if (hasFlag(USE_VERTEX_COLOR))
			prepend += "#define VERTEX_COLOR\n";
		
		if (hasFlag(USE_SPECULAR))
			prepend += "#define SPECULAR\n";
		
		if (hasFlag(USE_CUBEMAP))
			prepend += "#define CUBEMAP_REFLECTION\n";
		
		if (hasFlag(USE_GRAYSCALE))
			prepend += "#define GRAYSCALE\n";
		
		return prepend;
	}
	
	public Shader getShader(){
		// The shader is fetched only when dirty, so a direct write to the public flags field must
		// be followed by setting dirty.
		if (dirty){
			litShader = ShaderManager.getLitShader(this);
			dirty = false;
		}
		
		return litShader;
	}
}
