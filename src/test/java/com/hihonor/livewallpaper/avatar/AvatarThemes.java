package com.hihonor.livewallpaper.avatar;

import com.hihonor.livewallpaper.host.WallpaperHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/** Writes avatar themes for tests: avatar.json, the clips and one-colour stills. */
final class AvatarThemes {
    /** A one-colour still image. */
    private static final Path STILL = Path.of("example/avatar/default.png");

    private AvatarThemes() {
    }

    /**
     * One scene of avatar.json with clip NAME.mp4 and still NAME.png where the device keeps them;
     * extra is more JSON members, e.g. "\"isDefault\": 1", or "".
     */
    static String scene(String mainScene, String subScene, String name, String extra) {
        return "{\"mainScene\": \"" + mainScene + "\", \"subScene\": \"" + subScene + "\", \"videoUri\": \""
                + path(name + ".mp4") + "\", \"wallpaperUri\": \"" + path(name + ".png") + "\""
                + (extra.isEmpty() ? "" : ", " + extra) + "}";
    }

    /** Where the device keeps a file of the avatar theme. */
    static String path(String file) {
        return new File(WallpaperHost.AVATAR_DIR, file).getPath();
    }

    /** A theme folder with these scenes, and each named clip of that many frames at 30 fps. */
    static File write(File folder, Map<String, Integer> clips, List<String> scenes) throws IOException {
        folder.mkdirs();
        writeJson(folder, scenes);
        for (Map.Entry<String, Integer> clip : clips.entrySet()) {
            Files.writeString(new File(folder, clip.getKey() + ".mp4").toPath(),
                    "frames=" + clip.getValue() + "\nfps=30\n", StandardCharsets.UTF_8);
            Files.copy(STILL, new File(folder, clip.getKey() + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return folder;
    }

    /** Writes avatar.json of these scenes into the folder. */
    static void writeJson(File folder, List<String> scenes) throws IOException {
        folder.mkdirs();
        Files.writeString(new File(folder, "avatar.json").toPath(), "[" + String.join(",\n", scenes) + "]",
                StandardCharsets.UTF_8);
    }
}
