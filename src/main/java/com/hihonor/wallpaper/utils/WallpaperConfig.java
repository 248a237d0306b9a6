/*
 * Holds live-wallpaper settings parsed from a key/value map. The constructor first checks that
 * every key named by buildConfigItemList() is present, and only then reads the blur and dark-mode
 * flags, which otherwise stay false. The theme title is read whatever the map holds, from a source
 * chosen by whether the object is a VerticalInFoldWallpaperConfig.
 */
package com.hihonor.wallpaper.utils;

import android.util.Log;

import com.hihonor.wallpaper.verticalinfold.VerticalInFoldWallpaperConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 解析动态壁纸的配置信息，集中管理配置项
 */
public abstract class WallpaperConfig {
    private static final String TAG = "WConfig";

    private static final String CURRENT_THEME_TITLE = "current_theme_title";

    /** 获取壁纸名称的延迟时间，单位毫秒 */
    private static final int GET_THEME_TITLE_DELAY_MILLIS = 2000;

    // 背景模糊
    private boolean isSupportBackgroundBlur;
    // 暗黑模式
    private boolean isSupportDarkMode;
    // 壁纸标题
    private String currentThemeTitle;

    public WallpaperConfig(HashMap<String, String> map) {
        // buildConfigItemList() is called from this constructor, so a subclass override runs
        // before the subclass's own fields are set and must not rely on them.
        if (map != null && verifyConfiguration(map, buildConfigItemList())) {
            String supportBackgroundBlur = map.get("support_background_blur");
            String supportDarkMode = map.get("support_dark_mode");
            // Boolean.parseBoolean accepts only "true" in any letter case, so "TRUE" gives true
            // while "yes" or "1" gives false.
            isSupportBackgroundBlur = supportBackgroundBlur != null && Boolean.parseBoolean(supportBackgroundBlur);
            isSupportDarkMode = supportDarkMode != null && Boolean.parseBoolean(supportDarkMode);
        }
        // 初始化壁纸标题
        initThemeTitle();
    }

    /** 初始化壁纸名称 */
    private void initThemeTitle() {
        // vertical_in_fold壁纸单独读取壁纸名称
        if (this instanceof VerticalInFoldWallpaperConfig) {
            Log.i(TAG, "parse VerticalInFoldWallpaper ");
            currentThemeTitle = BigDataReporter.readVerticalThemeTitileXml();
        } else {
            currentThemeTitle = ConfigParserUtils.readThemeTitleFromXml();
        }
    }

    public String getCurrentThemeTitle() {
        return currentThemeTitle;
    }

    /**
     * 配置需要验证的配置项列表。子类可以重写此方法以修改配置项列表
     *
     * @return 返回需要验证的配置项列表
     */
    public List<String> buildConfigItemList() {
        List<String> configItemNameList = new ArrayList<>();
        // 添加默认的配置项
        configItemNameList.add("support_background_blur");
        return configItemNameList;
    }

    /**
     * 验证活动壁纸配置项是否完整
     *
     * @param map 输入的配置Map
     * @param configItemNameList 配置项列表
     * @return 验证结果
     */
    public boolean verifyConfiguration(HashMap<String, String> map, List<String> configItemNameList) {
        // 验证是否解析成功
        boolean parseSuccess = true;

        StringBuilder format = new StringBuilder("livepaper_config.xml details: ");
        // Every item is checked rather than stopping at the first gap, so all missing keys are
        // logged; a key mapped to null counts as missing, and an empty list passes. With
        // support_background_blur absent, the log reads "livepaper_config.xml details:
        // -support_background_blur-failed".
        for (String configItemName: configItemNameList) {
            if (map.get(configItemName) == null) {
                format.append("-").append(configItemName).append("-");
                parseSuccess = false;
            }
        }
        if (parseSuccess) {
            format.append("succeed");
        } else {
            format.append("failed");
            LogUtil.e(TAG, "verifyConfiguration failed");
        }
        LogUtil.i(TAG, format + "");
        return parseSuccess;
    }

    /** 背景模糊始终不启用，与配置值无关 */
    public boolean supportBackgroundBlur() {
        return false;
    }

    public boolean supportDarkMode() {
        return isSupportDarkMode;
    }

    @Override
    public String toString() {
        // Prints the parsed blur field, which can be true even though supportBackgroundBlur()
        // always returns false.
        return "WallpaperConfig{" + "isSupportBackgroundBlur=" + isSupportBackgroundBlur + ", " + "supportDarkMode="
                + isSupportDarkMode + '}';
    }
}
