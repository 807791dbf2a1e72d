/*
 * Wraps the GLES20 compile and link steps for the movie's shaders, turning each failure into a
 * logged 0 handle that the caller must check before use.
 */
package com.teltario.microfilm.draw;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links the movie maker's shader programs.
 */
public class GLUtil {
    private static final String TAG = "GLUtil";

    /**
     * The shader's handle, or 0 when it does not compile.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        // A null source is refused just as a failed create is; both give 0.
        if (shader == 0 || source == null) {
            Log.e(TAG, "create shader " + type + " failed");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Status 0 means compilation failed; the info log is written out and the shader deleted so
        // its handle is not left behind.
        if (status[0] == 0) {
            Log.e(TAG, "compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * The program's handle, or 0 when it does not link.
     */
    public static int createAndLinkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            Log.e(TAG, "create program failed");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link logs the program's info log and deletes the program. The two shaders are
        // not deleted here, on success or failure; they stay with the caller.
        if (status[0] == 0) {
            Log.e(TAG, "link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
