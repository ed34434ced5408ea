/*
 * Draws meshes with a lit material. The constructor compiles and links the two sources, then looks
 * up up to five vertex attributes, the model and view-projection matrices, color, light and camera
 * uniforms, and three samplers. draw does nothing for a null mesh or an empty index list;
 * otherwise it binds the mesh's GPU vertex and index buffers and points each attribute at its
 * offset in the interleaved vertex. It then binds the material's textures to units 0–2, uploads
 * the uniforms and draws triangles. Optional attributes and uniforms are skipped when their
 * location is -1. The last-uploaded matrix, colors, light and camera position live in static
 * fields shared by every instance, and a program switch forces them to be resent. applyUniforms is
 * an empty hook that subclasses can override to set extra uniforms just before the draw.
 */
package com.solsatra.gllib.gl.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Camera;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.math.Quaternion;
import com.solsatra.gllib.math.Vector3;

public class LitShaderProgram implements Shader
{
	/**
	 * This cache is static, so one copy serves every LitShaderProgram. Each GL program keeps its
	 * own uniform values, which is why draw resends them when shaderChanged is set.
	 */
	private static float[] lastViewProjection = new float[16];
	private static Vector3 lastLightPos = new Vector3();
	private static Vector3 lastCameraPos = new Vector3();
	private static Quaternion lastDiffuseColor = new Quaternion();
	private static Vector3 lastSpecularColor = new Vector3();
	private static Vector3 lastAmbientColor = new Vector3();
	private boolean initialized = false;
	/**
	 * These flags track which optional arrays are on, so disableAttribs turns off only those. draw
	 * sets the uv1 and color flags per mesh; enableAttribs sets the normal and uv flags.
	 */
	private boolean texcoord1Enabled = false;
	private boolean colorEnabled = false;
	private boolean texcoordEnabled = false;
	private boolean normalEnabled = false;
	private boolean attribsEnabled = false;
	public int programId = -1;
	private String tag = getClass().getName();
	private String paintErrorMessage = tag + " paint error";
	private String vertexSource;
	private String fragmentSource;
	private int positionAttrib;
	private int normalAttrib;
	private int uvAttrib;
	private int uv1Attrib;
	private int colorAttrib;
	private int ambientColorUniform;
	private int cameraPosUniform;
	private int cubemapSamplerUniform;
	private int diffuseColorUniform;
	private int diffuseSamplerUniform;
	private int lightPosUniform;
	private int lightmapSamplerUniform;
	private int modelMatrixUniform;
	
	private int pvMatrixUniform;
	private int specularColorUniform;
	private int specularGlossinessUniform;
	
