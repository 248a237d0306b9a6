package com.hihonor.wallpaper.base.openGL.utils;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES32;

import com.hihonor.wallpaper.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

/**
 * OpenGL 工具：缓冲区、着色器程序、外部纹理
 */
public class Utils {
    private static final String TAG = "GLUtils";

    private Utils() {}

    /**
     * @param array floats to copy
     * @return a direct buffer in native order, positioned at 0
     */
    public static FloatBuffer floatArray2FloatBuffer(float[] array) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(array).position(0);
        return buffer;
    }

    /**
     * Compiles the two shaders read from assets and links them.
     *
     * @return the program id, or 0 when an asset is missing or compiling or linking fails
     */
    public static int createProgram(Context context, String vertexAsset, String fragmentAsset) {
        String vertexSource = readAsset(context, vertexAsset);
        String fragmentSource = readAsset(context, fragmentAsset);
        if (vertexSource == null || fragmentSource == null) {
            return 0;
        }
        int vertexShader = loadShader(GLES32.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES32.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES32.glCreateProgram();
        GLES32.glAttachShader(program, vertexShader);
        GLES32.glAttachShader(program, fragmentShader);
        GLES32.glLinkProgram(program);
        int[] status = new int[1];
        GLES32.glGetProgramiv(program, GLES32.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            LogUtil.e(TAG, "link program failed: " + GLES32.glGetProgramInfoLog(program));
            GLES32.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * @return a new GL_TEXTURE_EXTERNAL_OES texture id, for a SurfaceTexture
     */
    public static int surfaceTexture() {
        int[] textures = new int[1];
        GLES32.glGenTextures(1, textures, 0);
        GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES32.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_EDGE);
        GLES32.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    private static int loadShader(int type, String source) {
        int shader = GLES32.glCreateShader(type);
        GLES32.glShaderSource(shader, source);
        GLES32.glCompileShader(shader);
        int[] status = new int[1];
        GLES32.glGetShaderiv(shader, GLES32.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            LogUtil.e(TAG, "compile shader failed: " + GLES32.glGetShaderInfoLog(shader));
            GLES32.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e(TAG, "asset not found: " + name);
            return null;
        }
    }
}
