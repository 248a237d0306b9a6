/*
 * Draws a full-viewport quad sampled from one or two external OES textures, with an optional
 * cross-fade between them. initGlData must run first, with a current GL context, because it
 * uploads positions and texture coordinates into two buffer objects and builds the program whose
 * uniform locations draw uses. Each draw call wires those buffers to attributes 0 and 1, sends the
 * final matrix from MatrixUtil, and binds textures according to effectT. Texture ids and fade
 * progress are set by callers between draws, and fade progress also changes inside draw.
 */
package com.hihonor.wallpaper.avatar.opengl;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES32;

import com.hihonor.wallpaper.base.openGL.utils.MatrixUtil;
import com.hihonor.wallpaper.base.openGL.utils.Utils;
import com.hihonor.wallpaper.utils.LogUtil;

import java.nio.FloatBuffer;

public class AvatarTextureModel {
    private static final String TAG = "AvatarTextureModel";

    /**
     * Starting mix value for fading texture 1 into 2; draw raises it toward 1.
     */
    public static final float DEFAULT_PROGRESS_TEXTURE1TO2 = 0.f;

    /**
     * Starting mix value for fading texture 2 into 1; draw lowers it toward 0.
     */
    public static final float DEFAULT_PROGRESS_TEXTURE2TO1 = 1.f;

    private int glslTexture2 = 0;
    private int glslWhicTexture = 0;
    private int glslMixValue = 0;
    private int glslTexture1 = 0;

    private int mProgram;
    private Context mContext;
    private int muMvpMatrixHandler;
    private int[] mVboId;
    private FloatBuffer mVertexBuffer;
    private MatrixUtil mMatrixUtil;
    private int mEosTextureId1;
    private int mEosTextureId2;
    private float[] mTransformMatrix;

    /**
     * Fade progress persists across draw calls, so a new fade needs the setter to reset it.
     */
    private float fadeProgressTexture1To2 = DEFAULT_PROGRESS_TEXTURE1TO2;

    private float fadeProgressTexture2To1 = DEFAULT_PROGRESS_TEXTURE2TO1;

    /**
     * Six texture coordinates, paired by index with the six positions in mVertexes, so (0,0) lands
     * on the (-1,-1) corner.
     */
    private float[] mTexCoords = new float[] {
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f
    };

    /**
     * Two triangles covering the viewport in clip space, three floats per vertex; draw derives its
     * vertex count from this length.
     */
    private float[] mVertexes = new float[] {
            -1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f
    };

    public AvatarTextureModel(Context context, MatrixUtil matrixUtil) {
        mContext = context;
        mMatrixUtil = matrixUtil;
    }

    /**
     * Buffers are created before the program, and both calls need a current GL context on the
     * calling thread.
     */
    public void initGlData() {
        initVertexData();
        initShader();
    }

    public void setmEosTextureId1(int mEosTextureId1) {
        this.mEosTextureId1 = mEosTextureId1;
    }

    public void setmEosTextureId2(int mEosTextureId2) {
        this.mEosTextureId2 = mEosTextureId2;
    }

    public void setTransformMatrix(float[] transformMatrix) {
        mTransformMatrix = transformMatrix;
    }

    public void setFadeProgressTexture1To2(float fadeProgressTexture1To2) {
        this.fadeProgressTexture1To2 = fadeProgressTexture1To2;
    }

    public void setFadeProgressTexture2To1(float fadeProgressTexture2To1) {
        this.fadeProgressTexture2To1 = fadeProgressTexture2To1;
    }