	public LitShaderProgram(String vertexShader, String fragmentShader)
	{
		this.vertexSource = ShaderManager.preprocess(vertexShader);
		this.fragmentSource = ShaderManager.preprocess(fragmentShader);
		// 35633 and 35632 are GL_VERTEX_SHADER and GL_FRAGMENT_SHADER. compileShader receives the
		// raw sources and preprocesses them itself after prepending the global defines.
		int vs = ShaderManager.compileShader(35633, vertexShader);
		int fs = ShaderManager.compileShader(35632, fragmentShader);
		if (vs == -1) {
			GLLib.log("----------------------- bad vertexShader", "OPEN_GL", 6);
		}
		if (fs == -1) {
			GLLib.log("----------------------- bad fragmentShader", "OPEN_GL", 6);
		}
		// If either stage failed, programId stays -1 and every lookup below returns -1.
		if ((vs != -1) && (fs != -1))
		{
			this.programId = GLES20.glCreateProgram();
			GLES20.glAttachShader(this.programId, vs);
			GLES20.glAttachShader(this.programId, fs);
			GLES20.glLinkProgram(this.programId);
		}
		if (vs != -1) {
			GLES20.glDeleteShader(vs);
		}
		if (fs != -1) {
			GLES20.glDeleteShader(fs);
		}
		new StringBuilder().append(this.tag).append("load step1 error");
		BatchRenderer.isBatchingSupported();
		BatchRenderer.setCurrentShader(this);
		this.positionAttrib = GLES20.glGetAttribLocation(this.programId, "vPosition");
		this.normalAttrib = GLES20.glGetAttribLocation(this.programId, "vNormal");
		this.uvAttrib = GLES20.glGetAttribLocation(this.programId, "vUV");
		this.uv1Attrib = GLES20.glGetAttribLocation(this.programId, "vUV1");
		this.colorAttrib = GLES20.glGetAttribLocation(this.programId, "vColor");
		this.pvMatrixUniform = GLES20.glGetUniformLocation(this.programId, "PVMatrix");
		this.modelMatrixUniform = GLES20.glGetUniformLocation(this.programId, "modelMatrix");
		this.diffuseColorUniform = GLES20.glGetUniformLocation(this.programId, "diffuseColor");
		this.specularColorUniform = GLES20.glGetUniformLocation(this.programId, "specularColor");
		this.specularGlossinessUniform = GLES20.glGetUniformLocation(this.programId, "specularGlossiness");
		this.ambientColorUniform = GLES20.glGetUniformLocation(this.programId, "ambientColor");
		this.lightPosUniform = GLES20.glGetUniformLocation(this.programId, "lightPos");
		this.cameraPosUniform = GLES20.glGetUniformLocation(this.programId, "cameraPos");
		this.diffuseSamplerUniform = GLES20.glGetUniformLocation(this.programId, "diffuseSampler");
		this.lightmapSamplerUniform = GLES20.glGetUniformLocation(this.programId, "lightmapSampler");
		this.cubemapSamplerUniform = GLES20.glGetUniformLocation(this.programId, "cubemapSampler");
		this.initialized = true;
		new StringBuilder().append(this.tag).append("load step2 error");
		BatchRenderer.isBatchingSupported();
	}
	
	/**
	 * When the program lacks the sampler or the material has no texture, nothing is bound and the
	 * unit keeps whatever texture it had.
	 */
	private static void bindSampler(int samplerUniform, int textureUnit, Texture texture)
	{
		if ((samplerUniform != -1) && (texture != null))
		{
			GLES20.glUniform1i(samplerUniform, textureUnit);
			BatchRenderer.bindTexture(textureUnit, texture);
		}
	}
	
	// Uploads the vector only when it differs from the cached value or when forced.
	private static void setVector3Uniform(int uniform, Vector3 cached, Vector3 value, boolean force)
	{
		// The comparison is exact float inequality. force covers a program switch, after which the
		// static cache reflects another program's uniform.
		if ((uniform != -1) && ((cached.values[0] != value.values[0]) || (cached.values[1] != value.values[1]) || (cached.values[2] != value.values[2]) || (force)))
		{
			// The shared cache object is overwritten in place with the value being sent.
			cached.copyFrom(value);
			GLES20.glUniform3fv(uniform, 1, value.values, 0);
		}
	}
	
	@Override
	public final int getProgramId()
	{
		return this.programId;
	}
	
	@Override
	public final void disableAttribs()
	{
		this.attribsEnabled = false;
		// Position is disabled without a check because enableAttribs enables it on every first
		// call.
		GLES20.glDisableVertexAttribArray(this.positionAttrib);
		if (this.texcoordEnabled)
		{
			this.texcoordEnabled = false;
			GLES20.glDisableVertexAttribArray(this.uvAttrib);
		}
		if (this.normalEnabled)
		{
			this.normalEnabled = false;
			GLES20.glDisableVertexAttribArray(this.normalAttrib);
		}
		if (this.texcoord1Enabled)
		{
			this.texcoord1Enabled = false;
			GLES20.glDisableVertexAttribArray(this.uv1Attrib);
		}
		if (this.colorEnabled)
		{
			this.colorEnabled = false;
			GLES20.glDisableVertexAttribArray(this.colorAttrib);
		}
	}
	
