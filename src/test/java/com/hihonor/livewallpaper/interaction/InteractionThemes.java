package com.hihonor.livewallpaper.interaction;

import com.hihonor.livewallpaper.host.Themes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes interaction themes: a livepaper_config.xml in the interaction format and its video. */
final class InteractionThemes {
    /** TOUCH registered, taps not thinned out, interrupted by lower or equal priority values. */
    static final String TOUCH = attribute("TOUCH", true, 2);

    /** AO_CAMERA registered. */
    static final String GAZE = attribute("AO_CAMERA", true, 2);

    /** The breathing item played on waking, resting on frame 59. */
    static final String BREATH = item("breath", 0, 59, on("_SETUP", "ONESHOT", 3));

    /** A breathing item that plays 0-59 on waking, then loops 30-59 until something else comes. */
    static final String BREATH_LOOP = "<clip_item tag=\"breath\" frame_init_begin=\"0\" frame_init_end=\"29\""
            + " frame_loop_begin=\"30\" frame_loop_end=\"59\"><on_event " + on("_SETUP", "REPETITIOUS", 3)
            + "/></clip_item>\n";

    static final String UNLOCK = item("unlock", 220, 259, on("_KEYGUARD_GONE", "ONESHOT", 0));

    static final String SLEEP = item("sleep", 260, 299, on("_GOING_TO_SLEEP", "ONESHOT", 0));

    private InteractionThemes() {
    }

    /** An event_attribute: its event, whether it is registered, its interruption type. */
    static String attribute(String event, boolean register, int interruption) {
        return "<event_attribute register=\"" + register + "\"><event>" + event + "</event>"
                + "<response_interval_ms>0</response_interval_ms><interruption_type>" + interruption
                + "</interruption_type></event_attribute>\n";
    }

    /** The attributes of an on_event held 0 ms, in the SEQUENTIAL strategy. */
    static String on(String event, String shot, int priority) {
        return "event=\"" + event + "\" shot=\"" + shot + "\" strategy=\"SEQUENTIAL\" priority=\"" + priority
                + "\" hold_time_ms=\"0\"";
    }

    /** A clip item of frames first..last (its init part) with one on_event of these attributes. */
    static String item(String tag, int first, int last, String onEvent) {
        return "<clip_item tag=\"" + tag + "\" frame_init_begin=\"" + first + "\" frame_init_end=\"" + last
                + "\"><on_event " + onEvent + "/></clip_item>\n";
    }

    /** The attributes of a tap (TOUCH value 1) between the heights top..bottom (screen fractions). */
    static String tap(String shot, String top, String bottom) {
        return on("TOUCH", shot, 2) + " value=\"1\" trigger_on_begin_x=\"0\" trigger_on_begin_y=\"" + top
                + "\" trigger_on_end_x=\"1\" trigger_on_end_y=\"" + bottom + "\"";
    }

    /** The config of version 3 with these event attributes and items, as it is written. */
    static String config(String attributes, String... items) {
        return "<livepaper>\n<interaction_version>3</interaction_version>\n" + attributes
                + "<video_segment file=\"video_live_wallpaper.mp4\"><screen_id>0</screen_id>"
                + "<clip_pool_capacity>1</clip_pool_capacity><clip_transition_ms>500</clip_transition_ms>\n"
                + String.join("", items) + "</video_segment>\n</livepaper>\n";
    }

    /** A theme folder with that config and a 300-frame video. */
    static File write(File folder, String attributes, String... items) throws IOException {
        Themes.writeConfig(folder, config(attributes, items));
        File wallpaper = new File(folder, "wallpaper");
        wallpaper.mkdirs();
        Files.writeString(new File(wallpaper, "video_live_wallpaper.mp4").toPath(), "frames=300\nfps=30\n",
                StandardCharsets.UTF_8);
        return folder;
    }
}