    public void initVertexData() {
        mVertexBuffer = Utils.floatArray2FloatBuffer(mVertexes);
        mVboId = new int[2];
        // Buffer 0 holds positions and buffer 1 holds texture coordinates; draw binds them to
        // attributes 0 and 1 in that order.
        GLES32.glGenBuffers(2, mVboId, 0);
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVboId[0]); // Vertex
        // Size is in bytes, four per float: 18 floats give 72 bytes.
        GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, mVertexes.length * 4, mVertexBuffer,
                GLES32.GL_STATIC_DRAW);
        LogUtil.d(TAG, "vertex capacity : %d, length : %d", mVertexBuffer.capacity(),
                mVertexes.length);
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVboId[1]); // Texture
        FloatBuffer textureBuffer = Utils.floatArray2FloatBuffer(mTexCoords);
        GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, mTexCoords.length * 4, textureBuffer,
                GLES32.GL_STATIC_DRAW);
    }

    public void initShader() {
        mProgram = Utils.createProgram(mContext, "avatar/texture.vert", "avatar/texture.frag");
        muMvpMatrixHandler = GLES32.glGetUniformLocation(mProgram, "uMVPMatrix");
        glslTexture1 = GLES32.glGetUniformLocation(mProgram, "uTexture1");
        glslTexture2 = GLES32.glGetUniformLocation(mProgram, "uTexture2");
        glslWhicTexture = GLES32.glGetUniformLocation(mProgram, "whichEOSTexture");
        glslMixValue = GLES32.glGetUniformLocation(mProgram, "mixValue");
    }

    public void draw(int effectT, int progressT) {
        GLES32.glUseProgram(mProgram);
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVboId[0]);
        GLES32.glEnableVertexAttribArray(0);
        // With a buffer bound, the last argument is a byte offset into it, so positions are read
        // from the start of buffer 0.
        GLES32.glVertexAttribPointer(0, 3, GLES32.GL_FLOAT, false, 0, 0);
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVboId[1]);
        GLES32.glEnableVertexAttribArray(1);
        GLES32.glVertexAttribPointer(1, 2, GLES32.GL_FLOAT, false, 0, 0);
        GLES32.glUniformMatrix4fv(muMvpMatrixHandler, 1, false, mMatrixUtil.getFinalMatrix(), 0);
        // Mode 1 binds only texture 1 to unit 0, mode 2 only texture 2 to unit 1, and mode 3 binds
        // both; any other value binds nothing but still draws.
        if (effectT == 1) { // 第一张图片显示
            // 传递uniform变量给片段着色器
            GLES32.glUniform1f(glslWhicTexture, 1);
            GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
            GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mEosTextureId1);
            GLES32.glUniform1i(glslTexture1, 0);
        } else if (effectT == 2) { // 第二张图片显示
            // 传递uniform变量给片段着色器
            GLES32.glUniform1f(glslWhicTexture, 2);
            GLES32.glActiveTexture(GLES32.GL_TEXTURE1);
            GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mEosTextureId2);
            GLES32.glUniform1i(glslTexture2, 1);
        } else if (effectT == 3) { // 两张图优渐隐渐显
            // 传递uniform变量给片段着色器
            GLES32.glUniform1f(glslWhicTexture, 3);
            // From 0, six calls reach 0.996 and the seventh clamps to 1.0; if progressT is neither
            // 1 nor 2, mixValue is not sent and the program keeps its last value.
            if (progressT == 1) {
                fadeProgressTexture1To2 = fadeProgressTexture1To2 + 0.166f;
                if (fadeProgressTexture1To2 > 1.0f) {
                    fadeProgressTexture1To2 = 1.0f;
                }
                GLES32.glUniform1f(glslMixValue, fadeProgressTexture1To2);
            } else if (progressT == 2) {
                // Mirror of the forward fade: from 1, six calls leave about 0.004 and the seventh
                // clamps to 0.
                fadeProgressTexture2To1 = fadeProgressTexture2To1 - 0.166f;
                if (fadeProgressTexture2To1 < 0.0f) {
                    fadeProgressTexture2To1 = 0.0f;
                }
                GLES32.glUniform1f(glslMixValue, fadeProgressTexture2To1);
            }

            // Both textures sit on separate units so the shader can sample and blend them in one
            // pass.
            GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
            GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mEosTextureId1);
            GLES32.glUniform1i(glslTexture1, 0);

            GLES32.glActiveTexture(GLES32.GL_TEXTURE1);
            GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mEosTextureId2);
            GLES32.glUniform1i(glslTexture2, 1);
        }
        // 18 floats divided by 3 components gives 6 vertices, two triangles.
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, mVertexBuffer.capacity() / 3);
    }

}
