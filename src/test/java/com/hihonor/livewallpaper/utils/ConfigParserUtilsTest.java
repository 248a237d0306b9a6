/*
 * Writes a theme's WallpaperConfig XML with Themes.writeConfig and checks what
 * ConfigParserUtils.parseWallpaperConfig returns for each ConfigItem.
 */
package com.hihonor.livewallpaper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.wallpaper.dynamic.DynamicWallpaperConfig;
import com.hihonor.wallpaper.superwallpaper.SuperWallpaperConfig;
import com.hihonor.wallpaper.utils.ConfigItem;
import com.hihonor.wallpaper.utils.ConfigParserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserUtilsTest {
    @Test
    public void parsesTheThemeConfigIntoTheClassOfItsType() throws Exception {
        // support_dark_mode is written as "TRUE" and still reads true, so case does not matter for
        // booleans.
        Themes.writeConfig(WallpaperHost.THEME_DIR, "<WallpaperConfig>"
                + "<support_background_blur>true</support_background_blur><support_dark_mode>TRUE</support_dark_mode>"
                + "<support_segment_animation>true</support_segment_animation>"
                + "<unlock_segment_total_frame>42</unlock_segment_total_frame></WallpaperConfig>");

        DynamicWallpaperConfig dynamic =
                (DynamicWallpaperConfig) ConfigParserUtils.parseWallpaperConfig(ConfigItem.DYNAMIC_WALLPAPER);
        assertTrue(dynamic.supportDarkMode());
        assertTrue(dynamic.isSupportSegmentAnimation());
        assertEquals(42, dynamic.getUnlockSegmentFrame());
        // The same file parses into SuperWallpaperConfig for the super wallpaper, while the
        // foldable super wallpaper gives null.
        assertEquals(SuperWallpaperConfig.class,
                ConfigParserUtils.parseWallpaperConfig(ConfigItem.SUPER_WALLPAPER).getClass());
        assertNull(ConfigParserUtils.parseWallpaperConfig(ConfigItem.FOLDABLE_SUPER_WALLPAPER));
    }

    @Test
    public void malformedConfigGivesNull() throws Exception {
        // An element nested inside a value makes the whole parse give null, not a partly filled
        // config.
        Themes.writeConfig(WallpaperHost.THEME_DIR,
                "<WallpaperConfig><support_dark_mode><on>true</on></support_dark_mode></WallpaperConfig>");

        assertNull(ConfigParserUtils.parseWallpaperConfig(ConfigItem.DYNAMIC_WALLPAPER));
    }
}
