/*
 * Static OpenGL ES 3.2 helpers: float arrays become direct native-order buffers, two shader assets
 * become a linked program, and a new external OES texture can back a SurfaceTexture. An .astc
 * asset is uploaded as a compressed 2D texture. Asset reads all go through readAssetBytes, which
 * logs and returns null on any IOException. Each method that creates a GL object returns 0 on
 * failure. The GL calls need a current context on the calling thread.
 */
package com.hihonor.wallpaper.base.openGL.utils;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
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

    /** An .astc file: a 16-byte header (magic, block size, image size), then the blocks. */
    private static final int ASTC_HEADER_SIZE = 16;

    /**
     * Compared with bytes 0 to 3 of the file, read as a little-endian int.
     */
    private static final int ASTC_MAGIC = 0x5CA1AB13;

    /** Block sizes in the order of GL_COMPRESSED_RGBA_ASTC_4x4 and the 13 formats after it. */
    private static final int[][] ASTC_BLOCKS = {
        {4, 4}, {5, 4}, {5, 5}, {6, 5}, {6, 6}, {8, 5}, {8, 6}, {8, 8}, {10, 5}, {10, 6}, {10, 8}, {10, 10},
        {12, 10}, {12, 12}
    };

    private Utils() {}

    /**
     * @param array floats to copy
     * @return a direct buffer in native order, positioned at 0
     */
    public static FloatBuffer floatArray2FloatBuffer(float[] array) {
        // The buffer is direct and in native byte order because GL reads the memory outside the
        // Java heap. Position 0 makes GL read from the first float.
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
        // If either asset is missing, no shader object is created.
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
        // A status of 0 (GL_FALSE) means the link failed; the program is deleted and 0 is
        // returned.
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
        // Linear filtering and CLAMP_TO_EDGE wrap on both axes; external textures allow only the
        // clamp wrap mode.
        int[] textures = new int[1];
        GLES32.glGenTextures(1, textures, 0);
        GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES32.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_EDGE);
        GLES32.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Loads a compressed texture asset, e.g. {@code assets://palauflower/astc/a.astc} in format
     * "astc", into a new GL_TEXTURE_2D.
     *
     * @param outSize set to the texture's width and height
     * @return the texture id, or 0 when the asset is missing or not an ASTC 2D texture
     */
    public static int compressedTexture(Context context, Uri uri, String format, Point outSize) {
        byte[] data = readAssetBytes(context, uri.getAuthority() + uri.getPath());
        // The checks short-circuit in order, so the magic is read only when there are at least 16
        // bytes.
        if (data == null || !"astc".equals(format) || data.length < ASTC_HEADER_SIZE
                || ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0) != ASTC_MAGIC) {
            LogUtil.e(TAG, "not an astc texture: " + uri);
            return 0;
        }
        int internalFormat = 0;
        // Header bytes 4 and 5 hold the block width and height. The pairs are unique, so at most
        // one index matches; e.g. 8 and 8 is index 7, which gives GL_COMPRESSED_RGBA_ASTC_4x4 + 7.
        for (int i = 0; i < ASTC_BLOCKS.length; i++) {
            if (ASTC_BLOCKS[i][0] == data[4] && ASTC_BLOCKS[i][1] == data[5]) {
                internalFormat = GLES32.GL_COMPRESSED_RGBA_ASTC_4x4 + i;
            }
        }
        // All the ASTC format constants are nonzero, so 0 means no listed block size matched.
        if (internalFormat == 0) {
            LogUtil.e(TAG, "astc block size not supported: " + uri);
            return 0;
        }
        // Width and height are 24-bit little-endian values at bytes 7 to 9 and 10 to 12. The &
        // 0xff keeps Java's signed bytes from extending the sign; e.g. bytes 0x00, 0x04, 0x00 give
        // 1024.
        int width = (data[7] & 0xff) | (data[8] & 0xff) << 8 | (data[9] & 0xff) << 16;
        int height = (data[10] & 0xff) | (data[11] & 0xff) << 8 | (data[12] & 0xff) << 16;
        // Everything after the 16-byte header is block data. It is copied into a direct buffer
        // whose capacity becomes the image size passed to GL.
        ByteBuffer blocks = ByteBuffer.allocateDirect(data.length - ASTC_HEADER_SIZE).order(ByteOrder.nativeOrder());
        blocks.put(data, ASTC_HEADER_SIZE, data.length - ASTC_HEADER_SIZE).position(0);
        int[] textures = new int[1];
        GLES32.glGenTextures(1, textures, 0);
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, textures[0]);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR);
        GLES32.glCompressedTexImage2D(GLES32.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, blocks.capacity(),
                blocks);
        // outSize is written only on this success path.
        outSize.set(width, height);
        return textures[0];
    }

    private static int loadShader(int type, String source) {
        int shader = GLES32.glCreateShader(type);
        GLES32.glShaderSource(shader, source);
        GLES32.glCompileShader(shader);
        int[] status = new int[1];
        GLES32.glGetShaderiv(shader, GLES32.GL_COMPILE_STATUS, status, 0);
        // When compiling fails, the info log is logged and the shader is deleted.
        if (status[0] == 0) {
            LogUtil.e(TAG, "compile shader failed: " + GLES32.glGetShaderInfoLog(shader));
            GLES32.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static String readAsset(Context context, String name) {
        byte[] bytes = readAssetBytes(context, name);
        // Shader sources are decoded as UTF-8.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readAssetBytes(Context context, String name) {
        // try-with-resources closes the stream on both success and failure.
        try (InputStream in = context.getAssets().open(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            // Any IOException, including a failed read of an asset that exists, is logged with
            // this message.
            LogUtil.e(TAG, "asset not found: " + name);
            return null;
        }
    }
}
