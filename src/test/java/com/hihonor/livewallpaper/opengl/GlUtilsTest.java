/*
 * Checks two OpenGL helpers under Robolectric. The first test checks that MatrixUtil's final
 * matrix combines the look-at view with the orthographic projection, even after a push and a pop.
 * The second checks that Utils.createProgram gives 0 when its shader assets are absent.
 */
package com.hihonor.livewallpaper.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import com.hihonor.wallpaper.base.openGL.utils.MatrixUtil;
import com.hihonor.wallpaper.base.openGL.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlUtilsTest {
    @Test
    public void finalMatrixProjectsTheViewedPoint() {
        MatrixUtil matrixUtil = new MatrixUtil();
        matrixUtil.init();
        matrixUtil.setLookAtM(0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
        matrixUtil.orthoM(-2f, 2f, -1f, 1f, 1f, 10f);
        matrixUtil.pushMatrix();
        matrixUtil.popMatrix();

        float[] clip = new float[4];
        // The eye at z 1 puts (2, 1, 0) on the near plane at depth 1. The box −2..2 by −1..1 maps
        // x 2 and y 1 to 1, and the near plane maps to z −1.
        Matrix.multiplyMV(clip, 0, matrixUtil.getFinalMatrix(), 0, new float[] {2f, 1f, 0f, 1f}, 0);
        assertArrayEquals(new float[] {1f, 1f, -1f, 1f}, clip, 1e-5f);
    }

    @Test
    public void programWithoutItsShaderAssetsIsZero() {
        assertEquals(0, Utils.createProgram(RuntimeEnvironment.getApplication(), "none.vert", "none.frag"));
    }
}
