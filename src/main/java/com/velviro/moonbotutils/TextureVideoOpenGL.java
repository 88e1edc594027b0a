package com.velviro.moonbotutils;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL half of TextureVideoHelper. The MediaPlayer decodes into this class's own SurfaceTexture;
 * draw() copies the newest frame into the game's texture. Built, drawn and freed on the game's
 * GL thread.
 */
public class TextureVideoOpenGL
{
	private static final String VERTEX_SHADER =
		"attribute vec4 aPosition;\n" +
		"attribute vec4 aTexCoord;\n" +
		"uniform mat4 uTexMatrix;\n" +
		"varying vec2 vTexCoord;\n" +
		"void main() {\n" +
		"  gl_Position = aPosition;\n" +
		"  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
		"}\n";

	private static final String FRAGMENT_SHADER =
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision mediump float;\n" +
		"uniform samplerExternalOES uTexture;\n" +
		"varying vec2 vTexCoord;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
		"}\n";

	/** A full screen quad as a triangle strip: x, y, u, v per corner. */
	private static final float[] QUAD = {
		-1f, -1f, 0f, 0f,
		 1f, -1f, 1f, 0f,
		-1f,  1f, 0f, 1f,
		 1f,  1f, 1f, 1f,
	};

	private final int width;
	private final int height;

	private final int videoTextureID;
	private final SurfaceTexture videoTexture;
	private final int program;
	private final int textureLocation;
	private final int texMatrixLocation;
	private final int positionLocation;
	private final int texCoordLocation;
	private final int framebuffer;
	private final FloatBuffer quad;
	private final float[] texMatrix = new float[16];
	/**
	 * The game's bindings, saved by draw() and put back after it: framebuffer, program, array
	 * buffer and active texture unit, then the viewport.
	 */
	private final int[] gameBindings = new int[4];
	private final int[] gameViewport = new int[4];

	/**
	 * surface is the SurfaceTexture that TextureVideoHelper made on the game's texture and hands
	 * to every load; it stays the helper's, so it is neither used nor released here.
	 */
	public TextureVideoOpenGL(SurfaceTexture surface, int textureID, int width, int height)
	{
		this.width = width;
		this.height = height;

		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		videoTextureID = ids[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureID);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		videoTexture = new SurfaceTexture(videoTextureID);

		// The linked program keeps its shaders, so they can be deleted at once.
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
		texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");

		// Rendering into this framebuffer writes the game's texture.
		GLES20.glGenFramebuffers(1, ids, 0);
		framebuffer = ids[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureID, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
	}

	private static int compileShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public SurfaceTexture getVideoTexture()
	{
		return videoTexture;
	}

	/**
	 * Latches the newest decoded frame and draws it over the whole game texture, then gives the
	 * game back the GL bindings that it changed, which the game still counts on.
	 */
	public void draw()
	{
		videoTexture.updateTexImage();
		videoTexture.getTransformMatrix(texMatrix);

		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, gameBindings, 0);
		GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, gameBindings, 1);
		GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, gameBindings, 2);
		GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, gameBindings, 3);
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, gameViewport, 0);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glUseProgram(program);
		// The quad is read from client memory, which needs no buffer bound.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureID);
		GLES20.glUniform1i(textureLocation, 0);
		GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);

		quad.position(0);
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(texCoordLocation);

		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glActiveTexture(gameBindings[3]);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gameBindings[2]);
		GLES20.glUseProgram(gameBindings[1]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, gameBindings[0]);
		GLES20.glViewport(gameViewport[0], gameViewport[1], gameViewport[2], gameViewport[3]);
	}

	/**
	 * Frees the framebuffer, program and video texture made here, and releases the SurfaceTexture
	 * that the MediaPlayer decoded into.
	 */
	public void deinitGLComponents()
	{
		GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
		GLES20.glDeleteProgram(program);
		GLES20.glDeleteTextures(1, new int[] { videoTextureID }, 0);
		videoTexture.release();
	}
}
