/*
 * Draws a full-screen quad of two triangles that samples an external OES video texture on unit 0
 * and a 2D image texture on unit 1, using the shader program built from the two files named in
 * initShader. initGLData must run on a thread with a current GL context before draw, because draw
 * relies on the buffer ids and uniform locations it fills in. The texture ids and the transform
 * matrix are set from outside, and the MVP matrix is read from the shared MatrixUtil on each draw.
 */
package com.hihonor.wallpaper.base.openGL.view;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES32;

import com.hihonor.wallpaper.base.openGL.utils.MatrixUtil;
import com.hihonor.wallpaper.base.openGL.utils.Utils;
import com.hihonor.wallpaper.utils.LogUtil;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureModel {

    private static final String TAG = "TM";

    /**
     * Texture ids are set from outside; imageTexture and videoTextureReady hold uniform locations
     * that initShader fills in.
     */
    private int mTextureId, mImageTextureId, imageTexture, videoTextureReady;
    /**
     * Paired by index with mVertexes, so (0,0) maps to corner (-1,-1) and (1,1) to (1,1); six
     * two-float entries form two triangles.
     */
    private float[] mTexCoords = new float[]{
            0, 0,
            0, 1,
            1, 0,

            1, 0,
            0, 1,
            1, 1
    };
    /**
     * Covers clip space from -1 to 1 at z = 0 with three floats per vertex; draw derives its
     * vertex count as capacity / 3 = 18 / 3 = 6.
     */
    private float[] mVertexes = new float[]{
            -1, -1, 0,
            -1, 1, 0,
            1, -1, 0,

            1, -1, 0,
            -1, 1, 0,
            1, 1, 0
    };

    private int mProgram;
    private int muMVPMatrixHandler;
    private int muTransformM;
    private int muTexture;
    /**
     * Stored by reference, so the caller can keep rewriting the same array and each draw uploads
     * its current contents.
     */
    private float[] mTransformMatrix;
    private MatrixUtil mMatrixUtil;


    private Context mContext;

    private FloatBuffer mVertexBuffer;
    private int[] mVBOId;


    public TextureModel(Context context, MatrixUtil matrixUtil) {
        mContext = context;
        mMatrixUtil = matrixUtil;
    }

    public void initGLData() {
        initVertexData();
        initShader();
    }

    public void setTextureId(int texureId) {
        mTextureId = texureId;
    }

    public void setImageTextureId(int textureId) {
        mImageTextureId = textureId;
    }

    public int getImageTextureId() {
        return mImageTextureId;
    }

    public void setTransformMatrix(float[] matrix) {
        mTransformMatrix = matrix;
    }

    /**
     * Two buffer objects are made, index 0 for positions and index 1 for texture coordinates;
     * sizes are in bytes at 4 per float, so 18 position floats take 72 bytes and 12 coordinates
     * take 48.
     */
    public void initVertexData() {
        mVertexBuffer = Utils.floatArray2FloatBuffer(mVertexes);
        mVBOId = new int[2];
        GLES32.glGenBuffers(mVBOId.length, mVBOId, 0);

        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVBOId[0]);
        GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, mVertexes.length * 4, mVertexBuffer, GLES32.GL_STATIC_DRAW);
        LogUtil.d(TAG, "vertex capacity : %d, length : %d", mVertexBuffer.capacity(), mVertexes.length);

        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVBOId[1]);
        FloatBuffer floatBuffer = Utils.floatArray2FloatBuffer(mTexCoords);
        GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, mTexCoords.length * 4, floatBuffer, GLES32.GL_STATIC_DRAW);
    }

    /**
     * Locations are looked up after linking; a name the program lacks gives -1, and GL ignores
     * uniform calls made at location -1.
     */
    public void initShader() {
        String vShaderStr = "foldingfan/shader/texture.vert";
        String fShaderStr = "foldingfan/shader/texture.frag";

        //创建并编译program
        mProgram = Utils.createProgram(mContext, vShaderStr, fShaderStr);
        muMVPMatrixHandler = GLES32.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTransformM = GLES32.glGetUniformLocation(mProgram, "uTransformM");
        muTexture = GLES32.glGetUniformLocation(mProgram, "uTexture");
        imageTexture = GLES32.glGetUniformLocation(mProgram, "uImageTexture");
        videoTextureReady = GLES32.glGetUniformLocation(mProgram, "uVideoTextureReady");
    }

    /**
     * renderTextureId only chooses the uVideoTextureReady value, with -1 sending 0 and any other
     * value sending 1; the textures bound are always mTextureId and mImageTextureId.
     */
    public void draw(int renderTextureId) {
        GLES32.glUseProgram(mProgram);

        //传送顶点坐标到shader中
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVBOId[0]);
        // Attribute 0 takes three floats per vertex from the position buffer, and attribute 1
        // takes two floats from the coordinate buffer, both tightly packed from offset 0.
        GLES32.glEnableVertexAttribArray(0);
        GLES32.glVertexAttribPointer(0, 3, GL10.GL_FLOAT, false, 0, 0);


        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, mVBOId[1]);
        GLES32.glEnableVertexAttribArray(1);
        GLES32.glVertexAttribPointer(1, 2, GL10.GL_FLOAT, false, 0, 0);


        //传送变换矩阵到shader中
        GLES32.glUniformMatrix4fv(muMVPMatrixHandler, 1, false, mMatrixUtil.getFinalMatrix(), 0);
        GLES32.glUniformMatrix4fv(muTransformM, 1, false, mTransformMatrix, 0);
        if (renderTextureId == -1){
            GLES32.glUniform1f(videoTextureReady, 0);
        } else {
            GLES32.glUniform1f(videoTextureReady, 1);
        }

        //导入video纹理到shader中
        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        // The video comes in as an external OES texture, so it binds to that target on unit 0,
        // while the image uses the plain 2D target on unit 1.
        GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES32.glUniform1i(muTexture, 0);

        //图片纹理到shader中
        GLES32.glActiveTexture(GLES32.GL_TEXTURE1);
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, mImageTextureId);
        GLES32.glUniform1i(imageTexture, 1);

        //绘制
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, (mVertexBuffer.capacity() / 3));
    }
}
