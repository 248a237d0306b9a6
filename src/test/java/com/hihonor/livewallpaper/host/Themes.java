package com.hihonor.livewallpaper.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Writes theme folders for tests: a flat livepaper_config.xml and its videos. */
public final class Themes {
    private Themes() {
    }

    /** A theme whose config holds these keys, with each named video of that many frames at 30 fps. */
    public static File write(File folder, Map<String, String> config, Map<String, Integer> videos) throws IOException {
        StringBuilder xml = new StringBuilder("<WallpaperConfig>\n");
        config.forEach((key, value) -> xml.append("<").append(key).append(">").append(value)
                .append("</").append(key).append(">\n"));
        writeConfig(folder, xml.append("</WallpaperConfig>\n").toString());
        File wallpaper = new File(folder, "wallpaper");
        wallpaper.mkdirs();
        for (Map.Entry<String, Integer> video : videos.entrySet()) {
            Files.writeString(new File(wallpaper, video.getKey()).toPath(),
                    "frames=" + video.getValue() + "\nfps=30\n", StandardCharsets.UTF_8);
        }
        return folder;
    }

    /** Writes livepaper_config.xml as given. */
    public static void writeConfig(File folder, String xml) throws IOException {
        folder.mkdirs();
        Files.writeString(new File(folder, "livepaper_config.xml").toPath(), xml, StandardCharsets.UTF_8);
    }
}
