/*
 * Draws one full-screen quad that blends a video texture and an image texture through a shader
 * loaded from assets. initGLData must run on the GL thread with a current context before draw,
 * since it fills two vertex buffers and looks up the shader's uniform locations. The texture ids
 * and the transform matrix come in through the setters. On each draw the buffers are bound to
 * attributes 0 and 1, the matrices are uploaded, and two texture units are bound.
 */
package com.hihonor.wallpaper.outfold.view;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES32;

import com.hihonor.wallpaper.base.openGL.utils.MatrixUtil;
import com.hihonor.wallpaper.base.openGL.utils.Utils;
import com.hihonor.wallpaper.utils.LogUtil;

import java.nio.FloatBuffer;

public class TextureModel {
    private static final String TAG = "TM";

    private Context mContext;
    private MatrixUtil mMatrixUtil;
    private int mProgram;
    private int[] mVBOId; // 顶点缓冲对象id
    private FloatBuffer mVertexBuffer; // 顶点数组
    private int muMVPMatrixHandler; // 总变换矩阵的引用
    /**
     * Six (s, t) pairs, one for each vertex of mVertexes, in the same order.
     */
    private float[] mTexCoords =
        {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Two triangles of three (x, y, z) vertices each, together covering clip space from −1 to 1.
     */
    private float[] mVertexes =
        {-1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
            0.0f};
    private int mTextureId;
    private int muTexture;
    private int mImageTextureId;
    private int imageTexture;
    private int videoTextureReady;
    private float[] mTransformMatrix;
    private int muTransformM;

    public TextureModel(Context context, MatrixUtil matrixUtil) {
        mContext = context;
        mMatrixUtil = matrixUtil;
    }

    /**
     * Buffers come before the shader; both need a current GL context.
     */
    public void initGLData() {
        initVertexData();
        initShader();
    }

    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    public void setImageTextureId(int textureId) {
        mImageTextureId = textureId;
    }

    public int getImageTextureId() {
        return mImageTextureId;
    }

    public void setTransformMatrix(float[] mTransformMatrix) {
        this.mTransformMatrix = mTransformMatrix;
    }

    public void initVertexData() {
        // 顶点坐标数据的初始化
        mVertexBuffer = Utils.floatArray2FloatBuffer(mVertexes);
        mVBOId = new int[2];
        GLES32.glGenBuffers(2, mVBOId, 0);
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVBOId[0]);
        // Four bytes per float: 18 floats fill 72 bytes.
        GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, mVertexes.length * 4, mVertexBuffer, GLES32.GL_STATIC_DRAW);

        LogUtil.d(TAG, "vertex capacity : %d, length : %d", mVertexBuffer.capacity(), mVertexes.length);

        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVBOId[1]);
        FloatBuffer vertexFloatBuffer = Utils.floatArray2FloatBuffer(mTexCoords);
        GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, mTexCoords.length * 4, vertexFloatBuffer, GLES32.GL_STATIC_DRAW);
    }

    public void initShader() {
        // 创建着色器程序
        mProgram = Utils.createProgram(
            mContext, "foldingfan/shader/texture.vert", "foldingfan/shader/texture.frag");
        muMVPMatrixHandler = GLES32.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTransformM = GLES32.glGetUniformLocation(mProgram, "uTransformM");
        muTexture = GLES32.glGetUniformLocation(mProgram, "uTexture");
        imageTexture = GLES32.glGetUniformLocation(mProgram, "uImageTexture");
        videoTextureReady = GLES32.glGetUniformLocation(mProgram, "uVideoTextureReady");
    }

    /**
     * Passing −1 sets uVideoTextureReady to 0; any other value sets it to 1.
     */
    public void draw(int videoTextureReaded) {
        GLES32.glUseProgram(mProgram);
        // 传递顶点坐标数据
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVBOId[0]);
        // Attribute indices 0 (position, 3 floats) and 1 (texture coordinate, 2 floats) are used
        // directly, so the shader must declare its inputs at those locations.
        GLES32.glEnableVertexAttribArray(0);
        GLES32.glVertexAttribPointer(0, 3, GLES32.GL_FLOAT, false, 0, 0);
        // 传递纹理坐标数据
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVBOId[1]);
        GLES32.glEnableVertexAttribArray(1);
        GLES32.glVertexAttribPointer(1, 2, GLES32.GL_FLOAT, false, 0, 0);
        GLES32.glUniformMatrix4fv(muMVPMatrixHandler, 1, false, mMatrixUtil.getFinalMatrix(), 0);

        GLES32.glUniformMatrix4fv(muTransformM, 1, false, mTransformMatrix, 0);
        if (videoTextureReaded == -1) {
            GLES32.glUniform1f(videoTextureReady, 0f);
        } else {
            GLES32.glUniform1f(videoTextureReady, 1f);
        }

        // 视频纹理SurfaceTexture
        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        // The video frame is an external OES texture on unit 0; the image is a 2D texture on unit
        // 1, and each sampler uniform is set to its unit.
        GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES32.glUniform1i(muTexture, 0);

        // 图片纹理sampler2D
        GLES32.glActiveTexture(GLES32.GL_TEXTURE1);
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, mImageTextureId);
        GLES32.glUniform1i(imageTexture, 1);
        // 18 floats / 3 = 6 vertices, i.e. both triangles.
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, mVertexBuffer.capacity() / 3);
    }
}
