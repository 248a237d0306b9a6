/*
 * Turns a string-to-string metadata map into typed settings for the three-dimensional wallpaper:
 * gltf and post-processing flags, a render pass count, six texture names, a background RGB colour,
 * a wallpaper id byte, camera and model placement values, and a clip rectangle in video pixels.
 * Fields start with declared defaults (null for the first four textures), and each reader
 * overwrites a field only when its key is present. Parsing happens once in the constructor;
 * afterwards the getters only read fields, and the clip getters turn the rectangle into normalised
 * corner arrays.
 */
package com.hihonor.wallpaper.threedimensional;

import android.text.TextUtils;
import android.util.Log;

import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class ThreeDimensionalWallpaperConfig extends WallpaperConfig {
    private static String TAG = "ThreeDimensionalWallpaperConfig";

    private boolean supportGltf = false;//添加是否支持gltf标志
    private boolean supportPostProcess = true;//添加是否支持后期处理操作标志

    /**
     * Clip corners are in video pixel units and are divided by videoWidth and videoHeight in
     * buildClipAreaArray. With the defaults, the rectangle spans x 1076..2040 across the full
     * height 0..2160 of a 2160-square video.
     */
    private float topLeftX = 1076;
    private float topLeftY = 2160;
    private float bottomRightX = 2040;
    private float bottomRightY = 0;
    // 视频宽度
    private float videoWidth = 2160;
    // 视频高度
    private float videoHeight = 2160;
    /**
     * The first four textures have no default and stay null unless texture_0..texture_3 are given;
     * getTextures passes these nulls on.
     */
    private String texture0;
    private String texture1;
    private String texture2;
    private String texture3;
    private String texture4 = "flower.gltf";
    private String texture5 = "flower.ktx";

    /**
     * The background colour defaults to (87, 145, 188), and bg_color can only replace all three
     * components together.
     */
    private int rColor = 87;
    private int gColor = 145;
    private int bColor = 188;

    /**
     * Camera and model values come in pairs suffixed H and V, read from keys ending _H/_h and
     * _V/_v; nothing here chooses between the two.
     */
    private int cameraType = 0;
    private float cameraMultiplier = 0.3f;
    private float cameraRotateCenter = 13.0f;
    private float cameraFOVH = 65.0f;
    private float cameraFOVV = 73.0f;

    private float modelPositionZH = -5.0f;
    private float modelPositionZV = -4.0f;
    private float modelPositionYH = 0.0f;
    private float modelPositionYV = 0.0f;
    private float modelPositionXH = 0.0f;
    private float modelPositionXV = 0.0f;

    private int renderPass = 1;  //添加渲染遍数参数
    /**
     * Stored as a byte, so wallpaper_name must parse within -128..127 or Byte.parseByte throws.
     */
    private byte wallpaperName = 1;

    public ThreeDimensionalWallpaperConfig(HashMap<String, String> metaData) {
        super(metaData);

        // A null or empty map skips every reader, leaving all fields at their declared defaults.
        if (metaData == null || metaData.size() <= 0) {
            return;
        }

        //后期处理config相关
        getGltfConfig(metaData);
        // Together with the gltf read above, each reader writes only its own fields, so their
        // order changes no value. A malformed number throws NumberFormatException out of the
        // constructor, and no object is built.
        getPostProcessConfig(metaData);
        getRenderPassConfig(metaData);
        getTexturesConfig(metaData);
        getBGColorConfig(metaData);
        getWallpaperName(metaData);

        getCameraConfig(metaData);

        // ClipArea
        getClipAreaConfig(metaData);
    }

    public boolean isGLtfSupported() {
        return supportGltf;
    }

    /*是否支持后期处理*/
    public boolean isPostProcessSupported() {
        return supportPostProcess;
    }


    /* 是否支持gltf. */
    private void getGltfConfig(HashMap<String, String> metaData) {
        String supportGltfConfig = metaData.get("support_gltf");
        if (supportGltfConfig != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // present value, such as "yes", sets the flag to false.
            supportGltf = Boolean.parseBoolean(supportGltfConfig);
        }
        Log.d(TAG, "getGltfConfig: " + supportGltf);
    }

    /* 是否支持后期处理. */
    private void getPostProcessConfig(HashMap<String, String> metaData) {
        String supportPostProcessConfig = metaData.get("support_post_process");
        if (supportPostProcessConfig != null) {
            // The same rule applies here: a present value other than "true" turns post-processing
            // off despite the true default.
            supportPostProcess = Boolean.parseBoolean(supportPostProcessConfig);
        }
        Log.d(TAG, "getPostProcessConfig: " + supportPostProcess);
    }

    /* 渲染几遍后期处理. */
    private void getRenderPassConfig(HashMap<String, String> metaData) {
        String renderPassConfig = metaData.get("render_pass");
        if (renderPassConfig != null) {
            // Integer.parseInt throws on non-integer text such as "2.0", and the exception
            // propagates out of the constructor.
            renderPass = Integer.parseInt(renderPassConfig);
        }
        Log.d(TAG, "getRenderPassConfig: " + renderPass);
    }

    /* 获取背景资源名称. */
    private void getTexturesConfig(HashMap<String, String> metaData) {
        String texture0Config = metaData.get("texture_0");
        String texture1Config = metaData.get("texture_1");
        String texture2Config = metaData.get("texture_2");
        String texture3Config = metaData.get("texture_3");
        String texture4Config = metaData.get("texture_4");
        String texture5Config = metaData.get("texture_5");
        if (texture0Config != null) {
            texture0 = texture0Config;
            Log.d(TAG, "texture0: " + texture0);
        }
        if (texture1Config != null) {
            texture1 = texture1Config;
            Log.d(TAG, "texture1: " + texture1);
        }
        if (texture2Config != null) {
            texture2 = texture2Config;
            Log.d(TAG, "texture2: " + texture2);
        }
        if (texture3Config != null) {
            texture3 = texture3Config;
            Log.d(TAG, "texture3: " + texture3);
        }
        // A present key replaces the default; texture_4 and texture_5 otherwise keep flower.gltf
        // and flower.ktx.
        if (texture4Config != null) {
            texture4 = texture4Config;
            Log.d(TAG, "texture4: " + texture4);
        }
        if (texture5Config != null) {
            texture5 = texture5Config;
            Log.d(TAG, "texture5: " + texture5);
        }
    }

    /* 获取后期处理背景颜色. */
    private void getBGColorConfig(HashMap<String, String> metaData) {
        String bgColorConfig = metaData.get("bg_color");
        if (bgColorConfig != null) {
            String[] arr = bgColorConfig.split(",");
            // Only exactly three comma-separated parts are used, so "87,145" or "1,2,3,4" keeps
            // the defaults. Parts are parsed untrimmed, so "87, 145, 188" throws on " 145". Values
            // are not clamped to 0..255.
            if (arr.length == 3) {
                rColor = Integer.parseInt(arr[0]);
                gColor = Integer.parseInt(arr[1]);
                bColor = Integer.parseInt(arr[2]);
            }
        }
        Log.i(TAG, "getBGColorConfig: (" + rColor + ", " + gColor + ", " + bColor + ")");
    }

    /* 获取壁纸名称. */
    private void getWallpaperName(HashMap<String, String> metaData) {
        String wallpaperNameConfig = metaData.get("wallpaper_name");
        // Unlike the other readers, a missing or empty value resets the field to 1 rather than
        // leaving it alone.
        if (!TextUtils.isEmpty(wallpaperNameConfig)) {
            wallpaperName = Byte.parseByte(wallpaperNameConfig);
        } else {
            wallpaperName = 1;
        }
    }

    // 获取camera参数
    private void getCameraConfig(HashMap<String, String> metaData) {
        String cameraTypeConfig = metaData.get("camera_type");
        String cameraMultiplierConfig = metaData.get("camera_multiplier");
        String cameraRotateCenterConfig = metaData.get("camera_rotate_center");

        String cameraFOVHConfig = metaData.get("camera_fov_H");
        String cameraFOVVConfig = metaData.get("camera_fov_V");

        String modelPositionZHConfig = metaData.get("model_position_z_h");
        String modelPositionZVConfig = metaData.get("model_position_z_v");
        String modelPositionYHConfig = metaData.get("model_position_y_h");
        String modelPositionYVConfig = metaData.get("model_position_y_v");
        String modelPositionXHConfig = metaData.get("model_position_x_h");
        String modelPositionXVConfig = metaData.get("model_position_x_v");


        // Each camera and model value is overwritten independently, so a map can change one member
        // of a pair and leave its partner at the default.
        if (cameraTypeConfig != null) {
            cameraType = Integer.parseInt(cameraTypeConfig);
        }
        if (cameraMultiplierConfig != null) {
            cameraMultiplier = Float.parseFloat(cameraMultiplierConfig);
        }
        if (cameraRotateCenterConfig != null) {
            cameraRotateCenter = Float.parseFloat(cameraRotateCenterConfig);
        }
        if (cameraFOVHConfig != null) {
            cameraFOVH = Float.parseFloat(cameraFOVHConfig);
        }
        if (cameraFOVVConfig != null) {
            cameraFOVV = Float.parseFloat(cameraFOVVConfig);
        }

        if (modelPositionZHConfig != null) {
            modelPositionZH = Float.parseFloat(modelPositionZHConfig);
        }

        if (modelPositionZVConfig != null) {
            modelPositionZV = Float.parseFloat(modelPositionZVConfig);
        }

        if (modelPositionYHConfig != null) {
            modelPositionYH = Float.parseFloat(modelPositionYHConfig);
        }

        if (modelPositionYVConfig != null) {
            modelPositionYV = Float.parseFloat(modelPositionYVConfig);
        }

        if (modelPositionXHConfig != null) {
            modelPositionXH = Float.parseFloat(modelPositionXHConfig);
        }

        if (modelPositionXVConfig != null) {
            modelPositionXV = Float.parseFloat(modelPositionXVConfig);
        }

        Log.i(TAG, "getCameraConfig, cameraType: " + cameraType + ", cameraMultiplier: " + cameraMultiplier + ", cameraRotateCenter: " + cameraRotateCenter
                + "getCameraConfig, cameraFOVH: " + cameraFOVH + ", cameraFOVV: " + cameraFOVV);

        Log.i(TAG, "modelPositionXH: " + modelPositionXH + ", modelPositionXV: " + modelPositionXV
                + "modelPositionYH: " + modelPositionYH + ", modelPositionYV: " + modelPositionYV
                + "modelPositionZH: " + modelPositionZH + ", modelPositionZV: " + modelPositionZV);
    }

    // 获取clip area参数
    private void getClipAreaConfig(HashMap<String, String> metaData) {
        String topLeftXConfig = metaData.get("top_left_x");
        String topLeftYConfig = metaData.get("top_left_y");
        String bottomRightXConfig = metaData.get("bottom_right_x");
        String bottomRightYConfig = metaData.get("bottom_right_y");
        String videoWidthConfig = metaData.get("vidoe_width");
        String videoHeightConfig = metaData.get("video_height");

        // Corners and video sizes may each be set alone, and nothing relates them. A size of 0
        // makes the divisions in buildClipAreaArray yield Infinity or NaN.
        if (topLeftXConfig != null) {
            topLeftX = Float.parseFloat(topLeftXConfig);
        }

        if (topLeftYConfig != null) {
            topLeftY = Float.parseFloat(topLeftYConfig);
        }

        if (bottomRightXConfig != null) {
            bottomRightX = Float.parseFloat(bottomRightXConfig);
        }

        if (bottomRightYConfig != null) {
            bottomRightY = Float.parseFloat(bottomRightYConfig);
        }

        if (videoWidthConfig != null) {
            videoWidth = Float.parseFloat(videoWidthConfig);
        }

        if (videoHeightConfig != null) {
            videoHeight = Float.parseFloat(videoHeightConfig);
        }
    }

    /**
     * 获取按视频宽高归一化后的clip区域
     */
    public float[] getClipArea() {
        // With the defaults this returns A=(0.498,1), B=(0.498,0), C=(0.944,1), D=(0.944,0). The x
        // values are 1076/2160 and 2040/2160, and the y values are 2160/2160 and 0/2160.
        return buildClipAreaArray(topLeftX, topLeftY, bottomRightX, bottomRightY);
    }


    /**
     * 获取坐标交换旋转后的clip区域
     */
    public float[] getClipAreaOnSmallSurfaceChanged() {
        // Swaps each corner's x and y and also swaps the two corners: x1=bottomRightY,
        // y1=bottomRightX, x2=topLeftY, y2=topLeftX. With the defaults that gives A=(0,0.944),
        // B=(0,0.498), C=(1,0.944), D=(1,0.498); x is still divided by videoWidth and y by
        // videoHeight.
        return buildClipAreaArray(bottomRightY, bottomRightX, topLeftY, topLeftX);
    }

    /**
     * Builds the four corners of the axis-aligned rectangle spanned by (x1,y1) and (x2,y2) as
     * eight floats, stored as pairs at indices 0-1, 2-3, 4-5 and 6-7. The corners are A=(x1,y1),
     * B=(x1,y2), C=(x2,y1) and D=(x2,y2), with each x divided by videoWidth and each y by
     * videoHeight.
     */
    private float[] buildClipAreaArray(float x1, float y1, float x2, float y2) {
        float AX, AY, BX, BY, CX, CY;
        AX = x1;
        AY = y1;
        BX = x1;
        BY = y2;

        CX = x2;
        CY = y1;

        float[] clipArea = new float[8];

        // 根据视频的宽高 调整左下角 右上角点的位置
        clipArea[0] = AX / videoWidth;
        clipArea[1] = AY / videoHeight;

        clipArea[2] = BX / videoWidth;
        clipArea[3] = BY / videoHeight;

        clipArea[4] = CX / videoWidth;
        clipArea[5] = CY / videoHeight;
        // Right-bottom
        clipArea[6] = x2 / videoWidth;
        clipArea[7] = y2 / videoHeight;
        return clipArea;
    }

    public float getVideoWidth() {
        return videoWidth;
    }

    public float getVideoHeight() {
        return videoHeight;
    }

    /**
     * Returns a new list on each call, always with six entries in texture_0..texture_5 order, so
     * indices stay stable even when some of the first four are null.
     */
    public ArrayList<String> getTextures() {
        ArrayList<String> texturesList = new ArrayList<>();
        texturesList.add(texture0);
        texturesList.add(texture1);
        texturesList.add(texture2);
        texturesList.add(texture3);
        texturesList.add(texture4);
        texturesList.add(texture5);

        return texturesList;
    }

    public int getRedColor() {
        return rColor;
    }

    public int getGreenColor() {
        return gColor;
    }

    public int getBlueColor() {
        return bColor;
    }

    public int getCameraType() {
        return cameraType;
    }

    public float getCameraMultiplier() {
        return cameraMultiplier;
    }

    public float getCameraRotateCenter() {
        return cameraRotateCenter;
    }

    public float getCameraFOVH() {
        return cameraFOVH;
    }

    public float getCameraFOVV() {
        return cameraFOVV;
    }

    public float getModelPositionZH() {
        return modelPositionZH;
    }

    public float getModelPositionZV() {
        return modelPositionZV;
    }

    public float getModelPositionYH() {
        return modelPositionYH;
    }

    public float getModelPositionYV() {
        return modelPositionYV;
    }

    public float getModelPositionXH() {
        return modelPositionXH;
    }

    public float getModelPositionXV() {
        return modelPositionXV;
    }

    public byte getWallpaperName() {
        return wallpaperName;
    }

    public int getRenderPass() {
        return renderPass;
    }

    @Override
    public String toString() {
        // Only the video size appears in the string; all other settings are left out.
        return "ThreeDimensionalWallpaperConfig{"
                + "videoWidth=" + videoWidth
                + " videoHeight=" + videoHeight + "}";
    }

}
