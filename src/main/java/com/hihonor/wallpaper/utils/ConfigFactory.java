/*
 * Maps a wallpaper type code to a new config object built from the given key/value map. Each call
 * builds a fresh instance. A code without a case gives null, so callers must handle null.
 */
package com.hihonor.wallpaper.utils;

import com.hihonor.wallpaper.dynamic.DynamicWallpaperConfig;
import com.hihonor.wallpaper.fold.FoldableWallpaperConfig;
import com.hihonor.wallpaper.folddynamic.FoldableDynamicWallpaperConfig;
import com.hihonor.wallpaper.foldonetake.FoldOneTakeConfig;
import com.hihonor.wallpaper.interactivedynamic.InteractiveDynamicWallpaperConfig;
import com.hihonor.wallpaper.outfold.OutFoldWallpaperConfig;
import com.hihonor.wallpaper.superwallpaper.SuperWallpaperConfig;
import com.hihonor.wallpaper.threedimensional.ThreeDimensionalWallpaperConfig;
import com.hihonor.wallpaper.verticalinfold.VerticalInFoldWallpaperConfig;

import java.util.HashMap;

/**
 * 根据壁纸类型（ConfigItem）创建对应的配置类
 */
public class ConfigFactory {
    /**
     * @param type wallpaper type, one of the ConfigItem codes
     * @param map  flat key to text values read from livepaper_config.xml
     * @return the config of that type, or null for a type that has none
     */
    public WallpaperConfig getConfig(int type, HashMap<String, String> map) {
        // Nine codes have a case; each one hands the whole map to its config's constructor.
        switch (type) {
            case ConfigItem.DYNAMIC_WALLPAPER:
                return new DynamicWallpaperConfig(map);
            case ConfigItem.FOLDABLE_WALLPAPER:
                return new FoldableWallpaperConfig(map);
            case ConfigItem.SUPER_WALLPAPER:
                return new SuperWallpaperConfig(map);
            case ConfigItem.FOLDABLE_DYNAMIC_WALLPAPER:
                return new FoldableDynamicWallpaperConfig(map);
            case ConfigItem.THREE_DIMENSIONAL_WALLPAPER:
                return new ThreeDimensionalWallpaperConfig(map);
            case ConfigItem.OUTFOLD_WALLPAPER:
                return new OutFoldWallpaperConfig(map);
            case ConfigItem.VERTICAL_INFOLD_WALLPAPER:
                return new VerticalInFoldWallpaperConfig(map);
            case ConfigItem.FOLD_ONE_TAKE_WALLPAPER:
                return new FoldOneTakeConfig(map);
            case ConfigItem.INTERACTIVE_DYNAMIC_WALLPAPER:
                return new InteractiveDynamicWallpaperConfig(map);
            // Any code outside the nine above, including an unknown or negative one, returns null
            // rather than throwing.
            default:
                return null;
        }
    }
}
