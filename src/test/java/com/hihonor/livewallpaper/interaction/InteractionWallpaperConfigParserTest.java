/*
 * Tests that the interaction config parser turns livepaper_config.xml in the host theme folder
 * into an InteractionWallpaperConfig. The parsed config holds the version, dark mode flag, pool
 * and transition settings, registered events, per-event attributes, clip items with their frames
 * and on_events, and the per-event hold times and priorities. Each test writes the XML with
 * Themes.writeConfig before calling parseConfig, because parseConfig takes no text or path of its
 * own.
 */
package com.hihonor.livewallpaper.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.wallpaper.interaction.InteractionWallpaperConfig;
import com.hihonor.wallpaper.interaction.InteractionWallpaperConfigParser;
import com.hihonor.wallpaper.interaction.event.SetupEvent;
import com.hihonor.wallpaper.media.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InteractionWallpaperConfigParserTest {
    /**
     * The breath item gives its fields as child elements and the wave item gives them as
     * attributes, so both forms are read. TOUCH repeats note, and _SETUP has register="false".
     * Wave has two TOUCH on_events with different priorities and hold times.
     */
    private static final String SAMPLE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<livepaper>\n"
            + "<interaction_version>3</interaction_version><support_dark_mode>true</support_dark_mode>\n"
            + "<event_attribute register=\"true\"><event>TOUCH</event><response_interval_ms>300</response_interval_ms>"
            + "<note>a</note><note>b</note></event_attribute>\n"
            + "<event_attribute register=\"false\"><event>_SETUP</event><interruption_type>2</interruption_type>"
            + "</event_attribute>\n"
            + "<video_segment file=\"video_live_wallpaper.mp4\"><screen_id>0</screen_id>"
            + "<clip_pool_capacity>2</clip_pool_capacity><clip_transition_ms>500</clip_transition_ms>\n"
            + "<clip_item><tag>breath</tag><frame_init_begin>0</frame_init_begin><frame_init_end>59</frame_init_end>"
            + "<frame_loop_begin>60</frame_loop_begin><frame_loop_end>89</frame_loop_end>"
            + "<on_event event=\"_SETUP\" shot=\"REPETITIOUS\" strategy=\"SEQUENTIAL\" priority=\"3\"/></clip_item>\n"
            + "<clip_item tag=\"wave\" frame_init_begin=\"90\" frame_init_end=\"119\">"
            + "<on_event event=\"TOUCH\" priority=\"4\" hold_time_ms=\"500\" trigger_on_begin_y=\"0.5\"/>"
            + "<on_event event=\"TOUCH\" priority=\"2\"/></clip_item>\n"
            + "</video_segment>\n</livepaper>\n";

    @Test
    public void parsesASampleConfig() throws Exception {
        Themes.writeConfig(WallpaperHost.THEME_DIR, SAMPLE);

        InteractionWallpaperConfig config = new InteractionWallpaperConfigParser().parseConfig();
        assertEquals(3, config.getVersion());
        assertTrue(config.isSupportDarkMode());
        assertEquals(2, config.getClipPoolCapacity());
        assertEquals(500, config.getTransitionMs());
        // Only the attributes marked register="true" name the events to listen for.
        assertEquals(List.of("TOUCH"), config.getInteractionEvents().stream().map(event -> event.get("event"))
                .collect(Collectors.toList()));
        assertEquals("300", config.getEventAttributeByEventName("TOUCH").get("response_interval_ms"));
        // The repeated note children are joined with a semicolon in document order, so a then b
        // reads as "a;b".
        assertEquals("a;b", config.getEventAttributeByEventName("TOUCH").get("note"));
        // _SETUP is not registered, yet its interruption type is still found by event.
        assertEquals(2, config.getInterruptionTypeByEvent(new SetupEvent()));

        // An item's frames may come as child elements.
        VideoItem breath = config.getItemsByEvent(new SetupEvent()).get(0);
        assertEquals("breath", breath.getItemTag());
        assertEquals(List.of(0, 59, 60, 89), List.of(breath.getInitBegin(), breath.getInitEnd(),
                breath.getLoopBegin(), breath.getLoopEnd()));
        // The shot and the strategy come back joined by a hyphen.
        assertEquals("REPETITIOUS-SEQUENTIAL", breath.getEventByName("_SETUP").getShotStrategy());

        // Hold times of a name gather, sorted; its priority is the last one given.
        assertEquals(List.of(0, 500), new ArrayList<>(InteractionWallpaperConfig.getHoldTimeOfEvent("TOUCH")));
        // TOUCH priorities come as 4 then 2, so 2 is kept.
        assertEquals(2, InteractionWallpaperConfig.getPriorityOfEvent("TOUCH"));
        // An on_event's area edges are screen fractions; those not given stay at the screen's.
        assertEquals(new RectF(0, 0.5f, 1, 1), config.getItemByIndex(1).getEvents().get(0).getValidArea());
    }

    @Test
    public void valuesWithSpacesAreReadTrimmedAndNoFileGivesNoConfig() throws Exception {
        // Each replace matches once, padding only the interaction_version and support_dark_mode
        // text, since the other 3 and true values sit in attributes.
        Themes.writeConfig(WallpaperHost.THEME_DIR, SAMPLE.replace(">3<", "> 3 <").replace(">true<", "> true <"));
        InteractionWallpaperConfig config = new InteractionWallpaperConfigParser().parseConfig();
        assertEquals(3, config.getVersion());
        assertTrue(config.isSupportDarkMode());

        // With the file gone, parseConfig returns null rather than throwing.
        new File(WallpaperHost.THEME_DIR, "livepaper_config.xml").delete();
        assertNull(new InteractionWallpaperConfigParser().parseConfig());
    }
}
