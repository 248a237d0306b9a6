/*
 * Holds the projection, view and model matrices as 16-float column-major arrays for
 * android.opengl.Matrix, and multiplies them into one combined matrix on request. A stack saves
 * and restores copies of the model matrix. New arrays are all zeros, so init must run first;
 * without it getFinalMatrix returns an all-zero matrix.
 */
package com.hihonor.wallpaper.base.openGL.utils;

import android.opengl.Matrix;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 投影、观察、模型矩阵；模型矩阵可压栈和出栈
 */
public class MatrixUtil {
    private static final int SIZE = 16;

    private final float[] mProjectMatrix = new float[SIZE];
    private final float[] mViewMatrix = new float[SIZE];
    /**
     * Not final, because popMatrix replaces the array with the saved copy.
     */
    private float[] mModelMatrix = new float[SIZE];
    private final Deque<float[]> mStack = new ArrayDeque<>();

    /** Sets all three matrices to identity. */
    public void init() {
        Matrix.setIdentityM(mProjectMatrix, 0);
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mModelMatrix, 0);
        mStack.clear();
    }

    public void setLookAtM(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                           float upX, float upY, float upZ) {
        Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    public void orthoM(float left, float right, float bottom, float top, float near, float far) {
        Matrix.orthoM(mProjectMatrix, 0, left, right, bottom, top, near, far);
    }

    /** Saves a copy of the model matrix. */
    public void pushMatrix() {
        // A clone is pushed, so later edits to the model matrix do not change the saved copy.
        mStack.push(mModelMatrix.clone());
    }

    /** Restores the model matrix saved by the matching pushMatrix. */
    public void popMatrix() {
        // ArrayDeque.pop throws NoSuchElementException when the stack is empty, so each pop needs
        // an earlier matching push.
        mModelMatrix = mStack.pop();
    }

    /**
     * @return projection x view x model
     */
    public float[] getFinalMatrix() {
        float[] viewModel = new float[SIZE];
        float[] result = new float[SIZE];
        // View times model is computed first and projection is applied on the left, so a vertex
        // goes through model, then view, then projection. Each call returns a new array.
        Matrix.multiplyMM(viewModel, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(result, 0, mProjectMatrix, 0, viewModel, 0);
        return result;
    }
}
