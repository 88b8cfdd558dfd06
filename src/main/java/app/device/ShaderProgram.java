/*
 * Builds an OpenGL ES 2.0 program from vertex and fragment source and looks up its aPosition,
 * aTextureCoord and sTexture locations once. Every GL call here needs a current GL context on the
 * calling thread. A failure in compileShader or createProgram comes back as 0, which leaves the
 * object unlinked with attribute locations of -1. draw binds the program, texture unit 0 and both
 * attributes, but makes no glDraw call itself.
 */
package app.device;

import android.opengl.GLES20;

import com.aldetro.drastic.ui.ControllerUtil;

public class ShaderProgram {
	private boolean linked;
	/**
	 * programId is 0 when creation or linking failed.
	 */
	int programId, textureCoordLoc, textureUniformLoc, positionLoc;

	private static void checkGlError(String op) {
		int error;
		// glGetError returns one queued error per call, so the loop drains and logs every one.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			ControllerUtil.log(op + ": glError: " + error);
		}
	}

	private static int createProgram(String shaderV, String shaderF) {
		int[] linkStatus = new int[1];

		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, shaderV);
		if (vertexShader == 0)
			return 0;
		int fragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, shaderF);
		// The vertex shader is deleted here because no program will hold it.
		if (fragShader == 0) {
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}

		int result = GLES20.glCreateProgram();
		if (result != 0) {
			GLES20.glAttachShader(result, vertexShader);
			checkGlError("glAttachShader");
			GLES20.glAttachShader(result, fragShader);
			checkGlError("glAttachShader");
			GLES20.glLinkProgram(result);
			GLES20.glGetProgramiv(result, GLES20.GL_LINK_STATUS, linkStatus, 0);
			// A link failure deletes the program and returns 0, the same result a compile failure
			// gives.
			if (linkStatus[0] != GLES20.GL_TRUE) {
				GLES20.glDeleteProgram(result);
				result = 0;
			}
		}
		// The shaders are freed once the program no longer needs them.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragShader);
		return result;
	}

	private static int compileShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			// The info log is read before the shader is deleted, since it can't be read
			// afterwards.
			if (compiled[0] == GLES20.GL_FALSE) {
				ControllerUtil.log("Could not compile shader " + shaderType + ":");
				ControllerUtil.log(GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	public ShaderProgram(String vertexShader, String fragmentShader) {
		programId = createProgram(vertexShader, fragmentShader);
		// GL object names are positive, so a value above 0 means creation and linking succeeded.
		linked = programId > 0;
		// On failure textureUniformLoc stays at its default of 0 while both attribute locations
		// are -1.
		textureCoordLoc = positionLoc = -1;
		if (linked) {
			GLES20.glUseProgram(programId);

			textureCoordLoc = GLES20.glGetAttribLocation(programId, "aTextureCoord");
			positionLoc = GLES20.glGetAttribLocation(programId, "aPosition");
			// GL returns -1 for a name the linked program doesn't use.
			textureUniformLoc = GLES20.glGetUniformLocation(programId, "sTexture");
		}
	}

	public int getUniformLocation(String name) {
		GLES20.glUseProgram(programId);
		return GLES20.glGetUniformLocation(programId, name);
	}

	public void use() {
		GLES20.glUseProgram(programId);
	}

	public void draw(int vertexBuffer, int texCoordBuffer) {
		GLES20.glUseProgram(programId);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// The sampler reads unit 0, the unit made active just above.
		GLES20.glUniform1i(textureUniformLoc, 0);

		GLES20.glEnableVertexAttribArray(positionLoc);
		// With the int overload the last argument is a byte offset into the bound GL_ARRAY_BUFFER,
		// read as two tightly packed floats per vertex.
		GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

		GLES20.glEnableVertexAttribArray(textureCoordLoc);
		GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
	}
}