	@Override
	public final void enableAttribs()
	{
		// Normal and uv are enabled only if the program declares them. uv1 and color are left to
		// draw because they depend on each mesh's components.
		if ((this.initialized) && (!this.attribsEnabled))
		{
			this.attribsEnabled = true;
			GLES20.glEnableVertexAttribArray(this.positionAttrib);
			if (this.normalAttrib != -1)
			{
				this.normalEnabled = true;
				GLES20.glEnableVertexAttribArray(this.normalAttrib);
			}
			if (this.uvAttrib != -1)
			{
				this.texcoordEnabled = true;
				GLES20.glEnableVertexAttribArray(this.uvAttrib);
			}
		}
	}
	
	/**
	 * draw calls this after all built-in uniforms are set and right before glDrawElements; it is
	 * empty here.
	 */
	protected void applyUniforms(CameraState meshData, Material material)
	{
	}
	
	@Override
	public void draw(GLHandle mesh, float[] viewProjectionMatrix, float[] modelMatrix, Material material)
	{
		if (mesh != null)
		{
			CameraState meshData = mesh.handleState;
			if (meshData.indexCount > 0)
			{
				// Stride in bytes; for example, 8 floats per vertex gives 32.
				int stride = meshData.strideFloats << 2;
				boolean shaderChanged;
				// Disabled attribs (after disableAttribs) also count as a switch, so every
				// attribute pointer and cached uniform is sent again.
				if ((BatchRenderer.getCurrentShader() == this) && (this.attribsEnabled)) {
					shaderChanged = false;
				} else {
					shaderChanged = true;
				}
				// Bit 0 set: texture coordinates are floats, otherwise normalized unsigned shorts.
				boolean floatUVs;
				if ((meshData.modeFlags & 0x1) != 0) {
					floatUVs = true;
				} else {
					floatUVs = false;
				}
				BatchRenderer.setCurrentShader(this);
				int vertexBuffer = mesh.handleIds[0];
				// 34962 and 34963 are GL_ARRAY_BUFFER and GL_ELEMENT_ARRAY_BUFFER; 5126 is
				// GL_FLOAT.
				BatchRenderer.bindBuffer(34962, vertexBuffer);
				BatchRenderer.bindBuffer(34963, mesh.handleIds[1]);
				BatchRenderer.setVertexAttrib(this.positionAttrib, vertexBuffer, this.programId, meshData.positionComponents, 5126, false, stride, 0, shaderChanged);
				if (this.normalAttrib != -1) {
					// Normals are three signed bytes (5120, GL_BYTE) at normalOffset, normalized
					// to -1..1.
					BatchRenderer.setVertexAttrib(this.normalAttrib, vertexBuffer, this.programId, 3, 5120, true, stride, meshData.normalOffset, shaderChanged);
				}
				if (this.uvAttrib != -1) {
					// 5123 is GL_UNSIGNED_SHORT; with normalization on, shorts map to 0..1, so
					// 32768 becomes about 0.5.
					BatchRenderer.setVertexAttrib(this.uvAttrib, vertexBuffer, this.programId, meshData.uvComponents, floatUVs ? 5126 : 5123, !floatUVs, stride, meshData.uvOffset, shaderChanged);
				}
				// The second UV set and the vertex color are switched per mesh. Without the else
				// branches, an array left enabled by a previous mesh would keep pointing at that
				// mesh's layout.
				if ((this.uv1Attrib != -1) && (meshData.secondUvComponents > 0))
				{
					this.texcoord1Enabled = true;
					GLES20.glEnableVertexAttribArray(this.uv1Attrib);
					BatchRenderer.setVertexAttrib(this.uv1Attrib, vertexBuffer, this.programId, meshData.secondUvComponents, floatUVs ? 5126 : 5123, !floatUVs, stride, meshData.secondUvOffset, shaderChanged);
				}
				else if (this.texcoord1Enabled)
				{
					this.texcoord1Enabled = false;
					GLES20.glDisableVertexAttribArray(this.uv1Attrib);
				}
				if ((this.colorAttrib != -1) && (meshData.colorComponents > 0))
				{
					this.colorEnabled = true;
					GLES20.glEnableVertexAttribArray(this.colorAttrib);
					// 5121 is GL_UNSIGNED_BYTE, normalized to 0..1.
					BatchRenderer.setVertexAttrib(this.colorAttrib, vertexBuffer, this.programId, meshData.colorComponents, 5121, true, stride, meshData.colorOffset, shaderChanged);
				}
				else if (this.colorEnabled)
				{
					this.colorEnabled = false;
					GLES20.glDisableVertexAttribArray(this.colorAttrib);
				}
				// The matrix is sent when the passed array is a different object from the shared
				// snapshot, when the program was switched, or when the contents differ.
				if ((lastViewProjection != viewProjectionMatrix) || (shaderChanged) || (!GLLib.arraysEqual(lastViewProjection, viewProjectionMatrix)))
				{
					GLLib.arrayCopy(viewProjectionMatrix, 0, lastViewProjection, 0, 16);
					GLES20.glUniformMatrix4fv(this.pvMatrixUniform, 1, false, viewProjectionMatrix, 0);
				}
				if ((this.modelMatrixUniform != -1) && (modelMatrix != null)) {
					// The model matrix is sent on every draw and is not cached.
					GLES20.glUniformMatrix4fv(this.modelMatrixUniform, 1, false, modelMatrix, 0);
				}
				// Texture units are 0 for diffuse, 1 for lightmap and 2 for cube map.
				bindSampler(this.diffuseSamplerUniform, 0, material.diffuseMap);
				bindSampler(this.lightmapSamplerUniform, 1, material.lightmap);
				bindSampler(this.cubemapSamplerUniform, 2, material.cubeMap);
				int colorUniform = this.diffuseColorUniform;
				Quaternion cachedColor = lastDiffuseColor;
				Quaternion color = material.specularColor;
				// Uses the same cached-compare rule as setVector3Uniform, over four components.
				if ((colorUniform != -1) && ((cachedColor.values[0] != color.values[0]) || (cachedColor.values[1] != color.values[1]) || (cachedColor.values[2] != color.values[2]) || (cachedColor.values[3] != color.values[3]) || (shaderChanged)))
				{
					cachedColor.copyFrom(color);
					GLES20.glUniform4fv(colorUniform, 1, color.values, 0);
				}
				setVector3Uniform(this.specularColorUniform, lastSpecularColor, material.diffuseColor, shaderChanged);
				setVector3Uniform(this.ambientColorUniform, lastAmbientColor, material.tint, shaderChanged);
				// The lightPos uniform takes BatchRenderer's light direction.
				setVector3Uniform(this.lightPosUniform, lastLightPos, BatchRenderer.getLightDirection(), shaderChanged);
				if (this.specularGlossinessUniform != -1) {
					// Glossiness is sent on every draw without caching.
					GLES20.glUniform1f(this.specularGlossinessUniform, material.shininess);
				}
				Camera camera = BatchRenderer.getCamera();
				float camX = camera.getPosX();
				float camY = camera.getPosY();
				float camZ = camera.getPosZ();
				// The camera position is read from BatchRenderer's camera on each draw and
				// compared component by component with the shared cache.
				if ((this.cameraPosUniform != -1) && ((shaderChanged) || (lastCameraPos.values[0] != camX) || (lastCameraPos.values[1] != camY) || (lastCameraPos.values[2] != camZ)))
				{
					lastCameraPos.set(camX, camY, camZ);
					GLES20.glUniform3f(this.cameraPosUniform, camX, camY, camZ);
				}
				applyUniforms(meshData, material);
				// 4 is GL_TRIANGLES and 5123 is GL_UNSIGNED_SHORT; offset 0 is into the bound
				// index buffer.
				GLES20.glDrawElements(4, meshData.indexCount, 5123, 0);
				BatchRenderer.isBatchingSupported();
			}
		}
	}
	
	@Override
	public final void release()
	{
		// After deletion programId is reset to -1; the static caches keep their values.
		GLES20.glDeleteProgram(this.programId);
		this.programId = -1;
	}
}
