/*
 * Wallpaper config that also reads a fold spring stiffness and an OpenGL switch from the same
 * string map it passes to the base class.
 */
package com.hihonor.wallpaper.fold;

import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.HashMap;
import java.util.List;

public class FoldableWallpaperConfig extends WallpaperConfig {
    private static final String FOLD_SPRING_STIFFNESS = "fold_spring_stiffness";
    /**
     * Used when the map is null or empty, or has no stiffness entry.
     */
    private static final float FOLD_SPRING_DEFAULT_STIFFNESS = 15;

    private float foldSpringStiffness;
    private boolean useOpenGL;

    public FoldableWallpaperConfig(HashMap<String, String> configMap) {
        super(configMap);
        foldSpringStiffness = FOLD_SPRING_DEFAULT_STIFFNESS;
        if (configMap != null && configMap.size() > 0) {
            String stiffness = configMap.get(FOLD_SPRING_STIFFNESS);
            if (stiffness != null) {
                // A value such as "20.5" gives 20.5f; text that is not a number throws
                // NumberFormatException out of the constructor.
                foldSpringStiffness = Float.parseFloat(stiffness);
            }
            String openGL = configMap.get("use_openGL");
            if (openGL != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
                // text leaves OpenGL off, as a missing key does.
                useOpenGL = Boolean.parseBoolean(openGL);
            }
        }
    }

    @Override
    public List<String> buildConfigItemList() {
        List<String> configList = super.buildConfigItemList();
        configList.add(FOLD_SPRING_STIFFNESS);
        return configList;
    }

    public boolean getUseOpenGL() {
        return useOpenGL;
    }

    public float getFoldSpringStiffness() {
        return foldSpringStiffness;
    }

    @Override
    public String toString() {
        return "FoldableWallpaperConfig{"
                + "foldSpringStiffness="
                + foldSpringStiffness
                + ", unlockWallpaper='"
                + '}';
    }
}
