package com.solsatra.gllib.anim;

import android.opengl.GLES20;

import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.render.RenderConfig;

/** FBO render target for off-screen rendering to a Texture. */
public final class FrameBuffer
{
	private Texture texture;
	public int[] framebufferIds;
	int[] renderbufferIds = new int[1];
	
	public FrameBuffer() {}

	/** Creates an FBO render target backed by the given Texture. */
	public FrameBuffer(Texture texture)
	{
		this.texture = texture;

		// Always null in a new object, so GL objects are created here every time.
		if (framebufferIds == null)
		{
			framebufferIds = new int[1];
			renderbufferIds = new int[1];

			// create frame buffer and attach texture as color buffer
			GLES20.glGenFramebuffers(1, framebufferIds, 0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
			// The texture must already own a GL id; its level 0 becomes the colour attachment.
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.textureIds[0], 0);

			// A 16-bit depth buffer of the texture's stored size is added only with
			// useVertexBuffers.
			if (RenderConfig.useVertexBuffers)
			{
				int w = texture.texWidth;
				int h = texture.texHeight;
				GLES20.glGenRenderbuffers(1, renderbufferIds, 0);
				GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferIds[0]);
				GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h);
				GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferIds[0]);
			}

			// check if batching is supported
			BatchRenderer.isBatchingSupported();

			// unbind
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
	}

	/** Returns the GL texture ID backing this render target. */
	public final int getTextureId()
	{
		return texture.textureIds[0];
	}
}
